/*
 * Runs a walker over a square byte grid whose cells hold indexes into a direction list. Each step
 * reads the rule for the current cell, advances that cell's value and moves one square. A die rule
 * instead resets the cell, counts a crash and sends the walker back to the start. The grid begins
 * 1024 cells a side with the walker centred, and it doubles whenever the walker reaches its outer
 * ring. Start or continueWalk must run before Next or runFor, since only they set SequenceLength,
 * which Next takes a remainder by. getStatistics rescans the grid to report the reached area's
 * extents and radii.
 */
package logic;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public class MatrixMachine implements TheMachine {
    /**
     * Column and row of the walker; the grid is indexed Plane[PosY][PosX].
     */
    private int PosX, PosY;
    /**
     * Smallest and largest distance from the start among border cells, filled by getProperBounds;
     * MaxLength carries over between scans until Reset.
     */
    private double MaxLength = 0, MinLength = 0;
    private int MaxPointX, MaxPointY, MinPointX, MinPointY;
    /**
     * Size doubles in expand, and startPosX and startPosY always equal Size/2.
     */
    private int Size = 1024, basicSize = 512, startPosX, startPosY;
    private boolean random = false, semiOrdered = false;
    /**
     * Position in startingDirections of the next value handed out in semi-ordered mode; it cycles.
     */
    private byte startingDirectionsIndex;
    private byte[] startingDirections;
    private long stepsMade = 0;
    /**
     * Counts die steps since construction; Reset does not clear it.
     */
    private int touchedRotors = 0;
    /**
     * Grid indexes of the outermost nonzero rows and columns, not distances.
     */
    private int maxSouth, maxNorth, maxEast, maxWest, maxDistance;
    /**
     * A 0 marks a cell never updated, which reads Sequence.get(0); updated cells hold 1 to
     * SequenceLength-1.
     */
    private byte[][] Plane;
    /**
     * Per-cell reset values, built only in random and fixed-pattern modes and null otherwise.
     */
    private byte[][] startPlane;

    public ArrayList<Direction> Sequence;
    /**
     * Cached from Sequence.size() by Start and continueWalk; it stays 0 until one of them runs.
     */
    private byte SequenceLength;

    @Override
    public String toString() {
        return "Matrix machine";
    }

    @Override
    public long getStepsMade() {
        return stepsMade;
    }

    @Override
    public double getOutradius(){
        if (MaxLength > 653565.0)
            return 0;
        return MaxLength;
    }

    @Override
    public double getInradius(){
        // MinLength stays at Double.MAX_VALUE when a scan finds no border cell, which lies above
        // this threshold, so that case reports 0.
        if (MinLength > 653565.0)
            return 0;
        return MinLength;
    }

    @Override
    public Hashtable<String, Integer> getStatistics() {
        // Rescans first, so the figures reflect the grid now rather than the last scan.
        getProperBounds();
        Hashtable<String, Integer> result = new Hashtable<String, Integer>();
        result.put("touchedRotors", touchedRotors);
        result.put("PosX", PosX);
        result.put("PosY", PosY);
        // Extents are counted in cells from the start; e.g. start column 512 and westmost used
        // column 500 give West 12.
        result.put("West", startPosX - maxWest);
        result.put("North", startPosY - maxNorth);
        result.put("East", maxEast - startPosX);
        result.put("South", maxSouth - startPosY);
        result.put("startPosX", startPosX);
        result.put("startPosY", startPosY);
        maxDistance = Math.max(Math.max(result.get("South"), result.get("North")),
                Math.max(result.get("West"), result.get("East")));
        result.put("MaxDistance", maxDistance);
        return result;
    }


    /**
     * No Sequence yet; initPlane doesn't read it because random is off and startingDirections is
     * null, and every die resets the cell to 1.
     */
    public MatrixMachine() {
        random = false;
        Plane = initPlane();
        startPosX = PosX = Size / 2;
        startPosY = PosY = Size / 2;
        maxWest = PosX; maxNorth = PosY;
        maxEast = PosX; maxSouth = PosY;
        maxDistance = 0;
    }

    public MatrixMachine(ArrayList<Direction> seq) {
        random = true;
        // Assigned before initPlane because the random start values are drawn against
        // Sequence.size().
        Sequence = seq;
        Plane = initPlane();
        startPosX = PosX = Size / 2;
        startPosY = PosY = Size / 2;
        maxWest = PosX; maxNorth = PosY;
        maxEast = PosX; maxSouth = PosY;
        maxDistance = 0;
    }

    /**
     * With semiOrdered false, startingDirections is laid out across columns in startPlane; with it
     * true, the values are dealt out one per die step in rotation.
     */
    public MatrixMachine(ArrayList<Direction> seq, byte[] directions, boolean semiOrdered) {
        this.semiOrdered = semiOrdered;

        random = false;
        Sequence = seq;
        startingDirections = directions;
        Plane = initPlane();
        startPosX = PosX = Size / 2;
        startPosY = PosY = Size / 2;
        maxWest = PosX;
        maxNorth = PosY;
        maxEast = PosX;
        maxSouth = PosY;
        maxDistance = 0;
    }

    /**
     * Returns the live array; expand and Start replace it, so a held reference stops following the
     * walker.
     */
    public byte[][] getPlane() {
        return Plane;
    }

    public Direction Current() {
        return null;
    }

    /**
     * bugs is a target for the running total touchedRotors: with it at 5, runFor(5, 0) makes no
     * step. Both limits positive stop at whichever comes first, and both non-positive does
     * nothing.
     */
    public void runFor(long bugs, long steps) {
        long i = 0;

        // Если нужно совершть определённое количество шагов.
        if (bugs <= 0) {
            for (; i < steps; i++)
                Next();
            return;
        }

        // Если нужно дождаться определённого количества крашей.
        if (steps <= 0) {
            while (touchedRotors < bugs)
                Next();
            return;
        }

        // Если нужно сделать фиксированное количество шагов и получить фиксированное количество крашей.
        for (; touchedRotors < bugs && i < steps; i++) {
            Next();
        }
    }

    /**
     * True when any of the four neighbours is 0. The ±1 indexes stay in range because nonzero
     * cells are only ones the walker stood on, and Next keeps the walker off the outer ring.
     */
    private boolean isBorder(int x, int y) {
        if ((Plane[y][x + 1] == 0) || (Plane[y + 1][x] == 0) ||
                (Plane[y - 1][x] == 0) || (Plane[y][x - 1] == 0))
            return true;
        return false;
    }

    public void Next() {
        // Counts every call, die steps included.
        stepsMade++;

        // The cell value, 0 for a fresh cell, is the index of the rule applied, so it must stay
        // below Sequence.size().
        switch (Sequence.get((Plane[PosY][PosX]))) {
            case West:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosX -= 1;
                break;
            case NorthWest:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosX -= 1;
                PosY -= 1;
                break;
            case North:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosY -= 1;
                break;
            case NorthEast:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosY -= 1;
                PosX += 1;
                break;
            case East:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosX += 1;
                break;
            case SouthEast:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosX += 1;
                PosY += 1;
                break;
            case South:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosY += 1;
                break;
            case SouthWest:
                // Увеличиваем значение клетки на 1.
                if (((Plane[PosY][PosX] + 1) % (SequenceLength)) == 0) Plane[PosY][PosX] = 1;
                else Plane[PosY][PosX]++;
                // Двигаемся на следующую.
                PosY += 1;
                PosX -= 1;
                break;
            case die: {
                // Заносим значение начальной ячейки и возвращаем робот в стартовую точку.

                if (random) Plane[PosY][PosX] = startPlane[PosY][PosX];
                else if ((startingDirections != null) && !semiOrdered) Plane[PosY][PosX] = startPlane[PosY][PosX];
                else if (semiOrdered) {
                    Plane[PosY][PosX] = startingDirections[startingDirectionsIndex];
                    // With three directions the index runs 0, 1, 2, 0.
                    startingDirectionsIndex = (byte) ((startingDirectionsIndex + 1) % startingDirections.length);
                } else Plane[PosY][PosX] = 1;


                this.touchedRotors += 1;
                // The cell is reset before the walker leaves it, since its position is lost here.
                PosX = startPosX;
                PosY = startPosY;
                break;
            }
        }
        // Reaching index 0 or Size-1 grows the grid, so that every cell a walker settles on has
        // a neighbour on each side.
        if ((PosX >= Size - 1) || (PosY >= Size - 1) ||
                (PosX == 0) || (PosY == 0)) {
            // A failed doubling surfaces as OutOfMemoryError, ending the walk.
            if (!expand())
                throw new OutOfMemoryError("Out of memory.");
        }

    }

    /**
     * Moves the walker home and clears the radii, but keeps the grid, stepsMade and touchedRotors.
     */
    public void Reset() {
        PosX = startPosX;
        PosY = startPosY;
        MaxLength = 0;
        MinLength = 0;
    }

    public void Save() {
    }

    /**
     * Swaps the rule list, keeping grid, position and counters; existing cell values must stay
     * below the new list's size.
     */
    public void continueWalk(ArrayList<Direction> seq) {
        Sequence = seq;
        SequenceLength = Integer.valueOf(Sequence.size()).byteValue();
    }

    /**
     * Rebuilds the grid at the current Size and the start values for the mode, without moving the
     * walker or clearing counters.
     */
    public void Start(ArrayList<Direction> seq)
            throws Exception {
        Sequence = seq;
        Plane = initPlane();
        SequenceLength = Integer.valueOf(Sequence.size()).byteValue();
    }

    /*
     * Удваивает поле, оставляя старое в центре; возвращает false, если не хватает памяти.
     */
    public boolean expand() {
        // E.g. 1024 becomes 2048: the old grid lands at rows and columns 512 to 1535, and the new
        // start 1024 is exactly where the old start 512 lands.
        int newSize = 2 * Size;
        byte[][] plane2;

        int lowB = Size / 2;
        int highB = 3 * Size;

        try {
            plane2 = new byte[newSize][newSize];
            for (int i = 0; i < newSize; i++) {
                plane2[i] = new byte[newSize];
                // Only rows lowB up to 3*Size/2 copy, exactly Size rows, each shifted Size/2
                // columns.
                for (int j = 0; i >= lowB && 2*i < highB && j < Size; j++) {
                    plane2[i][j + Size/2] = Plane[i - lowB][j];
                }

            }
            // Positions move only after the new grid is allocated, so a failed allocation leaves
            // them unchanged.
            PosX += (newSize/4);
            PosY += (newSize/4);
            startPosX = newSize/2;
            startPosY = newSize/2;
        } catch (OutOfMemoryError err) {
            return false;
        }

        Size = newSize;
        Plane = plane2;
        // The start values grow with the grid: the old ones stay centred, the new ring gets fresh
        // ones.
        if (startPlane != null) {
            byte[][] oldStart = startPlane;
            // Called for its side effect of building startPlane at the new Size with fresh values;
            // the returned grid is dropped.
            initPlane();
            for (int i = 0; i < oldStart.length; i++)
                System.arraycopy(oldStart[i], 0, startPlane[i + lowB], lowB, oldStart.length);
        }
        return true;
    }

    // Заполнение автоматами.
    private byte[][] initPlane() throws OutOfMemoryError {
        // Returns an all-zero grid, building startPlane as a side effect in random and
        // fixed-pattern modes.
        byte[][] plane = new byte[Size][Size];
        for (int i = 0; i < Size; i++)
            plane[i] = new byte[Size];
        for (int i = 0; i < Size; i++)
            for (int j = 0; j < Size; j++)
                plane[i][j] = 0;

        if (random) {
            Random r = new Random();
            startPlane = new byte[Size][Size];
            int seqSize = Sequence.size();
            for (int i = 0; i < Size; i++) {
                startPlane[i] = new byte[Size];
                for (int j = 0; j < Size; j++) {
                    // Values run from 1 to seqSize-1, never 0; e.g. 4 rules give 1 to 3, and at
                    // least 2 rules are needed because nextInt needs a positive bound.
                    startPlane[i][j] = (byte) (1 + r.nextInt(seqSize - 1));
                }
            }
            return plane;
        } else if ((startingDirections != null) && !semiOrdered) {
            startPlane = new byte[Size][Size];
            for (int i = 0; i < Size; i++) {
                startPlane[i] = new byte[Size];
                for (int j = 0; j < Size; j++) {
                    // Every row repeats one pattern: with three values, columns 0 to 3 get the
                    // first, second, third and first again.
                    startPlane[i][j] = startingDirections[j % startingDirections.length];
                }
            }
            return plane;
        }
        return plane;
    }

    private void getProperBounds() {
        int i, j;
        // Bounds start at the centre, which is the start position, so an empty grid gives zero
        // extents.
        int w = Size / 2, e = Size / 2, n = Size / 2, s = Size / 2;
        double dis;
        // MinLength restarts each scan, while MaxLength only grows until Reset.
        MinLength = Double.MAX_VALUE;
        for (i = 0; i < Size; i++)
            for (j = 0; j < Size; j++)
                if (Plane[i][j] > 0) {
                    if (n > i) n = i;
                    else if (s < i) s = i;
                    if (w > j) w = j;
                    else if (e < j) e = j;
                    // Only cells on the edge of the reached region count toward the radii.
                    if (isBorder(j, i)) {
                        dis = distance(j, i);
                        if (dis < MinLength) MinLength = dis;
                        if (dis > MaxLength) MaxLength = dis;
                    }
                }
        maxSouth = s;
        maxNorth = n;
        maxEast = e;
        maxWest = w;
    }

    /**
     * Euclidean distance from the start: cell (515, 508) with start (512, 512) gives sqrt(9 + 16)
     * = 5.
     */
    private double distance(int x, int y) {
        int mx = Math.abs(x - startPosX);
        int my = Math.abs(y - startPosY);

        return Math.sqrt(mx * mx + my * my);
    }

}
