package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import org.junit.Test;

public class GameStartTest {

	@Test
	public void theGameStartsItsNodesSwarmAndDisconnectsIt() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		// a link reset in the middle of a file leaves the home port to the next game
		Game broken = new Game(node);
		broken.send(Game.lines(304, "1000"));
		Thread.sleep(300);
		broken.link.setSoLinger(true, 0);
		broken.link.close();
		Game game = new Game(node);

		game.send(Game.lines(303));
		eventually(() -> node.isConnectedToSwarm());
		game.send(Game.lines(302));
		eventually(() -> !node.isConnectedToSwarm());
	}
}
