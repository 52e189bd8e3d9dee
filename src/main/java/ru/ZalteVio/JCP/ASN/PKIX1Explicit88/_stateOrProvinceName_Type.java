/*
 * Holds one value that is any one of seven ASN.1 string types (UTF8, Numeric, Printable, Teletex,
 * IA5, Universal, BMP), tracked by a small choice number kept in the inherited choice state. A
 * setter or the two-argument constructor records the number together with the value. encode
 * switches on that number, and getElemName reads it too. decode works in the other direction: it
 * peeks at the next tag, picks the alternative whose universal primitive tag matches, and fills a
 * fresh instance of it. Both directions accept only lengths from 0 to 32768 inclusive.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.solnero.asn1j.runtime.Asn1BMPString;
import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BerEncodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1ConsVioException;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1IA5String;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1NumericString;
import com.solnero.asn1j.runtime.Asn1PrintableString;
import com.solnero.asn1j.runtime.Asn1T61String;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;
import com.solnero.asn1j.runtime.Asn1UTF8String;
import com.solnero.asn1j.runtime.Asn1UniversalString;

import java.io.IOException;

public class _stateOrProvinceName_Type extends Asn1Choice {

    /**
     * Stores choice number 1 together with v. encode later casts the element back to
     * Asn1UTF8String according to that number.
     */
    public void set_utf8String(Asn1UTF8String v) {
        setElement(_UTF8STRING, v);
    }
    public void set_numericString(Asn1NumericString v) {
        setElement(_NUMERICSTRING, v);
    }
    public void set_printableString(Asn1PrintableString v) {
        setElement(_PRINTABLESTRING, v);
    }
    public void set_teletexString(Asn1T61String v) {
        setElement(_TELETEXSTRING, v);
    }
    public void set_ia5String(Asn1IA5String v) {
        setElement(_IA5STRING, v);
    }
    public void set_universalString(Asn1UniversalString v) {
        setElement(_UNIVERSALSTRING, v);
    }
    public void set_bmpString(Asn1BMPString v) {
        setElement(_BMPSTRING, v);
    }

    /**
     * Turns the current choice number into the alternative's name. Any number outside 1 to 7
     * returns "UNDEFINED" instead of throwing.
     */
    public String getElemName() {
        switch(choiceID) {
            case _UTF8STRING :
                return "utf8String";
            case _NUMERICSTRING :
                return "numericString";
            case _PRINTABLESTRING :
                return "printableString";
            case _TELETEXSTRING :
                return "teletexString";
            case _IA5STRING :
                return "ia5String";
            case _UNIVERSALSTRING :
                return "universalString";
            case _BMPSTRING :
                return "bmpString";
        }
        return "UNDEFINED";
    }

    /**
     * These are choice numbers, not BER tags. The setters, getElemName and encode all switch on
     * them, so each must stay distinct, and a renumbering must be applied to every switch.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _NUMERICSTRING = 2;
    public static final byte _PRINTABLESTRING = 3;
    public static final byte _TELETEXSTRING = 4;
    public static final byte _IA5STRING = 5;
    public static final byte _UNIVERSALSTRING = 6;
    public static final byte _BMPSTRING = 7;
    public _stateOrProvinceName_Type() {
    }
    /**
     * Despite its name, tag takes one of the choice numbers above, not an ASN.1 tag. value must be
     * the matching class, for example 3 with an Asn1PrintableString, or the cast in encode fails.
     */
    public _stateOrProvinceName_Type(byte tag, Asn1Type value) {
        setElement(tag,value);
    }


    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int len) throws Asn1Exception, IOException {
        int tlen = -1;
        Asn1Tag t = new Asn1Tag();

        // Marks the position so the tag and length can be peeked at and then rewound. The
        // alternative's own decode runs with explicit true, so it has to read the tag itself.
        buffer.mark(8);
        tlen = buffer.decodeTagAndLength(t);
        // Only primitive universal tags are tested. A constructed encoding of any of these
        // strings, or any other tag, falls through to the final else.
        if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {
            buffer.reset();
            Asn1UTF8String o = new Asn1UTF8String();
            // Registering o before decoding makes element refer to it. The decode call below
            // therefore fills o, and the length check reads the decoded content.
            setElement(_UTF8STRING, o);
            element.decode(buffer, true, tlen);
            // The bound is tested only after decoding. On a violation the bytes are already
            // consumed and this choice already holds the value. Lengths 0 to 32768 pass and 32769
            // throws.
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("utf8String.getLength()", o.getLength());
            }
        } else if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING)) {
            buffer.reset();
            Asn1NumericString o = new Asn1NumericString();
            setElement(_NUMERICSTRING, o);
            element.decode(buffer, true, tlen);
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("numericString.getLength()", o.getLength());
            }
        } else if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING)) {
            buffer.reset();
            Asn1PrintableString o = new Asn1PrintableString();
            setElement(_PRINTABLESTRING, o);
            element.decode(buffer, true, tlen);
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("printableString.getLength()", o.getLength());
            }
        } else if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING)) {
            buffer.reset();
            Asn1T61String o = new Asn1T61String();
            setElement(_TELETEXSTRING, o);
            element.decode(buffer, true, tlen);
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("teletexString.getLength()", o.getLength());
            }
        } else if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING)) {
            buffer.reset();
            Asn1IA5String o = new Asn1IA5String();
            setElement(_IA5STRING, o);
            element.decode(buffer, true, tlen);
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("ia5String.getLength()", o.getLength());
            }
        } else if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING)) {
            buffer.reset();
            Asn1UniversalString o = new Asn1UniversalString();
            setElement(_UNIVERSALSTRING, o);
            element.decode(buffer, true, tlen);
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("universalString.getLength()", o.getLength());
            }
        } else if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING)) {
            buffer.reset();
            Asn1BMPString o = new Asn1BMPString();
            setElement(_BMPSTRING, o);
            element.decode(buffer, true, tlen);
            if (o.getLength() < 0 || o.getLength() > 32768) {
                throw new Asn1ConsVioException("bmpString.getLength()", o.getLength());
            }
        } else {
            // No reset happens on this path, so the exception sees the buffer positioned just past
            // the unmatched tag and length.
            throw new Asn1InvalidChoiceOptionException(buffer, t);
        }
    }

    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        // Exactly one case runs and returns, so this only ever carries the byte count of the
        // single chosen alternative.
        int reallen = 0;
        switch(choiceID) {
            case _UTF8STRING :
                // The cast assumes the stored element matches choiceID. A mismatched pair passed
                // to the two-argument constructor surfaces here as a ClassCastException.
                Asn1UTF8String o1 = (Asn1UTF8String)getElement();
                // The range is checked before anything is written, so a string longer than 32768
                // adds no bytes to the buffer. The range is the same 0 to 32768 inclusive as in
                // decode.
                if (o1.getLength() < 0 || o1.getLength() > 32768) {
                    throw new Asn1ConsVioException("utf8String.getLength()", o1.getLength());
                }
                // Passing explicit as true makes the string write its own universal tag and
                // length, which is what decode uses to tell alternatives apart. The returned count
                // includes those header bytes.
                reallen += o1.encode(buffer, true);
                return reallen;
            case _NUMERICSTRING :
                Asn1NumericString o2 = (Asn1NumericString)getElement();
                if (o2.getLength() < 0 || o2.getLength() > 32768) {
                    throw new Asn1ConsVioException("numericString.getLength()", o2.getLength());
                }
                reallen += o2.encode(buffer, true);
                return reallen;
            case _PRINTABLESTRING :
                Asn1PrintableString o3 = (Asn1PrintableString)getElement();
                if (o3.getLength() < 0 || o3.getLength() > 32768) {
                    throw new Asn1ConsVioException("printableString.getLength()", o3.getLength());
                }
                reallen += o3.encode(buffer, true);
                return reallen;
            case _TELETEXSTRING :
                Asn1T61String o4 = (Asn1T61String)getElement();
                if (o4.getLength() < 0 || o4.getLength() > 32768) {
                    throw new Asn1ConsVioException("teletexString.getLength()", o4.getLength());
                }
                reallen += o4.encode(buffer, true);
                return reallen;
            case _IA5STRING :
                Asn1IA5String o5 = (Asn1IA5String)getElement();
                if (o5.getLength() < 0 || o5.getLength() > 32768) {
                    throw new Asn1ConsVioException("ia5String.getLength()", o5.getLength());
                }
                reallen += o5.encode(buffer, true);
                return reallen;
            case _UNIVERSALSTRING :
                Asn1UniversalString o6 = (Asn1UniversalString)getElement();
                if (o6.getLength() < 0 || o6.getLength() > 32768) {
                    throw new Asn1ConsVioException("universalString.getLength()", o6.getLength());
                }
                reallen += o6.encode(buffer, true);
                return reallen;
            case _BMPSTRING :
                Asn1BMPString o7 = (Asn1BMPString)getElement();
                if (o7.getLength() < 0 || o7.getLength() > 32768) {
                    throw new Asn1ConsVioException("bmpString.getLength()", o7.getLength());
                }
                reallen += o7.encode(buffer, true);
                return reallen;
        }
        // Reached when choiceID matches none of the seven constants.
        throw new Asn1InvalidChoiceOptionException();
    }
}
