/*
 * Drives the License module's jobs with the stores wiped and the API licence cleared in setUp. It
 * checks the CSP licence jobs with none installed, and the app licence info for a trial whose end
 * is kept in the "license" shared preferences under tempLicense. It also covers a licence file
 * that is picked up and then removed, the integrity check's dependence on cprocsp/etc, and the API
 * key format rules.
 */
package com.allevia;

import static com.allevia.TestHost.call;
import static com.allevia.TestHost.deleteTree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allevia.provider.CspProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Built to pass the format check that both malformed keys in apiLicenceRules fail. It has the
     * same first letters and full length, 3 + 38 = 41 characters.
     */
    private static final String API_KEY = "CU7" + "0".repeat(38);

    private License license;

    @Before
    public void setUp() throws Exception {
        deleteTree(new File("cprocsp"));
        CspProvider.getInstance().initProviders();
        license = TestHost.module(License.class);
        // A fresh Reply only satisfies the job's signature, and its outcome is not checked.
        license.clearApiLicense(new TestHost.Reply());
    }

    @Test
    public void cspLicenceJobsReportTheRefusal() throws Exception {
        // With no CSP licence, the serial is empty, the status is "1", the days and expiry are 0,
        // and the type is "-1".
        assertEquals("", call(r -> license.getSerialNumber(r)).result());
        assertEquals("1", call(r -> license.getStatus(r)).result());
        assertEquals(0, call(r -> license.getDays(r)).result());
        assertEquals(0, call(r -> license.getCSPLicenseExpirationTime("KEY", r)).result());
        assertEquals("-1", call(r -> license.getType(r)).result());
        // Setting an unusable key rejects with code 1 and leaves the serial empty.
        assertEquals("java.lang.Exception: 1", call(r -> license.setLicense("KEY", r)).error());
        assertEquals("", call(r -> license.getSerialNumber(r)).result());
    }

    @Test
    public void appLicenceJobs() throws Exception {
        JSONObject info = new JSONObject((String) call(r -> license.getAppLicenseInfo(r)).result());
        assertTrue(info.getBoolean("isTrial"));
        assertTrue(info.getBoolean("status"));
        assertEquals(License.LICENSE_TYPE_TIME, info.getInt("type"));
        assertEquals("", call(r -> license.getAppLicenseExpirationTime("KEY", r)).result());
        // The app licence job rejects an unknown key with code 0.
        assertEquals("java.lang.Exception: 0", call(r -> license.setAppLicense("KEY", r)).error());
    }

    @Test
    public void integrityCheckNeedsProviderAndFolder() throws Exception {
        assertEquals(true, call(r -> license.integrityCheck(r)).await()[0]);
        // Without cprocsp/etc the check rejects, and here result() holds the rejection message.
        deleteTree(new File("cprocsp/etc"));
        TestHost.Reply reply = call(r -> license.integrityCheck(r));
        assertTrue(reply.rejected);
        assertEquals("java.lang.Exception: Integrity error.", reply.result());
    }

    @Test
    public void trialIsValidFromFirstUseUntilItsStoredEnd() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(License.validateAppLicense());
        long end = prefs().getLong("tempLicense", 0L);
        // The first validation stores the trial end in tempLicense. For a call spanning T to T+5
        // ms, that end must lie between T+2505600000 and T+5+2505600000.
        assertTrue(end >= before + 2505600000L && end <= System.currentTimeMillis() + 2505600000L);

        prefs().edit().putLong("tempLicense", System.currentTimeMillis() - 1000).commit();
        // Once the stored end has passed, the trial is invalid while info still marks it as a
        // trial.
        assertFalse(License.validateAppLicense());
        JSONObject info = new JSONObject((String) call(r -> license.getAppLicenseInfo(r)).result());
        assertTrue(info.getBoolean("isTrial"));
        assertFalse(info.getBoolean("status"));
    }

    @Test
    public void licenceDroppedInFileReplacesTheTrialAndIsRefused() throws Exception {
        // A key written to licenseFile is read in by the next info call and the file is deleted.
        // Because this key fails, it is reported with the expired type and replaces the trial.
        Files.write(new File(Constants.licenseFile).toPath(), "KEY".getBytes(StandardCharsets.UTF_8));
        JSONObject info = new JSONObject((String) call(r -> license.getAppLicenseInfo(r)).result());
        assertFalse(new File(Constants.licenseFile).exists());
        assertEquals("KEY", info.getString("license"));
        assertFalse(info.getBoolean("isTrial"));
        assertFalse(info.getBoolean("status"));
        assertEquals(License.LICENSE_TYPE_EXPIRED, info.getInt("type"));
        assertFalse(License.validateAppLicense());
    }

    @Test
    public void apiLicenceRules() throws Exception {
        // A key in API format is refused by the manual app licence job.
        assertEquals("java.lang.Exception: API-лицензия не может быть введена вручную",
                call(r -> license.setAppLicense(API_KEY, r)).error());
        // A short key fails with the format message and answers no result.
        TestHost.Reply shortKey = call(r -> license.setApiLicense("CU7123", r));
        assertEquals("Invalid API license format", shortKey.error());
        assertNull(shortKey.result());
        // A full-length key with different first letters fails the same check.
        assertEquals("Invalid API license format", call(r -> license.setApiLicense("XX" + API_KEY.substring(2), r)).error());
        // A well-formed key is kept but still verifies against nothing.
        assertEquals(true, call(r -> license.setApiLicense(API_KEY, r)).result());
        // The key is kept and the job answers true, but validation still fails.
        assertFalse(License.validateApiLicense());
        assertEquals(true, call(r -> license.clearApiLicense(r)).result());
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE);
    }
}
