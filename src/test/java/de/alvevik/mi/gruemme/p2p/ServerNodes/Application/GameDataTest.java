/*
 * Starts a node the way a game does, by sending 303 on its link, waits for it to be in a swarm,
 * and then registers a Peer through a 101 join. The first test follows data from the game to a
 * peer that joined the sector. The second follows data from a peer's data port to the game.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** A game server started its node; its data and the other nodes' data pass through the node. */
public class GameDataTest {
	private static LocalNodeExtention node;
	private static Game game;
	private static Peer peer;

	@BeforeClass
	public static void startFromTheGame() throws Exception {
		node = new LocalNodeExtention();
		game = new Game(node);
		game.send(Game.lines(303));
		eventually(() -> node.isConnectedToSwarm());
		peer = new Peer("90000001");
		Peer.ask(node.getSwarmPort(), 101, peer.line());
	}

	@Test
	public void dataJoinsTheSectorAndItsNeighboursAndReachesTheirMembers() throws Exception {
		game.sendDatagram(Game.data("14", "hello"));
		// The first datagram for sector 14 is followed by 27 active sectors, and the test waits
		// for them before the peer asks to join 14; the 204 answer lets the peer receive later
		// data.
		eventually(() -> node.getSwarm().getSectorTable().getActiveSectors().size() == 27);
		assertEquals(204, Code.getCode(Peer.ask(node.getSwarmPort(), 201, peer.id, "14").get(0)));

		game.sendDatagram(Game.data("14", "second"));
		String[] packet = peer.receive();
		assertEquals(310, Code.getCode(packet[0]));
		// The forwarded packet carries the sender's id, the time line "7", the text length (6 for
		// "second") and then the text.
		assertArrayEquals(new String[] { node.getId(), "7", "6", "second" }, Arrays.copyOfRange(packet, 1, 5));

		// The same packet sent on the TCP link instead of UDP also reaches the peer.
		game.send(Game.data("14", "x"));
		packet = peer.receive();
		assertArrayEquals(new String[] { node.getId(), "7", "1", "x" }, Arrays.copyOfRange(packet, 1, 5));
	}

	@Test
	public void whatArrivesOnTheDataPortGoesToTheGame() throws Exception {
		byte[] packet = new DataPacket(new int[] { 14 }, peer.id, 9, "hi".getBytes()).getPacket();
		peer.data.send(new DatagramPacket(packet, packet.length, new InetSocketAddress("127.0.0.1", node.getDataPort())));
		assertArrayEquals(new String[] { peer.id, "9", "2", "hi" }, Arrays.copyOfRange(game.receive(), 1, 5));
	}
}
