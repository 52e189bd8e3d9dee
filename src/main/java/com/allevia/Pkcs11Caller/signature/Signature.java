package com.allevia.Pkcs11Caller.signature;

/** Signing on the token. */
public class Signature {

    /** The GOST R 34.10-2012 key size of a token key pair (see GostKeyPair). */
    public enum Type {
        GOSTR3410_2012_256,
        GOSTR3410_2012_512
    }
}
