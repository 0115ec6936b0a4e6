/*
 * Runs TheApplet through init() and start() on the event dispatching thread. Its window is the one
 * frame titled Gui.NAME that was not open before. The test checks that stop() and destroy() each
 * end a running walk, or waitIdle fails after 30 seconds.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * The applet as its host runs it: init(), start(), then stop() and destroy().
 */
public class AppletTest {

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	@Test
	public void startOpensTheWindowAndStopOrDestroyEndTheWalk() throws Exception {
		final List<Frame> before = Arrays.asList(Frame.getFrames());
		final TheApplet[] applet = new TheApplet[1];
		Gui.edt(new Runnable() {
			public void run() {
				applet[0] = new TheApplet();
				applet[0].init();
				applet[0].start();
			}
		});
		JFrame frame = Gui.newFrame(before);
		assertTrue(frame.isShowing());
		// The default sequence has four arrows.
		assertEquals(4, Gui.strip(frame).size());

		Gui.click(Gui.button(frame, "Go!"));
		assertTrue(Gui.button(frame, "Stop").isEnabled());
		applet[0].stop();
		Gui.waitIdle(frame);
		Gui.edt(new Runnable() {
			public void run() {
				applet[0].start();
			}
		});
		// A second start() must show the same window again, so exactly one new frame carries the
		// title.
		int windows = 0;
		for (Frame f : Frame.getFrames())
			if (!before.contains(f) && Gui.NAME.equals(f.getTitle()))
				windows++;
		assertEquals(1, windows);
		assertTrue(frame.isShowing());

		Gui.click(Gui.button(frame, "Go!"));
		assertTrue(Gui.button(frame, "Stop").isEnabled());
		applet[0].destroy();
		Gui.waitIdle(frame);
	}
}
