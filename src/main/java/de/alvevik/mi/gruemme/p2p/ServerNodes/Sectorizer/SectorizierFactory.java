/*
 * Picks a Sectorizier implementation for a sector description XML file. newInstance first runs
 * checkType, a SAX pass that reads only the type attribute of Object elements, then turns the
 * value "ascending cube" into an AscendingCubeSectorizier, which parses the same file again; any
 * other value or a failed parse yields null.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.AscendingCube.AscendingCubeSectorizier;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SectorizierFactory
{	
	/**
	 * Factory method
	 */
	public static Sectorizier newInstance(File file)
	{
		SectorizierFactory fac = new SectorizierFactory();
		
		String result = fac.checkType(file);
		
		// null means the file could not be parsed, or it had no Object element with a type
		// attribute.
		if(result == null)
			return null;
		else if(result.equals("ascending cube"))
			return new AscendingCubeSectorizier(file);
		else
		{
			System.out.println("Sector type " + result + " is not implemented.");
			return null;
		}
	}
	
	/**
	 * Checks the type of the bsp file
	 */
	public String checkType(File file)
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser;
		try
		{
			//Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
			TypeHandler handler = new TypeHandler();
			saxParser.parse(file, handler);
			// Null here when no Object element carried a type attribute.
			return handler.getType();
		}
		catch(Exception e)
		{
			System.err.println("Error: SectorizerFactory.checkType - Cannot parse " + file.getAbsoluteFile());
			e.printStackTrace();
			// newInstance treats this the same as a missing type and returns null.
			return null;
		}
	}
	
	private class TypeHandler extends DefaultHandler
	{
		private String type = null;
		
		public String getType()
		{
			return this.type;
		}
		
		public void startElement (String namespaceURI,
                String localName,             
                String qName,
                Attributes atts) throws SAXException
        {
			if(qName.equals("Object"))
			{
				for(int i = 0;i<atts.getLength(); i++)
				{
					if(atts.getQName(i).equals("type"))
					{
						// Each match overwrites the previous one, so with several Object elements
						// the last type read is returned.
						this.type = atts.getValue(i);
					}
				}
			}
        }
	}
}
