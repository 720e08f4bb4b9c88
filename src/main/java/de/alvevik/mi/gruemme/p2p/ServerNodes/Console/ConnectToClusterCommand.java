/*
 * Turns a sector number typed at the console into a CONNECT task queued on the application worker
 * manager. The swarm is used only to report the sector table size when the number cannot be
 * parsed.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerManager;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerTask;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

/*
 * Connects Local node to a Cluster of the Swarm
 */
public class ConnectToClusterCommand implements Command {
	private ApplicationWorkerManager app;
	private Swarm swarm;
	
	public ConnectToClusterCommand(ApplicationWorkerManager app, Swarm swarm) {
		this.app = app;
		this.swarm = swarm;
	}
	
	@Override
	public void execute(String[] args) {
		// Only the first argument is read as the sector, and any further arguments are ignored.
		if(args.length<1) {
			System.out.println("connecttocluster need an argument.");
		} else {
			try {
				int sector = Integer.parseInt(args[0]);
				// The parsed value goes to enqueue as typed, for example "3" becomes enqueue(3,
				// CONNECT).
				app.enqueue(sector, ApplicationWorkerTask.CONNECT);
			} catch (NumberFormatException ne) {
				System.out.println("Argument has to be a number between 1 - "+swarm.getSectorTable().size()+".");
			}
		}
	}

	@Override
	public String description() {
		return "Connects to a Cluster. Usage connecttocluster <sector>";
	}

}
