package stubs;

/**
 * Stand-in for Google Play's licence check service, which this source cannot reach. It holds no
 * licence for any app: every check is refused with NOT_LICENSED.
 */
public class GoogleLicensing {

    /** The answers of a check. */
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    public int check() {
        return NOT_LICENSED;
    }
}
