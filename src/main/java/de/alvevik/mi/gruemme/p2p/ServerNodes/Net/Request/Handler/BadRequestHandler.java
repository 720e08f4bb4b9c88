/*
 * Answers a request the server could not match: it logs the header, reads the remaining lines
 * until none are left, then replies with the bad-request code and closes the request.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

public class BadRequestHandler extends RequestHandler {
  public BadRequestHandler(Request request) {
    super (request);
  }

  @Override
  public void run() {
    System.out.println("Received Bad Request: " + getRequest().getHeader());
    String line = getRequest().getNextLine();
    
    while (line != null) {
      line = getRequest().getNextLine();
    }
    
    getRequest().sendAnswer(Code.CODE_BAD_REQUEST);
    getRequest().close();
  }
}
