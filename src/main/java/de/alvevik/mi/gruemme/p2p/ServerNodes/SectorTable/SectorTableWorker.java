/*
 * Wraps one Request; processRequest asks RequestHandlerFactory for the handler matching it and
 * calls that handler's run method directly on the calling thread.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.RequestHandlerFactory;

public class SectorTableWorker
{
	private Request request;
	
	public SectorTableWorker(Request request)
	{
		this.request = request;
	}
	
	public void processRequest()
	{	
		RequestHandler handler = RequestHandlerFactory.getRequestHandler(this.request);
		handler.run();
	}
}
