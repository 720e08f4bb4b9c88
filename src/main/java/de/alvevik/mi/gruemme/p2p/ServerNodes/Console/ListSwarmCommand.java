/*
 * Prints the nodes of the swarm through the swarm's print method, and arguments typed after the
 * command are ignored.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

public class ListSwarmCommand implements Command {
	private Swarm swarm;
	
	public ListSwarmCommand(Swarm swarm) {
		this.swarm = swarm;
	}
	@Override
	public void execute(String[] args) {
		swarm.print();
	}

	@Override
	public String description() {
		return "Lists all nodes connected to the swarm.";
	}

}
