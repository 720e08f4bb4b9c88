/*
 * Holds the fixed id, host and ports of another swarm member, with both socket addresses built
 * once in the constructor. Equality and hashing rest on the id alone, so entries keyed or grouped
 * by node collapse to one per id.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes;

import java.net.InetSocketAddress;

public class RemoteNode implements Node {
    private String id;
    private int swarm_port;
    private int data_port;
    private String addr;
    private InetSocketAddress swarmSocketAddress;
    private InetSocketAddress dataSocketAddress;

    public RemoteNode(String id, String addr, int swarm_port, int data_port) {
	this.id = id;
	this.swarm_port = swarm_port;
	this.data_port = data_port;
	this.addr = addr;
	// Building an InetSocketAddress from a host name tries to resolve that name here, once per
	// node.
	swarmSocketAddress = new InetSocketAddress(addr, swarm_port);
	dataSocketAddress = new InetSocketAddress(addr, data_port);
    }

    public String getAddr() {
	return this.addr;
    }

    public int getDataPort() {
	return this.data_port;
    }

    public String getId() {
	return this.id;
    }

    public int getSwarmPort() {
	return this.swarm_port;
    }

    public String toString() {
	// Example: id a, host h, swarm port 5 and data port 6 give "a@h:5/6".
	return id + '@' + addr + ':' + swarm_port + '/' + data_port;
    }

    /**
     * Any Node with the same id is equal, whatever its address or ports.
     */
    public boolean equals(Object obj) {
	if (obj instanceof Node) {
	    Node other = (Node) obj;
	    return this.getId().equals(other.getId());
	} else
	    return super.equals(obj);
    }

    @Override
    public int hashCode() {
	return id.hashCode();
    }

    @Override
    public InetSocketAddress getSwarmSocketAddress() {
	return this.swarmSocketAddress;
    }

    @Override
    public InetSocketAddress getDataSocketAddress() {
	return this.dataSocketAddress;
    }

}
