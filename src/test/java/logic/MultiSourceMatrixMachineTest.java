/*
 * Runs the shared MatrixMachineTest checks against the multi-source machine, whose walkers start
 * from sources that are added as x, y pairs and then normalised. Further tests show how the
 * sequential and simultaneous modes pass the turn between sources. They also check where
 * normalisation puts the start and that a growing plane keeps sources and settled cells centred.
 */
package logic;

import static logic.Direction.East;
import static logic.Direction.North;
import static logic.Direction.South;
import static logic.Direction.West;
import static logic.MatrixMachineTest.assertRunForLimits;
import static logic.MatrixMachineTest.assertThreeCellsEastOfTheStart;
import static logic.MatrixMachineTest.chips;
import static logic.MatrixMachineTest.sequence;
import static logic.MatrixMachineTest.threeChips;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

public class MultiSourceMatrixMachineTest {

	/**
	 * Takes a flat list of x, y pairs, so an odd count would read past the end. normalizeSources
	 * also runs when no pairs are given.
	 */
	static MultiSourceMatrixMachine withSources(MultiSourceMatrixMachine m, int... xy) {
		for (int i = 0; i < xy.length; i += 2)
			m.addSource(xy[i], xy[i + 1]);
		m.normalizeSources();
		return m;
	}

	@Test
	public void runForStopsAtTheChipOrStepLimit() throws Exception {
		// Each machine gets two sources 200 apart on x.
		assertRunForLimits(withSources(new MultiSourceMatrixMachine(false), 900, 1000, 1100, 1000),
				withSources(new MultiSourceMatrixMachine(false), 900, 1000, 1100, 1000),
				withSources(new MultiSourceMatrixMachine(false), 900, 1000, 1100, 1000));
	}

	@Test
	public void sequentialSourceKeepsTheTurnUntilItsChipSettlesSimultaneousPassesItEachStep() throws Exception {
		// The two sources are 100 apart on both axes, so their walks cannot meet within these few
		// steps.
		MultiSourceMatrixMachine sequential = withSources(new MultiSourceMatrixMachine(false), 100, 100, 200, 200);
		MultiSourceMatrixMachine simultaneous = withSources(new MultiSourceMatrixMachine(true), 100, 100, 200, 200);
		for (MultiSourceMatrixMachine m : new MultiSourceMatrixMachine[] { sequential, simultaneous }) {
			m.Start(sequence(East));
			m.runFor(0, 4);
		}
		// sequential: A settles, B settles, A moves east and settles
		assertEquals(3, chips(sequential));
		assertEquals(1, sequential.getPlane()[100][101]);
		assertEquals(0, sequential.getPlane()[200][201]);
		// simultaneous: A settles, A moves, B settles, B moves
		assertEquals(2, chips(simultaneous));
		assertEquals(0, simultaneous.getPlane()[100][101]);
		assertEquals(0, simultaneous.getPlane()[200][201]);
		// The two extra settled chips land at columns 101 and 201, the cells that A and B moved
		// into during the first four steps.
		simultaneous.runFor(0, 3);
		assertEquals(4, chips(simultaneous));
		assertEquals(1, simultaneous.getPlane()[100][101]);
		assertEquals(1, simultaneous.getPlane()[200][201]);
	}

	@Test
	public void settledRotorTakesTheValueOfTheMode() throws Exception {
		ArrayList<Direction> seq = sequence(East, West);
		// These are the same three modes as for the single machine, with one source at 512, 512.
		assertArrayEquals(new byte[] { 1, 1, 1 }, threeChips(withSources(new MultiSourceMatrixMachine(false), 512, 512), 512, 512));
		assertArrayEquals(new byte[] { 1, 1, 2 }, threeChips(withSources(new MultiSourceMatrixMachine(false, seq, new byte[] { 2, 1, 1 }, false), 512, 512), 512, 512));
		assertArrayEquals(new byte[] { 1, 2, 2 }, threeChips(withSources(new MultiSourceMatrixMachine(false, seq, new byte[] { 2, 1 }, true), 512, 512), 512, 512));
		Set<Byte> values = new HashSet<Byte>();
		for (int i = 0; i < 12; i++) {
			MultiSourceMatrixMachine random = withSources(new MultiSourceMatrixMachine(false, sequence(West, South, North, East)), 512, 512);
			random.Start(sequence(West, South, North, East));
			random.runFor(1, 0);
			values.add(random.getPlane()[512][512]);
		}
		assertTrue(values.size() > 1);
	}

	@Test
	public void normalizeSourcesCentresOnTheirBoundingBox() {
		// The sources span x 10..30 and y 0..40, so the centre of their bounding box is (20, 20).
		Hashtable<String, Integer> s = withSources(new MultiSourceMatrixMachine(false), 10, 40, 30, 0, 20, 20).getStatistics();
		assertEquals(20, (int) s.get("startPosX"));
		assertEquals(20, (int) s.get("startPosY"));
		// With no sources, the start falls at 1024.
		assertEquals(1024, (int) withSources(new MultiSourceMatrixMachine(false)).getStatistics().get("startPosX"));
	}

	@Test
	public void growingPlaneKeepsPictureSourcesAndStartRotorsCentred() throws Exception {
		ArrayList<Direction> seq = sequence(East);
		MultiSourceMatrixMachine plain = withSources(new MultiSourceMatrixMachine(false), 1000, 1000);
		MultiSourceMatrixMachine random = withSources(new MultiSourceMatrixMachine(false, seq), 1000, 1000);
		MultiSourceMatrixMachine statics = withSources(new MultiSourceMatrixMachine(false, seq, new byte[] { 1, 1 }, false), 1000, 1000);
		for (MultiSourceMatrixMachine m : new MultiSourceMatrixMachine[] { plain, random, statics }) {
			m.Start(seq);
			// the 1048th chip reaches column 2047 and the plane doubles
			m.runFor(1500, 0);
			assertEquals(4096, m.getPlane().length);
			Hashtable<String, Integer> s = m.getStatistics();
			// After doubling, the old cells sit 1024 further on, so source 1000 becomes 2024. The
			// start cell holds 1, and the cell west of it stays empty.
			assertEquals(2024, (int) s.get("startPosX"));
			assertEquals(0, (int) s.get("West"));
			assertEquals(1499, (int) s.get("East"));
			assertEquals(1, m.getPlane()[2024][2024]);
			assertEquals(0, m.getPlane()[2024][2023]);
		}
	}

	@Test
	public void statisticsMeasureFromTheCentre() throws Exception {
		// With a single source, the statistics must match the single machine's three-cell result.
		assertThreeCellsEastOfTheStart(withSources(new MultiSourceMatrixMachine(false), 1000, 1000));
	}
}
