// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.datatype;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;

/** The token's label, model and serial number, blank-padded as the token reports them. */
public class Pkcs11TokenInfo {
    private final String mLabel;
    private final String mModel;
    private final String mSerialNumber;

    public Pkcs11TokenInfo(CK_TOKEN_INFO info) {
        mLabel = new String(info.label, StandardCharsets.UTF_8);
        mModel = new String(info.model, StandardCharsets.UTF_8);
        mSerialNumber = new String(info.serialNumber, StandardCharsets.UTF_8);
    }

    public String getLabel() {
        return mLabel;
    }

    public String getModel() {
        return mModel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
}
