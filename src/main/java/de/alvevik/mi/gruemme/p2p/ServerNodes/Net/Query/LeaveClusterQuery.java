/*
 * Takes this node out of an active sector. It asks one other member for permission. On approval
 * the sector is marked outdated, every other member is told of the leave, and the approving node
 * gets an acknowledgement. A leave lock, a denial, a missing reply or any non-active state ends
 * with false.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;

public class LeaveClusterQuery extends TCPQuery {

	private int sector;
	private SectorTable table;
	private Swarm swarm;
	private Iterator<String> iter;

	public LeaveClusterQuery(int sector, SectorTable table, Swarm swarm) {
		super(Code.CODE_CLUSTER_ASK_LEAVE);
		this.sector = sector;
		this.table = table;
		this.swarm = swarm;
		this.iter = null;
	}
	
	/**
	 * Picks the next id that the swarm knows and that is not the local node, resuming from the
	 * iterator kept across calls.
	 */
	private RemoteNode getNextNode (Set<String> ids) {
		RemoteNode node = null;
		if (iter==null) iter = ids.iterator();
		while (iter.hasNext()) {
			node = swarm.getNode(iter.next());
			if (node!=null && (! node.getId().equals(LocalNodeExtention.node.getId()) ) ) {
				return node;
			}
		}
		return null;
	}

	@Override
	public boolean query() {
		
		table.lock(sector);
		SectorState state = table.getState(sector);
		if (state==SectorState.ACTIVE) {
			// A leave-locked sector is not touched; the lock is released before returning.
			if (table.isLeaveLocked(sector)) {
				table.unlock(sector);
				return false;
			}
			Set<String> node_ids = table.getSector(sector);
			// With no other members there is nobody to ask, so the sector reverts to managed.
			if (node_ids==null || node_ids.isEmpty()) {
				table.setManaged(sector);
				table.unlock(sector);
				return true;
			}
			// Released before the request so the sector lock is not held during network I/O.
			table.unlock(sector);
			RemoteNode node = getNextNode(node_ids); 
			if (node==null) return false;
			String[] body = {LocalNodeExtention.node.getId(), Integer.toString(sector)};
			String[] answer = send(body, node.getSwarmSocketAddress());
			if (answer!=null && answer.length>0) {
				int code = Code.getCode(answer[0]);
				switch (code) {
				case Code.CODE_CLUSTER_LEAVE_OK:
					table.setOutdated(sector,null);
					processleave(node);
					return true;
				case Code.CODE_CLUSTER_LEAVE_DENIED:
					return false;
				default:
					System.out.println("Node valid reuqest Number: " + code);
				}
			}
		} else {
			table.unlock(sector);
		}
		return false;
	}
	
	private void processleave (RemoteNode entry) {
		// The approving node is dropped from the id set so it gets the acknowledgement below
		// rather than a leave notice.
		Set<String> ids = table.getSector(sector);
		ids.remove(entry.getId());
		RemoteNode node = null;
		for (String id : ids) {
			node = swarm.getNode(id);
			if (node!=null) {
				InetSocketAddress addr = node.getSwarmSocketAddress();
				SimpleLeaveClusterQuery query = new SimpleLeaveClusterQuery(sector,LocalNodeExtention.node.getId(), addr);
				query.query();
			}
		}
		
		LeaveClusterAckQuery ack_query = new LeaveClusterAckQuery(sector, entry.getSwarmSocketAddress(), LocalNodeExtention.node.getId());
		ack_query.query();	
	}
}
