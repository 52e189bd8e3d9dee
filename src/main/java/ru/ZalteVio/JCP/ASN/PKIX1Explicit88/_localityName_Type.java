/*
 * Holds exactly one of seven ASN.1 string alternatives as a BER choice and reads and writes it
 * through the runtime buffers. Callers pick the alternative with the two-argument constructor or a
 * set_ method, which store an element plus a byte choice ID taken from the constants at the
 * bottom. encode dispatches on that ID, while decode derives the ID from the tag it finds next in
 * the buffer. Both paths enforce a getLength() range of 0 to 32768, and getElemName turns the
 * current ID back into a name.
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

/**
 * No tag of its own is encoded; the universal tag of the selected string is the only marker, and
 * decode relies on it to pick the alternative.
 */
public class _localityName_Type extends Asn1Choice {

// Constructors
   public _localityName_Type () {
   }

   /**
    * new_choiceID and new_element must agree, for example _IA5STRING (5) with an Asn1IA5String. No
    * check happens here; a mismatch surfaces later as a ClassCastException from the cast in
    * encode.
    */
   public _localityName_Type (byte new_choiceID, Asn1Type new_element) {
      setElement(new_choiceID, new_element);
   }

// Encode/Decode Methods
   public int encode(
        Asn1BerEncodeBuffer _aBuf, 
        boolean             _explicit) 
        throws Asn1Exception {
      // Holds the length returned by the selected element's encode; the choice contributes no
      // bytes of its own, so this is the total.
      int _len_ = 0;
      // Dispatches on the stored ID; every case casts getElement() to the class accepted by the
      // matching set_ method.
      switch (choiceID) {
      case _UTF8STRING:
         Asn1UTF8String _utf8String = (Asn1UTF8String)getElement();
         // Checked before encoding. For example, 32768 passes, but 32769 raises
         // Asn1ConsVioException with the field name and value, and nothing for this element
         // reaches the buffer.
         if (_utf8String.getLength() < 0 || _utf8String.getLength() > 32768)
            throw new Asn1ConsVioException ("utf8String.getLength()", _utf8String.getLength());
         // true makes the element emit its universal tag and length, which decode needs in order
         // to recognise the alternative.
         _len_ = _utf8String.encode(_aBuf, true);
         break;
      case _NUMERICSTRING:
         Asn1NumericString _numericString = (Asn1NumericString)getElement();
         if (_numericString.getLength() < 0 || _numericString.getLength() > 32768)
            throw new Asn1ConsVioException ("numericString.getLength()", _numericString.getLength());
         _len_ = _numericString.encode(_aBuf, true);
         break;
      case _PRINTABLESTRING:
         Asn1PrintableString _printableString = (Asn1PrintableString)getElement();
         if (_printableString.getLength() < 0 || _printableString.getLength() > 32768)
            throw new Asn1ConsVioException ("printableString.getLength()", _printableString.getLength());
         _len_ = _printableString.encode(_aBuf, true);
         break;
      case _TELETEXSTRING:
         Asn1T61String _teletexString = (Asn1T61String)getElement();
         if (_teletexString.getLength() < 0 || _teletexString.getLength() > 32768)
            throw new Asn1ConsVioException ("teletexString.getLength()", _teletexString.getLength());
         _len_ = _teletexString.encode(_aBuf, true);
         break;
      case _IA5STRING:
         Asn1IA5String _ia5String = (Asn1IA5String)getElement();
         if (_ia5String.getLength() < 0 || _ia5String.getLength() > 32768)
            throw new Asn1ConsVioException ("ia5String.getLength()", _ia5String.getLength());
         _len_ = _ia5String.encode(_aBuf, true);
         break;
      case _UNIVERSALSTRING:
         Asn1UniversalString _universalString = (Asn1UniversalString)getElement();
         if (_universalString.getLength() < 0 || _universalString.getLength() > 32768)
            throw new Asn1ConsVioException ("universalString.getLength()", _universalString.getLength());
         _len_ = _universalString.encode(_aBuf, true);
         break;
      case _BMPSTRING:
         Asn1BMPString _bmpString = (Asn1BMPString)getElement();
         if (_bmpString.getLength() < 0 || _bmpString.getLength() > 32768)
            throw new Asn1ConsVioException ("bmpString.getLength()", _bmpString.getLength());
         _len_ = _bmpString.encode(_aBuf, true);
         break;
      // Any choiceID outside 1 through 7 ends up here.
      default:
         throw new Asn1InvalidChoiceOptionException();
      }
      return _len_;
   }

   public void decode (Asn1BerDecodeBuffer _aBuf, boolean _explicit, int elemLen) 
                       throws Asn1Exception, IOException
   {
      // Takes the content length reported by decodeTagAndLength, which is then forwarded to the
      // element's decode.
      int choiceDecodedLength = 0;

      Asn1Tag _tmpTag = new Asn1Tag ();
      // Marks the position before the tag so that reset() can return here after the tag has been
      // examined.
      _aBuf.mark (8);
      // Reads the next tag into _tmpTag and returns the length after it; the branch is chosen from
      // the tag alone.
      choiceDecodedLength = _aBuf.decodeTagAndLength(_tmpTag);
      // Matching requires a universal, primitive tag. A constructed encoding of these string
      // types, or any other tag, reaches the final else and throws
      // Asn1InvalidChoiceOptionException with the buffer and tag.
      if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {
         // Rewinds so that the element, decoding with true, reads its own tag and length again
         // from the start.
         _aBuf.reset();
         Asn1UTF8String _utf8String = new Asn1UTF8String ();
         // The alternative is selected before decoding. If decode or the size check throws, this
         // object is left holding _UTF8STRING and whatever was decoded.
         setElement(_UTF8STRING, _utf8String);
         // element is the inherited field that setElement just set to _utf8String, so the check
         // that follows reads the freshly decoded string.
         element.decode(_aBuf, true, choiceDecodedLength);
         // Same 0 to 32768 rule as encode, checked after the content is consumed. A length of
         // 50000 is read in full and only then rejected.
         if (_utf8String.getLength() < 0 || _utf8String.getLength() > 32768)
            throw new Asn1ConsVioException ("utf8String.getLength()", _utf8String.getLength());
      }
      else if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING)) {
         _aBuf.reset();
         Asn1NumericString _numericString = new Asn1NumericString ();
         setElement(_NUMERICSTRING, _numericString);
         element.decode(_aBuf, true, choiceDecodedLength);
         if (_numericString.getLength() < 0 || _numericString.getLength() > 32768)
            throw new Asn1ConsVioException ("numericString.getLength()", _numericString.getLength());
      }
      else if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING)) {
         _aBuf.reset();
         Asn1PrintableString _printableString = new Asn1PrintableString ();
         setElement(_PRINTABLESTRING, _printableString);
         element.decode(_aBuf, true, choiceDecodedLength);
         if (_printableString.getLength() < 0 || _printableString.getLength() > 32768)
            throw new Asn1ConsVioException ("printableString.getLength()", _printableString.getLength());
      }
      else if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING)) {
         _aBuf.reset();
         Asn1T61String _teletexString = new Asn1T61String ();
         setElement(_TELETEXSTRING, _teletexString);
         element.decode(_aBuf, true, choiceDecodedLength);
         if (_teletexString.getLength() < 0 || _teletexString.getLength() > 32768)
            throw new Asn1ConsVioException ("teletexString.getLength()", _teletexString.getLength());
      }
      else if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING)) {
         _aBuf.reset();
         Asn1IA5String _ia5String = new Asn1IA5String ();
         setElement(_IA5STRING, _ia5String);
         element.decode(_aBuf, true, choiceDecodedLength);
         if (_ia5String.getLength() < 0 || _ia5String.getLength() > 32768)
            throw new Asn1ConsVioException ("ia5String.getLength()", _ia5String.getLength());
      }
      else if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING)) {
         _aBuf.reset();
         Asn1UniversalString _universalString = new Asn1UniversalString ();
         setElement(_UNIVERSALSTRING, _universalString);
         element.decode(_aBuf, true, choiceDecodedLength);
         if (_universalString.getLength() < 0 || _universalString.getLength() > 32768)
            throw new Asn1ConsVioException ("universalString.getLength()", _universalString.getLength());
      }
      else if (_tmpTag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING)) {
         _aBuf.reset();
         Asn1BMPString _bmpString = new Asn1BMPString ();
         setElement(_BMPSTRING, _bmpString);
         element.decode(_aBuf, true, choiceDecodedLength);
         if (_bmpString.getLength() < 0 || _bmpString.getLength() > 32768)
            throw new Asn1ConsVioException ("bmpString.getLength()", _bmpString.getLength());
      }
      else
         throw new Asn1InvalidChoiceOptionException (_aBuf, _tmpTag);

   }

   /**
    * Gives the alternative name for the current choiceID. IDs outside 1 to 7 fall out of the
    * switch and return "UNDEFINED" instead of throwing.
    */
   public String getElemName() {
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
      }
      return "UNDEFINED";
   }

   /**
    * Every set_ method sets the element and its matching ID together, so values built this way
    * always pass the casts in encode.
    */
   public void set_utf8String(Asn1UTF8String val) {
      setElement (_UTF8STRING, val);
   }

   public void set_numericString(Asn1NumericString val) {
      setElement (_NUMERICSTRING, val);
   }

   public void set_printableString(Asn1PrintableString val) {
      setElement (_PRINTABLESTRING, val);
   }

   public void set_teletexString(Asn1T61String val) {
      setElement (_TELETEXSTRING, val);
   }

   public void set_ia5String(Asn1IA5String val) {
      setElement (_IA5STRING, val);
   }

   public void set_universalString(Asn1UniversalString val) {
      setElement (_UNIVERSALSTRING, val);
   }

   public void set_bmpString(Asn1BMPString val) {
      setElement (_BMPSTRING, val);
   }

   /**
    * IDs that setElement stores and every switch here compares against. They must stay distinct
    * and match the cases in encode and getElemName, or a set value will be rejected by encode or
    * named "UNDEFINED".
    */
   public static final byte _UTF8STRING = 1;
   public static final byte _NUMERICSTRING = 2;
   public static final byte _PRINTABLESTRING = 3;
   public static final byte _TELETEXSTRING = 4;
   public static final byte _IA5STRING = 5;
   public static final byte _UNIVERSALSTRING = 6;
   public static final byte _BMPSTRING = 7;
}
