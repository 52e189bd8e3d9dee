// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.main;

import java.lang.reflect.Field;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

/** A PKCS#11 call that did not return CKR_OK; the message names the return value. */
public class Pkcs11Exception extends RuntimeException {
    public Pkcs11Exception(String function, long code) {
        super(function + " failed: " + name(code));
    }

    private static String name(long code) {
        for (Field field : Pkcs11Constants.class.getFields()) {
            try {
                if (field.getName().startsWith("CKR_") && field.getLong(null) == code) {
                    return field.getName();
                }
            } catch (IllegalAccessException | IllegalArgumentException ignored) {
            }
        }
        return "0x" + Long.toHexString(code);
    }
}
