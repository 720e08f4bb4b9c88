/*
 * Runs a thread that receives datagrams and wraps each one as a UDPRequest. It looks up the
 * handler and runs it on this thread only when the header code lies inside the inclusive range;
 * otherwise it answers with bad request. A request for which the factory returns no handler is
 * dropped without any answer.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPRequestListener  implements RequestListener {	
		
	private DatagramSocket socket;
	
	private int range_start;
	private int range_end;
	
	private volatile boolean running;
	private Thread thread;

	public UDPRequestListener(LocalNode node, DatagramSocket socket, int range_start, int range_end) {
		this.socket = socket;
		this.range_start = range_start;
		this.range_end = range_end;
		
		thread = new Thread(this);
		running = false;
	}

	@Override
	public void setRange(int range_start, int range_end) {
		this.range_start = range_start;
		this.range_end = range_end;
	}
	
	@Override
	public int getRangeStart() {
		return range_start;
	}

	@Override
	public int getRangeEnd() {
		return range_end;
	}

	@Override
	public void start() {
		if (!running) {
			running = true;
			// a thread that ended after stop() cannot be started again
			if (!thread.isAlive()) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	/**
	 * Only clears the flag, with no interrupt; a thread blocked in receive waits for the next
	 * datagram, which is then discarded, or until end closes the socket.
	 */
	@Override
	public void stop() {
		if (running) {
			running = false;
		}
	}
	
	@Override
	public void end() {
		stop();
		// Closing makes a blocked receive throw, after which the loop sees running false and
		// exits.
		socket.close();
		thread.interrupt();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
        DatagramPacket packet = null;
        
        Request request = null;
        RequestHandler handler = null;
        
		while (running) {
	        // The buffer has Const.UDP_RECEIVE_SIZE bytes, and a longer datagram is cut to that
	        // length by the socket.
	        byte[] data = new byte[Const.UDP_RECEIVE_SIZE];
	        packet = new DatagramPacket(data, data.length);
	        try {
				socket.receive(packet);
				if (!running) break;

				request = new UDPRequest(packet);
								
				handler = RequestHandlerFactory.getRequestHandler(request);
				
				if (handler != null) {
					int code = request.getHeaderCode();
					if (code >= range_start && code <= range_end) {
						handler.process();
					}
					else { 
						request.sendAnswer(Code.CODE_BAD_REQUEST, new String[0]);
						request.close();
					}
				}
			} catch (IOException e) {
				// Malformed headers and receive errors are printed, and the loop goes on with the
				// next datagram while running is still set.
				e.printStackTrace();
			}
		}
	}
}
