/*
 * Joins a swarm through one known contact: sends the local node's description, regenerates the id
 * while the contact rejects it, and on acceptance records the contact in the local swarm and sends
 * it the local id.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

import java.net.InetSocketAddress;

public class ConnectQuery extends TCPQuery {
	private InetSocketAddress addr;
	private LocalNode node;
	
	public ConnectQuery(int code, LocalNode node, String addr, int port) {
		super(code);
		this.node = node;
		this.addr = new InetSocketAddress(addr, port);
	}
	
	@Override
	public boolean query() {
		boolean connected = false;
		String[] answer = null;
		// Loops with no limit while the contact keeps denying the id; a missing, empty or
		// unrecognised reply ends it with false.
		while (! connected) {
			answer = send(node.toString(), addr);
			if (answer == null || answer.length == 0) {
				return false;
			}
			if (Code.getCode(answer[0]) == Code.CODE_CONNECT_TO_SWARM_DENIED) {
				// id rejected: pick a new one and retry
				node.generateId();
			} else if (Code.getCode(answer[0]) == Code.CODE_CONNECT_TO_SWARM_OK) {
				connected = true;
				
				RemoteNode entry = Parsing.parseNode(answer[0]);
				node.getSwarm().addNode(entry);
				answer = send(node.getId(), entry.getSwarmSocketAddress());
			} else {
				return false;
			}
		}
		return connected;
	}
}
