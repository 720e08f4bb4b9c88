/*
 * Checks that the default grid file gives 27 sectors, each bordering every other sector at most
 * one step away on each axis. It also checks that loading a file of an unknown type keeps the
 * swarm's earlier file and sector table.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Sectorizer.AscendingCube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Swarm;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class AscendingCubeSectorizierTest {

	@Test
	public void everySectorOfTheDefaultGridBordersTheSectorsAroundIt() {
		AscendingCubeSectorizier grid = new AscendingCubeSectorizier(new File("nodes/default.bsp.xml"));
		assertEquals(27, grid.getSectorAmount());
		for (int sector = 1; sector <= 27; sector++) {
			// Numbering runs x fastest, then y, then z: sector 14 gives (1,1,1), the centre, with
			// all 26 others as neighbours; corner sector 1 gives (0,0,0) and has 7.
			int x = (sector - 1) % 3, y = (sector - 1) / 3 % 3, z = (sector - 1) / 9;
			Set<Integer> expected = new TreeSet<>();
			for (int other = 1; other <= 27; other++) {
				int ox = (other - 1) % 3, oy = (other - 1) / 3 % 3, oz = (other - 1) / 9;
				if (other != sector && Math.abs(ox - x) <= 1 && Math.abs(oy - y) <= 1 && Math.abs(oz - z) <= 1)
					expected.add(other);
			}
			assertEquals("neighbours of " + sector, expected, grid.getNeigbors(sector));
		}
	}

	@Test
	public void aFileOfAnUnknownTypeLeavesTheSectorizationInUse() throws Exception {
		File grid = new File("nodes/default.bsp.xml");
		File other = File.createTempFile("other", ".bsp.xml");
		other.deleteOnExit();
		// Replacing "ascending cube" with "hexagon" gives an otherwise valid file of a type not
		// handled.
		Files.writeString(other.toPath(), Files.readString(grid.toPath()).replace("ascending cube", "hexagon"));
		Swarm swarm = new Swarm(null, null);
		swarm.setSectorizationFile(grid);
		SectorTable table = swarm.getSectorTable();

		swarm.setSectorizationFile(other);
		assertEquals(grid, swarm.getSectorizationFile());
		// assertSame requires the very same table object, not a rebuilt equal one.
		assertSame(table, swarm.getSectorTable());
	}
}
