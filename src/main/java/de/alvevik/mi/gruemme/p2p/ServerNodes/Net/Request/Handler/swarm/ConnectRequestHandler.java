/*
 * Handles a node asking to join the swarm. The node is parsed from the first line, and a full
 * swarm answers FULL at once. Otherwise a ForwardConnectQuery is run with the FORWARD code, the
 * node id and the swarm's ids. Its boolean result selects OK or DENIED, each carrying the node id.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.swarm;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query.ForwardConnectQuery;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query.Query;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

public class ConnectRequestHandler extends RequestHandler {
	private Swarm swarm;
	
	public ConnectRequestHandler(Swarm swarm, Request request) {
		super (request);
		this.swarm = swarm;
	}

	@Override
	public void run() {
		RemoteNode node = Parsing.parseNode(getRequest().getNextLine());
		
		if (swarm.isFull()) {
			getRequest().sendAnswer(Code.CODE_CONNECT_TO_SWARM_FULL, node.getId());
			return;
		}
		
		boolean allowed = true;
		
		if (allowed) {
			Query query = new ForwardConnectQuery(Code.CODE_CONNECT_TO_SWARM_FORWARD, node.getId(), swarm.getIds(), swarm);
			// The reply waits until query() returns, so this handler's thread blocks for the whole
			// forwarding round.
			allowed = query.query();
		}
		
		if (allowed) {
			getRequest().sendAnswer(Code.CODE_CONNECT_TO_SWARM_OK, node.getId());
		} else {
			getRequest().sendAnswer(Code.CODE_CONNECT_TO_SWARM_DENIED, node.getId());
		}
	}

}
