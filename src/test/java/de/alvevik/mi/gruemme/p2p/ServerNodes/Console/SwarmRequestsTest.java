/*
 * Sends raw requests to the swarm port of one started node that all tests share: join (101), file
 * (120), table (130), info (8), new nodes (112) and leave (109). Each test uses its own Peer ids,
 * so the swarm list grows across tests without clashes.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Requests that peers send to a started node's swarm port. */
public class SwarmRequestsTest {
	private static LocalNodeExtention node;
	private static Typist console;

	@BeforeClass
	public static void startNode() throws Exception {
		node = new LocalNodeExtention();
		console = new Typist(new Console(node, null));
		console.type("start");
	}

	private static List<String> join(Peer peer) throws Exception {
		return Peer.ask(node.getSwarmPort(), 101, peer.line());
	}

	@Test
	public void aJoinerGetsTheNodeListTheFileAndTheTable() throws Exception {
		Peer joiner = new Peer("20000001");

		List<String> answer = join(joiner);
		assertEquals(111, Code.getCode(answer.get(0)));
		assertEquals(node.toString(), answer.get(1));
		assertTrue(console.type("listswarm").contains(joiner.line()));

		answer = Peer.ask(node.getSwarmPort(), 120);
		assertEquals(121, Code.getCode(answer.get(0)));
		assertEquals(Files.readAllLines(Path.of("nodes/default.bsp.xml")), answer.subList(1, answer.size()));

		answer = Peer.ask(node.getSwarmPort(), 130);
		assertEquals(131, Code.getCode(answer.get(0)));
		// The 55 lines are the header plus two lines for each of the 27 sectors, which puts sector
		// 27's state line at index 53.
		assertEquals(55, answer.size());
		assertTrue(answer.get(53).startsWith("27@MANAGED:"));
	}

	@Test
	public void aMalformedRequestLeavesTheSwarmPortServing() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", node.getSwarmPort())) {
			// A line that is not a request is sent and the socket is closed; the info request
			// afterwards shows that the port still answers.
			socket.getOutputStream().write("hello\r\n".getBytes());
		}
		assertEquals(List.of(Code.getHeader(9), node.toString()), Peer.ask(node.getSwarmPort(), 8));
	}

	@Test
	public void infoAnswersTheNodesLine() throws Exception {
		assertEquals(List.of(Code.getHeader(9), node.toString()), Peer.ask(node.getSwarmPort(), 8));
	}

	@Test
	public void newNodesAreThoseAcceptedAfterTheAsker() throws Exception {
		Peer first = new Peer("20000002");
		Peer second = new Peer("20000003");
		join(first);
		join(second);

		// A 112 from the first peer returns only the peer that joined after it; from the second
		// peer it returns the 113 header alone.
		assertEquals(List.of(Code.getHeader(113), second.line()), Peer.ask(node.getSwarmPort(), 112, first.line()));
		assertEquals(List.of(Code.getHeader(113)), Peer.ask(node.getSwarmPort(), 112, second.line()));
	}

	@Test
	public void aLeavingNodeIsDroppedFromTheSwarmList() throws Exception {
		Peer leaving = new Peer("20000004");
		join(leaving);

		// The first 109 for an id answers 1, and a repeat for the id that is now unknown answers
		// 2.
		assertEquals(1, Code.getCode(Peer.ask(node.getSwarmPort(), 109, leaving.id).get(0)));
		assertFalse(console.type("listswarm").contains(leaving.line()));
		assertEquals(2, Code.getCode(Peer.ask(node.getSwarmPort(), 109, leaving.id).get(0)));
	}
}
