/*
 * Forwards UDP datagrams: as a thread it receives one datagram at a time on a supplied inbound
 * socket, adds its size and a packet count to LocalNodeExtention's counters, and resends the same
 * bytes from its own ephemeral-port socket to one fixed destination.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class DataWorker extends Thread{			
	private DatagramSocket socket_in;
	private DatagramSocket socket_out;

	private InetSocketAddress addr_out;	
		
	public DataWorker(DatagramSocket socket_in, String addr_out, int port_out) {
		super();
				
		this.socket_in = socket_in;
		try {
			socket_out = new DatagramSocket();
			
			this.addr_out = new InetSocketAddress(addr_out, port_out);
			
			socket_out.setSendBufferSize(Const.UDP_RECEIVE_SIZE);
			
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	private void awaitData() {
		// A fresh buffer is made on each call; a datagram longer than UDP_RECEIVE_SIZE is cut to
		// that size by receive.
		DatagramPacket packet_in = new DatagramPacket(new byte[Const.UDP_RECEIVE_SIZE],Const.UDP_RECEIVE_SIZE);
		
		DatagramPacket packet_out= null;
		try {
			socket_in.receive(packet_in);
			
			// Counted before sending, so a failed send still shows in the statistics.
			LocalNodeExtention.addnetin(packet_in.getLength());
			LocalNodeExtention.addpacketcout(1);
			
			packet_out = new DatagramPacket(packet_in.getData(),packet_in.getLength(), this.addr_out);

			socket_out.send(packet_out);
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void run() {
		// Runs until the inbound socket is closed; a failed receive or send is only logged and the
		// next datagram is awaited.
		while(!socket_in.isClosed()){
					
			awaitData();
			
		}	
	}	
}
