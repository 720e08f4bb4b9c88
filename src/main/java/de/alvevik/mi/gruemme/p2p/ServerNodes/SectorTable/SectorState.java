package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

/**
 * All possible sector states.
 * 
 *
 */
public enum SectorState
{
	// States for normal sector
	ACTIVE, OUTDATED, MANAGED, LEAVING,
	
	/**
	 * State of a new or cleared entry that holds no members.
	 */
	INVALID

}
