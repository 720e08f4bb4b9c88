package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import java.util.HashMap;
import java.util.Map;

public class ApplicationWorkerManager {
	private Map<Integer, ApplicationWorker> cafeteria;
	private LocalNodeExtention node;

	public ApplicationWorkerManager(final LocalNodeExtention node) {
		this.node = node;
		cafeteria = new HashMap<Integer, ApplicationWorker>();
	}

	private ApplicationWorker getApplicationWorker(final int sector) {
		ApplicationWorker worker = cafeteria.get(sector);
		if (worker == null || worker.isAlive() == false) {
			worker = new ApplicationWorker(node, sector);
			cafeteria.put(sector, worker);			
		}
		return worker;
	}

	public void enqueue(final int sector,
			final ApplicationWorkerTask task) {
		getApplicationWorker(sector).setTask(task);
	}
}
