/*
 * Maps an incoming request's header code to the handler that will process it. init must run first
 * with the local node; until then getRequestHandler returns null, and the listeners close or drop
 * the request. The node stored by init is only checked for null. Every handler is built from the
 * swarm reached through LocalNodeExtention.node, mostly from its sector table, rather than from
 * the stored node. The listeners call this once per request and run the returned handler only when
 * the code lies in their range.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.BadRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.ChangeClusterRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.EnterClusterAckRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.EnterClusterRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.LeaveClusterAckRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.LeaveClusterRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.MoveClusterRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.SimpleEnterClusterRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable.SimpleLeaveClusterRequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

public class RequestHandlerFactory {
	
	private static LocalNode node = null;
	
	public static void init(LocalNode node) {
		RequestHandlerFactory.node = node;
	}

	public static RequestHandler getRequestHandler(Request request) {
		// Guard against use before init; a null result tells the caller that no handler exists.
		if (node == null) return null;
		
		int code = request.getHeaderCode();
		
		RequestHandler result = null;
		
		switch (code) {
			case Code.CODE_GET_CLUSTER:
				result = new EnterClusterRequestHandler(request, LocalNodeExtention.node.getSwarm().getSectorTable());
				break;
			case Code.CODE_CLUSTER_NEW:
				result = new SimpleEnterClusterRequestHandler(request, LocalNodeExtention.node.getSwarm().getSectorTable());
				break;
			case Code.CODE_CLUSTER_ACK:
				result = new EnterClusterAckRequestHandler(request, LocalNodeExtention.node.getSwarm().getSectorTable());
				break;
			case Code.CODE_CLUSTER_ASK_LEAVE:
				// The leave handlers also get the swarm itself and the local node id, because they
				// act on more than the sector table.
				result = new LeaveClusterRequestHandler(request, LocalNodeExtention.node.getSwarm(), LocalNodeExtention.node.getSwarm().getSectorTable(), LocalNodeExtention.node.getId());
				break;
			case Code.CODE_CLUSTER_LEAVE:
				result = new SimpleLeaveClusterRequestHandler(request, LocalNodeExtention.node.getSwarm(), LocalNodeExtention.node.getSwarm().getSectorTable(), LocalNodeExtention.node.getId());
				break;
			case Code.CODE_CLUSTER_LEAVE_ACK:
				result = new LeaveClusterAckRequestHandler(request, LocalNodeExtention.node.getSwarm().getSectorTable());
				break;
			case Code.CODE_CLUSTER_MOVE:
				// The move handler needs the local id in addition to the sector table.
				result = new MoveClusterRequestHandler(request, LocalNodeExtention.node.getSwarm().getSectorTable(), LocalNodeExtention.node.getId());
				break;
			case Code.CODE_CLUSTER_CHANGE:
				result = new ChangeClusterRequestHandler(request, LocalNodeExtention.node.getSwarm().getSectorTable());
				break;
			// Any code outside the listed cases still gets a handler, so once init has run the
			// result is never null.
			default:
				result = new BadRequestHandler(request);
				break;
		}
		 
		return result;
	}

}
