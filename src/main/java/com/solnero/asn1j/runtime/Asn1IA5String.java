/*
 * Reads and writes IA5String contents as US-ASCII.
 */
package com.solnero.asn1j.runtime;

import java.nio.charset.StandardCharsets;

/** IA5String (ASCII). */
public class Asn1IA5String extends Asn1CharString {

    public Asn1IA5String() {
        super(IA5_STRING, StandardCharsets.US_ASCII);
    }
}
