package com.solnero.asn1j.runtime;

/** A BER input or a value that the ASN.1 classes cannot take. */
public class Asn1Exception extends Exception {

    public Asn1Exception(String message) {
        super(message);
    }
}
