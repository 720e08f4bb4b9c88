package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentSkipListMap;

/*
 * Console to control the local node within the cli
 */
public class Console implements Runnable {
	private LocalNodeExtention node;
	private boolean exiting;
	private String first_args;
	public static final String VERSION = "0.1";
	
	Map<String, Command> commands;
	
	
	/**
	 * If args is not null, it runs as the first command before any input is read.
	 */
	public Console(LocalNodeExtention node,String args) {
		this.node = node;
		exiting = false;
		initCommands();
		first_args = args;
	}

	/*
	 * Creaties the command map and writes all possible commands into it
	 */
	private void initCommands() {
		// The skip-list map keeps names sorted, so help lists them alphabetically. A repeated put
		// under the same name replaces the earlier entry.
		commands = new ConcurrentSkipListMap<String, Command>();
		commands.put("connect", new ConnectCommand(node));
		commands.put("disconnect",new DisconnectCommand(node));
		commands.put("setid", new SetIdCommand(node));
		// HelpCommand keeps this same map, so commands added after this line still show up in
		// help.
		commands.put("help", new HelpCommand(commands));
		commands.put("listswarm", new ListSwarmCommand(node.getSwarm()));
		commands.put("listclusters",new ListClustersCommand(node.getSwarm()));
		commands.put("profiler", new ProfilerCommand(node.getSwarm()));
		commands.put("showcluster", new ShowClusterCommand(node.getSwarm()));
		commands.put("exit",new ExitCommand(this));
		commands.put("setid", new SetIdCommand(node));
		commands.put("start", new StartCommand(node));
		commands.put("status", new StatusCommand(node.getSwarm()));
		commands.put("connecttocluster", new ConnectToClusterCommand(node.getApplicationWorkerManager(),node.getSwarm()));
		commands.put("leavecluster", new LeaveClusterCommand(node.getApplicationWorkerManager(),node.getSwarm()));
	}



	/*
	 * Execute a command written in the console
	 */
	private void process(String commandline) {
		commandline.trim();
		Scanner scan = new Scanner(commandline);
		// Blank or whitespace-only lines do nothing.
		if(!scan.hasNext())
			return;
		// The first token is the command name, matched exactly and case-sensitively.
		String command = scan.next();
		List<String> args_list = new ArrayList<>();
		while(scan.hasNext())
			args_list.add(scan.next());
		// toArray fills the presized array, so a command with no arguments gets an empty array,
		// never null.
		String[] args = new String[args_list.size()];
		args = args_list.toArray(args);
		Command com = commands.get(command);
		if(com==null) {
			System.out.println("Command: "+command+" is not known.");
			return;
		}
		// An exception thrown by a command goes up to run(), which discards it and keeps reading.
		com.execute(args);
	}

	/**
	 * This only ends the read loop; the node itself keeps running.
	 */
	void setExiting() {
		exiting = true;
	}


	@Override
	public void run() {
		System.out.println("Console started, type 'help' for supported commands.");
		if(first_args!=null) {
			process(first_args);
		}
		// Without a terminal, or once its input ends, there is nothing more to read.
		while(!exiting && System.console() != null) {
			try {
				// Any exception from running a line is dropped, so one bad command never stops
				// the console.
				String arg = System.console().readLine();
				if(arg == null)
					break;
				process(arg);
				System.console().flush();
			} catch(Exception e) {}

		}
	}

}
