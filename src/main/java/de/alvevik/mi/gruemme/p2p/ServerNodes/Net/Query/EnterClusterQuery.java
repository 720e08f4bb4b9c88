/*
 * Brings a sector into the local table as active. A managed sector is switched directly. For an
 * outdated sector one member node is asked, and its reply does one of three things: it names a
 * sector to activate, it refreshes the table entry, or it lists the members, who are then stored,
 * announced to and acknowledged.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;

public class EnterClusterQuery extends TCPQuery {

	private int sector;
	private SectorTable table;
	private Swarm swarm;
	/**
	 * Iterator over member ids kept across getNextNode calls, so a later call on the same instance
	 * resumes after the node already tried.
	 */
	private Iterator<String> iter;

	public EnterClusterQuery(int sector, SectorTable table, Swarm swarm) {
		super(Code.CODE_GET_CLUSTER);
		this.sector = sector;
		this.table = table;
		this.swarm = swarm;
		this.iter = null;
	}
	
	private RemoteNode getNextNode (Set<String> ids) {
		RemoteNode node = null;
		if (iter==null) iter = ids.iterator();
		while (iter.hasNext()) {
			node = swarm.getNode(iter.next());
			// Skips ids missing from the swarm and the local node itself, so a request is never
			// sent to this node.
			if (node!=null && (! node.getId().equals(LocalNodeExtention.node.getId()) ) ) {
				return node;
			}
		}
		return null;
	}

	@Override
	public boolean query() {
		
		
		// The state is read under the sector lock; every branch releases it before any network
		// call.
		table.lock(sector);
		SectorState state = table.getState(sector);
		if (state==SectorState.MANAGED) {
			table.setActive(sector);
			table.unlock(sector);
			return true;
		} else if (state==SectorState.OUTDATED) {
			Set<String> node_ids = table.getSectorNonLock(sector);
			table.unlock(sector);
			if (node_ids==null || node_ids.isEmpty()) return false;
			RemoteNode node = getNextNode(node_ids); 
			if (node==null) return false;
			String[] body = {LocalNodeExtention.node.getId(), Integer.toString(sector)};
			String[] answer = send(body, node.getSwarmSocketAddress());
			if (answer!=null && answer.length>0) {
				int code = Code.getCode(answer[0]);
				int amount = 0;
				long time = 0L;
				Set<String> ids = null;
				switch (code) {
				case Code.CODE_CLUSTER_PASS:
					if (answer.length < 2) break;
					table.lock(sector);
					table.setActive(Integer.parseInt(answer[1]));
					table.unlock(sector);
					return true;
				case Code.CODE_CLUSTER_OUTDATED:
					// Reply layout is code, sector, timestamp, count, then that many ids from
					// index 4; this path updates the table but still ends in false.
					if (answer.length < 4) break;
					time = Long.parseLong(answer[2]);
					amount = Integer.parseInt(answer[3]);
					ids = Parsing.parseNodeIds(answer,4,amount);
					table.update(Integer.parseInt(answer[1]), time, ids);
					break;
				case Code.CODE_CLUSTER_LIST:
					if (answer.length < 4) break;
					amount = Integer.parseInt(answer[3]);
					ids = Parsing.parseNodeIds(answer, 4, amount);
					// The answering node is added so the stored member set includes it, then taken
					// out so the per-node announcements reach only the others, while it gets the
					// acknowledgement instead. E.g. ids {a,b} store {a,b,responder}, send NEW to a
					// and b, then ACK to responder.
					if (!ids.isEmpty()) {
						ids.add(node.getId());
						table.setActive(sector, ids);
						ids.remove(node.getId());
						processEnter(node, ids);
					} else {
						ids.add(node.getId());
						table.setActive(sector, ids);
					}
					return true;
				default:
					System.out.println("Node valid reuqest Number: " + code);
				}
			}
		} else {
			table.unlock(sector);
		}
		return false;
	}
	
	private void processEnter (RemoteNode entry, Set<String> ids) {
		RemoteNode node = null;
		for (String id : ids) {
			node = swarm.getNode(id);
			if (node!=null) {
				InetSocketAddress addr = node.getSwarmSocketAddress();
				SimpleEnterClusterQuery query = new SimpleEnterClusterQuery(sector, LocalNodeExtention.node.getId(), id, addr, table);
				query.query();
			}
		}
		
		EnterClusterAckQuery ack_query = new EnterClusterAckQuery(sector, table, swarm, entry.getSwarmSocketAddress(), LocalNodeExtention.node.getId());
		ack_query.query();	
	}
}
