/*
 * Passes the first console argument to the local node as its new id. Further arguments are
 * dropped, and a missing one only prints a message.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

public class SetIdCommand implements Command {
	private LocalNodeExtention node;
	
	public SetIdCommand(LocalNodeExtention node) {
		this.node = node;
	}
	
	@Override
	public void execute(String[] args) {
		if(args.length<1) {
			System.out.println("setid needs an argument");
		} else {
			node.setId(args[0]);
		}
	}

	@Override
	public String description() {
		return "Sets the id of the local node. Useage: setid <new_id>";
	}

}
