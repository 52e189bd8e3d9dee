package com.solnero.asn1j.runtime;

/** A CHOICE with no alternative set (encode), or a tag that no alternative has (decode). */
public class Asn1InvalidChoiceOptionException extends Asn1Exception {

    public Asn1InvalidChoiceOptionException() {
        super("no choice alternative is set");
    }

    public Asn1InvalidChoiceOptionException(Asn1BerDecodeBuffer buffer, Asn1Tag tag) {
        super("no choice alternative for tag " + tag + " read up to offset " + buffer.getByteCount());
    }
}
