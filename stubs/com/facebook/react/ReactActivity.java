// Stand-in for React Native's host activity (the JavaScript host is not part of this project).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An Activity that is a LifecycleOwner: observers added with getLifecycle().addObserver get the
 * events as the activity moves. Creating it makes the host's React context and native modules;
 * resume, pause and destroy reach the context's LifecycleEventListeners.
 */
public abstract class ReactActivity extends Activity implements LifecycleOwner {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();

    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactInstanceManager().createReactContext();
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
        getReactNativeHost().getReactInstanceManager().onHostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        getReactNativeHost().getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.handle(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        getReactNativeHost().getReactInstanceManager().onHostDestroy();
    }

    /** Releases what the activity holds; subclasses extend it. */
    public void destroy() {
    }

    /** The activity's lifecycle: its state, and the observers told of each event. */
    private class ActivityLifecycle extends Lifecycle {
        private final CopyOnWriteArrayList<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
        private State state = State.INITIALIZED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
            // A late observer is brought up to the current state, as androidx does.
            State reached = State.INITIALIZED;
            while (reached.compareTo(state) < 0) {
                Event up = Event.upFrom(reached);
                dispatch(observer, up);
                reached = up.getTargetState();
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : observers) {
                dispatch(observer, event);
            }
        }

        private void dispatch(LifecycleObserver observer, Event event) {
            if (observer instanceof DefaultLifecycleObserver) {
                DefaultLifecycleObserver o = (DefaultLifecycleObserver) observer;
                switch (event) {
                    case ON_CREATE: o.onCreate(ReactActivity.this); break;
                    case ON_START: o.onStart(ReactActivity.this); break;
                    case ON_RESUME: o.onResume(ReactActivity.this); break;
                    case ON_PAUSE: o.onPause(ReactActivity.this); break;
                    case ON_STOP: o.onStop(ReactActivity.this); break;
                    case ON_DESTROY: o.onDestroy(ReactActivity.this); break;
                    default: break;
                }
            }
            if (observer instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) observer).onStateChanged(ReactActivity.this, event);
            }
        }
    }
}
