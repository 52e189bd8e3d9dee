/*
 * Tests MainActivity under Robolectric by launching it, or handing it new intents, with VIEW and
 * SEND intents. Each test then checks the PDF copies under filesDir/PdfIncoming, the activity's
 * static pending-PDF state, the events recorded in TestHost.events, and the shared RtPcscBridge
 * transport. The Docs provider and doc() act as another app: Docs answers display-name queries,
 * and doc() registers the bytes that the content resolver returns for a URI. The pending PDF, the
 * transport and the event list outlive a single test, so setUp resets all three before each test.
 */
package com.allevia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.lifecycle.LifecycleOwner;

import com.allevia.Pkcs11Caller.TokenManager;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.rutoken.rtpcscbridge.RtPcscBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Authority that setUp registers Docs under. doc() and the shared-file test build their
     * content URIs on it.
     */
    private static final String DOCS = "com.allevia.test.docs";
    /**
     * The activity receiver's action. The broadcast test sends it with a refreshCerts extra of
     * false and then true.
     */
    private static final String REFRESH = MainActivity.MyBroadcastReceiver.ACTION;
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A LifecycleOwner whose lifecycle is null. It is used only as the argument to
     * TokenManager.onStop in tearDown.
     */
    private final LifecycleOwner owner = () -> null;
    /**
     * One transport instance shared by every test. setUp finalizes it so the lifecycle test starts
     * with it uninitialized.
     */
    private final RtPcscBridge.Transport bridge = RtPcscBridge.getTransport();

    /** Another app's documents, content://DOCS/doc?name=<display name>; doc registers their bytes. */
    public static class Docs extends ContentProvider {
        /**
         * Returning true from onCreate tells the framework the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getQueryParameter("name")});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Gives no MIME type, so any type the activity sees comes from the intent itself.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // The pending PDF is static state in MainActivity, so a PDF from one test would otherwise
        // still be pending in the next.
        MainActivity.clearPendingPdf();
        bridge.finalize(app);
        TestHost.reactContext();
        // Cleared after reactContext() so that events() and last() see only what this test emits.
        TestHost.events.clear();
        // Without this registration the display-name query on a DOCS URI would find no provider.
        Robolectric.setupContentProvider(Docs.class, DOCS);
    }

    @After
    public void tearDown() {
        TokenManager.getInstance().onStop(owner);
    }

    @Test
    public void incomingPdfIsCopiedAnnouncedAndPending() throws Exception {
        // PdfIncoming is created with a stale file in it before launch. The test expects that file
        // to be gone once a new PDF arrives.
        File incoming = new File(app.getFilesDir(), "PdfIncoming");
        File old = new File(incoming, "old.pdf");
        incoming.mkdirs();
        old.createNewFile();

        // At launch: application/pdf on a content Uri, copied under its display name.
        ActivityController<MainActivity> main = launch(view(doc("%PDF-1", "Report.pdf"), "application/pdf"));
        // The copy takes the provider's display name, not the last segment of the URI path (which
        // is "doc").
        File copy = new File(incoming, "Report.pdf");
        assertFalse(old.exists());
        assertEquals("%PDF-1", read(copy));
        assertEquals(copy.getAbsolutePath(), MainActivity.getPendingPdfPath());
        assertEquals("Report.pdf", MainActivity.getPendingPdfFileName());
        // last() returns the data of the most recent onIncomingPdf event, and fails if none was
        // emitted.
        ReadableMap event = (ReadableMap) last("onIncomingPdf");
        assertEquals(copy.getAbsolutePath(), event.getString("path"));
        assertEquals("Report.pdf", event.getString("fileName"));

        // Through onNewIntent: no MIME type, a path ending .pdf; the older copy goes.
        File b = tmp.newFile("b.pdf");
        Files.write(b.toPath(), "%PDF-2".getBytes(UTF_8));
        main.newIntent(view(Uri.fromFile(b), null));
        // The directory listing holds only b.pdf, so Report.pdf was deleted when the newer PDF
        // arrived.
        assertEquals(Collections.singletonList("b.pdf"), Arrays.asList(incoming.list()));
        assertEquals("b.pdf", MainActivity.getPendingPdfFileName());
        assertEquals("b.pdf", ((ReadableMap) last("onIncomingPdf")).getString("fileName"));
        // The same new intent also emits getNewUri carrying the file URI as a string.
        assertEquals(Uri.fromFile(b).toString(), ((ReadableMap) last("getNewUri")).getString("uri"));
    }

    @Test
    public void incomingPdfModuleAnswersAndClearsThePendingPdf() throws Exception {
        launch(view(doc("%PDF-5", "Cold.pdf"), "application/pdf"));
        IncomingPdf module = TestHost.module(IncomingPdf.class);
        // TestHost.call records the callback invocation, and args[0] is the map passed to it.
        ReadableMap pending = (ReadableMap) TestHost.call(module::getPendingPdf).args[0];
        assertEquals(new File(app.getFilesDir(), "PdfIncoming/Cold.pdf").getAbsolutePath(), pending.getString("path"));
        assertEquals("Cold.pdf", pending.getString("fileName"));
        // clearPendingPdf answers true, and a later getPendingPdf answers null.
        assertEquals(true, TestHost.call(module::clearPendingPdf).args[0]);
        assertNull(TestHost.call(module::getPendingPdf).args[0]);
    }

    @Test
    public void mimeTypeDecidesNamesStayInsideAndNoDataChangesNothing() throws Exception {
        // Display name "../sub/Report" ends up as PdfIncoming/Report.pdf. The directory parts are
        // dropped, and .pdf is added because the intent's type is application/pdf.
        ActivityController<MainActivity> main = launch(view(doc("%PDF-3", "../sub/Report"), "application/pdf"));
        File copy = new File(new File(app.getFilesDir(), "PdfIncoming"), "Report.pdf");
        assertEquals("%PDF-3", read(copy));
        assertEquals(copy.getAbsolutePath(), MainActivity.getPendingPdfPath());

        File a = tmp.newFile("a.pdf");
        // A .pdf path with type text/plain is not taken as a PDF, so the MIME type wins over the
        // extension.
        main.newIntent(view(Uri.fromFile(a), "text/plain"));
        // A VIEW intent with no data leaves the pending PDF as it was.
        main.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(copy.getAbsolutePath(), MainActivity.getPendingPdfPath());
        assertEquals("Report.pdf", MainActivity.getPendingPdfFileName());
        // Exactly one onIncomingPdf event, the one from launch: neither later intent emitted
        // another.
        assertEquals(1, events("onIncomingPdf").size());
    }

    @Test
    public void pdfViewerActivityForwardsToMainActivity() throws Exception {
        // A null intent gives a plain launch with nothing pending.
        ActivityController<MainActivity> main = launch(null);
        Uri uri = doc("%PDF-4", "Forwarded.pdf");
        // The incoming flags are read grant plus CLEAR_TOP. The forwarded intent keeps the read
        // grant, drops CLEAR_TOP, and adds NEW_TASK and SINGLE_TOP.
        Intent view = view(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // create() alone is enough: the forward and finish happen during onCreate.
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, view).create().get();
        Intent forwarded = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
        assertEquals(uri, forwarded.getData());
        assertEquals("application/pdf", forwarded.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP, forwarded.getFlags());
        assertTrue(viewer.isFinishing());

        // The forwarded intent is handed to the running MainActivity, which reads the PDF through
        // the granted URI.
        main.newIntent(forwarded);
        assertEquals("%PDF-4", read(new File(MainActivity.getPendingPdfPath())));
        assertEquals("Forwarded.pdf", ((ReadableMap) last("onIncomingPdf")).getString("fileName"));
    }

    @Test
    public void sharedFileRelaunchesTheAppWhenNotTaskRoot() {
        // No bytes are registered for this URI because it is never read. The activity only passes
        // it on.
        Uri uri = Uri.parse("content://" + DOCS + "/shared.txt");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
        // The same checks run for a SEND with EXTRA_STREAM and for a VIEW with data.
        for (Intent intent : new Intent[] {send, view(uri, "text/plain")}) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
            // Set before create() so the activity already sees itself as not the task root in
            // onCreate.
            shadowOf(c.get()).setIsTaskRoot(false);
            MainActivity activity = c.create().get();
            List<Intent> started = new ArrayList<>();
            // Drains every intent the activity started, in order, until the shadow returns null.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.add(i);
            }
            Intent launch = started.stream().filter(i -> Intent.ACTION_MAIN.equals(i.getAction())).findFirst().get();
            Intent share = started.stream().filter(i -> Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())).findFirst().get();
            // Exactly two intents are started: a MAIN relaunch of MainActivity, and a
            // SEND_MULTIPLE aimed at package com.allevia whose stream list holds only the shared
            // URI.
            assertEquals(2, started.size());
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            assertEquals("com.allevia", share.getPackage());
            assertEquals(Collections.singletonList(uri), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void newIntentEmitsItsUriAndHandsRutokenPathsToTheBridge() {
        ActivityController<MainActivity> main = launch(null);
        // A URI with no NFC service segment in its path, so the transport must not receive it.
        Uri web = Uri.parse("https://example.org/x");
        Uri nfc = Uri.parse("https://example.org/rutoken.ru:service/1");
        // Held so that assertSame can show the first intent left the transport's last NFC intent
        // untouched.
        Intent before = bridge.getLastNfcIntent();
        main.newIntent(view(web, null));
        assertEquals(web.toString(), ((ReadableMap) last("getNewUri")).getString("uri"));
        assertSame(before, bridge.getLastNfcIntent());
        // Only this URI reaches the bridge. Both URIs are still emitted to JavaScript as
        // getNewUri.
        main.newIntent(view(nfc, null));
        assertEquals(nfc, bridge.getLastNfcIntent().getData());
        assertEquals(nfc.toString(), ((ReadableMap) last("getNewUri")).getString("uri"));
    }

    @Test
    public void bluetoothAndRefreshBroadcastsReachJavaScript() {
        launch(null);
        // Robolectric's adapter gives a remote device whose name and class the shadow can set.
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Reader");
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The false extra emits nothing. Only the true one yields the single refreshCerts event
        // checked below.
        app.sendBroadcast(new Intent(REFRESH).putExtra("refreshCerts", false));
        app.sendBroadcast(new Intent(REFRESH).putExtra("refreshCerts", true));
        // Runs the receivers queued on the main looper so their events are recorded before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        List<Object> bluetooth = events("connect_disconnect_device");
        assertEquals(2, bluetooth.size());
        ReadableMap connected = (ReadableMap) bluetooth.get(0);
        assertEquals("Device is now connected", connected.getString("connect"));
        assertEquals("AA:BB:CC:DD:EE:FF", connected.getString("mac"));
        assertEquals("Reader", connected.getString("device"));
        // deviceClass is the full class constant and majorDeviceClass is its major group, both
        // sent as strings.
        assertEquals(String.valueOf(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET), connected.getString("deviceClass"));
        assertEquals(String.valueOf(BluetoothClass.Device.Major.AUDIO_VIDEO), connected.getString("majorDeviceClass"));
        assertEquals("Device has disconnected", ((ReadableMap) bluetooth.get(1)).getString("connect"));
        List<Object> refresh = events("refreshCerts");
        assertEquals(1, refresh.size());
        assertTrue(((ReadableMap) refresh.get(0)).getBoolean("refreshString"));
    }

    @Test
    public void lifecycleDrivesTheBridgeAndDestroyUnregistersReceivers() {
        // After create and start but before resume, the transport is initialized while NFC
        // dispatch is still off.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        assertTrue(bridge.isInitialized());
        assertFalse(bridge.isNfcDispatchEnabled());
        main.resume();
        assertTrue(bridge.isNfcDispatchEnabled());
        main.pause();
        assertFalse(bridge.isNfcDispatchEnabled());
        // stop finalizes the transport, and pause already turned dispatch off.
        main.stop();
        assertFalse(bridge.isInitialized());
        // Two receivers are still registered after stop. Only destroy removes them.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        main.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so a launched activity is
        // already resumed.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private Uri doc(String content, String displayName) {
        Uri uri = new Uri.Builder().scheme("content").authority(DOCS).appendPath("doc")
                .appendQueryParameter("name", displayName).build();
        // The supplier builds a new stream on each open, so the same URI can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content.getBytes(UTF_8)));
        return uri;
    }

    private static Intent view(Uri uri, String type) {
        // A null type leaves the intent with data but no MIME type.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static List<Object> events(String name) {
        // Entries are name/data pairs, and matches are kept in the order they were emitted.
        return TestHost.events.stream().filter(e -> e[0].equals(name)).map(e -> e[1]).collect(Collectors.toList());
    }

    private static Object last(String name) {
        List<Object> data = events(name);
        // Fails with "<name> emitted" when no event of that name exists, rather than an index
        // error.
        assertNotEquals(name + " emitted", 0, data.size());
        return data.get(data.size() - 1);
    }
}
