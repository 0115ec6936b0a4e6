/*
 * Exercises the matrix machine through Start, runFor, getPlane and getStatistics. Each test builds
 * a direction sequence that begins with Direction.die, starts the machine on it, runs it for a
 * number of chips or steps, and then checks plane cells or statistics. Several helpers are static
 * so that the multi-source tests can reuse the same checks on another TheMachine.
 */
package logic;

import static logic.Direction.East;
import static logic.Direction.North;
import static logic.Direction.South;
import static logic.Direction.West;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

public class MatrixMachineTest {

	/**
	 * Puts Direction.die first and the given arrows after it, so sequence(East) yields [die,
	 * East].
	 */
	public static ArrayList<Direction> sequence(Direction... arrows) {
		ArrayList<Direction> seq = new ArrayList<Direction>();
		seq.add(Direction.die);
		seq.addAll(Arrays.asList(arrows));
		return seq;
	}

	static int chips(TheMachine m) {
		return m.getStatistics().get("touchedRotors");
	}

	/** runFor on three new machines: with a chip limit, a step limit, and both. */
	static void assertRunForLimits(TheMachine chips, TheMachine steps, TheMachine both) throws Exception {
		// All three machines start on the same sequence, so once both has also reached 100 chips,
		// its step count must equal that of chips.
		for (TheMachine m : new TheMachine[] { chips, steps, both })
			m.Start(sequence(West, South, North, East));
		// A zero limit is passed for the limit being ignored here: 100 chips with no step cap,
		// then 777 steps with no chip cap.
		chips.runFor(100, 0);
		assertEquals(100, chips(chips));
		steps.runFor(0, 777);
		assertEquals(777, steps.getStepsMade());
		// With both limits set, the lower one stops the run, here 50 steps before 100 chips. The
		// next call raises the step cap, so the chip count, a running total, stops it at 100.
		both.runFor(100, 50);
		assertEquals(50, both.getStepsMade());
		both.runFor(100, 100000);
		assertEquals(100, chips(both));
		assertEquals(chips.getStepsMade(), both.getStepsMade());
	}

	@Test
	public void runForStopsAtTheChipOrStepLimit() throws Exception {
		assertRunForLimits(new MatrixMachine(), new MatrixMachine(), new MatrixMachine());
	}

	@Test
	public void everyStepTurnsItsRotorOnThroughOneToNMinusOne() throws Exception {
		MatrixMachine m = new MatrixMachine();
		m.Start(sequence(West, South, North, East));
		// Follows the rotor under the walker, starting at centre cell 512, and re-reads the
		// position from PosX and PosY after each step.
		int x = 512, y = 512;
		for (int step = 0; step < 300; step++) {
			int before = m.getPlane()[y][x];
			m.runFor(0, 1);
			int after = m.getPlane()[y][x];
			// With five arrows, rotor values run 1..4: an empty cell (0) or a 4 becomes 1, and any
			// other value goes up by one, so 2 becomes 3.
			assertEquals(before == 0 || before == 4 ? 1 : before + 1, after);
			Hashtable<String, Integer> s = m.getStatistics();
			x = s.get("PosX");
			y = s.get("PosY");
		}
		assertTrue(chips(m) > 10);
	}

	/** The cells left of, on and right of (x, y) after three chips of [die, East, West]. */
	static byte[] threeChips(TheMachine m, int x, int y) throws Exception {
		m.Start(sequence(East, West));
		m.runFor(3, 0);
		byte[] row = m.getPlane()[y];
		// Reads the row at y, so x must be at least 1 and below the row length minus one.
		return new byte[] { row[x - 1], row[x], row[x + 1] };
	}

	@Test
	public void settledRotorTakesTheValueOfTheMode() throws Exception {
		ArrayList<Direction> seq = sequence(East, West);
		// The default mode gives 1 to every settled rotor.
		assertArrayEquals(new byte[] { 1, 1, 1 }, threeChips(new MatrixMachine(), 512, 512));
		// static: the digit of the column, 511 % 3 = 1, 512 % 3 = 2, 513 % 3 = 0
		assertArrayEquals(new byte[] { 1, 1, 2 }, threeChips(new MatrixMachine(seq, new byte[] { 2, 1, 1 }, false), 512, 512));
		// dynamic: the digits in turn
		assertArrayEquals(new byte[] { 1, 2, 2 }, threeChips(new MatrixMachine(seq, new byte[] { 2, 1 }, true), 512, 512));
		// random: a value of 1..n-1, not always the same
		Set<Byte> values = new HashSet<Byte>();
		// Twelve new random machines each settle one chip at the centre. More than one distinct
		// value shows that the choice varies, and every value must lie in 1..4 for the four-arrow
		// sequence.
		for (int i = 0; i < 12; i++) {
			MatrixMachine random = new MatrixMachine(sequence(West, South, North, East));
			random.Start(sequence(West, South, North, East));
			random.runFor(1, 0);
			values.add(random.getPlane()[512][512]);
		}
		assertTrue(values.size() > 1);
		assertTrue(Collections.min(values) >= 1 && Collections.max(values) <= 4);
	}

	@Test
	public void walkReachingTheLastColumnGrowsThePlaneAndKeepsItCentred() throws Exception {
		// each chip of [die, East] settles one cell further east; the 512th on column 1023
		MatrixMachine m = new MatrixMachine();
		m.Start(sequence(East));
		m.runFor(511, 0);
		assertEquals(1024, m.getPlane().length);
		// The chip limit counts the total, so this call stops at chip 512, which settles on column
		// 1023, the last of 1024. The plane then doubles to 2048 with the old cells shifted by
		// 512, which moves the start from 512 to 1024.
		m.runFor(512, 0);
		assertEquals(2048, m.getPlane().length);
		Hashtable<String, Integer> s = m.getStatistics();
		assertEquals(1024, (int) s.get("startPosX"));
		assertEquals(0, (int) s.get("West"));
		assertEquals(511, (int) s.get("East"));
		// The 512 settled cells, once at columns 512..1023, now lie at 1024..1535 of row 1024.
		for (int x = 1024; x < 1024 + 512; x++)
			assertEquals(1, m.getPlane()[1024][x]);
		// A total of 1100 chips reaches 1099 cells east of the start.
		m.runFor(1100, 0);
		assertEquals(1099, (int) m.getStatistics().get("East"));
	}

	@Test
	public void randomAndStaticRotorsGrowWithThePlane() throws Exception {
		ArrayList<Direction> seq = sequence(East);
		MatrixMachine random = new MatrixMachine(seq);
		MatrixMachine statics = new MatrixMachine(seq, new byte[] { 1, 1 }, false);
		// Both modes must keep going past the first growth: 1500 chips reach 1499 cells east of
		// the start, beyond column 1023.
		for (MatrixMachine m : new MatrixMachine[] { random, statics }) {
			m.Start(seq);
			m.runFor(1500, 0);
			assertEquals(1500, chips(m));
			assertEquals(1499, (int) m.getStatistics().get("East"));
		}
	}

	/** Three chips of [die, East] fill the start and the two cells east of it. */
	static void assertThreeCellsEastOfTheStart(TheMachine m) throws Exception {
		m.Start(sequence(East));
		m.runFor(3, 0);
		Hashtable<String, Integer> s = m.getStatistics();
		// The cells sit at offsets 0, 1 and 2 east. Inradius is 0 because the start is itself a
		// border cell, and outradius is 2, the far cell.
		assertEquals(3, (int) s.get("touchedRotors"));
		assertEquals(0, (int) s.get("West"));
		assertEquals(2, (int) s.get("East"));
		assertEquals(0, (int) s.get("North"));
		assertEquals(0, (int) s.get("South"));
		assertEquals(2, (int) s.get("MaxDistance"));
		assertEquals(0.0, m.getInradius(), 0);
		assertEquals(2.0, m.getOutradius(), 0);
	}

	@Test
	public void statisticsMeasureTheVisitedCells() throws Exception {
		assertThreeCellsEastOfTheStart(new MatrixMachine());

		// a full 5 x 5 block: only its ring is border, the nearest at distance 2
		MatrixMachine block = new MatrixMachine();
		block.Start(sequence(East));
		// Fills the block directly without running chips. getStatistics is called before the
		// radius getters, which then report on this block.
		for (int y = 510; y <= 514; y++)
			for (int x = 510; x <= 514; x++)
				block.getPlane()[y][x] = 1;
		block.getStatistics();
		assertEquals(2.0, block.getInradius(), 0);
		// The farthest ring cell is a corner at offset (2, 2), at distance sqrt(2*2 + 2*2) =
		// sqrt(8).
		assertEquals(Math.sqrt(8), block.getOutradius(), 1e-9);
	}
}
