/*
 * Tests how a sector table entry for sector 5 merges what other nodes report about it. The entry
 * helper builds an entry with a given state, time and members, and each test calls update with
 * either a remote small entry or a bare time, both with a member set. The tests expect members to
 * be replaced only for certain pairs of local and remote state, and only when the remote time is
 * newer where time is compared. The local node's id is always dropped from the incoming set.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class STEntryTest {
	private static String local;

	@BeforeClass
	public static void buildNode() throws Exception {
		// The local id is fetched once, so tests can show that an incoming set containing it comes
		// out without it.
		local = new LocalNodeExtention().getId();
	}

	/**
	 * Every entry is for sector 5, so a remote entry for sector 6 addresses another sector.
	 */
	private static STEntry entry(SectorState state, long time, String... members) {
		STEntry entry = new STEntry(5);
		entry.setState(state);
		entry.setTime(time);
		for (String member : members)
			entry.add(member);
		return entry;
	}

	@Test
	public void aLeaveLockHoldsUntilItIsReleased() throws Exception {
		STEntry entry = entry(SectorState.ACTIVE, 1, "a");
		entry.leaveLock();
		// The lock must still hold after 50 ms, so it is not dropped on its own within that time.
		Thread.sleep(50);
		assertTrue(entry.isLeaveLocked());
		entry.leaveUnlock();
		assertFalse(entry.isLeaveLocked());
	}

	@Test
	public void anOutdatedRemoteEntryReplacesTheMembersOnlyWhenNewer() {
		STEntry entry = entry(SectorState.OUTDATED, 10, "a");
		// An equal time of 10 is not newer, so update returns false and the members stay {"a"}.
		assertFalse(entry.update(new STSmallEntry(5, 10, SectorState.OUTDATED), Set.of("b")));
		assertEquals(Set.of("a"), entry.getCluster());

		// Time 11 is newer: the members become {"b"} without the local id, and the entry takes
		// time 11.
		assertTrue(entry.update(new STSmallEntry(5, 11, SectorState.OUTDATED), Set.of("b", local)));
		assertEquals(Set.of("b"), entry.getCluster());
		assertEquals(11, entry.getTime());
	}

	@Test
	public void aManagedOrActiveRemoteEntryReplacesTheMembersAndLeavesThemOutdated() {
		// A local time of Long.MAX_VALUE against a remote time of 1 shows that time is not
		// compared here.
		STEntry entry = entry(SectorState.MANAGED, Long.MAX_VALUE, "a");
		assertTrue(entry.update(new STSmallEntry(5, 1, SectorState.ACTIVE), Set.of("b")));
		assertEquals(Set.of("b"), entry.getCluster());
		assertEquals(SectorState.OUTDATED, entry.getState());
	}

	@Test
	public void anActiveEntryAnInvalidRemoteOneAndAnotherSectorChangeNothing() {
		STEntry active = entry(SectorState.ACTIVE, 1, "a");
		assertFalse(active.update(new STSmallEntry(5, 2, SectorState.MANAGED), Set.of("b")));
		STEntry outdated = entry(SectorState.OUTDATED, 1, "a");
		// The remote state is INVALID, and the next line names sector 6, so neither update
		// applies.
		assertFalse(outdated.update(new STSmallEntry(5, 2, SectorState.INVALID), Set.of("b")));
		assertFalse(outdated.update(new STSmallEntry(6, 2, SectorState.MANAGED), Set.of("b")));
		assertEquals(Set.of("a"), active.getCluster());
		assertEquals(Set.of("a"), outdated.getCluster());
		assertEquals(SectorState.ACTIVE, active.getState());
	}

	@Test
	public void aTimedUpdateAppliesToOutdatedOrInvalidEntriesWhenNewer() {
		STEntry invalid = entry(SectorState.INVALID, 1);
		// Time 2 beats time 1, so the INVALID entry takes {"b"}, leaves out the local id, and
		// turns OUTDATED.
		invalid.update(2, Set.of("b", local));
		assertEquals(Set.of("b"), invalid.getCluster());
		assertEquals(SectorState.OUTDATED, invalid.getState());

		// The same time 2 is not newer, so {"c"} is ignored; a MANAGED entry ignores a timed
		// update at all.
		invalid.update(2, Set.of("c"));
		STEntry managed = entry(SectorState.MANAGED, 1, "a");
		managed.update(2, Set.of("c"));
		assertEquals(Set.of("b"), invalid.getCluster());
		assertEquals(Set.of("a"), managed.getCluster());
	}
}
