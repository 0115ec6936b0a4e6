/*
 * Opens the main window before each test and closes every frame and dialog after it, driving the
 * window through Gui as a user would. Results are checked in the statistics pane and in snapshots
 * of the display. Where a walk's outcome matters, a MatrixMachine or MultiSourceMatrixMachine is
 * run directly with the same sequence, rotors or sources and chip count, and the Width and Height
 * lines it yields must appear in the pane.
 */
package gui;

import static logic.Direction.East;
import static logic.Direction.North;
import static logic.Direction.NorthEast;
import static logic.Direction.South;
import static logic.Direction.SouthWest;
import static logic.Direction.West;
import static logic.MatrixMachineTest.sequence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import logic.MatrixMachine;
import logic.MultiSourceMatrixMachine;
import logic.TheMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each job of the window that TheApplet.main builds.
 */
public class WindowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JFrame frame;

	@Before
	public void open() throws Exception {
		frame = Gui.openMain();
	}

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	/** The lines of the statistics pane that give the size of a reference walk. */
	static String size(TheMachine m) {
		Hashtable<String, Integer> s = m.getStatistics();
		return "Width: " + (s.get("West") + s.get("East") + 1) + "\nHeight: "
				+ (s.get("North") + s.get("South") + 1);
	}

	/**
	 * Gui.arrowName cuts the direction from each icon's file name, so .../arrowNE.gif gives NE.
	 */
	private List<String> stripNames() {
		List<String> names = new ArrayList<String>();
		for (JButton b : Gui.strip(frame))
			names.add(Gui.arrowName(b));
		return names;
	}

	/**
	 * A set, so order and repeated colours are lost; the tests compare palettes only.
	 */
	private Set<Color> arrowColors() {
		Set<Color> colors = new HashSet<Color>();
		for (JButton b : Gui.strip(frame))
			colors.add(b.getBackground());
		return colors;
	}

	/**
	 * Tests expect the centre to be painted in an arrow colour after a walk and black after Clear.
	 */
	private Color middleOfDisplay() throws Exception {
		DrawingSpace d = Gui.display(frame);
		return new Color(Gui.snapshot(d).getRGB(d.getWidth() / 2, d.getHeight() / 2));
	}

	@Test
	public void startOpensTheWindow() throws Exception {
		// The display gets its size only when the scroll pane fits it to a resized viewport, so
		// the test waits for that first.
		Gui.waitFor("the display to be fitted", new Gui.Condition() {
			public boolean holds() {
				return Gui.display(frame).getWidth() > 100;
			}
		});
		assertEquals(Gui.NAME, frame.getTitle());
		assertEquals(Arrays.asList("W", "S", "N", "E"), stripNames());
		assertTrue(Gui.button(frame, "Go!").isShowing());
		assertTrue(Gui.all(frame, JTextPane.class).get(0).isShowing());
		assertTrue(Gui.display(frame).isShowing());
	}

	@Test
	public void goRunsTheWalkAndGoAgainContinuesIt() throws Exception {
		Gui.walk(frame, 2000);
		assertTrue(Gui.stats(frame).contains("Number of chips: 2000\n"));
		assertTrue(arrowColors().contains(middleOfDisplay()));

		Gui.click(Gui.direction(frame, "NE"));
		// Stop after counts all chips, not only the added ones: the reference continues with the
		// longer sequence until 3000 in total.
		Gui.walk(frame, 3000);
		MatrixMachine m = new MatrixMachine();
		m.Start(sequence(West, South, North, East));
		m.runFor(2000, 0);
		m.continueWalk(sequence(West, South, North, East, NorthEast));
		m.runFor(3000, 0);
		assertTrue(Gui.stats(frame).contains("Number of chips: 3000\n"));
		assertTrue(Gui.stats(frame).contains(size(m)));
	}

	@Test
	public void stopEndsTheWalk() throws Exception {
		Gui.click(Gui.button(frame, "Go!"));
		assertTrue(Gui.button(frame, "Stop").isEnabled());
		// Without Stop after, the walk runs until Stop; the sleep lets it make some progress.
		Thread.sleep(200);
		Gui.click(Gui.button(frame, "Stop"));
		Gui.waitIdle(frame);
		assertTrue(Gui.button(frame, "Clear").isEnabled());
		String stats = Gui.stats(frame);
		// Statistics that stay unchanged after 300 ms show that no walk kept running behind the
		// enabled buttons.
		Thread.sleep(300);
		assertEquals(stats, Gui.stats(frame));
	}

	@Test
	public void clearStartsOver() throws Exception {
		Gui.walk(frame, 500);
		Gui.click(Gui.button(frame, "Clear"));
		assertTrue(Gui.stats(frame).contains("Number of chips: 0\n"));
		// A cleared display is filled with colour 0, the background, which is black here.
		assertEquals(Color.black, middleOfDisplay());
		Gui.walk(frame, 100);
		assertTrue(Gui.stats(frame).contains("Number of chips: 100\n"));
	}

	@Test
	public void directionButtonsAndBackspaceChangeTheSequence() throws Exception {
		Gui.click(Gui.direction(frame, "NE"));
		assertEquals(Arrays.asList("W", "S", "N", "E", "NE"), stripNames());
		Gui.click(Gui.button(frame, "Backspace"));
		assertEquals(Arrays.asList("W", "S", "N", "E"), stripNames());
		// The reference below uses the same five-arrow sequence W, S, N, E, SW.
		Gui.click(Gui.direction(frame, "SW"));

		Gui.walk(frame, 300);
		MatrixMachine m = new MatrixMachine();
		m.Start(sequence(West, South, North, East, SouthWest));
		m.runFor(300, 0);
		assertTrue(Gui.stats(frame).contains(size(m)));
	}

	@Test
	public void arrowColorIsShownAndRememberedAsUserCombination() throws Exception {
		Gui.walk(frame, 300);
		JButton first = Gui.strip(frame).get(0);
		Gui.clickLater(first);
		Gui.pickColor("Pick a color for this arrow", Color.red);
		// The chosen colour shows on the arrow at once and, as the scan shows, somewhere on the
		// display.
		assertEquals(Color.red, first.getBackground());
		BufferedImage shot = Gui.snapshot(Gui.display(frame));
		boolean redShown = false;
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				redShown |= shot.getRGB(x, y) == Color.red.getRGB();
		assertTrue(redShown);

		Set<Color> palette = arrowColors();
		Gui.walk(frame, 400);
		final JComboBox combo = Gui.all(frame, JComboBox.class).get(0);
		// After the next walk the combo holds the 12 built-in combinations plus the user one at
		// index 12.
		assertEquals(13, combo.getItemCount());
		// The renderer reads the value as the combination index; a fresh JList only gives it
		// colours.
		JLabel entry = (JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), 12, 12, false, false);
		assertEquals("User 1", entry.getText());
		// Switching away and back must restore the whole palette, the red first arrow included.
		select(combo, 1);
		select(combo, 12);
		assertEquals(palette, arrowColors());
		assertEquals(Color.red, first.getBackground());
	}

	private void select(final JComboBox combo, final int index) throws Exception {
		Gui.edt(new Runnable() {
			public void run() {
				combo.setSelectedIndex(index);
			}
		});
	}

	@Test
	public void colorCombinationColorsArrowsAndDisplay() throws Exception {
		JComboBox combo = Gui.all(frame, JComboBox.class).get(0);
		assertEquals(12, combo.getItemCount());
		JLabel entry = (JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), 1, 1, false, false);
		assertEquals("red & blue", entry.getText());
		// The icon draws one 10-pixel swatch per colour with 2-pixel gaps, which stay black in a
		// fresh TYPE_INT_RGB image, so row 0 shows the four colours plus black.
		BufferedImage swatches = new BufferedImage(entry.getIcon().getIconWidth(), entry.getIcon().getIconHeight(), BufferedImage.TYPE_INT_RGB);
		entry.getIcon().paintIcon(entry, swatches.getGraphics(), 0, 0);
		Set<Color> shown = new HashSet<Color>();
		for (int x = 0; x < swatches.getWidth(); x++)
			shown.add(new Color(swatches.getRGB(x, 0)));
		Set<Color> redBlue = new HashSet<Color>(Arrays.asList(new Color(134, 14, 95), new Color(251, 21, 75),
				new Color(235, 20, 105), new Color(105, 60, 251)));
		assertTrue(shown.containsAll(redBlue));

		select(combo, 1);
		List<JButton> arrows = Gui.strip(frame);
		// Arrow i takes colour i of the chosen combination.
		assertEquals(new Color(134, 14, 95), arrows.get(0).getBackground());
		assertEquals(new Color(105, 60, 251), arrows.get(3).getBackground());
		Gui.walk(frame, 300);
		assertTrue(redBlue.contains(middleOfDisplay()));
	}

	@Test
	public void statisticsDescribeTheWalk() throws Exception {
		Gui.walk(frame, 1000);
		MatrixMachine m = new MatrixMachine();
		m.Start(sequence(West, South, North, East));
		m.runFor(1000, 0);
		m.getStatistics();
		// The pattern keeps up to three decimals and drops trailing zeros, matching the pane's
		// text.
		DecimalFormat f = new DecimalFormat("###.###");
		String expected = "Statistics\n\nNumber of chips: 1000\nInradius: " + f.format(m.getInradius())
				+ "\nOutradius: " + f.format(m.getOutradius()) + "\nDifference: "
				+ f.format(m.getOutradius() - m.getInradius()) + "\n" + size(m);
		// The whole pane text must match, heading and line order included.
		assertEquals(expected, Gui.stats(frame));
	}

	@Test
	public void viewZoomsFitsCentersAndShowsOptions() throws Exception {
		Gui.walk(frame, 500);
		final DrawingSpace d = Gui.display(frame);
		final DrawingScrollPane pane = Gui.all(frame, DrawingScrollPane.class).get(0);
		// On opening the display is fitted: its side is the shorter side of the viewport.
		final int side = d.getWidth();
		assertEquals(side, fitted(pane));

		Gui.click(Gui.button(frame, "Zoom in"));
		Gui.click(Gui.button(frame, "Zoom in"));
		// Two clicks must give 4 × side; the new size takes effect later, hence the wait.
		waitForSide(d, 4 * side);
		assertTrue(pane.getHorizontalScrollBar().isShowing());
		Gui.click(Gui.button(frame, "Center"));
		Dimension extent = pane.getViewport().getExtentSize();
		// Center puts the middle of the view in the middle of the viewport: with side 400 zoomed
		// to 1600 and an extent of 400 × 300, the position is (600, 650).
		assertEquals(new Point((4 * side - extent.width) / 2, (4 * side - extent.height) / 2),
				pane.getViewport().getViewPosition());
		Gui.click(Gui.button(frame, "Zoom out"));
		waitForSide(d, 2 * side);
		// Clicking Auto resize must bring back the fitted side.
		Gui.click(Gui.button(frame, "Auto resize"));
		waitForSide(d, side);

		final JTabbedPane options = Gui.all(frame, JTabbedPane.class).get(0);
		Gui.click(Gui.button(frame, "Show options"));
		assertTrue(options.isShowing());
		Gui.waitFor("the display to be refitted", new Gui.Condition() {
			public boolean holds() {
				// Showing the options takes room from the viewport, so the refitted square is
				// smaller than before.
				return d.getWidth() == fitted(pane) && d.getWidth() < side;
			}
		});
		Gui.click(Gui.button(frame, "Hide options"));
		assertFalse(options.isShowing());
		waitForSide(d, side);

		// speed 1 with a delay of 200 ms: one move a refresh, five refreshes a second
		Gui.click(Gui.button(frame, "Clear"));
		// Gui.walk ticked Stop after; this click unticks it so the walk runs until Stop.
		Gui.click(Gui.button(frame, "Stop after"));
		JSlider speed = Gui.all(frame, JSlider.class).get(0);
		speed.setValue(0);
		Gui.spinner(frame, Integer.class).setValue(200);
		// Five refreshes of one move each give about five chips; 10 leaves room for timing.
		assertTrue(chipsInASecond() <= 10);
		Gui.click(Gui.button(frame, "Clear"));
		speed.setValue(speed.getMaximum());
		assertTrue(chipsInASecond() > 1000);
	}

	private int chipsInASecond() throws Exception {
		Gui.click(Gui.button(frame, "Go!"));
		Thread.sleep(1000);
		Gui.click(Gui.button(frame, "Stop"));
		Gui.waitIdle(frame);
		String stats = Gui.stats(frame);
		// The count sits after the seven characters of "chips: " up to the line end, so "Number of
		// chips: 1234" gives 1234.
		int from = stats.indexOf("chips: ") + 7;
		return Integer.parseInt(stats.substring(from, stats.indexOf('\n', from)));
	}

	/**
	 * The side that DrawingScrollPane.fit chooses: the shorter side of the viewport's extent.
	 */
	private static int fitted(DrawingScrollPane pane) {
		Dimension extent = pane.getViewport().getExtentSize();
		return Math.min(extent.width, extent.height);
	}

	/**
	 * Polls because the new preferred size takes effect only once revalidation lays the display
	 * out.
	 */
	private static void waitForSide(final DrawingSpace d, final int side) throws Exception {
		Gui.waitFor("a display of side " + side, new Gui.Condition() {
			public boolean holds() {
				return d.getWidth() == side && d.getHeight() == side;
			}
		});
	}

	@Test
	public void backgroundColorColorsDisplayAndViewport() throws Exception {
		Gui.walk(frame, 300);
		Gui.clickLater(Gui.button(frame, "Background color"));
		Gui.pickColor("Choose background color", Color.blue);
		DrawingScrollPane pane = Gui.all(frame, DrawingScrollPane.class).get(0);
		assertEquals(Color.blue, pane.getViewport().getBackground());
		// The viewport behind the display and the display's background cells both take the new
		// colour.
		assertEquals(Color.blue.getRGB(), Gui.snapshot(Gui.display(frame)).getRGB(1, 1));
	}

	@Test
	public void saveImageWritesPngAndJpgOrSaysItFailed() throws Exception {
		Gui.walk(frame, 300);
		for (String name : new String[] { "walk.png", "walk.jpg" }) {
			File file = new File(folder.getRoot(), name);
			Gui.clickLater(Gui.button(frame, "Save image"));
			Gui.pickFile(file);
			// Saving ends by writing this line into the statistics pane.
			Gui.waitForStats(frame, "File " + name + " succesfully saved.");
			BufferedImage img = ImageIO.read(file);
			// One pixel per cell of the 1024-cell plane.
			assertEquals(1024, img.getWidth());
			// Only the PNG is checked for exact colours, since JPEG compression changes them.
			if (name.endsWith(".png"))
				assertTrue(arrowColors().contains(new Color(img.getRGB(512, 512))));
		}
		Gui.clickLater(Gui.button(frame, "Save image"));
		Gui.pickFile(new File(folder.getRoot(), "missing/walk.png"));
		// A folder that does not exist makes the write fail, which the window reports in a dialog.
		assertTrue(Gui.answer("Write error").contains("Writing image file to disk failed!"));
	}

	@Test
	public void initialRotorDigitsAreCheckedAndUsed() throws Exception {
		List<JTextField> fields = new ArrayList<JTextField>();
		// The exact class match leaves out subclasses such as the formatted fields inside the
		// spinners.
		for (JTextField f : Gui.all(frame, JTextField.class))
			if (f.getClass() == JTextField.class)
				fields.add(f);
		Gui.click(Gui.button(frame, "Set rotors to given directions statically: "));
		Gui.stopAfter(frame, 300);
		String before = Gui.stats(frame);
		// Each entry is rejected before any chip moves: 15 holds a 5, 0 is below 1, and the empty
		// text has no digits.
		for (String wrong : new String[] { "15", "0", "" }) {
			fields.get(0).setText(wrong);
			Gui.clickLater(Gui.button(frame, "Go!"));
			assertTrue(Gui.answer("Wrong initial sequence").contains("digits from 1 to 4"));
			Gui.waitIdle(frame);
			assertEquals(before, Gui.stats(frame));
		}

		fields.get(0).setText("1414");
		Gui.walk(frame, 300);
		// The reference takes rotors 1, 4, 1, 4 from the first field, with false as in the static
		// mode.
		MatrixMachine given = new MatrixMachine(sequence(West, South, North, East), new byte[] { 1, 4, 1, 4 }, false);
		given.Start(sequence(West, South, North, East));
		given.runFor(300, 0);
		assertTrue(Gui.stats(frame).contains(size(given)));

		Gui.click(Gui.button(frame, "Set rotors to given directions dynamically: "));
		fields.get(1).setText("23");
		Gui.click(Gui.button(frame, "Clear"));
		Gui.walk(frame, 300);
		// The second field feeds the dynamic mode, which the reference models with rotors 2, 3 and
		// true.
		MatrixMachine dynamic = new MatrixMachine(sequence(West, South, North, East), new byte[] { 2, 3 }, true);
		dynamic.Start(sequence(West, South, North, East));
		dynamic.runFor(300, 0);
		assertTrue(Gui.stats(frame).contains(size(dynamic)));
	}

	@Test
	public void multiSourceWalksFromDrawnAndImportedSources() throws Exception {
		Gui.click(Gui.button(frame, "Multi-source with one chip per time movement"));
		Gui.stopAfter(frame, 300);
		Gui.clickLater(Gui.button(frame, "Go!"));
		// Without drawn sources the walk refuses to start.
		Gui.answer("No sources to start from");

		final DrawingSpace d = Gui.display(frame);
		final int w = d.getWidth(), h = d.getHeight();
		// A press and two drags, the second on the same point: the repeated cell is kept once, so
		// there are two sources.
		Gui.edt(new Runnable() {
			public void run() {
				d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, w / 2, h / 2, 1, false, MouseEvent.BUTTON1));
				d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, w / 2 + 20, h / 2, 1, false, MouseEvent.BUTTON1));
				d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, w / 2 + 20, h / 2, 1, false, MouseEvent.BUTTON1));
			}
		});
		Gui.walk(frame, 300);
		// Cells follow cellAt on the 2048-cell plane with no shift, x × 2048 / w; for w = 512 the
		// centre 256 maps to 1024.
		List<Point> drawn = Arrays.asList(new Point(w / 2 * 2048 / w, h / 2 * 2048 / h),
				new Point((w / 2 + 20) * 2048 / w, h / 2 * 2048 / h));
		assertEquals(drawn, d.getSources());
		assertTrue(Gui.stats(frame).contains(size(reference(false, drawn))));

		Gui.click(Gui.button(frame, "Reset sources"));
		Gui.click(Gui.button(frame, "Multi-source with simultaneous chips movement"));
		BufferedImage dots = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		dots.getGraphics().fillRect(0, 0, 20, 20);
		// Two dark pixels differ from the white corner, so the import finds two sources.
		dots.setRGB(3, 4, 0x202020);
		dots.setRGB(15, 12, 0x202020);
		File png = folder.newFile("dots.png");
		ImageIO.write(dots, "png", png);
		Gui.clickLater(Gui.button(frame, "Import sources from an image"));
		Gui.pickFile(png);
		// The import runs after the file chooser closes, so the test waits for its result.
		Gui.waitFor("the imported sources", new Gui.Condition() {
			public boolean holds() {
				return d.getSources() != null && d.getSources().size() == 2;
			}
		});
		Gui.walk(frame, 300);
		assertTrue(Gui.stats(frame).contains(size(reference(true, d.getSources()))));
	}

	/**
	 * Adds the sources, normalizes them and walks 300 chips with the default sequence: the walk
	 * the window is expected to make.
	 */
	private static TheMachine reference(boolean simultaneous, List<Point> sources) throws Exception {
		MultiSourceMatrixMachine m = new MultiSourceMatrixMachine(simultaneous);
		for (Point p : sources)
			m.addSource(p.x, p.y);
		m.normalizeSources();
		m.Start(sequence(West, South, North, East));
		m.runFor(300, 0);
		return m;
	}

	@Test
	public void explainOpensTheHelpOfTheOpenTab() throws Exception {
		final JTabbedPane options = Gui.all(frame, JTabbedPane.class).get(0);
		Gui.edt(new Runnable() {
			public void run() {
				// Options tab 3 must open help page 5.
				options.setSelectedIndex(3);
			}
		});
		Gui.click(Gui.button(frame, "[ Explain ? ]"));
		JDialog help = Gui.dialog("Help on..");
		final JTabbedPane pages = Gui.all(help, JTabbedPane.class).get(0);
		assertEquals(5, pages.getSelectedIndex());
		for (int i = 0; i < pages.getTabCount(); i++) {
			final String title = pages.getTitleAt(i);
			final JEditorPane page = Gui.all(pages.getComponentAt(i), JEditorPane.class).get(0);
			// Each page is loaded from a URL; the wait covers the loading and checks that the text
			// names its tab.
			assertNotNull(page.getPage());
			Gui.waitFor("help page " + title, new Gui.Condition() {
				public boolean holds() throws Exception {
					return page.getDocument().getText(0, page.getDocument().getLength()).contains(title);
				}
			});
		}
		assertEquals(7, pages.getTabCount());
	}
}
