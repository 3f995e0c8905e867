// Stand-in for the jitl prayer-time library's Dms (an angle); the astronomy is handed to adhan.
package net.sourceforge.jitl.astro;

public class Dms {

    private final double decimal;

    public Dms(double decimal) {
        this.decimal = decimal;
    }

    /** The angle in degrees, measured from the given direction (only NORTH exists here). */
    public double getDecimalValue(Direction dir) {
        return decimal;
    }
}
