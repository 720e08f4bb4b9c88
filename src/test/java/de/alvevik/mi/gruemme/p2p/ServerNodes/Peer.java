package de.alvevik.mi.gruemme.p2p.ServerNodes;

import static org.junit.Assert.fail;

import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A node played by a test on 127.0.0.1. Every request that reaches its swarm port is recorded and
 * answered with the lines set for its code, by default 1 (OK). Lines go over the wire as ISO-8859-1,
 * one byte a character, so that a test sees the very bytes a node sends.
 */
public class Peer {
	public final String id;
	public final ServerSocket swarm;
	public final DatagramSocket data;
	private final Map<Integer, List<String>> answers = new ConcurrentHashMap<>();
	private final Map<Integer, Long> delays = new ConcurrentHashMap<>();
	private final List<List<String>> requests = new CopyOnWriteArrayList<>();

	public Peer(String id) throws IOException {
		this.id = id;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		swarm = new ServerSocket(0, 50, loopback);
		data = new DatagramSocket(new InetSocketAddress(loopback, 0));
		data.setSoTimeout(10000);
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	/** This peer as a node line: id@127.0.0.1:swarmport/dataport */
	public String line() {
		return id + "@127.0.0.1:" + swarm.getLocalPort() + "/" + data.getLocalPort();
	}

	/** Answers each later request of the given code with a header of answer_code and the body. */
	public void answer(int code, int answer_code, String... body) {
		List<String> lines = new ArrayList<>();
		lines.add(Code.getHeader(answer_code));
		lines.addAll(Arrays.asList(body));
		answers.put(code, lines);
	}

	/** Holds the answer to each later request of the given code back for that long. */
	public void delay(int code, long millis) {
		delays.put(code, millis);
	}

	/** Sets the answers that let a node join the swarm through this peer. */
	public void servesAJoiner(String... other_nodes) throws IOException {
		List<String> nodes = new ArrayList<>(List.of(line()));
		nodes.addAll(Arrays.asList(other_nodes));
		answer(101, 111, nodes.toArray(new String[0]));
		answer(112, 113);
		answer(120, 121, Files.readAllLines(Path.of("nodes/default.bsp.xml")).toArray(new String[0]));
		answer(130, 131, table());
	}

	/** A sector table of the default grid, as code 130 is answered, with every sector MANAGED. */
	public static String[] table() {
		String[] lines = new String[54];
		for (int sector = 1; sector <= 27; sector++) {
			lines[2 * sector - 2] = sector + "@MANAGED:" + sector;
			lines[2 * sector - 1] = "";
		}
		return lines;
	}

	/**
	 * Waits for the next request of the given code whose body starts with the given lines, and
	 * takes it.
	 */
	public List<String> request(int code, String... body) {
		eventually(() -> find(code, body) != null);
		List<String> request = find(code, body);
		requests.remove(request);
		return request;
	}

	/** Whether such a request has reached this peer and is not taken yet. */
	public boolean got(int code, String... body) {
		return find(code, body) != null;
	}

	private List<String> find(int code, String... body) {
		for (List<String> request : requests)
			if (Code.getCode(request.get(0)) == code && request.size() > body.length
					&& request.subList(1, body.length + 1).equals(Arrays.asList(body)))
				return request;
		return null;
	}

	/** Sends a request to the swarm port of a node on this machine and returns its answer. */
	public static List<String> ask(int port, int code, String... body) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			StringBuilder request = new StringBuilder(Code.getHeader(code) + "\r\n");
			for (String line : body)
				request.append(line).append("\r\n");
			socket.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().flush();
			return readAll(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)));
		}
	}

	/** Receives the next datagram on the data port, split into its lines. */
	public String[] receive() throws IOException {
		return receive(data);
	}

	/** Receives the next datagram on the socket, split into its lines. */
	public static String[] receive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1).split("\r\n");
	}

	/** Waits up to ten seconds for the condition to hold. */
	public static void eventually(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met within 10 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static List<String> readAll(BufferedReader in) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line = in.readLine(); line != null; line = in.readLine())
			lines.add(line);
		return lines;
	}

	private void serve() {
		while (true) {
			try {
				Socket socket = swarm.accept();
				new Thread(() -> answer(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void answer(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			List<String> request = new ArrayList<>();
			request.add(in.readLine());
			int code = Code.getCode(request.get(0));
			int body = (code == 120 || code == 130) ? 0 : (code >= 200 && code < 300) ? 2 : 1;
			for (int i = 0; i < body; i++)
				request.add(in.readLine());
			requests.add(request);
			Thread.sleep(delays.getOrDefault(code, 0L));
			OutputStream out = socket.getOutputStream();
			for (String line : answers.getOrDefault(code, List.of(Code.getHeader(1))))
				out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
