/*
 * Checks console commands typed through a Typist on one node and console that all tests share:
 * setid before and after start, listing and showing clusters, the help text and argument errors,
 * and how the console's own loop ends.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleTest {
	private static LocalNodeExtention node;
	private static Console console;
	private static Typist typist;

	@BeforeClass
	public static void buildNode() throws Exception {
		node = new LocalNodeExtention();
		console = new Console(node, null);
		typist = new Typist(console);
	}

	@Test
	public void setIdChangesTheIdOnlyBeforeTheNodeIsInASwarm() {
		typist.type("setid 70000001");
		assertEquals("70000001", node.getId());
		// Once start has run, setid is ignored and the earlier id stays.
		typist.type("start");
		typist.type("setid 70000002");
		assertEquals("70000001", node.getId());
	}

	@Test
	public void listClustersAndShowClusterPrintTheTableAndOneSector() {
		node.getSwarm().getSectorTable().setOutdated(3, "70000009");

		String table = typist.type("listclusters");
		// The table prints one line per sector, 27 in all.
		assertEquals(27, table.lines().count());
		assertTrue(table.contains("3:\tOUTDATED\t"));
		String sector = typist.type("showcluster 3");
		assertTrue(sector.startsWith("3:\tOUTDATED\t"));
		assertTrue(sector.contains("\n70000009"));
		assertEquals("Argument has to be a number between 1 - 27.", typist.type("showcluster x").trim());
	}

	@Test
	public void helpListsEveryCommandAndEachNamesItself() {
		String help = typist.type("help");
		// Every key in the console's command map must appear followed by a tab, and its
		// description must appear too.
		for (Map.Entry<String, Command> command : console.commands.entrySet())
			assertTrue(help.contains(command.getKey() + "\t") && help.contains(command.getValue().description()));
		assertTrue(help.contains("showcluster <sector>"));
		assertFalse(help.contains("showsector"));
		assertEquals("profiler needs an argument", typist.type("profiler").trim());
		assertEquals("showcluster need an argument.", typist.type("showcluster").trim());
	}

	@Test
	public void exitEndsTheConsoleLoopWhileTheNodeRuns() throws Exception {
		// A console given "exit" ends its loop within the wait while the node's application thread
		// keeps running.
		Thread loop = new Thread(new Console(node, "exit"));
		loop.start();
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertTrue(node.getApplication().isAlive());
	}

	@Test
	public void withoutATerminalTheConsoleLoopEnds() throws Exception {
		// Given null, the loop ends on its own within the wait.
		Thread loop = new Thread(new Console(node, null));
		loop.start();
		loop.join(5000);
		assertFalse(loop.isAlive());
	}
}
