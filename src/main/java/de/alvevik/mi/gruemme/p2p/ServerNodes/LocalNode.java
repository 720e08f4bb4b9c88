package de.alvevik.mi.gruemme.p2p.ServerNodes;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Represents the local p2p Node.
 *
 */
public class LocalNode implements Node{

	private String id;						// Node Id
	private InetAddress ip;					// ip address of the node, the address has to be available from the internet and in most cases an public address
	
	protected ServerSocket swarm_socket;	// swarm control connection
	protected DatagramSocket data_socket;	// swarm data connection
	
	protected ServerSocket home_socket_tcp; 	// home connection to an application
	protected DatagramSocket home_socket_udp;

	protected boolean connectedToApp;		// boolean value indicting connection to an application
	protected Swarm swarm;					// local swarm object which describes all status intformation about the active swarm
	protected boolean connectedToSwarm;		// flag for indicating the connection to an swarm
	
	protected boolean gotSwarmList;			// flag indicating that the swarm node list has been requested and received
	protected boolean gotSectorTable;		// flag indicating that the sector table has been requested and received
	protected boolean gotSectorizationFile;	// flag indicating that the sectorization file has been requested, received and saved
	
	protected boolean isLeaving;			// indicates if the local node is in a state of leaving
	
	private long running_time_local = System.currentTimeMillis();		// time of initialisation for uptime statistics
	
	/**
	 * Constructor for LocalNode in P2P Mode. Sets flags for a clean start.
	 * Creates an id and opens the needed swarm_socket and data_socket on
	 * the default ports and the next free ports if that port is
	 * occupied. The next free port is defined by the range to the next preconfigured port.
	 * 
	 * @throws IOException
	 */
	public LocalNode() throws IOException{
		
		this.isLeaving = false;
		
		this.connectedToApp = false;
		this.connectedToSwarm = false;
		
		this.gotSwarmList = false;
		this.gotSectorTable = false;
		this.gotSectorizationFile = false;
		
		// generateId only creates a new id while connectedToSwarm is false, so that flag has to be
		// cleared before this call.
		id = this.generateId();
		
		this.setIP();
		
		// A null result from Net.bind aborts construction with an IOException, so every
		// constructed node has all four sockets set.
		swarm_socket = Net.bind(swarm_socket, Const.P2P_SWARM_PORT, Const.P2P_PORT_RANGE);
		if(swarm_socket == null)
			throw new IOException("No p2p port available.");
		
		data_socket = Net.bind(data_socket, Const.P2P_DATA_PORT, Const.P2P_PORT_RANGE);
		if(data_socket == null)
			throw new IOException("No p2p com_port available.");
		
		home_socket_tcp = Net.bind(home_socket_tcp, Const.P2P_PORT_HOME_TCP, Const.P2P_PORT_RANGE);
		if(home_socket_tcp == null)
			throw new IOException("No p2p home_port_tcp available.");
		
		// TCP and UDP port numbers are separate, so the UDP home socket may get the same number as
		// the TCP one, e.g. both 30000.
		home_socket_udp = Net.bind(home_socket_udp, Const.P2P_PORT_HOME_UDP, Const.P2P_PORT_RANGE);
		if(home_socket_udp == null)
			throw new IOException("No p2p home_port_udp available.");
		
	}
	
	
	/**
	 * Sets the IP-address which is used by the sockets.
	 * Uses the last found address which is not a loopback address.
	 * If there is no such a address than the first address of the first interface will be set.
	 */
	private void setIP(){
		Enumeration<NetworkInterface> netInter = null;
		
		try {
			netInter = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			this.ip = null;
			e.printStackTrace();
		}
		
		while (netInter.hasMoreElements())
		{
			NetworkInterface ni = netInter.nextElement();
			
			// Every non-loopback address overwrites the one before, so the last one found across
			// all interfaces is kept, IPv4 or IPv6 alike.
			for (InetAddress ia : Collections.list(ni.getInetAddresses())){
				if (!ia.isLoopbackAddress()) {
					this.ip = ia;
				}
			}

		}
		// Only reached when no interface has a non-loopback address; the first address of the
		// first interface is taken then.
		if(this.ip == null){
			try {
				netInter = NetworkInterface.getNetworkInterfaces();
				if(netInter.hasMoreElements()){
					NetworkInterface ni = netInter.nextElement();
					this.ip = ni.getInetAddresses().nextElement();
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Generates an id of the format of an 8 digit decimal number.
	 * If the node is connected to an swarm the change of the id will not have effect.
	 * 
	 * @return id 
	 */
	public String generateId(){		
		// Once connected, the current id is returned unchanged, so calling this has no effect on a
		// swarm member.
		if(!this.isConnectedToSwarm()){			
			StringBuffer name = new StringBuffer();
			
			Random rand = new Random(System.nanoTime());
			// Eight independent digits from 0 to 9, kept as a string so leading zeros stay, e.g.
			// "04719253"; 10^8 ids are possible and this method does not check for duplicates.
			for(int i = 0; i<Const.ID_LENGTH;i++)
				name.append(rand.nextInt(10));
			id = name.toString();	
		}
		return id;
	}
	
	/**
	 * Sets the id of the local node. If the node is connected to an swarm the change of the id won't have effect.
	 * 
	 * @param id
	 * @return true if the id was set
	 */
	public boolean setId(String id){
		// Returns false and keeps the old id while connected to a swarm.
		if(!this.isConnectedToSwarm()){						
			this.id = id;
			return true;
		}
		else return false;
	}


	/**
	 * Returns the uptime in milliseconds.
	 * 
	 * @return uptime in milliseconds
	 */
	public long getUpTime(){
		// running_time_local is set when the object is created, so this is the time in
		// milliseconds since construction.
		return System.currentTimeMillis()-running_time_local;
	}
	
	/**
	 * Writes the node status to a new log file under ./nodes/log and then to standard output.
	 */
	public void print() {
		try {
			
			/* 
			 * Creating the directory for logging the clients status if it doesn't exist
			 */
			File dir = new File("./nodes/log");
	        
	        if (!dir.exists()) {
	        	dir.mkdirs();
	        }
	        
	        /*
	         * Creating the file named after the current time and the node's id and opening it for output
	         */
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); 
	        String name = df.format(new Date());
	        // The file name has the form "<yyyy-MM-dd-HH-mm-ss>-<id>-stat.log"; two calls in the
	        // same second with the same id reuse the file, and the PrintWriter then overwrites it.
	        File out = new File(dir,name+"-"+this.getId()+"-stat.log");
	        
	        if(!out.exists()){
	        	try {
					out.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		        
	        PrintWriter writer = new PrintWriter(out);
	        
			/*
			 * Writing the status of the local node to the log file
			 */
			writer.println("Local Node:");
			writer.println("Id: "+this.id);
			writer.println("Address: "+this.ip.getHostAddress());
	        // Port, open flag and bound flag are appended with no separator, e.g. "Swarm Port:
	        // 28000truetrue".
	        writer.println("Swarm Port: "+this.getSwarmPort()+!this.swarm_socket.isClosed()+this.swarm_socket.isBound());
	        writer.println("Data Port: "+this.getDataPort()+!this.data_socket.isClosed()+this.data_socket.isBound());
	        // Home ports are listed only while no application is connected.
	        if(this.connectedToApp){
	        	writer.println("Connected to Application");
	        }
	        else{
	        	writer.println("Home Port (TCP): "+this.getHomePortTCP()+!this.home_socket_tcp.isClosed()+this.home_socket_tcp.isBound());
	        	writer.println("Home Port (UDP): "+this.getHomePortUDP()+!this.home_socket_udp.isClosed()+this.home_socket_udp.isBound());
	        }
	        
	        writer.println();
	        
	        writer.println("Connected to Swarm: "+this.connectedToSwarm);
	        writer.println("Got Swarm List: "+this.gotSwarmList);
	        writer.println("Got Sector Table: "+this.gotSectorTable);
	        writer.println("Got Sectorization File: "+this.gotSectorizationFile);
	        writer.println();
	        
	        writer.println("Uptime: "+(this.getUpTime()/1000)+" s");
	        // The unit for all four counters depends only on pro_byte: below 100,000,000 bytes
	        // KBytes are shown, otherwise MBytes, e.g. 150,000,000 bytes prints as about 143
	        // MBytes.
	        if(LocalNodeExtention.pro_byte < 100000000){
		        writer.println("Protocoll in: "+(LocalNodeExtention.pro_byte_in/1024)+" KBytes");
		        writer.println("Protocoll out: "+(LocalNodeExtention.pro_byte/1024)+" KBytes");
		        
		        writer.println("Application in: "+(LocalNodeExtention.net_byte_in/1024)+" KBytes");
		        writer.println("Application out: "+(LocalNodeExtention.net_byte/1024)+" KBytes");
	        }
	        else{
		        writer.println("Protocoll in: "+(LocalNodeExtention.pro_byte_in/(1024*1024))+" MBytes");
		        writer.println("Protocoll out: "+(LocalNodeExtention.pro_byte/(1024*1024))+" MBytes");
		        
		        writer.println("Application in: "+(LocalNodeExtention.net_byte_in/(1024*1024))+" MBytes");
		        writer.println("Application out: "+(LocalNodeExtention.net_byte/(1024*1024))+" MBytes");
	        }
	        
	        writer.println("Application in received packets: "+(LocalNodeExtention.net_packet_count));
	        writer.println();
	        
	        // "N/A" stays when the node is not connected or when the list or table has not been
	        // received.
	        String swarm_size = "N/A";
	        String sector_table = "N/A";
	        if(this.connectedToSwarm){
	        	if(this.gotSwarmList){
	        		swarm_size = String.valueOf(swarm.getNodes().size());
	        	}
	        	
	        	if(this.gotSectorTable){
	        		Set<Integer> set = this.getSwarm().getSectorTable().getActiveSectors();
	        		if(!set.isEmpty()){
	        			StringBuffer temp = new StringBuffer();
	        			Iterator<Integer> iter = set.iterator();
	        			// The first sector is appended alone so the list has no leading separator,
	        			// e.g. sectors 3 and 7 give "3;7"; an empty set prints "None".
	        			temp.append(iter.next().toString());
	        			while(iter.hasNext()){
	        				temp.append(";"+iter.next().toString());
	        			}
	        			sector_table = temp.toString();	        			
	        		}
	        		else{
	        			sector_table = "None";
	        		}
	        	}
	        }
	        writer.println("Swarm size: "+swarm_size);
	        writer.println("Sector controll: "+sector_table);
	        	        
	        writer.flush();	        
	        writer.close();
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// The console copy repeats the log contents and is printed even when the log file could
		// not be opened.
		System.out.println("Local Node:");
		System.out.println("Id: "+this.id);
		System.out.println("Address: "+this.ip.getHostAddress());
        System.out.println("Swarm Port: "+this.getSwarmPort()+!this.swarm_socket.isClosed()+this.swarm_socket.isBound());
        System.out.println("Data Port: "+this.getDataPort()+!this.data_socket.isClosed()+this.data_socket.isBound());
        if(this.connectedToApp){
        	System.out.println("Connected to Application");
        }
        else{
        	System.out.println("Home Port (TCP): "+this.getHomePortTCP()+!this.home_socket_tcp.isClosed()+this.home_socket_tcp.isBound());
        	System.out.println("Home Port (UDP): "+this.getHomePortUDP()+!this.home_socket_udp.isClosed()+this.home_socket_udp.isBound());
        }
        
        System.out.println();
        
        System.out.println("Connected to Swarm: "+this.connectedToSwarm);
        System.out.println("Got Swarm List: "+this.gotSwarmList);
        System.out.println("Got Sector Table: "+this.gotSectorTable);
        System.out.println("Got Sectorization File: "+this.gotSectorizationFile);
        System.out.println();
        
        System.out.println("Uptime: "+(this.getUpTime()/1000)+" s");
        if(LocalNodeExtention.pro_byte < 100000000){      
	        System.out.println("Protocoll in: "+(LocalNodeExtention.pro_byte_in/1024)+" KBytes");
	        System.out.println("Protocoll out: "+(LocalNodeExtention.pro_byte/1024)+" KBytes");
	        
	        System.out.println("Application in: "+(LocalNodeExtention.net_byte_in/1024)+" KBytes");
	        System.out.println("Application out: "+(LocalNodeExtention.net_byte/1024)+" KBytes");
        }
        else{	        
	        System.out.println("Protocoll in: "+(LocalNodeExtention.pro_byte_in/(1024*1024))+" MBytes");
	        System.out.println("Protocoll out: "+(LocalNodeExtention.pro_byte/(1024*1024))+" MBytes");
	        
	        System.out.println("Application in: "+(LocalNodeExtention.net_byte_in/(1024*1024))+" MBytes");
	        System.out.println("Application out: "+(LocalNodeExtention.net_byte/(1024*1024))+" MBytes");
        }
        
        System.out.println("Application in received packets: "+(LocalNodeExtention.net_packet_count));
        System.out.println();
        
        String swarm_size = "N/A";
        String sector_table = "N/A";
        if(this.connectedToSwarm){
        	if(this.gotSwarmList){
        		swarm_size = String.valueOf(swarm.getNodes().size());
        	}
        	
        	if(this.gotSectorTable){
        		Set<Integer> set = this.getSwarm().getSectorTable().getActiveSectors();
        		if(!set.isEmpty()){
        			StringBuffer temp = new StringBuffer();
        			Iterator<Integer> iter = set.iterator();
        			temp.append(iter.next().toString());
        			while(iter.hasNext()){
        				temp.append(";"+iter.next().toString());
        			}
        			sector_table = temp.toString();	        			
        		}
        		else{
        			sector_table = "None";
        		}
        	}
        }
        System.out.println("Swarm size: "+swarm_size);
        System.out.println("Sector controll: "+sector_table);
    }

	/* (non-Javadoc)
	 * @see de.alvevik.mi.gruemme.p2p.ServerNodes.Node#getSwarmPort()
	 */
	@Override
	public int getSwarmPort() {
		return swarm_socket.getLocalPort();
	}

	/* (non-Javadoc)
	 * @see de.alvevik.mi.gruemme.p2p.ServerNodes.Node#getAddr()
	 */
	@Override
	public String getAddr() {
		return ip.getHostAddress();
	}

	/* (non-Javadoc)
	 * @see de.alvevik.mi.gruemme.p2p.ServerNodes.Node#getDataPort()
	 */
	@Override
	public int getDataPort() {
		return data_socket.getLocalPort();
	}

	/**
	 * Returns the currently published home tcp port.
	 * The bound home port is valid for the application to connect.
	 * 
	 * @return 
	 */
	public int getHomePortTCP(){
		return home_socket_tcp.getLocalPort();
	}
	
	
	/**
	 * Returns the currently published home udp port.
	 * The bound home port is valid for the application to connect.
	 * 
	 * @return 
	 */
	public int getHomePortUDP(){
		return home_socket_udp.getLocalPort();
	}
	
	/* (non-Javadoc)
	 * @see de.alvevik.mi.gruemme.p2p.ServerNodes.Node#getId()
	 */
	@Override
	public String getId() {
		return this.id;
	}
	
	/**
	 * Returns the swarm object which is also available for the communication protocol.
	 * 
	 * @return
	 */
	public Swarm getSwarm(){
		return this.swarm;
	}

	/**
	 * Indicates if the local node is connected to a swarm.
	 * 
	 * @return
	 */
	public boolean isConnectedToSwarm() {
		return connectedToSwarm;
	}

	/**
	 * Indicates if the local node is connected to the application.
	 * 
	 * @return
	 */
	public boolean isConnectedToApp() {
		return connectedToApp;
	}

	/**
	 * Indicates the sector table is received and is loaded up to date.
	 * 
	 * @return
	 */
	public boolean gotSectorTable() {
		return gotSectorTable;
	}

	/**
	 * Indicates a up to date swarm node list by an flag which was received and is loaded up to date.
	 * 
	 * @return
	 */
	public boolean gotSwarmList() {
		return gotSwarmList;
	}

	/**
	 * Indicates that the node is in the state of leaving its currently connected swarm.
	 * 
	 * @return
	 */
	public boolean isLeaving(){
		return this.isLeaving;
	}

	@Override
	public String toString(){
		// Format is id@address:swarmPort/dataPort, e.g. "<id>@<address>:28000/29000".
		return this.getId()+"@"+this.getAddr()+":"+this.getSwarmPort()+"/"+this.getDataPort();
	}

	@Override
	public InetSocketAddress getDataSocketAddress(){
		// A new address object per call, built from the address chosen by setIP and the locally
		// bound data port.
		return new InetSocketAddress(ip, this.getDataPort());
	}

	@Override
	public InetSocketAddress getSwarmSocketAddress(){
		return new InetSocketAddress(ip, this.getSwarmPort());
	}
}
