/*
 * Tells one node that this node leaves a sector, sending the local id and sector number; the reply
 * is discarded and query() returns false in every case.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.net.InetSocketAddress;

public class SimpleLeaveClusterQuery extends TCPQuery {
	
	private int sector;
	private String local_id;
	private InetSocketAddress addr;
	
	public SimpleLeaveClusterQuery(int sector, String local_id, InetSocketAddress addr) {
		super(Code.CODE_CLUSTER_LEAVE);
		this.sector = sector;
		this.local_id = local_id;
		this.addr = addr;
	}
	
	@Override
	public boolean query() {
		String[] body = {local_id, Integer.toString(sector)};
		send(body, addr);
		return false;
	}
}
