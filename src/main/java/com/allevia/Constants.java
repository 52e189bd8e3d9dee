package com.allevia;

import java.io.File;

/** The app's file paths, relative to the working directory under cprocsp/. */
public final class Constants {
    /** An application licence dropped here is taken once by License.getAppLicenseInfo and deleted. */
    public static final String licenseFile = "cprocsp" + File.separator + "license.txt";

    private Constants() {
    }
}
