/*
 * Binds the universal BMPString tag to UTF-16BE, so each BMP character takes two content bytes.
 */
package com.solnero.asn1j.runtime;

import java.nio.charset.StandardCharsets;

/** BMPString (UCS-2, big-endian). */
public class Asn1BMPString extends Asn1CharString {

    public Asn1BMPString() {
        super(BMP_STRING, StandardCharsets.UTF_16BE);
    }
}
