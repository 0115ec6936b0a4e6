/*
 * Simulates rotor walks on a square byte grid that starts several bugs from fixed source cells.
 * Each cell holds an index into the direction sequence. A bug reads its cell, advances the rotor
 * and steps; on a die entry it resets the rotor, counts a death and returns to its source. Start
 * or continueWalk must run before Next, and at least one source must be added. Next cycles through
 * the sources and grows the grid through expand, while getStatistics scans the grid for the
 * visited area and radii around the centre.
 */
package logic;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;

public class MultiSourceMatrixMachine implements TheMachine {

	/**
	 * When true each Next call moves the next source's bug once; when false one source's bug walks
	 * until it dies before the next source takes over.
	 */
	private boolean simultaneousMovement;
	private LinkedList<SourceHolder> sourcesList;
	/**
	 * Cursor over sourcesList; once currentSource becomes null after the last source, Next starts
	 * a fresh pass from the first.
	 */
	private ListIterator<SourceHolder> iterator;
	private SourceHolder currentSource;
	// currently active bug's position
	private int PosX, PosY;
	// The Plane must be only a square
	private int Size = TheMachine.Size;
	// coordinates of origin
	private int centerX = Size/2;
	private int centerY = Size/2;
	private boolean random = false;
	private boolean semiOrdered = false;
	/**
	 * Cursor into startingDirections for semi-ordered mode; it advances on each death, so
	 * successive dead rotors take the values in turn, wrapping at the array end.
	 */
	private byte startingDirectionsIndex;
	private byte[] startingDirections;
	// number of steps made
	private long stepsMade = 0;
	// number of bugs that died on a rotor
	private int touchedRotors = 0;
	// bounds of the visited area
	
	private int maxSouth = 0, maxNorth = 0, maxEast = 0, maxWest = 0;
	private int maxDistance = 0;
	// largest and smallest distance of a border cell from the origin
	private double MaxLength = 0;
	private double MinLength = 0;
	
	// rotor matrix
	private byte[][] Plane;
	/**
	 * Built only in random mode or in ordered mode without semiOrdered, exactly the cases where a
	 * death restores the rotor from here.
	 */
	private byte[][] startPlane;
	// Defined motion sequence
	public ArrayList<Direction> Sequence;
	/**
	 * Set by Start or continueWalk and zero before that, so Next needs one of them first or its
	 * modulo divides by zero.
	 */
	private byte SequenceLength;
	
	public String toString(){
		return "Multi source matrix machine";
	}

	public long getStepsMade(){
		return this.stepsMade;
	}

	/**
	 * MaxLength only grows between Reset calls, since getProperBounds never lowers it.
	 */
	public double getOutradius(){
		if(MaxLength>653565)
			return 0;
		else 
			return MaxLength;
	};
	
	/**
	 * MinLength stays at Double.MAX_VALUE when the last scan found no border cell, and this check
	 * turns that into 0.
	 */
	public double getInradius(){
		if(MinLength>653565)
			return 0;
		else 
			return MinLength;
	}

	public Hashtable<String, Integer> getStatistics(){
		// Rescans the whole plane first, which also refreshes MinLength and MaxLength for the
		// radius getters.
		this.getProperBounds();
		Hashtable<String, Integer> result = new Hashtable<String, Integer>();
		result.put("touchedRotors", this.touchedRotors);
		result.put("PosX", this.PosX);	
		result.put("PosY", this.PosY);
		// Extents are measured from the centre: centre 1024 and westmost visited column 1000 give
		// West 24. With no non-zero cell, w and n stay Integer.MAX_VALUE, so West and North come
		// out negative.
		result.put("West", this.centerX - this.maxWest);
		result.put("North", this.centerY - this.maxNorth);
		result.put("East", this.maxEast - this.centerX);
		result.put("South", this.maxSouth - this.centerY);	
		result.put("startPosX", this.centerX);
		result.put("startPosY", this.centerY);
		
		maxDistance = Math.max(Math.max(result.get("South"),result.get("North")),Math.max(result.get("West"),result.get("East")));
		result.put("MaxDistance", maxDistance);
			
		return result;	
	}
	
	public MultiSourceMatrixMachine(boolean simultaneous){
		random = false;
		this.simultaneousMovement = simultaneous;
		sourcesList = new LinkedList<SourceHolder> ();
		this.Plane = this.initPlane();
		this.maxWest = this.PosX;
		this.maxNorth = this.PosY;
		this.maxEast = this.PosX;
		this.maxSouth = this.PosY;
		this.maxDistance = 0;
	}
	public void addSource(int x, int y){
		SourceHolder sh = new SourceHolder(x, y, x, y);
		sourcesList.add(sh);
	}
	/**
	 * Moves the centre used by distance and the statistics to the midpoint of the sources'
	 * bounding box, with integer division: x values 10 and 15 give centreX 12. Sources are not
	 * moved, and an empty list keeps the old centre.
	 */
	public void normalizeSources(){
		int len = this.sourcesList.size();
		if(len == 0){
			return;
		}
		int maxX = this.sourcesList.getFirst().getPosX();
		int minX = this.sourcesList.getFirst().getPosX();
		int maxY = this.sourcesList.getFirst().getPosY();
		int minY = this.sourcesList.getFirst().getPosY();
		ListIterator<SourceHolder> li = this.sourcesList.listIterator();
		while(li.hasNext()){
			SourceHolder sh = li.next();
			int x = sh.getPosX();
			int y = sh.getPosY();
			if(x > maxX)
				maxX = x;
			if(x < minX)
				minX = x;
			if(y > maxY)
				maxY = y;
			if(y < minY)
				minY = y;
		}
		this.centerX = (maxX + minX)/2;
		this.centerY = (maxY + minY)/2;
	}
	public MultiSourceMatrixMachine(boolean simultaneous, ArrayList<Direction> seq){
		// Only this constructor enables random mode; Sequence is set before initPlane because the
		// random start values are drawn from its size, which must be at least 2.
		random = true;
		Sequence = seq;
		this.simultaneousMovement = simultaneous;
		sourcesList = new LinkedList<SourceHolder> ();
		this.Plane = this.initPlane();
		this.maxWest = this.PosX;
		this.maxNorth = this.PosY;
		this.maxEast = this.PosX;
		this.maxSouth = this.PosY;
		this.maxDistance = 0;
	}
	public MultiSourceMatrixMachine(boolean simultaneous, ArrayList<Direction> seq, byte[] directions, boolean semiOrdered){
		this.simultaneousMovement = simultaneous;
		this.sourcesList = new LinkedList<SourceHolder> ();
		this.semiOrdered = semiOrdered;
		random = false;
		Sequence = seq;
		// Must be set before initPlane, which lays these values out as the start pattern unless
		// semiOrdered.
		startingDirections = directions;
		Plane = this.initPlane();
		this.maxWest = this.PosX;
		this.maxNorth = this.PosY;
		this.maxEast = this.PosX;
		this.maxSouth = this.PosY;
		this.maxDistance = 0;
	}

	public byte[][] getPlane(){
		return this.Plane;
	}
	public Direction Current(){
		return null;
	}
	/**
	 * With bugs <= 0 it runs exactly steps steps; with steps <= 0 it runs until the death count
	 * reaches bugs; with both positive it stops at whichever comes first. touchedRotors is never
	 * reset, so bugs is a running total across calls while steps counts per call.
	 */
	public void runFor(long bugs, long steps){
		long i = 0;
		if(bugs <= 0)
			for( ; i < steps ; i++)
				this.Next();
		else
			if(steps <=0)
				for( ; this.touchedRotors < bugs ;  )
					this.Next();
			else
				for( ; (this.touchedRotors < bugs && i< steps); i++)
					this.Next();
	}
	public void Next(){
		this.stepsMade++;
		// start a new round over the sources once the last one has been used
		if(this.iterator == null || this.currentSource == null){
			this.iterator = this.sourcesList.listIterator();
			this.currentSource = this.iterator.next();
		}
			
		this.PosX = this.currentSource.getBugPosX();
		this.PosY = this.currentSource.getBugPosY();
		
		// An untouched cell holds 0 and so reads Sequence[0].
		switch( this.Sequence.get(this.Plane[PosY][PosX]) ){
			case die:	// bug dies: reset the rotor to its starting value
				// Three ways to restore the rotor: semiOrdered takes the next value from
				// startingDirections, plain mode without directions uses 1, and random or ordered
				// mode copies the cell's start value.
				if(!this.random&&(this.startingDirections == null||this.semiOrdered)){
					if(this.semiOrdered){
						this.Plane[PosY][PosX] = this.startingDirections[startingDirectionsIndex];
						startingDirectionsIndex = (byte) ((startingDirectionsIndex + 1) % this.startingDirections.length);
					}
					else
						this.Plane[PosY][PosX] = 1;
				}
				else{
					this.Plane[PosY][PosX] = this.startPlane[PosY][PosX];
				}
				this.touchedRotors++;
				this.currentSource.bugDies();
				// Sequential mode moves to the next source only after a death; null at the end of
				// the list makes the next call restart the pass.
				if(this.simultaneousMovement == false)
					this.currentSource = this.iterator.hasNext() ? this.iterator.next() : null;
				return;
			case West:
				// The rotor advance skips 0: with SequenceLength 4, value 3 gives (3+1)%4 == 0 and
				// wraps to 1, so visited cells stay non-zero, which getProperBounds relies on.
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosX--;
				break;
			case NorthWest:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosX--; PosY--;
				break;
			case North:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosY--;
				break;
			case NorthEast:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosY--; PosX++;
				break;
			case East:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosX++;
				break;
			case SouthEast:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosX++; PosY++;
				break;
			case South:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosY++;
				break;
			case SouthWest:
				if( (this.Plane[PosY][PosX] + 1) % this.SequenceLength == 0)
					this.Plane[PosY][PosX] = 1;
				else
					this.Plane[PosY][PosX]++;
				PosY++; PosX--;
				break;
		}
		// Index 0 and Size-1 count as out of bounds, so a step never leaves the plane and every
		// settled cell has a neighbour on each side. If expand fails, the walk cannot continue.
		if( (this.PosX < this.Size - 1 && this.PosY < this.Size - 1 && this.PosX != 0 && this.PosY !=0) || this.expand() ){
			this.currentSource.newBugPos(this.PosX, this.PosY);
			// Simultaneous mode hands the next step to the next source after every move.
			if(this.simultaneousMovement == true)
				this.currentSource = this.iterator.hasNext() ? this.iterator.next() : null;
			return;
		}
		else 
			throw new OutOfMemoryError("Out of memory.");
	}
	
	/**
	 * Doubles the grid and places the old one in its centre at offset Size/2, which equals
	 * newSize/4; for Size 2048, rows and columns 0..2047 land at 1024..3071.
	 */
	public boolean expand(){
		int newSize = 2 * this.Size;
		int lowB = this.Size / 2;
		int highB = 3 * this.Size;
		byte[][] plane2; 
		try{
			plane2 = new byte[newSize][newSize];
			for(int i=0; i<newSize; i++){
				plane2[i] = new byte[newSize];
				// The guard lowB <= i < 1.5*Size selects exactly the Size rows that receive old
				// data; other rows stay zero.
				for(int j=0; i>=lowB && 2*i<highB && j<this.Size; j++)
					plane2[i][j+this.Size/2] = this.Plane[i-lowB][j];
			}
			// Allocation finishes before any coordinate is shifted, so a failed allocation returns
			// false with the machine unchanged.
			for(SourceHolder sh : this.sourcesList){
				sh.newBugPos(sh.getBugPosX() + newSize/4, sh.getBugPosY() + newSize/4);
				sh.newStart(sh.getPosX() + newSize/4, sh.getPosY() + newSize/4);
			}
		}
		catch (OutOfMemoryError x){
			return false;
		}
		// The active position, centre and sources all move by the same offset, which keeps
		// distances and statistics unchanged.
		this.PosX += newSize/4;
		this.PosY += newSize/4;
		this.centerX += newSize/4;
		this.centerY += newSize/4;
		this.Size = newSize;
		this.Plane = plane2;
		// the start values grow with the plane: the old ones stay centred, the new ring gets
		// fresh ones
		if(this.startPlane != null){
			byte[][] oldStart = this.startPlane;
			// Runs at the new Size and rebuilds startPlane in the current mode; the zero grid it
			// returns is dropped.
			this.initPlane();
			for(int i=0; i<oldStart.length; i++)
				System.arraycopy(oldStart[i], 0, this.startPlane[i+lowB], lowB, oldStart.length);
		}
		
		return true;
	}
	/**
	 * Sends every bug back to its source and clears the radii; the plane, the counters and the
	 * source cursor are kept.
	 */
	public void Reset(){
		Iterator<SourceHolder> i = this.sourcesList.iterator();
		while(i.hasNext()){
			SourceHolder sh = i.next();
			sh.reset();
		}
		this.MaxLength = 0;
		this.MinLength = 0;
	}
	public void Save(){
	}
	public void continueWalk(ArrayList<Direction> seq){
		Sequence = seq;
		SequenceLength = Integer.valueOf(Sequence.size()).byteValue();
	}
//	Tworzy nowa macierz obrotów
	public void Start(ArrayList<Direction> seq) throws Exception{
		Sequence = seq;
		Plane = this.initPlane();
		SequenceLength = Integer.valueOf(Sequence.size()).byteValue();
	}
	/**
	 * Returns a zero-filled plane and, as a side effect, rebuilds startPlane when random or
	 * ordered mode needs one.
	 */
	private byte[][] initPlane() throws OutOfMemoryError{
		// generating rotor matrix
		byte[][] plane = new byte[this.Size][this.Size];
		for(int i=0; i<this.Size; i++){
			plane[i] = new byte[this.Size];
			for(int j=0; j<this.Size; j++)
				plane[i][j] = 0;
		}
		if(this.random){
			Random r = new Random();
			this.startPlane = new byte[this.Size][this.Size];
			int seqSize = Sequence.size();
			for(int i=0; i<this.Size; i++){
				this.startPlane[i] = new byte[this.Size];
				for(int j=0; j<this.Size; j++){
					// nextInt(seqSize - 1) plus 1 gives values in 1..seqSize-1, so a start value
					// never selects Sequence[0].
					this.startPlane[i][j] = (byte)(1+r.nextInt(seqSize - 1));
				}
			}
		}
		else if(this.startingDirections != null&&!this.semiOrdered){
			// The pattern repeats by column in every row: directions {2,3} give columns 2,3,2,3.
			this.startPlane = new byte[this.Size][this.Size];
			for(int i=0; i<this.Size; i++){
				this.startPlane[i] = new byte[this.Size];
				for(int j=0; j<this.Size; j++)
					this.startPlane[i][j] = this.startingDirections[j % this.startingDirections.length];
			}
		}
		
		return plane;		
	}
	
	/**
	 * Non-zero cells count as visited and set the bounding box, and visited cells on the border
	 * update the radii.
	 */
	private void getProperBounds(){
		int e = 0, s = 0, w = Integer.MAX_VALUE, n = Integer.MAX_VALUE;
		this.MinLength = Double.MAX_VALUE;
		for(int i=0; i<this.Size; i++)
			for(int j=0; j<this.Size; j++)
				if(this.Plane[i][j] > 0){
					if(n > i)
						n = i;
					if(s < i)
						s = i;
					if(w > j)
						w = j;
					if(e < j)
						e = j;
					if( this.isBorder(j, i) ){
						double dis = this.distance(j, i);
						if(dis < this.MinLength)
							this.MinLength = dis;
						if(dis > this.MaxLength)
							this.MaxLength = dis;
					}
				}
		this.maxSouth = s;
		this.maxNorth = n;
		this.maxEast = e;
		this.maxWest = w;
	}
	
	/**
	 * Euclidean distance to the centre: (1027,1028) with centre (1024,1024) gives 5.
	 */
	private double distance(int x, int y){
		// real distance from the origin
		int mx = Math.abs(x - centerX);
		int my = Math.abs(y - centerY);
		return Math.sqrt(mx*mx + my*my);
	}
	/**
	 * Reads all eight neighbours, so x and y must lie in 1..Size-2; Next keeps bugs off index 0
	 * and Size-1.
	 */
	private boolean isBorder(int x, int y){
		// a cell is on the border unless all eight neighbours are non-zero
		if( this.Plane[y+1][x+1] !=0 )
			if( this.Plane[y][x+1] !=0 )
				if( this.Plane[y-1][x+1] !=0 )
					if( this.Plane[y+1][x] !=0 )
						if( this.Plane[y-1][x] !=0 )
							if( this.Plane[y+1][x-1] !=0 )
								if( this.Plane[y][x-1] !=0 )
									if( this.Plane[y-1][x-1] !=0 )
										return false;
		return true;
	}
}
