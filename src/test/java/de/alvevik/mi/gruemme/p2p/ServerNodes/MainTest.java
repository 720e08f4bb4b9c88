/*
 * Runs Main.main with various arguments and checks what it prints and whether it builds a node.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Console.Typist;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainTest {

	private static String start(String... args) {
		return Typist.printed(() -> Main.main(args));
	}

	@Test
	public void helpAndMalformedOptionsEndBeforeANodeIsBuiltAndConnectJoins() throws Exception {
		assertTrue(start("--help").contains("--connect <host> <port>"));
		assertEquals("Error parsing arguments, check --help.", start("--bogus").trim());
		assertEquals("Error parsing arguments, check --help.", start("--connect", "127.0.0.1").trim());
		// None of the three calls sets the static node.
		assertNull(LocalNodeExtention.node);

		// with every swarm port taken no node is built, and start ends there
		List<ServerSocket> taken = new ArrayList<>();
		// Each port from 28000 to 29000 is bound where it is free; ports already in use are
		// skipped.
		for (int port = 28000; port <= 29000; port++)
			try {
				taken.add(new ServerSocket(port));
			} catch (IOException e) {
			}
		start();
		// The ports are released before the --connect run needs a swarm port.
		for (ServerSocket socket : taken)
			socket.close();
		assertNull(LocalNodeExtention.node);

		Peer contact = new Peer("80000001");
		contact.servesAJoiner();
		// With --connect the new node joins the contact; the test sees this first through the 101
		// request and then through the node getting the table.
		start("--connect", "127.0.0.1", "" + contact.swarm.getLocalPort());
		contact.request(101);
		eventually(() -> LocalNodeExtention.node.gotSectorTable());
	}
}
