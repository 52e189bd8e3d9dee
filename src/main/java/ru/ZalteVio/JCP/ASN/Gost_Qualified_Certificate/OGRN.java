/*
 * Holds an ASN.1 CHOICE among seven universal character-string types and converts it to and from
 * BER, with each alternative's length bounded to 0 through 32768. The inherited choiceID and
 * element carry the chosen alternative. The constructor or a set_ method fills them before encode,
 * and decode fills them from the input. decode peeks at the leading tag to pick the alternative,
 * rewinds, and lets the string object parse its own tag and length. encode casts element back by
 * choiceID and writes it with its tag.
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

public class OGRN extends Asn1Choice
{

	public OGRN() {}
	/**
	 * tagID has to agree with the class of aIdent, because encode casts element by choiceID;
	 * passing _NUMERICSTRING with an Asn1UTF8String, for example, fails with a ClassCastException
	 * once encode runs.
	 */
	public OGRN(byte tagID, Asn1Type aIdent)
	{
		setElement(tagID, aIdent);
	}

	/**
	 * Alternative IDs kept in choiceID: decode assigns them from the tag it reads, and getElemName
	 * and encode switch on them, so the seven values must stay distinct.
	 */
	public static final byte _UTF8STRING = 1;
	public static final byte _NUMERICSTRING = 2;
	public static final byte _PRINTABLESTRING = 3;
	public static final byte _TELETEXSTRING = 4;
	public static final byte _IA5STRING = 5;
	public static final byte _UNIVERSALSTRING = 6;
	public static final byte _BMPSTRING = 7;

	/**
	 * Gives the ASN.1 name of the chosen alternative, or "UNDEFINED" when choiceID holds none of
	 * the seven IDs, as when the constructor was given an ID outside 1 to 7.
	 */
	public String getElemName()
	{
		switch (choiceID) {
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
			default:
				return "UNDEFINED";
		}
		
	}

	/**
	 * Each setter stores value under its fixed ID and replaces whatever alternative was held; no
	 * length check happens here, so an out-of-range string is refused later by encode.
	 */
	public void set_utf8String(Asn1UTF8String value)  {
		setElement(_UTF8STRING, value);
	}

	public void set_numericString(Asn1NumericString value)  {
		setElement(_NUMERICSTRING, value);
	}

	public void set_printableString(Asn1PrintableString value)  {
		setElement(_PRINTABLESTRING, value);
	}

	public void set_teletexString(Asn1T61String value)  {
		setElement(_TELETEXSTRING, value);
	}

	public void set_ia5String(Asn1IA5String value)  {
		setElement(_IA5STRING, value);
	}

	public void set_universalString(Asn1UniversalString value)  {
		setElement(_UNIVERSALSTRING, value);
	}

	public void set_bmpString(Asn1BMPString value)  {
		setElement(_BMPSTRING, value);
	}


	/**
	 * Fills this choice from the next BER element: the tag selects one of seven string types, that
	 * type decodes the element, and its length is then checked against the 0 to 32768 bound.
	 */
	public void decode (Asn1BerDecodeBuffer berBuf, boolean explicit,
                      int implicitLen)  throws Asn1Exception, IOException
	{
		Asn1Tag elemTag = new Asn1Tag ();

		// Marks the position before the tag so the matching branch can rewind and hand the whole
		// element, tag included, to the string decoder.
		berBuf.mark (8);
		int len = berBuf.decodeTagAndLength (elemTag);

		// A match needs universal class and primitive form, so a constructed encoding of any of
		// these strings, or a differently tagged element, reaches the closing else and raises
		// Asn1InvalidChoiceOptionException.
		if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {

			// Without this rewind the string decoder, called with explicit true, would look for
			// its tag where the content begins.
			berBuf.reset ();

			Asn1UTF8String v = new Asn1UTF8String ();
			setElement (_UTF8STRING, v);
			element.decode (berBuf, true, len);

			// The bound is inclusive: length 32768 passes, while 32769 or a negative value throws
			// with the alternative's name. The check runs after decoding, so element already holds
			// the rejected string when the exception leaves.
			if (((Asn1UTF8String)element).getLength () < 0 ||
				  ((Asn1UTF8String)element).getLength () > 32768)
				throw new Asn1ConsVioException ("utf8String.getLength()",
																				((Asn1UTF8String)element).getLength ());

		}

		else if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING)) {

			berBuf.reset ();

			Asn1NumericString v = new Asn1NumericString ();
			setElement (_NUMERICSTRING, v);
			element.decode (berBuf, true, len);

			if (((Asn1NumericString)element).getLength () < 0 ||
				  ((Asn1NumericString)element).getLength () > 32768)
				throw new Asn1ConsVioException ("numericString.getLength()",
																				((Asn1NumericString)element).getLength ());

		}

		else if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING)) {

			berBuf.reset ();

			Asn1PrintableString v = new Asn1PrintableString ();
			setElement (_PRINTABLESTRING, v);
			element.decode (berBuf, true, len);

			if (((Asn1PrintableString)element).getLength () < 0 ||
				  ((Asn1PrintableString)element).getLength () > 32768)
				throw new Asn1ConsVioException ("printableString.getLength()",
																				((Asn1PrintableString)element).getLength ());

		}

		else if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING)) {

			// The T61 type is stored under _TELETEXSTRING, which is why getElemName reports it as
			// teletexString.
			berBuf.reset ();

			Asn1T61String v = new Asn1T61String ();
			setElement (_TELETEXSTRING, v);
			element.decode (berBuf, true, len);

			if (((Asn1T61String)element).getLength () < 0 ||
				  ((Asn1T61String)element).getLength () > 32768)
				throw new Asn1ConsVioException ("teletexString.getLength()",
																				((Asn1T61String)element).getLength ());

		}

		else if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING)) {

			berBuf.reset ();

			Asn1IA5String v = new Asn1IA5String ();
			setElement (_IA5STRING, v);
			element.decode (berBuf, true, len);

			if (((Asn1IA5String)element).getLength () < 0 ||
				  ((Asn1IA5String)element).getLength () > 32768)
				throw new Asn1ConsVioException ("ia5String.getLength()",
																				((Asn1IA5String)element).getLength ());

		}

		else if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING)) {

			berBuf.reset ();

			Asn1UniversalString v = new Asn1UniversalString ();
			setElement (_UNIVERSALSTRING, v);
			element.decode (berBuf, true, len);

			if (((Asn1UniversalString)element).getLength () < 0 ||
				  ((Asn1UniversalString)element).getLength () > 32768)
				throw new Asn1ConsVioException ("universalString.getLength()",
																				((Asn1UniversalString)element).getLength ());

		}

		else if (elemTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING)) {

			berBuf.reset ();

			Asn1BMPString v = new Asn1BMPString ();
			setElement (_BMPSTRING, v);
			element.decode (berBuf, true, len);

			if (((Asn1BMPString)element).getLength () < 0 ||
				  ((Asn1BMPString)element).getLength () > 32768)
				throw new Asn1ConsVioException ("bmpString.getLength()",
																				((Asn1BMPString)element).getLength ());

		}

	else
		throw new Asn1InvalidChoiceOptionException (berBuf, elemTag);

	}

	/**
	 * Writes the held alternative with its own universal tag and returns the byte count reported
	 * by that string's encode.
	 */
	public int encode (Asn1BerEncodeBuffer berBuf, boolean explicit)  throws Asn1Exception
	{

	int totalBytes = 0;
	switch (choiceID)
	{
		case _UTF8STRING:
		{
			Asn1UTF8String v = (Asn1UTF8String)getElement();
			// Same inclusive 0 to 32768 bound as decode, applied before anything is written, so a
			// string a set_ method accepted can still be refused here.
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("utf8String.getLength()", v.getLength());
			// The count covers tag, length and content; with a BER short-form length a
			// printableString of 10 characters gives 1 + 1 + 10 = 12.
			totalBytes += v.encode (berBuf, true);
			break;
		}

		case _NUMERICSTRING:
		{
			Asn1NumericString v = (Asn1NumericString)getElement();
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("numericString.getLength()", v.getLength());
			totalBytes += v.encode (berBuf, true);
			break;
		}

		case _PRINTABLESTRING:
		{
			Asn1PrintableString v = (Asn1PrintableString)getElement();
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("printableString.getLength()", v.getLength());
			totalBytes += v.encode (berBuf, true);
			break;
		}

		case _TELETEXSTRING:
		{
			Asn1T61String v = (Asn1T61String)getElement();
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("teletexString.getLength()", v.getLength());
			totalBytes += v.encode (berBuf, true);
			break;
		}

		case _IA5STRING:
		{
			Asn1IA5String v = (Asn1IA5String)getElement();
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("ia5String.getLength()", v.getLength());
			totalBytes += v.encode (berBuf, true);
			break;
		}

		case _UNIVERSALSTRING:
		{
			Asn1UniversalString v = (Asn1UniversalString)getElement();
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("universalString.getLength()", v.getLength());
			totalBytes += v.encode (berBuf, true);
			break;
		}

		case _BMPSTRING:
		{
			Asn1BMPString v = (Asn1BMPString)getElement();
			if (v.getLength() < 0 || v.getLength() > 32768) 
				throw new Asn1ConsVioException("bmpString.getLength()", v.getLength());
			totalBytes += v.encode (berBuf, true);
			break;
		}

		default:
		// Reached when choiceID matches none of the seven IDs, so the call fails rather than
		// returning 0 with nothing written.
		throw new Asn1InvalidChoiceOptionException();
	}

	// Equals the one element's count, because exactly one case adds to totalBytes before the
	// switch ends.
	return totalBytes;
	}
}
