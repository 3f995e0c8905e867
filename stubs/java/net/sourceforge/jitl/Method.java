// Stand-in for the jitl prayer-time library's calculation methods; the astronomy is handed to
// adhan, and each method names the adhan parameters it stands for.
package net.sourceforge.jitl;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Madhab;

public enum Method {
    NONE, EGYPT_SURVEY, FIXED_ISHAA, NORTH_AMERICA, MUSLIM_LEAGUE, UMM_ALQURRA, KARACHI_HANAF, KARACHI_SHAF;

    /** A new parameter set each call, since adhan's is mutable. */
    CalculationParameters toParameters() {
        switch (this) {
            case EGYPT_SURVEY:
                return CalculationMethod.EGYPTIAN.getParameters();
            case FIXED_ISHAA:
                // fajr at 19.5 degrees, isha 90 minutes after maghrib
                return new CalculationParameters(19.5, 90);
            case NORTH_AMERICA:
                return CalculationMethod.NORTH_AMERICA.getParameters();
            case UMM_ALQURRA:
                return CalculationMethod.UMM_AL_QURA.getParameters();
            case KARACHI_HANAF:
                CalculationParameters p = CalculationMethod.KARACHI.getParameters();
                p.madhab = Madhab.HANAFI;
                return p;
            case KARACHI_SHAF:
                return CalculationMethod.KARACHI.getParameters();
            default:
                // MUSLIM_LEAGUE, and NONE, which has no angles of its own
                return CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        }
    }
}
