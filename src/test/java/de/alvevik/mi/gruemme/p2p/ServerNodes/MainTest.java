package de.alvevik.mi.gruemme.p2p.ServerNodes;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Console.Typist;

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
		assertNull(LocalNodeExtention.node);

		Peer contact = new Peer("80000001");
		contact.servesAJoiner();
		start("--connect", "127.0.0.1", "" + contact.swarm.getLocalPort());
		contact.request(101);
		eventually(() -> LocalNodeExtention.node.gotSectorTable());
	}
}
