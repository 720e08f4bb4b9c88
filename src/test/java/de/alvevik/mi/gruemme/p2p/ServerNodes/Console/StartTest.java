/*
 * Checks that start alone puts a node into a swarm with 27 sectors, all of them managed. It also
 * checks that status reports the connection and writes a stat log containing the table flag.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

	@Test
	public void startManagesEverySectorAndStatusWritesItsFile() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		Typist console = new Typist(new Console(node, null));

		console.type("start");

		assertTrue(node.isConnectedToSwarm());
		SectorTable table = node.getSwarm().getSectorTable();
		assertEquals(27, table.size());
		for (int i = 1; i <= table.size(); i++)
			assertEquals(SectorState.MANAGED, table.getState(i));

		assertTrue(console.type("status").contains("Connected to Swarm: true"));
		// The status file is found by its name ending in the node's id followed by -stat.log, and
		// exactly one must exist.
		File[] logs = new File("nodes/log").listFiles((dir, name) -> name.endsWith("-" + node.getId() + "-stat.log"));
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).contains("Got Sector Table: true"));
	}
}
