package com.solnero.asn1j.runtime;

import java.nio.charset.StandardCharsets;

/** TeletexString, read and written as Latin-1 as it is found in certificates. */
public class Asn1T61String extends Asn1CharString {

    public Asn1T61String() {
        super(T61_STRING, StandardCharsets.ISO_8859_1);
    }
}
