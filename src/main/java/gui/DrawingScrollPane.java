package gui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

/**
 * The scrolling view of the display: zooms it, fits it to the view while auto resize is on, and
 * turns the drawing of sources on and off.
 */
public class DrawingScrollPane extends JScrollPane {

	private DrawingSpace space;
	private boolean autoResize = true;
	private boolean freeze = false;

	public DrawingScrollPane(DrawingSpace space) {
		super(space);
		this.space = space;
		// refit when the window or the options panel change the size of the view
		getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (autoResize && !freeze)
					fit();
			}
		});
	}

	/**
	 * Nothing is drawn before the window is built.
	 */
	public void setReady(boolean ready) {
		space.ready = ready;
		if (autoResize)
			fit();
		space.repaint();
	}

	public void setAutoResize(boolean autoResize) {
		this.autoResize = autoResize;
		if (autoResize)
			fit();
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public void setDraw(boolean draw) {
		space.drawMode = draw;
		space.repaint();
	}

	/**
	 * Only the background shows until the next update.
	 */
	public void clear() {
		space.blank = true;
		space.repaint();
	}

	public void zoom(float factor) {
		setSide(Math.max(1, Math.round(space.getPreferredSize().width * factor)));
	}

	public void center() {
		Dimension view = getViewport().getViewSize();
		Dimension extent = getViewport().getExtentSize();
		scrollTo((view.width - extent.width) / 2, (view.height - extent.height) / 2);
	}

	public void moveAround(int dx, int dy) {
		Point p = getViewport().getViewPosition();
		scrollTo(p.x + dx, p.y + dy);
	}

	private void scrollTo(int x, int y) {
		Dimension view = getViewport().getViewSize();
		Dimension extent = getViewport().getExtentSize();
		x = Math.max(0, Math.min(x, view.width - extent.width));
		y = Math.max(0, Math.min(y, view.height - extent.height));
		getViewport().setViewPosition(new Point(x, y));
	}

	/**
	 * The whole plane as the largest square that fits in the view.
	 */
	private void fit() {
		Dimension extent = getViewport().getExtentSize();
		setSide(Math.max(1, Math.min(extent.width, extent.height)));
	}

	private void setSide(int side) {
		space.setPreferredSize(new Dimension(side, side));
		space.revalidate();
		space.repaint();
	}
}
