/*
 * Names the eight compass moves plus a die value, and getText maps each constant to a short label
 * such as "NW"; no constant reaches the trailing return.
 */
package logic;

public enum Direction {
    die, West, NorthWest, North, NorthEast, East, SouthEast, South, SouthWest;

    public String getText(){
        switch(this){
            case die : return "die";
            case West : return "W";
            case NorthWest: return "NW";
            case North: return "N";
            case NorthEast: return "NE";
            case East: return "E";
            case SouthEast: return "SE";
            case South: return "S";
            case SouthWest: return "SW";
        }
        return "Unknown direction";
    }
}
