/*
 * Sends an id to every node in a set, in the set's iteration order, and reports true only if each
 * one answers with a swarm-connect OK; an empty set yields true.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.util.Iterator;
import java.util.Set;

public class ForwardConnectQuery extends TCPQuery {
	private Set<String> nodes;
	private String id;
	private Swarm swarm;
	
	public ForwardConnectQuery (int code, String id, Set<String> nodes, Swarm swarm) {
		super (code);
		this.nodes = nodes;
		this.id = id;
		this.swarm = swarm;
	}
	
	@Override
	public boolean query() {
		RemoteNode node = null;
		String[] answer = null;
		Iterator<String> iterator = nodes.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			node = swarm.getNode(id);
			answer = send(this.id, node.getSwarmSocketAddress());
			// The first missing reply or non-OK code stops the loop, so later nodes are not
			// contacted.
			if (answer==null || answer.length==0) return false;
			if (Code.getCode(answer[0])!=Code.CODE_CONNECT_TO_SWARM_OK) {
				return false;
			}
		}
		return true;
	}
}
