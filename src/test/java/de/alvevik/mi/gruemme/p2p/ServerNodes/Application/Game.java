package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The game server beside a node, played by a test over the node's home ports on 127.0.0.1. */
public class Game {
	private final LocalNodeExtention node;
	public final Socket link;
	public final DatagramSocket data;

	/** Connects to the node's home port and sends 301 with the game's addresses. */
	public Game(LocalNodeExtention node) throws IOException {
		this.node = node;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		data = new DatagramSocket(new InetSocketAddress(loopback, 0));
		data.setSoTimeout(10000);
		link = new Socket(loopback, node.getHomePortTCP());
		send(lines(301, "127.0.0.1:" + link.getLocalPort(), "127.0.0.1:" + data.getLocalPort()));
	}

	public static byte[] lines(int code, String... lines) {
		StringBuilder result = new StringBuilder(Code.getHeader(code) + "\r\n");
		for (String line : lines)
			result.append(line).append("\r\n");
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A 310 packet for the sectors, as the game sends it: header, sectors, time, length, text. */
	public static byte[] data(String sectors, String text) {
		return (new String(lines(310, sectors, "7", "" + text.length())) + text).getBytes(StandardCharsets.UTF_8);
	}

	/** Sends on the TCP link. */
	public void send(byte[] bytes) throws IOException {
		link.getOutputStream().write(bytes);
		link.getOutputStream().flush();
	}

	/** Sends a datagram to the node's home UDP port. */
	public void sendDatagram(byte[] bytes) throws IOException {
		data.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", node.getHomePortUDP())));
	}

	/** Receives the next datagram the node hands to its game, split into its lines. */
	public String[] receive() throws IOException {
		return Peer.receive(data);
	}
}
