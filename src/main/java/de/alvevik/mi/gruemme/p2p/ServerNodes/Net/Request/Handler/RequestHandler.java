/*
 * Base for request handlers: each instance wraps one Request and owns one Thread that runs its run
 * method once process() starts it.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;

public abstract class RequestHandler implements Runnable {
  private Request request;
  private Thread thread;

  public RequestHandler(Request request) {
    this.request = request;
    this.thread = new Thread (this);
  }
  
  public Request getRequest() {
    return this.request;
  }

  public boolean isAlive() {
    return this.thread.isAlive();
  }
  
  /**
   * Thread.start may run only once, so a second call throws IllegalThreadStateException.
   */
  public void process() {
    this.thread.start();
  }
}
