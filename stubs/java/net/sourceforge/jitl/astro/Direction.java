// Stand-in for the jitl prayer-time library's Direction (only the one the app uses); the
// astronomy is handed to adhan.
package net.sourceforge.jitl.astro;

public enum Direction {
    NORTH
}
