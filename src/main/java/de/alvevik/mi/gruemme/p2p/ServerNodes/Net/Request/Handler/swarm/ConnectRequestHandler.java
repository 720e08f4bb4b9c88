package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.swarm;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query.ForwardConnectQuery;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query.Query;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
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
			getRequest().sendAnswer(105, node.getId());
			return;
		}
		
		boolean allowed = true;
		
		if (allowed) {
			Query query = new ForwardConnectQuery(102, node.getId(), swarm.getIds(), swarm);
			allowed = query.query();
		}
		
		if (allowed) {
			getRequest().sendAnswer(103, node.getId());
		} else {
			getRequest().sendAnswer(104, node.getId());
		}
	}

}
