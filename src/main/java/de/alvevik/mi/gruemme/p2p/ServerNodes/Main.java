/*
 * Parses the command line, builds the local node and starts a console thread with the remaining
 * arguments joined into one space-separated string. A complete --connect option is rewritten as a
 * plain "connect host port" command; arguments that do not start with "--" pass through unchanged.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Console.Console;

import java.io.IOException;

public class Main {

    public Main() {

    }

    public static void printHelp() {
	System.out.println("Quake 3 P2P Server Node 0.1");
	System.out.println("useage:");
	System.out.println("\t\t\t\tStarts a server node");
	System.out.println("--help\t\t\t\tprints this help");
	System.out.println("--connect <host> <port>\t\tconnects to a server nodeh");
    }
    

    public static void printError() {
	System.out.println("Error parsing arguments, check --help.");
	System.out.println();
    }

    public static void main(String[] args) {
	// Only a first argument beginning with "--" is treated as an option; --help exits after
	// printing usage, and any other option, or --connect with fewer than two values, exits after
	// the error text.
	if (args.length > 0 && args[0].startsWith("--")) {
	    if (args[0].equals("--help")) {
		printHelp();
		return;
	    }
	    if (!args[0].equals("--connect") || args.length < 3) {
		printError();
		return;
	    }
	    // Example: --connect h 4000 becomes connect h 4000, which the loop below joins into
	    // "connect h 4000 " with a trailing space.
	    args = new String[] { "connect", args[1], args[2] };
	}
    	LocalNodeExtention node = null;
		try {
			node = new LocalNodeExtention();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
	/**
	 * Give initial Arguments direct to the console
	 */
	String arg = "";
	for (int i=0; i<args.length; i++){
	    arg = arg+args[i]+" ";
	}
	// With no arguments at all the joined string stays empty, so the console receives null.
	if (arg.equals(""))
	    arg = null;
	
	// start Console
	new Thread(new Console(node, arg)).start();
    }

}
