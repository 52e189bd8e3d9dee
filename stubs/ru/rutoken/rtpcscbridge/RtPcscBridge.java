// Stand-in for ru.rutoken.rtpcscbridge, the token's NFC/USB transport: keeps its state and answers.
package ru.rutoken.rtpcscbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class RtPcscBridge {
    private static final Transport TRANSPORT = new Transport();

    private RtPcscBridge() {
    }

    public static Transport getTransport() {
        return TRANSPORT;
    }

    /** The transport's state: initialized, NFC foreground dispatch on, the last NFC intent handled. */
    public static final class Transport {
        private volatile boolean initialized;
        private volatile boolean nfcDispatchEnabled;
        private volatile Intent lastNfcIntent;

        public void initialize(Context context) {
            initialized = true;
        }

        public void finalize(Context context) {
            initialized = false;
            nfcDispatchEnabled = false;
        }

        /** Dispatch can be enabled only while the transport is initialized. */
        public boolean enableNfcForegroundDispatch(Activity activity) {
            nfcDispatchEnabled = initialized;
            return nfcDispatchEnabled;
        }

        /** True if dispatch was on. */
        public boolean disableNfcForegroundDispatch(Activity activity) {
            boolean was = nfcDispatchEnabled;
            nfcDispatchEnabled = false;
            return was;
        }

        public void handleNfcIntent(Intent intent) {
            lastNfcIntent = intent;
        }

        public boolean isInitialized() {
            return initialized;
        }

        public boolean isNfcDispatchEnabled() {
            return nfcDispatchEnabled;
        }

        public Intent getLastNfcIntent() {
            return lastNfcIntent;
        }
    }
}
