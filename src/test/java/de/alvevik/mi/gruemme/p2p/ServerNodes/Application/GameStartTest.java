package de.alvevik.mi.gruemme.p2p.ServerNodes.Application;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import org.junit.Test;

public class GameStartTest {

	@Test
	public void theGameStartsItsNodesSwarmAndDisconnectsIt() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		Game game = new Game(node);

		game.send(Game.lines(303));
		eventually(() -> node.isConnectedToSwarm());
		game.send(Game.lines(302));
		eventually(() -> !node.isConnectedToSwarm());
	}
}
