/*
 * Uses the NumericString universal tag, with US-ASCII conversion both ways.
 */
package com.solnero.asn1j.runtime;

import java.nio.charset.StandardCharsets;

/** NumericString (digits and space). */
public class Asn1NumericString extends Asn1CharString {

    public Asn1NumericString() {
        super(NUMERIC_STRING, StandardCharsets.US_ASCII);
    }
}
