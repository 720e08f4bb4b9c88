/*
 * Decides how a peer may enter a sector's cluster. The sector state is read under the sector lock.
 * MANAGED passes the peer on, OUTDATED and ACTIVE answer with the table's getRep array, and ACTIVE
 * also adds the peer. Any other state gets a bad-request code. The lock is released before the
 * answer is written.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

public class EnterClusterRequestHandler extends RequestHandler {
	private SectorTable table;
	
	public EnterClusterRequestHandler (Request request, SectorTable table) {
		super (request);
		this.table = table;
	}

	@Override
	public void run() {
		String remote_id = getRequest().getNextLine();
		int sector = Integer.parseInt(getRequest().getNextLine());
		
		this.table.lock(sector);
		
		SectorState state = this.table.getState(sector);		
		
		int answer_code;
		String[] answer_body = null;
			
		if (state == SectorState.MANAGED) {
			answer_code = Code.CODE_CLUSTER_PASS;
			answer_body = new String[1];
			answer_body[0] = Integer.toString(sector);
			
			this.table.pass(sector, remote_id);
			
		} else if (state == SectorState.OUTDATED) {
			answer_code = Code.CODE_CLUSTER_OUTDATED;
			answer_body = this.table.getRep(sector);
			
		} else if (state == SectorState.ACTIVE) {
			answer_code = Code.CODE_CLUSTER_LIST;
			answer_body = this.table.getRep(sector);
			
			// An array of more than three entries, for example five, adds the peer with true and
			// takes the leave lock, which the ack handlers release through leaveUnlock. Three or
			// fewer entries add the peer with false.
			if (answer_body.length > 3) {
				this.table.addNonLock(sector, remote_id, true);
				this.table.leaveLock(sector);
				
			} else {
				this.table.addNonLock(sector, remote_id, false);
			}
			
		} else {
			answer_code = Code.CODE_BAD_REQUEST;
			answer_body = new String[0];
		}
		
		this.table.unlock(sector);
		
		getRequest().sendAnswer(answer_code, answer_body);
	}

}
