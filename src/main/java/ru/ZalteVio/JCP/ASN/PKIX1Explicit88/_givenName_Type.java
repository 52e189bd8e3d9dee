/*
 * Models a value that is one of seven ASN.1 universal string types and moves it to and from BER.
 * The setters and the two-argument constructor store it through setElement with a choice ID from 1
 * to 7, and getElemName and encode switch on that ID. decode reads the next tag to choose an
 * alternative, rewinds, and hands the bytes to a fresh runtime string of that type. Lengths from
 * getLength outside 0..32768 are rejected on both paths.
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

public class _givenName_Type extends Asn1Choice
{

    public _givenName_Type()
    {
    }

    /**
     * The choice constant and the object's class have to agree, since encode casts getElement() by
     * choice; pairing _UTF8STRING with an Asn1BMPString fails there with a ClassCastException.
     */
    public _givenName_Type(byte choice, Asn1Type asn1type)
    {
        setElement(choice, asn1type);
    }

    /**
     * Looks up the field name of the current alternative, such as "bmpString" for 7; IDs outside
     * 1..7 give "UNDEFINED".
     */
    public String getElemName()
    {
        switch(choiceID)
        {
        case _UTF8STRING:
            return "utf8String";

        case _NUMERICSTRING:
            return "numericString";

        case _PRINTABLESTRING:
            return "printableString";

        case _TELETEXSTRING:
            return "teletexString";

        case _IA5STRING:
            return "ia5String";

        case _UNIVERSALSTRING:
            return "universalString";

        case _BMPSTRING:
            return "bmpString";
        }
        return "UNDEFINED";
    }

    /**
     * Length is not validated by any setter; a string past 32768 is stored and only refused when
     * encode runs.
     */
    public void set_utf8String(Asn1UTF8String asn1utf8string)
    {
        setElement(_UTF8STRING, asn1utf8string);
    }

    public void set_numericString(Asn1NumericString asn1numericstring)
    {
        setElement(_NUMERICSTRING, asn1numericstring);
    }

    public void set_printableString(Asn1PrintableString asn1printablestring)
    {
        setElement(_PRINTABLESTRING, asn1printablestring);
    }

    public void set_teletexString(Asn1T61String asn1t61string)
    {
        setElement(_TELETEXSTRING, asn1t61string);
    }

    public void set_ia5String(Asn1IA5String asn1ia5string)
    {
        setElement(_IA5STRING, asn1ia5string);
    }

    public void set_universalString(Asn1UniversalString asn1universalstring)
    {
        setElement(_UNIVERSALSTRING, asn1universalstring);
    }

    public void set_bmpString(Asn1BMPString asn1bmpstring)
    {
        setElement(_BMPSTRING, asn1bmpstring);
    }

    /**
     * Only the next tag decides the alternative; the chosen element then re-reads that same tag
     * while decoding.
     */
    public void decode(Asn1BerDecodeBuffer asn1berdecodebuffer, boolean explicit, int length)
        throws Asn1Exception, IOException
    {
        Asn1Tag asn1tag = new Asn1Tag();
        asn1berdecodebuffer.mark(8);
        // Returns the content length and fills asn1tag; the length is forwarded to the element's
        // decode unchanged.
        int elemLength = asn1berdecodebuffer.decodeTagAndLength(asn1tag);
        // Only universal primitive tags are compared, UTF8 first and BMP last; a constructed
        // string encoding reaches the final else.
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING))
        {
            // Needed because the element decodes with explicit true and expects to start at its
            // own tag; without the rewind it would read its content as a tag.
            asn1berdecodebuffer.reset();
            Asn1UTF8String asn1utf8string = new Asn1UTF8String();
            // setElement comes before decoding, so an exception from the decode or the check below
            // still leaves the new UTF8 element in place.
            setElement(_UTF8STRING, asn1utf8string);
            element.decode(asn1berdecodebuffer, true, elemLength);
            // Range is inclusive: getLength 32768 is fine, 32769 or a negative value throws naming
            // the field and the length.
            if(asn1utf8string.getLength() < 0 || asn1utf8string.getLength() > 32768)
                throw new Asn1ConsVioException("utf8String.getLength()", asn1utf8string.getLength());
        } else
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING))
        {
            asn1berdecodebuffer.reset();
            Asn1NumericString asn1numericstring = new Asn1NumericString();
            setElement(_NUMERICSTRING, asn1numericstring);
            element.decode(asn1berdecodebuffer, true, elemLength);
            if(asn1numericstring.getLength() < 0 || asn1numericstring.getLength() > 32768)
                throw new Asn1ConsVioException("numericString.getLength()", asn1numericstring.getLength());
        } else
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING))
        {
            asn1berdecodebuffer.reset();
            Asn1PrintableString asn1printablestring = new Asn1PrintableString();
            setElement(_PRINTABLESTRING, asn1printablestring);
            element.decode(asn1berdecodebuffer, true, elemLength);
            if(asn1printablestring.getLength() < 0 || asn1printablestring.getLength() > 32768)
                throw new Asn1ConsVioException("printableString.getLength()", asn1printablestring.getLength());
        } else
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING))
        {
            asn1berdecodebuffer.reset();
            Asn1T61String asn1t61string = new Asn1T61String();
            // The T61 tag becomes the teletexString alternative, choice 4, which is also the name
            // used in the exception.
            setElement(_TELETEXSTRING, asn1t61string);
            element.decode(asn1berdecodebuffer, true, elemLength);
            if(asn1t61string.getLength() < 0 || asn1t61string.getLength() > 32768)
                throw new Asn1ConsVioException("teletexString.getLength()", asn1t61string.getLength());
        } else
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING))
        {
            asn1berdecodebuffer.reset();
            Asn1IA5String asn1ia5string = new Asn1IA5String();
            setElement(_IA5STRING, asn1ia5string);
            element.decode(asn1berdecodebuffer, true, elemLength);
            if(asn1ia5string.getLength() < 0 || asn1ia5string.getLength() > 32768)
                throw new Asn1ConsVioException("ia5String.getLength()", asn1ia5string.getLength());
        } else
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING))
        {
            asn1berdecodebuffer.reset();
            Asn1UniversalString asn1universalstring = new Asn1UniversalString();
            setElement(_UNIVERSALSTRING, asn1universalstring);
            element.decode(asn1berdecodebuffer, true, elemLength);
            if(asn1universalstring.getLength() < 0 || asn1universalstring.getLength() > 32768)
                throw new Asn1ConsVioException("universalString.getLength()", asn1universalstring.getLength());
        } else
        if(asn1tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING))
        {
            asn1berdecodebuffer.reset();
            Asn1BMPString asn1bmpstring = new Asn1BMPString();
            setElement(_BMPSTRING, asn1bmpstring);
            element.decode(asn1berdecodebuffer, true, elemLength);
            if(asn1bmpstring.getLength() < 0 || asn1bmpstring.getLength() > 32768)
                throw new Asn1ConsVioException("bmpString.getLength()", asn1bmpstring.getLength());
        } else
        {
            // Any unmatched tag stops decoding here; because setElement was not reached, the
            // earlier choiceID and element stay as they were.
            throw new Asn1InvalidChoiceOptionException(asn1berdecodebuffer, asn1tag);
        }
    }

    /**
     * Only the held alternative's encoding is produced, as BER defines for a CHOICE.
     */
    public int encode(Asn1BerEncodeBuffer asn1berencodebuffer, boolean explicit)
        throws Asn1Exception
    {
        switch(choiceID)
        {
        case _UTF8STRING:
            // The cast holds because this class is only ever stored under _UTF8STRING by the
            // setters and decode.
            Asn1UTF8String asn1utf8string = (Asn1UTF8String)getElement();
            // Validation precedes the write, so a rejected string adds nothing to the buffer.
            if(asn1utf8string.getLength() < 0 || asn1utf8string.getLength() > 32768)
                throw new Asn1ConsVioException("utf8String.getLength()", asn1utf8string.getLength());
            // With true the element writes its own tag and length; the int it returns is returned
            // as is.
            return asn1utf8string.encode(asn1berencodebuffer, true);

        case _NUMERICSTRING:
            Asn1NumericString asn1numericstring = (Asn1NumericString)getElement();
            if(asn1numericstring.getLength() < 0 || asn1numericstring.getLength() > 32768)
                throw new Asn1ConsVioException("numericString.getLength()", asn1numericstring.getLength());
            return asn1numericstring.encode(asn1berencodebuffer, true);

        case _PRINTABLESTRING:
            Asn1PrintableString asn1printablestring = (Asn1PrintableString)getElement();
            if(asn1printablestring.getLength() < 0 || asn1printablestring.getLength() > 32768)
                throw new Asn1ConsVioException("printableString.getLength()", asn1printablestring.getLength());
            return asn1printablestring.encode(asn1berencodebuffer, true);

        case _TELETEXSTRING:
            Asn1T61String asn1t61string = (Asn1T61String)getElement();
            if(asn1t61string.getLength() < 0 || asn1t61string.getLength() > 32768)
                throw new Asn1ConsVioException("teletexString.getLength()", asn1t61string.getLength());
            return asn1t61string.encode(asn1berencodebuffer, true);

        case _IA5STRING:
            Asn1IA5String asn1ia5string = (Asn1IA5String)getElement();
            if(asn1ia5string.getLength() < 0 || asn1ia5string.getLength() > 32768)
                throw new Asn1ConsVioException("ia5String.getLength()", asn1ia5string.getLength());
            return asn1ia5string.encode(asn1berencodebuffer, true);

        case _UNIVERSALSTRING:
            Asn1UniversalString asn1universalstring = (Asn1UniversalString)getElement();
            if(asn1universalstring.getLength() < 0 || asn1universalstring.getLength() > 32768)
                throw new Asn1ConsVioException("universalString.getLength()", asn1universalstring.getLength());
            return asn1universalstring.encode(asn1berencodebuffer, true);

        case _BMPSTRING:
            // As on decode, an Asn1BMPString beyond 32768 is refused before any output.
            Asn1BMPString asn1bmpstring = (Asn1BMPString)getElement();
            if(asn1bmpstring.getLength() < 0 || asn1bmpstring.getLength() > 32768)
                throw new Asn1ConsVioException("bmpString.getLength()", asn1bmpstring.getLength());
            return asn1bmpstring.encode(asn1berencodebuffer, true);
        }
        // Reached for a choiceID that is none of the seven constants, for example 0 or 8.
        throw new Asn1InvalidChoiceOptionException();
    }

    /**
     * Choice IDs 1 to 7 used by the setters, getElemName, decode and encode; they must stay
     * distinct, each tied to one string class.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _NUMERICSTRING = 2;
    public static final byte _PRINTABLESTRING = 3;
    public static final byte _TELETEXSTRING = 4;
    public static final byte _IA5STRING = 5;
    public static final byte _UNIVERSALSTRING = 6;
    public static final byte _BMPSTRING = 7;
}
