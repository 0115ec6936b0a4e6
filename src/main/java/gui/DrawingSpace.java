package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import logic.TheMachine;

/**
 * The display: paints the plane of a machine, one square per cell, scaled to the size of the
 * panel, and holds the sources of the multi-source machines.
 * 
 * Sources are cells of a new multi-source plane (TheMachine.Size wide). A grown plane keeps the
 * old one in its centre, so on it they stand shift() cells further in.
 */
public class DrawingSpace extends JPanel implements Scrollable {

	private TheMachine machine;
	private Color[] colors; // colors[0] is the background, colors[v] the color of value v
	private BufferedImage picture; // the last drawn picture, one pixel per cell
	private boolean toUpdate = true;
	private boolean locked = false;
	private List<Point> sources;
	private LinkedHashSet<Point> drawn = new LinkedHashSet<Point>();
	private boolean showSources = false;

	// set by DrawingScrollPane
	boolean ready = false;
	boolean blank = false;
	boolean drawMode = false;

	public DrawingSpace(TheMachine machine) {
		this.machine = machine;
		MouseAdapter pencil = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				draw(e.getPoint());
			}

			public void mouseDragged(MouseEvent e) {
				draw(e.getPoint());
			}
		};
		addMouseListener(pencil);
		addMouseMotionListener(pencil);
	}

	public void setMachine(TheMachine machine) {
		this.machine = machine;
	}

	public void setColors(Color[] colors) {
		this.colors = colors;
	}

	/**
	 * The next paint redraws the picture from the plane.
	 */
	public void setToUpdate() {
		toUpdate = true;
		blank = false;
	}

	/**
	 * While locked, paints show the last drawn picture.
	 */
	public void setLock(boolean lock) {
		locked = lock;
	}

	public boolean isDrawMode() {
		return drawMode;
	}

	public List<Point> getSources() {
		return sources;
	}

	public void setSources(List<Point> sources) {
		this.sources = sources;
		drawn.clear();
		if (sources != null)
			drawn.addAll(sources);
		showSources = false;
		repaint();
	}

	/**
	 * The cells drawn so far become the sources.
	 */
	public void refreshSources() {
		setSources(new ArrayList<Point>(drawn));
	}

	public void drawSources() {
		showSources = true;
		repaint();
	}

	/**
	 * One source for each pixel of img whose color differs from its top-left pixel; pixel (i, j)
	 * goes to the cell under the point (x, y) of the panel, moved i columns and j rows.
	 */
	public boolean readSources(BufferedImage img, int x, int y) {
		if (img == null)
			return false;
		Point corner = cellAt(x, y);
		int back = img.getRGB(0, 0);
		List<Point> found = new ArrayList<Point>();
		for (int j = 0; j < img.getHeight(); j++)
			for (int i = 0; i < img.getWidth(); i++) {
				Point cell = new Point(corner.x + i, corner.y + j);
				if (img.getRGB(i, j) != back && inside(cell))
					found.add(cell);
			}
		if (found.isEmpty())
			return false;
		setSources(found);
		return true;
	}

	/**
	 * Writes the picture, one pixel per cell, as PNG or as JPEG for a name ending in .jpg.
	 */
	public boolean saveImage(File f) {
		String format = f.getName().toLowerCase().endsWith(".jpg") ? "jpg" : "png";
		try {
			return ImageIO.write(render(), format, f);
		} catch (IOException e) {
			return false;
		}
	}

	private void draw(Point p) {
		Point cell = cellAt(p.x, p.y);
		if (drawMode && inside(cell) && drawn.add(cell))
			repaint();
	}

	private int shift() {
		return (machine.getPlane().length - TheMachine.Size) / 2;
	}

	private Point cellAt(int x, int y) {
		int n = machine.getPlane().length;
		return new Point(x * n / getWidth() - shift(), y * n / getHeight() - shift());
	}

	private boolean inside(Point cell) {
		return cell.x >= 1 && cell.y >= 1 && cell.x <= TheMachine.Size - 2
				&& cell.y <= TheMachine.Size - 2;
	}

	private Color color(int value) {
		if (colors == null || value >= colors.length)
			return Color.black;
		return colors[value];
	}

	private BufferedImage render() {
		byte[][] plane = machine.getPlane();
		int n = plane.length;
		int[] rgb = new int[256];
		for (int v = 0; v < rgb.length; v++)
			rgb[v] = color(v).getRGB();
		BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
		int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				pixels[y * n + x] = rgb[plane[y][x] & 0xff];
		return img;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!ready)
			return;
		if (toUpdate && !locked) {
			picture = render();
			toUpdate = false;
		}
		int w = getWidth(), h = getHeight();
		if (blank || picture == null) {
			g.setColor(color(0));
			g.fillRect(0, 0, w, h);
		} else
			g.drawImage(picture, 0, 0, w, h, null);

		Collection<Point> marks = drawMode ? drawn : (showSources ? sources : null);
		if (marks == null)
			return;
		Color back = color(0);
		g.setColor(new Color(255 - back.getRed(), 255 - back.getGreen(), 255 - back.getBlue()));
		int n = machine.getPlane().length, shift = shift();
		int side = Math.max(3, w / n);
		for (Point p : marks)
			g.fillRect((p.x + shift) * w / n, (p.y + shift) * h / n, side, side);
	}

	// the display keeps its own size in the scroll pane, which fits or zooms it

	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(400, 400);
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
		return 10;
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
