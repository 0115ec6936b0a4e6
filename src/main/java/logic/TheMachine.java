package logic;

import java.util.ArrayList;
import java.util.Hashtable;

public interface TheMachine {
	
	/**
	 * The multi-source machine hides this with its own field, which starts at this value and
	 * doubles on expand.
	 */
	public final static int Size = 2048;
	
	public void continueWalk(ArrayList<Direction> seq);
	
	public void Start(ArrayList<Direction> seq) throws Exception;

	public void Next();
	
	public Direction Current();

	public void Reset();
	
	public void Save();
	
	public byte[][] getPlane();
	
	public double getInradius();
	
	public double getOutradius();
	
	public boolean expand();
	
	public void runFor(long bugs, long steps);
	
	public long getStepsMade();

	public Hashtable<String, Integer> getStatistics();
}
