/*
 * UTF8String value: the universal UTF8String tag, with UTF-8 as the charset for its bytes.
 */
package com.solnero.asn1j.runtime;

import java.nio.charset.StandardCharsets;

/** UTF8String. */
public class Asn1UTF8String extends Asn1CharString {

    public Asn1UTF8String() {
        super(UTF8_STRING, StandardCharsets.UTF_8);
    }
}
