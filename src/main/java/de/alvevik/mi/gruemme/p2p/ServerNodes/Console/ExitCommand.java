/*
 * Ends the console's read loop by setting its exiting flag, while the node itself keeps running.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

public class ExitCommand implements Command {
	Console con;
	
	public ExitCommand(Console con) {
		this.con = con;
	}
	
	@Override
	public String description() {
		return "Quits this console, not the node.";
	}

	@Override
	public void execute(String[] args) {
		con.setExiting();
	}

}
