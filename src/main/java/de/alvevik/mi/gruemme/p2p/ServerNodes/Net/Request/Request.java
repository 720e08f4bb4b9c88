/*
 * Contract for one incoming message: read its header, code and version, pull further lines or a
 * file body, send one coded answer, then release it.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request;

import java.io.File;

public interface Request {

	public String getHeader();
	
	public int getHeaderCode();
	
	public String getNextLine();
	
	public File getFile(String path, String name, int size);
	
	public boolean sendAnswer(int code);
	
	public boolean sendAnswer(int code, String msg);
	
	public boolean sendAnswer(int code, String[] msgs);
	
	public boolean sendAnswer(int code, String[] msgs, File file);
	
	public float getProtocolVersion();
	
	public void close();
	
}
