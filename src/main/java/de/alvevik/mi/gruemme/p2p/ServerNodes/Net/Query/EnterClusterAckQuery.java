/*
 * Sends a cluster acknowledgement for one sector to the node that admitted this one. If that node
 * replies with a new-member list, the listed ids are added to the sector table and this node is
 * announced to each listed node that the swarm knows.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.net.InetSocketAddress;

public class EnterClusterAckQuery extends TCPQuery {
	
	private int sector;
	private SectorTable table;
	private Swarm swarm;
	private InetSocketAddress remote_addr;
	private String local_id;
	
	public EnterClusterAckQuery(int sector, SectorTable table, Swarm swarm, InetSocketAddress remote_addr, String local_id) {
		super(Code.CODE_CLUSTER_ACK);
		this.sector = sector;
		this.table = table;
		this.swarm = swarm;
		this.remote_addr = remote_addr;
		this.local_id = local_id;
	}
	
	@Override
	public boolean query() {
		String[] body = {local_id, Integer.toString(sector)};
		String[] answer = send(body, remote_addr);
		if (answer!=null && answer.length>3 && Code.getCode(answer[0]) == Code.CODE_CLUSTER_LIST_NEW) {
			int amount = Integer.parseInt(answer[3]);
			// answer[3] holds the count and ids start at index 4; the answer.length bound caps the
			// loop when the count exceeds the lines received, e.g. count 3 with six lines reads
			// only indices 4 and 5.
			for (int i=4; i < amount+4 && i<answer.length; i++) {
				table.add(sector, answer[i], false);
			}
			RemoteNode node = null;
			for (int i=4; i < amount+4 && i<answer.length; i++) {
				node = swarm.getNode(answer[i]);
				if (node!=null) {
					InetSocketAddress addr = node.getSwarmSocketAddress();
					SimpleEnterClusterQuery query = new SimpleEnterClusterQuery(sector, local_id, answer[i], addr, table);
					query.query();
				}
			}
			return true;
		} else {
			return false;
		}
		
	}
}
