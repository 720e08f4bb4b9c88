package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.STSmallEntry;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Parsing {
	
	/**
	 * Parst nodes aus der Form id@addr:swarmport/dataport zu nodes
	 */
	public static RemoteNode parseNode(String rep){
		RemoteNode node=null;
		try{
			// parsing the representation
			int sep_ports = rep.lastIndexOf('/');
			int sep_addr = rep.lastIndexOf(':');
			int sep_name = rep.lastIndexOf('@');
			String name = rep.substring(0,sep_name);
			String addr = rep.substring(sep_name+1,sep_addr);
			int swarm_port=Integer.parseInt(rep.substring(sep_addr+1,sep_ports));
			int data_port=Integer.parseInt(rep.substring(sep_ports+1));
			
			// creating the node
			node = new RemoteNode(name, addr, swarm_port,data_port);
		}catch(Exception e){
			System.err.println("Error: parseNodeRep() - not wellformed representation.");
		}
		return node;
	}
	
	
	
	/**
	 * Parst nodes von den Strings zu Remotenodes. Form id@addr:swarmport/dataport
	 * Muss nicht define muenden Nodes entahlten, diese werden ignoriert.
	 */
	public static Set<RemoteNode> parseNodes(String[] rep){
		// Malformed entries are dropped. Entries equal under RemoteNode.equals collapse into one.
		Set<RemoteNode> result = new CopyOnWriteArraySet<RemoteNode>();
		RemoteNode node = null;
		
		for(int i=0;i<rep.length;i++){
			node = parseNode(rep[i]);
			if(node != null)
				result.add(node);
		}
		
		return result;
	}
	
	/**
	 * Parst nodes von den Strings zu Remotenodes. Form id@addr:swarmport/dataport
	 * Muss nicht define muenden Nodes entahlten, diese werden ignoriert.
	 * Kann Teilbereiche der Reporesentation parsen
	 */
	public static Set<RemoteNode> parseNodes(String[] rep, int start, int amount){
		Set<RemoteNode> result = new CopyOnWriteArraySet<RemoteNode>();
		RemoteNode node = null;
		
		// Stops at the array end, so a range past the end is cut short rather than failing.
		for(int i=start;i<rep.length && i<start+amount;i++){
			node = parseNode(rep[i]);
			if(node != null)
				result.add(node);
		}
		
		return result;
	}
	
	/**
	 * Parst IDs von den Strings. 
	 * Kann Teilbereiche der Reporesentation parsen
	 */
	public static Set<String> parseNodeIds(String[] ids, int start, int amount){
		Set<String> result = new CopyOnWriteArraySet<String>();
		
		for(int i=start;i<ids.length && i<start+amount;i++)
			result.add(ids[i]);
		
		return result;
	}
	
	public static int[] parseSectorsFromData(String rep){
		// Sectors are separated by ';' and trimmed, e.g. "3; 7;12" gives {3, 7, 12}. An empty
		// string or a non-number throws NumberFormatException, which is not caught here.
		String[] toks = rep.split("[;]");
		int[] result = new int[toks.length];
		
		for(int i=0;i<toks.length;i++)
			result[i] = Integer.parseInt(toks[i].trim());
		
		return result;
	}
	
	/**
	 * Liest den String zu einen STSmall entry in der Form sector@state:time
	 */
	public static STSmallEntry parseSTSmallEntry(String rep){
		STSmallEntry entry = null;
		try{
			// parsing the representation
			rep = rep.trim();
			// Splits at the last ':' and '@'. The state text must match a SectorState constant
			// name exactly, or the result is null.
			int sep_time = rep.lastIndexOf(':');
			int sep_state = rep.lastIndexOf('@');
			int sector = Integer.parseInt(rep.substring(0,sep_state));
			String state_name = rep.substring(sep_state+1,sep_time);
			SectorState state = SectorState.valueOf(state_name);
			long time = Long.parseLong(rep.substring(sep_time+1));
			
			// creating the entry
			entry = new STSmallEntry(sector, time, state);
		}catch(Exception e){
			System.err.println("Error: Parsing.parseSTSmallEntry(String) - not wellformed representation.");
		}	
		return entry;
	}
	

}
