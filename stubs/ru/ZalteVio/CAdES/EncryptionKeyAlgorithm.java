// Stand-in for the CAdES library's content-encryption choice (see EnvelopedSignature for the ciphers).
package ru.ZalteVio.CAdES;

public enum EncryptionKeyAlgorithm {
    ekaDefault,
    ekaMagma,
    ekaKuznechik
}
