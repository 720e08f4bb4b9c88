/*
 * Answers a request to take over sectors. It reads the remote node's id and its sector list, and
 * refuses at once while the local table is disconnecting. Otherwise, working sector by sector
 * under that sector's lock, it drops the remote id, marks the sector managed here, and answers
 * with the local id.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

/**
 * Answers a leaving node's request to adopt the sectors it manages.
 */
public class MoveClusterRequestHandler extends RequestHandler {
	private SectorTable table;
	private String local_id;
	
	public MoveClusterRequestHandler (Request request, SectorTable table, String local_id) {
		super (request);
		this.table = table;
		this.local_id = local_id;
	}

	@Override
	public void run() {
		String remote_id = getRequest().getNextLine();
		int[] sectors = Parsing.parseSectorsFromData(getRequest().getNextLine());
		
		// Both lines are read before this check, so the request is fully consumed even when it is
		// denied.
		if (this.table.isDisconnecting()) {
			getRequest().sendAnswer(Code.CODE_CLUSTER_MOVE_DENIED);
			return;
		}
		
		for (int sector : sectors) {
			this.table.lock(sector);
			this.table.removeNonLock(sector, remote_id);
			this.table.setManaged(sector);
			this.table.unlock(sector);
		}
		
		getRequest().sendAnswer(Code.CODE_CLUSTER_MOVE_OK, local_id);
	}

}
