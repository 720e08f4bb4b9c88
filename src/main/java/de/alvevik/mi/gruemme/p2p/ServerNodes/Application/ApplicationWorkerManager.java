/*
 * Keeps one ApplicationWorker per sector and passes each enqueued task to it. A sector with no
 * worker, or whose worker thread is no longer alive, gets a new worker, which setTask then starts.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import java.util.HashMap;
import java.util.Map;

public class ApplicationWorkerManager {
	private Map<Integer, ApplicationWorker> workers;
	private LocalNodeExtention node;

	public ApplicationWorkerManager(final LocalNodeExtention node) {
		this.node = node;
		workers = new HashMap<Integer, ApplicationWorker>();
	}

	private ApplicationWorker getApplicationWorker(final int sector) {
		ApplicationWorker worker = workers.get(sector);
		if (worker == null || worker.isAlive() == false) {
			worker = new ApplicationWorker(node, sector);
			workers.put(sector, worker);			
		}
		return worker;
	}

	public void enqueue(final int sector,
			final ApplicationWorkerTask task) {
		getApplicationWorker(sector).setTask(task);
	}
}
