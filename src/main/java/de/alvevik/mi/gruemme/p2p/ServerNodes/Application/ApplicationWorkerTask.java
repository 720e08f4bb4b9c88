/*
 * Names the two jobs a worker can be given: joining or leaving a sector's cluster.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

public enum ApplicationWorkerTask {
	CONNECT, DISCONNECT
}
