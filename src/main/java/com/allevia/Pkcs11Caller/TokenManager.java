package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.allevia.Pkcs11BaseModuleWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

/**
 * Keeps the tokens present in the module's slots. Observes the activity's lifecycle: while it is
 * started a thread polls slot events, and listeners hear of tokens added and removed.
 */
public class TokenManager implements DefaultLifecycleObserver {

    /** Told of token changes, on the watching thread. */
    public interface Listener {
        void onNFCReconnect();

        void onTokenAdding(long timeout);

        void onTokenAddingFailed(String message);

        void onTokenAdded(Token token);

        void onTokenAddedNotCertsInfo(Token token);

        void onTokenRemoved(String id);

        void onRemovedSlotEvent();

        void onInternalError(String message);

        void setReadyToGetNotifications();
    }

    private static final long POLL_INTERVAL_MS = 200;

    private static TokenManager instance;

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /** Tokens by slot id. */
    private final Map<Long, Token> mTokens = new ConcurrentHashMap<>();
    /** The module is initialized and the tokens present then are added (on the first start). */
    private boolean mModuleReady;
    private Thread mWatcher;

    private TokenManager() {
    }

    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public Token getTokenById(String id) {
        for (Token token : mTokens.values()) {
            if (token.getId().equals(id)) {
                return token;
            }
        }
        throw new IllegalArgumentException("No token with id " + id);
    }

    /** Forgets the token (JS no longer uses it); its slot's next event is onRemovedSlotEvent. */
    public void removeToken(String id) {
        Token token = getTokenById(id);
        mTokens.values().remove(token);
        token.close();
    }

    @Override
    public synchronized void onStart(@NonNull LifecycleOwner owner) {
        if (mWatcher == null) {
            mWatcher = new Thread(this::watch, "TokenManager");
            mWatcher.start();
        }
    }

    @Override
    public synchronized void onStop(@NonNull LifecycleOwner owner) {
        if (mWatcher != null) {
            mWatcher.interrupt();
            try {
                mWatcher.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mWatcher = null;
        }
    }

    private void watch() {
        try {
            Pkcs11BaseModuleWrapper module = RtPkcs11Library.getInstance();
            if (!mModuleReady) {
                module.initializeModule();
                for (Pkcs11Slot slot : module.getSlotList(true)) {
                    slotChanged(module, slot);
                }
                mModuleReady = true;
            }
            while (!Thread.currentThread().isInterrupted()) {
                Pkcs11Slot slot;
                while ((slot = module.waitForSlotEvent(true)) != null) {
                    slotChanged(module, slot);
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // Stopped.
        } catch (RuntimeException | Error e) {
            notifyListeners(listener -> listener.onInternalError(e.toString()));
        }
    }

    /** A token in the slot before the event is gone; one there now is added. */
    private void slotChanged(Pkcs11BaseModuleWrapper module, Pkcs11Slot slot) {
        Token removed = mTokens.remove(slot.getId());
        if (removed != null) {
            removed.close();
            notifyListeners(listener -> listener.onTokenRemoved(removed.getId()));
        }
        boolean present = module.getSlotList(true).stream().anyMatch(s -> s.getId() == slot.getId());
        if (!present) {
            if (removed == null) {
                notifyListeners(Listener::onRemovedSlotEvent);
            }
            return;
        }
        // No time limit on adding.
        notifyListeners(listener -> listener.onTokenAdding(0));
        Token token;
        try {
            token = new Token(slot);
        } catch (RuntimeException e) {
            notifyListeners(listener -> listener.onTokenAddingFailed(e.getMessage()));
            return;
        }
        mTokens.put(slot.getId(), token);
        try {
            token.readCerts();
        } catch (Exception e) {
            notifyListeners(listener -> listener.onTokenAddedNotCertsInfo(token));
            return;
        }
        notifyListeners(listener -> listener.onTokenAdded(token));
    }

    /** A listener that throws is logged; the others and the watching go on. */
    private void notifyListeners(Consumer<Listener> event) {
        for (Listener listener : mListeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                Logger.getLogger("LOG").log(Level.WARNING, "TokenManager listener: " + e);
            }
        }
    }
}
