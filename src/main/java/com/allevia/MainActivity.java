/*
 * Hosts the React Native UI and routes incoming intents and device events into it. A PDF view
 * intent is copied into a private PdfIncoming folder, recorded in static fields that other code
 * reads and clears through the static accessors, and announced to JavaScript as onIncomingPdf. A
 * share intent arriving outside the task root is re-sent to a fresh launch of the app. Two
 * receivers forward Bluetooth ACL changes and refreshCerts broadcasts as JavaScript events.
 * Lifecycle callbacks pair RtPcscBridge transport setup with teardown, and NFC foreground dispatch
 * with its release.
 */
package com.allevia;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.allevia.Pkcs11Caller.RtPkcs11Library;
import com.allevia.Pkcs11Caller.TokenManager;
import com.allevia.provider.CspProvider;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.rutoken.rtpcscbridge.RtPcscBridge;

public class MainActivity extends ReactActivity {
    /**
     * Set by handlePdfViewIntent after a completed copy, and static so the value outlives this
     * activity instance; null until then and after clearPendingPdf.
     */
    private static String pendingPdfPath;
    private static String pendingPdfFileName;
    private static final String PDF_INCOMING_DIR = "PdfIncoming";
    private Utils utils = new Utils();
    private IntentFilter filter = new IntentFilter();
    /**
     * Turns each ACL broadcast matched by the filter built in onCreate into a
     * connect_disconnect_device event. For ACTION_ACL_DISCONNECT_REQUESTED neither branch matches,
     * so the event carries an empty connect string. Any exception, such as a missing device extra
     * or no React context for requireNonNull, is shown as a centred toast instead of propagating.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass bluetoothClass = device.getBluetoothClass();

                String status = "";

                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    status = "Device is now connected";
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    status = "Device has disconnected";
                }

                WritableMap params = Arguments.createMap();
                params.putString("connect", status);
                params.putString("mac", device.getAddress());
                params.putString("device", device.getName());
                // Both class values are ints, sent as decimal strings because the map stores them
                // with putString.
                params.putString("deviceClass", String.valueOf(bluetoothClass.getDeviceClass()));
                params.putString("majorDeviceClass", String.valueOf(bluetoothClass.getMajorDeviceClass()));

                sendEvent(Objects.requireNonNull(getReactNativeHost().getReactInstanceManager().getCurrentReactContext()), "connect_disconnect_device", params);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    public static String getPendingPdfPath() {
        return pendingPdfPath;
    }

    public static String getPendingPdfFileName() {
        return pendingPdfFileName;
    }

    /**
     * Clears path and name together; both getters then return null until the next PDF is copied.
     */
    public static void clearPendingPdf() {
        pendingPdfPath = null;
        pendingPdfFileName = null;
    }
    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "allevia";
    }

    /**
     * Routes the launch intent before the receivers and providers are set up. A PDF view intent
     * replaces whatever is in PdfIncoming. Any other intent, when this activity is not the task
     * root, is checked for a shared URI, which is forwarded to a new app launch before this
     * instance finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so no saved state is handed to the superclass
        // on recreation.
        super.onCreate(null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final View decorView = getWindow().getDecorView();
        // Only layout flags are set, so content is drawn behind the system bars while the bars
        // stay visible.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);

        Intent intent = getIntent();
        if (isPdfViewIntent(intent)) {
            clearPdfIncomingDir();
            handlePdfViewIntent(intent);
        } else if (!isTaskRoot()) {
            Uri uri = handleSendIntent(intent);
            if (uri != null) {
                // Starts the package's own launcher activity first, then delivers the URI to it as
                // a one-item ACTION_SEND_MULTIPLE with a wildcard type, limited to this package by
                // setPackage.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.allevia");
                startActivity(launchIntent);

                ArrayList<Parcelable> list = new ArrayList<>();
                list.add(uri);

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("*/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setPackage("com.allevia");

                startActivity(shareIntent);
                // finish() does not end onCreate, so the setup below still runs for this instance.
                finish();
            }
        }

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);
        refreshReveiver = new MyBroadcastReceiver();
        ContextCompat.registerReceiver(
                this,
                refreshReveiver,
                new IntentFilter(MyBroadcastReceiver.ACTION),
                // Ресивер не экспортируется и принимает рассылки только изнутри приложения.
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        CspProvider.getInstance().initProviders(this);
        try {
            // Traced: insertProviderAt puts BC at position 1, or returns -1 when it is already
            // installed. The getProvider check then finds it and removes it, and addProvider
            // appends a new instance. On success, BC therefore ends up last in the provider list.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            if (Security.getProvider("BC") != null) {
                Security.removeProvider("BC");
            }
            Security.addProvider(new BouncyCastleProvider());
        } catch (
                SecurityException e) {
            Logger.getLogger("LOG").log(Level.INFO, "BouncyCastleProvider: " + e);
        }

        // Only the task-root instance attaches TokenManager to its lifecycle. requireNonNull
        // throws if getInstance returns null; that and any other exception is swallowed, leaving
        // no observer attached.
        if(isTaskRoot()) {
            try {
                Objects.requireNonNull(RtPkcs11Library.getInstance());
                TokenManager tokenManager = TokenManager.getInstance();
                getLifecycle().addObserver(tokenManager);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the data URI of a typed VIEW intent or the EXTRA_STREAM of a typed SEND intent, and
     * null otherwise. A VIEW intent without data also falls to the final else and is logged as an
     * invalid intent.
     */
    private Uri handleSendIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getType() != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.getLogger("LOG").log(Level.INFO, "Полученный URI: " + uri.toString());

                return uri;
            } else {
                Logger.getLogger("LOG").log(Level.INFO, "ACTION_VIEW URI не найден");
            }
        }
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                Logger.getLogger("LOG").log(Level.INFO, "Полученный URI: " + uri.toString());

                return uri;
            } else {
                Logger.getLogger("LOG").log(Level.INFO, "ACTION_SEND URI не найден");
            }
        } else {
            Logger.getLogger("LOG").log(Level.SEVERE, "Некорректный Intent");
        }
        return null;
    }

    /**
     * True only for MEDIA_MOUNTED; MEDIA_MOUNTED_READ_ONLY counts as readable below but not as
     * writable here.
     */
    public boolean isExternalStorageWritable() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
    }

    /**
     * Inner class because it needs the outer activity's React host. Only refreshCerts=true is
     * forwarded; false or absent is ignored, and so is a broadcast while no React context exists.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Because registration is not exported, only in-app broadcasts with exactly this action
         * reach the receiver.
         */
        public static final String ACTION = "com.example.REFRESH_STRING";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean refreshCerts = intent.getBooleanExtra("refreshCerts", false);

            WritableMap params = Arguments.createMap();

            ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            if(refreshCerts && reactContext != null) {
                params.putBoolean("refreshString", refreshCerts);
                sendEvent(reactContext, "refreshCerts", params);
            }
        }
    }

    /**
     * Holds the instance registered in onCreate so destroy can unregister the same object.
     */
    private BroadcastReceiver refreshReveiver;

    /**
     * A present, non-empty MIME type decides alone: "application/PDF" matches, while "image/png"
     * is rejected even when the path ends in .pdf. Only without a type does the path suffix count,
     * so a null type with path "/docs/A.PDF" matches after lower-casing.
     */
    private boolean isPdfViewIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        String mime = intent.getType();
        if (mime != null && !mime.isEmpty()) {
            return "application/pdf".equalsIgnoreCase(mime);
        }
        String path = uri.getPath();
        return path != null && path.toLowerCase().endsWith(".pdf");
    }

    /**
     * Copies the viewed document into the app's files directory, then publishes its location
     * through the static fields and, if React is running, through an onIncomingPdf event. Any
     * early return or caught I/O or permission exception leaves the pending fields unchanged.
     */
    private void handlePdfViewIntent(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            Logger.getLogger("LOG").log(Level.INFO, "Получен PDF URI: " + uri.toString());

            File destDir = new File(getFilesDir(), PDF_INCOMING_DIR);
            if (!destDir.exists() && !destDir.mkdirs()) {
                Logger.getLogger("LOG").log(Level.SEVERE, "Не удалось создать каталог " + destDir);
                return;
            }

            String displayName = queryPdfDisplayName(uri);
            if (displayName == null || displayName.isEmpty()) {
                displayName = "document.pdf";
            }
            // getName keeps only the last path component, so a display name "a/b/report" becomes
            // "report" and then "report.pdf". A name already ending in ".PDF" keeps its suffix. An
            // existing file with the same name is overwritten.
            String fileName = new File(displayName).getName();
            if (!fileName.toLowerCase().endsWith(".pdf")) {
                fileName = fileName + ".pdf";
            }
            File outFile = new File(destDir, fileName);

            // try-with-resources closes both streams even when a read fails; a null input resource
            // is allowed and is simply skipped on close.
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                if (in == null) {
                    Logger.getLogger("LOG").log(Level.SEVERE, "Не удалось открыть поток PDF");
                    return;
                }
                byte[] buf = new byte[65536];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }

            // Assigned only after the whole stream has been written and closed.
            pendingPdfPath = outFile.getAbsolutePath();
            pendingPdfFileName = fileName;

            Logger.getLogger("LOG").log(Level.INFO, "PDF скопирован в песочницу: " + pendingPdfPath);

            // With no React context yet, no event is sent, and the copy is reachable only through
            // getPendingPdfPath and getPendingPdfFileName.
            ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            if (reactContext != null) {
                WritableMap params = Arguments.createMap();
                params.putString("path", pendingPdfPath);
                params.putString("fileName", pendingPdfFileName);
                sendEvent(reactContext, "onIncomingPdf", params);
            }
        } catch (IOException | SecurityException e) {
            Logger.getLogger("LOG").log(Level.SEVERE, "Не удалось скопировать PDF: " + e);
        }
    }

    /**
     * Deletes each entry directly inside PdfIncoming and ignores each delete result. A missing
     * folder or a null listing returns quietly, and any other exception is only logged. Because it
     * runs before each copy, the folder normally holds just the latest PDF.
     */
    private void clearPdfIncomingDir() {
        try {
            File dir = new File(getFilesDir(), PDF_INCOMING_DIR);
            if (!dir.exists()) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception e) {
            Logger.getLogger("LOG").log(Level.INFO, "Не удалось очистить PdfIncoming: " + e);
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME from the first row. A failed query, an empty cursor, a
     * missing column or an empty name falls back to the URI's last path segment, and the method
     * returns null when that is empty too. The finally block closes the cursor even on the early
     * return.
     */
    private String queryPdfDisplayName(Uri uri) {
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (idx != -1) {
                            String name = c.getString(idx);
                            if (name != null && !name.isEmpty()) {
                                return name;
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Logger.getLogger("LOG").log(Level.INFO, "Не удалось получить имя PDF: " + e);
        }
        String lastSegment = uri.getLastPathSegment();
        return (lastSegment == null || lastSegment.isEmpty()) ? null : lastSegment;
    }

    /**
     * Handles an intent delivered to a running instance. The PDF is copied first, then
     * handleIntent reports the raw data URI as getNewUri, so a PDF URI yields both events. Last,
     * an intent whose path contains the service marker goes to the RtPcscBridge transport.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent reads getIntent(), so the new intent must be stored first; otherwise the
        // previous intent's URI would be reported.
        setIntent(intent);
        if (isPdfViewIntent(intent)) {
            clearPdfIncomingDir();
            handlePdfViewIntent(intent);
        }
        handleIntent();

        if (intent.getData() != null) {

            if (intent.getData().getPath() != null && intent.getData().getPath().contains("rutoken.ru:service")) {

                RtPcscBridge.getTransport().handleNfcIntent(intent);
                Logger.getLogger("LOG").log(Level.INFO, "intent: " + intent);

            }

        }
    }

    /**
     * Unregisters both receivers registered in onCreate; it is called from onDestroy after
     * super.onDestroy.
     */
    @Override
    public synchronized void destroy() {
        unregisterReceiver(mReceiver);
        unregisterReceiver(refreshReveiver);
    }

    /**
     * Paired with finalize in onStop, so the transport is initialized only while the activity is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();

        RtPcscBridge.getTransport().initialize(this);

    }

    /**
     * Enabled on each resume and disabled in onPause, so NFC dispatch is routed here only while
     * the activity is in the foreground; the returned status is only logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean status = RtPcscBridge.getTransport().enableNfcForegroundDispatch(this);

        Logger.getLogger("LOG").log(Level.INFO, "onResume status: " + status);
    }

    @Override
    public void onPause() {
        super.onPause();

        boolean status = RtPcscBridge.getTransport().disableNfcForegroundDispatch(this);
        Logger.getLogger("LOG").log(Level.INFO, "onPause status: " + status);
    }

    @Override
    public void onStop() {
        super.onStop();

        RtPcscBridge.getTransport().finalize(this);
        // The same initDefaultManagerFactory reset that MtlsService runs after each request.
        utils.initDefaultManagerFactory();

        Logger.getLogger("LOG").log(Level.INFO, "onStop ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroy();
        utils.initDefaultManagerFactory();
    }

    /**
     * Emits through RCTDeviceEventEmitter, where JavaScript listens by event name. params may be
     * null, but reactContext must not be.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Sends the current intent's data URI as getNewUri; nothing is sent without an intent or data.
     * A missing React context makes requireNonNull throw, and that exception is caught and
     * printed.
     */
    private void handleIntent() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    WritableMap params = Arguments.createMap();
                    params.putString("uri", data.toString());

                    sendEvent(Objects.requireNonNull(getReactNativeHost().getReactInstanceManager().getCurrentReactContext()), "getNewUri", params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
