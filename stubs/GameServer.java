/*
 * Stand-in for the game server that runs beside a node. The game server is a host program and is
 * not rebuilt here: this plain program only plays its part on the node's home ports.
 *
 * Run from the repository root: java stubs/GameServer.java <home port> [node host]
 * On start it connects to the node (301). Lines on standard input:
 *   start                     303: the node starts a swarm of its own
 *   data <sectors> <text>     310 datagram to the node's home UDP port, sectors such as 13;14
 *   tcpdata <sectors> <text>  the same 310 on the TCP link
 *   file <path>               304: the node stores the file under nodes/<id>/
 *   disconnect                302: the node leaves its swarm
 * It prints every datagram that its node forwards to it and answers each 320 ping with 321.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GameServer {
	private static final String LINE_END = "\r\n";

	private static OutputStream link;

	public static void main(String[] args) throws Exception {
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		InetSocketAddress home = new InetSocketAddress(host, Integer.parseInt(args[0]));
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, 0));
		Socket tcp = new Socket(home.getAddress(), home.getPort());
		link = tcp.getOutputStream();
		send(lines(301, host + ":" + tcp.getLocalPort(), host + ":" + udp.getLocalPort()));
		new Thread(() -> receive(udp)).start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] toks = line.trim().split("\\s+", 3);
			switch (toks[0]) {
				case "start":
					send(lines(303));
					break;
				case "disconnect":
					send(lines(302));
					break;
				case "data":
				case "tcpdata":
					byte[] text = toks.length > 2 ? toks[2].getBytes(StandardCharsets.UTF_8) : new byte[0];
					int time = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
					byte[] packet = concat(lines(310, toks[1], String.valueOf(time), String.valueOf(text.length)), text);
					if (toks[0].equals("data"))
						udp.send(new DatagramPacket(packet, packet.length, home));
					else
						send(packet);
					break;
				case "file":
					byte[] file = Files.readAllBytes(Path.of(toks[1]));
					send(concat(lines(304, String.valueOf(file.length)), file));
					break;
				default:
					System.out.println("commands: start, data <sectors> <text>, tcpdata <sectors> <text>, file <path>, disconnect");
			}
		}
	}

	/** Prints what the node forwards; a 320 ping is answered with 321 on the TCP link. */
	private static void receive(DatagramSocket udp) {
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				String[] lines = text.split(LINE_END, 5);
				System.out.println("received: " + String.join(" | ", lines));
				if (lines[0].startsWith("320 ") && lines.length > 2)
					send(lines(321, lines[1], lines[2], "pong"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] lines(int code, String... lines) {
		StringBuilder result = new StringBuilder(code + " GameServer P2PSN/0.1" + LINE_END);
		for (String line : lines)
			result.append(line).append(LINE_END);
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] concat(byte[] head, byte[] tail) {
		byte[] result = new byte[head.length + tail.length];
		System.arraycopy(head, 0, result, 0, head.length);
		System.arraycopy(tail, 0, result, head.length, tail.length);
		return result;
	}

	private static synchronized void send(byte[] bytes) throws Exception {
		link.write(bytes);
		link.flush();
	}
}
