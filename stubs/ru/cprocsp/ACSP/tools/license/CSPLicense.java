// Stand-in for the outside CSP's licence check: it refuses every licence.
package ru.cprocsp.ACSP.tools.license;

public final class CSPLicense {
    private CSPLicense() {
    }

    /** Refuses: answers 1 (invalid), leaves no days and the expired type (-1). */
    public static int check(boolean full, String license, long[] licenseDate, int[] expiredThroughDays, int[] licenseType) {
        expiredThroughDays[0] = 0;
        licenseType[0] = -1;
        return 1;
    }
}
