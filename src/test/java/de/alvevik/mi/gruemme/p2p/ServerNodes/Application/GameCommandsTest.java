/*
 * Drives one node through a fake game server's TCP link; the node and the Game are built once and
 * shared by both tests. One test hands the node a 321 naming a pinger's UDP address and checks
 * that the node forwards the rest to that address with its own id in place of the address. The
 * other sends a 304 carrying a file and waits for the file to appear in the node's folder.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a connected game server hands its node on the TCP link, besides data. */
public class GameCommandsTest {
	private static LocalNodeExtention node;
	private static Game game;

	@BeforeClass
	public static void connectTheGame() throws Exception {
		node = new LocalNodeExtention();
		game = new Game(node);
	}

	@Test
	public void aPingAnswerGoesBackToThePinger() throws Exception {
		try (DatagramSocket pinger = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
			pinger.setSoTimeout(10000);
			game.send(Game.lines(321, "127.0.0.1:" + pinger.getLocalPort(), "5", "pong"));
			String[] lines = Peer.receive(pinger);
			assertEquals(321, Code.getCode(lines[0]));
			assertArrayEquals(new String[] { node.getId(), "5", "pong" }, Arrays.copyOfRange(lines, 1, 4));
		}
	}

	@Test
	public void aFileIsStoredUnderTheNodesFolder() throws Exception {
		byte[] file = Files.readAllBytes(new File("nodes/default.bsp.xml").toPath());
		byte[] header = Game.lines(304, "" + file.length);
		// The file bytes follow the header directly with no separator, so the length line tells
		// how many raw bytes belong to the file.
		byte[] message = Arrays.copyOf(header, header.length + file.length);
		System.arraycopy(file, 0, message, header.length, file.length);
		game.send(message);

		File folder = new File("nodes/" + node.getId());
		// The file is written asynchronously, so this polls until exactly one file of the full
		// length exists before comparing its content.
		eventually(() -> folder.list() != null && folder.list().length == 1
				&& folder.listFiles()[0].length() == file.length);
		assertArrayEquals(file, Files.readAllBytes(folder.listFiles()[0].toPath()));
	}
}
