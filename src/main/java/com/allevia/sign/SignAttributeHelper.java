package com.allevia.sign;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import ru.ZalteVio.CAdES.CAdESParameters;

/** The CAdES type and the signed attributes a signing asks for. */
public class SignAttributeHelper {

    /**
     * signStandart "CAdES-X Long Type 1" (any name whose part after "CAdES" starts with X) gives
     * X Long Type 1; "CAdES-T" or signTimestamp gives CAdES-T; anything else CAdES-BES.
     * signTimestampData adds a content time-stamp and leaves the type as it is.
     */
    public int getCAdESType(String signStandart, boolean signTimestamp, boolean signTimestampData) {
        String standard = signStandart == null ? ""
                : signStandart.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "").replaceFirst("^CADES", "");
        if (standard.startsWith("X")) {
            return CAdESParameters.CAdES_X_Long_Type_1;
        }
        if (standard.equals("T") || signTimestamp) {
            return CAdESParameters.CAdES_T;
        }
        return CAdESParameters.CAdES_BES;
    }

    /** The signed attribute the type adds to signing time: the content time-stamp when signTimestampData, else null. */
    public ASN1ObjectIdentifier getCAdESTypeOid(String signStandart, boolean signTimestamp, boolean signTimestampData) {
        return signTimestampData ? PKCSObjectIdentifiers.id_aa_ets_contentTimestamp : null;
    }

    /**
     * The signed attributes named: signing time (now), and the content time-stamp on the file
     * from timeStampService; other names are skipped.
     */
    public AttributeTable addSigningTimeAttributeCades(List<ASN1ObjectIdentifier> attributes,
            TimeStampService timeStampService, File file) throws Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (ASN1ObjectIdentifier oid : attributes) {
            if (PKCSObjectIdentifiers.pkcs_9_at_signingTime.equals(oid)) {
                vector.add(new Attribute(oid, new DERSet(new Time(new Date()))));
            } else if (PKCSObjectIdentifiers.id_aa_ets_contentTimestamp.equals(oid)) {
                vector.add(new Attribute(oid, new DERSet(
                        timeStampService.getTimeStampToken(file).toCMSSignedData().toASN1Structure())));
            }
        }
        return new AttributeTable(vector);
    }
}
