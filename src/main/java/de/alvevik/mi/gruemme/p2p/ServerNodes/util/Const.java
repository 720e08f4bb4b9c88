/*
 * Holds shared protocol constants: the identifier and version that Code.getHeader appends to every
 * header line, base ports and port ranges, node and timeout limits, local storage paths and CSV
 * separators. Net reads UDP_RECEIVE_SIZE when it binds or sends.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

public class Const {
	
	
	/**
	 * Protocoll identifer
	 */
	final static public String PROTOCOL = "P2PSN";
	final static public String VERSION = "0.1";
	
	/**
	 * Port range for the p2p network
	 */
	final static public int P2P_SWARM_PORT = 28000;
	final static public int P2P_DATA_PORT = 29000;
	
	/**
	 * Port range for each node
	 */
	final static public int P2P_PORT_HOME_TCP = 30000;
	final static public int P2P_PORT_HOME_UDP = 30000;
	final static public int P2P_PORT_PROFIL = 40000;
	final static public int P2P_PORT_RANGE = 1000;
	
	final static public int ID_LENGTH = 8;
	
	/**
	 * Max connected nodes
	 */
	final static public int MAX_NODES = 512;
	final static public int LEAVE_LOCK_TIME_OUT = 10000;
	/**
	 * Net uses this value for both the ServerSocket receive buffer and the datagram send buffer,
	 * so one packet of a header plus lines should fit in 2048 bytes.
	 */
	final static public int UDP_RECEIVE_SIZE = 2048;
	
	/**
	 * Pathes for local store
	 */
	final static public String PATH = "./nodes/";
	final static public String DEFAULT_FILE = PATH+"default.bsp"+".xml";
	
	final static public int PROFILE_TIME = 15;
	final static public int PROFILE_TIMEOUT = 2000;
	final static public int TCP_TIMEOUT = 5000;
	
	/**
	 * Global seperators
	 */
	final static public String CSVSeperator=",";
	final static public String CSV_LINE_BREAK= "\r\n";
	
}
