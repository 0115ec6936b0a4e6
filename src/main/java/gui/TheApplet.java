/*
 * Builds a Swing front end for a rotor-walk simulator. The user assembles a colored rotor sequence
 * of directions and picks stop criteria, initial rotors and a source mode. A TheMachine then runs
 * on a SwingWorker while a DrawingSpace and a statistics pane show it. Go calls startMachine,
 * where clear() builds a fresh machine from the radio buttons before Start and go(), or it calls
 * continueWalk once chips have settled. go() picks a looping, repainting worker or a single-pass
 * one, and each worker's done() restores buttons and statistics. Listeners, workers and the event
 * thread share machine, RotorSequence, colorList and lastStats, and init() must precede GUIInit,
 * which must precede addArrow.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import logic.Direction;
import logic.MatrixMachine;
import logic.MultiSourceMatrixMachine;
import logic.TheMachine;

import org.jdesktop.swingworker.SwingWorker;

/**
 * 
 * The Applet.
 * 
 */
public class TheApplet extends JApplet {

	private final boolean DEBUG = false;
	private final boolean RADIO_BUTTONS = true;
	/**
	 * Vertical shift used by showTop. Each call re-reads it from the options panel height and
	 * falls back to 120 when that height is under 10, as it is before the panel has been laid out.
	 */
	private int topSize = 160;
	
	/**
	 * Type argument for colorList.toArray. By the List contract, when colorList holds one entry
	 * that entry is copied into this array itself; with more entries a new array of the list's
	 * size is returned.
	 */
	private Color[] colors = { Color.black };
	/**
	 * Colors by rotor index: entry 0 is the die and background color, and entry i is the color of
	 * RotorSequence element i. addArrow appends a random color when the list is too short and
	 * reuses a stored one otherwise, so the list can hold more entries than the sequence, for
	 * instance after Backspace or a color combination.
	 */
	private java.util.ArrayList<Color> colorList;
	/**
	 * Direction.die sits at index 0 from init(), and Backspace never removes it because it
	 * requires a size above one, so arrows occupy indices 1 and up. The size counts the die, which
	 * is why getInitialRotorSeq accepts digits only up to size - 1.
	 */
	private java.util.ArrayList<Direction> RotorSequence;
	/**
	 * Set when the user recolors an arrow. go() then stores colorList as a new combination once
	 * and clears the flag, so several recolorings before one run give a single entry.
	 */
	private boolean colorsModified = false;
	/**
	 * Counter behind the "User n" names given to stored combinations; it only grows.
	 */
	private int userColorCombinations = 0;
	
	
	// color combinations
	private final Color[] colors1 = { Color.black };
	/**
	 * Preset arrow palettes of four or eight colors, without the background; the combo box
	 * listener writes color i of a palette into colorList at i + 1.
	 */
	private final Color[] c_redPurple = {new Color(219,35,7),new Color(225,90,54),new Color(197,44,179),new Color(151,6,133)};
	private final Color[] c_bluePink = {new Color(112,56,207),new Color(152,97,253),new Color(251,195,223),new Color(244,135,42)};
	private final Color[] c_blueMono = {new Color(Integer.parseInt("003EBA",16)),new Color(Integer.parseInt("0055FF",16)),new Color(Integer.parseInt("7FAAFF",16)),new Color(Integer.parseInt("BFD4FF",16)),new Color(Integer.parseInt("385EA9",16)),new Color(Integer.parseInt("1C2F54",16)),new Color(Integer.parseInt("5F7FBF",16)),new Color(Integer.parseInt("A6B8DD",16))};
	private final Color[] c_greenMono = {new Color(Integer.parseInt("7CA938",16)),new Color(Integer.parseInt("3E541C",16)),new Color(Integer.parseInt("99BF5F",16)),new Color(Integer.parseInt("C7DDA6",16)),new Color(Integer.parseInt("99FF00",16)),new Color(Integer.parseInt("CCFF7F",16)),new Color(Integer.parseInt("E5FFBF",16)),new Color(Integer.parseInt("C7DDA6",16))};
	private final Color[] c_redMono = {new Color(Integer.parseInt("F70004",16)),new Color(Integer.parseInt("F77B7D",16)),new Color(Integer.parseInt("F7B9BA",16)),new Color(Integer.parseInt("A43738",16)),new Color(Integer.parseInt("521B1C",16)),new Color(Integer.parseInt("B95C5E",16)),new Color(Integer.parseInt("D7A1A2",16)),new Color(Integer.parseInt("D6002A",16))};
	private final Color[] c_redBlue = {new Color(134,14,95),new Color(251,21,75),new Color(235,20,105),new Color(105,60,251)};
	private final Color[] c_greenPurple = {new Color(32,113,62),new Color(244,141,10),new Color(81,209,39),new Color(83,15,130),new Color(42,133,223),new Color(83,244,56),new Color(255,244,0),new Color(255,155,73)};
	private final Color[] c_turkish = {new Color(187,234,23),new Color(30,123,177),new Color(223,94,234),new Color(77,156,188)};
	private final Color[] c_brussel = {new Color(26,2,28),new Color(235,95,11),new Color(57,85,41),new Color(153,255,51)};
	private final Color[] c_yellow = {new Color(203,10,184),new Color(254,253,130),new Color(94,69,90),new Color(210,80,246)};
	private final Color[] c_ugly = {new Color(230,19,60),new Color(50,160,88),new Color(72,88,26),new Color(58,0,127)};
	
	/**
	 * Empty palette for the prompt entry at index 0, so selecting that entry leaves every color as
	 * it is.
	 */
	private final Color[] c_start = {};
	/**
	 * Indexed in step with colorCombinationNames and with the combo box items. The combo listener
	 * replaces this array with the renderer's, which also holds user combinations added later.
	 */
	private Color[][] colorCombinations = {c_start,c_redBlue,c_greenPurple,c_redPurple,c_bluePink,c_turkish,c_brussel,c_yellow,c_ugly,c_blueMono,c_greenMono,c_redMono};
	private String[] colorCombinationNames = {"pick a color combination","red & blue","green & purple","red & purple","blue & pink","greeny turkish", "brussel", "yellow & purple", "ugly", "blue monochromatic", "green monochromatic", "red monochromatic"};
	
	// default values
	private final long iterations = (long) Math.pow(10,4);
	/**
	 * Upper bound of both the step and the stage spinners. The iterations value sets the stage
	 * default of 10^4, and ten times it gives the step default of 10^5.
	 */
	private final long maxIterations = (long) Math.pow(10,16);
	private final long stepSize = (long) 1;
	/**
	 * Maximum of the refresh slider. Slider values 0 to 13 make the refreshing worker run 2^value
	 * moves per refresh, so 1 to 8192, while 14 and 15 switch it to timed batches.
	 */
	private final int c_maxStepByStep = 15;
	
	
	/**
	 * Replaced by clear() and by the source-mode radio listeners. It is read by the worker thread
	 * during a run and by updateStats on the event thread.
	 */
	private TheMachine machine;
	/**
	 * The current or last run. go() cancels it before creating a new one, and clear(),
	 * stopMachine, stop() and destroy() cancel it with interruption.
	 */
	SwingWorker<TheMachine, Void> machineWorker;
	/**
	 * Latest machine.getStatistics() result, refreshed by updateStats. The worker reads its
	 * touchedRotors entry for the stage checks, so that count is only as current as the last
	 * statistics update.
	 */
	private Hashtable<String, Integer> lastStats;
	/**
	 * Class constructor
	 */
	public TheApplet() throws HeadlessException {
		// init() runs here to create the machine, the rotor sequence and colorList, which GUIInit
		// expects; the widgets themselves are built later by appletMode or main.
		super();
		init();
		this.setName(name);
	}
	
	
	/**
	 * Used as the frame title by appletMode and main.
	 */
	final String name = "The Propp Machine Simulator";
	/**
	 * Padding in pixels on every side of most GridBag cells.
	 */
	final int insets = 10;

	private javax.swing.JPanel JPanelPane;
	private javax.swing.JPanel JPanelTop;
	private javax.swing.JPanel JPanelMaster;
	private javax.swing.JPanel JPanelOptions;
	private javax.swing.JTabbedPane JTabbedPaneOptions;
	private javax.swing.JPanel JPanelLeft;
	private javax.swing.JSplitPane JSplitPaneLeft;
	private javax.swing.JTextPane JTextPaneLeft;
	private javax.swing.JDialog JDialogExplain;
	private javax.swing.JTabbedPane JTabbedPaneExplain;
	

	private DrawingSpace JPanelImage; // where we paint the machine

	
	private DrawingScrollPane JScrollPaneImage;

	private javax.swing.JButton JButtonStart;
	private javax.swing.JButton JButtonShow;
	private javax.swing.JButton JButtonStop;
	private javax.swing.JButton JButtonBackgroundColor;
	private javax.swing.JButton JButtonSave;
	private javax.swing.JButton JButtonClear;
	private javax.swing.JCheckBox JCheckBoxAutoResize;
	private javax.swing.JButton JButtonCenter;
	private javax.swing.JButton JButtonExplain;
	private javax.swing.JPanel JPanelBasic;
	private javax.swing.JPanel JPanelStopCriteria;
	private javax.swing.JSpinner JSpinnerStepsNumber;
	private javax.swing.JSpinner JSpinnerStagesNumber;
	private javax.swing.JSpinner JSpinnerDelay;
	private javax.swing.JSlider JSliderStepByStepSpeed;

	// stop criteria are checkboxes
	private javax.swing.JCheckBox JCheckBoxStepByStep;
	private javax.swing.JCheckBox JCheckBoxSteps;
	private javax.swing.JCheckBox JCheckBoxStages;
	
	private javax.swing.JPanel JPanelInitialRotors;
	private javax.swing.ButtonGroup ButtonGroupInitialRotors;
	private javax.swing.JRadioButton JRadioButtonInitialRotorsNone;
	private javax.swing.JRadioButton JRadioButtonInitialRotorsRandom;
	private javax.swing.JRadioButton JRadioButtonInitialRotorsGivenStatic;
	private javax.swing.JRadioButton JRadioButtonInitialRotorsGivenDynamic;
	
	
	private javax.swing.JPanel JPanelMultiSource;
	private javax.swing.ButtonGroup ButtonGroupMultiSource;
	private javax.swing.JRadioButton JRadioButtonSingleSource;
	private javax.swing.JRadioButton JRadioButtonMultiSourceNonSimultaneous;
	private javax.swing.JRadioButton JRadioButtonMultiSourceSimultaneous;
	private javax.swing.JButton JButtonDraw;
	private javax.swing.JButton JButtonReadSources;
	private javax.swing.JButton JButtonClearSources;
	/**
	 * The multi-source radio listeners clear the display and rebuild the machine only while this
	 * is null; Reset sources and Single source set it to null.
	 */
	private List<Point> lastSourceList = null;
	
	private javax.swing.JTextField JTextFieldInitialSelectedRotorsStatic;
	private javax.swing.JTextField JTextFieldInitialSelectedRotorsDynamic;
	
	private javax.swing.JPanel JPanelArrows;
	private javax.swing.JComboBox JComboBoxColorCombinations;
	private javax.swing.JPanel JPanelArrowSpaceSpanner;
	private javax.swing.JPanel JPanelArrowSpace;
	private javax.swing.JScrollPane JScrollPaneArrows;
	private javax.swing.JButton JButtonW;
	private javax.swing.JButton JButtonNW;
	private javax.swing.JButton JButtonN;
	private javax.swing.JButton JButtonNE;
	private javax.swing.JButton JButtonE;
	private javax.swing.JButton JButtonSE;
	private javax.swing.JButton JButtonS;
	private javax.swing.JButton JButtonSW;
	private javax.swing.JButton JButtonBackSpace;
	private javax.swing.JButton JButtonZoomOut;
	private javax.swing.JButton JButtonZoomIn;
	private JFrame appletFrame; // the window of the applet mode

	// inner class to handle color changing of an arrow
	public class ArrowColorChange implements ActionListener {

		/**
		 * Index into colorList. addArrow passes the sequence index of the new arrow, so the first
		 * arrow after the die gets 1.
		 */
		private int myNumber; // the number of arrow

		public ArrowColorChange(int myNumber) {
			this.myNumber = myNumber;
		}

		public void actionPerformed(ActionEvent e) {

			JButton b = (JButton) e.getSource();
			// The chooser opens on the button's current color; a null result means the dialog was
			// cancelled and nothing changes.
			Color newColor = JColorChooser.showDialog(null, "Pick a color for this arrow",b.getBackground());
			if(newColor == null) return; // cancelled
			b.setBackground(newColor);
			// Recomputes the arrow's foreground so its text stays readable on the new background.
			TheApplet.adjustArrowColor(b);

			// change the color in the list
			colorList.set(myNumber, newColor);
			// The panel gets the new palette and is marked for update before the repaint, so the
			// new color appears without waiting for a run.
			JPanelImage.setColors(colorList.toArray(colors));
			JPanelImage.setToUpdate();

			JScrollPaneImage.repaint();
			// Makes the next go() store this palette as a user combination.
			colorsModified = true;

		}
	}

	// inner class to handle adding arrows
	private class ArrowAction implements ActionListener {
		/**
		 * Direction appended to the sequence when the bound arrow-pad button is pressed.
		 */
		private Direction myDir; // the direction of arrow

		public ArrowAction(Direction dir) {
			this.myDir = dir;
		}

		public void actionPerformed(ActionEvent e) {
			addArrow(this.myDir);
		}
	}

	/**
	 * The actual algorithm
	 * 
	 */
	private void go() {

		// stop the machine if it is still running
		if(machineWorker != null)
			machineWorker.cancel(true);
		
		// enable auto resizing
		if(JCheckBoxAutoResize.isSelected())
			JScrollPaneImage.setAutoResize(true);
		
		// if multi-sources mode then drawing sources should set (must!)
		if(!JRadioButtonSingleSource.isSelected())
		{			
			// A multi-source run needs at least one source. Null and empty lists are both refused
			// here, before drawing is switched off, so a refused start leaves draw mode on.
			List<Point> sources = JPanelImage.getSources();
			if(sources == null || sources.size() <= 0)
			{
				JOptionPane
				.showMessageDialog(
						null,
						"You have to draw sources with a mouse or change to the single source mode\nin order to start.",
						"No sources to start from", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		// disable drawing
		JScrollPaneImage.setDraw(false);

		// get stopping criteria
		boolean stepByStep = JCheckBoxStepByStep.isSelected();
		// The criteria are read once here for the check below; the refreshing worker reads them
		// again on each pass, so changes made during a run take effect. With none checked, go()
		// returns before any button changes and nothing runs.
		boolean steps = JCheckBoxSteps.isSelected();
		boolean stages = JCheckBoxStages.isSelected();

		// at least one stopping criteria is required
		if(!stepByStep && !stages && !steps )
		{	
			return;
		}
				
		// copy the colors to the panel
		Color[] c = new Color[colorList.size()];
		// Copies into an array of the exact size, so the panel gets one color per rotor index,
		// with the background at 0.
		colorList.toArray(c);
		JPanelImage.setColors(c);
				
		// add new color combination to the top panel
		if(colorsModified)	 {
			// The palette is stored before the run, once per batch of color edits.
			memorizeNewColorCombination(colorList);
			colorsModified=false;
		}

		// disable the start button
		JButtonStart.setEnabled(false);
		// enable the stop button and disable clear
		JButtonStop.setEnabled(true);
		// just in case, since user could've changed settings 
		// between runs
		JButtonClear.setEnabled(false);

		// it is run in a separate thread
		if(stepByStep) // step by step
		{
			// Refreshing worker. Each pass first checks the steps and stages criteria and may
			// finish the run with one runFor. Otherwise it advances the machine by a batch chosen
			// from the slider and repaints. It ends on a return from a criterion, on cancellation
			// through InterruptedException, or on OutOfMemoryError, and done() then runs on the
			// event thread.
			machineWorker = new SwingWorker<TheMachine, Void>() {
				@Override
				public TheMachine doInBackground() {
					
					// lock the image
					JPanelImage.setLock(true);
					// first update the statistics on the event dispatching thread
					updateStatsAndWait();
					
					// The image is locked before the first statistics update, so lastStats
					// describes this machine before any stage check reads it. Each refresh below
					// unlocks the image before repainting.
					while (true)
				    {
				    	try {
				    	
				    		
				    	// get stopping parameters
				    		boolean steps = JCheckBoxSteps.isSelected();
				    		boolean stages = JCheckBoxStages.isSelected();
		    				// Read once per pass, so moving the slider changes the batch size from
		    				// the next pass on.
		    				int sliderValue = JSliderStepByStepSpeed.getValue();
		    				
						    		if(steps && !stages)
						    		{
						    			long times = machine.getStepsMade();
						    			
						    			// Steps still allowed are the spinner value minus the
						    			// steps already made. When that is no larger than the raw
						    			// slider value, not 2^value, the rest runs in one call.
						    			// Example: spinner 100000, 99990 made and slider 13 give
						    			// 10 - 13 <= 0, so runFor(0, 10) ends the run.
						    			long timesLeft = (Long)JSpinnerStepsNumber.getValue()- times;
						    			if(timesLeft - JSliderStepByStepSpeed.getValue() <= 0)
						    			{
						    				machine.runFor(0,timesLeft);
						    				return machine;
						    			}
						    		
						    		}
						    		else if(stages && !steps)
						    		{
						    			// touchedRotors is the chip count shown as Number of
						    			// chips. Once the target is closer than five times the
						    			// delay in chips, one runFor with the absolute target
						    			// finishes the run. Example: target 10000 and delay 40
						    			// give a threshold of 200, so the hand-over happens from
						    			// 9801 chips on.
						    			int touch = lastStats.get("touchedRotors");
						    			
						    			if((Long)JSpinnerStagesNumber.getValue() - touch < 5*(Integer)JSpinnerDelay.getValue())
						    			{
						    				
						    				machine.runFor((Long)JSpinnerStagesNumber.getValue(), 0);
						    				return machine;
						    			}
						    		}
						    		else if(stages && steps) // steps and stages
						    		{
						    			int touch = lastStats.get("touchedRotors");
						    			long times = machine.getStepsMade();
						    			// Remaining chips before the stage target and remaining
						    			// steps before the step limit. With no steps left the run
						    			// ends at once. Otherwise both limits go to one runFor as
						    			// soon as the steps are nearly spent or fewer than 50
						    			// chips remain.
						    			long timesToGo = (Long)JSpinnerStagesNumber.getValue()-touch;
						    			long timesLeft = (Long)JSpinnerStepsNumber.getValue()- times;
						    			if(timesLeft == 0)  
						    				return machine;
						    			if(timesLeft - JSliderStepByStepSpeed.getValue() <= 0
						    				|| timesToGo < 50)
						    			{
						    				machine.runFor((Long)JSpinnerStagesNumber.getValue(), timesLeft);
						    				return machine;
						    			}
						    		}
				    		
					
					         // step by step, if max refresh then just refresh once
							if(JCheckBoxStepByStep.isSelected() && sliderValue > (JSliderStepByStepSpeed.getMaximum()-2))
							{	                             
			            		// use amortized computations time
			            		long timeStart = System.currentTimeMillis();
					                              
			            		// Timed mode for slider values 14 and 15 repeats batches of 14000
			            		// moves until the delay has passed, then refreshes once. Example:
			            		// a delay of 40 packs as many batches as fit into about 40
			            		// milliseconds per refresh. With a delay of 0 the loop test fails
			            		// on an ordinary clock, so such a pass repaints without moving the
			            		// machine.
			            		long delay = (Integer)JSpinnerDelay.getValue();
			            		long timeCurrent = System.currentTimeMillis();
			                    
			                    while(timeStart+delay > timeCurrent)
			                    {
			                    	for(int j=0;j<14000;j++) // sic! since painting is so slow it makes sense to not paint often
			                    		machine.Next();
			                    	
			                    	timeCurrent = System.currentTimeMillis(); 
			                    }
			                    // Unlock, statistics, mark for update, repaint: the same refresh
			                    // sequence that done() uses.
			                    JPanelImage.setLock(false);
			                    updateStatsAndWait();
					            JPanelImage.setToUpdate();
								JScrollPaneImage.repaint();
								// sleep throws InterruptedException once the worker has been
								// cancelled with interruption, including a cancel kept by
								// updateStatsAndWait. That sends the loop to the catch, which
								// returns.
								Thread.sleep(0);
								continue;
							}
							// if stepByStep
							else if(JCheckBoxStepByStep.isSelected())
							{
								// if stepsByStep
			            		long timeStart = System.currentTimeMillis();
			            		long delay = (Integer)JSpinnerDelay.getValue();
			            		// Batch size is 2^slider moves: value 0 gives 1 move per refresh
			            		// and 13 gives 8192.
			            		int howMuch = (int) Math.pow(2,sliderValue);
				                for(int j=0;j<howMuch;j++)
				                {
				                	machine.Next();
				                }
				                long timeNow = System.currentTimeMillis();
				                JPanelImage.setLock(false);
				                updateStatsAndWait();
				                JPanelImage.setToUpdate();
								JScrollPaneImage.repaint();
								// Sleeps only what is left of the delay after moving and painting.
								// Example: a delay of 40 with 5 milliseconds spent gives a 35
								// millisecond sleep. A pass slower than the delay only checks for
								// interruption with sleep(0).
								if(timeStart+delay > timeNow)
								{
									Thread.sleep((timeStart+delay) - timeNow);
									continue;
								}
								else
								{
									Thread.sleep(0);
									continue;
								}
							}
							else if(!JCheckBoxStepByStep.isSelected())
							{
								// if checkboxes
								long numberOfSteps = 0;
								// Reached when Refresh delay is unchecked during a run. The
								// remaining steps and the stage target go to a single runFor, as
								// in the single-pass worker, and the loop ends.
								long numberOfStages = 0;
								if(steps)
								{
									numberOfSteps = (Long)JSpinnerStepsNumber.getValue()-machine.getStepsMade();
									if(numberOfSteps == 0)
										return machine;
								} 
								if(stages)
								{
									numberOfStages = (Long)JSpinnerStagesNumber.getValue();										
								}
								
								machine.runFor(numberOfStages, numberOfSteps);
			                	return machine;
							}
							
						} catch (InterruptedException e) {
							// it was interrrupted! stop next time
							return machine;
						} catch (OutOfMemoryError e) {
							// Reports the failure and returns the machine reached so far; done()
							// still restores the buttons and statistics.
							JOptionPane
							.showMessageDialog(
									null,
									"Computations hit the border of the array in which the machine is stored.\nMore memory cannot be allocated due to the java applet limitations.\nPlease try a different rotor sequence or run the applet as a standalone application using the instructions from the web page.",
									"Out of memory", JOptionPane.INFORMATION_MESSAGE);
						    
							return machine;
						}
				    }
				}

				// Executed in event dispatching thread
				@Override
				public void done() {
					 // Runs on the event thread after doInBackground returns or the worker is
					 // cancelled. It re-enables Start and Clear, disables Stop, unlocks the image
					 // and shows the final statistics and picture.
					 JButtonStart.setEnabled(true);
					 JButtonStop.setEnabled(false);
				     JButtonClear.setEnabled(true);
				     JPanelImage.setLock(false);
					 updateStats();
				     JPanelImage.setToUpdate();
				     JScrollPaneImage.repaint();
				}
			};
		}
		// no step by step model
		else
		{
			// Single-pass worker: it reads the criteria once, hands them to one runFor and leaves
			// all display updates to done(). The step limit is a remaining count while the stage
			// target is absolute. For example, 100000 steps allowed with 40000 already made by an
			// earlier walk gives runFor(stages, 60000).
			machineWorker = new SwingWorker<TheMachine, Void>() {
				@Override
				public TheMachine doInBackground() {
					JPanelImage.setLock(true);
						
					// get stopping parameters
					boolean steps = JCheckBoxSteps.isSelected();
					boolean stages = JCheckBoxStages.isSelected();
					long numberOfSteps = 0;	
					long numberOfStages = 0;
					if(steps)
					{
						numberOfSteps = (Long)JSpinnerStepsNumber.getValue()-machine.getStepsMade();
						// Nothing is left to do when the step limit has been reached, for instance
						// after continuing a walk that already used all allowed steps.
						if(numberOfSteps == 0)
							return machine;
					} 
					if(stages)
					{
						numberOfStages = (Long)JSpinnerStagesNumber.getValue();										
					}
					machine.runFor(numberOfStages,numberOfSteps);
				
				return machine;
				}

				@Override
				public void done() {
					JButtonStop.setEnabled(false);
				    JButtonStart.setEnabled(true);
				    JButtonClear.setEnabled(true);
				    JPanelImage.setLock(false);
				    updateStats();
				    JPanelImage.setToUpdate();
				    JScrollPaneImage.repaint();
				}
			};
		}
		// Starts doInBackground on a worker thread; go() itself returns right away.
		machineWorker.execute();	
	}



	/**
	 * 
	 * @return the rotor sequence selected in the initial rotor sequence panel
	 */
	private byte[] getInitialRotorSeq(boolean isStatic)
	{
		// Returns null after showing an error for an empty text, a character that is not a single
		// decimal digit, or a digit outside 1..c-1. c counts the die entry. For example, with die
		// plus four arrows, c is 5, "1414" becomes {1,4,1,4} and "15" is refused.
		String s = "";
		// Static and dynamic modes read separate text fields.
		if(isStatic) s = JTextFieldInitialSelectedRotorsStatic.getText();
		else s = JTextFieldInitialSelectedRotorsDynamic.getText();
		int c = RotorSequence.size();
		// some check: sign and range
		if(s.length() == 0)
		{
			JOptionPane
			.showMessageDialog(
					null,
					"Wrong initial sequence. Please enter digits from 1 to "
							+ (c - 1),
					"Wrong initial sequence", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		try {
			for (int i = 0; i < s.length(); i++) {
				// Each character is parsed alone, so a sign or a letter throws
				// NumberFormatException and no multi-digit number can occur. With only the die in
				// the sequence c is 1, so every nonempty text is refused.
				int digit = Integer.valueOf(s.substring(i, i + 1));
				if (digit < 1 || digit >= c) {
					JOptionPane
							.showMessageDialog(
									null,
									"Wrong initial sequence. Please enter digits from 1 to "
											+ (c - 1),
									"Wrong initial sequence",
									JOptionPane.ERROR_MESSAGE);
					return null;
				}

			}
		} catch (NumberFormatException nfe) {
			JOptionPane
					.showMessageDialog(
							null,
							"Wrong initial sequence. Please enter digits from 1 to "
									+ (c - 1), "Wrong initial sequence",
							JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// convert it to bytes
		byte[] seq = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			// Every character passed the checks above, so parsing it again into a byte cannot
			// fail.
			seq[i] = Byte.valueOf(s.substring(i, i + 1));
		}
		return seq;

	}
	
	/**
	 * Clears the inside machine.
	 * Creates a new machine.
	 */
	private void clear() {
		// depends which is selected
		
		if(JRadioButtonSingleSource.isSelected())
		{
			// The multi-source radio group picks the machine class and the initial-rotors group
			// picks its constructor. A refused sequence text returns before anything else changes,
			// keeping the previous machine, worker, buttons and display.
			if (JRadioButtonInitialRotorsNone.isSelected()) // none is selected
			{
				this.machine = new MatrixMachine();
			} else if (JRadioButtonInitialRotorsRandom.isSelected()) // random
																	// direction
			{
				this.machine = new MatrixMachine(RotorSequence);
			} else if (JRadioButtonInitialRotorsGivenStatic.isSelected()) // static
			{ 
				byte[] seq = getInitialRotorSeq(true);
				if(seq == null)
					return;
				// The boolean separates static mode, false, from dynamic mode, true, matching the
				// radio button chosen.
				this.machine = new MatrixMachine(RotorSequence, seq, false);
			} else if (JRadioButtonInitialRotorsGivenDynamic.isSelected()) // dynamic
			{
				byte[] seq = getInitialRotorSeq(false);
				if(seq == null)
					return;
				this.machine = new MatrixMachine(RotorSequence, seq, true);
			}	
		}
		else if(JRadioButtonMultiSourceSimultaneous.isSelected())
		{
			if (JRadioButtonInitialRotorsNone.isSelected()) // none is selected
			{
				// The leading true selects simultaneous chip movement; the non-simultaneous branch
				// below passes false to the same constructors.
				this.machine = new MultiSourceMatrixMachine(true);
			} else if (JRadioButtonInitialRotorsRandom.isSelected()) // random
																	// direction
			{
				this.machine = new MultiSourceMatrixMachine(true, RotorSequence);
			} else if (JRadioButtonInitialRotorsGivenStatic.isSelected()) // static
			{ 
				byte [] seq = getInitialRotorSeq(true); 
				if(seq == null)
					return;
				this.machine = new MultiSourceMatrixMachine(true, RotorSequence,seq,false);
			} else if (JRadioButtonInitialRotorsGivenDynamic.isSelected()) // dynamic
			{
				byte [] seq = getInitialRotorSeq(false); 
				if(seq == null)
					return;
				this.machine = new MultiSourceMatrixMachine(true, RotorSequence,seq,true);
			}
			// Sources are taken from the drawing panel after the machine is built. Each one is
			// added, then normalizeSources runs once. With no sources drawn the list can be null,
			// and then none are added.
			List<Point> sources = JPanelImage.getSources();
			if(sources != null)
			{
				for(Point p: sources)
				{
					((MultiSourceMatrixMachine)machine).addSource(p.x,p.y);
				}
				((MultiSourceMatrixMachine)machine).normalizeSources();
			}
		}
		else if(JRadioButtonMultiSourceNonSimultaneous.isSelected())
		{
			if (JRadioButtonInitialRotorsNone.isSelected()) // none is selected
			{
				this.machine = new MultiSourceMatrixMachine(false);
			} else if (JRadioButtonInitialRotorsRandom.isSelected()) // random
																	// direction
			{
				this.machine = new MultiSourceMatrixMachine(false, RotorSequence);
			} else if (JRadioButtonInitialRotorsGivenStatic.isSelected()) // static
			{ 
				byte[] seq = getInitialRotorSeq(true);
				if(seq == null)
					return;
				this.machine = new MultiSourceMatrixMachine(false, RotorSequence,seq,false);
			} else if (JRadioButtonInitialRotorsGivenDynamic.isSelected()) // dynamic
			{
				byte[] seq = getInitialRotorSeq(false);
				if(seq == null)
					return;
				this.machine = new MultiSourceMatrixMachine(false, RotorSequence,seq,true);
			}
			List<Point> sources = JPanelImage.getSources();
			if(sources != null)
			{
				for(Point p: sources)
				{
					((MultiSourceMatrixMachine)machine).addSource(p.x,p.y);
				}
				((MultiSourceMatrixMachine)machine).normalizeSources();
			}
		}
		
		// Any running worker is cancelled and dropped. Its done() later restores Stop and Clear,
		// while Start is enabled right here.
		if (machineWorker != null) {
			machineWorker.cancel(true);
			machineWorker = null;
		}
		JButtonStart.setEnabled(true);

		// point that at the empty machine
		JPanelImage.setMachine(machine);
		// The panel is switched to the new machine first, so drawSources and updateStats work on
		// it.
		JPanelImage.drawSources();
		updateStats();
	}

	
	/**
	 * Starts the new machine.
	 */
	private void startMachine() {
		// clear() builds a fresh machine from the current settings before Start. go() still runs
		// if Start throws. A refused initial sequence leaves the old machine, and nothing starts.
		TheMachine oldMachine = this.machine;
		clear();
		if(this.machine == oldMachine)
			return;
		try {
			// Start seeds the walk from RotorSequence; any exception it throws is reported as a
			// memory message.
			this.machine.Start(RotorSequence);
		} catch (Exception e) {
			// not enough memory to start a machine from the RotorSequence
			JOptionPane.showMessageDialog(null,
					"Not enough memory for further computation.",
					"Out of memory", JOptionPane.ERROR_MESSAGE);
		}
		go();		
	}
	/**
	 * Continues walk from the final configuration.
	 */
	private void continueWalk()
	{
		// Used by Go once chips have settled. The machine continues from its final configuration
		// with the current RotorSequence, and go() applies the current criteria, where the step
		// limit counts from the steps already made.
		machine.continueWalk(RotorSequence);
		go();
	}
	
	/**
	 * Stops the machine
	 */
	private void stopMachine() {

		// Stop is enabled only by go(), which assigns machineWorker in the same event-thread call.
		// The button state and image are restored at once here, but Start stays disabled until the
		// cancelled worker's done() runs.
		machineWorker.cancel(true);
		

		JPanelImage.setLock(false);
		updateStats();
		JButtonStop.setEnabled(false);
		JButtonClear.setEnabled(true);
		JPanelImage.setToUpdate();
		JScrollPaneImage.repaint();

	}

	/**
	 * Runs updateStats on the event dispatching thread for the worker, which waits for it, so
	 * the machine does not move meanwhile. A cancel while waiting is kept for the worker.
	 */
	private void updateStatsAndWait() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					updateStats();
				}
			});
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that the worker's next sleep sees the cancel.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// A failure inside updateStats is rethrown in the worker with its original cause.
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Prints the statistics from the current machine
	 */
	private void updateStats() {
		// print statistics
		
		lastStats = machine.getStatistics();
		// Prints up to three decimals with no trailing zeros; for example 12.34567 prints as
		// 12.346 and 4.5 as 4.5.
		DecimalFormat format = new DecimalFormat("###.###");
		StringBuffer stats = new StringBuffer(255);
		stats.append("Statistics\n\n");
		stats.append("Number of chips: ");
		stats.append(lastStats.get("touchedRotors"));
		stats.append("\nInradius: "
				+ format.format(machine.getInradius()));
		stats.append("\nOutradius: "
				+ format.format(machine.getOutradius()));
		stats
				.append("\nDifference: "
				+ format.format(Math.abs(machine.getOutradius()
						- machine.getInradius())));
		stats.append("\nWidth: ");
		// Width is the west extent plus the east extent plus the centre cell, so 120 and 130 give
		// 251. A negative sum means the int addition overflowed, and 0 is shown instead.
		if (lastStats.get("West") + lastStats.get("East") + 1 < 0) {
			// max value exceeded
			stats.append(0);
		} else
			stats.append(lastStats.get("West") + lastStats.get("East")
					+ 1);
		stats.append("\nHeight: ");
		if (lastStats.get("North") + lastStats.get("South") + 1 < 0) {
			// max value exceeded
			stats.append(0);
		} else
			stats.append(lastStats.get("North")
					+ lastStats.get("South") + 1);
		// Each caller here runs this on the event thread: clear(), done(), stopMachine and the
		// invokeAndWait wrapper.
		JTextPaneLeft.setText(stats.toString());
	}
	
	/**
	 * Creates the GUI
	 */
	private void GUIInit(final RootPaneContainer frame) {
		
		// Builds every widget into frame, and the order matters. JPanelArrows and the arrow
		// buttons must exist before initJPanelOptions fills the arrow pad. initJPanelOptions
		// creates the slider and the Save button before initJPanelLeft uses them. The arrow strip
		// must exist before appletMode or main call addArrow. This constraint object is reused for
		// the three cells of JPanelPane.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(insets, insets, insets, insets);
		c.gridx = 0;
		c.gridy = 0;

		
		
		JButtonShow = initJButtonShow();
		
		

		// direction buttons
		JButtonW = new JButton("");
		JButtonW.setIcon(new ImageIcon(getClass().getResource(
				"arrowW.gif")));
		JButtonNW = new JButton("");
		JButtonNW.setIcon(new ImageIcon(getClass().getResource(
				"arrowNW.gif")));
		JButtonN = new JButton("");
		JButtonN.setIcon(new ImageIcon(getClass().getResource(
				"arrowN.gif")));
		JButtonNE = new JButton("");
		JButtonNE.setIcon(new ImageIcon(getClass().getResource(
				"arrowNE.gif")));
		JButtonE = new JButton("");
		JButtonE.setIcon(new ImageIcon(getClass().getResource(
				"arrowE.gif")));
		JButtonSE = new JButton("");
		JButtonSE.setIcon(new ImageIcon(getClass().getResource(
				"arrowSE.gif")));
		JButtonS = new JButton("");
		JButtonS.setIcon(new ImageIcon(getClass().getResource(
				"arrowS.gif")));
		JButtonSW = new JButton("");
		JButtonSW.setIcon(new ImageIcon(getClass().getResource(
				"arrowSW.gif")));

		// Each arrow-pad button appends its own direction through addArrow.
		JButtonW.addActionListener(new ArrowAction(Direction.West));
		JButtonNW.addActionListener(new ArrowAction(Direction.NorthWest));
		JButtonN.addActionListener(new ArrowAction(Direction.North));
		JButtonNE.addActionListener(new ArrowAction(Direction.NorthEast));
		JButtonE.addActionListener(new ArrowAction(Direction.East));
		JButtonSE.addActionListener(new ArrowAction(Direction.SouthEast));
		JButtonS.addActionListener(new ArrowAction(Direction.South));
		JButtonSW.addActionListener(new ArrowAction(Direction.SouthWest));

		JButtonBackSpace = initJButtonBackSpace();

		JComboBoxColorCombinations = initJComboBoxColorCombinations();

		

		JTextPaneLeft = new JTextPane();
		JScrollPane JScrollPaneLeft = new JScrollPane(JTextPaneLeft);
		// The statistics pane always shows a vertical scroll bar and never scrolls sideways.
		JScrollPaneLeft
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		JScrollPaneLeft
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// A 3 by 3 grid that initJPanelTop fills row by row, with the eight arrows around
		// Backspace in the middle.
		JPanelArrows = new JPanel(new GridLayout(3, 3));
		JPanelPane = new JPanel(new GridBagLayout());
		


		// Starts with the machine created by init(); clear() later points the panel at each new
		// machine.
		JPanelImage = new DrawingSpace(machine);


		
		// create the tabbed pane with options
		JPanelOptions = initJPanelOptions();
		
		
		// initJPanelOptions must run before this. It creates JSliderStepByStepSpeed and
		// JButtonSave, which initJPanelLeft and the code below use.
		JPanelLeft = initJPanelLeft();
				
		
		JSplitPaneLeft = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				JPanelLeft, JScrollPaneLeft);
		// A resize weight of 0.5 splits extra height evenly between the controls and the
		// statistics.
		JSplitPaneLeft.setResizeWeight(0.5);

		JScrollPaneArrows = initArrowSequencePanels();

		// construct

		c.gridheight = 1;

		// Options sit at column 1, row 0, without stretching. The left split spans rows 0 and 1 in
		// column 0. The image takes column 1, row 1, and all spare space through its weights of 1.
		c.gridx = 1;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.weighty = 0;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.FIRST_LINE_END;
		JPanelPane.add(JPanelOptions, c);

		

		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 2;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.LINE_START;
		JPanelPane.add(JSplitPaneLeft, c);

		
		c.gridheight = 1;
		// sets scroll pane with image
		JScrollPaneImage = new DrawingScrollPane(JPanelImage);
		c.gridx = 1;
		c.gridy = 1;
		
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		JPanelPane.add(JScrollPaneImage, c);
		
		// The arrow sequence strip runs across the top, with everything else below it.
		JPanelMaster = initJPanelMaster();
		
		
		// add master to applet
		
		frame.setContentPane(JPanelMaster);
		// set tooltips
		initToolTips();
		
		// try to get browser property
		String browser = null;
		try {
		 // A set browser property, or a security manager refusing to read it, marks a run inside a
		 // browser. In that case Save and Import get an extra listener that shows the restriction.
		 // Their own listeners stay attached, so a click runs both.
		 browser = System.getProperty( "browser" );
		} catch (SecurityException se ) {
			browser = "Some strange browser";
		}
		if(browser != null)
		{
			JButtonSave.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Java applet restrictions
						JOptionPane
								.showMessageDialog(
										null,
										"Because of java applet restrictions you have to run this program seperately from the browser.\n In order to save or load images please download the jar file from the web page and run\njava -jar propp.jar",
										"Java applet restriction", JOptionPane.INFORMATION_MESSAGE);
					}
				});
			
			JButtonReadSources.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Java applet restrictions
					JOptionPane
							.showMessageDialog(
									null,
									"Because of java applet restrictions you have to run this program seperately from the browser.\n In order to save or load images please download the jar file from the web page and run\njava -jar propp.jar",
									"Java applet restriction", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
	}

	/**
	 * Builds the left control column: Show options, color combinations, Start, Stop and Clear, the
	 * speed slider, zoom and auto resize. GridBag rows without components take no space, so the
	 * gaps in the row numbers below leave no gaps on screen.
	 */
	private JPanel initJPanelLeft()
	{ 
		// create the basic panel
		
		JButtonStart = new JButton("Go!");
		JButtonStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// A machine with settled chips is continued. A fresh or cleared one is rebuilt
				// from the settings and started, after refreshing drawn sources when in draw mode.
				// Example: after Clear the count is 0, so startMachine runs.
				if (machine.getStatistics().get("touchedRotors") > 0)
					continueWalk();
				else {
					if (JPanelImage.isDrawMode())
						JPanelImage.refreshSources();
					startMachine();
				}
			} // end actionPerformed
		});

		JButtonStop = new JButton("Stop");
		JButtonStop.setEnabled(false);
		JButtonStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopMachine();
			}
		});

		JButtonClear = new JButton("Clear");
		JButtonClear.setEnabled(false);
		JButtonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the picture, then rebuilds the machine from the current settings, so the
				// next Go starts a new walk.
				JScrollPaneImage.clear();
				clear();

			}
		});

		JButtonZoomOut = new JButton("Zoom out");
		JButtonZoomOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Zooming turns auto resize off in both the checkbox and the pane, keeping the two
				// in agreement; this button halves the scale.
				JCheckBoxAutoResize.setSelected(false);
				JScrollPaneImage.setAutoResize(false);
				JScrollPaneImage.zoom(0.5f);
			}
		});

		JButtonZoomIn = new JButton("Zoom in");
		JButtonZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same as zoom out, but doubles the scale.
				JCheckBoxAutoResize.setSelected(false);
				JScrollPaneImage.setAutoResize(false);
				JScrollPaneImage.zoom(2.0f);
			}
		});

		JCheckBoxAutoResize = new JCheckBox("Auto resize");
		JCheckBoxAutoResize.setSelected(true);
		JCheckBoxAutoResize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Keeps the pane's auto resize in line with the checkbox.
				JScrollPaneImage.setAutoResize(JCheckBoxAutoResize.isSelected());
			}
		});

		JButtonCenter = new JButton("Center");
		JButtonCenter.setSelected(false);
		JButtonCenter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JScrollPaneImage.center();
			}
		});
		
		// color combinations and controls
		// add to this panel
		GridBagConstraints cLeft = new GridBagConstraints();
		cLeft.insets = new Insets(insets, insets, insets, insets);
		cLeft.gridx = 0;
		cLeft.gridy = 0;
		
		
		JPanel panel = new JPanel(new GridBagLayout());
		
		cLeft.gridx = 0;
		cLeft.gridy = 0;
		cLeft.gridwidth = 2;
		cLeft.anchor = GridBagConstraints.NORTH;
		JPanel JPanelShow = new JPanel();
		JPanelShow.add(JButtonShow);

		panel.add(JPanelShow, cLeft);
		
		cLeft.gridwidth = 1;
		cLeft.anchor = GridBagConstraints.CENTER;
		cLeft.gridx = 0;
		cLeft.gridy = 1;
		cLeft.gridwidth=2;
		cLeft.fill = GridBagConstraints.HORIZONTAL;
		panel.add(JComboBoxColorCombinations, cLeft);
		
		// a separator
		cLeft.fill = GridBagConstraints.NONE;
		cLeft.gridwidth = 1;
		cLeft.gridx = 0;
		cLeft.gridy = 2;
		// ipady 20 gives the empty panel a 20-pixel height so it acts as a spacer. It is reset
		// right after because GridBagLayout copies the constraints on add, so only later cells
		// would inherit the value.
		cLeft.ipady= 20;
		JPanel sep0 = new JPanel();
		panel.add(sep0, cLeft);
		
		cLeft.ipady= 0;
		
		// start, stop and clear buttons
		JPanel buttons = new JPanel(new GridBagLayout());
		buttons.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		GridBagConstraints b = new GridBagConstraints();
		
		b.ipadx=0;
		b.ipady=0;
		b.fill=GridBagConstraints.BOTH;
		// Inside the etched box, Start and Stop share a row and Clear sits under Stop; the gridy
		// values here are relative to that box.
		b.insets = new Insets(5, 30, 5, 30);
		
		
		b.gridx = 0;
		b.gridy = 3;
		buttons.add(JButtonStart, b);
		b.gridx = 1;
		b.gridy = 3;
		buttons.add(JButtonStop, b);
		b.gridx = 1;
		b.gridy = 4;
		buttons.add(JButtonClear, b);
		
		cLeft.gridx = 0;
		cLeft.gridy = 3;
		cLeft.gridwidth = 2;
		cLeft.fill=GridBagConstraints.BOTH;
		panel.add(buttons, cLeft);
		cLeft.gridwidth = 1;
		cLeft.fill=GridBagConstraints.NONE;
		
		// a separator
		cLeft.gridx = 0;
		cLeft.gridy = 5;
		cLeft.ipady= 20;
		JPanel sep1 = new JPanel();
		panel.add(sep1, cLeft);
		cLeft.ipady= 0;
		
		// zoom
		cLeft.gridx = 0;
		cLeft.gridy = 11;
		panel.add(JButtonZoomIn, cLeft);
		cLeft.gridx = 1;
		cLeft.gridy = 11;
		panel.add(JButtonZoomOut, cLeft);

		// slider
		cLeft.gridx = 0;
		cLeft.gridy = 9;
		cLeft.gridwidth = 2;
		panel.add(new JLabel("Speed"), cLeft);
		cLeft.gridwidth = 1;
		cLeft.gridx = 0;
		cLeft.gridy = 10;
		cLeft.gridwidth = 2;
		panel.add(JSliderStepByStepSpeed, cLeft);
		cLeft.gridwidth = 1;

		// auto resize
		cLeft.gridx = 0;
		cLeft.gridy = 12;
		cLeft.gridwidth = 1;
		panel.add(JCheckBoxAutoResize, cLeft);
		cLeft.gridx = 1;
		cLeft.gridy = 12;
		cLeft.gridwidth = 1;
		panel.add(JButtonCenter, cLeft);

		return panel;

	}
	
	/**
	 * Builds the options block: the tabbed pane with the Explain button laid over it in a
	 * JLayeredPane. The block is wrapped in a hidden panel that the Show options button toggles.
	 */
	private JPanel initJPanelOptions() {
		
		// The tab order gives indices 0 to 3, which the Explain button maps to help tabs 2 to 5.
		JTabbedPane options = new JTabbedPane(JTabbedPane.LEFT);
		JPanelStopCriteria = initJPanelStopCriteria();
		JPanelTop = initJPanelTop();
		JPanelMultiSource = initJPanelMultiSource();
		JPanelInitialRotors = initJPanelInitialRotors();
		options.addTab("Change rotors", JPanelTop);
		options.addTab("Display options", JPanelStopCriteria);
		options.addTab("Initial rotor seq.", JPanelInitialRotors);
		options.addTab("Multi-source", JPanelMultiSource);

		JPanel wrappedPane = new JPanel(new GridBagLayout());
		// Explicit bounds give the options tabs a height before layout, which the Explain button
		// position below and the layered pane size depend on.
		options.setBounds(0,0,options.getPreferredSize().width,options.getPreferredSize().height);
		JTabbedPaneOptions = options;
		
		GridBagConstraints c = new GridBagConstraints();		
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.insets = new Insets(0,0,0,0);
		c.weightx = 1;

		// resize tabbed pane when layered pane is repainted
		JLayeredPane layeredPane = new JLayeredPane() {
			// JLayeredPane has no layout manager by default, so each repaint stretches the tabs to
			// the layered pane's width by hand while keeping their height.
			public void repaint() {
		       super.repaint();
		       JTabbedPaneOptions.setBounds(0,0,this.getWidth(),JTabbedPaneOptions.getHeight());
		    }
		};
		// Layer 2 is painted above layer 1, so the Explain button stays on top of the tabs.
		layeredPane.add(options, new Integer(1));
		JButtonExplain = initJButtonExplain();
		layeredPane.add(JButtonExplain, new Integer(2));
		// Places the button in the bottom-left corner, 6 pixels in, with its 20-pixel height
		// ending at the bottom edge of the tabs.
		JButtonExplain.setBounds(6,options.getHeight()-20,100,20);
		// Sized to the tabs' preferred size so the wrapping GridBag cell reserves that space.
		layeredPane.setPreferredSize(options.getPreferredSize());
		layeredPane.setMinimumSize(options.getPreferredSize());
		
		wrappedPane.add(layeredPane, c);
		
		// Starts hidden; showTop toggles it and shifts the image by its height.
		wrappedPane.setVisible(false);

		return wrappedPane;
	}
	
	
	/**
	 * Returns an empty GridBag panel nested in another GridBag panel.
	 */
	private JPanel initJPanelBasic() {
	
		JPanel pane = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();		
		c.insets = new Insets(10, 10, 10, 10);
	

		
		JPanel containerPane = new JPanel(new GridBagLayout());
		containerPane.add(pane);
		return containerPane;
	}
	
	
	/**
	 * Builds the Multi-source tab: three mode radio buttons plus the Draw, Reset and Import source
	 * tools, which only the multi-source modes enable.
	 */
	private JPanel initJPanelMultiSource() {
		
		JPanel pane = new JPanel(new GridBagLayout());
		
		JButtonClearSources = new JButton("Reset sources");
		JButtonClearSources.setEnabled(false);
		// Forgets all sources, clears the picture and rebuilds a machine without sources. It then
		// returns to draw mode with auto resize off.
		JButtonClearSources.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lastSourceList = null;
				JPanelImage.setSources(null);
				JScrollPaneImage.clear();
				clear();
				JScrollPaneImage.setDraw(true);
				// disable auto resize
				JCheckBoxAutoResize.setSelected(false);
			}
		});
		
		JButtonDraw = new JButton("Draw sources");
		JButtonDraw.setEnabled(false);
		JButtonDraw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Drawing is enabled before clear(), which rebuilds the machine with whatever
				// sources the panel already holds.
				JScrollPaneImage.setDraw(true);
				clear();
				// disable auto resize since we need to draw on a bigger grid
				// and not overdraw the other one
				JCheckBoxAutoResize.setSelected(false);
			}
		});
		JButtonReadSources = new JButton("Import sources from an image");
		JButtonReadSources.setEnabled(false);
		JButtonReadSources.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(false);
				fc.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
					public boolean accept(File f) {
						// Accepts readable files with an extension after a dot that is not the
						// first character, equal to png ignoring case. Thus "a.PNG" passes, while
						// ".png" and "a." do not.
						if (!f.canRead())
							return false;

						String ext = null;
						String s = f.getName();
						int i = s.lastIndexOf('.');

						if (i > 0 && i < s.length() - 1) {
							ext = s.substring(i + 1).toLowerCase();
						}
						if (ext != null) {
							return (ext.equals("png"));
						} else {
							return false;
						}

					}

					public String getDescription() {
						return "PNG files (*.png)";
					}
				});
				
				
				if (fc.showOpenDialog(TheApplet.this) == JFileChooser.CANCEL_OPTION) {
					return;
				}
				File f = fc.getSelectedFile();
								
				BufferedImage img = null;
				boolean fileReadOK = true;
				
				
				try {
					img = ImageIO.read(f);
				} catch (Exception ex) {
					fileReadOK = false;
				}

				// readSources is called even when ImageIO failed and img is null, and either
				// failure shows the same error. The last two arguments are a quarter of the
				// panel's width and height.
				if (!JPanelImage.readSources(img, JPanelImage.getWidth()/4,JPanelImage.getHeight()/4) || !fileReadOK) {
					JOptionPane
							.showMessageDialog(null, "Reading image failed!",
									"Write error", JOptionPane.ERROR_MESSAGE);
				} else {
					JTextPaneLeft
							.setText(JTextPaneLeft.getText()
									+ "\nFile " + f.getName()
									+ " succesfully read.");
					JPanelImage.drawSources();
				}
				
				// Runs whether or not the read worked, so the machine is rebuilt with the sources
				// the panel now holds.
				clear(); 
				JCheckBoxAutoResize.setSelected(false);
				
			}
		});
		
		JRadioButtonSingleSource = new JRadioButton("Single source", true);
		JRadioButtonSingleSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// The source tools are usable only in the two multi-source modes.
				JButtonDraw.setEnabled(false);
				JButtonReadSources.setEnabled(false);
				JButtonClearSources.setEnabled(false);
				
				// clear() below replaces this with a machine built from the initial-rotor
				// settings, unless the sequence text is refused.
				machine = new MatrixMachine();
				JScrollPaneImage.setDraw(false);
				JButtonClear.setToolTipText("Clears the display");
				
			// make the display as it is
				lastSourceList = null;
				JPanelImage.setSources(null);
				JScrollPaneImage.clear();
			
				clear();
				
			}
		});
		
		JRadioButtonMultiSourceNonSimultaneous = new JRadioButton("Multi-source with one chip per time movement", false);
		JRadioButtonMultiSourceNonSimultaneous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				JButtonDraw.setEnabled(true);
				JButtonReadSources.setEnabled(true);
				JButtonClearSources.setEnabled(true);
				
				// Replaced only when clear() runs below.
				machine = new MultiSourceMatrixMachine(false);
				JButtonClear.setToolTipText("Clears the display but keeps the sources");
				JScrollPaneImage.setDraw(true);
				// no overdrawing if the list of sources is not null -- 
				// then this is the old image restored!
				if(lastSourceList == null)
				{
					JScrollPaneImage.clear();
					clear();
				}
				// disable auto resize since we need to draw on a bigger grid
				// and not overdraw the other one
				JCheckBoxAutoResize.setSelected(false);
				
			}
		});
		
		JRadioButtonMultiSourceSimultaneous = new JRadioButton("Multi-source with simultaneous chips movement", false);
		JRadioButtonMultiSourceSimultaneous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				JButtonDraw.setEnabled(true);
				JButtonReadSources.setEnabled(true);
				JButtonClearSources.setEnabled(true);
				
				machine = new MultiSourceMatrixMachine(true);
				JButtonClear.setToolTipText("Clears the display but keeps the sources");
				
				JScrollPaneImage.setDraw(true);
				if(lastSourceList == null)
				{
					JScrollPaneImage.clear();
					clear();
				}
				// disable auto resize since we need to draw on a bigger grid
				// and not overdraw the other one
				JCheckBoxAutoResize.setSelected(false);
			}
		});
		
		// One mode is selected at a time; clear() tests single first, then simultaneous, then
		// non-simultaneous.
		ButtonGroupMultiSource = new ButtonGroup();
		ButtonGroupMultiSource.add(JRadioButtonSingleSource);
		ButtonGroupMultiSource.add(JRadioButtonMultiSourceNonSimultaneous);
		ButtonGroupMultiSource.add(JRadioButtonMultiSourceSimultaneous);
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		pane.add(JRadioButtonSingleSource,c);
		
		c.gridx = 0;
		c.gridy = 1;
		pane.add(JRadioButtonMultiSourceNonSimultaneous, c);
		
		c.gridx = 0;
		c.gridy = 2;
		pane.add(JRadioButtonMultiSourceSimultaneous, c);
		
		JPanel innerPane = new JPanel();
		innerPane.add(JButtonDraw);
		innerPane.add(JButtonClearSources);
		innerPane.add(JButtonReadSources);
		
		
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridwidth = 1;
		pane.add(innerPane, c);
		
		return pane;
	}
	/**
	 * Must run after every control exists. The single-source radio button gets two tooltips, and
	 * the later call replaces the earlier text.
	 */
	private void initToolTips() {
		// set tooltips
		JRadioButtonSingleSource.setToolTipText("Resets the machine");
		JButtonDraw.setToolTipText("Draw sources on the display with a pencil");
		JButtonStart.setToolTipText("Starts the computations");
		JButtonStop.setToolTipText("Stops the computations");
		JButtonClear.setToolTipText("Clears the display");
		JButtonShow.setToolTipText("Toggles displaying of additional options");
		JButtonSave.setToolTipText("Lets you save the image in a file");
		JButtonBackgroundColor
				.setToolTipText("Pick a different background color");
		JCheckBoxStages.setToolTipText("Stops the machine after given number of chips has settled");
		JCheckBoxStepByStep.setToolTipText("Refresh the display during progress. Use the slider to specify how often to refresh.");
		JSliderStepByStepSpeed.setToolTipText("How often to refresh the display. \n'1' means after every move of a chip, 'max speed' will give the maximum speed your computer can do.");
		JSpinnerDelay.setToolTipText("Time delay beetween each refresh");
		JComboBoxColorCombinations.setToolTipText("Choose one of example color combinations for the rotor sequence");
		JButtonBackSpace.setToolTipText("Throw out the last direction from the rotor sequence");
		JRadioButtonInitialRotorsNone.setToolTipText("At the beginning each rotor is set to the first direction on the sequence");
		JRadioButtonInitialRotorsRandom
				.setToolTipText("At the beginning each rotor is set to a random direction from the sequence");
		JRadioButtonInitialRotorsGivenDynamic
				.setToolTipText("At the beginning each new rotor encountered by a chip during a walk is set to the next direction from given list.");
		JRadioButtonInitialRotorsGivenStatic
				.setToolTipText("At the beginning rotors are set to one of directions from given list in horizontal order.");
		JTextFieldInitialSelectedRotorsStatic
				.setToolTipText("Enter here numbers corresponding to the arrows in rotor sequence above. I.e. 1414 or 2123.");
		JTextFieldInitialSelectedRotorsDynamic
		.setToolTipText("Enter here numbers corresponding to the arrows in rotor sequence above. I.e. 1414 or 2123.");
		JRadioButtonSingleSource.setToolTipText("The default model. One source in the middle of display.");
		JRadioButtonMultiSourceNonSimultaneous.setToolTipText("Many sources from which the chips come out. Only one chip is moving at a time, after it reaches a new rotor, a chip at next source is created. Warning: setting this clears the current display!");
		JRadioButtonMultiSourceSimultaneous.setToolTipText("Many sources from which the chips come out. Chips move independently of each other, but each source has only one moving chip at a time. Warning: setting this clears the current display!");
	
	}

	/**
	 * Builds the initial-rotors tab. clear() maps None to the constructors without a sequence and
	 * Random to those taking RotorSequence. The two given modes go to those taking the parsed
	 * digits, with false for static and true for dynamic.
	 */
	private JPanel initJPanelInitialRotors() {
		JPanel pane = new JPanel(new GridBagLayout());
		final int size = 12;
		
		// setup radio buttons
		ButtonGroupInitialRotors = new ButtonGroup();
		JRadioButtonInitialRotorsNone = new JRadioButton("None", true);
		JRadioButtonInitialRotorsRandom = new JRadioButton(
				"Set rotors to random position from the sequence");
		JRadioButtonInitialRotorsGivenStatic = new JRadioButton(
				"Set rotors to given directions statically: ");
		JRadioButtonInitialRotorsGivenDynamic = new JRadioButton(
		"Set rotors to given directions dynamically: ");
		
		// Twelve columns wide; each field is parsed only when its mode is selected.
		JTextFieldInitialSelectedRotorsStatic = new JTextField(size);
		JTextFieldInitialSelectedRotorsDynamic = new JTextField(size);
		ButtonGroupInitialRotors.add(JRadioButtonInitialRotorsNone);
		ButtonGroupInitialRotors.add(JRadioButtonInitialRotorsRandom);
		ButtonGroupInitialRotors.add(JRadioButtonInitialRotorsGivenStatic);
		ButtonGroupInitialRotors.add(JRadioButtonInitialRotorsGivenDynamic);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		pane.add(JRadioButtonInitialRotorsNone, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		pane.add(JRadioButtonInitialRotorsRandom, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		pane.add(JRadioButtonInitialRotorsGivenStatic, c);
		
		
		
		c.gridx = 1;
		c.gridy = 2;
		pane.add(JTextFieldInitialSelectedRotorsStatic, c);
		
		c.gridx = 0;
		c.gridy = 3;
		pane.add(JRadioButtonInitialRotorsGivenDynamic, c);
		
		c.gridx = 1;
		c.gridy = 3;
		pane.add(JTextFieldInitialSelectedRotorsDynamic, c);
		
		
		return pane;
	}

	/**
	 * Loads an HTML resource, resolved against this class's package, into a scrolling editor pane.
	 * If loading throws, an error label takes its place, so the help dialog still opens.
	 */
	private JPanel createHelpPanel(String url)
	{
		URL helpURL = getClass().getResource(url);
		JPanel p = new JPanel(new BorderLayout());
				
		// load the file
		
		try {
			JEditorPane htmlPane = new JEditorPane(helpURL);
			p.add(new JScrollPane(htmlPane));
		} catch (Exception e) { 
			p.add(new JLabel("Error: Can't load the help file!")) ;
		}
		return p;
	}
	
	/**
	 * Fills the arrow pad in row order, which gives a compass: NW N NE, then W Backspace E, then
	 * SW S SE.
	 */
	private JPanel initJPanelTop() {

		JPanel mainPane = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(insets, insets, insets, insets);
		
		// buttons

		JPanelArrows.add(JButtonNW);
		JPanelArrows.add(JButtonN);
		JPanelArrows.add(JButtonNE);
		JPanelArrows.add(JButtonW);
		JPanelArrows.add(JButtonBackSpace);

		JPanelArrows.add(JButtonE);
		JPanelArrows.add(JButtonSW);
		JPanelArrows.add(JButtonS);
		JPanelArrows.add(JButtonSE);

		
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight=3;
		mainPane.add(JPanelArrows,c);
		
		

		return mainPane;
	}

	/**
	 * 
	 * Initiates the top panel with the arrow sequence.
	 */
	private JScrollPane initArrowSequencePanels() {

		// arrow panel
		GridLayout JPanelArrowSpaceLayout = new GridLayout(1, 0);
		// One row with as many columns as there are buttons. addArrow and Backspace adjust its
		// preferred width, and the centring FlowLayout lets the scroll pane show a horizontal bar
		// once that width exceeds the view.
		JPanelArrowSpace = new JPanel(JPanelArrowSpaceLayout);
		JPanelArrowSpace.setPreferredSize(new Dimension(40, 40));

		// spanning panel to center arrow space
		FlowLayout JPanelArrowSpaceSpannerLayout = new FlowLayout();
		JPanelArrowSpaceSpannerLayout.setVgap(0);
		JPanelArrowSpaceSpannerLayout.setHgap(0);
		JPanelArrowSpaceSpannerLayout.setAlignment(FlowLayout.CENTER);
		JPanelArrowSpaceSpanner = new JPanel(JPanelArrowSpaceSpannerLayout);
		JPanelArrowSpaceSpanner.add(JPanelArrowSpace);

		JScrollPane pane = new JScrollPane(JPanelArrowSpaceSpanner,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setPreferredSize(new Dimension(100, 40));
		return pane;
	}

	/**
	 * Builds the Explain button and, once, its non-modal help dialog with seven tabs loaded from
	 * HTML resources.
	 */
	private JButton initJButtonExplain() {
		JButton JButtonExplainInner = new JButton("[ Explain ? ]");

		// initiate the the dialog window
		JDialogExplain = new JDialog();
		
		final JDialog dialog = JDialogExplain;
		dialog.setTitle("Help on..");
		dialog.setModal(false);


		final javax.swing.JTabbedPane JTabbedPaneExplainInner = new javax.swing.JTabbedPane();
		
		JPanel basic = createHelpPanel("help/basic.html");
		JPanel statistics = createHelpPanel("help/statistics.html");
		JPanel top = createHelpPanel("help/top.html");
		JPanel stopCriteria = createHelpPanel("help/stopCriteria.html");
		JPanel rotors = createHelpPanel("help/rotors.html");
		JPanel multiSource = createHelpPanel("help/multiSource.html");
		JPanel about = createHelpPanel("help/about.html");
		
		// Tab order matters: help tabs 2 to 5 line up with option tabs 0 to 3.
		JTabbedPaneExplainInner.addTab("Basic options",basic);
		JTabbedPaneExplainInner.addTab("Statistics",statistics);
		JTabbedPaneExplainInner.addTab("Change rotors",top);
		JTabbedPaneExplainInner.addTab("Display options",stopCriteria);
		JTabbedPaneExplainInner.addTab("Initial rotor seq.",rotors);
		JTabbedPaneExplainInner.addTab("Multi-source",multiSource);
		JTabbedPaneExplainInner.addTab("About",about);
		
		
		JTabbedPaneExplain = JTabbedPaneExplainInner;
		
		JPanel dialogPane = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.gridx = 1;
		c.gridy = 1;
		
		dialogPane.add(JTabbedPaneExplain,c);
		
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						JDialogExplain.setVisible(false);
					}		
				});
		
		c.gridwidth = 1;
		c.gridx = 4;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(insets,insets,insets,insets);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.LAST_LINE_END;
		dialogPane.add(ok,c);
		 
		
		dialog.add(dialogPane);
		
		dialog.setPreferredSize(new Dimension(700,500));
		dialog.setMinimumSize(new Dimension(700,500));
		dialog.validate();
		dialog.invalidate();
		// connect help button to show it
		JButtonExplainInner.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Maps option tab i to help tab i + 2. For example, Display options at 1 opens
				// help tab 3, which is also named Display options.
				JTabbedPaneExplain.setSelectedIndex(JTabbedPaneOptions.getSelectedIndex()+2);

				JDialogExplain.setVisible(true);
			}
		});
		return JButtonExplainInner;
	}
	
	/**
	 * Creates the backspace button.
	 */
	private JButton initJButtonBackSpace() {
		JButton back = new JButton("Backspace");
		back.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// get the components from the panel
				if (RotorSequence.size() > 1) {
					// The die at index 0 is never removed. The button index is one less than the
					// rotor index because the die has no button: with the die plus four arrows,
					// removal leaves size 4 and drops button 3, the fourth and last. colorList
					// keeps its entry, so an arrow re-added at that index gets the old color back.
					RotorSequence.remove(RotorSequence.size() - 1);
					JPanelArrowSpace.remove(RotorSequence.size() - 1);

					// resize
					Dimension d = JPanelArrowSpace.getSize();
					// The preferred width shrinks by one button slot. For example, a width of 240
					// and a new size of 4 give slots of 60 and a width of 180 for the three
					// remaining buttons.
					int currentDiameter = d.width / RotorSequence.size();
					JPanelArrowSpace
							.setPreferredSize(new Dimension(currentDiameter
									* (RotorSequence.size() - 1), d.height));

					// otherwise we don't get size of ScrollBar
					JScrollPaneArrows.validate();

				}
			}
		});
		return back;
	}
	
	/**
	 * Creates a stop criteria panel.
	 */
	private JPanel initJPanelStopCriteria() {
		// Builds the display options tab: background color, Save image, the stage limit, the
		// refresh slider and delay, and the criteria checkboxes and spinners the workers read.
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();

		JPanel parent = new JPanel(layout);

		JButtonBackgroundColor = new JButton("Background color");
		JButtonBackgroundColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The background is colorList entry 0, the die color. The viewport is recolored
				// too, so the area around the image matches.
				Color newColor = JColorChooser.showDialog(null,
						"Choose background color", colorList.get(0));
				if(newColor == null) return; //cancelled
				colorList.set(0,newColor);
				JPanelImage.setColors(colorList.toArray(colors));
				JPanelImage.setToUpdate();

				// also have to color the panel
				JScrollPaneImage.getViewport().setBackground(newColor);
				JScrollPaneImage.repaint();

			}
		});

		JButtonSave = new JButton("Save image");
		JButtonSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(false);

				// create filters
				fc
						.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
							// Directories pass so the user can move between folders; files pass
							// only with a png extension, checked the same way as in the import
							// dialog.
							public boolean accept(File f) {
								if (f.isDirectory())
									return true;

								String ext = null;
								String s = f.getName();
								int i = s.lastIndexOf('.');

								if (i > 0 && i < s.length() - 1) {
									ext = s.substring(i + 1).toLowerCase();
								}
								if (ext != null) {
									return (ext.equals("png"));
								} else {
									return false;
								}

							}

							public String getDescription() {
								return "PNG files (*.png)";
							}
						});

				fc
						.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
							public boolean accept(File f) {
								if (f.isDirectory())
									return true;

								String ext = null;
								String s = f.getName();
								int i = s.lastIndexOf('.');

								if (i > 0 && i < s.length() - 1) {
									ext = s.substring(i + 1).toLowerCase();
								}
								if (ext != null) {
									return (ext.equals("jpg"));
								} else {
									return false;
								}

							}

							public String getDescription() {
								return "JPG files (*.jpg)";
							}
						});

				if (fc.showSaveDialog(TheApplet.this) == JFileChooser.CANCEL_OPTION) {
					return;
				}

				File f = fc.getSelectedFile();

				// validate the name to end with jpg
				if (!f.getName().contains(".png")
						&& !f.getName().contains(".jpg")) {
					javax.swing.filechooser.FileFilter fil = fc
							.getFileFilter();
					if (fil.getDescription().contains("jpg"))
						f = new File(f.getAbsolutePath() + ".jpg");
					else
						f = new File(f.getAbsolutePath() + ".png");
				}

				if (!JPanelImage.saveImage(f)) {
					JOptionPane
							.showMessageDialog(null,
									"Writing image file to disk failed!",
									"Write error", JOptionPane.ERROR_MESSAGE);
				} else {
					JTextPaneLeft.setText(JTextPaneLeft.getText() + "\nFile "
							+ f.getName() + " succesfully saved.");
				}

			}

		});

		
		// stop criteria;
		JCheckBoxStepByStep = new JCheckBox("Refresh delay", true);
		// Defaults: refresh on, stages and steps off, so Go runs the refreshing worker with no
		// stop criterion. At slider 0 and delay 40 it makes one move per pass, at most about 25
		// per second, until Stop.
		JCheckBoxStages = new JCheckBox("Stop after", false);
		JCheckBoxSteps = new JCheckBox("Steps", false);

		SpinnerNumberModel m = new SpinnerNumberModel();
		// A default SpinnerNumberModel holds Integer values. Setting a Long value and Long bounds
		// makes getValue() return Long, which the workers' (Long) casts need.
		m.setValue(TheApplet.this.iterations * 10);
		m.setMaximum(TheApplet.this.maxIterations);
		m.setMinimum((long)0);
		m.setStepSize(TheApplet.this.stepSize);
		JSpinnerStepsNumber = new JSpinner(m);

		m = new SpinnerNumberModel();
		m.setValue(TheApplet.this.iterations);
		m.setMaximum(TheApplet.this.maxIterations);
		m.setMinimum((long)0);
		m.setStepSize(TheApplet.this.stepSize);
		JSpinnerStagesNumber = new JSpinner(m);

		SpinnerNumberModel mDelay = new SpinnerNumberModel();
		// This model holds Integer values, and the workers cast JSpinnerDelay.getValue() to
		// Integer. The value is a delay in milliseconds, from 0 to 360000.
		mDelay.setValue(40);
		mDelay.setMaximum(360000);
		mDelay.setMinimum(0);
		mDelay.setStepSize(1);
		JSpinnerDelay = new JSpinner(mDelay);

		// normalize the JSpinnerSteps
		Dimension spinnerDim = JSpinnerStepsNumber.getPreferredSize();
		JSpinnerStagesNumber.setMinimumSize(new Dimension(140,
				spinnerDim.height));
		JSpinnerStepsNumber.setMinimumSize(new Dimension(140, spinnerDim.height));

		// slider number of steps
		Hashtable<Integer,JLabel> labelTable = new Hashtable<Integer,JLabel>();
		// Only the ends are labelled: 0 shows as 1, for one move per refresh, and the maximum
		// shows as max.
		labelTable.put(new Integer(0), new JLabel("1"));
		labelTable.put(new Integer(c_maxStepByStep), new JLabel("max"));
		JSliderStepByStepSpeed = new JSlider(JSlider.HORIZONTAL, 0,
				c_maxStepByStep, 0);
		JSliderStepByStepSpeed.setLabelTable(labelTable);
		JSliderStepByStepSpeed.setPaintLabels(true);
		JSliderStepByStepSpeed.setMinimumSize(new Dimension(160, 40));

		// place in new layout on the big panel
		

		// do it manually by hand

		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 1;
		c.gridy = 2;
		parent.add(new JLabel("Refresh delay"), c);
		c.gridx = 2;
		c.gridwidth = 2;
		// initJPanelLeft later adds this slider to its own panel. Since a component has one
		// parent, Swing removes it from here, leaving panelDelay alone in this cell.
		parent.add(JSliderStepByStepSpeed, c);
		c.gridwidth = 1;

		c.gridx = 1;
		c.gridy = 1;

		c.gridy = 2;
		c.gridx = 2;
		c.gridwidth = 1;
		JPanel panelDelay = new JPanel();
		panelDelay.add(JSpinnerDelay);
		panelDelay.add(new JLabel("miliseconds"));
		parent.add(panelDelay, c);

		c.gridwidth = 1;
		c.gridy = 1;
		c.gridx = 2;
		c.insets = new Insets(0, 0, 0, 5);

		c.gridx = 1;
		c.gridy = 0;
		c.insets = new Insets(5, 0, 0, 5);
		// The stage limit is on row 0, with the checkbox in column 1 and the spinner in column 2.
		parent.add(JCheckBoxStages, c);
		c.gridx = 2;
		parent.add(JSpinnerStagesNumber, c);

		// add to the top panel
		JPanel panel = new JPanel(new GridBagLayout());

		// The criteria grid and the button column sit side by side, each in the next GridBag
		// column by default.
		panel.add(parent);

		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.Y_AXIS));

		panelButtons.add(JButtonBackgroundColor);
		panelButtons.add(Box.createRigidArea(new Dimension(0, 5)));
		panelButtons.add(JButtonSave);

		panel.add(panelButtons);

		return panel;
	}
	/**
	 * Creates the button that shows or hides the top pannel 
	 */
	private JButton initJButtonShow()
	{
		// The text starts as Show options because the options block is created hidden.
		JButton show = new JButton("Show options");
		show.addActionListener(new ActionListener() {
			// showTop receives true while the options are visible and hides them; false shows
			// them.
			public void actionPerformed(ActionEvent e) {
				// move up or down
				showTop(JPanelOptions.isVisible());
			}
		});
		return show;
	}
	
	/**
	 * Constructs the master pannel 
	 */
	private JPanel initJPanelMaster()
	{
		JPanel master = new JPanel(new BorderLayout());
		master.add(JScrollPaneArrows,BorderLayout.PAGE_START);
		master.add(JPanelPane,BorderLayout.CENTER);
		return master;
	}
	/**
	 * Constructs combo box with available color combinations.
	 */
	public javax.swing.JComboBox initJComboBoxColorCombinations() {
		// The renderer owns the palettes and the names, and the items are indices into them. The
		// listener copies the selected palette into colorList and onto the arrow buttons.
		ComboBoxColorListRenderer renderer = new ComboBoxColorListRenderer(
				colorCombinations, colorCombinationNames);
		final javax.swing.JComboBox JComboBoxColorCombinationsInner = new JComboBox(
				ComboBoxColorListRenderer
						.getIntList(colorCombinations.length));
		JComboBoxColorCombinationsInner.setRenderer(renderer);
		JComboBoxColorCombinationsInner
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// setSelectedIndex(0) below fires this listener before the method returns
						// and the field is assigned, so the null test turns that first call into a
						// no-op.
						if (JComboBoxColorCombinations == null
								|| JComboBoxColorCombinations
										.getSelectedIndex() < 0)
							return;
						Component[] arrowsCol = JPanelArrowSpace
								.getComponents();

						// change the color combinations

						ComboBoxColorListRenderer c = (ComboBoxColorListRenderer) JComboBoxColorCombinations
								.getRenderer();
						colorCombinations = c.getColorArrays();

						// Palette color i goes to colorList at i + 1, after the background.
						// Whenever the list is too short it is exactly i + 1 long, so add appends.
						// Example: blue & pink, four colors, with two arrows grows the list to
						// five. Arrows 1 and 2 are repainted now, and arrows added later take
						// entries 3 and 4 through addArrow.
						for (int i = 0; i < colorCombinations[JComboBoxColorCombinations
						                                      .getSelectedIndex()].length; i++) {
						    if(colorList.size()<i+2)
							    colorList
								.add(i+1,
								   			colorCombinations[JComboBoxColorCombinations.getSelectedIndex()][i]);
						    else colorList.set(i+1,
								   		colorCombinations[JComboBoxColorCombinations.getSelectedIndex()][i]);

							// Only existing buttons are recolored, and their foregrounds are not
							// recomputed here.
							if (i < arrowsCol.length)
								arrowsCol[i]
										.setBackground(colorCombinations[JComboBoxColorCombinations
												.getSelectedIndex()][i]);

						}
						JPanelImage.setColors(colorList.toArray(colors));
						JPanelImage.setToUpdate();
						JScrollPaneImage.repaint();

					}
				});

		JComboBoxColorCombinationsInner.setSelectedIndex(0);
		return JComboBoxColorCombinationsInner;
	}
	/**
	 * Initializes the machine, the rotor sequence and the applet panel.
	 */
	@Override
	public void init() {
		// Sets up the model state needed before any GUI exists: a plain MatrixMachine, a sequence
		// holding only the die, and black as the background color at index 0.
		machine = new MatrixMachine();
		RotorSequence = new ArrayList<Direction>();
		RotorSequence.add(0, (Direction.die));

		colorList = new ArrayList<Color>();
		colorList.add(Color.black); // die color

		final JButton startSeparateWindow = new JButton("Start in a separate window");
					
		startSeparateWindow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// start a rotor machine in a separate window as a whole application
				appletMode();
			}
		});
		JPanel p = new JPanel();
		p.add(new JLabel("Closing this window will also close the application."));
		// The applet area itself shows only this note; the simulator lives in the window that
		// appletMode opens.
		this.add(p);

	}

	
	private void appletMode()
	{
			// The window is built once; a later start(), e.g. after stop(), shows the same one.
			if(appletFrame != null) {
				appletFrame.setVisible(true);
				return;
			}
			// GUIInit fills the new frame, which is then sized to the screen and maximized in both
			// directions.
			JFrame f = new JFrame();
			appletFrame = f;
			this.GUIInit(f);
			f.setTitle(name);

			f.setSize(Toolkit.getDefaultToolkit().getScreenSize());
			f
					.setState(f.getState()
							| javax.swing.JFrame.MAXIMIZED_HORIZ | javax.swing.JFrame.MAXIMIZED_VERT);
			f
					.setExtendedState(f.getExtendedState()
							| javax.swing.JFrame.MAXIMIZED_HORIZ | javax.swing.JFrame.MAXIMIZED_VERT);

			f.setLocationRelativeTo(null);

			f.validate();

			// The arrows are added after validate and setVisible, so addArrow's getSize call sees
			// laid-out dimensions.
			f.setVisible(true);

			// add basic arrows
			this.addArrow(Direction.West);
			// The default sequence is die, West, South, North, East. Because colorList holds only
			// the background at this point, each of the four arrows gets a random color.
			this.addArrow(Direction.South);
			this.addArrow(Direction.North);
			this.addArrow(Direction.East);
			
			// now we can draw on screen
			JScrollPaneImage.setReady(true);
			
			// update the information
			JButtonSave.setToolTipText(JButtonSave.getToolTipText() + ". To be able to save images you have to run the applet as a standalone application, as described at the web page.");
	}
	
	/* (non-Javadoc)
	 * @see java.applet.Applet#destroy()
	 */
	@Override
	public void destroy() {
		// cancel(true) interrupts the worker thread so a run does not outlive the applet.
		if ( machineWorker != null) {
			machineWorker.cancel(true);
		}		
		super.destroy();
	}
	

	/* (non-Javadoc)
	 * @see java.applet.Applet#start()
	 */
	@Override
	public void start() {
		super.start();
		// Every start shows the simulator window, and appletMode builds it only the first time.
		appletMode();
	}
	
	/* (non-Javadoc)
	 * @see java.applet.Applet#stop()
	 */
	@Override
	public void stop() {
		// Cancels any run when the applet is stopped; the window itself stays as it is.
		if ( machineWorker != null) {
			machineWorker.cancel(true);
		}
		super.stop();
	}

	/**
	 * Standalone entry point. The constructor has already run init(), so GUIInit finds the
	 * machine, the sequence and the colors. The rest mirrors appletMode, with System.exit on
	 * window close and the same four starting arrows.
	 */
	public static void main(String args[]) {
		javax.swing.JFrame f = new javax.swing.JFrame();
		final TheApplet applet = new TheApplet();
		applet.GUIInit(f);
		f.setTitle(applet.name);

		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});

		f.pack();
		f.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		f.setState(f.getState() | javax.swing.JFrame.MAXIMIZED_HORIZ
				| javax.swing.JFrame.MAXIMIZED_VERT);
		f.setExtendedState(f.getExtendedState()
				| javax.swing.JFrame.MAXIMIZED_HORIZ
				| javax.swing.JFrame.MAXIMIZED_VERT);

		f.setLocationRelativeTo(null);

		f.validate();

		f.setVisible(true);

		// add basic arrows
		applet.addArrow(Direction.West);
		applet.addArrow(Direction.South);
		applet.addArrow(Direction.North);
		applet.addArrow(Direction.East);

		applet.JScrollPaneImage.setReady(true);
	}

	private void memorizeNewColorCombination(ArrayList<Color> colorList)
	{
		// The new item's index equals the current count, which matches the slot the renderer
		// appends to. The arrow colors are stored without the background at index 0, as the
		// combo box listener applies combination color i to colorList[i+1].
		int id = JComboBoxColorCombinations.getItemCount();
		JComboBoxColorCombinations.addItem(id);
		ComboBoxColorListRenderer renderer =  (ComboBoxColorListRenderer)JComboBoxColorCombinations.getRenderer();
		renderer.addColorCombination(colorList.subList(1, colorList.size()).toArray(new Color[colorList.size() - 1]), "User " + (++userColorCombinations));
		JComboBoxColorCombinations.setRenderer(renderer);
	}
	
	/**
	 * Adds new arrow.
	 * 
	 * @param direction
	 */
	private void addArrow(Direction direction) {

		// The new arrow's rotor index is the current size, for example 2 when the sequence is die
		// and West. That index names the color entry ArrowColorChange will edit.
		int direction_num = RotorSequence.size();
		JButton newButton = new JButton();
		// The icon file name is built from direction.getText() and must match an arrow*.gif
		// resource beside this class.
		newButton.setIcon(new ImageIcon(getClass().getResource(
				"arrow" + direction.getText() + ".gif")));
		newButton.addActionListener(new ArrowColorChange(direction_num));

		JPanelArrowSpace.add(newButton);

		// resize
		Dimension d = JPanelArrowSpace.getSize();

		// add a padding
		newButton.setSize(60, 60);
		
		// reduce it's margin
		newButton.setMargin(new Insets(0, 0, 0, 0));

		// setSize fixes the width at 60 before layout, so the strip's preferred width grows to 60
		// per button when it is narrower. For example, the fifth arrow, index 5, asks for 300
		// pixels.
		if (d.width < newButton.getWidth() * direction_num) {
			JPanelArrowSpace.setPreferredSize(new Dimension(newButton
					.getWidth()
					* direction_num, d.height));
		}

		JScrollPaneArrows.validate();

		// Appended after the index was taken, so the button's number equals this element's index.
		RotorSequence.add(direction);

		if (colorList.size() > direction_num) {
			// get the number from list
			newButton.setBackground(colorList.get(direction_num));
		} else {
			Random rand = new Random();
			// Each channel is random in 0..255.
			Color c = new Color(rand.nextInt(256), rand.nextInt(256),
					rand.nextInt(256));
			colorList.add(c);
			newButton.setBackground(c);

		}
		TheApplet.adjustArrowColor(newButton);
		
		newButton.setToolTipText("Click to pick a different color");

	}

	
	private static void adjustArrowColor(JButton b) {
		Color c = b.getBackground();

		// Inverts each channel for contrast, but uses white when inverted red and green are within
		// 50 of each other and inverted red is at least 40; blue is ignored by the test. Examples:
		// black gives white, (200,30,30) gives (55,225,225), and (240,240,10) gives inverted red
		// 15, below 40, so (15,15,245).
		int B = 255 - c.getBlue();
		int R = 255 - c.getRed();
		int G = 255 - c.getGreen();
		if (Math.abs(R - G) < 50 && R >= 40) {

			R = G = B = 255;
		}
		b.setForeground(new Color(R, G, B));

	}

	/**
	 * 
	 * Shows or hides the top pannel
	 */
	private void showTop(boolean toShow) {
		// Measured while the panel is still visible. A height under 10 pixels, as before layout,
		// falls back to 120.
		topSize = JPanelOptions.getHeight();
		if(topSize < 10) topSize = 120;
		// true means the options are shown now, so this branch hides them and moves the image up
		// by the panel height plus 20. The freeze brackets the move in both branches.
		if (toShow) {
			// hide
			JPanelOptions.setVisible(false);
			JScrollPaneImage.setFreeze(true);
			JScrollPaneImage.moveAround(0, -topSize - 20);
			JScrollPaneImage.setFreeze(false);
			JButtonShow.setText("Show options");
		} else {
			JPanelOptions.setVisible(true);
			JScrollPaneImage.setFreeze(true);
			JScrollPaneImage.moveAround(0, topSize + 20);
			JButtonShow.setText("Hide options");
			JScrollPaneImage.setFreeze(false);
		}
	}

}
