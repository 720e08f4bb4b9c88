package de.alvevik.mi.gruemme.p2p.ServerNodes;

import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.Sectorizier;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.SectorizierFactory;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.RequestQueue;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.RequestQueueImpl;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class handles the requests and answers coming from the swarm. It also
 * contains the map of swarm nodes.
 */
public class Swarm implements Runnable {

    private Map<String, RemoteNode> nodes;

    private ReentrantLock nodes_lock;

    private Map<String, RemoteNode> booked;
    private ReentrantLock booked_lock;

    private LocalNodeExtention local_node;
    private ServerSocket socket;
    private File sectorizationFile;
    private SectorTable sector_table;
    private Sectorizier sectorizier;

    private RequestQueue<Node> queue;

    /**
     * Constructor.
     * 
     * @param local_node   The local node owning this swarm
     * @param swarm_socket Server socket to accept swarm requests on
     */
    public Swarm(LocalNodeExtention local_node, ServerSocket swarm_socket) {
	this.local_node = local_node;
	this.socket = swarm_socket;
	this.nodes = new LinkedHashMap<String, RemoteNode>();
	this.nodes_lock = new ReentrantLock();
	this.booked = new LinkedHashMap<String, RemoteNode>();
	this.booked_lock = new ReentrantLock();
	this.queue = new RequestQueueImpl<Node>();
	this.sector_table = null;
	this.sectorizier = null;
    }

    public void queue(Node node, boolean first) {
	queue.insert(node, first);
    }

    public int size() {
	return nodes.size();
    }

    public Set<Node> getQueue(Node n) {
	return queue.getQueue(n);
    }

    /**
     * Checks if the ID of the node is still unused and books the id for further use.
     * 
     * @param node Node to check
     * @return True, if the id was free and has been booked.
     */
    public boolean checkId(RemoteNode node) {
	nodes_lock.lock();
	String id = node.getId();
	boolean result = true;
	if (id.equals(local_node.getId()))
	    result = false;
	if (nodes.containsKey(id)) {
	    result = false;
	}
	if (booked.containsKey(id))
	    result = false;

	if (result) {
	    booked_lock.lock();
	    booked.put(id, node);
	    booked_lock.unlock();
	}
	nodes_lock.unlock();
	return result;
    }

    public void unbook(String id) {
	booked_lock.lock();
	booked.remove(id);
	booked_lock.unlock();
    }

    public boolean deleteId(String id) {
	nodes_lock.lock();
	Node node = nodes.remove(id);
	nodes_lock.unlock();
	if (node != null) {
	    return true;
	} else
	    return false;
    }

    public boolean enter(String id) {
	nodes_lock.lock();
	booked_lock.lock();
	RemoteNode node = booked.remove(id);
	if (node != null) {
	    nodes.put(node.getId(), node);
	    booked_lock.unlock();
	    nodes_lock.unlock();
	    return true;
	} else {
	    booked_lock.unlock();
	    nodes_lock.unlock();
	    return false;
	}
    }

    /**
     * Adds a node to the swarm list.
     * 
     * @param node Node to add
     */
    public void addNode(RemoteNode node) {
	if (node != null) {
	    nodes_lock.lock();
	    nodes.put(node.getId(), node);
	    nodes_lock.unlock();
	}
    }

    public RemoteNode getNode(String id) {
	if (id == null)
	    return null;
	else
	    return nodes.get(id);
    }

    /**
     * Returns the map of all known nodes.
     * 
     * @return Map with known nodes.
     */
    public Map<String, RemoteNode> getNodes() {
	return nodes;
    }

    /**
     * Returns the IDs of all known nodes, as a copy that later changes to the swarm leave alone.
     * 
     * @return set of all known node IDs
     */
    public Set<String> getIds() {
	nodes_lock.lock();
	Set<String> ids = new LinkedHashSet<String>(nodes.keySet());
	nodes_lock.unlock();
	return ids;
    }

    public LocalNodeExtention getLocalNode() {
	return local_node;
    }

    public File getSectorizationFile() {
	return sectorizationFile;
    }

    public SectorTable getSectorTable() {
	return sector_table;
    }

    /**
     * Sets the sectorization file.
     * Sectorizier and sectortable are also created with this method.
     * 
     * @param map_file the sectorization file to be used
     */
    public void setSectorizationFile(File map_file) {
	if (map_file != null) {
	    // create sectorizier and sectortable
	    Sectorizier sectorizier = SectorizierFactory.newInstance(map_file);
	    if (sectorizier == null) {
		System.out.println("No sectorizier for " + map_file + ", the sectorization in use stays.");
		return;
	    }
	    this.sectorizier = sectorizier;
	    sector_table = new SectorTable(sectorizier.getSectorAmount());
	    System.out.print("Sectortable is: ");
	    System.out.println(sector_table.size() + "");
	}
	sectorizationFile = map_file;
    }

    public void print() {
	nodes_lock.lock();
	Set<Map.Entry<String, RemoteNode>> set = nodes.entrySet();
	Iterator<Map.Entry<String, RemoteNode>> iter = set.iterator();
	Node node = null;
	System.out.println("Swarm list, entries: " + nodes.size());
	while (iter.hasNext()) {
	    node = iter.next().getValue();
	    System.out.println(node.toString());
	}
	nodes_lock.unlock();
    }

    public void run() {
	System.out.println("Swarm thread started.");
	Socket client = null;
	while (!Thread.currentThread().isInterrupted() && !socket.isClosed()) {
	    client = null;

	    try {
		// Wait for a request from a socket
		client = socket.accept();
		// create a new thread to process the request
		new SwarmWorker(this, client);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	}
	System.out.println("Swarm thread ended.");
    }

    public boolean isFull() {
	if (nodes.size() >= Const.MAX_NODES)
	    return true;
	else
	    return false;
    }

	public Sectorizier getSectorizier() {
		return sectorizier;
	}
}
