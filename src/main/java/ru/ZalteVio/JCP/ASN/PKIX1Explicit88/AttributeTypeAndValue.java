/*
 * Decodes one attribute of a distinguished name: it reads the SEQUENCE, then the attribute-type
 * OID, then the value with a class chosen from a static table keyed by the OID's text. Types not
 * in the table fall back to an open type, so unknown attributes still decode, left uninterpreted.
 * The table is filled once in the static initialiser and only read after that.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1ObjectIdentifier;
import com.solnero.asn1j.runtime.Asn1OpenType;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import ru.ZalteVio.JCP.ASN.Gost_Qualified_Certificate.INN;
import ru.ZalteVio.JCP.ASN.Gost_Qualified_Certificate.OGRN;
import ru.ZalteVio.JCP.ASN.Gost_Qualified_Certificate.OGRNIP;
import ru.ZalteVio.JCP.ASN.Gost_Qualified_Certificate.SNILS;

/**
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY DEFINED BY type }. The
 * value is decoded into the class of its attribute type, or kept as an open type.
 */
public class AttributeTypeAndValue extends Asn1Type {

    /**
     * Keys are OID text as Asn1ObjectIdentifier.toString renders it, so a lookup hits only when
     * braces and spacing match exactly.
     */
    private static final Map<String, Supplier<Asn1Type>> VALUES = new HashMap<>();

    static {
        VALUES.put("{ 2 5 4 3 }", _commonName_Type::new);
        VALUES.put("{ 2 5 4 4 }", _surname_Type::new);
        VALUES.put("{ 2 5 4 42 }", _givenName_Type::new);
        VALUES.put("{ 2 5 4 43 }", _initials_Type::new);
        VALUES.put("{ 2 5 4 44 }", _generationQualifier_Type::new);
        VALUES.put("{ 2 5 4 7 }", _localityName_Type::new);
        VALUES.put("{ 2 5 4 8 }", _stateOrProvinceName_Type::new);
        VALUES.put("{ 2 5 4 10 }", _organizationName_Type::new);
        VALUES.put("{ 2 5 4 11 }", _organizationalUnitName_Type::new);
        VALUES.put("{ 2 5 4 12 }", _title_Type::new);
        VALUES.put("{ 2 5 4 41 }", _name_Type::new);
        VALUES.put("{ 2 5 4 65 }", _x520Pseudonym_Type::new);
        VALUES.put("{ 1 2 643 3 131 1 1 }", INN::new);
        VALUES.put("{ 1 2 643 100 1 }", OGRN::new);
        VALUES.put("{ 1 2 643 100 3 }", SNILS::new);
        VALUES.put("{ 1 2 643 100 5 }", OGRNIP::new);
    }

    public Asn1ObjectIdentifier type;
    public Asn1Type value;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int end = buffer.end(buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE));
        type = new Asn1ObjectIdentifier();
        type.decode(buffer);
        // Example: type { 2 5 4 3 } yields a new _commonName_Type, while { 1 2 3 } is absent and
        // yields an Asn1OpenType; each decode gets a fresh instance from the supplier.
        value = VALUES.getOrDefault(type.toString(), Asn1OpenType::new).get();
        value.decode(buffer);
        buffer.expectEnd(end);
    }
}
