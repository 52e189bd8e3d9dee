/*
 * UniversalString value whose content bytes are read and written as big-endian UTF-32, four bytes
 * per character.
 */
package com.solnero.asn1j.runtime;

import java.nio.charset.Charset;

/** UniversalString (UCS-4, big-endian). */
public class Asn1UniversalString extends Asn1CharString {

    public Asn1UniversalString() {
        super(UNIVERSAL_STRING, Charset.forName("UTF-32BE"));
    }
}
