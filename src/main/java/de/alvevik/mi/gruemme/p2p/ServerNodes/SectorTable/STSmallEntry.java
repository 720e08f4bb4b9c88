package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

/**
 * Small Entry of SectorTable to represent
 * time, sector and state of a cluster.
 * 
 * Compared to STEntry the address of all peers
 * are not part of this entry.
 * 
 * Offers leaveLocked() / leaveUnlocked() to disallow
 * changes of this entry during critical operations.
 * 
 *
 */
public class STSmallEntry implements Cloneable
{
	// which sector?
	private int sector;
	
	// timestamp
	private long time;
	
	// cluster state
	private SectorState state;
	
	/**
	 * Count of nested leave locks; 0 means unlocked.
	 */
	private int locked;
	
	public STSmallEntry(int sector)
	{
		this.sector=sector;
		this.time=0;
		this.state=SectorState.INVALID;
		this.locked=0;
	}
	
	public STSmallEntry(int sector, long time, SectorState state)
	{
		this.sector=sector;
		this.time=time;
		this.state=state;
		this.locked=0;
	}
	
	// getter & setter

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public int getSector()
	{
		return sector;
	}

	public SectorState getState()
	{
		return state;
	}

	public void setState(SectorState state)
	{
		this.state = state;
	}
	
	// check and locking

	public boolean isLeaveLocked()
	{		
		if(locked>0)
			return true;
		
		return false;
	}
	
	/**
	 * A new lock is taken only in MANAGED or ACTIVE, or when already locked, so nested locks
	 * always succeed. Returns whether the entry is locked after the call.
	 */
	public boolean leaveLocked()
	{
		if(isLeaveable())
		{
			locked++;
		}
		
		if(locked>0)
			return true;
		else
			return false;	
	}
	
	/**
	 * Never drops below 0, so extra unlocks are ignored.
	 */
	public void leaveUnlocked()
	{
		if(locked>0)
		{
			locked--;
		}
	}
	
	/**
	 * Checks if cluster is suitable for leaving a cluster in state 
	 * MANAGED.
	 * 
	 * @return true -> can leave, false -> cannot leave
	 */
	private boolean isLeaveable()
	{
		SectorState state = this.getState();
		if(state==SectorState.MANAGED || state==SectorState.ACTIVE || locked>0)
		{
			return true;
		}
		else
			return false;
	}
	
	// used for debugging
	public String toString()
	{
		return ""+this.sector+"@"+this.state.name()+":"+this.time;
	}
	
	// cloning fo entries
	public STSmallEntry clone()
	{
		// Only sector, time and state are copied. The lock count starts at 0.
		return new STSmallEntry(this.getSector(),this.getTime(),this.getState());
	}
}
