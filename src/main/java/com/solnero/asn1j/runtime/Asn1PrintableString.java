/*
 * PrintableString value, carried with its universal tag and read and written as US-ASCII.
 */
package com.solnero.asn1j.runtime;

import java.nio.charset.StandardCharsets;

/** PrintableString. */
public class Asn1PrintableString extends Asn1CharString {

    public Asn1PrintableString() {
        super(PRINTABLE_STRING, StandardCharsets.US_ASCII);
    }
}
