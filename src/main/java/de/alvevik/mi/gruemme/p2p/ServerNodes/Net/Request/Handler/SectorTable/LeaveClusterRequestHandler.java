/*
 * Handles a peer leaving a sector's cluster. The state is read under the sector lock. Only ACTIVE
 * removes the peer and answers LEAVE_OK; any other state answers LEAVE_DENIED; both answers carry
 * the sector number. After the removal, two empty DataPackets for the sector are sent: one to the
 * local node naming the peer, and one to the peer naming the local id.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.DataPacket;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;

public class LeaveClusterRequestHandler extends RequestHandler {
	private Swarm swarm;
	private SectorTable table;
	private String local_id;
	
	/**
	 * It is here not checked if this node is the local node!
	 * If you desired this, add this check!
	 * 
	 * @param request
	 * @param swarm
	 * @param table
	 * @param local_id
	 */
	public LeaveClusterRequestHandler (Request request, Swarm swarm, SectorTable table, String local_id) {
		super (request);
		this.swarm = swarm;
		this.table = table;
		this.local_id = local_id;
	}

	@Override
	public void run() {
		String remote_id = getRequest().getNextLine();
		int sector = Integer.parseInt(getRequest().getNextLine());
		
		this.table.lock(sector);
		
		SectorState state = this.table.getState(sector);
		
		int answer_code;
		String[] answer_body = null;
		
		if (state == SectorState.ACTIVE) {
			answer_code = Code.CODE_CLUSTER_LEAVE_OK;
			answer_body = new String[1];
			answer_body[0] = Integer.toString(sector);
			
			this.table.removeNonLock(sector, remote_id);			
			
			// The leave lock is taken only while other members remain, so an emptied sector skips
			// it.
			if (!this.table.getSector(sector).isEmpty()) {
				this.table.leaveLock(sector);
			}
			
			// Unlocking before the two sends keeps the sector lock from being held during network
			// writes.
			this.table.unlock(sector);
			
			int[] sectors = {sector};
			DataPacket disconn = new DataPacket(sectors, remote_id, -1, new byte[0]);
			Net.sendData(disconn, this.swarm.getLocalNode());
			
			disconn = new DataPacket(sectors, this.local_id, -1, new byte[0]);
			Net.sendData(disconn, this.swarm.getNode(remote_id));
			
		} else {
			// Each branch unlocks exactly once before the answer is sent.
			this.table.unlock(sector);
			
			answer_code = Code.CODE_CLUSTER_LEAVE_DENIED;
			answer_body = new String[1];
			answer_body[0] = Integer.toString(sector);
		}
		
		getRequest().sendAnswer(answer_code, answer_body);
	}

}
