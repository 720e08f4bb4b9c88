/*
 * Starts a node, joins sector 14 and adds two peers to it, then runs one profiler round in which
 * only one of the peers answers the ping. The round's log line is read back and its fields are
 * checked.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Net;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ProfilerTest {

	@Test
	public void aRoundPingsTheMembersOfActiveClustersAndIsLogged() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		Typist console = new Typist(new Console(node, null));
		console.type("start");
		console.type("connecttocluster 14");
		eventually(() -> node.getSwarm().getSectorTable().getState(14) == SectorState.ACTIVE);
		Peer answering = new Peer("60000001");
		Peer silent = new Peer("60000002");
		for (Peer member : new Peer[] { answering, silent }) {
			Peer.ask(node.getSwarmPort(), 101, member.line());
			assertEquals(204, Code.getCode(Peer.ask(node.getSwarmPort(), 201, member.id, "14").get(0)));
		}

		console.type("profiler start");
		String[] ping = answering.receive();
		assertEquals(320, Code.getCode(ping[0]));
		assertEquals("1", ping[2]);
		// The reply port is the part of the ping's address line after its last colon.
		int port = Integer.parseInt(ping[1].substring(ping[1].lastIndexOf(':') + 1));
		Net.sendDatagram(321, new String[] { answering.id, ping[2], "pong" }, "127.0.0.1", port);

		// Exactly one log file whose name ends in the node's id is expected.
		File[] logs = new File("nodes/log").listFiles((dir, name) -> name.endsWith("-" + node.getId() + ".log"));
		assertEquals(1, logs.length);
		// Waits until the log holds two lines; the round under test is the second one.
		eventually(() -> lines(logs[0]).size() == 2);
		console.type("profiler stop");
		String[] round = lines(logs[0]).get(1).split(",");
		// period, swarm size, clusters, clusters connected, connected nodes, avg, max, min, values
		assertEquals(List.of("15000", "3", "27", "1", "2"), List.of(round).subList(0, 5));
		// One of the two value fields is -1 for the silent peer and the other is the measured
		// time, in either order. So avg, max and min all equal that single measurement, and the
		// two values sum to measured - 1.
		long measured = Long.parseLong(round[8]) == -1 ? Long.parseLong(round[9]) : Long.parseLong(round[8]);
		assertTrue(measured > 0);
		assertEquals(List.of(round[5], round[6], round[7]), List.of("" + measured, "" + measured, "" + measured));
		assertEquals(-1, Long.parseLong(round[8]) + Long.parseLong(round[9]) - measured);
	}

	private static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
