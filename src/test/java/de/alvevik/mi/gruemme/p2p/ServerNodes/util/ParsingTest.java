/*
 * Checks the Parsing helpers on node lines, sector table lines, semicolon sector lists and id
 * ranges, including which malformed inputs give null, are skipped or throw.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.alvevik.mi.gruemme.p2p.ServerNodes.RemoteNode;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.STSmallEntry;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;

import java.util.Set;

import org.junit.Test;

public class ParsingTest {

	@Test
	public void nodeLinesSplitAtTheLastSeparators() {
		// The id ends at '@' and the ports follow the last ':' and '/', so the colons of an IPv6
		// address stay in the address.
		RemoteNode node = Parsing.parseNode("12345678@0:0:0:0:0:0:0:1:28001/29001");
		assertEquals("12345678", node.getId());
		assertEquals("0:0:0:0:0:0:0:1", node.getAddr());
		assertEquals(28001, node.getSwarmPort());
		assertEquals(29001, node.getDataPort());
		assertNull(Parsing.parseNode("12345678@127.0.0.1:28001"));
		assertNull(Parsing.parseNode("127.0.0.1:28001/29001"));
		// "bad" is skipped and both valid lines carry id 1, leaving a single node.
		assertEquals(1, Parsing.parseNodes(new String[] { "1@h:1/2", "bad", "1@g:3/4" }).size());
	}

	@Test
	public void sectorTableLinesNameAKnownState() {
		// Spaces around the line are trimmed, but the state name must be upper case and the time
		// is required.
		STSmallEntry entry = Parsing.parseSTSmallEntry(" 27@OUTDATED:5 ");
		assertEquals(27, entry.getSector());
		assertEquals(SectorState.OUTDATED, entry.getState());
		assertEquals(5, entry.getTime());
		assertNull(Parsing.parseSTSmallEntry("27@outdated:5"));
		assertNull(Parsing.parseSTSmallEntry("27@OUTDATED"));
	}

	@Test
	public void sectorListsAreNumbersBetweenSemicolons() {
		assertArrayEquals(new int[] { 3, 7, 12 }, Parsing.parseSectorsFromData("3; 7;12\r"));
		// An empty field between semicolons throws instead of being skipped.
		assertThrows(NumberFormatException.class, () -> Parsing.parseSectorsFromData("3;;7"));
		// A range from 1 to 5 over three ids still yields only "b" and "c".
		assertEquals(Set.of("b", "c"), Parsing.parseNodeIds(new String[] { "a", "b", "c" }, 1, 5));
	}
}
