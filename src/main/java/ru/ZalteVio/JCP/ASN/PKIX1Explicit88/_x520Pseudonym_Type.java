/*
 * Handles the same seven-way CHOICE of universal string types, with a length of 0 to 32768, for
 * BER decoding and encoding. The constants number the options. The setters and the two-argument
 * constructor store an option through setElement into the inherited choiceID and element. decode
 * peeks at the tag to choose a string class, rewinds, and has that class decode the whole
 * tag-length-value before the length is checked. encode switches on choiceID, checks the same
 * range and writes the stored element under its universal tag.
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

public class _x520Pseudonym_Type extends Asn1Choice {

  
  /**
   * Values held in choiceID; the switches in getElemName and encode and the setters all use these,
   * so they must change together.
   */
  public static final byte _UTF8STRING           = 1;
  public static final byte _NUMERICSTRING        = 2;
  public static final byte _PRINTABLESTRING      = 3;
  public static final byte _TELETEXSTRING        = 4;
  public static final byte _IA5STRING            = 5;
  public static final byte _UNIVERSALSTRING      = 6;
  public static final byte _BMPSTRING            = 7;
  /**
   * Returns the name of the selected option, or "UNDEFINED" when choiceID is not one of 1..7.
   */
  public String getElemName()
  {
    switch ( choiceID ) {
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
      default: return "UNDEFINED";
    }
  }

  /**
   * Setters store the object under its option without checking its length, which encode does
   * later.
   */
  public void set_utf8String(Asn1UTF8String utf8String) {
    setElement (_UTF8STRING, utf8String);
  }
  public void set_numericString(Asn1NumericString numericString) {
    setElement (_NUMERICSTRING, numericString);
  }
  public void set_printableString(Asn1PrintableString printableString) {
    setElement (_PRINTABLESTRING, printableString);
  }
  public void set_teletexString(Asn1T61String teletexString) {
    setElement (_TELETEXSTRING, teletexString);
  }
  public void set_ia5String(Asn1IA5String ia5String) {
    setElement (_IA5STRING, ia5String);
  }
  public void set_universalString(Asn1UniversalString universalString) {
    setElement (_UNIVERSALSTRING, universalString);
  }
  public void set_bmpString(Asn1BMPString bmpString) {
    setElement (_BMPSTRING, bmpString);
  }

  public void decode(Asn1BerDecodeBuffer buffer,
                     boolean expl, int totLen)
           throws Asn1Exception, IOException
  {
    Asn1Tag tlv_tag = new Asn1Tag();
    // Marks the buffer so the header read next can be undone once the option is known.
    buffer.mark(8);
    // len is the content length taken from the header and is handed to the element's decode.
    int len = buffer.decodeTagAndLength (tlv_tag);
    if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {
      // element.decode runs with explicit true and reads the header itself, so the buffer must be
      // back at the tag first.
      buffer.reset();
      Asn1UTF8String utf8String = new Asn1UTF8String ();
      // Selecting the option before decoding means a failed decode still leaves this option and
      // element in place.
      setElement (_UTF8STRING, utf8String);
      element.decode (buffer, true, len);
      // The length must fall in 0..32768: for example, 32768 is accepted and 32769 raises
      // Asn1ConsVioException.
      if (utf8String.getLength()<0||utf8String.getLength()>32768)
        throw new Asn1ConsVioException("utf8String.getLength()",utf8String.getLength());
    }
    else if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING)) {
      buffer.reset();
      Asn1NumericString numericString = new Asn1NumericString ();
      setElement (_NUMERICSTRING, numericString);
      element.decode (buffer, true, len);
      if (numericString.getLength()<0||numericString.getLength()>32768)
        throw new Asn1ConsVioException("numericString.getLength()",numericString.getLength());
    }
    else if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING)) {
      // Matching is on class UNIV and form PRIM, so a constructed PrintableString would not reach
      // this branch and ends in the exception at the end.
      buffer.reset();
      Asn1PrintableString printableString = new Asn1PrintableString ();
      setElement (_PRINTABLESTRING, printableString);
      element.decode (buffer, true, len);
      if (printableString.getLength()<0||printableString.getLength()>32768)
        throw new Asn1ConsVioException("printableString.getLength()",printableString.getLength());
    }
    else if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING)) {
      buffer.reset();
      Asn1T61String teletexString = new Asn1T61String ();
      setElement (_TELETEXSTRING, teletexString);
      element.decode (buffer, true, len);
      if (teletexString.getLength()<0||teletexString.getLength()>32768)
        throw new Asn1ConsVioException("teletexString.getLength()",teletexString.getLength());
    }
    else if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING)) {
      buffer.reset();
      Asn1IA5String ia5String = new Asn1IA5String ();
      setElement (_IA5STRING, ia5String);
      element.decode (buffer, true, len);
      if (ia5String.getLength()<0||ia5String.getLength()>32768)
        throw new Asn1ConsVioException("ia5String.getLength()",ia5String.getLength());
    }
    else if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING)) {
      buffer.reset();
      Asn1UniversalString universalString = new Asn1UniversalString ();
      setElement (_UNIVERSALSTRING, universalString);
      element.decode (buffer, true, len);
      if (universalString.getLength()<0||universalString.getLength()>32768)
        throw new Asn1ConsVioException("universalString.getLength()",universalString.getLength());
    }
    else if (tlv_tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING)) {
      buffer.reset();
      Asn1BMPString bmpString = new Asn1BMPString ();
      setElement (_BMPSTRING, bmpString);
      element.decode (buffer, true, len);
      if (bmpString.getLength()<0||bmpString.getLength()>32768)
        throw new Asn1ConsVioException("bmpString.getLength()",bmpString.getLength());
    }
    else {
      // No option matched; the tag and buffer are passed to the exception, and the header bytes
      // remain read because reset is skipped.
      throw new Asn1InvalidChoiceOptionException(buffer,
                                                 tlv_tag);
    }
  }
  

  public int encode(Asn1BerEncodeBuffer buffer, boolean explicit)
    throws  Asn1Exception
    {
    // Each case casts getElement to the class for that ID, so the stored element must be of that
    // class or the cast throws ClassCastException.
    switch (choiceID) {
      case _UTF8STRING: {
        Asn1UTF8String utf8String = (Asn1UTF8String) getElement();
        // Checked before writing, so a string outside 0..32768 adds nothing to the buffer.
        if (utf8String.getLength()<0||utf8String.getLength()>32768)
          throw new Asn1ConsVioException("utf8String.getLength()",utf8String.getLength());
        // The element is encoded with its own universal tag, and its encode result becomes this
        // method's return value.
        return utf8String.encode(buffer, true);
      }
      case _NUMERICSTRING: {
        Asn1NumericString numericString = (Asn1NumericString) getElement();
        if (numericString.getLength()<0||numericString.getLength()>32768)
          throw new Asn1ConsVioException("numericString.getLength()",numericString.getLength());
        return numericString.encode(buffer, true);
      }
      case _PRINTABLESTRING: {
        Asn1PrintableString printableString = (Asn1PrintableString) getElement();
        if (printableString.getLength()<0||printableString.getLength()>32768)
          throw new Asn1ConsVioException("printableString.getLength()",printableString.getLength());
        return printableString.encode(buffer, true);
      }
      case _TELETEXSTRING: {
        Asn1T61String teletexString = (Asn1T61String) getElement();
        if (teletexString.getLength()<0||teletexString.getLength()>32768)
          throw new Asn1ConsVioException("teletexString.getLength()",teletexString.getLength());
        return teletexString.encode(buffer, true);
      }
      case _IA5STRING: {
        Asn1IA5String ia5String = (Asn1IA5String) getElement();
        if (ia5String.getLength()<0||ia5String.getLength()>32768)
          throw new Asn1ConsVioException("ia5String.getLength()",ia5String.getLength());
        return ia5String.encode(buffer, true);
      }
      case _UNIVERSALSTRING: {
        Asn1UniversalString universalString = (Asn1UniversalString) getElement();
        if (universalString.getLength()<0||universalString.getLength()>32768)
          throw new Asn1ConsVioException("universalString.getLength()",universalString.getLength());
        return universalString.encode(buffer, true);
      }
      case _BMPSTRING: {
        Asn1BMPString bmpString = (Asn1BMPString) getElement();
        if (bmpString.getLength()<0||bmpString.getLength()>32768)
          throw new Asn1ConsVioException("bmpString.getLength()",bmpString.getLength());
        return bmpString.encode(buffer, true);
      }
      // Any choiceID outside 1..7 ends here with an exception, and nothing is written.
      default:
      	throw new Asn1InvalidChoiceOptionException();
    }

  }


/**
 * Only calls the superclass constructor, so the option is chosen later by a setter or by decode.
 */
public _x520Pseudonym_Type() {
    super();
  }

  /**
   * The pairing of choiceId and elem is not validated, so a mismatched pair fails only when encode
   * casts the element.
   */
  public _x520Pseudonym_Type(byte choiceId,
                                      Asn1Type elem) {
    setElement(choiceId, elem);
  }

}
