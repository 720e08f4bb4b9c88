/*
 * Joins one node, through its console, to a swarm served by two Peers, then runs connecttocluster
 * and leavecluster with a separate sector in each test so that the tests can share the node. Each
 * test scripts the peers' answers with answer before typing the command. It then checks which
 * requests the node sent and the sector's state and members in the table.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import static de.alvevik.mi.gruemme.p2p.ServerNodes.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorker;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Application.ApplicationWorkerTask;
import de.alvevik.mi.gruemme.p2p.ServerNodes.LocalNodeExtention;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Peer;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorState;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** connecttocluster and leavecluster on a node that joined the swarm of a contact and one other node. */
public class ClusterTest {
	private static LocalNodeExtention node;
	private static Typist console;
	private static SectorTable table;
	private static Peer contact;
	private static Peer other;

	@BeforeClass
	public static void joinSwarm() throws Exception {
		node = new LocalNodeExtention();
		console = new Typist(new Console(node, null));
		contact = new Peer("40000001");
		other = new Peer("40000002");
		contact.servesAJoiner(other.line());
		console.type("connect 127.0.0.1 " + contact.swarm.getLocalPort());
		table = node.getSwarm().getSectorTable();
	}

	/**
	 * Polls, because the cluster commands finish on other threads after type returns.
	 */
	private static void waitForState(int sector, SectorState state) {
		eventually(() -> table.getState(sector) == state);
	}

	@Test
	public void connectToClusterTakesThePassOrTheListOfItsMember() throws Exception {
		// For sector 1, a 202 answer to the 201 leaves the node active with no members. For sector
		// 2, a 204 naming the other peer makes both peers members once the 205 and 208 have been
		// seen.
		contact.answer(201, 202, "1");
		console.type("connecttocluster 1");
		contact.request(201, node.getId(), "1");
		waitForState(1, SectorState.ACTIVE);
		assertEquals(Set.of(), table.getSector(1));

		contact.answer(201, 204, "2", "7", "1", other.id);
		console.type("connecttocluster 2");
		other.request(205, node.getId(), "2");
		contact.request(208, node.getId(), "2");
		waitForState(2, SectorState.ACTIVE);
		assertEquals(Set.of(contact.id, other.id), table.getSector(2));
	}

	@Test
	public void anActiveClusterWithoutMembersIsManagedAndTakenBackWithoutExchange() throws Exception {
		contact.answer(201, 202, "3");
		console.type("connecttocluster 3");
		contact.request(201, node.getId(), "3");
		waitForState(3, SectorState.ACTIVE);

		// Leaving a memberless active cluster only turns it managed, and taking it back sends
		// neither a 210 nor a 201 to the contact.
		console.type("leavecluster 3");
		waitForState(3, SectorState.MANAGED);
		console.type("connecttocluster 3");
		waitForState(3, SectorState.ACTIVE);
		assertFalse(contact.got(210, node.getId(), "3") || contact.got(201, node.getId(), "3"));
	}

	@Test
	public void aTaskSetBeforeTheWorkerWaitsIsCarriedOut() throws Exception {
		contact.answer(201, 202, "6");
		ApplicationWorker worker = new ApplicationWorker(node, 6);
		// holding the worker's monitor keeps it from waiting once its enter is done
		synchronized (worker) {
			// Both tasks are set while the worker is blocked on this monitor, so DISCONNECT is
			// already pending when the worker could next wait; sector 6 must still end up managed.
			worker.setTask(ApplicationWorkerTask.CONNECT);
			eventually(() -> table.getState(6) == SectorState.ACTIVE && worker.getState() == Thread.State.BLOCKED);
			worker.setTask(ApplicationWorkerTask.DISCONNECT);
		}
		waitForState(6, SectorState.MANAGED);
	}

	@Test
	public void leaveClusterAsksAMemberAndTellsTheOthers() throws Exception {
		contact.answer(201, 204, "4", "7", "1", other.id);
		console.type("connecttocluster 4");
		contact.request(208, node.getId(), "4");
		waitForState(4, SectorState.ACTIVE);
		contact.answer(210, 211, "4");
		other.answer(210, 211, "4");

		console.type("leavecluster 4");
		waitForState(4, SectorState.OUTDATED);
		// the member that allowed the leave gets 214, the other one 213
		Peer allowing = other.got(210, node.getId(), "4") ? other : contact;
		Peer told = allowing == other ? contact : other;
		allowing.request(214, node.getId(), "4");
		told.request(213, node.getId(), "4");
		// The member that allowed the leave must receive only the 214 and not a 213 as well.
		assertFalse(allowing.got(213, node.getId(), "4"));
	}

	@Test
	public void theOnlyMemberLetsANodeEnterAndLeavesAtOnce() throws Exception {
		contact.answer(201, 202, "7");
		console.type("connecttocluster 7");
		waitForState(7, SectorState.ACTIVE);
		// no other member to be told, so no 208 follows that would release a leave lock
		assertEquals(Code.getHeader(204), Peer.ask(node.getSwarmPort(), 201, other.id, "7").get(0));
		other.answer(210, 211, "7");

		console.type("leavecluster 7");
		waitForState(7, SectorState.OUTDATED);
	}

	@Test
	public void aDeniedLeaveKeepsTheClusterActive() throws Exception {
		contact.answer(201, 204, "5", "7", "0");
		console.type("connecttocluster 5");
		waitForState(5, SectorState.ACTIVE);
		contact.answer(210, 212, "5");

		console.type("leavecluster 5");
		// A 212 answer denies the leave; after a short wait the sector is still active with the
		// contact as its only member.
		contact.request(210, node.getId(), "5");
		Thread.sleep(200);
		assertEquals(SectorState.ACTIVE, table.getState(5));
		assertEquals(Set.of(contact.id), table.getSector(5));
	}
}
