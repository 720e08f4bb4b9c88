/*
 * Announces this node as a new member of one sector to a single node, sending the local id and
 * sector number.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.net.InetSocketAddress;

public class SimpleEnterClusterQuery extends TCPQuery {
	
	private int sector;
	private String local_id;
	private String remote_id;
	private InetSocketAddress addr;
	private SectorTable table;
	
	public SimpleEnterClusterQuery(int sector, String local_id, String remote_id, InetSocketAddress addr, SectorTable table) {
		super(Code.CODE_CLUSTER_NEW);
		this.sector = sector;
		this.local_id = local_id;
		this.remote_id = remote_id;
		this.addr = addr;
		this.table = table;
	}
	
	@Override
	public boolean query() {
		String[] body = {local_id, Integer.toString(sector)};
		String[] answer = send(body, addr);
		if (answer!=null && answer.length>0) {
			int code = Code.getCode(answer[0]);
			switch (code) {
			case Code.CODE_CLUSTER_OK :
				return true;
			// A left reply means the contacted node is no longer in the sector, so it is removed
			// from the local table; this still counts as success.
			case Code.CODE_CLUSTER_LEFT :
				table.remove(sector,remote_id);
				return true;
			default : 
				break;
			}

		}
		return false;
		
	}
}
