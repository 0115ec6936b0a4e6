/*
 * Checks DrawingSpace without a window: paints come from Gui.snapshot after ready and a size are
 * set by hand, sources are read from small generated images, and saved pictures are read back with
 * ImageIO.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import logic.MatrixMachine;
import logic.MultiSourceMatrixMachine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DrawingSpaceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Color[] colors = { Color.white, Color.red, Color.green };

	@Test
	public void pictureShowsEachCellInTheColorOfItsValueAndWaitsWhileLocked() throws Exception {
		MatrixMachine m = new MatrixMachine();
		m.getPlane()[7][5] = 1;
		m.getPlane()[7][6] = 2;
		DrawingSpace d = new DrawingSpace(m);
		d.ready = true;
		d.setSize(2048, 2048);
		// With no colours set, color() answers black for every value, so the whole picture is
		// black.
		BufferedImage black = Gui.snapshot(d);
		assertEquals(Color.black.getRGB(), black.getRGB(10, 14));

		d.setColors(colors);
		d.setToUpdate();
		BufferedImage shot = Gui.snapshot(d);
		assertEquals(Color.white.getRGB(), shot.getRGB(0, 0));
		// The 1024-cell plane on a 2048-pixel panel gives each cell 2 × 2 pixels. plane[7][5] is
		// row 7, column 5, so it covers x 10–11 and y 14–15, and its neighbour at column 6 covers
		// x 12–13.
		assertEquals(Color.red.getRGB(), shot.getRGB(11, 15));
		assertEquals(Color.green.getRGB(), shot.getRGB(13, 15));

		d.setLock(true);
		m.getPlane()[7][5] = 2;
		// The lock keeps the old picture although an update is asked for; unlocking lets the next
		// paint render the new value.
		d.setToUpdate();
		assertEquals(Color.red.getRGB(), Gui.snapshot(d).getRGB(11, 15));
		d.setLock(false);
		assertEquals(Color.green.getRGB(), Gui.snapshot(d).getRGB(11, 15));
	}

	@Test
	public void readSourcesTakesThePixelsThatDifferFromTheCorner() throws Exception {
		DrawingSpace d = new DrawingSpace(new MultiSourceMatrixMachine(false));
		d.setSize(1024, 1024); // two cells a pixel
		BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		// The image takes the graphics' current colour everywhere, so no pixel differs from the
		// corner.
		img.getGraphics().fillRect(0, 0, 10, 10);
		assertFalse(d.readSources(img, 100, 200));
		img.setRGB(2, 3, 0);
		img.setRGB(9, 9, 0);
		assertFalse(d.readSources(null, 100, 200));
		assertFalse(d.readSources(img, 1023, 0)); // both off the plane's inner part
		// At (100, 200) the corner is cell (200, 400), so pixels (2, 3) and (9, 9) become cells
		// (202, 403) and (209, 409).
		assertTrue(d.readSources(img, 100, 200));
		assertEquals(Arrays.asList(new Point(202, 403), new Point(209, 409)), d.getSources());
	}

	@Test
	public void saveImageWritesOnePixelPerCellOrFails() throws Exception {
		MatrixMachine m = new MatrixMachine();
		m.getPlane()[7][5] = 1;
		DrawingSpace d = new DrawingSpace(m);
		d.setColors(colors);
		File png = new File(folder.getRoot(), "plane.png");
		assertTrue(d.saveImage(png));
		BufferedImage img = ImageIO.read(png);
		assertEquals(1024, img.getWidth());
		// Pixel (x, y) of the file is plane[y][x].
		assertEquals(Color.red.getRGB(), img.getRGB(5, 7));
		assertEquals(Color.white.getRGB(), img.getRGB(6, 7));
		File jpg = new File(folder.getRoot(), "plane.jpg");
		assertTrue(d.saveImage(jpg));
		assertNotNull(ImageIO.read(jpg));
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(jpg)).next().getFormatName());
		// Writing into a folder that does not exist fails, and saveImage reports that as false.
		assertFalse(d.saveImage(new File(folder.getRoot(), "missing/plane.png")));
	}
}
