/*
 * Declares a Runnable request-listener contract with start, stop and end controls, a running
 * check, and a configurable start and end integer range.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request;

public interface RequestListener extends Runnable {

	public void start();
	
	public void stop();
	
	public void end();
	
	public boolean isRunning();
	
	public void setRange(int range_start, int range_end);
	
	public int getRangeStart();
	
	public int getRangeEnd();

}
