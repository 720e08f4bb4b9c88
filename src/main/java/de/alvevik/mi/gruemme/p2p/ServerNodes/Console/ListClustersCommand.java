/*
 * Prints the swarm's sector table through the table's own print method and ignores any arguments
 * given on the console.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

public class ListClustersCommand implements Command {
	private Swarm swarm;
	
	public ListClustersCommand(Swarm swarm) {
		this.swarm = swarm;
	}
	
	@Override
	public void execute(String[] args) {
		swarm.getSectorTable().print();
	}

	@Override
	public String description() {
		return "Lists the sector table.";
	}

}
