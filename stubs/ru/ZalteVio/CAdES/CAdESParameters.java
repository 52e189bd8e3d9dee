// Stand-in for the ZalteVio CAdES provider's CAdESParameters: the signature types callers choose.
package ru.ZalteVio.CAdES;

public final class CAdESParameters {

    public static final Integer CAdES_BES = 1;
    /** BES plus the signature time-stamp. */
    public static final Integer CAdES_T = 2;
    /** T plus the certificate and revocation references, their time-stamp and their values. */
    public static final Integer CAdES_X_Long_Type_1 = 3;

    private CAdESParameters() {
    }
}
