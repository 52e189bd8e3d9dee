package com.solnero.asn1j.runtime;

/** A BER tag: class and form as they stand in the identifier octet, and the tag number. */
public class Asn1Tag {

    public static final short UNIV = 0;
    public static final short CTXT = 0x80;
    public static final short PRIM = 0;
    public static final short CONS = 0x20;

    public short tagClass;
    public short form;
    public int id;

    public boolean equals(short tagClass, short form, int id) {
        return this.tagClass == tagClass && this.form == form && this.id == id;
    }

    public String toString() {
        return "[" + new String[] {"UNIVERSAL ", "APPLICATION ", "", "PRIVATE "}[tagClass >> 6] + id
                + (form == CONS ? "] constructed" : "]");
    }
}
