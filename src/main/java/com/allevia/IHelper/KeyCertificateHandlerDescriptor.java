package com.allevia.IHelper;

/**
 * Where the key of a certificate is: serial (upper-case hex), SN (issuer DN), store ("HDIMAGE",
 * "services" or a key store type) and container (the alias in that store).
 */
public class KeyCertificateHandlerDescriptor {
    public String serial;
    public String SN;
    public String store;
    public String container;
}
