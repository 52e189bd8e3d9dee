/*
 * Holds one of two key-export alternatives wrapped in explicit constructed context tags: [0] for
 * GostOpaqueSpecific and [1] for ForeignOpaqueSpecific. decode consumes the outer tag and length,
 * then has the chosen element read its own inner tag from there. encode writes the element with
 * its own tag first and wraps it in the context tag, whose length covers that whole inner
 * encoding.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_KeyExport;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BerEncodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

public class OpaqueSpecific extends Asn1Choice {

	public static final byte _GOSTOPAQUESPECIFIC = 1;
	public static final byte _FOREIGNOPAQUESPECIFIC = 2;

	public OpaqueSpecific() {
	}

	public OpaqueSpecific(byte choiceId, Asn1Type element) {
		setElement(choiceId, element);
	}

	@Override
	public String getElemName() {
		switch (choiceID) {
		case _GOSTOPAQUESPECIFIC:
			return "gostOpaqueSpecific";
		case _FOREIGNOPAQUESPECIFIC:
			return "foreignOpaqueSpecific";
		default:
			return "UNDEFINED";
		}
	}

	public void set_gostOpaqueSpecific(GostOpaqueSpecific element) {
		setElement(_GOSTOPAQUESPECIFIC, element);
	}

	public void set_foreignOpaqueSpecific(ForeignOpaqueSpecific element) {
		setElement(_FOREIGNOPAQUESPECIFIC, element);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
			throws Asn1Exception, IOException {
		// decode tag
		Asn1Tag tag = new Asn1Tag();
		buf.mark(8);
		len = buf.decodeTagAndLength(tag);
		if (tag.equals(Asn1Tag.CTXT, Asn1Tag.CONS, 0)) {
			setElement(OpaqueSpecific._GOSTOPAQUESPECIFIC,
					new GostOpaqueSpecific());
			// Unlike an implicit tag, explicit true here makes the element decode its own tag
			// inside the [0] wrapper; len is the wrapper's content length read above.
			element.decode(buf, true, len);
		} else if (tag.equals(Asn1Tag.CTXT, Asn1Tag.CONS, 1)) {
			setElement(OpaqueSpecific._FOREIGNOPAQUESPECIFIC,
					new ForeignOpaqueSpecific());
			element.decode(buf, true, len);
		} else {
			throw new Asn1InvalidChoiceOptionException(buf, tag);
		}
	}

	public int encode(Asn1BerEncodeBuffer buf, boolean explicit)
			throws Asn1Exception {
		int size = 0;
		switch (choiceID) {
		case _GOSTOPAQUESPECIFIC:
			size += ((GostOpaqueSpecific) getElement()).encode(buf, true);
			// The wrapper's length is size, the full inner encoding including its own tag; for
			// example, 20 inner bytes get a one-byte tag and a one-byte length, so the method
			// returns 22.
			size += buf.encodeTagAndLength(Asn1Tag.CTXT, Asn1Tag.CONS, 0, size);
			break;
		case _FOREIGNOPAQUESPECIFIC:
			size += ((ForeignOpaqueSpecific) getElement()).encode(buf, true);
			size += buf.encodeTagAndLength(Asn1Tag.CTXT, Asn1Tag.CONS, 1, size);
			break;
		default:
			throw new Asn1InvalidChoiceOptionException();
		}
		return size;
	}

}
