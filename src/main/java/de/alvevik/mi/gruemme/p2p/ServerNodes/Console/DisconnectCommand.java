/*
 * Disconnects the local node from its swarm when it reports being connected; otherwise it only
 * prints that the node is already disconnected. Any arguments are ignored.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

public class DisconnectCommand implements Command {
	private LocalNodeExtention node;
	
	public DisconnectCommand(LocalNodeExtention node) {
		this.node = node;
	}
	
	@Override
	public void execute(String[] args) {
		if(node.isConnectedToSwarm()) {
			node.disconnect();
			System.out.println("Local Node disconnected");
		} else {
			System.out.println("Local Node is already disconnected");
		}
	}

	@Override
	public String description() {
		return "Disconnect from the swarm.";
	}

}
