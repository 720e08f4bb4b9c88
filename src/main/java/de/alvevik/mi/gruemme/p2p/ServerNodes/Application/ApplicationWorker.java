/*
 * Runs CONNECT or DISCONNECT jobs for one sector on its own thread, turning them into
 * EnterClusterQuery or LeaveClusterQuery calls against the swarm's sector table. setTask stores
 * the job under the lock and wakes the thread, starting it on the first call, and run performs the
 * current job before waiting for the next. connect and leaveCluster recheck the task under the
 * lock and hand over to each other when it has changed. Each query runs while the lock is held, so
 * a setTask from another thread waits until the query ends.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query.EnterClusterQuery;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Query.LeaveClusterQuery;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;

import java.util.concurrent.locks.ReentrantLock;

public class ApplicationWorker extends Thread {
	private LocalNodeExtention node;
	private int sector;
	private ApplicationWorkerTask task;
	private ReentrantLock lock;
	private boolean running;
	private volatile boolean woken;

	public ApplicationWorker(final LocalNodeExtention node,
			final int sector) {
		setName("ApplicationWorker " + sector);
		this.node = node;
		this.sector = sector;
		task = null;
		lock = new ReentrantLock();
		running = true;
	}

	public void setTask(final ApplicationWorkerTask task) {
		this.lock.lock();
		this.task = task;
		this.lock.unlock();
		wake();
	}

	/**
	 * Connect to a neighborhood
	 */
	public void connect() {
		SectorTable table = node.getSwarm()
				.getSectorTable();
		lock.lock();
		if (task != ApplicationWorkerTask.CONNECT) {
			lock.unlock();
			leaveCluster();
			return;
		}
		EnterClusterQuery query = new EnterClusterQuery(sector, table,
				node.getSwarm());
		query.query();
		lock.unlock();
	}

	/**
	 * Disconnect from neighborhood
	 */
	public void leaveCluster() {
		SectorTable table = node.getSwarm()
				.getSectorTable();
		lock.lock();
		if (task != ApplicationWorkerTask.DISCONNECT) {
			lock.unlock();
			connect();
			return;
		}
		LeaveClusterQuery query = new LeaveClusterQuery(sector,
				table, node.getSwarm());
		query.query();
		lock.unlock();
	}
	
	/**
	 * isAlive is false before the first start, so the first call starts the thread, and later
	 * calls notify the thread waiting in run.
	 */
	public synchronized void wake(){
		woken = true;
		if(this.isAlive()) notify();
		else{
			this.start();
		}
	}

	public void run() {
		while (running) {
			woken = false;
			if (task == ApplicationWorkerTask.CONNECT) {
				connect();
			}
			else if (task == ApplicationWorkerTask.DISCONNECT) {
				leaveCluster();
			}
			synchronized(this){
				try {
					// a task set while the last one ran is taken at once
					if (!woken) wait();
				} catch (Exception e) {
					// An interrupt while waiting ends the loop and the thread.
					running = false;
					System.out.println("Application Worker " + sector + " shutting down");
				}
			}
		}
	}
}
