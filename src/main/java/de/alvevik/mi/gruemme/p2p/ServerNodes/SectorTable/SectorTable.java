package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.RequestQueue;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.RequestQueueImpl;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The SectorTable represents all known clusters
 * / Sectors in a local.
 * 
 *
 */
public class SectorTable
{
	// Data structures
	
	// list of all clusters
	private STEntry[] table;
	
	// locks for each sector
	private ReentrantLock[] lock;
	
	// all clusters where to connect after the
	// disconnection of an entry of the
	// corresponding sector
	@SuppressWarnings("unchecked")
	private RequestQueue<String>[] queue;
	
	// more or less hmarless
	private boolean disconnecting;
	
	/**
	 * Constructor - initialize all attribs
	 * @param size - total amount of cluster.
	 */
	@SuppressWarnings("unchecked")
	public SectorTable(int size)
	{
		// size+1 slots, so sector numbers run from 0 to size and size() returns the highest one.
		table = new STEntry[size+1];
		queue = new RequestQueue[size+1];
		lock = new ReentrantLock[size+1];
		for(int i=0;i<size+1;i++)
		{
			table[i]= new STEntry(i);
			lock[i]= new ReentrantLock();
			queue[i] = new RequestQueueImpl<String>();
		}
		disconnecting = false;
	}
	
	// used to check if a sector which is about to be
	// accessed really exists  in this table
	private boolean check(int sector)
	{
		// Accepts 0..size inclusive. Only update(STSmallEntry, ...) and gotPassed also reject 0.
		if(sector>size()||sector<0)
			return false;
		
		return true;
	}
	
	/**
	 * Get all clusters which state is approved
	 * to ACTIVE.
	 * 
	 * @return Set of all ACTIVE clusters
	 */
	public Set<Integer> getActiveSectors()
	{
		// Skip-list set, so sectors come back in ascending order.
		Set<Integer> activ = new ConcurrentSkipListSet<Integer>();
		for(int i=0; i<this.table.length; i++)
		{
			if(getState(i)==SectorState.ACTIVE)
				activ.add(i);
		}
		return activ;
	}

	public boolean isDisconnecting()
	{
		return disconnecting;
	}

	public void setDisconnecting(boolean disconnecting)
	{
		this.disconnecting = disconnecting;
	}

	/**
	 * Update all clusters to MANAGED with
	 * one address.
	 */
	public void setAllSector(String id)
	{
		for(int i=0; i< table.length; i++)
		{
			lock[i].lock();
			// clear() drops all members and sets INVALID, which is then overwritten to MANAGED.
			table[i].clear();
			table[i].setTime(System.nanoTime());
			table[i].setState(SectorState.MANAGED);
			lock[i].unlock();
		}
	}
	
	/**
	 * Add an address to this sector. The addresse can
	 * be placed in the output queue or not.
	 * 
	 * @param sector - to be added to
	 * @param id - which cluster is the next output cluster
	 * @param queue 
	 * 
	 * @return false if address is not valid
	 */
	public boolean add(int sector, String id, boolean queue)
	{
		boolean result=false;
		if(check(sector))
		{
			// The queue insert runs even when the member was not added, for example a duplicate or
			// the local id.
			lock[sector].lock();
			result=table[sector].add(id);
			this.queue[sector].insert(id, queue);
			lock[sector].unlock();
		}
		return result;
	}
	
	/**
	 * Same as add(int, String, boolean) but
	 * is thread unsave.
	 * 
	 * @see #add(int, String, boolean)
	 */
	public boolean addNonLock(int sector, String id, boolean queue)
	{
		boolean result=false;
		if(check(sector))
		{
			result=table[sector].add(id);
			this.queue[sector].insert(id, queue);
		}
		return result;
	}
	
	/**
	 * Sets cluster to active and clears all addresses.
	 * @param sector - which cluster
	 */
	public void setActive(int sector)
	{
		// Takes no sector lock, unlike the overload with a member set.
		if(check(sector))
		{
			table[sector].clear();
			table[sector].setState(SectorState.ACTIVE);
			table[sector].setTime(System.nanoTime());
		}
	}
	
	/**
	 * Sets cluster to active and adds all peers in the
	 * cluster if this sector wasn't already active
	 * 
	 * @param sector - which cluster
	 * @param cluster - peers in cluster
	 */
	public void setActive(int sector,Set<String> cluster)
	{
		if(check(sector))
		{
			lock[sector].lock();
			// No-op when already ACTIVE. Existing members are kept and the given ones are added.
			if(table[sector].getState()!=SectorState.ACTIVE)
			{
				table[sector].setState(SectorState.ACTIVE);
				table[sector].setTime(System.nanoTime());
				Iterator<String> iter = cluster.iterator();
				while(iter.hasNext())
				{
					table[sector].add(iter.next());
				}
			}
			lock[sector].unlock();
		}
	}
	
	/**
	 * Sets cluster to outdated and add an possibility to
	 * an peer in this cluster
	 * 
	 * @param sector to change
	 * @param id -  
	 */
	public void setOutdated(int sector, String id)
	{
		if(check(sector))
		{
			lock[sector].lock();
			// Existing members are kept; the id is only added.
			table[sector].setState(SectorState.OUTDATED);
			table[sector].setTime(System.nanoTime());
			if(id!=null)
				table[sector].add(id);
			lock[sector].unlock();
		}
	}
	
	/**
	 * Unlike setOutdated, members are cleared first, so the given id is the only one left. Takes
	 * no lock.
	 */
	public void pass(int sector, String id)
	{
		if(check(sector))
		{
			table[sector].clear();
			table[sector].setState(SectorState.OUTDATED);
			table[sector].setTime(System.nanoTime());
			if(id!=null)
				table[sector].add(id);
		}
	}
	
	/**
	 * Set a cluster to MANAGED.
	 * 
	 * @param sector which cluster
	 */
	public void setManaged(int sector)
	{
		if(sector>=size()&&sector<=0)
		{
			return;
		}
		else 
		{
			table[sector].setState(SectorState.MANAGED);
			table[sector].setTime(System.nanoTime());
		}
	}
	
	/**
	 * Set a cluster to leaving. This cluster will only
	 * removed in its state changed to outdated.
	 * 
	 * @param sector which cluster
	 */
	public void setLeaving(int sector)
	{
		// Changes the state only; the timestamp is left as it was.
		if(check(sector))
		{
			lock[sector].lock();
			table[sector].setState(SectorState.LEAVING);
			lock[sector].unlock();
		}
	}
	
	/**
	 * Removes given adress in given cluster.
	 * 
	 * @param sector which cluster
	 * @param id which peer
	 * @return
	 */
	public boolean remove(int sector, String id)
	{
		boolean result=false;
		if(sector>=size()&&sector<=0)
		{
			return result;
		}
		else 
		{
			lock[sector].lock();
			result=table[sector].remove(id);
			lock[sector].unlock();
		}
		return result;
	}
	
	public boolean removeNonLock(int sector, String id)
	{
		boolean result=false;
		if(sector>=size()&&sector<=0)
		{
			return result;
		}
		else 
		{
			result=table[sector].remove(id);
		}
		return result;
	}
	
	/**
	 * Returns all peers in given sector
	 * 
	 * @param sector from which the peers are
	 * @return Set where all peers are part of
	 */
	public Set<String> getSector(int sector)
	{
		// Returns a copy taken under the sector lock, or null for an unknown sector.
		if(check(sector))
		{
			this.lock[sector].lock();
			Set<String> result = table[sector].getCluster();
			this.lock[sector].unlock();	
			return result;
		}
		else return null;
	}
	
	/**
	 * Same copy as getSector without locking. The caller should hold lock(sector).
	 */
	public Set<String> getSectorNonLock(int sector)
	{
		if(check(sector))
		{
			return table[sector].getCluster();
		}
		else return null;
	}
	
	public Set<String> getSectorList(int sector)
	{
		if(check(sector))
		{
			return table[sector].getCluster();
		}
		return null;
	}
	
	public String getRepSector(int sector)
	{
		if(check(sector))
		{
			String result;
			lock[sector].lock();
			result=table[sector].toString();
			lock[sector].unlock();
			return result;
		}
		else return null;
	}
	
	public String getRepSectorList(int sector)
	{
		if(check(sector))
		{
			String result;
			lock[sector].lock();
			result=table[sector].list();
			lock[sector].unlock();
			return result;
		}
		else return null;
	}
	
	/**
	 * Returns an empty array for an unknown sector.
	 */
	public String[] getRep(int sector)
	{
		if(check(sector))
		{
			lock[sector].lock();
			String[] result = table[sector].rep();
			lock[sector].unlock();
			return result;
		}
		else
			return new String[0];
	}
	
	/**
	 * Exposes the per-sector lock for the NonLock methods. It is reentrant, so the holder can
	 * still call add() and remove().
	 */
	public void lock(int sector)
	{
		if(check(sector))
		{
			lock[sector].lock();
		}
	}
	
	public void unlock(int sector)
	{	
		if(check(sector))
		{
			lock[sector].unlock();
		}
	}
	
	/**
	 * Synchronized on the table object, not on the sector lock.
	 */
	public synchronized SectorState getState(int sector)
	{
		if(check(sector))
		{
			return table[sector].getState();
		} 
		else 
			return null;
	}
	
	public int size()
	{
		// The highest sector number, not the slot count.
		return this.table.length-1;
	}
	
	/**
	 * Returns Set with all peers that are "waiting"
	 * for the given one.
	 * 
	 * @param sector cluster to be leaved
	 * @param address outgoing peer
	 * @return all peers which were given this peer
	 */
	public Set<String> getQueue(int sector, String address)
	{
		if(check(sector))
		{
			lock[sector].lock();
			Set<String> result = queue[sector].getQueue(address);
			lock[sector].unlock();
			return result;
		}
		// An unknown sector yields an empty set rather than null.
		return new CopyOnWriteArraySet<String>();
	}
	
	/**
	 * Only for debugging. Prints most informations 
	 * about clusters in this table. Non-locking
	 */
	public void print()
	{
		for(int i=1; i<=this.size(); i++)
		{
			System.out.println(table[i].getSector()+":\t"+table[i].getState().name()+"\t"+table[i].getTime()+"\t"+table[i].size());
		}
	}
	
	/**
	 * Only for debugging. 
	 * 
	 * Prints all informations for given cluster.
	 * this includes locking.
	 */
	public void print(int sector)
	{
		System.out.println(table[sector].getSector()+":\t"+table[sector].getState().name()+"\t"+table[sector].getTime()+"\t"+table[sector].size()+" Lock: "+lock[sector].isLocked());
		for(String id : table[sector].getCluster())
		{
			System.out.println(id);
		}
	}

	public boolean update(STSmallEntry entry, Set<String> ids)
	{
		boolean result=false;
		int sector = entry.getSector();
		if(sector>this.size() || sector<=0)
		{
			return result;
		}
		else 
		{
			lock[sector].lock();
			result = table[sector].update(entry, ids);
			lock[sector].unlock();
		}
		return result;
	}
	
	
	public boolean update(int sector, long time, Set<String> ids)
	{
		boolean result=false;
		if(check(sector))
		{
			lock[sector].lock();
			result = table[sector].update(time, ids);
			lock[sector].unlock();
		}
		return result;
	}
	
	public void gotPassed(int sector)
	{
		if(sector>this.size() || sector<=0)
		{
			return;
		}
		else 
		{
			lock[sector].lock();
			table[sector].clear();
			table[sector].setState(SectorState.ACTIVE);
			table[sector].setTime(System.nanoTime());
			lock[sector].unlock();
		}
	}
	
	/**
	 * Lock leave capabilities of given 
	 * 
	 * @param sector
	 */
	public void leaveLock(int sector)
	{
		if(check(sector))
		{
			lock[sector].lock();
			table[sector].leaveLock();
			lock[sector].unlock();
		}
	}
	
	public void leaveUnlock(int sector)
	{
		if(check(sector))
		{
			lock[sector].lock();
			table[sector].leaveUnlock();
			lock[sector].unlock();
		}
	}
	
	public boolean isLeaveLocked(int sector)
	{
		if(check(sector))
		{
			lock[sector].lock();
			boolean result = table[sector].isLeaveLocked();
			lock[sector].unlock();
			return result;
		}
		// An unknown sector reports as locked, so callers treat it as not leavable.
		return true;
	}
	
	/**
	 * Each sector is copied under its own lock in turn, so the result is not one snapshot across
	 * sectors.
	 */
	public boolean isConnectedIn(String id, Set<Integer> sector)
	{
		Iterator<Integer>iterator = sector.iterator();
		while(iterator.hasNext())
		{
			Integer i = iterator.next();
			Set<String> entry = getSector(i);
			if(entry.contains(id))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isActive(String id)
	{
		Set<Integer> sectorlist = getActiveSectors();
		for(Integer i : sectorlist)
		{
			Set<String> entry = getSector(i);
			if(entry.contains(id))
			{
				return true;
			}
		}
		return false;
	}
}
