/*
 * Connects a node to one contact, makes it a member of sectors 14 and 27, then disconnects it. The
 * test checks that the node leaves both clusters with 210 and 214 and leaves the swarm with 109.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;

import org.junit.Test;

public class DisconnectTest {

	@Test
	public void aMemberLeavesEveryClusterAndTheSwarmOnDisconnect() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		Typist console = new Typist(new Console(node, null));
		Peer contact = new Peer("50000001");
		contact.servesAJoiner();
		console.type("connect 127.0.0.1 " + contact.swarm.getLocalPort());
		contact.answer(201, 204, "0", "7", "0");
		console.type("connecttocluster 14");
		console.type("connecttocluster 27");
		// Both connecttocluster commands finish asynchronously, so the test waits until two
		// sectors are active.
		eventually(() -> node.getSwarm().getSectorTable().getActiveSectors().size() == 2);
		contact.answer(210, 211, "0");
		// the leaves run beside the disconnect: the 109 answer waits until they have asked
		contact.delay(109, 500);

		assertTrue(console.type("disconnect").contains("Local Node disconnected"));

		contact.request(109, node.getId());
		for (String sector : new String[] { "14", "27" }) {
			contact.request(210, node.getId(), sector);
			contact.request(214, node.getId(), sector);
		}
		assertFalse(node.isConnectedToSwarm());
		// A second disconnect reports that the node is already disconnected.
		assertTrue(console.type("disconnect").contains("already disconnected"));
	}
}
