/*
 * Parses a host and a port from the console arguments and asks the local node to connect to a
 * swarm at that address.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

/*
 * Connects Local node to a swarm
 */
public class ConnectCommand implements Command { 
	private LocalNodeExtention node;
	
	public ConnectCommand(LocalNodeExtention node) {
		this.node = node;
	}

	@Override
	public void execute(String[] args) {
		// Only the first two arguments are read, and extra ones are ignored.
		if(args.length<2) {
			System.out.println("connect needs two arguments.");
		} else {
			try {
				// A non-numeric port ends in the NumberFormatException branch, while any other
				// failure from connect prints a stack trace instead.
				int port = Integer.parseInt(args[1]);
				node.connect(args[0],port);
			} catch (NumberFormatException ne) {
				System.out.println("Second Argument has to be a number between 1 - 65k.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 

	@Override
	public String description() {
		return "Connects the local node to a swarm. Useage: connect <address> <port>";
	}

}
