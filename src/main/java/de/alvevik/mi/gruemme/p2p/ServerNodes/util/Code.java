package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Protocol codes and the one-line header built from them, e.g. getHeader(CODE_OK) gives "1 Request
 * OK P2PSN/0.1" using Const.PROTOCOL and Const.VERSION.
 */
public final class  Code {

	/**
	 * Stays null until init() runs, so every lookup must go through init() first.
	 */
	private static SortedMap<Integer,String> descriptions;
	/**
	 * Set only after every description is in the map; while false, init() refills the whole map.
	 */
	private static boolean init=false;
	
	/**
	 * Line and message end
	 */
	public final static String LINE_END="\r\n";
	/**
	 * Ends with LINE_END so the marker forms a complete line of its own.
	 */
	public final static String END_MSG="--END OF MESSAGE--"+LINE_END;
	
	/**
	 * Standard Status codes
	 */
	public final static int CODE_OK=1;
	public final static int CODE_BAD_REQUEST=2;
	public final static int CODE_NOT_INIT=3;
	
	/**
	 * General P2P codes
	 */
	public final static int CODE_GET_INFO=8;
	public final static int CODE_SEND_INFO=9;
	
	/**
	 * SWARM management code
	 */
	public final static int CODE_CONNECT_TO_SWARM=101;
	public final static int CODE_CONNECT_TO_SWARM_FORWARD=102;
	public final static int CODE_CONNECT_TO_SWARM_OK=103;
	public final static int CODE_CONNECT_TO_SWARM_DENIED=104;
	public final static int CODE_CONNECT_TO_SWARM_FULL=105;
	
	/**
	 * No constant uses 106.
	 */
	public final static int CODE_CONNECT_TO_SWARM_ACK=107;
	public final static int CODE_CONNECT_TO_SWARM_NEW=108;
	public final static int CODE_DISCONNECT_FROM_SWARM=109;
	public final static int CODE_GET_NODES=110;
	public final static int CODE_SEND_NODES=111;
	public final static int CODE_GET_NEW_NODES=112;
	public final static int CODE_SEND_NEW_NODES=113;
	
	public final static int CODE_GET_SECTORIZATION=120;
	public final static int CODE_SEND_SECTORIZATION=121;
	
	public final static int CODE_GET_SECTOR_TABLE=130;
	public final static int CODE_SEND_SECTOR_TABLE=131;
	
	/**
	 * CLUSTER managemen code
	 */
	public final static int CODE_GET_CLUSTER=201;
	public final static int CODE_CLUSTER_PASS=202;          /* Forward message to the next node with a gid */
	public final static int CODE_CLUSTER_OUTDATED=203;      /* Message to tell that node data is outdated */
	public final static int CODE_CLUSTER_LIST=204;          /* List of all nodes in cluster */
	public final static int CODE_CLUSTER_NEW=205;           /* Announce an arrival to all cluster nodes */
	public final static int CODE_CLUSTER_OK=206;            /* Last node in cluster has taken a new node */
	public final static int CODE_CLUSTER_LEFT=207;          /* Node already left this cluster */
	public final static int CODE_CLUSTER_ACK=208;           /* Node which was inserted got appending to the end of cluster */
	public final static int CODE_CLUSTER_LIST_NEW=209;      /* Gets the complete 'high' cluster list - Important! Do not include beaming */
	
	public final static int CODE_CLUSTER_ASK_LEAVE=210;    /* Ask from an node to leave this cluster */
	public final static int CODE_CLUSTER_LEAVE_OK=211;     /* The Node is allowed to leave the cluster. It puts in a lock-time. */
	public final static int CODE_CLUSTER_LEAVE_DENIED=212; /* In this time the node is not allowed to enter a cluster */
	public final static int CODE_CLUSTER_LEAVE=213;        /* Diese Node verl‰sst diesen Cluster */
	public final static int CODE_CLUSTER_LEAVE_ACK=214;    /* Node wurde aus dem Cluster entfernt */
	
	public final static int CODE_CLUSTER_MOVE=220;          /* Bitte die Liste von Nodes bernehmen */
	public final static int CODE_CLUSTER_MOVE_DENIED=221;   /* Lock ist aktiv */
	public final static int CODE_CLUSTER_MOVE_OK=222;       /* Keine Lcok mehr */
	public final static int CODE_CLUSTER_CHANGE=223;        /* Es kommt zu einer nderung - Neue Liste wird uebergeben */
	
	/**
	 * APP Communication codes
	 */
	public final static int CODE_APP_CONNECT=301;
	public final static int CODE_APP_DISCONNECT=302;
	public final static int CODE_APP_START=303;
	public final static int CODE_APP_FILE=304;
	public final static int CODE_APP_DATA=310;
	
	/**
	 * Profiler code
	 */
	public final static int CODE_APP_PING=320;
	public final static int CODE_APP_PING_ANSWER=321;
	
	
	/**
	 * Fills the code-to-text map on first call only; later calls do nothing. A code put twice
	 * keeps its last text.
	 */
	private static void init(){
		if(!init){
			Code.descriptions = new TreeMap<Integer,String>();
			Code.descriptions.put(CODE_OK, "Request OK");
			Code.descriptions.put(CODE_BAD_REQUEST,"Bad Request");
			Code.descriptions.put(CODE_NOT_INIT, "Not Yet Initialized");
			Code.descriptions.put(CODE_GET_INFO,"Get Swarm Info");
			Code.descriptions.put(CODE_SEND_INFO, "Swarm Info");
			Code.descriptions.put(CODE_OK, "Request OK");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM,"Node Register");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM_FORWARD,"Node Register Forward");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM_OK, "Node Register OK");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM_DENIED, "Node Register Denied");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM_FULL, "Swarm Full");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM_ACK, "Node Register Acknowledged");
			Code.descriptions.put(CODE_CONNECT_TO_SWARM_NEW, "New Node Register Acknowledged");
			Code.descriptions.put(CODE_DISCONNECT_FROM_SWARM, "Node Disconnect");
			Code.descriptions.put(CODE_GET_NODES, "Get Node List");
			Code.descriptions.put(CODE_SEND_NODES, "Send Node List");
			Code.descriptions.put(CODE_GET_NEW_NODES, "Get New Nodes");
			Code.descriptions.put(CODE_SEND_NEW_NODES, "Send New Nodes");
			Code.descriptions.put(CODE_GET_SECTORIZATION,"Get Sectorisation");
			Code.descriptions.put(CODE_SEND_SECTORIZATION,"Send Sectorisation");
			Code.descriptions.put(CODE_GET_SECTOR_TABLE,"Get Sector Table");
			Code.descriptions.put(CODE_SEND_SECTOR_TABLE,"Send Sector Table");
			Code.descriptions.put(CODE_GET_CLUSTER,"Get Cluster Control");
			Code.descriptions.put(CODE_CLUSTER_PASS,"Cluster Control Pass");
			Code.descriptions.put(CODE_CLUSTER_OUTDATED, "Sector Outdated");
			Code.descriptions.put(CODE_CLUSTER_LIST,"Cluster List");
			Code.descriptions.put(CODE_CLUSTER_NEW,"New Node in Cluster");
			Code.descriptions.put(CODE_CLUSTER_OK, "Cluster Enter OK");
			Code.descriptions.put(CODE_CLUSTER_LEFT,"Left Cluster Already");
			Code.descriptions.put(CODE_CLUSTER_ACK, "Node in Cluster registered");
			Code.descriptions.put(CODE_CLUSTER_LIST_NEW,"Cluster List Additional");
			Code.descriptions.put(CODE_CLUSTER_ASK_LEAVE, "Ask for Leaving");
			Code.descriptions.put(CODE_CLUSTER_LEAVE_OK, "Leaving OK");
			Code.descriptions.put(CODE_CLUSTER_LEAVE_DENIED, "Leaving Denied");
			Code.descriptions.put(CODE_CLUSTER_LEAVE, "Node Leaving Cluster");
			Code.descriptions.put(CODE_CLUSTER_LEAVE_ACK, "Node Leaving announced");
			Code.descriptions.put(CODE_CLUSTER_MOVE, "Ask For Adopt Sectors");
			Code.descriptions.put(CODE_CLUSTER_MOVE_DENIED, "Adopting Sectors Denied");
			Code.descriptions.put(CODE_CLUSTER_MOVE_OK,"Adopting Sectors OK");
			Code.descriptions.put(CODE_CLUSTER_CHANGE,"Sector Changed Due Adopting");
			Code.descriptions.put(CODE_APP_CONNECT, "Application Connect");
			Code.descriptions.put(CODE_APP_DISCONNECT,"Application Disconnect");
			Code.descriptions.put(CODE_APP_START,"Application start");
			Code.descriptions.put(CODE_APP_FILE,"Application File transfer");
			Code.descriptions.put(CODE_APP_DATA,"Application Data");
			Code.descriptions.put(CODE_APP_PING, "Profiler Ping Request");
			Code.descriptions.put(CODE_APP_PING_ANSWER, "Profiler Ping Answer");
			Code.init=true;
		}
	}
	
	
	/**
	 * parsing the code from an given header/answer
	 * @param header the heade/answer
	 * @return the code which is inside the header, otherwise -1
	 */
	public static int getCode(String header){
		// Reads the first whitespace-separated token of the trimmed header, e.g. "  208 Node in
		// Cluster registered P2PSN/0.1" gives 208.
		try{
			String[] toks = header.trim().split("\\s+");
			return Integer.parseInt(toks[0]);
		}catch(Exception e){
			// A null, empty or non-numeric header ends here. -1 is not any defined code, so
			// callers can tell it apart from a real one.
			System.err.println("Error: Const.getCode() - Cannot parse code from "+header);
			return -1;
		}
	}
	
	/**
	 * builds an header/answer for an given code
	 * @param code the code
	 * @return the header/answer
	 */
	public static String getHeader(int code){
		// Must run before the lookup below, because the map does not exist until init() creates
		// it.
		Code.init();
		// A code with no entry is written with the text "null", e.g. 106 gives "106 null
		// P2PSN/0.1".
		return code+" "+Code.descriptions.get(code)+" "+Const.PROTOCOL+"/"+Const.VERSION;
	}
}
