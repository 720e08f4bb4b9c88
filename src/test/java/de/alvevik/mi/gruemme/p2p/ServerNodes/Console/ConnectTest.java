/*
 * Checks the whole connect sequence against one scripted contact: the join (101), a 112, the file
 * (120) and the table (130), in that order. The contact's table and a Latin-1 file are scripted
 * before the command so that the node's copies can be compared afterwards.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

public class ConnectTest {

	@Test
	public void connectJoinsTheContactsSwarmAndTakesItsFileAndTable() throws Exception {
		LocalNodeExtention node = new LocalNodeExtention();
		Typist console = new Typist(new Console(node, null));
		Peer contact = new Peer("10000001");
		contact.servesAJoiner();
		// the contact's table has sector 27 OUTDATED with another member, which stays its only one
		String[] table = Peer.table();
		table[52] = "27@OUTDATED:5";
		table[53] = "10000009\r\n";
		contact.answer(130, 131, table);
		// a Latin-1 sectorization file, which the node passes on byte for byte
		String[] file = Files.readAllLines(Path.of("nodes/default.bsp.xml")).toArray(new String[0]);
		// Only the first line changes; it adds a ü, which is encoded differently in Latin-1 and
		// UTF-8, so any re-encoding would show in the final comparison.
		file[0] = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><!-- Sektoren f\u00fcr das Spiel -->";
		contact.answer(120, 121, file);

		console.type("connect 127.0.0.1 " + contact.swarm.getLocalPort());

		assertEquals(node.toString(), contact.request(101).get(1));
		assertEquals(node.toString(), contact.request(112).get(1));
		contact.request(120);
		contact.request(130);
		assertTrue(node.isConnectedToSwarm());
		assertTrue(console.type("listswarm").contains(contact.line()));
		assertTrue(new File("nodes/" + node.getId() + "/map.bsp.xml").isFile());
		SectorTable sectors = node.getSwarm().getSectorTable();
		// Sectors 1 to 26 take the contact as their only member, while 27 keeps the member from
		// the scripted table.
		for (int i = 1; i < 27; i++) {
			assertEquals(SectorState.OUTDATED, sectors.getState(i));
			assertEquals(Set.of(contact.id), sectors.getSector(i));
		}
		assertEquals(SectorState.OUTDATED, sectors.getState(27));
		assertEquals(Set.of("10000009"), sectors.getSector(27));
		// The node serves the file back over 120 with identical lines; subList skips the answer's
		// header line.
		assertEquals(Arrays.asList(file), Peer.ask(node.getSwarmPort(), 120).subList(1, file.length + 1));
	}
}
