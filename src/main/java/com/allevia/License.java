/*
 * Exposes a React Native module for two licensing layers: a CSP license kept as the ProductID
 * value in cprocsp/etc/license.ini and checked with CSPLicense.check, and an app license verified
 * with DigtLicenseVerifyer against product GUIDs and codes and stored through LicenseUtils. The
 * three instance arrays are out-buffers that each check call fills and that getDays and getType
 * read right afterwards. The static licenseUtils and apiLicense are shared with
 * validateAppLicense, which Encryption calls before decrypting; an API license held in memory
 * takes priority over the stored license.
 */
package com.allevia;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.cprocsp.ACSP.tools.license.CSPLicense;

public class License extends ReactContextBaseJavaModule {
  public static final int LICENSE_STATUS_OK = 0;
  public static final int LICENSE_STATUS_INVALID = 1;
  public static final int LICENSE_STATUS_EXPIRED = 2;

  /**
   * Values of the type field in getAppLicenseInfo; LICENSE_TYPE_EXPIRED marks a license the
   * verifier did not accept.
   */
  public static final int LICENSE_TYPE_EXPIRED = -1;
  public static final int LICENSE_TYPE_TIME = 1;
  public static final int LICENSE_TYPE_PERMANENT = 2;

  private static final String productCodes[] = {"CM1"};
  private static final String productGuid = "C9B938E7-3611-4F19-A3A4-D617778BD603";
  /**
   * Second GUID tried when verification with productGuid returns 0 or 2.
   */
  private static final String productGuidServer = "";

  /**
   * Three-letter prefixes that mark an API license; isApiLicense compares the first three
   * characters against them.
   */
  private static final String[] apiProductCodes = {"CU7", "CB7", "CT7"};
  private static final String[] apiProductGuids = {
    "57B6E861-3CB2-41E9-BF56-C5D76298F95E",
    "E2EC550E-4853-4555-9D00-DA18C1B91CF9",
    "6C4561D9-28DC-4C15-8E6B-7770BC6A35D2"
  };

  private static LicenseUtils licenseUtils;
  /**
   * Held only in memory: set by setApiLicense, cleared by clearApiLicense, and lost when the
   * process ends.
   */
  private static String apiLicense = null;

  /**
   * Out-parameters for CSPLicense.check, reused by every call on this instance; index 0 of each
   * holds the result read after the check.
   */
  long encodedLicenseDate[] = new long[65];
  int encodedExpiredThroughDays[] = new int[1];
  int licenseTypeBuff[] = new int[1];

  public License(ReactApplicationContext reactContext) {
    super(reactContext);
    // Assigns the static licenseUtils, so validateAppLicense works only after a License module has
    // been constructed; each new instance replaces it.
    licenseUtils = new LicenseUtils(reactContext);
  }

  @Override
  public String getName() {
    return "License";
  }

  @ReactMethod
  public void getSerialNumber(Callback c) {
    try {
      c.invoke(null, getSerialNumberLicense());
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getStatus(Callback c) {
    try {
      String licenseNumber = getSerialNumberLicense();
      int result = CSPLicense.check(true, licenseNumber, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
      c.invoke(null, String.valueOf(result));
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getDays(Callback c) {
    try {
      String licenseNumber = getSerialNumberLicense();
      CSPLicense.check(true, licenseNumber, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
      c.invoke(null, encodedExpiredThroughDays[0]);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getCSPLicenseExpirationTime(final String licenseValue, Callback c) {
    try {
      CSPLicense.check(true, licenseValue, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
      c.invoke(null, encodedExpiredThroughDays[0]);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getType(final Callback c) {
    try {
      String licenseNumber = getSerialNumberLicense();
      CSPLicense.check(true, licenseNumber, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
      // Arrays.toString gives "[2]" for a one-element buffer; dropping the first and last
      // character yields "2".
      String str = Arrays.toString(licenseTypeBuff).substring(1);
      str = str.substring(0, str.length() - 1);
      c.invoke(null, str);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void setLicense(final String licenseValue, final Callback c) {
    try {
      int result = CSPLicense.check(true, licenseValue, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
      // A nonzero check result is thrown as its number, so the callback error reads
      // "java.lang.Exception: <code>" and the file stays unchanged.
      if(result != 0) {
        throw new Exception(String.valueOf(result));
      }

      FileInputStream fin = new FileInputStream("cprocsp" + File.separator + "etc" + File.separator + "license.ini");
      int i = fin.available();
      byte[] buffer = new byte[i];
      fin.read(buffer, 0, i);
      fin.close();

      String prevSerial = getSerialNumberLicense();
      String cont = new String(buffer);
      // Replaces every occurrence of the current serial; if it is absent the file is rewritten
      // unchanged.
      cont = cont.replace(prevSerial, licenseValue);

      FileWriter fstream = new FileWriter("cprocsp" + File.separator + "etc" + File.separator + "license.ini");
      BufferedWriter out = new BufferedWriter(fstream);
      out.write(cont);
      out.close();

      c.invoke(null, true);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  private String getSerialNumberLicense() throws Exception {
    try{
      FileInputStream fin = new FileInputStream("cprocsp" + File.separator + "etc" + File.separator + "license.ini");
      int i = fin.available();
      byte[] buffer = new byte[i];
      fin.read(buffer, 0, i);
      fin.close();

      String cont = new String(buffer);
      // Takes the text after "ProductID = " up to the next double quote; +13 skips the
      // 12-character key plus the opening quote, so ProductID = "ABC" yields ABC. A missing key
      // gives -1 and starts at index 12.
      int lengthSerialStart = cont.indexOf("ProductID = ");
      cont = cont.substring(lengthSerialStart + 13);
      int lengthSerialEnd = cont.indexOf("\"");
      int length = cont.length();
      int limit = length - lengthSerialEnd;
      // length - limit equals lengthSerialEnd, so this is substring(0, lengthSerialEnd); a missing
      // closing quote makes it throw.
      cont = cont.substring(0, length - limit);
      return cont;
    } catch (Exception e){
      throw new Exception(e.toString());
    }
  }

  @ReactMethod
  public void getAppLicenseInfo(Callback c) {
    try {
      JSONObject result = new JSONObject();

      // A license placed in Constants.licenseFile is consumed first: the file is read, deleted and
      // its content stored as the app license.
      String licenseCT = getSerialNumberLicenseCT();
      if(!licenseCT.equals("")) {
        licenseUtils.setLicense(licenseCT);
      }

      String license = licenseUtils.getLicense();
      result.put("license", license);

      if(license.equals("")) {
        result.put("isTrial", true);

        long exp = licenseUtils.getTempLicense();
        Date now = Calendar.getInstance().getTime();
        // The trial is valid only strictly inside (exp - 2505600000 ms, exp); e.g. now 1000 ms
        // before exp is valid, and any time after exp is not.
        boolean isDemoValid = (exp > now.getTime() && now.getTime() > exp - 2505600000L);

        result.put("status", isDemoValid);
        result.put("expirationTime", String.valueOf(exp));
        result.put("type", LICENSE_TYPE_TIME);
      } else {
        result.put("isTrial", false);

        // the verifier reports a valid license as 1
        DigtLicenseVerifyer LV = new DigtLicenseVerifyer(license, productGuid, productCodes);
        int status = LV.verifyLicense();
        // Status 0 or 2 from the primary GUID switches to productGuidServer; any other status
        // keeps the first verifier, which is then verified again.
        if(status == 2 || status == 0) {
          LV = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
        }

        status = LV.verifyLicense();
        result.put("status", status == 1);
        String exp = LV.getExpirationTime();
        result.put("expirationTime", exp);

        if(status == 1) {
          // An expiration of 01-01-1970 from the verifier marks a license with no end date.
          result.put("type", exp.equals("01-01-1970") ? LICENSE_TYPE_PERMANENT : LICENSE_TYPE_TIME);
        } else {
          result.put("type", LICENSE_TYPE_EXPIRED);
        }
      }

      c.invoke(null, result.toString());
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getAppLicenseExpirationTime(final String licenseFromServer, Callback c) {
    try {
      DigtLicenseVerifyer LV = new DigtLicenseVerifyer(licenseFromServer, productGuid, productCodes);
      int status = LV.verifyLicense();
      if(status == 2 || status == 0) {
        LV = new DigtLicenseVerifyer(licenseFromServer, productGuidServer, productCodes);
      }

      // The status is ignored here; only the expiration text reaches the callback, even for a
      // license that fails verification.
      LV.verifyLicense();
      String exp = LV.getExpirationTime();
      c.invoke(null, exp);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void setAppLicense(final String license, Callback c) {
    try {
      // API licenses are refused here and can only be set through setApiLicense.
      if (isApiLicense(license)) {
        throw new Exception("API-лицензия не может быть введена вручную");
      }

      DigtLicenseVerifyer LV = new DigtLicenseVerifyer(license, productGuid, productCodes);
      int status = LV.verifyLicense();
      if(status == 2 || status == 0) {
        LV = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
      }
      status = LV.verifyLicense();
      if(status != 1) {
        throw new Exception(String.valueOf(status));
      }

      licenseUtils.setLicense(license);
      c.invoke(null, true);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  /**
   * Order of checks: an API license in memory wins; otherwise an empty stored license falls back
   * to the trial window, else the stored license must verify as 1.
   */
  public static boolean validateAppLicense() {
    if (validateApiLicense()) {
      return true;
    }

    String license = licenseUtils.getLicense();
    DigtLicenseVerifyer LV;

    if(license.equals("")) {
      long expirationTime = licenseUtils.getTempLicense();
      Date now = Calendar.getInstance().getTime();
      return (expirationTime > now.getTime() && now.getTime() > expirationTime - 2505600000L);
    } else {
      LV = new DigtLicenseVerifyer(license, productGuid, productCodes);
      // verifyLicense may run twice on the first verifier here, and once more on whichever
      // verifier remains.
      if(LV.verifyLicense() == 0 || LV.verifyLicense() == 2) {
        LV = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
      }
      return LV.verifyLicense() == 1;
    }
  }

  public static boolean isApiLicense(String license) {
    // Null or shorter than three characters is never an API license; only the case-sensitive
    // prefix is tested, so "CU7..." matches and "cu7..." does not.
    if (license == null || license.length() < 3) {
      return false;
    }

    String prefix = license.substring(0, 3);
    for (String code : apiProductCodes) {
      if (prefix.equals(code)) {
        return true;
      }
    }
    return false;
  }

  public static boolean validateApiLicense() {
    if (apiLicense == null || apiLicense.isEmpty()) {
      return false;
    }

    // Each GUID is tried with the full code list, and the first one that verifies as 1 ends the
    // search.
    for (String guid : apiProductGuids) {
      DigtLicenseVerifyer LV = new DigtLicenseVerifyer(apiLicense, guid, apiProductCodes);
      if (LV.verifyLicense() == 1) {
        return true;
      }
    }
    return false;
  }

  @ReactMethod
  public void setApiLicense(final String license, Callback c) {
    try {
      // Checks format only, exactly 41 characters with an API prefix; the license is stored
      // unverified and verified later in validateApiLicense.
      if (license == null || license.length() != 41 || !isApiLicense(license)) {
        c.invoke("Invalid API license format", null);
        return;
      }
      apiLicense = license;
      c.invoke(null, true);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void clearApiLicense(Callback c) {
    try {
      apiLicense = null;
      c.invoke(null, true);
    } catch (Exception e) {
      c.invoke(e.toString(), null);
    }
  }

  /**
   * Any read failure is swallowed and treated as no license; a file that is read successfully is
   * deleted, so its content is applied only once.
   */
  private static String getSerialNumberLicenseCT() {
    try {
      File licenseFileTmp = new File(Constants.licenseFile);
      if (licenseFileTmp.exists()) {
        FileInputStream fin = new FileInputStream(Constants.licenseFile);
        int i = fin.available();
        byte[] buffer = new byte[i];
        fin.read(buffer, 0, i);
        fin.close();
        licenseFileTmp.delete();
        return new String(buffer);
      }
    } catch (Exception e) {
    }

    return "";
  }

  @ReactMethod
  public void integrityCheck(Promise promise) {
    // Runs the integrity check on a new thread; the promise resolves true when check returns 0 and
    // is rejected with code "Exception" otherwise.
    Runnable r = () -> {
      integrityCheckThread(promise);
    };
    new Thread(r).start();
  }

  private void integrityCheckThread(final Promise promise) {
    try {
      if (CSPConfig.getCSPProviderInfo().getIntegrity().check(true) != 0) {
        throw new Exception("Integrity error.");
      }
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("Exception", e.toString());
    }
  }
}
