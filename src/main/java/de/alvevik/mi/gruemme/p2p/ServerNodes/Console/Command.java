/*
 * Contract that every console command implements: run with the parsed arguments, and describe
 * itself for the help listing.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

public interface Command {
	public void execute(String[] args);
	public String description();
}
