package com.solnero.asn1j.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Asn1XerExternal extends Asn1Type {
  // Universal class, constructed, tag number 8 (EXTERNAL)
  public static final Asn1Tag TAG = new Asn1Tag(
  	Asn1Tag.UNIV, Asn1Tag.CONS, 8);

  public Asn1ObjectIdentifier direct_reference;
  public Asn1Integer indirect_reference;
  public Asn1ObjectDescriptor data_value_descriptor;
  public Asn1XerExternal_encoding encoding;


  /**
   * Constructor.
   *
   */


  public Asn1XerExternal()
  {
}

  public Asn1XerExternal(
  	Asn1ObjectIdentifier direct_reference,
  	Asn1Integer indirect_reference,
  	Asn1ObjectDescriptor data_value_descriptor,
  	Asn1XerExternal_encoding encoding)
  {
    this.direct_reference = direct_reference;
    this.indirect_reference = indirect_reference;
    this.data_value_descriptor = data_value_descriptor;
    this.encoding = encoding;
  }


  /**
   * Constructor building the fields from primitive values.
   *
   * @param  direct_reference
   *		object identifier components
   * @param  indirect_reference
   *		indirect reference value
   * @param  data_value_descriptor
   *		data value descriptor text
   * @param  encoding
   *		encoding value
   */


    public Asn1XerExternal(
  	int direct_reference[],
  	long indirect_reference,
  	String data_value_descriptor,
  	Asn1XerExternal_encoding encoding)
  {
    this.direct_reference = new Asn1ObjectIdentifier(direct_reference);
    // This constructor always creates all three optional fields, so every encoding of such a value
    // includes them.
    this.indirect_reference = new Asn1Integer(indirect_reference);
    this.data_value_descriptor = new Asn1ObjectDescriptor(data_value_descriptor);
    this.encoding = encoding;
  }

  /**
   * Only the required field is set, and the optional fields stay null and are omitted when
   * encoding.
   */
  public Asn1XerExternal(
  	Asn1XerExternal_encoding encoding)
  {
    this.encoding = encoding;
  }


  /**
   * Initialize the contents of this value. 
   */
  public void init()
  {
    direct_reference = null;
    indirect_reference = null;
    data_value_descriptor = null;
    encoding = null;
  }


  /**
   * Decode the contents of this value and all of its fields using BER.
   *
   * @param  destBuf
   *		BER decode buffer to decode from
   * @param  explicit
   *		if true, first decode the BER identifier and length fields
   * @param  implicitLen
   *		length for implicitly encoded value (normally not used;
   *		pass as 0)
   * @exception  Asn1Exception
   *		If a decoding error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   */

  public void decode(
    Asn1BerDecodeBuffer destBuf,
    boolean explicit,
    int implicitLen)
    throws Asn1Exception, java.io.IOException
  {
    int explicitLen = 0;

    if (explicit)
    {
      // Match tag and length 

      explicitLen = matchTag (destBuf, TAG);
    }
    else
    {
      explicitLen = implicitLen;
    }

    // Clearing first keeps fields absent from the input from holding values left over from an
    // earlier decode.
    init ();

    // Decode each field 

    Asn1BerDecodeContext context =
      new Asn1BerDecodeContext(destBuf, explicitLen);
    IntHolder lenHolder = new IntHolder();

    // Optional fields are tried in declared order by universal tag: 6 OBJECT IDENTIFIER, 2
    // INTEGER, 7 ObjectDescriptor. A field whose tag does not match stays null from init.
    if (context.matchElemTag (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.OBJECT_IDENTIFIER, lenHolder, false))
    {
      direct_reference = new Asn1ObjectIdentifier();
      direct_reference.decode (destBuf, true, lenHolder.value);
    }
    
    if (context.matchElemTag (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.INTEGER, lenHolder, false))
    {
      indirect_reference = new Asn1Integer();
      indirect_reference.decode (destBuf, true, lenHolder.value);
    }
    
    if (context.matchElemTag (Asn1Tag.UNIV, Asn1Tag.PRIM, 7, lenHolder, false))
    {
      data_value_descriptor = new Asn1ObjectDescriptor();
      data_value_descriptor.decode (destBuf, true, lenHolder.value);
    }
    
    // If the contents ran out before the required encoding CHOICE, the value is incomplete.
    if (context.expired ())
    {
      throw new Asn1MissingRequiredException (destBuf);
    }

    // The encoding CHOICE uses context tags [0] (constructed), [1] and [2]
    Asn1Tag tag = destBuf.peekTag ();
    if (tag.equals (Asn1Tag.CTXT, Asn1Tag.CONS, 0) ||
      tag.equals (Asn1Tag.CTXT, Asn1Tag.PRIM, 1) ||
      tag.equals (Asn1Tag.CTXT, Asn1Tag.PRIM, 2))
    {
      encoding = new Asn1XerExternal_encoding();
      encoding.decode (destBuf, true, lenHolder.value);
    }
    else
    {
    throw new Asn1MissingRequiredException (destBuf);
    }
    // An optional field's tag after encoding means the fields arrived out of order.
    if (!context.expired ())
    {
      tag = destBuf.peekTag ();

      if (tag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.OBJECT_IDENTIFIER) ||
        tag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, Asn1Type.INTEGER) ||
        tag.equals (Asn1Tag.UNIV, Asn1Tag.PRIM, 7))
      {
        throw new Asn1SeqOrderException ();
      }
    }
    
    // Match end of sequence if indefinite length encoding 

    if (explicit && explicitLen == -9999)
    {
      // -9999 marks indefinite length. End-of-contents octets are consumed only when this value
      // read its own tag.
      matchTag (destBuf, Asn1Tag.EOC);
    }
  }


  /**
   * Encode the contents of this value and all of its fields using BER.
   *
   * @param  destBuf
   *		BER encode buffer to encode into
   * @param  explicit
   *		if true, encode the BER identifier and length fields
   * @return  Length of the encoding.
   * @exception  Asn1Exception
   *		If an encoding error occurs.
   */

  public int encode (Asn1BerEncodeBuffer destBuf, boolean explicit)
    throws Asn1Exception
  {
    int size = 0;


    // The BER buffer is filled from the end, so the fields go in last-to-first and the outer tag
    // and length are added after them, once the content size is known. The encoding field is
    // required and must be non-null here.
    size += encoding.encode (destBuf, true);
    
    if (data_value_descriptor != null)
    {
      size += data_value_descriptor.encode (destBuf, true);
    }

    if (indirect_reference != null)
    {
      size += indirect_reference.encode (destBuf, true);
    }

    if (direct_reference != null)
    {
      size += direct_reference.encode (destBuf, true);
    }

    if (explicit)
    {
      size += destBuf.encodeTagAndLength (TAG, size);
    }

    return size;
  }


  /**
   * Encode the content of this value and all of its fields using
   * BER into a stream. This method is similar to
   * encode(Asn1BerEncodeBuffer), but places the encoded data into a
   * stream (Asn1BerOutputStream object) instead of a buffer.
   *
   * @param  destStream
   *		BER output stream to encode into
   * @param  explicit
   *		if true, encode the BER identifier and length fields
   * @exception  Asn1Exception
   *		If an encoding error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   * @see  #encode(Asn1BerEncodeBuffer, boolean)
   */

  public void encode (Asn1BerOutputStream destStream, boolean explicit)
    throws Asn1Exception, java.io.IOException
  {
    if (explicit)
    {
      // The stream writes the fields in declared order without knowing their total size, so it
      // uses an indefinite length closed by encodeEOC.
      destStream.encodeTagAndIndefLen (TAG);
    }

    if (direct_reference != null)
    {
      direct_reference.encode (destStream, true);
    }

    
    if (indirect_reference != null)
    {
      indirect_reference.encode (destStream, true);
    }

    
    if (data_value_descriptor != null)
    {
      data_value_descriptor.encode (destStream, true);
    }

    
    // Encoding is required and is written with no null check, so it must be set before encoding.
    encoding.encode (destStream, true);
    

    if (explicit)
    {
      destStream.encodeEOC ();
    }
  }


  /**
   * Decode the contents of this value and all of its fields using
   * PER.
   *
   * @param  buf
   *		PER decode buffer to decode from
   * @exception  Asn1Exception
   *		If a decoding error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   */

  public void decode (
    Asn1PerDecodeBuffer buf)
    throws Asn1Exception, java.io.IOException
  {
    init ();

    // The bit order must match the order the encoder writes them in.
    boolean direct_referencePresent = buf.decodeBit("direct_referencePresent");
    boolean indirect_referencePresent = buf.decodeBit("indirect_referencePresent");
    boolean data_value_descriptorPresent = buf.decodeBit("data_value_descriptorPresent");

    // Extract each field 
    
    if (direct_referencePresent)
    {
      direct_reference = new Asn1ObjectIdentifier();
      direct_reference.decode (buf);
    }
    else 
    {
      direct_reference = null;
    }
    
    if (indirect_referencePresent)
    {
      indirect_reference = new Asn1Integer();
      indirect_reference.decode (buf);
    }
    else 
    {
      indirect_reference = null;
    }
    
    if (data_value_descriptorPresent)
    {
      data_value_descriptor = new Asn1ObjectDescriptor();
      data_value_descriptor.decode (buf);
    }
    else 
    {
      data_value_descriptor = null;
    }

    // The required encoding has no presence bit and is always decoded.
    encoding = new Asn1XerExternal_encoding();
    encoding.decode (buf);

  }


  /**
   * Encode the contents of this value and all of its fields using
   * PER. The presence bits of the optional fields are written first.
   *
   * @param  buf
   *		PER encode buffer to encode into
   * @exception  Asn1Exception
   *		If an encoding error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   */

  public void encode (Asn1PerEncodeBuffer buf)
    throws Asn1Exception, java.io.IOException
  {


    // Presence bits for the three optional fields come first, in declared order. This order must
    // match the bits read in decode(Asn1PerDecodeBuffer).
    buf.encodeBit (direct_reference != null, null);
    buf.encodeBit (indirect_reference != null, null);
    buf.encodeBit (data_value_descriptor != null, null);

    if (direct_reference != null)
    {
      direct_reference.encode (buf);
    }

    if (indirect_reference != null)
    {
      indirect_reference.encode (buf);
    }

    if (data_value_descriptor != null)
    {
      data_value_descriptor.encode (buf);
    }

    if (encoding == null)
    {
      throw new Asn1MissingRequiredException ("encoding");
      }
 
    encoding.encode (buf);
 
  }


  /**
   * Decode the contents of this value and all of its fields using
   * XML.
   *
   * @param  xmlReader
   *		XML Reader object to decode from
   * @param  xmlInput
   *		system identifier (URI) of the input to decode from
   * @exception  Asn1Exception
   *		If a parsing error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   */


  public void decode (
    Object xmlReader,
    String xmlInput)
    throws Asn1Exception, java.io.IOException
  {
    XMLReader reader = (XMLReader)xmlReader;
    try{
      // getSaxHandler resets the handler and clears this value's fields. The handler then writes
      // decoded fields straight into this object.
      SaxHandler handler = (SaxHandler) getSaxHandler();
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);
      reader.parse(new InputSource(xmlInput));
    } catch(SAXException ex){
      // The full stack trace text of the SAX failure becomes the Asn1Exception message.
      java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
      ex.printStackTrace(new java.io.PrintStream(os));
      throw new Asn1Exception(os.toString());
    }
  }


  /**
   * Decode the contents of this value and all of its fields using
   * XML.
   *
   * @param  xmlReader
   *		XML Reader object to decode from
   * @param  is
   *		stream to read data from
   * @exception  Asn1Exception
   *		If a parsing error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   */


  public void decode (
    Object xmlReader,
    InputStream is)
    throws Asn1Exception, java.io.IOException
  {
    XMLReader reader = (XMLReader)xmlReader;
    try{
      SaxHandler handler = (SaxHandler) getSaxHandler();
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);
      reader.parse(new InputSource(is));
    } catch(SAXException ex){
      java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
      ex.printStackTrace(new java.io.PrintStream(os));
      throw new Asn1Exception(os.toString());
    }
  }
 

  /**
   * Check if the name of the XML schema type matches the name for this 
   * ASN.1 data type.   
   *
   * @param name	Name of XSD type to check.
   * @return  true if the names match and false otherwise.
   */
  public boolean matchTypeName(String name)
  {
    return (name.equals("External"));
  }


  /**
   * Method to get SAX handler for parsing XML data.
   *
   * @return  SAX handler.
   */
  public Asn1XerSaxHandler getSaxHandler()
  {
    if (mSaxHandler == null)
    {
      mSaxHandler = new SaxHandler();
    }
    // The cached handler is reset to level 0 on every call, so it can be reused for another
    // document.
    mSaxHandler.init (0);
    return mSaxHandler;
  }


  /**
   * Encode the contents of this value and all of its fields using
   * XML.
   *
   * @param  encoder
   *		XER encoder to use
   * @param  elemName
   *		XML element name
   * @exception  Asn1Exception
   *		If an encoding error occurs.
   * @exception  IOException
   *		If an I/O error occurs.
   */

  public void encode (
    Asn1XerEncoder encoder,
    String elemName)
    throws Asn1Exception, java.io.IOException
  {
    if (elemName == null)
    {
      // The default name is the only root name matchTypeName accepts when decoding.
      elemName = "External";
    }

    encoder.encodeStartElement (elemName);
    encoder.incrLevel ();

    
    if (direct_reference != null)
    {
    	direct_reference.encode (encoder, "direct_reference");
    }

    
    if (indirect_reference != null)
    {
    	indirect_reference.encode (encoder, "indirect_reference");
    }

    
    if (data_value_descriptor != null)
    {
      data_value_descriptor.encode (encoder, "data_value_descriptor");
    }
    
    encoding.encode (encoder, "encoding");
    encoder.decrLevel ();
    encoder.encodeEndElement (elemName);
  }


  /**
   * Print the contents and all of the fields in this value to
   * the designated print stream.
   *
   * @param  ps
   *		Print stream to write output to
   * @param  fldName
   *		Name of this type
   * @param  indentCnt
   *		Amount to indent the new lines
   */

  public void print (
    java.io.PrintStream ps,
    String fldName,
    int indentCnt)
  {
    indent (ps, indentCnt);
    ps.println (fldName + " {");

    if (direct_reference != null)
    {
      direct_reference.print (ps, "direct_reference",
((indentCnt + 1)));
    }

    if (indirect_reference != null)
    {
      indirect_reference.print (ps, "indirect_reference",
((indentCnt + 1)));
    }

    if (data_value_descriptor != null)
    {
      data_value_descriptor.print (ps, "data_value_descriptor",
((indentCnt + 1)));
    }

    if (encoding != null)
    {
      encoding.print (ps, "encoding",
((indentCnt + 1)));
    }

    indent (ps, indentCnt);
    ps.println ("}");
  }

  /**
   * Transient, so the cached handler is not serialized with the value.
   */
  private transient Asn1XerSaxHandler mSaxHandler = null;

  /**
   * Class for parsing XML data into a Asn1XerExternal value.
   *
   */
  public class SaxHandler extends Asn1XerSaxHandler
  {
    /**
     * Each ID is the field's index in getElementID's table plus one, and 0 matches no field.
     */
    private static final byte _DIRECT_REFERENCE = 1;
    private static final byte _INDIRECT_REFERENCE = 2;
    private static final byte _DATA_VALUE_DESCRIPTOR = 3;
    private static final byte _ENCODING = 4;

    int mReqElemCnt;
    Asn1XerSaxHandler mElemSaxHandler = null;
    StringBuffer mCurrElemValue = new StringBuffer();

    SaxHandler() {}

  public void startElement(String namespaceURI, String localName,
      	String qName, Attributes atts) throws SAXException {
      if (mLevel == 0) {
        // The root element must be named "External".
        if (!Asn1XerExternal.this.matchTypeName(localName)) {
	  throw new SAXException("unexpected tag: " + localName);
	}
      }
      else if (mLevel == 1) {
        // state 1: inside a field element
        mCurrState = 1;
        mCurrElemID = getElementID (namespaceURI, localName, qName);
        if (mCurrElemID == -1) {
	  throw new SAXException("unexpected tag: " + localName);
	}
        mCurrElemValue.setLength (0);
        // The encoding CHOICE is parsed by its own handler, which receives all events nested
        // inside this element.
        if (mCurrElemID == _ENCODING) {
          encoding = new Asn1XerExternal_encoding ();
	  mElemSaxHandler = encoding.getSaxHandler ();
	  mElemSaxHandler.init(1);
        }
      }
      else if (mElemSaxHandler != null) {
        mElemSaxHandler.startElement(namespaceURI, localName, qName, atts);
      }
      mLevel++;
    }

    public void characters(char[] ch, int start, int length)
    				throws SAXException
    {
      // state 1: inside a field element, state 2: collecting its value
      if ((mCurrState == 1 || mCurrState == 2) &&
      	  mLevel >= 2)
      {
        // Text inside encoding belongs to its handler, not to mCurrElemValue.
        if (mElemSaxHandler != null) {
          mElemSaxHandler.characters(ch, start, length);
        } else if (mCurrElemID == _DIRECT_REFERENCE ||
		   mCurrElemID == _INDIRECT_REFERENCE ||
		   mCurrElemID == _DATA_VALUE_DESCRIPTOR) {
          mCurrState = 2;
          mCurrElemValue.append(ch, start, length);
        }
      }
    }

    public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException
    {
      mLevel--;
      if (mLevel == 0) {
        // Only encoding is non-optional in getElementID, so a complete value has matched exactly
        // one required element.
        if (mReqElemCnt != 1) {
          throw new SAXException("missing required fields");
	}
	return;
      }

      if (mLevel == 1) {
        // State 2 is set only once text has arrived. An empty direct_reference, indirect_reference
        // or data_value_descriptor element leaves that field null.
        if (mCurrState == 2) {
	  try {
	    switch (mCurrElemID) {
	      case _DIRECT_REFERENCE:
		direct_reference = new Asn1ObjectIdentifier();
		direct_reference.decodeXER (
			mCurrElemValue.toString(), null);
		break;
	      case _INDIRECT_REFERENCE:
		indirect_reference = new Asn1Integer();
		indirect_reference.decodeXER (
			mCurrElemValue.toString(), null);
		break;
	      case _DATA_VALUE_DESCRIPTOR:
		data_value_descriptor = new Asn1ObjectDescriptor();
		data_value_descriptor.decodeXER (
			mCurrElemValue.toString(), null);
		break;
	    }
	  }
	  catch (Asn1Exception ex) {
	    throw new SAXException (ex.getMessage());
	  }
	}
	if (mElemSaxHandler != null) {
	  mElemSaxHandler.endElement(namespaceURI, localName, qName);
	  // Dropping the child handler stops later events at this level from being routed into it.
	  mElemSaxHandler = null;
	}
	// state 3: field element finished
	mCurrState = 3;
      }
      else {
	if (mElemSaxHandler != null) {
	  mElemSaxHandler.endElement(namespaceURI, localName, qName);
	}
      }
    }

    protected int getElementID (
    	  String namespaceURI, String localName, String qName)
    {
      Asn1XerElemInfo[] eiArray = new Asn1XerElemInfo [] {
        new Asn1XerElemInfo ("direct_reference", true) ,
        new Asn1XerElemInfo ("indirect_reference", true) ,
        new Asn1XerElemInfo ("data_value_descriptor", true) ,
        new Asn1XerElemInfo ("encoding", false) 
      };

      // IDs are index plus one, so starting the scan at the previous element's ID searches only
      // past the last matched element. Fields must therefore appear in declared order, and none
      // can repeat.
      for (int i = mCurrElemID; i < eiArray.length; i++) {
        if (eiArray[i].equals(localName)) {
	  if (!eiArray[i].isOptional())
	    mReqElemCnt++;
	  return (i + 1);
	}
        // Encoding is the last entry, so after it is matched, any further field element gives -1.
        if (!eiArray[i].isOptional()) // a required element may not be skipped
	  break;
      }

      return (-1);
    }

    public void init (int level)
    {
      super.init (level);
      mElemSaxHandler = null;
      // Also clears the fields of the enclosing value, so a new parse starts with all four fields
      // null.
      mReqElemCnt = 0;
      direct_reference = null;
      indirect_reference = null;
      data_value_descriptor = null;
      encoding = null;
    }
  }
}
