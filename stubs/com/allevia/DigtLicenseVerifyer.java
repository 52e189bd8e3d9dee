// Stand-in for the vendor's application licence verifier (its key format cannot be known): it refuses every licence.
package com.allevia;

/** Refuses every licence: verifyLicense never answers 1 (valid) and there is no expiration date. */
public class DigtLicenseVerifyer {
    public DigtLicenseVerifyer(String license, String productGuid, String[] productCodes) {
    }

    /** 0: not valid, for every licence. */
    public int verifyLicense() {
        return 0;
    }

    /** No date. */
    public String getExpirationTime() {
        return "";
    }
}
