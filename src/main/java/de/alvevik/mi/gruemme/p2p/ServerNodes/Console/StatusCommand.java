/*
 * Prints the local node and whether its two application objects are alive, together with their
 * states. It then reports whether the swarm has a sector table, and along the way wakes one waiter
 * on the application object's monitor.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

/*
 * Shows the local status
 */
public class StatusCommand implements Command {
	private Swarm swarm;
	public StatusCommand(Swarm swarm) {
		this.swarm = swarm;
	}
	
	@Override
	public void execute(String[] args) {
		swarm.getLocalNode().print();
		// The alive flag and the state print side by side with no separator between them.
		System.out.println("App is alive: " + swarm.getLocalNode().getApplication().isAlive() + swarm.getLocalNode().getApplication().getState());
		System.out.println("AppUDP is alive: " + swarm.getLocalNode().getApplicationUDP().isAlive() + swarm.getLocalNode().getApplicationUDP().getState());
		// notify() requires holding the monitor of the application thread
		synchronized (swarm.getLocalNode().getApplication()) {
			// Wakes one thread, if any, that is waiting on the application object's monitor.
			swarm.getLocalNode().getApplication().notify();
		}
		if(swarm.getSectorTable()==null)
			System.out.println("Sectortable: NULL");
		else
			System.out.println("Sectortable: OK");
	}

	@Override
	public String description() {
		return "Shows the state of the local node.";
	}

}
