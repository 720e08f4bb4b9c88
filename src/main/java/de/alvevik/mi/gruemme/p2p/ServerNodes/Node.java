/*
 * Describes a swarm member by its id, host address and its swarm and data ports.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes;

import java.net.InetSocketAddress;

public interface Node {
	public String getId();
	public int getSwarmPort();
	public int getDataPort();
	public String getAddr();
	public InetSocketAddress getSwarmSocketAddress();
	public InetSocketAddress getDataSocketAddress();
}
