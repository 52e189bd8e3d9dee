package com.allevia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the JavaScript side for the tests: the modules come from the app's own host, as the
 * package creates them, and every event the app emits is recorded.
 */
public final class TestHost {
    /** Events emitted to JavaScript, as {name, data}. */
    public static final List<Object[]> events = new CopyOnWriteArrayList<>();

    private TestHost() {
    }

    public static ReactInstanceManager instanceManager() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public static ReactApplicationContext reactContext() {
        ReactApplicationContext context = instanceManager().createReactContext();
        context.setJavaScriptSide((name, data) -> events.add(new Object[] {name, data}));
        return context;
    }

    public static <T extends NativeModule> T module(Class<T> type) {
        reactContext();
        for (NativeModule module : instanceManager().getNativeModules()) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError("The package creates no " + type.getSimpleName());
    }

    /** A job given the Reply to answer. */
    public interface Job {
        void run(Reply reply) throws Exception;
    }

    /** Runs the job, waits for its answer and answers the Reply. */
    public static Reply call(Job job) throws Exception {
        Reply reply = new Reply();
        job.run(reply);
        reply.await();
        return reply;
    }

    /** Runs the job, asserts it answered no error and answers its result. */
    public static Object ok(Job job) throws Exception {
        Reply reply = call(job);
        assertNull(String.valueOf(reply.error()), reply.error());
        return reply.result();
    }

    /** Runs the job, asserts it answered an error and answers its text. */
    public static String err(Job job) throws Exception {
        Object error = call(job).error();
        assertNotNull("no error", error);
        return error.toString();
    }

    /** Deletes a file or a folder with all it holds. */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }

    /** A Callback or Promise that keeps what it receives; await waits for it. */
    public static final class Reply implements Callback, Promise {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile Object[] args;
        public volatile boolean rejected;

        @Override
        public void invoke(Object... args) {
            this.args = args;
            done.countDown();
        }

        @Override
        public void resolve(Object value) {
            invoke(value);
        }

        @Override
        public void reject(String code, String message) {
            rejected = true;
            invoke(code, message);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }

        /** Waits up to a minute and answers the arguments received. */
        public Object[] await() throws InterruptedException {
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("No reply within a minute");
            }
            return args;
        }

        /** The error argument of a callback (its first). */
        public Object error() throws InterruptedException {
            return await()[0];
        }

        /** The result argument of a callback (its second). */
        public Object result() throws InterruptedException {
            return await()[1];
        }
    }
}
