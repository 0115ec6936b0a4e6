package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows from the tests as a user would: finds the components by their
 * text or type, presses them and answers the dialogs they open.
 */
public class Gui {

	static final String NAME = "The Propp Machine Simulator";

	/** Opens the window that TheApplet.main builds. */
	static JFrame openMain() throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		edt(new Runnable() {
			public void run() {
				TheApplet.main(new String[0]);
			}
		});
		return newFrame(before);
	}

	static JFrame newFrame(List<Frame> before) {
		for (Frame f : Frame.getFrames())
			if (!before.contains(f) && NAME.equals(f.getTitle()))
				return (JFrame) f;
		throw new AssertionError("the window did not open");
	}

	static void closeAll() throws Exception {
		edt(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog || w instanceof JFrame)
						w.dispose();
			}
		});
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the events queued so far are handled. */
	static void sync() throws Exception {
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	static <T extends Component> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
				found.addAll(all(c, type));
		return found;
	}

	static AbstractButton button(Component root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** The direction button whose icon is arrow<dir>.gif. */
	static JButton direction(Component root, String dir) {
		for (JButton b : all(root, JButton.class))
			if (b.getIcon() != null && b.getToolTipText() == null
					&& ((ImageIcon) b.getIcon()).getDescription().endsWith("/arrow" + dir + ".gif"))
				return b;
		throw new AssertionError("no direction button " + dir);
	}

	/** The arrows of the sequence strip, in order. */
	static List<JButton> strip(Component root) {
		List<JButton> arrows = new ArrayList<JButton>();
		for (JButton b : all(root, JButton.class))
			if ("Click to pick a different color".equals(b.getToolTipText()))
				arrows.add(b);
		return arrows;
	}

	static String arrowName(JButton arrow) {
		String d = ((ImageIcon) arrow.getIcon()).getDescription();
		return d.substring(d.lastIndexOf("/arrow") + 6, d.length() - 4);
	}

	/** Read on the event dispatching thread, where the pane is written. */
	static String stats(Component root) throws Exception {
		final JTextPane pane = all(root, JTextPane.class).get(0);
		final String[] text = new String[1];
		edt(new Runnable() {
			public void run() {
				text[0] = pane.getText();
			}
		});
		return text[0];
	}

	/** The spinner of "Stop after" holds a Long, the refresh delay an Integer. */
	static JSpinner spinner(Component root, Class<?> valueType) {
		for (JSpinner s : all(root, JSpinner.class))
			if (valueType.isInstance(s.getValue()))
				return s;
		throw new AssertionError("no spinner");
	}

	static DrawingSpace display(Component root) {
		return all(root, DrawingSpace.class).get(0);
	}

	static void click(final AbstractButton b) throws Exception {
		edt(new Runnable() {
			public void run() {
				b.doClick(0);
			}
		});
	}

	private static CountDownLatch pending;

	/**
	 * Presses a button whose action opens a modal dialog; answering the dialog waits for the
	 * rest of the action.
	 */
	static void clickLater(final AbstractButton b) {
		final CountDownLatch done = new CountDownLatch(1);
		pending = done;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick(0);
				done.countDown();
			}
		});
	}

	private static void finish() throws Exception {
		if (!pending.await(30, TimeUnit.SECONDS))
			throw new AssertionError("the action did not end");
		sync();
	}

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
		sync();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits for the walk to end: Go! enabled, Stop disabled. */
	static void waitIdle(Component root) throws Exception {
		final AbstractButton go = button(root, "Go!"), stop = button(root, "Stop");
		waitFor("the walk to end", new Condition() {
			public boolean holds() {
				return go.isEnabled() && !stop.isEnabled();
			}
		});
	}

	/**
	 * Runs the walk to the given number of chips with "Stop after". A refresh delay of 1000 ms
	 * lets the window run up to 5000 chips in one go.
	 */
	static void walk(Component root, long chips) throws Exception {
		stopAfter(root, chips);
		click(button(root, "Go!"));
		waitIdle(root);
	}

	static void stopAfter(Component root, long chips) throws Exception {
		AbstractButton stopAfter = button(root, "Stop after");
		if (!stopAfter.isSelected())
			click(stopAfter);
		spinner(root, Long.class).setValue(chips);
		spinner(root, Integer.class).setValue(1000);
	}

	static void waitForStats(final Component root, final String text) throws Exception {
		waitFor(text, new Condition() {
			public boolean holds() throws Exception {
				return stats(root).contains(text);
			}
		});
	}

	static JDialog dialog(final String title) throws Exception {
		final JDialog[] found = new JDialog[1];
		waitFor("dialog " + title, new Condition() {
			public boolean holds() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
						found[0] = (JDialog) w;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Answers a message dialog with OK; returns its text. */
	static String answer(String title) throws Exception {
		JDialog d = dialog(title);
		String text = "";
		for (javax.swing.JLabel l : all(d, javax.swing.JLabel.class))
			text += l.getText() + "\n";
		click(button(d, "OK"));
		finish();
		return text;
	}

	static void pickColor(String title, Color color) throws Exception {
		JDialog d = dialog(title);
		all(d, JColorChooser.class).get(0).setColor(color);
		click(button(d, "OK"));
		finish();
	}

	static void pickFile(final File f) throws Exception {
		final JFileChooser[] fc = new JFileChooser[1];
		waitFor("a file chooser", new Condition() {
			public boolean holds() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !all(w, JFileChooser.class).isEmpty())
						fc[0] = all(w, JFileChooser.class).get(0);
				return fc[0] != null;
			}
		});
		edt(new Runnable() {
			public void run() {
				fc[0].setSelectedFile(f);
				fc[0].approveSelection();
			}
		});
	}

	/** What the component shows. */
	static BufferedImage snapshot(final JComponent c) throws Exception {
		final BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(new Runnable() {
			public void run() {
				Graphics g = img.getGraphics();
				c.paint(g);
				g.dispose();
			}
		});
		return img;
	}
}
