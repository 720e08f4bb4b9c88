/*
 * Prints a header with the console version, then one line per registered command with its name and
 * description. The commands come from the same map the console dispatches from, in that map's
 * iteration order.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * Displays a help list with all possible commands
 */
public class HelpCommand implements Command {
	Map<String, Command> commands;
	
	public HelpCommand(Map<String, Command> commands) {
		this.commands = commands;
	}
	
	@Override
	public void execute(String[] args) {
		String space = "\t\t";
		System.out.println("P2P ServerNodes Console\t\t\tVersion: "+Console.VERSION);
		System.out.println();
		System.out.println("Command:"+space+"Description:");
		Set<Map.Entry<String, Command>> set = commands.entrySet();
		
		Iterator<Map.Entry<String, Command>> iter = set.iterator();
		Map.Entry<String, Command> entry = null;
		while(iter.hasNext()) {
			entry = iter.next();
			// Tabs pad each name into a column: names of up to 7 characters get three tabs, up to
			// 15 get two, and longer ones get one. For example, "listclusters" (12) gets two tabs
			// and "connecttocluster" (16) gets one.
			if(entry.getKey().length()<=7)
				space="\t\t\t";
			else if(entry.getKey().length()<=15)
				space="\t\t";
			else
				space="\t";
			System.out.println(entry.getKey()+space+entry.getValue().description());
		}
	}

	@Override
	public String description() {
		return "Displays the list of commands and its description.";
	}

}
