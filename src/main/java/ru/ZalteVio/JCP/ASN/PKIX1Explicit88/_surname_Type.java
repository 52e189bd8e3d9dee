/*
 * Represents a value that may be encoded as any of seven ASN.1 character-string types, with the
 * chosen type recorded as a choice number from 1 to 7. The value is set through a per-type setter
 * or the constructor, and this shared number then decides how encode casts and writes it and what
 * getElemName reports. decode reads one tag and length ahead, rewinds, and hands the bytes to a
 * new instance of the matching string class. A size limit of 32768 is enforced on both the write
 * and the read path.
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

public class _surname_Type extends Asn1Choice {

    /**
     * Records choice number 1 with v. Because encode casts according to that number, v must remain
     * an Asn1UTF8String.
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
     * Returns a readable name for the selected alternative, for use in messages. Unknown choice
     * numbers yield "UNDEFINED" rather than an error.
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
     * These choice numbers are internal selectors shared by the setters, getElemName and encode.
     * They are unrelated to the universal tag values that decode matches on.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _NUMERICSTRING = 2;
    public static final byte _PRINTABLESTRING = 3;
    public static final byte _TELETEXSTRING = 4;
    public static final byte _IA5STRING = 5;
    public static final byte _UNIVERSALSTRING = 6;
    public static final byte _BMPSTRING = 7;
    public _surname_Type() {
    }
    /**
     * Pairs a choice number from the constants above with a value, for example 7 with an
     * Asn1BMPString. The pairing is not checked until encode casts the value.
     */
    public _surname_Type(byte tag, Asn1Type value) {
        setElement(tag,value);
    }


    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int len) throws Asn1Exception, IOException {
        int tlen = -1;
        Asn1Tag t = new Asn1Tag();

        // The mark lets the tag and length be read only to choose an alternative. reset returns to
        // the tag, because each alternative decodes with explicit true and expects to consume its
        // own header.
        buffer.mark(8);
        tlen = buffer.decodeTagAndLength(t);
        // Matching requires the universal class and primitive form together. A constructed string
        // tag is therefore rejected by the else branch.
        if (t.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {
            buffer.reset();
            Asn1UTF8String o = new Asn1UTF8String();
            // Setting o as the element first means element.decode fills o, so the check below sees
            // the decoded length.
            setElement(_UTF8STRING, o);
            element.decode(buffer, true, tlen);
            // This check runs after the content has been read and stored. An oversized value, say
            // 40000, throws but has already advanced the buffer and replaced the choice.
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
            // This branch skips the reset, so the buffer stays past the unrecognised tag and
            // length when the exception is built.
            throw new Asn1InvalidChoiceOptionException(buffer, t);
        }
    }

    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        // Only one case executes, so the result equals the bytes written by that single
        // alternative, header included.
        int reallen = 0;
        switch(choiceID) {
            case _UTF8STRING :
                // The cast relies on the element's class agreeing with choiceID. If they disagree,
                // a ClassCastException occurs here before any bytes are written.
                Asn1UTF8String o1 = (Asn1UTF8String)getElement();
                // Validating before encoding keeps an out-of-range value out of the buffer
                // entirely. The range matches decode: 0 to 32768 inclusive.
                if (o1.getLength() < 0 || o1.getLength() > 32768) {
                    throw new Asn1ConsVioException("utf8String.getLength()", o1.getLength());
                }
                // With explicit true the string emits its own universal tag and length. That
                // header is what lets decode identify the alternative again.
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
        // Thrown when choiceID is none of the seven constants, so there is no alternative to
        // write.
        throw new Asn1InvalidChoiceOptionException();
    }
}
