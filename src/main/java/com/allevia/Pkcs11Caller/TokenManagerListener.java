package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards TokenManager events to JS. Events arriving while the host is not active are queued and
 * sent on resume or when JS reports it is ready.
 */
public class TokenManagerListener extends ReactContextBaseJavaModule implements TokenManager.Listener {

    @Override
    public String getName() {
        return "TokenManagerListener";
    }

    private final ReactApplicationContext mReactContext;
    private final CopyOnWriteArrayList<EventInfo> mDelayedEventList;
    private Boolean isActive;

    public TokenManagerListener(ReactApplicationContext reactContext) {
        super(reactContext);
        // Starts inactive, so events before the first resume or setReadyToGetNotifications are
        // queued.
        isActive = false;
        mDelayedEventList = new CopyOnWriteArrayList<>();
        mReactContext = reactContext;
        // Registers itself at construction, so events can arrive before JS subscribes.
        TokenManager.getInstance().addListener(this);

        mReactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                if (mReactContext != null) {
                    dispatch( mReactContext, "onActivityResumed", null);
                    // onActivityResumed is sent before the queued events. Dispatching them also
                    // marks the listener active.
                    dispatchDelayedEvents();
                }
            }

            @Override
            public void onHostPause() {
                if (mReactContext != null) {
                    dispatch(mReactContext, "onActivityPaused", null);
                    // From here on, new events are queued until the next resume.
                    isActive = false;
                }
            }

            @Override
            public void onHostDestroy() {
                System.out.println("onHostDestroy");
            }
        });
    }

    /**
     * NFC token reconnected
     */
    @Override
    public void onNFCReconnect() {
        addEvent("onNFCReconnect", Arguments.createMap());
    }

    /**
     * A new token is detected and is being added
     *
     * @param timeout timeout value
     */
    @Override
    public void onTokenAdding(long timeout) {

        WritableMap params = Arguments.createMap();
        params.putString("message", "New token detected");
        addEvent("onTokenWillBeAdded", params);
    }

    /**
     * Adding a token failed
     *
     * @param message error text to be sent to JS
     */
    @Override
    public void onTokenAddingFailed(String message) {

        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        addEvent("onTokenAddingFailed", params);
    }

    /**
     * Adding a token to the list
     *
     * @param token Token object that must be added to JS
     */
    @Override
    public void onTokenAdded(Token token) {

        addEvent("onTokenWasAdded", Utils.getTokenInfo(token));
    }

    @Override
    public void onTokenAddedNotCertsInfo(Token token) {
        WritableMap params = Arguments.createMap();
        params.putString("id", token.getId());
        addEvent("onTokenAddedNotCertsInfo", params);
    }

    /**
     * Token removal from the list
     *
     * @param id token id that is removed on the JS side
     */
    @Override
    public void onTokenRemoved(String id) {
        Logger.getLogger("LOG onTokenRemoved").log(Level.INFO, "onTokenRemoved: ");
        // A null id is logged but sends no event.
        if (id == null) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("tokenId", id);
        addEvent("onTokenWasRemoved", params);
    }


    @Override
    public void onRemovedSlotEvent() {
        WritableMap params = Arguments.createMap();
        params.putString("message", "removed nfc token");
        addEvent("onRemovedSlotEvent", params);
    }

    /**
     * Internal error
     *
     * @param message error text to be sent to JS
     */
    @Override
    public void onInternalError(final String message) {

        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        addEvent("onInternalError", params);
    }

    @Override
    @ReactMethod
    public void setReadyToGetNotifications() {

        dispatchDelayedEvents();
    }

    /**
     * Save an event to send to JS
     *
     * @param eventName The name of the event to receive in JS
     * @param eventData response
     */
    private synchronized void addEvent(String eventName, WritableMap eventData) {

        // isActive is a Boolean, so Boolean.TRUE.equals also treats null as inactive.
        if (Boolean.TRUE.equals(isActive) && mReactContext != null) {
            dispatch(mReactContext, eventName, eventData);
            return;
        }

        mDelayedEventList.add(new EventInfo(eventName, eventData));
    }

    /**
     * Send saved events
     */
    private synchronized void dispatchDelayedEvents() {
        if (mReactContext != null) {
            isActive = true;
            // Synchronized with addEvent, so no event is added between the sending and the clear.
            mDelayedEventList.forEach(eventInfo ->
                    dispatch(mReactContext, eventInfo.eventName, eventInfo.body));
            mDelayedEventList.clear();
        }
    }

    /**
     * @param eventName The name of the event to receive in JS
     * @param eventData response
     */
    private void dispatch(@NonNull ReactContext context, String eventName, WritableMap eventData) {
        // JS receives the event by name through the device event emitter. eventData may be null.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }

    /** Save events */
    private static class EventInfo {
        public final String eventName;
        public WritableMap body;

        public EventInfo(final String eventName, final WritableMap body) {
            this.eventName = eventName;
            this.body = body;
        }
    }
}
