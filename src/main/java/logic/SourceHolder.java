/*
 * Holds one source's fixed start cell and the current cell of its bug. bugDies and reset both
 * return the bug to the start, Next records each step through newBugPos, and expand shifts both
 * points.
 */
package logic;

public class SourceHolder {
	private int PosX;
	private int PosY;
	private int BugPosX;
	private int BugPosY;
	
	public SourceHolder(int x, int y, int bx, int by){
		this.PosX = x;
		this.PosY = y;
		this.BugPosX = bx;
		this.BugPosY = by;
	}
	public void newStart(int x, int y){
		this.PosX = x;
		this.PosY = y;
	}
	public void reset(){
		this.BugPosX = this.PosX;
		this.BugPosY = this.PosY;
	}
	public void newBugPos(int x, int y){
		this.BugPosX = x;
		this.BugPosY = y;
	}
	public void bugDies(){
		this.BugPosX = this.PosX;
		this.BugPosY = this.PosY;
	}
	public int getPosX(){
		return this.PosX;
	}
	public int getPosY(){
		return this.PosY;
	}
	public int getBugPosX(){
		return this.BugPosX;
	}
	public int getBugPosY(){
		return this.BugPosY;
	}
}
