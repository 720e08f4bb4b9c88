package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import java.net.InetSocketAddress;

public class SimpleLeaveClusterQuery extends TCPQuery {
	
	private int sector;
	private String local_id;
	private InetSocketAddress addr;
	
	public SimpleLeaveClusterQuery(int sector, String local_id, InetSocketAddress addr) {
		super(213);
		this.sector = sector;
		this.local_id = local_id;
		this.addr = addr;
	}
	
	@Override
	public boolean query() {
		String[] body = {local_id, Integer.toString(sector)};
		String[] answer = send(body, addr);
		if (answer!=null) {
		}
		return false;
	}
}
