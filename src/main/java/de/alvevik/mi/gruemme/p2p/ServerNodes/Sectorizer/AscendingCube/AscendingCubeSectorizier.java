/*
 * Divides a region into a grid of amount[0] × amount[1] × amount[2] sectors, each steps[i] long on
 * axis i and measured from corner c1 of the main sector, with ids from 1 where x1 varies fastest,
 * then x2, then x3. The constructor fills sizes and corners in a SAX pass over the XML file, the
 * inner handler writing into the outer fields; the queries only read them afterwards. getSectors
 * maps a point to the id of its sector, plus the sectors sharing any boundary the point lies on
 * exactly, and getNeigbors returns the sectors touching a given one, up to 26.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.AscendingCube;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.Sectorizier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AscendingCubeSectorizier implements Sectorizier
{
	//Enum with all modes the handler can have
	private enum modes 
	{
		/**
		 * The section of the XML file the handler is inside; other means outside every known
		 * section, the only state in which a new section can start.
		 */
		amount, steps, main_sector, first_sector, other;
	}
	
	//Enum with all points of an ascending cube
	private enum pointMode
	{
		/**
		 * Which corner the Point being read will fill, c1 to c8 mapping to indexes 0 to 7; none
		 * means the coordinates read are not stored as a corner.
		 */
		c1,c2,c3,c4,c5,c6,c7,c8,none;
	}
	
	//Amount and steps of the coordinates
	private int[] amount;
	private int[] steps;
	
	//Definition of one ascending cube a small bigger one
	private AscendingCube main_sector = new AscendingCube();
	/**
	 * Corners filled from the Main_Sector and First_Sector sections; getSectors reads
	 * main_sector's corner c1 as the origin of the grid.
	 */
	private AscendingCube first_sector = new AscendingCube();
	
	/**
	 * Creates an ascending cube sectorizer based on the given bsp file
	 */
	public AscendingCubeSectorizier(File file)
	{
		// Allocated before parsing so the handler can write into them; any entry the file does not
		// set stays 0, and amount[0] of 0 makes the modulo in getNeigbors throw
		// ArithmeticException.
		this.amount = new int[3];
		this.steps = new int[3];
		
		// Parse errors are caught inside parse, so construction still succeeds for a bad file,
		// keeping whatever values were read before the failure.
		this.parse(file);
	}

	/**
	 * Parses the given file, which is an bsp.xml file 
	 */
	private void parse(File file)
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser;
		try
		{
			//Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
			AscendingCubeHandler handler = new AscendingCubeHandler();
			// The handler writes into this object's fields as elements close, so nothing has to be
			// collected from it after parse returns.
			saxParser.parse(file, handler);
		}
		catch(Exception e)
		{
			// Any exception from the parser or thrown by the handler, such as a non-numeric value,
			// is printed here and not rethrown.
			System.err.println("Error: SectorizerFactory.checkType - Cannot parse " + file.getAbsoluteFile());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a set with all neighbors of the given sector
	 */
	@Override
	public Set<Integer> getNeigbors(int sector)
	{
		// A sorted set, so neighbours come back in ascending id order and duplicates collapse.
		SortedSet<Integer> result = new ConcurrentSkipListSet<Integer>();
		
		// Each flag is true when the sector lies on that face of the grid: 0 lowest x1, 1 highest
		// x1, 2 lowest x2 row of its layer, 3 highest x2 row, 4 lowest x3 layer, 5 highest x3
		// layer. The sector must be between 1 and getSectorAmount().
		boolean[] border = new boolean[6];
		
		// With 1-based ids, sector % amount[0] is 1 at the first x1 position and 0 at the last;
		// with amount[0] = 3, sectors 1, 4, 7 are first and 3, 6, 9 last.
		if(sector % amount[0] == 1)
			border[0] = true;
		else
			border[0] = false;
		if(sector % amount[0] == 0)
			border[1] = true;
		else
			border[1] = false;
		border[2] = false;
		// A layer holds amount[0]*amount[1] ids and the first row of layer i is ids a0*a1*i+1 to
		// a0*a1*i+a0, e.g. 1–3, 10–12 and 19–21 in a 3×3×3 grid; the loop stops at the first
		// match.
		for(int i=0;i<amount[2]&&border[2] == false;i++)
			if(sector > (amount[0] * amount[1] * i) && sector <= ((amount[0] * amount[1] * i) + amount[0]  ) )
				border[2] = true;
		border[3] = false;
		// The last row of layer i, counted from 1, is the top amount[0] ids of that layer, e.g.
		// 7–9, 16–18 and 25–27 in a 3×3×3 grid.
		for(int i=1;i<=amount[2]&&border[3] == false;i++)
			if(sector > amount[0] * amount[1] * i - amount[0] && sector <= (amount[0] * amount[1] * i) )
				border[3] = true;
		// The first layer is ids 1 to a0*a1 and the last is ids above a0*a1*(a2-1); with a single
		// layer both flags are true.
		if(sector <= amount[0] * amount[1])
			border[4] = true;
		else
			border[4] = false;
		if(sector >  amount[0] * amount[1] * (amount[2] - 1)  )
			border[5] = true;
		else
			border[5] = false;
		
		// Each block adds the neighbours on one side, moving ±1 in x1, ±amount[0] in x2 and
		// ±amount[0]*amount[1] in x3, and adds a diagonal only when every face it crosses is open.
		// In a 3×3×3 grid sector 14 has no border and gets all 26 others, while sector 1 lies on
		// faces 0, 2 and 4 and gets 2, 4, 5, 10, 11, 13 and 14.
		if(border[0] == false)
		{
			result.add(sector - 1);
			if(border[2] == false)
			{
				result.add(sector - amount[0] - 1);
				if(border[4] == false)
					result.add(sector - (amount[0] * amount[1]) - amount[0]  - 1);
				if(border[5] == false)
					result.add(sector + (amount[0] * amount[1]) - amount[0]  - 1);
					
			}
			if(border[3] == false)
			{
				result.add(sector + amount[0] - 1);
				if(border[4] == false)
					result.add(sector - (amount[0] * amount[1]) + amount[0]  - 1);
				if(border[5] == false)
					result.add(sector + (amount[0] * amount[1]) + amount[0]  - 1);
			}
			if(border[4] == false)
				result.add(sector - (amount[0] * amount[1]) - 1);
			if(border[5] == false)
				result.add(sector + (amount[0] * amount[1]) - 1);
			
		}
		// Mirror of the block above for the +1 side in x1, including its x2 and x3 diagonals.
		if(border[1] == false)
		{
			result.add(sector + 1);
			if(border[2] == false)
			{
				result.add(sector - amount[0] + 1);
				if(border[4] == false)
					result.add(sector - (amount[0] * amount[1]) - amount[0] + 1);
				if(border[5] == false)
					result.add(sector + (amount[0] * amount[1]) - amount[0] + 1);
			}
			if(border[3] == false)
			{
				result.add(sector + amount[0] + 1);
				if(border[4] == false)
					result.add(sector - (amount[0] * amount[1]) + amount[0] + 1);
				if(border[5] == false)
					result.add(sector + (amount[0] * amount[1]) + amount[0] + 1);
			}
			if(border[4] == false)
				result.add(sector - (amount[0] * amount[1]) + 1);
			if(border[5] == false)
				result.add(sector + (amount[0] * amount[1]) + 1);
		}
		// Same x1 position, stepping in x2 and then in x3; these and the final x3-only pair do not
		// depend on the x1 flags.
		if(border[2] == false)
		{
			result.add(sector - amount[0]);
			if(border[4] == false)
				result.add(sector - (amount[0] * amount[1]) - amount[0] );
			if(border[5] == false)
				result.add(sector + (amount[0] * amount[1]) - amount[0]);
			
		}
		if(border[3] == false)
		{
			result.add(sector + amount[0]);
			if(border[4] == false)
				result.add(sector - (amount[0] * amount[1]) + amount[0] );
			if(border[5] == false)
				result.add(sector + (amount[0] * amount[1]) + amount[0]);
		}
		if(border[4] == false)
			result.add(sector - (amount[0] * amount[1]));
		if(border[5] == false)
			result.add(sector + (amount[0] * amount[1]));
		
		return result;
	}

	/**
	 * Returns a set with the given sectors and all their neighbors
	 */
	@Override
	public Set<Integer> getNeigbors(int[] sector)
	{
		SortedSet<Integer> result = new ConcurrentSkipListSet<Integer>();
		
		// Each given id is added itself and then with its neighbours; the sorted set merges
		// overlaps, and an empty array yields an empty set.
		for(int i =0; i< sector.length;i++)
		{
			result.add(sector[i]);
			result.addAll(getNeigbors(sector[i]));
		}
		
		return result;
	}
	
	/**
	 * Returns an array of sector ids of all sectors which contain the given point
	 */
	@Override
	public int[] getSectors(float x1, float x2, float x3)
	{
		float x = 0;
		// This local amount holds the point's cell index per axis and shadows the field, so
		// this.amount below is the grid size.
		int[] amount = new int[3];
		// onborder[i] is 1 when the point lies exactly on the lower face of its cell on axis i, a
		// face shared with cell index - 1.
		int[] onborder = new int[3];
		List<Integer> result = new ArrayList<Integer>();
		
		float[] point = {x1,x2,x3};
		
		//Calculate the affected sectors
		for(int i = 0; i<3; i++)
		{
			// Absolute distance from main sector corner c1 on axis i; dividing by the step and
			// truncating gives the 0-based cell index. If c1 was never read, getPoint(0) throws
			// NullPointerException.
			x = Math.abs(point[i] - this.main_sector.getPoint(0).getPoint()[i]);
			amount[i] = (int)(x / this.steps[i]);
			// An exact nonzero multiple of the step puts the point on a shared boundary: with step
			// 10, x = 10 gives index 1 and onborder 1, while x = 0 gives index 0 and no flag.
			if(amount[i] - (x / this.steps[i]) == 0 && !(amount[i] == 0) )
				onborder[i] = 1;
				
			// Points on or beyond the far face clamp to the last cell with no flag: 3 cells of 10
			// and x = 30 give index 2, not 3, so no lower neighbour is added.
			if(amount[i] >= this.amount[i])
			{
				amount[i] = this.amount[i] - 1;
				onborder[i] = 0;
			}
		}
		
		//Calculate the sector id
		result.add(this.amount[0] * this.amount[1] * amount[2] + amount[1] * this.amount[0] + amount[0] + 1);
		
		//Calculate parallel border sectors
		for(int i = 0; i<3; i++)
		{
			// For each boundary axis, add the cell below on that axis, and for each later boundary
			// axis also the cell below on both; every decrement is undone so amount keeps the base
			// indexes. In a 3×3×3 grid with step 10 and c1 at the origin, point (10,20,5) has
			// indexes 1,2,0 and gives 8, then 7, 4 and 5, the four cells sharing that edge.
			if(onborder[i] != 0)
			{
				amount[i]--;
				result.add(this.amount[0] * this.amount[1] * amount[2] + amount[1] * this.amount[0] + amount[0] + 1);
				for(int j = i + 1; j<3;j++)
				{
					if(onborder[j] != 0)
					{
						amount[j]--;
						result.add(this.amount[0] * this.amount[1] * amount[2] + amount[1] * this.amount[0] + amount[0] + 1);
						amount[j]++;
					}
				}
				amount[i]++;
			}
		}
		
		// A point on boundaries of all three axes is a grid corner; singles and pairs are covered
		// above, so the cell lowered on all three is added here, for 8 ids in all.
		if(onborder[0] == 1 && onborder[1] == 1 && onborder[2] == 1 )
		{
			for(int i = 0; i<3; i++)
				amount[i]--;
			
			result.add(this.amount[0] * this.amount[1] * amount[2] + amount[1] * this.amount[0] + amount[0] + 1);
			
			for(int i = 0; i<3; i++)
				amount[i]++;
		}
		
		//Create int[]
		int[] array = new int[result.size()];
		
		// The array keeps list order, with the containing cell first, followed by the boundary
		// cells.
		for(int i = 0;i<result.size();i++)
			array[i] = result.get(i);
		
		return array;
	}
	
	/**
	 * Returns the amount of sectors
	 */
	@Override
	public int getSectorAmount()
	{
		// Zero when any per-axis count was not read from the file.
		return amount[0] * amount[1] * amount[2];
	}
	
	/**
	 * Handler to handle ascending cube xml
	 */
	private class AscendingCubeHandler extends DefaultHandler
	{
		/**
		 * mode and point_mode decide where closing elements store their text, tempdata collects
		 * the text of the current element, and temp_x1..temp_x3 hold the coordinates of the Point
		 * being read.
		 */
		private modes mode = modes.other;
		private pointMode point_mode = pointMode.none;
		private String tempdata = null;
		private float temp_x1 = 0;
		private float temp_x2 = 0;
		private float temp_x3 = 0;
		
		public void startElement (String namespaceURI,
                String localName,             
                String qName,
                Attributes atts) throws SAXException
        {
			// Reset at every start tag, so characters only gathers text that follows the most
			// recent start tag.
			this.tempdata = "";
			// A section element switches mode only while no section is open; other elements at
			// that level leave mode as other.
			if(this.mode == modes.other)
			{
				if(qName.equals("Main_Sector"))
					this.mode = modes.main_sector;
				else if(qName.equals("Steps"))
					this.mode = modes.steps;
				else if(qName.equals("Amount"))
					this.mode = modes.amount;
				else if(qName.equals("First_Sector"))
					this.mode = modes.first_sector;
			}
			else if(this.mode == modes.main_sector || this.mode == modes.first_sector)
			{
				if(qName.equals("Point"))
				{
					// Only the name attribute is looked at; a value other than c1 to c8 leaves
					// point_mode as it was, normally none, so that Point is not stored.
					for(int i = 0; i<atts.getLength();i++)
					{
						if(atts.getQName(i).equals("name"))
						{
							String name = atts.getValue(i);
							if(name.equals("c1"))
								this.point_mode = pointMode.c1;
							else if(name.equals("c2"))
								this.point_mode = pointMode.c2;
							else if(name.equals("c3"))
								this.point_mode = pointMode.c3;
							else if(name.equals("c4"))
								this.point_mode = pointMode.c4;
							else if(name.equals("c5"))
								this.point_mode = pointMode.c5;
							else if(name.equals("c6"))
								this.point_mode = pointMode.c6;
							else if(name.equals("c7"))
								this.point_mode = pointMode.c7;
							else if(name.equals("c8"))
								this.point_mode = pointMode.c8;
								
						}
					}
				}
				
				else if(qName.equals("x1"))
				{
					
				}
				else if(qName.equals("x2"))
				{
					
				}
				else if(qName.equals("x3"))
				{
					
				}
			}
			else if(this.mode == modes.amount)
			{
				if(qName.equals("amount_x1"))
				{
					
				}
				else if(qName.equals("amount_x2"))
				{
					
				}
				else if(qName.equals("amount_x3"))
				{
					
				}
			}
			else if(this.mode == modes.steps)
			{
				if(qName.equals("step_x1"))
				{
					
				}
				else if(qName.equals("step_x1"))
				{
					
				}
				else if(qName.equals("step_x1"))
				{
					
				}
			}
        }

        public void endElement (String namespaceURI,
                String localName,             
                String qName)
                throws SAXException
        {
        	// Closing any of the four section elements returns to other, whatever the current
        	// mode.
        	if(qName.equals("Main_Sector") || qName.equals("Steps") || qName.equals("Amount") || qName.equals("First_Sector"))
        		this.mode = modes.other;
        	else if(this.mode == modes.main_sector)
        	{
	            // A Point is stored when it closes, from whatever temp_x1..temp_x3 hold, so its
	            // coordinate elements must close inside it, and a missing one keeps the previous
	            // Point's value; setPoint stores a clone.
	            if(qName.equals("Point"))
	            {
	            	if(this.point_mode == pointMode.c1)
	            	{
	            		main_sector.setPoint(0, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c2)
	            	{
	            		main_sector.setPoint(1, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c3)
	            	{
	            		main_sector.setPoint(2, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c4)
	            	{
	            		main_sector.setPoint(3, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c5)
	            	{
	            		main_sector.setPoint(4, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c6)
	            	{
	            		main_sector.setPoint(5, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c7)
	            	{
	            		main_sector.setPoint(6, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            	else if(this.point_mode == pointMode.c8)
	            	{
	            		main_sector.setPoint(7, new Point3D(temp_x1, temp_x2, temp_x3));
	            		this.point_mode = pointMode.none;
	            	}
	            }
	            
	            else if(qName.equals("x1"))
	            	temp_x1 = Float.parseFloat(this.tempdata);
	            else if(qName.equals("x2"))
	            	temp_x2 = Float.parseFloat(this.tempdata);
	            else if(qName.equals("x3"))
	            	temp_x3 = Float.parseFloat(this.tempdata);
        	}
        	else if(this.mode == modes.first_sector)
        	{
        		 // Same corner handling as for the main sector, filling first_sector instead.
        		 if(qName.equals("Point"))
 	            {
 	            	if(this.point_mode == pointMode.c1)
 	            	{
 	            		first_sector.setPoint(0, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c2)
 	            	{
 	            		first_sector.setPoint(1, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c3)
 	            	{
 	            		first_sector.setPoint(2, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c4)
 	            	{
 	            		first_sector.setPoint(3, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c5)
 	            	{
 	            		first_sector.setPoint(4, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c6)
 	            	{
 	            		first_sector.setPoint(5, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c7)
 	            	{
 	            		first_sector.setPoint(6, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            	else if(this.point_mode == pointMode.c8)
 	            	{
 	            		first_sector.setPoint(7, new Point3D(temp_x1, temp_x2, temp_x3));
 	            		this.point_mode = pointMode.none;
 	            	}
 	            }
 	            
 	            else if(qName.equals("x1"))
 	            	temp_x1 = Float.parseFloat(this.tempdata);
 	            else if(qName.equals("x2"))
 	            	temp_x2 = Float.parseFloat(this.tempdata);
 	            else if(qName.equals("x3"))
 	            	temp_x3 = Float.parseFloat(this.tempdata);
        	}
        	else if(this.mode == modes.steps)
        	{
        		 // Values are parsed as int; non-integer text throws NumberFormatException, which
        		 // ends the parse and is reported by the catch in parse.
        		 if(qName.equals("step_x1"))
     	        	steps[0] = Integer.parseInt(this.tempdata);
     	        else if(qName.equals("step_x2"))
     	        	steps[1] = Integer.parseInt(this.tempdata);
     	        else if(qName.equals("step_x3"))
     	        	steps[2] = Integer.parseInt(this.tempdata);
        		 
     	        point_mode = pointMode.none;
        	}
        	else if(this.mode == modes.amount)
        	{
        		 // amount_x1..amount_x3 fill amount[0..2], which every query reads as the sector
        		 // count per axis.
        		 if(qName.equals("amount_x1"))
        	        	amount[0] = Integer.parseInt(this.tempdata);
        	        else if(qName.equals("amount_x2"))
        	        	amount[1] = Integer.parseInt(this.tempdata);
        	        else if(qName.equals("amount_x3"))
        	        	amount[2] = Integer.parseInt(this.tempdata);
        		 	
        		 point_mode = pointMode.none;
        	}
        
        }

        public void characters (char ch[], int start, int length)
        {
            // The chunks of text since the last start tag are joined, and endElement reads them as
            // the value of the element just closed.
            this.tempdata = (this.tempdata + new String(ch, start, length)).trim();

        }
	}
}
