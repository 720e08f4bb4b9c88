/*
 * Turns a sector number typed at the console into a DISCONNECT task queued on the application
 * worker manager, as the counterpart of the cluster connect command. The swarm is used only to
 * report the sector table size in the parse error message.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerManager;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerTask;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

/*
 * Leaves a Cluster of the Swarm
 */
public class LeaveClusterCommand implements Command {
	private ApplicationWorkerManager app;
	private Swarm swarm;
	
	public LeaveClusterCommand(ApplicationWorkerManager app,Swarm swarm) {
		this.app = app;
		this.swarm = swarm;
	}
	
	@Override
	public void execute(String[] args) {
		if(args.length<1) {
			System.out.println("leavecluster need an argument.");
		} else {
			try {
				// Only the first argument is parsed, for example "2" becomes enqueue(2,
				// DISCONNECT).
				int sector = Integer.parseInt(args[0]);
				app.enqueue(sector, ApplicationWorkerTask.DISCONNECT);
			} catch (NumberFormatException ne) {
				System.out.println("Argument has to be a number between 1 - "+swarm.getSectorTable().size()+".");
			}
		}
	}

	@Override
	public String description() {
		return "Leaves a Cluster. Usage leavecluster <sector>";
	}

}
