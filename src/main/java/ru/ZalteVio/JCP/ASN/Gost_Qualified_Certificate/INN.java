/*
 * Holds one of seven ASN.1 string types as a choice whose alternatives are untagged, so each is
 * recognised by its own universal tag. decode peeks at the tag, rewinds, then lets the matching
 * string type read its full tagged value. encode writes the chosen string with its own tag and no
 * wrapper. Both directions enforce the same bound, rejecting any string whose getLength() is below
 * 0 or above 32768 with an Asn1ConsVioException naming the alternative.
 */
package ru.ZalteVio.JCP.ASN.Gost_Qualified_Certificate;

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

public class INN extends Asn1Choice {

    /**
     * Choice ids used by setElement, getElemName and the switch in encode; the decode branches
     * assign the same ids from the universal tag they match.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _NUMERICSTRING = 2;
    public static final byte _PRINTABLESTRING = 3;
    public static final byte _TELETEXSTRING = 4;
    public static final byte _IA5STRING = 5;
    public static final byte _UNIVERSALSTRING = 6;
    public static final byte _BMPSTRING = 7;

    public INN() {
    }

    /**
     * No check ties choiceId to the element's type here; encode later casts the element to the
     * type for that id, so a mismatched pair fails there with a ClassCastException, and an id
     * outside 1 to 7 makes encode throw Asn1InvalidChoiceOptionException.
     */
    public INN(byte choiceId, Asn1Type element) {
        setElement(choiceId, element);
    }

    /**
     * Returns the alternative's field name for the current choiceID, or UNDEFINED for any id
     * outside 1 to 7.
     */
    public String getElemName() {
        switch (choiceID) {
            case INN._UTF8STRING:
                return "utf8String";
            case INN._NUMERICSTRING:
                return "numericString";
            case INN._PRINTABLESTRING:
                return "printableString";
            case INN._TELETEXSTRING:
                return "teletexString";
            case INN._IA5STRING:
                return "ia5String";
            case INN._UNIVERSALSTRING:
                return "universalString";
            case INN._BMPSTRING:
                return "bmpString";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Each setter passes its string together with the id whose case in encode casts back to that
     * same string type.
     */
    public void set_utf8String(Asn1UTF8String element) {
        setElement(INN._UTF8STRING, element);
    }

    public void set_numericString(Asn1NumericString element) {
        setElement(INN._NUMERICSTRING, element);
    }

    public void set_printableString(Asn1PrintableString element) {
        setElement(INN._PRINTABLESTRING, element);
    }

    public void set_teletexString(Asn1T61String element) {
        setElement(INN._TELETEXSTRING, element);
    }

    public void set_ia5String(Asn1IA5String element) {
        setElement(INN._IA5STRING, element);
    }

    public void set_universalString(Asn1UniversalString element) {
        setElement(INN._UNIVERSALSTRING, element);
    }

    public void set_bmpString(Asn1BMPString element) {
        setElement(INN._BMPSTRING, element);
    }

    public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
            throws Asn1Exception, IOException {
        // decode tag
        Asn1Tag tag = new Asn1Tag();
        // The mark records the position before the tag so that reset can rewind to it; the tag and
        // length decoded next serve only to pick the branch.
        buf.mark(8);
        len = buf.decodeTagAndLength(tag);
        // Each branch compares class, form and number, so only a primitive universal tag matches;
        // a constructed encoding of any of these strings falls through to the exception at the
        // end.
        if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {
            // Rewinding is needed because decode is then called with explicit true, which makes
            // the string read its own universal tag and length again; without reset it would start
            // inside the content.
            buf.reset();
            element = new Asn1UTF8String();
            setElement(INN._UTF8STRING, element);
            element.decode(buf, true, len);
            // Checked after decoding, so the whole string has been read before the bound applies;
            // for example a length of 32768 passes and 32769 throws, with this choice already set
            // to the oversized string.
            if (((Asn1UTF8String) element).getLength() < 0
                    || ((Asn1UTF8String) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "utf8String.getLength()",
                        ((Asn1UTF8String) element).getLength());
            }
        } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING)) {
            buf.reset();
            element = new Asn1NumericString();
            setElement(INN._NUMERICSTRING, element);
            element.decode(buf, true, len);
            if (((Asn1NumericString) element).getLength() < 0
                    || ((Asn1NumericString) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "numericString.getLength()",
                        ((Asn1NumericString) element).getLength());
            }
        } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING)) {
            buf.reset();
            element = new Asn1PrintableString();
            setElement(INN._PRINTABLESTRING, element);
            element.decode(buf, true, len);
            if (((Asn1PrintableString) element).getLength() < 0
                    || ((Asn1PrintableString) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "printableString.getLength()",
                        ((Asn1PrintableString) element).getLength());
            }
        } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING)) {
            // Asn1T61String is the runtime type for the ASN.1 TeletexString, which is why the id
            // and field name say teletex while the class says T61.
            buf.reset();
            element = new Asn1T61String();
            setElement(INN._TELETEXSTRING, element);
            element.decode(buf, true, len);
            if (((Asn1T61String) element).getLength() < 0
                    || ((Asn1T61String) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "teletexString.getLength()",
                        ((Asn1T61String) element).getLength());
            }
        } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING)) {
            buf.reset();
            element = new Asn1IA5String();
            setElement(INN._IA5STRING, element);
            element.decode(buf, true, len);
            if (((Asn1IA5String) element).getLength() < 0
                    || ((Asn1IA5String) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "ia5String.getLength()",
                        ((Asn1IA5String) element).getLength());
            }
        } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING)) {
            buf.reset();
            element = new Asn1UniversalString();
            setElement(INN._UNIVERSALSTRING, element);
            element.decode(buf, true, len);
            if (((Asn1UniversalString) element).getLength() < 0
                    || ((Asn1UniversalString) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "universalString.getLength()",
                        ((Asn1UniversalString) element).getLength());
            }
        } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING)) {
            buf.reset();
            element = new Asn1BMPString();
            setElement(INN._BMPSTRING, element);
            element.decode(buf, true, len);
            if (((Asn1BMPString) element).getLength() < 0
                    || ((Asn1BMPString) element).getLength() > 32768) {
                throw new Asn1ConsVioException(
                        "bmpString.getLength()",
                        ((Asn1BMPString) element).getLength());
            }
        } else {
            // Reached for any tag other than the seven primitive universal string tags; no reset
            // happens on this path, so the buffer stays positioned after the peeked tag and
            // length.
            throw new Asn1InvalidChoiceOptionException(buf, tag);
        }
    }

    public int encode(Asn1BerEncodeBuffer buf, boolean explicit)
            throws Asn1Exception {
        // size collects the bytes written by the one chosen case, so the result is the full length
        // of the tagged string.
        int size = 0;
        switch (choiceID) {
            case INN._UTF8STRING:
                // The bound is checked before anything is written, so an oversized value throws
                // without this method adding output to buf.
                if (((Asn1UTF8String) getElement()).getLength() < 0
                        || ((Asn1UTF8String) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "utf8String.getLength()",
                            ((Asn1UTF8String) getElement()).getLength());
                }
                // Encoding with explicit true writes the universal tag and length along with the
                // content, which is what decode expects to find after its rewind; no context tag
                // wraps it because the alternatives are untagged.
                size += ((Asn1UTF8String) getElement()).encode(buf, true);
                break;
            case INN._NUMERICSTRING:
                if (((Asn1NumericString) getElement()).getLength() < 0
                        || ((Asn1NumericString) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "numericString.getLength()",
                            ((Asn1NumericString) getElement()).getLength());
                }
                size += ((Asn1NumericString) getElement()).encode(buf, true);
                break;
            case INN._PRINTABLESTRING:
                if (((Asn1PrintableString) getElement()).getLength() < 0
                        || ((Asn1PrintableString) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "printableString.getLength()",
                            ((Asn1PrintableString) getElement()).getLength());
                }
                size += ((Asn1PrintableString) getElement()).encode(buf, true);
                break;
            case INN._TELETEXSTRING:
                if (((Asn1T61String) getElement()).getLength() < 0
                        || ((Asn1T61String) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "teletexString.getLength()",
                            ((Asn1T61String) getElement()).getLength());
                }
                size += ((Asn1T61String) getElement()).encode(buf, true);
                break;
            case INN._IA5STRING:
                if (((Asn1IA5String) getElement()).getLength() < 0
                        || ((Asn1IA5String) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "ia5String.getLength()",
                            ((Asn1IA5String) getElement()).getLength());
                }
                size += ((Asn1IA5String) getElement()).encode(buf, true);
                break;
            case INN._UNIVERSALSTRING:
                if (((Asn1UniversalString) getElement()).getLength() < 0
                        || ((Asn1UniversalString) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "universalString.getLength()",
                            ((Asn1UniversalString) getElement()).getLength());
                }
                size += ((Asn1UniversalString) getElement()).encode(buf,
                        true);
                break;
            case INN._BMPSTRING:
                if (((Asn1BMPString) getElement()).getLength() < 0
                        || ((Asn1BMPString) getElement()).getLength() > 32768) {
                    throw new Asn1ConsVioException(
                            "bmpString.getLength()",
                            ((Asn1BMPString) getElement()).getLength());
                }
                size += ((Asn1BMPString) getElement()).encode(buf, true);
                break;
            default:
                // Thrown for any choiceID outside 1 to 7, before anything is written to buf.
                throw new Asn1InvalidChoiceOptionException();
        }
        return size;
    }

}
