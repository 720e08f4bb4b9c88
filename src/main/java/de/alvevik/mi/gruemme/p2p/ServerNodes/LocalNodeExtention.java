package de.alvevik.mi.gruemme.p2p.ServerNodes;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.Application;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerManager;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerTask;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.RequestHandlerFactory;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.STSmallEntry;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.NetRequest;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocalNodeExtention extends LocalNode {

    // Informations for swarm
    private Thread swarm_thread;
    
    private ApplicationWorkerManager man;
    
    // Thread for Home Service
    private Thread app, app_udp;
    
    public static LocalNodeExtention node;
    
    public static long net_byte;
    public static long pro_byte;
    public static long pro_byte_in;
    public static long net_byte_in;
    public static long net_packet_count;
    
    public LocalNodeExtention() throws IOException {
	super();
	LocalNodeExtention.node = this;
	net_byte = 0;
	pro_byte = 0;
	pro_byte_in = 0;
	net_byte_in = 0;
	net_packet_count = 0;
	
	RequestHandlerFactory.init(this);
	
	// swarm
	swarm = new Swarm(this, swarm_socket);
	
	File f = new File(Const.DEFAULT_FILE);
	swarm.setSectorizationFile(f);
	gotSectorizationFile = true;
	
	// apps
	man = new ApplicationWorkerManager(this);
	app = new Thread(new Application(this.home_socket_tcp, this.home_socket_udp, this));
	app_udp = new Thread(new Application(null, this.home_socket_udp, this));
	app.start();
	app_udp.start();
    }

    public Thread getApplication() {
	return this.app;
    }
    
    public Thread getApplicationUDP() {
	return this.app_udp;
    }
    
    public static synchronized void addnet(int i) {
	net_byte = net_byte+i;
    }
    
    public static synchronized void addpro(int i) {
	pro_byte = pro_byte+i;
    }
    
    public static synchronized void addproin(int i) {
	pro_byte_in = pro_byte_in+i;
    }
    
    public static synchronized void addnetin(int i) {
	net_byte_in = net_byte_in+i;
    }
    
    public static synchronized void addpacketcout(int i) {
	net_packet_count = net_packet_count+i;
    }
    
    /**
     * Starts the swarm with this node to run.
     */
    public boolean startSwarm() {
	super.connectedToSwarm = true;
	super.gotSwarmList = true;
	
	// guarantee that a sectorization file exists
	File f = this.getSwarm().getSectorizationFile();
	if(f == null) {
	    System.out.println("No valid sector file received, take./nodes/default.bsp.xml");
	    f = new File(Const.DEFAULT_FILE);
	    swarm.setSectorizationFile(f);
	    super.gotSectorizationFile = true;
	}
	
	// now create the sector table and the workers
	swarm.getSectorTable().setAllSector(getId());
	super.gotSectorTable = true;
	
	swarm_thread = new Thread(swarm);
	swarm_thread.start();
	return false;
    }
    
    public ApplicationWorkerManager getApplicationWorkerManager() {
    	return this.man;
    }

    /**
     * Connects this node to a swarm.
     * 
     * @param host	     Host to connect to
     * @param swarm_port Swarm port of the host
     * @return true, if the request was accepted, else false
     */
    private boolean connectToSwarm(String host, int swarm_port) {
	RemoteNode node = null;
	while (true) {
	    String[] s = new String[2];
	    s[0] = Code.getHeader(Code.CODE_CONNECT_TO_SWARM);
	    s[1] = toString();
	    System.out.println("Send Connect");
	    String[] answer = Net.send(s, host, swarm_port);
	    int code = Code.getCode(answer[0]);

	    switch (code) {
	    case Code.CODE_CONNECT_TO_SWARM_FULL:
		System.out.println("Swarm at " + host + ":" + swarm_port + " is full.");
		return false;
	    case Code.CODE_SEND_NODES:
		System.out.println("Answer OK");

		// parse node list and start connections to them
		if (answer.length < 2)
		    return false;
		node = Parsing.parseNode(answer[1]);
		RemoteNode other_node = null;

		for (int i = 2; i < answer.length; i++) {
		    System.out.println(answer[i]);
		    other_node = Parsing.parseNode(answer[i]);
		    if (other_node != null) {
			swarm.addNode(other_node);
		    }
		}
		System.out.println("Parsed " + swarm.getNodes().size() + " additional Nodes");
		super.connectedToSwarm = true;

		s = new String[2];
		s[0] = Code.getHeader(Code.CODE_CONNECT_TO_SWARM_ACK);
		s[1] = this.getId();
		Net.broadcast(s, swarm.getIds(), swarm);

		s = new String[2];
		s[0] = Code.getHeader(Code.CODE_GET_NEW_NODES);
		s[1] = toString();
		String[] new_nodes = Net.send(s, host, swarm_port);

		s = new String[2];
		s[0] = Code.getHeader(Code.CODE_CONNECT_TO_SWARM_NEW);
		s[1] = toString();

		NetRequest request;
		for (int i = 1; i < new_nodes.length; i++) {
		    other_node = Parsing.parseNode(new_nodes[i]);
		    swarm.addNode(other_node);
		    request = Net.getRequest(other_node);
		    request.send(s);
		    request.end();

		}

		swarm.addNode(node);
		super.gotSwarmList = true;
		System.out.println("Connected to " + node.toString());

		// download sector file
		File f = recvSectorFile(node);
		if (f != null) {
		    swarm.setSectorizationFile(f);
		    super.gotSectorizationFile = true;
		}

		// download sector table
		if (recvSectorTable(node))
		    super.gotSectorTable = true;

		return true;
	    case Code.CODE_CONNECT_TO_SWARM_DENIED:
		System.out.println("Connect denied: id " + getId() + " not valid.");
		generateId();
		break;
	    default:
		System.out.println("Unexpected answer: " + answer[0]);
		System.out.println("quitting.");
		return false;
	    }
	}
    }

    /**
     * Receives a sectorisation file from the given node.
     * 
     * @param node Node to get the file from.
     * @return File received
     */
    private File recvSectorFile(Node node) {
	File file = null;
	NetRequest request = Net.getRequest(node);
	if (request != null) {
	    // send request
	    System.out.println("Request sectorization file");
	    request.send(Code.getHeader(Code.CODE_GET_SECTORIZATION));

	    // recv answer
	    String s = request.recvLine();
	    if (Code.getCode(s) == Code.CODE_SEND_SECTORIZATION) {
		// wait for file to be send
		file = request.recvFile(Const.PATH + getId(), "map.bsp.xml");
		System.out.println("Sectorization file received");
	    }
	    request.end();
	}
	return file;
    }

    /**
     * Receives a sector table from the given node.
     * 
     * @param node Node to get the sector table from.
     * @return True if it was a success, otherwise false.
     */
    private boolean recvSectorTable(Node node) {
	NetRequest request = Net.getRequest(node);
	if (request != null) {
	    // send request
	    System.out.println("Request sector table");
	    request.send(Code.getHeader(Code.CODE_GET_SECTOR_TABLE));

	    // recv answer
	    String s = request.recvLine();
	    if (Code.getCode(s) == Code.CODE_SEND_SECTOR_TABLE) {
		STSmallEntry entry;
		String temp = request.recvLine();
		Set<String> list;

		while (temp != null) {
		    entry = Parsing.parseSTSmallEntry(temp);
		    list = new CopyOnWriteArraySet<String>();
		    temp = request.recvLine();
		    while (!temp.equals("")) {
			list.add(temp);
			temp = request.recvLine();
		    }
		    if (entry.getState() == SectorState.ACTIVE || entry.getState() == SectorState.MANAGED) {
			list.add(node.getId());
		    }
		    swarm.getSectorTable().update(entry, list);
		    temp = request.recvLine();
		}
		System.out.println("Sector table received");
		request.end();
		return true;
	    }
	    request.end();
	}
	return false;
    }
    
    /**
     * Establishes a connection to another node and tries to become a part of his swarm.
     * 
     * @param host		Node address
     * @param swarm_port	Swarm port
     * @return True, if the connection is established successful, otherwise false is
     *         returned.
     */
    public boolean connect(String host, int swarm_port) {
	if (!connectedToSwarm) {
	    if (connectToSwarm(host, swarm_port)) {
		swarm_thread = new Thread(swarm);
		swarm_thread.start();
		return true;
	    } else
		return false;
	} else
	    return false;
    }

    public void startDataWorker(String host, int port) {
	new DataWorker(data_socket, host, port).start();
    }
    
    /**
     * This node quits cluster management. This method will perform all steps which are necessary to free the
     * cluster for other nodes.
     */
    private void moveAllManagedClusters() {
    	Set<Integer> sector_set = new CopyOnWriteArraySet<Integer> ();
    	SectorTable sector_table = this.getSwarm().getSectorTable();
    	for (int i = 0; i <= sector_table.size(); i++) {
    		if(sector_table.getState(i) == SectorState.MANAGED) {
    			sector_set.add(i);
    		}
    	}
    	if(!sector_set.isEmpty()) {
    		Iterator<Integer> iter = sector_set.iterator();
    		StringBuffer sector_line_buffer = new StringBuffer();
    		
    		// concat sectors to one line
    		sector_line_buffer.append(iter.next().toString());
    		while(iter.hasNext()) {
    			sector_line_buffer.append(";" + iter.next().toString());
    		}
    		String sector_line = sector_line_buffer.toString();
    		
    		// Ask nodes if they can manage all clusters.
    		RemoteNode node = null;
    		NetRequest request;
    		boolean success = false;
    		String header;
    		int code;
    		String id;
    		Iterator<String> iter_ids = this.getSwarm().getIds().iterator();
    		while(!success && iter_ids.hasNext()) {
    			node = this.getSwarm().getNode(iter_ids.next());
    			request = Net.getRequest(node);
    			request.send(Code.getHeader(Code.CODE_CLUSTER_MOVE));
    			request.send(this.getId()); // set this node as replacement for sectors
    			request.send(sector_line);
    			header = request.recvLine();
    			code = Code.getCode(header);
        		id = request.recvLine();
    			if (code == Code.CODE_CLUSTER_MOVE_OK) {
    				// This node will manage all the clusters, announce to all other nodes
    				this.swarm.deleteId(node.getId());
    				String[] s2 = new String[3];
    				s2[0] = Code.getHeader(Code.CODE_CLUSTER_CHANGE);
    				s2[1] = id; // id of the requested node
    				s2[2] = sector_line;
    				Net.broadcast(s2, this.getSwarm().getIds(),this.getSwarm());
    				this.getSwarm().addNode(node);
    				success = true;
    			}
    			request.end();
    		}
    	}
    }
    
    /**
     * This node signs off all clusters.
     */
    private void leaveAllClusters() {
    	SectorTable sector_table = this.getSwarm().getSectorTable();
    	for (int i = 1; i <= sector_table.size(); i++) {
    		this.man.enqueue(i, ApplicationWorkerTask.DISCONNECT);
    	}
    }
    
    /**
     * Disconnect from the swarm
     */
     public void disconnect() {
    	 this.getSwarm().getSectorTable().setDisconnecting(true);
    	 this.leaveAllClusters();
    	 this.moveAllManagedClusters();
	if (connectedToSwarm) {
	    connectedToSwarm = false;
	    String[] request = new String[2];
	    request[0] = Code.getHeader(Code.CODE_DISCONNECT_FROM_SWARM);
	    request[1] = this.getId();
	    Net.broadcast(request, swarm.getIds(), swarm);
	    clear();
	}
    }

    public void quit() {
	disconnect();
    }

    private void clear() {
	// reset boolean values
	swarm_thread.interrupt();
	gotSectorTable = false;
	gotSectorizationFile = false;
	gotSwarmList = false;
	swarm.getNodes().clear();
	swarm.setSectorizationFile(null);
    }
}
