// Stand-in for the jitl prayer-time library's Location; the astronomy is handed to adhan.
package net.sourceforge.jitl.astro;

/** A place and its clock: UTC + gmtDiff + dst hours. */
public class Location {

    private final double degreeLat;
    private final double degreeLong;
    private final double dst;
    private final double gmtDiff;

    public Location(double degreeLat, double degreeLong, double dst, double gmtDiff) {
        this.degreeLat = degreeLat;
        this.degreeLong = degreeLong;
        this.dst = dst;
        this.gmtDiff = gmtDiff;
    }

    public double getDegreeLat() {
        return degreeLat;
    }

    public double getDegreeLong() {
        return degreeLong;
    }

    public double getDst() {
        return dst;
    }

    public double getGmtDiff() {
        return gmtDiff;
    }
}
