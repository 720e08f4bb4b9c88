/*
 * Bridges a local home application and the peer swarm. run either serves a TCP connection from the
 * application, reading a code line and then that code's argument lines through NetRequest, or,
 * when built with no TCP socket, reads UDP datagrams in a loop. Data from either path becomes a
 * DataPacket that Net.sendData sends to the members of sectors. Sectors to join or leave go to the
 * ApplicationWorkerManager as CONNECT or DISCONNECT tasks. The connected flag set by a CONNECT
 * message gates swarm start and file storing, and DISCONNECT clears it together with the stored
 * home addresses.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Node;
import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Const;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.NetRequest;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class Application implements Runnable {
	private NetRequest app;
	private ServerSocket home_socket_tcp;
	private DatagramSocket home_socket_udp;
	/**
	 * The "host:port" strings from a CONNECT message; only the UDP one is parsed, and both are
	 * cleared on DISCONNECT.
	 */
	private String home_addr_tcp, home_addr_udp;
	private boolean running, isConnected;
	private LocalNodeExtention node;
	private SectorTable table;
	private ApplicationWorkerManager man;

	public Application(final ServerSocket home_socket_tcp,
			final DatagramSocket home_socket_udp, final LocalNodeExtention node) {
		this.home_socket_tcp = home_socket_tcp;
		this.home_socket_udp = home_socket_udp;
		this.node = node;
		table = node.getSwarm()
				.getSectorTable();
		this.man = this.node.getApplicationWorkerManager();
		running = true;
		isConnected = false;
	}

	/**
	 * Blocks until accept returns a socket, retrying after any IOException, and wraps it as the
	 * current app request, replacing the one before it.
	 */
	private void waitforconnection() {
		Socket socket = null;
		while (socket == null) {
			try {
				socket = home_socket_tcp.accept();
				System.out.println("new Application request");
				app = new NetRequest(socket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendStart() {
	}

	public void sendFile(final File file) {
		String[] msg = new String[3];
		msg[0] = Code.getHeader(Code.CODE_APP_FILE);
		msg[1] = node.getId();
		msg[2] = String.valueOf(file.length());
		// Sends three header lines (code, node id, byte length) and then the file contents, so the
		// receiver knows how many bytes to read.
		app.send(msg, file);
	}

	public void sendData(final DataPacket data) {
	}

	public void showData() {
		String line = null;
		do {
			line = app.recvLine();
			System.out.println(line);
		} while (line != null);
		app.end();
	}

	@Override
	public void run() {
		Thread.currentThread()
				.setName("Application@" + node.getId());
		// Only the constructor assigns home_socket_tcp, so a node built with a TCP socket stays in
		// this accept loop, and the UDP loop below runs only when that socket was null.
		while (home_socket_tcp != null) {
			System.out.println("ApplicationReceive thread started.");
			waitforconnection();
			String data = app.recvLine();
			// Serves one connection until the peer is gone or recvLine yields null, then ends it
			// and accepts the next.
			while (app.isConnected() && data != null && running) {
				final int code = Code.getCode(data);
				System.out.println("Code: " + data + " from Home");
				switch (code) {
					case Code.CODE_APP_CONNECT :
						recvConnect();
						break;
					case Code.CODE_APP_DISCONNECT :
						recvDisconnect();
						break;
					case Code.CODE_APP_START :
						// Starting the swarm requires a prior CONNECT on this connection state.
						if (isConnected)
							node.startSwarm();
						break;
					case Code.CODE_APP_FILE :
						recvFile(data);
						break;
					case Code.CODE_APP_DATA :
						parseData();
						break;
					case Code.CODE_APP_PING_ANSWER :
						forwardPingAnswer();
					default :
						break;
				}
				data = app.recvLine();
			}
			app.end();
			System.out.println("ApplicationReceive thread ended.");
		}
		// Each datagram gets a fresh buffer of Const.UDP_RECEIVE_SIZE bytes, and a failure on one
		// packet is logged before the loop goes on.
		while (home_socket_tcp == null) {
			DatagramPacket packet_in = new DatagramPacket(
					new byte[Const.UDP_RECEIVE_SIZE],
					Const.UDP_RECEIVE_SIZE);
			try {
				home_socket_udp.receive(packet_in);
				processPacket(packet_in);
			} catch (Exception e) {
				System.err.println("Error: UDP-Packet Error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses a datagram made of newline-terminated text lines: a code header, then, for
	 * CODE_APP_DATA, a sector list, a time, a payload length and the raw payload. Any parse or
	 * bounds error is caught and logged, so a malformed packet is dropped.
	 */
	private void processPacket(DatagramPacket packet) {
		try {
			int index = 0;
			byte[] data_in = packet.getData();
			while (data_in[index] != '\n')
				index++;
			String header = new String(data_in, 0, index);
			final int code = Code.getCode(header);
			switch (code) {
				case Code.CODE_APP_DATA :
					index++;
					int index_old = index;
					while (data_in[index] != '\n')
						index++;
					int[] sectors = Parsing.parseSectorsFromData(
							new String(data_in, index_old, index - index_old));
					index++;
					index_old = index;
					while (data_in[index] != '\n')
						index++;
					// The length minus one drops the character just before the newline, the
					// carriage return of a CRLF ending; the amount line below is read the same
					// way.
					long time = Long.parseLong(new String(data_in, index_old,
							(index - index_old) - 1));
					index++;

					index_old = index;
					while (data_in[index] != '\n')
						index++;
					int amount = Integer.parseInt(new String(data_in, index_old,
							(index - index_old) - 1));
					// Rejects a length that would read past the received bytes: with getLength 100
					// and the length line's newline at index 40, at most 59 payload bytes may
					// follow.
					if (amount < 0 || amount > packet.getLength() - (index + 1))
						throw new IllegalArgumentException("Invalid data length: " + amount);
					byte[] temp = new byte[amount];
					// At this point index is the offset of the newline that ends the length line,
					// the byte just before the payload.
					LocalNodeExtention.addproin(index);
					index++;
					System.arraycopy(data_in, index, temp, 0, amount);
					LocalNodeExtention.addnetin(amount);
					DataPacket data = new DataPacket(sectors,
							this.node.getId(), time, temp);
					
					// Set arithmetic with active sectors A and target neighbors R: disconnect is A
					// minus R, connect is R minus A, and R is then cut to R intersect A. For
					// example, A {1,2,3} and R {2,3,4} give disconnect {1} and connect {4}, and
					// the packet goes to the members of 2 and 3.
					Set<Integer> active = this.node.getSwarm().getSectorTable().getActiveSectors();
					
					Set<Integer> receiver_clusters = new ConcurrentSkipListSet<Integer>();
					receiver_clusters.addAll(this.node.getSwarm().getSectorizier().getNeigbors(sectors));

					Set<Integer> disconnect = new ConcurrentSkipListSet<Integer>();
					disconnect.addAll(active);
					disconnect.removeAll(receiver_clusters);

					Set<Integer> connect = new ConcurrentSkipListSet<Integer>();
					connect.addAll(receiver_clusters);
					connect.removeAll(active);

					receiver_clusters.removeAll(connect);
					// A set, so a node listed under several sectors gets the packet once.
					Set<String> nodes = new ConcurrentSkipListSet<String>();
					for(Integer i : receiver_clusters) nodes.addAll(this.node.getSwarm().getSectorTable().getSector(i));
					
					// Send to all active cluster
					
					Map<String, RemoteNode> swarm = this.node.getSwarm().getNodes();
					
					Node node = null;
					for (String id : nodes) {
						node = swarm.get(id);
						Net.sendData(data, node);
						// addpro counts header bytes (packet length minus payload length) and
						// addnet counts payload bytes, once per receiver.
						LocalNodeExtention.addpro(data.getPacket().length - data.getData().length);
						LocalNodeExtention.addnet(data.getData().length);
					}
					
					// Trigger node to connect to new clusters
					
					for(Integer i : connect){
						man.enqueue(i, ApplicationWorkerTask.CONNECT);
					}
					
					// Disconnect all inactive clusters
					
					disconnect.removeAll(receiver_clusters);
					
					for(Integer i : disconnect){
						man.enqueue(i, ApplicationWorkerTask.DISCONNECT);
					}
					
				default :
					break;
			}
		} catch (Exception e) {
			System.err.println("Error: UDP-Packet Error");
			e.printStackTrace();
		}
	}

	private void forwardPingAnswer() {
		String[] data = new String[3];
		for (int i = 0; i < data.length; i++)
			data[i] = app.recvLine();
		int sep = data[0].lastIndexOf(':');
		int port = Integer.parseInt(data[0].substring(sep + 1));
		String addr = data[0].substring(0, sep);
		data[0] = node.getId();
		System.out.println("Ping from " + addr + ":" + port);
		Net.sendDatagram(Code.CODE_APP_PING_ANSWER, data, addr, port);
	}

	/**
	 * Reads the size line and then that many bytes. After CONNECT it stores them under
	 * Const.PATH/<node id>, named by the current millisecond time plus .bsp.xml. Before CONNECT it
	 * reads and discards them, so the next recvLine starts at the next message.
	 */
	private void recvFile(String data) {
		if (isConnected) {
			System.out.println("Receive File");
			int size = Integer.parseInt(app.recvLine());
			app.recvFile(Const.PATH + File.separator + node.getId(), Long.toString(System.currentTimeMillis()) + ".bsp.xml", size);
			System.out.println("Received File");
		} else
			app.recvBytes(Integer.parseInt(app.recvLine()));
	}

	/**
	 * Expects two lines, the home TCP and UDP addresses. The UDP one is split at its first colon,
	 * so "host:5000" starts the data worker toward host, port 5000; with no colon, indexOf returns
	 * -1 and substring throws.
	 */
	private void recvConnect() {
		home_addr_tcp = app.recvLine();
		home_addr_udp = app.recvLine();
		isConnected = true;
		int seperator = home_addr_udp.indexOf(':');
		String addr_out = home_addr_udp.substring(0, seperator);
		int port_out = Integer.parseInt(home_addr_udp.substring(seperator + 1,
				home_addr_udp.length()));
		System.out.println("Start DataWorker at " + addr_out + ":" + port_out);
		node.startDataWorker(addr_out, port_out);
		System.out.println("Connected: " + home_addr_tcp + "/" + home_addr_udp);
	}

	/**
	 * A DISCONNECT before any CONNECT does nothing.
	 */
	private void recvDisconnect() {
		if (isConnected) {
			node.disconnect();
			isConnected = false;
			home_addr_tcp = null;
			home_addr_udp = null;
		}
	}

	/**
	 * Reads a sector list line, a time line parsed as int, a length line and that many payload
	 * bytes. A non-negative first sector sends the packet to every id in the swarm. Otherwise the
	 * listed sectors steer membership: with active {1,2} and listed {-1,2,5}, the members of 2 get
	 * the packet, CONNECT is enqueued for -1 and 5, and DISCONNECT is enqueued for 1.
	 */
	private void parseData() {
		int[] sectors = Parsing.parseSectorsFromData(app.recvLine());
		System.out.print("Sending to ");
		for (int i = 0; i < sectors.length; i++)
			System.out.print(sectors[i] + ";");
		System.out.println();
		int time = Integer.parseInt(app.recvLine());
		final int amount = Integer.parseInt(app.recvLine());
		byte[] bytes = app.recvBytes(amount);
		DataPacket result = new DataPacket(sectors,
				this.node.getId(), time, bytes);
		if (result.getSectors()[0] >= 0) {
			Map<String, RemoteNode> swarm = this.node.getSwarm()
					.getNodes();
			Iterator<String> iter = this.node.getSwarm().getIds()
					.iterator();
			Node node = null;
			while (iter.hasNext()) {
				node = swarm.get(iter.next());
				Net.sendData(result, node);
			}
		} else {
			Set<Integer> active = table.getActiveSectors();
			// A set, so a node in several listed sectors is sent the packet once.
			Set<String> tosend = new HashSet<String>();
			Set<Integer> set = new HashSet<Integer>();
			Integer num = null;
			for (int i = 0; i < result.getSectors().length; i++) {
				set.add(result.getSectors()[i]);
				num = result.getSectors()[i];
				if (active.contains(num)) {
					tosend.addAll(table.getSector(num));
				} else {
					man.enqueue(num, ApplicationWorkerTask.CONNECT);
				}
			}

			Map<String, RemoteNode> swarm = this.node.getSwarm()
					.getNodes();
			Iterator<String> iter = tosend.iterator();
			Node node = null;
			while (iter.hasNext()) {
				node = swarm.get(iter.next());
				Net.sendData(result, node);
			}
			Set<Integer> todisconnect = new HashSet<Integer>();
			todisconnect.addAll(active);
			todisconnect.removeAll(set);
			Iterator<Integer> iter2 = todisconnect.iterator();
			while (iter2.hasNext()) {
				man.enqueue(iter2.next(), ApplicationWorkerTask.DISCONNECT);
			}
		}
	}
}
