package de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer;

import java.util.Set;

/**
 * Maps 3D points to numbered sectors and answers which sectors border one another.
 */
public interface Sectorizier
{	
	/**
	 * Returns a list with the ids of sectors that borders to the given sector
	 */
    public abstract Set<Integer> getNeigbors(int sector);
    
	/**
	 * Returns a list with the ids of sectors that borders to the given sectors or is one one of the given sectors
	 */
    public abstract Set<Integer> getNeigbors(int[] sectors);
    
    /**
     * Returns an array with the ids of sectors that contain the given point
     */
    public abstract int[] getSectors(float x1, float x2, float x3);

	/**
	 * Returns the amount of sectors
	 */
	public abstract int getSectorAmount();
}
