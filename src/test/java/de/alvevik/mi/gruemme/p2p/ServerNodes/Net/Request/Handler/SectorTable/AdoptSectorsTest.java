/*
 * Prepares sectors directly in a started node's table, then sends a 223 or 220 to its swarm port
 * and checks the answer and each sector's state and members. Each test uses its own sectors, so
 * the tests do not disturb each other.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import static org.junit.Assert.assertEquals;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** 220 (adopt sectors) and 223 (sector changed) sent by peers to a started node. */
public class AdoptSectorsTest {
	private static LocalNodeExtention node;
	private static SectorTable table;

	@BeforeClass
	public static void startNode() throws Exception {
		node = new LocalNodeExtention();
		node.startSwarm();
		table = node.getSwarm().getSectorTable();
	}

	@Test
	public void theNewManagerOfChangedSectorsIsTheirOnlyMember() throws Exception {
		// Sector 4 starts outdated with another member, which the 223 replaces; sector 5 starts
		// managed and is taken over too, while sector 6, not listed, stays managed.
		table.setOutdated(4, "30000009");

		assertEquals(List.of(Code.getHeader(1)), Peer.ask(node.getSwarmPort(), 223, "30000001", "4;5"));

		for (int sector : new int[] { 4, 5 }) {
			assertEquals(SectorState.OUTDATED, table.getState(sector));
			assertEquals(Set.of("30000001"), table.getSector(sector));
		}
		assertEquals(SectorState.MANAGED, table.getState(6));
	}

	@Test
	public void sectorsOfALeavingManagerAreAdoptedWithoutIt() throws Exception {
		table.pass(7, "30000002");
		table.pass(8, "30000002");
		// Sector 8 gets an extra member, which must survive the adoption while the leaving manager
		// is removed.
		table.add(8, "30000003", false);

		List<String> answer = Peer.ask(node.getSwarmPort(), 220, "30000002", "7;8");

		assertEquals(List.of(Code.getHeader(222), node.getId()), answer);
		assertEquals(SectorState.MANAGED, table.getState(7));
		assertEquals(Set.of(), table.getSector(7));
		assertEquals(SectorState.MANAGED, table.getState(8));
		assertEquals(Set.of("30000003"), table.getSector(8));
	}

	@Test
	public void aDisconnectingNodeDeniesAdoption() throws Exception {
		table.pass(9, "30000004");
		// The flag is reset in finally so that a failed assertion cannot leave the shared table
		// disconnecting for the other tests.
		table.setDisconnecting(true);
		try {
			assertEquals(List.of(Code.getHeader(221)), Peer.ask(node.getSwarmPort(), 220, "30000004", "9"));
		} finally {
			table.setDisconnecting(false);
		}
		assertEquals(SectorState.OUTDATED, table.getState(9));
		assertEquals(Set.of("30000004"), table.getSector(9));
	}
}
