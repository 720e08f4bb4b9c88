/*
 * Acknowledges a peer's entry into a sector's cluster. It reads the peer id and sector number and
 * fetches the set the table returns for that pair. It replies with the sector, a nanoTime stamp,
 * the set size and the ids. The table's leaveUnlock for the sector runs before the reply is sent.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.util.Set;

public class EnterClusterAckRequestHandler extends RequestHandler {
	private SectorTable table;
	
	public EnterClusterAckRequestHandler (Request request, SectorTable table) {
		super (request);
		this.table = table;
	}

	@Override
	public void run() {
		String remote_id = getRequest().getNextLine();
		int sector = Integer.parseInt(getRequest().getNextLine());
		
		Set<String> cluster = this.table.getQueue(sector, remote_id);
			
		// The body has three header slots plus one per id, so an empty set yields a three-entry
		// body.
		String[] answer_body = new String[cluster.size()+3];
		answer_body[0] = Integer.toString(sector);
		answer_body[1] = Long.toString(System.nanoTime());
		answer_body[2] = Integer.toString(cluster.size());
		// cluster ids follow the three header entries
		int i=3;
		for (String id : cluster) {
			answer_body[i] = id;
			i++;
		}
		
		this.table.leaveUnlock(sector);
		
		getRequest().sendAnswer(Code.CODE_CLUSTER_LIST_NEW, answer_body);
	}

}
