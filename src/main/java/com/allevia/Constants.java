package com.allevia;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's files and folders, relative to the working directory as cprocsp/keys is. */
public final class Constants {
    /** JSON array of {request, alias}: the requests whose key waits in a MY container. */
    public static final String REQUEST_WITH_KEY = "cprocsp" + File.separator + "requestsWithKey.json";
    public static final String USER_CRLS_DIR = "cprocsp" + File.separator + "crls";
    public static final String REQUESTS_DIR = "cprocsp" + File.separator + "requests";
    /** An app license placed here is taken once (License). */
    public static final String licenseFile = "cprocsp" + File.separator + "etc" + File.separator + "license.txt";
    /** JSON array of KeyCertificateHandlerDescriptor: which container holds the key of a certificate. */
    public static final String KEY_CERT_DESCRIPTORS = "cprocsp" + File.separator + "keyCertDescriptors.json";

    private Constants() {
    }

    /** The key/certificate descriptors; throws when the file is missing. */
    public static ArrayList<KeyCertificateHandlerDescriptor> importFromJSON() throws Exception {
        try (Reader reader = new FileReader(KEY_CERT_DESCRIPTORS)) {
            KeyCertificateHandlerDescriptor[] array = new Gson().fromJson(reader, KeyCertificateHandlerDescriptor[].class);
            return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
        }
    }
}
