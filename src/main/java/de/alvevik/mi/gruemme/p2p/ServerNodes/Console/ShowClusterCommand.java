/*
 * Parses a sector number from the console and asks the swarm's sector table to print that sector.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

/*
 * Shows cluster of a certain sector
 */
public class ShowClusterCommand implements Command { 
	private Swarm swarm;
	
	public ShowClusterCommand(Swarm swarm) {
		this.swarm = swarm;
	}
	
	@Override
	public void execute(String[] args) {
		if(args.length<1) {
			System.out.println("showcluster need an argument.");
		} else {
			try {
				int sector = Integer.parseInt(args[0]);
				swarm.getSectorTable().print(sector);
			} catch (NumberFormatException ne) {
				// On a non-numeric argument the message quotes the table's size as the upper
				// bound, for example "1 - 8" for a table of size 8.
				System.out.println("Argument has to be a number between 1 - "+swarm.getSectorTable().size()+".");
			}
		}
	}

	@Override
	public String description() {
		return "Shows local information about a sector. Useage: showcluster <sector>";
	}

}
