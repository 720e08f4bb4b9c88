/*
 * Sends a leave acknowledgement carrying the local id and sector to one node; the reply is read
 * but discarded, and query() reports true even when the send fails.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.net.InetSocketAddress;

public class LeaveClusterAckQuery extends TCPQuery {
	
	private int sector;
	private InetSocketAddress remote_addr;
	private String local_id;
	
	public LeaveClusterAckQuery(int sector, InetSocketAddress remote_addr, String local_id) {
		super(Code.CODE_CLUSTER_LEAVE_ACK);
		this.sector = sector;
		this.remote_addr = remote_addr;
		this.local_id = local_id;
	}
	
	@Override
	public boolean query() {
		String[] body = {local_id, Integer.toString(sector)};
		send(body, remote_addr);
		return true;
		
	}
}
