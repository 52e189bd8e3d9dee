/*
 * Encodes and decodes a CHOICE between a NULLParams value and a GostR3410_2012_PublicKeyParameters
 * SEQUENCE. The alternative is found on input by comparing the peeked tag against NULL and
 * SEQUENCE, and on output by switching on the stored choice id. After any successful decode the id
 * and the element agree.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BerEncodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.GostR3410_2012_PKISyntax.GostR3410_2012_PublicKeyParameters;

/**
 * CHOICE of NULLParams (1) or a 2012 parameters SEQUENCE (2).
 */
public class _gost2012_512_PubKey_Type
  extends Asn1Choice
{
  public static final byte _NULL_ = 1;
  public static final byte _PARAMS = 2;
  
  public _gost2012_512_PubKey_Type() {}
  
  public _gost2012_512_PubKey_Type(byte choiceId, Asn1Type type)
  {
    setElement(choiceId, type);
  }
  
  public String getElemName() {
    switch (choiceID) {
    case _NULL_:
      return "null_";
    case _PARAMS:
      return "params";
    }
    return "UNDEFINED";
  }
  
  public void set_null_(NULLParams params)
  {
    setElement(_NULL_, params);
  }
  
  public void set_params(GostR3410_2012_PublicKeyParameters parameters) {
    setElement(_PARAMS, parameters);
  }
  
  public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
    throws Asn1Exception, IOException
  {
    Asn1Tag tag = new Asn1Tag();
    buffer.mark(8);
    int length = buffer.decodeTagAndLength(tag);
    // For input 05 00, the peeked tag is universal primitive 5. After the rewind, a NULLParams is
    // created and reads both bytes, leaving the buffer just past the NULL.
    if (tag.equals(Asn1Tag.UNIV, Asn1Tag.PRIM, 5)) {
      buffer.reset();
      setElement(_NULL_, new NULLParams());
    } else if (tag.equals(Asn1Tag.UNIV, Asn1Tag.CONS, Asn1Type.SEQUENCE)) {
      buffer.reset();
      setElement(_PARAMS, new GostR3410_2012_PublicKeyParameters());
    } else {
      // A tag that is neither NULL nor SEQUENCE is rejected with the buffer and the offending tag,
      // and the current element is left unchanged.
      throw new Asn1InvalidChoiceOptionException(buffer, tag);
    }
    this.element.decode(buffer, true, length);
  }
  
  public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception
  {
    // The switch relies on the id and the element type agreeing. The setters and decode guarantee
    // this, but the two-argument constructor does not.
    switch (this.choiceID) {
    case _NULL_:
      return ((NULLParams)getElement()).encode(buffer, true);
    case _PARAMS:
      return ((GostR3410_2012_PublicKeyParameters)getElement()).encode(buffer, true);
    }
    
    throw new Asn1InvalidChoiceOptionException();
  }
}
