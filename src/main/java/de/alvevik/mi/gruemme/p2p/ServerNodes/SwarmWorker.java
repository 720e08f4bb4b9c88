package de.alvevik.mi.gruemme.p2p.ServerNodes;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.TCPRequest;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTableWorker;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;

/**
 * This class handles requests and answers to other nodes over the swarm.
 */
public class SwarmWorker extends Thread {

    private Swarm swarm;
    private TCPRequest request;

    /**
     * Constructor
     * 
     * @param swarm  swarm to use
     * @param socket socket to use
     */
    public SwarmWorker(Swarm swarm, Socket socket) {
	this.swarm = swarm;
	try {
	    request = new TCPRequest(socket);
	} catch (IOException e) {
	    e.printStackTrace();
	    return;
	}
	start();
    }

    /**
     * Processes the request by reading the first lines and call the appropriate method.
     */
    private void processRequest() {
	// read header
	String h = request.getHeader();

	// reaction to header
	int code = Code.getCode(h);
        if (code >= 200 && code < 300) {
            // sector table requests are handed over completely
            SectorTableWorker stw = new SectorTableWorker(request);
            stw.processRequest();
            return;
        } else {
            switch (code) {
                case Code.CODE_GET_INFO:
                    sendInfo(request);
                    break;
                case Code.CODE_CONNECT_TO_SWARM:
                    recvConnectToSwarm(request);
                    break;
                case Code.CODE_CONNECT_TO_SWARM_FORWARD:
                    recvConnectToSwarmForward(request);
                    break;
                case Code.CODE_CONNECT_TO_SWARM_ACK:
                    recvConnectToSwarmAck(request);
                    break;
                case Code.CODE_CONNECT_TO_SWARM_NEW:
                    recvConnectToSwarmNew(request);
                    break;
                case Code.CODE_DISCONNECT_FROM_SWARM:
                    recvDisconnectFromSwarm(request);
                    break;
                case Code.CODE_GET_NODES:
                    sendNodeList(request);
                    break;
                case Code.CODE_GET_NEW_NODES:
                    sendNewNodeList(request);
                    break;
                case Code.CODE_GET_SECTORIZATION:
                    sendSectorizationFile(request);
                    break;
                case Code.CODE_GET_SECTOR_TABLE:
                    sendSectorTable(request);
                    break;
                default:
                    request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
                    break;
            }
	}
	request.end();
    }

    /**
     * Sends information about this node.
     * 
     * @param request Request to read date and to send the answer to
     */
    private void sendInfo(TCPRequest request) {
	String[] answer = { Code.getHeader(Code.CODE_SEND_INFO), swarm.getLocalNode().toString() };
	request.send(answer);
    }

    /**
     * Receives a connect request by a node and sends the answer with all active nodes.
     * 
     * @param request Request to read date and to send the answer to
     */
    private void recvConnectToSwarm(TCPRequest request) {
	RemoteNode node = Parsing.parseNode(request.recvLine());
	System.out.println("Node: " + node);
	boolean allowed = true;

	if (node != null) {
	    if (swarm.getNodes().size() >= Const.MAX_NODES) {
		request.send(Code.getHeader(Code.CODE_CONNECT_TO_SWARM_FULL));
		allowed = false;
	    } else {
		// ask for access on other nodes
		if (swarm.checkId(node)) {
		    allowed = sendConnectToSwarmForward(node);
		    if (!allowed)
			swarm.unbook(node.getId());
		} else
		    allowed = false;
	    }

	    if (allowed) {
		sendNodeList(request);
		swarm.enter(node.getId());
		swarm.queue(node, true);
	    } else {
		String[] answer = new String[2];
		answer[0] = Code.getHeader(Code.CODE_CONNECT_TO_SWARM_DENIED);
		answer[1] = node.toString();
		request.send(answer);
	    }
	} else
	    request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
    }

    /**
     * Send check if other nodes have the id already in use.
     * 
     * @param node Node to use
     * @return True if the id is free on all nodes, otherwise false.
     */
    private boolean sendConnectToSwarmForward(Node node) {
	String[] s = new String[2];
	s[0] = Code.getHeader(Code.CODE_CONNECT_TO_SWARM_FORWARD);
	s[1] = node.toString();
	return Net.broadcast(s, swarm.getIds(),
		swarm);

    }

    private void recvConnectToSwarmForward(TCPRequest request) {
	RemoteNode node = Parsing.parseNode(request.recvLine());

	if (node != null) {
	    if (swarm.checkId(node)) {
		String[] s = new String[2];
		s[0] = Code.getHeader(Code.CODE_OK);
		s[1] = node.getId();
		request.send(s);
	    } else {
		String[] s = new String[2];
		s[0] = Code.getHeader(Code.CODE_CONNECT_TO_SWARM_DENIED);
		s[1] = node.getId();
		request.send(s);
	    }
	} else {
	    request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
	}

    }

    /**
     * Sends a string with all known nodes to the caller.
     * 
     * @param request Request to send the answer to
     */
    private void sendNodeList(TCPRequest request) {
	Set<String> ids = this.swarm.getIds();
	Node node = null;
	request.send(Code.getHeader(Code.CODE_SEND_NODES));
	request.send(this.swarm.getLocalNode().toString());
	System.out.println("Sending " + ids.size() + " Nodes");
	for (String id : ids) {
	    node = this.swarm.getNode(id);
	    if (node != null) {
		request.send(node.toString());
	    }
	}
    }

    /**
     * Receives the acknowledgment of this node on the other side by the new entered node.
     * This method is called when the client thread of the node was finished and the node
     * is now ready to enter the swarm.
     * 
     * @param request What request to receive and where to send the answer to
     */
    private void recvConnectToSwarmAck(TCPRequest request) {
	String id = request.recvLine();
	if (id != null && swarm.enter(id)) {
	    request.send(Code.getHeader(Code.CODE_OK));
	} else {
	    request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
	}
    }

    /**
     * Receives a message from a new connected node
     * @param request Request to the new added node
     */
    private void recvConnectToSwarmNew(TCPRequest request) {
	if (swarm.getLocalNode().isConnectedToSwarm()) {
	    RemoteNode node = Parsing.parseNode(request.recvLine());
	    if (node != null) {
		swarm.addNode(node);
		request.send(Code.getHeader(Code.CODE_OK));
	    } else {
		request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
	    }
	} else {
	    request.send(Code.getHeader(Code.CODE_NOT_INIT));
	}
    }

    /**
     * Answers a request for the new node list after a node has been added.
     * 
     * @param request Request to receive the header of the new node
     */
    private void sendNewNodeList(TCPRequest request) {
	Node node = Parsing.parseNode(request.recvLine());
	if (node != null) {
	    request.send(Code.getHeader(Code.CODE_SEND_NEW_NODES));
	    for (Node new_node : swarm.getQueue(node))
		request.send(new_node.toString());
	}
	else
	    request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
    }

    /**
     * Disconnects the given node from the swarm.
     * 
     * @param request Request to read the nodes id
     */
    private void recvDisconnectFromSwarm(TCPRequest request) {
	String id = request.recvLine();
	if (swarm.deleteId(id))
	    request.send(Code.getHeader(Code.CODE_OK));
	else
	    request.send(Code.getHeader(Code.CODE_BAD_REQUEST));
    }

    /**
     * Sends the sector table.
     * 
     * @param request
     */
    private void sendSectorTable(TCPRequest request) {
	if (swarm.getLocalNode().gotSectorTable) {
	    request.send(Code.getHeader(Code.CODE_SEND_SECTOR_TABLE));
	    SectorTable st = swarm.getSectorTable();
	    for (int i = 1; i <= st.size(); i++) {
		request.send(st.getRepSector(i));
		request.send(st.getRepSectorList(i));
	    }
	} else
	    request.send(Code.getHeader(Code.CODE_NOT_INIT));
    }

    /**
     * Sends the sectorization file to the given node.
     * 
     * @param request Request to send the file to
     */
    private void sendSectorizationFile(TCPRequest request) {
	File f = swarm.getSectorizationFile();
	if (f == null) {
	    System.out.println("send no file");
	    request.send(Code.getHeader(Code.CODE_NOT_INIT));
	} else {
	    System.out.println("send file");
	    request.send(Code.getHeader(Code.CODE_SEND_SECTORIZATION));
	    request.send(f);
	}
    }

    public void run() {
	Thread.currentThread().setName("SwarmWorker");
	processRequest();
    }

}
