/*
 * Base for the string types. decode joins primitive or constructed contents and converts them with
 * the subclass's charset. encode converts the value back and writes a single primitive element.
 */
package com.solnero.asn1j.runtime;

import java.io.IOException;
import java.nio.charset.Charset;

/** A character string type: its universal tag and the character set of its contents. */
public abstract class Asn1CharString extends Asn1Type {

    public String value = "";
    private final int id;
    private final Charset charset;

    protected Asn1CharString(int id, Charset charset) {
        this.id = id;
        this.charset = charset;
    }

    /** The number of characters. */
    public int getLength() {
        // Counts code points, so a surrogate pair counts once, unlike String.length.
        return value.codePointCount(0, value.length());
    }

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        value = new String(buffer.decodeContents(explicit, implicitLength, id), charset);
    }

    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        // The contents go in first because the buffer writes backwards; the tag and length then
        // land in front of them.
        int len = buffer.copy(value.getBytes(charset));
        return explicit ? len + buffer.encodeTagAndLength(Asn1Tag.UNIV, Asn1Tag.PRIM, id, len) : len;
    }

    public String toString() {
        return value;
    }
}
