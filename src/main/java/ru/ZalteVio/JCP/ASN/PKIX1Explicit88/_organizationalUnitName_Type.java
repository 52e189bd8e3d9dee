/*
 * Holds one value of a seven-way ASN.1 CHOICE of character-string types and moves it between BER
 * buffers and objects. Callers fill it through the constructor, the set_ methods or decode, and
 * all three go through setElement. getElemName and encode afterwards switch on choiceID to find
 * the stored alternative. Both directions limit the string length to the range 0 through 32768,
 * and both reject an unknown tag or choiceID with Asn1InvalidChoiceOptionException.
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
 * No state is declared here; choiceID and element come from the inherited CHOICE support that
 * setElement updates.
 */
public class _organizationalUnitName_Type extends Asn1Choice {
   /**
    * Alternative identifiers.
    */

   public static final byte _UTF8STRING = 1;		
   /**
    * Constants 1 through 7 are the only choiceID values that getElemName and encode recognise; any
    * other value takes their fallback path.
    */
   public static final byte _NUMERICSTRING = 2;		
   public static final byte _PRINTABLESTRING = 3;		
   public static final byte _TELETEXSTRING = 4;		
   public static final byte _IA5STRING = 5;		
   public static final byte _UNIVERSALSTRING = 6;		
   public static final byte _BMPSTRING = 7;		
   /**
    * Empty constructor.
    */

   public _organizationalUnitName_Type() {
   }

   /**
    *Constructor used to initialize object.
    */

   public _organizationalUnitName_Type(byte alt, Asn1Type val) {
      // alt and val must agree: encode later casts the element to the class that alt selects, so a
      // mismatched pair throws ClassCastException when encoding rather than here.
      setElement(alt, val);
   }

   /**
    * Returns the alternative's field name for choiceID; for example, _TELETEXSTRING (4) gives
    * "teletexString". An unrecognised choiceID gives "UNDEFINED".
    */
   public String getElemName () {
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
    * These setters are the typed path: each one can only store the string class that encode
    * expects for its constant.
    */
   public void set_utf8String (Asn1UTF8String val) {
      setElement(_UTF8STRING, val);
   }

   public void set_numericString (Asn1NumericString val) {
      setElement(_NUMERICSTRING, val);
   }

   public void set_printableString (Asn1PrintableString val) {
      setElement(_PRINTABLESTRING, val);
   }

   public void set_teletexString (Asn1T61String val) {
      setElement(_TELETEXSTRING, val);
   }

   public void set_ia5String (Asn1IA5String val) {
      setElement(_IA5STRING, val);
   }

   public void set_universalString (Asn1UniversalString val) {
      setElement(_UNIVERSALSTRING, val);
   }

   public void set_bmpString (Asn1BMPString val) {
      setElement(_BMPSTRING, val);
   }

	/**
	 * Selects the alternative from the first tag in the buffer, then lets that string type decode
	 * itself from the tag onward. An unrecognised tag, or a recognised string type in constructed
	 * form, ends in Asn1InvalidChoiceOptionException.
	 */
	public void decode(Asn1BerDecodeBuffer decodeBuffer, boolean explicitTag, int implicitLength)
                                        throws Asn1Exception, IOException {
      Asn1Tag fTag = new Asn1Tag(); //field tag

      // Peek at the outer tag to choose the alternative. The mark lets the buffer rewind over up
      // to 8 bytes, which covers the tag and length read next. A CHOICE has no tag of its own, so
      // explicitTag and implicitLength are not used.
      decodeBuffer.mark(8);
      // This read is only a look at the header. Its result picks a branch, and len is handed on to
      // the chosen string's decode.
      int len = decodeBuffer.decodeTagAndLength(fTag);

		// universal tag 12: UTF8String
		if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UTF8_STRING)) {
         // Rewinding to the mark puts the tag back, because the string's decode below is called
         // with explicitTag true and reads the header itself.
         decodeBuffer.reset();
			Asn1UTF8String val = new Asn1UTF8String();
		   // The alternative is recorded before its content is decoded, so a failure later in this
		   // branch can leave it set with an incomplete value.
		   setElement(_UTF8STRING,val);
         element.decode(decodeBuffer,true,len);
   	   // Decoded length outside 0 to 32768 throws; for example, 32769 characters fail, while an
   	   // empty string passes.
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "utf8String.getLength()", val.getLength());
      }

		// universal tag 18: NumericString
		else if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.NUMERIC_STRING)) {
         decodeBuffer.reset();
			Asn1NumericString val = new Asn1NumericString();
		   setElement(_NUMERICSTRING,val);
         element.decode(decodeBuffer,true,len);
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "numericString.getLength()", val.getLength());
      }

		// universal tag 19: PrintableString
		else if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.PRINTABLE_STRING)) {
         decodeBuffer.reset();
			Asn1PrintableString val = new Asn1PrintableString();
		   setElement(_PRINTABLESTRING,val);
         element.decode(decodeBuffer,true,len);
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "printableString.getLength()", val.getLength());
      }

		// universal tag 20: TeletexString (T61String)
		else if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.T61_STRING)) {
         decodeBuffer.reset();
			Asn1T61String val = new Asn1T61String();
		   setElement(_TELETEXSTRING,val);
         element.decode(decodeBuffer,true,len);
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "teletexString.getLength()", val.getLength());
      }

		// universal tag 22: IA5String
		else if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.IA5_STRING)) {
         decodeBuffer.reset();
			Asn1IA5String val = new Asn1IA5String();
		   setElement(_IA5STRING,val);
         element.decode(decodeBuffer,true,len);
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "ia5String.getLength()", val.getLength());
      }

		// universal tag 28: UniversalString
		else if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.UNIVERSAL_STRING)) {
         decodeBuffer.reset();
			Asn1UniversalString val = new Asn1UniversalString();
		   setElement(_UNIVERSALSTRING,val);
         element.decode(decodeBuffer,true,len);
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "universalString.getLength()", val.getLength());
      }

		// universal tag 30: BMPString
		else if (fTag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.BMP_STRING)) {
         decodeBuffer.reset();
			Asn1BMPString val = new Asn1BMPString();
		   setElement(_BMPSTRING,val);
         element.decode(decodeBuffer,true,len);
   	   if (val.getLength()<0 || val.getLength()>32768)
      	   throw new Asn1ConsVioException( "bmpString.getLength()", val.getLength());
      }

      else throw new Asn1InvalidChoiceOptionException(decodeBuffer,fTag);
   }

	/**
	 * The result is the length reported by the chosen string's encode. Because true is passed,
	 * each string writes its own universal tag, and this method's explicitTag argument plays no
	 * part.
	 */
	public int encode(Asn1BerEncodeBuffer encodeBuffer, boolean explicitTag)
                                        throws Asn1Exception {
      switch (choiceID) {
         case _UTF8STRING: {
				Asn1UTF8String val = (Asn1UTF8String) getElement();
   	   	// The length is checked before encoding, with the same limits as decode, so nothing is
   	   	// written for a value outside the range.
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "utf8String.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
         case _NUMERICSTRING: {
				Asn1NumericString val = (Asn1NumericString) getElement();
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "numericString.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
         case _PRINTABLESTRING: {
				Asn1PrintableString val = (Asn1PrintableString) getElement();
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "printableString.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
         case _TELETEXSTRING: {
				Asn1T61String val = (Asn1T61String) getElement();
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "teletexString.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
         case _IA5STRING: {
				Asn1IA5String val = (Asn1IA5String) getElement();
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "ia5String.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
         case _UNIVERSALSTRING: {
				Asn1UniversalString val = (Asn1UniversalString) getElement();
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "universalString.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
         case _BMPSTRING: {
				Asn1BMPString val = (Asn1BMPString) getElement();
   	   	if (val.getLength()<0 || val.getLength()>32768)
      	   	throw new Asn1ConsVioException( "bmpString.getLength()", val.getLength());
           	return val.encode(encodeBuffer,true);
			}
      }

      // Any choiceID other than the seven constants ends here, so encoding an object with no valid
      // alternative set always fails.
      throw new Asn1InvalidChoiceOptionException();
   }
}
