package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * An Entry of SectorTable to represent
 * a complete cluster.
 * 
 * Compared to hold all addresses of all
 * peers this Class offers leaveLock() / leaveUnlock()
 * to prevent disconnecting clusters and addresses
 * during shift values.
 * 
 * leaveLock can executed when this Entry isn't
 * leaveable, but it doesn't cancel leaveLock
 * is there is no possible way to be leaveable.
 * 
 *
 */
public class STEntry extends STSmallEntry
{
	// Address of all other peers in this cluster
	private Set<String> cluster;
	
	// time of leaveLock - system automatically cancel the leaveLock after 10 seconds.
	private long last_leave_lock;
	
	// Lock Counter to allow coupling of leaveLocks
	private int leave_lock;
		
	/**
	 * Members start empty. The lock timestamp starts now, so the first expiry check measures from
	 * creation.
	 */
	public STEntry(int sector)
	{
		super(sector);
		cluster = new CopyOnWriteArraySet<String>();
		leave_lock = 0;
		last_leave_lock = System.nanoTime();
	}
	
	/**
	 * Locks this Entry again disconnection.
	 */
	public void leaveLock()
	{
		// Nested locks count up. Every call also renews the expiry timestamp.
		leave_lock++;
		last_leave_lock = System.nanoTime();
	}
	
	/**
	 * Releases one leaveLock
	 */
	public void leaveUnlock()
	{
		if(leave_lock>0)
		{
			leave_lock--;
		}
	}
	
	/**
	 * Check if Cluster is locked against disconnection.
	 * If lock isn't renewal in 10 seconds automatically unlocks the cluster
	 * and allows disconnections.
	 * 
	 * @return true -> locked, false -> unlocked.
	 */
	public boolean isLeaveLocked()
	{
		// check if leave_lock isn't renewal, unlocks cluster in this case
		if((System.nanoTime()-last_leave_lock)>TimeUnit.MILLISECONDS.toNanos(Const.LEAVE_LOCK_TIME_OUT))
		{
			this.leave_lock=0;
		}
		
		if(leave_lock>0)
			return true;
		
		return false;
	}
	
	// add an cluster member
	public boolean add(String id)
	{
		// The local node is never stored as a member of its own cluster.
		if(id.equals(LocalNodeExtention.node.getId()))
		{
			return false;
		}
		return cluster.add(id);
	}
	
	// remove an cluster member
	public boolean remove(String id)
	{
		return cluster.remove(id);
	}
	
	/**
	 * Applies only to the same sector while this entry is not ACTIVE. An OUTDATED remote entry
	 * replaces members only if it is newer. An INVALID remote entry is ignored. Any other remote
	 * state replaces members unconditionally with a local timestamp. The result is always
	 * OUTDATED.
	 */
	public boolean update(STSmallEntry entry, Set<String> ids)
	{
		if(entry.getSector()==this.getSector() && this.getState()!=SectorState.ACTIVE)
		{
			if(entry.getState()==SectorState.OUTDATED || entry.getState()==SectorState.INVALID)
			{
				if(entry.getTime()>this.getTime() && entry.getState()!=SectorState.INVALID)
				{
					this.setTime(entry.getTime());
					this.cluster.clear();
					this.cluster.addAll(ids);
					this.cluster.remove(LocalNodeExtention.node.getId());
					this.setState(SectorState.OUTDATED);
					
					return true;
				}
			} 
			else if (entry.getState()!=SectorState.INVALID)
			{
				this.setTime(System.nanoTime());
				this.cluster.clear();
				this.cluster.addAll(ids);
				this.cluster.remove(LocalNodeExtention.node.getId());
				this.setState(SectorState.OUTDATED);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Applies only to OUTDATED or INVALID entries with a newer time. clear() sets INVALID first,
	 * then the state is overwritten to OUTDATED. Always returns false, even when applied.
	 */
	public boolean update(long time, Set<String> ids)
	{
		if(getState()==SectorState.OUTDATED || getState()==SectorState.INVALID)
		{
			if(time>this.getTime())
			{
				clear();
				this.cluster.addAll(ids);
				this.cluster.remove(LocalNodeExtention.node.getId());
				this.setTime(time);
				this.setState(SectorState.OUTDATED);
			}
		}
		return false;
	}
	
	// get amount of cluster members
	public int size()
	{
		return cluster.size();
	}
	
	//Deletes all Members and set STEntry to INVALID
	public void clear()
	{
		cluster.clear();
		setState(SectorState.INVALID);
	}
	
	// Get all Members of this cluster
	public Set<String> getCluster()
	{
		// Returns a copy, so callers can iterate or change it without touching the entry.
		Set<String> new_set = new CopyOnWriteArraySet<String>();
		new_set.addAll(this.cluster);
		return new_set;
	}

	// Used for debugging
	public String toString()
	{
		return this.getSector()+"@"+this.getState().name()+":"+this.getTime();
	}
	
	// check if this Cluster is suitable for leaving a Cluster in State Managed
	public boolean isLeavable()
	{
		SectorState state = this.getState();
		if( state==SectorState.ACTIVE || state==SectorState.LEAVING || state==SectorState.OUTDATED)
		{
			return true;
		}
		else
			return false;
	}
	
	// used for debugging
	// returns an String with all addresses in this cluster
	public String list()
	{
		String rep = "";
		
		Iterator<String> iter = this.cluster.iterator();
		while(iter.hasNext())
		{
			rep += iter.next()+"\r\n";
		}
		
		return rep;
	}
	
	// represents this entry in a String-Array
	public String[] rep()
	{
		// Layout: [sector, time, member count, member ids...], so the length is 3 plus the count.
		String[] result = new String[3+this.cluster.size()];
		result[0] = Integer.toString(this.getSector());
		result[1] = Long.toString(this.getTime());
		result[2] = Integer.toString(this.cluster.size());
		int i=0;
		Iterator<String> iter = this.cluster.iterator();
		while(iter.hasNext())
		{
			result[i+3] = iter.next();
			i++;
		}
		
		return result;
	}
	
	// cloning this entry
	public STEntry clone()
	{
		// Members are added through add(), so the local id stays filtered. The leave-lock counter
		// and timestamp start fresh rather than copied.
		STEntry result = new STEntry(this.getSector());
		
		result.setTime(this.getTime());
		result.setState(this.getState());
		Iterator<String> iter = getCluster().iterator();
		while(iter.hasNext())
		{
			result.add(iter.next());
		}
		
		return result;
	}
	
}
