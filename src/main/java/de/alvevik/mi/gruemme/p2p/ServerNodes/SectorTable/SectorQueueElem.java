package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

/**
 * Element for SectorQueues used in SectorTable.
 *
 * @param <T>
 */
public class SectorQueueElem<T>
{
	// Element of the queue
	T object;
	
	// Delete address from table?
	boolean toDelete;
	
	public SectorQueueElem(T object, boolean toDelete)
	{
		this.object=object;
		this.toDelete=toDelete;
	}
	
	public T getObject()
	{
		return this.object;
	}
	
	public boolean isToDelete()
	{
		return this.toDelete;
	}
	
	/**
	 * Equality ignores toDelete, so elements wrapping equal objects match whatever their flag.
	 */
	@Override
	// Overwritten for using contains();
	public boolean equals(Object o)
	{
		if(o instanceof SectorQueueElem)
		{
			SectorQueueElem elem = (SectorQueueElem)o;
			return elem.getObject().equals(this.getObject());
		}
		else
			return false;
	}
}
