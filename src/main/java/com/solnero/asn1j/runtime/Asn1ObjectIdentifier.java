/*
 * Decodes an OBJECT IDENTIFIER from base-128 subidentifiers into an int array of arcs, splitting
 * the first subidentifier into the first two arcs.
 */
package com.solnero.asn1j.runtime;

import java.io.IOException;
import java.util.Arrays;

/** OBJECT IDENTIFIER; toString gives the arcs as "{ 2 5 4 3 }". */
public class Asn1ObjectIdentifier extends Asn1Type {

    public int[] value = new int[0];

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int len = buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.PRIM, OBJECT_IDENTIFIER);
        byte[] b = buffer.read(len);
        // Rejects empty contents, and a last byte with its high bit set, which would leave an arc
        // unfinished.
        if (len == 0 || b[len - 1] < 0) throw new Asn1Exception("malformed object identifier");
        // len bytes hold at most len subidentifiers, plus one for the split first arc, so the
        // array cannot overflow.
        int[] arcs = new int[len + 1];
        int n = 0;
        long arc = 0;
        for (byte x : b) {
            arc = arc << 7 | x & 0x7F;
            // Checked after each shift, so an arc beyond int range fails instead of wrapping.
            if (arc > Integer.MAX_VALUE) throw new Asn1Exception("object identifier arc too large");
            if (x >= 0) {
                if (n == 0) {
                    // For a first subidentifier X below 80, the first two arcs are X/40 and X%40;
                    // otherwise they are 2 and X-80. For example, 42 gives 1.2 and 85 gives 2.5.
                    int first = arc < 80 ? (int) arc / 40 : 2;
                    arcs[n++] = first;
                    arc -= 40 * first;
                }
                arcs[n++] = (int) arc;
                arc = 0;
            }
        }
        value = Arrays.copyOf(arcs, n);
    }

    public String toString() {
        StringBuilder s = new StringBuilder("{");
        for (int arc : value) s.append(' ').append(arc);
        return s.append(" }").toString();
    }
}
