/*
 * Contract for one network request: run it and expose its protocol header.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query;

public interface Query {
	public boolean query();
	public int getHeaderCode();
	public String getHeader();
}
