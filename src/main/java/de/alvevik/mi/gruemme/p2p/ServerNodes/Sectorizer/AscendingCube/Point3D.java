package de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.AscendingCube;

public class Point3D
{
	/**
	 * Point of an 3d coordinate system
	 */
	private float[] point = new float[3];
	
	public Point3D(float x1, float x2, float x3)
	{
		this.point[0] = x1;
		this.point[1] = x2;
		this.point[2] = x3;
	}
	
	/**
	 * Returns the point
	 */
	public float[] getPoint()
	{
		// Returns the backing array, not a copy, so writes through it change this point.
		return this.point;
	}
	
	/**
	 * Clones the point
	 */
	public Point3D clone()
	{
		// The new point gets its own array, so changes to the copy do not affect the original.
		return new Point3D(this.point[0],this.point[1],this.point[2]);
	}
	
	/**
	 * Returns the point as an string (example: "(x1,x2,x3)" )
	 */
	public String toString()
	{
		return "(" + this.point[0] + "," + this.point[1] + "," + this.point[2] + ")";
	}
}
