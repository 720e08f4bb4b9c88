/*
 * Runs connect, disconnect and connect again against one contact, then disconnect and start. After
 * each step the test checks the swarm list and the sector table.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;

import org.junit.Test;

public class ReconnectTest {

	@Test
	public void connectDisconnectAndConnectAgainKeepsTheConsolesSwarm() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		Typist console = new Typist(new Console(node, null));
		Peer contact = new Peer("10000001");
		contact.servesAJoiner();
		String connect = "connect 127.0.0.1 " + contact.swarm.getLocalPort();

		console.type(connect);
		console.type("disconnect");
		assertEquals(node.getId(), contact.request(109).get(1));
		assertTrue(console.type("listswarm").contains("entries: 0"));

		console.type(connect);
		// On the second connect the test expects two 130 requests before the node reports that it
		// has the table.
		contact.request(130);
		contact.request(130);
		assertTrue(node.isConnectedToSwarm());
		assertTrue(node.gotSectorTable());
		assertTrue(console.type("listswarm").contains(contact.line()));
		assertTrue(console.type("listclusters").contains("27:\tOUTDATED"));
		assertTrue(console.type("showcluster 27").contains(contact.id));

		console.type("disconnect");
		// Running start after a disconnect gives an empty swarm with every sector managed, so
		// nothing from the contact's table remains.
		console.type("start");
		assertTrue(console.type("listswarm").contains("entries: 0"));
		for (int i = 1; i <= 27; i++)
			assertEquals(SectorState.MANAGED, node.getSwarm().getSectorTable().getState(i));
	}
}
