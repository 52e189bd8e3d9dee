/*
 * Holds one of two alternatives that are told apart on the wire by context tags: [0] primitive for
 * AllOrFirstTier and [1] constructed for _SeqOfGeneralNames. decode reads the tag and length
 * itself and hands the remaining content to the chosen element, which decodes it implicitly.
 * encode writes the element's content first, then the context tag and a length that covers it.
 */
package ru.ZalteVio.JCP.ASN.ExtendedSecurityServices;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BerEncodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

public class ReceiptsFrom extends Asn1Choice {

	public static final byte _ALLORFIRSTTIER = 1;
	public static final byte _RECEIPTLIST = 2;

	public ReceiptsFrom() {
	}

	/**
	 * The element must be the type that encode casts to for choiceId, AllOrFirstTier for 1 and
	 * _SeqOfGeneralNames for 2; otherwise encode fails with a ClassCastException.
	 */
	public ReceiptsFrom(byte choiceId, Asn1Type element) {
		setElement(choiceId, element);
	}

	@Override
	public String getElemName() {
		switch (choiceID) {
		case _ALLORFIRSTTIER:
			return "allOrFirstTier";
		case _RECEIPTLIST:
			return "receiptList";
		default:
			return "UNDEFINED";
		}
	}

	public void set_allOrFirstTier(AllOrFirstTier element) {
		setElement(_ALLORFIRSTTIER, element);
	}

	public void set_receiptList(_SeqOfGeneralNames element) {
		setElement(_RECEIPTLIST, element);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
			throws Asn1Exception, IOException {
		// decode tag
		Asn1Tag tag = new Asn1Tag();
		buf.mark(8);
		len = buf.decodeTagAndLength(tag);
		if (tag.equals(Asn1Tag.CTXT, Asn1Tag.PRIM, 0)) {
			setElement(ReceiptsFrom._ALLORFIRSTTIER, new AllOrFirstTier());
			// Passing false makes the element read only content, since its tag was already
			// consumed here; len is the content length just decoded.
			element.decode(buf, false, len);
		} else if (tag.equals(Asn1Tag.CTXT, Asn1Tag.CONS, 1)) {
			setElement(ReceiptsFrom._RECEIPTLIST, new _SeqOfGeneralNames());
			element.decode(buf, false, len);
		} else {
			throw new Asn1InvalidChoiceOptionException(buf, tag);
		}
	}

	public int encode(Asn1BerEncodeBuffer buf, boolean explicit)
			throws Asn1Exception {
		int size = 0;
		switch (choiceID) {
		case _ALLORFIRSTTIER:
			size += ((AllOrFirstTier) getElement()).encode(buf, false);
			// The length written is the content size returned just above; size then grows by the
			// header bytes, so the return value covers tag, length and content.
			size += buf.encodeTagAndLength(Asn1Tag.CTXT, Asn1Tag.PRIM, 0, size);
			break;
		case _RECEIPTLIST:
			size += ((_SeqOfGeneralNames) getElement()).encode(buf, false);
			size += buf.encodeTagAndLength(Asn1Tag.CTXT, Asn1Tag.CONS, 1, size);
			break;
		default:
			throw new Asn1InvalidChoiceOptionException();
		}
		return size;
	}

}
