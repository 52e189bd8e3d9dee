package com.solnero.asn1j.runtime;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * BER input over a byte array, definite and indefinite lengths. An element's end is kept as an
 * offset, or -1 while its length is indefinite (its end-of-contents octets are then read by
 * expectEnd).
 */
public class Asn1BerDecodeBuffer {

    private final byte[] data;
    private int pos;
    private int markPos;

    public Asn1BerDecodeBuffer(byte[] data) {
        this.data = data;
    }

    /** One mark at a time; reset before any mark goes back to the start. */
    public void mark(int readLimit) {
        markPos = pos;
    }

    public void reset() {
        pos = markPos;
    }

    public int getByteCount() {
        return pos;
    }

    /** Reads a tag and answers its length, -1 if indefinite. */
    public int decodeTagAndLength(Asn1Tag tag) throws Asn1Exception, IOException {
        int b = read();
        tag.tagClass = (short) (b & 0xC0);
        tag.form = (short) (b & 0x20);
        tag.id = b & 0x1F;
        if (tag.id == 0x1F) {
            tag.id = 0;
            do {
                if (tag.id > 0xFFFFFF) throw new Asn1Exception("tag number too large");
                b = read();
                tag.id = tag.id << 7 | b & 0x7F;
            } while ((b & 0x80) != 0);
        }
        b = read();
        if (b == 0x80) {
            if (tag.form == Asn1Tag.PRIM) throw new Asn1Exception("indefinite length of primitive " + tag);
            return -1;
        }
        int len = b;
        if (b > 0x80) {
            if (b > 0x84) throw new Asn1Exception("length too large");
            len = 0;
            for (int n = b & 0x7F; n > 0; n--) len = len << 8 | read();
            if (len < 0) throw new Asn1Exception("length too large");
        }
        if (len > data.length - pos) throw new EOFException("BER element runs past the end of its data");
        return len;
    }

    /** Reads the tag when explicit and checks it; answers the contents length (-1: indefinite). */
    public int matchTag(boolean explicit, int implicitLength, short tagClass, short form, int id)
            throws Asn1Exception, IOException {
        if (!explicit) return implicitLength;
        Asn1Tag tag = new Asn1Tag();
        int len = decodeTagAndLength(tag);
        if (!tag.equals(tagClass, form, id)) {
            Asn1Tag expected = new Asn1Tag();
            expected.tagClass = tagClass;
            expected.form = form;
            expected.id = id;
            throw new Asn1Exception("expected tag " + expected + ", found " + tag + " at offset " + pos);
        }
        return len;
    }

    /** The next tag, left unread. */
    public Asn1Tag peekTag() throws Asn1Exception, IOException {
        int start = pos;
        Asn1Tag tag = new Asn1Tag();
        decodeTagAndLength(tag);
        pos = start;
        return tag;
    }

    /** The end offset of contents of the given length starting here, -1 if indefinite. */
    public int end(int length) {
        return length < 0 ? -1 : pos + length;
    }

    /** Whether contents ending at end hold another element. */
    public boolean more(int end) throws Asn1Exception, IOException {
        if (end >= 0) {
            if (pos > end) throw new Asn1Exception("element overruns its enclosing element at offset " + end);
            return pos < end;
        }
        if (pos + 1 < data.length && data[pos] == 0 && data[pos + 1] == 0) return false;
        if (pos >= data.length) throw new EOFException("end-of-contents missing");
        return true;
    }

    /** Ends contents ending at end: nothing may be left; reads the end-of-contents octets. */
    public void expectEnd(int end) throws Asn1Exception, IOException {
        if (more(end)) throw new Asn1Exception("unexpected element at offset " + pos);
        if (end < 0) pos += 2;
    }

    /** The elements of a SEQUENCE OF (id SEQUENCE) or SET OF (id SET). */
    public <T extends Asn1Type> List<T> decodeList(boolean explicit, int implicitLength, int id,
            Supplier<T> make) throws Asn1Exception, IOException {
        int end = end(matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.CONS, id));
        List<T> list = new ArrayList<>();
        while (more(end)) {
            T element = make.get();
            element.decode(this);
            list.add(element);
        }
        expectEnd(end);
        return list;
    }

    /** The contents of a string type, joining the segments of a constructed encoding. */
    public byte[] decodeContents(boolean explicit, int implicitLength, int id)
            throws Asn1Exception, IOException {
        int len = implicitLength;
        if (explicit) {
            Asn1Tag tag = new Asn1Tag();
            len = decodeTagAndLength(tag);
            if (tag.tagClass != Asn1Tag.UNIV || tag.id != id) {
                throw new Asn1Exception("expected universal tag " + id + ", found " + tag + " at offset " + pos);
            }
            if (tag.form == Asn1Tag.PRIM) return read(len);
        } else if (len >= 0) {
            return read(len);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = end(len);
        while (more(end)) out.writeBytes(decodeContents(true, 0, id));
        expectEnd(end);
        return out.toByteArray();
    }

    /** Skips one whole element and answers its encoding. */
    public byte[] readElement() throws Asn1Exception, IOException {
        int start = pos;
        int len = decodeTagAndLength(new Asn1Tag());
        if (len >= 0) {
            pos += len;
        } else {
            while (more(-1)) readElement();
            expectEnd(-1);
        }
        return Arrays.copyOfRange(data, start, pos);
    }

    public byte[] read(int len) throws IOException {
        if (len > data.length - pos) throw new EOFException("BER element runs past the end of its data");
        pos += len;
        return Arrays.copyOfRange(data, pos - len, pos);
    }

    private int read() throws IOException {
        if (pos >= data.length) throw new EOFException("BER data ends inside an element");
        return data[pos++] & 0xFF;
    }
}
