/*
 * Completes a cluster leave: it discards the peer id line, parses the sector, calls leaveUnlock on
 * it and closes the request without sending an answer.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;

public class LeaveClusterAckRequestHandler extends RequestHandler {
	private SectorTable table;
	
	public LeaveClusterAckRequestHandler (Request request, SectorTable table) {
		super (request);
		this.table = table;
	}

	@Override
	public void run() {
		// The id line must still be read so that the next read returns the sector.
		getRequest().getNextLine();
		int sector = Integer.parseInt(getRequest().getNextLine());
		
		this.table.leaveUnlock(sector);
		
		getRequest().close();
	}

}
