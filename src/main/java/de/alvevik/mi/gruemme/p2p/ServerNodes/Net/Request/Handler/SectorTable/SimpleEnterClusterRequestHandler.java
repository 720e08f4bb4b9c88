/*
 * Adds a peer to a sector's cluster without the leave-lock step. Under the sector lock, ACTIVE
 * adds the peer with false and answers CLUSTER_OK, OUTDATED answers CLUSTER_LEFT, and any other
 * state answers BAD_REQUEST. The reply is only a code, sent after unlocking.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

public class SimpleEnterClusterRequestHandler extends RequestHandler {
	private SectorTable table;
	
	public SimpleEnterClusterRequestHandler (Request request, SectorTable table) {
		super (request);
		this.table = table;
	}

	@Override
	public void run() {
		String remote_id = getRequest().getNextLine();
		int sector = Integer.parseInt(getRequest().getNextLine());
		
		this.table.lock(sector);
		
		SectorState state = this.table.getState(sector);
		
		int answer;
		
		if (state == SectorState.ACTIVE) {
			answer = Code.CODE_CLUSTER_OK;
			// Unlike EnterClusterRequestHandler, the member count never leads to a leave lock
			// here.
			this.table.addNonLock(sector, remote_id, false);
			
		} else if (state == SectorState.OUTDATED) {
			answer = Code.CODE_CLUSTER_LEFT;
			
		} else {
			answer = Code.CODE_BAD_REQUEST;
		}
		
		this.table.unlock(sector);
		
		getRequest().sendAnswer(answer);
	}

}
