package com.solnero.asn1j.runtime;

/** A value outside its constraint, e.g. a string longer than its bound. */
public class Asn1ConsVioException extends Asn1Exception {

    public Asn1ConsVioException(String name, int value) {
        super(name + " = " + value + " violates its constraint");
    }
}
