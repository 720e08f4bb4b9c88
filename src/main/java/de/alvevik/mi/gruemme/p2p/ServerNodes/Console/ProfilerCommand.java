/*
 * Starts or stops a ping profiler over the swarm, chosen by the first argument. The profiler field
 * holds the one running instance between calls.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Profiler.PingProfiler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;

/*
 * Starts and stops the profiler
 */
public class ProfilerCommand implements Command {
	private Swarm swarm;
	private PingProfiler profiler;
	
	public ProfilerCommand(Swarm swarm) {
		this.swarm = swarm;
	}
	
	@Override
	public void execute(String[] args) {
		if(args.length<1) {
			System.out.println("profiler needs an argument");
		} else if(args[0].equals("start")) {
			try {
				// A second start stops the running profiler first, so only one instance is held at
				// a time.
				if (profiler!=null)
					profiler.stop();
				// Profile time and output path come from Const, and any exception from
				// construction or start is reported as an I/O error.
				profiler = new PingProfiler(swarm, Const.PROFILE_TIME, Const.PATH);
				profiler.start();
			} catch (Exception e) {
				System.out.println("Error: Could start profiler due I/O-issues");
			}
		} else if(args[0].equals("stop")) {
			if (profiler!=null) {
				profiler.stop();
				// Clearing the field makes a later stop do nothing and lets the next start skip
				// stopping.
				profiler = null;
			}
		} else 
			System.out.println("argument has to be \"start\" or \"stop\"");
	}

	@Override
	public String description() {
		return "Starts a profiler timer. Usage: profiler <start/stop>";
	}

}
