/*
 * Asks the local node to start a swarm, reading no arguments and printing nothing here.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

public class StartCommand implements Command {
	private LocalNodeExtention node;
	
	public StartCommand(LocalNodeExtention node) {
		this.node = node;
	}
	
	@Override
	public void execute(String[] args) {
		node.startSwarm();
	}

	@Override
	public String description() {
		return "Starts a swarm.";
	}

}
