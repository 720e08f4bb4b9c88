package de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.AscendingCube;

/**
 * Holds the eight corner points c1..c8. Points are stored and returned as copies.
 */
public class AscendingCube
{
	//Vector of 8 corner points
	private Point3D[] cube = new Point3D[8];
	
	public AscendingCube()
	{
		
	}
	
	/**
	 * Creates an ascending cube with the Point3D[]
	 */
	public AscendingCube(Point3D[] points)
	{
		// More than 8 points throws ArrayIndexOutOfBoundsException. With fewer than 8, the
		// remaining corners stay null.
		for(int i=0;i<points.length;i++)
		{
			cube[i] = points[i].clone();
		}
	}
	
	/**
	 * Sets a certain point in the cube
	 */
	public void setPoint(int index, Point3D point)
	{
		// An index of 8 or more is ignored. A negative index throws.
		if(index<8)
			this.cube[index] = point.clone();
	}
	
	/**
	 * Returns a certain point from the cube
	 */
	public Point3D getPoint(int index)
	{
		// Returns a copy, so callers cannot change the stored corner. An unset corner throws
		// NullPointerException.
		if(index<8)
			return this.cube[index].clone();
		else
			return null;
	}

	/**
	 * Returns a string with all cube points (example: "c1:point c2:point .... c8:point")
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		for(int i=0;i<cube.length;i++)
		{
			result.append("c" + (i+1) + ":" + cube[i] + " ");
		}
		
		return result.toString();
	}
}
