/*
 * Drives the app under Robolectric from a script of text commands and prints everything the native
 * side sends back. run builds MainActivity, then reads one command per line; perform hands each to
 * call (a native module method found by reflection), intent, broadcast or lifecycle, and started
 * afterwards prints any activity starts the command caused. Replies reach print through Reply and
 * native events through the listener set in run, all as JSON with sorted map keys. The fields main
 * and state follow MainActivity across commands, and lifecycle relies on state to pick the
 * transitions in between.
 */
package com.allevia.start;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.allevia.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric (MainApplication, then MainActivity through onCreate,
 * onStart and onResume) and plays the JavaScript side from lines read from the file named by the
 * system property start.input, or from stdin. Not a test: it asserts nothing. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {
    /**
     * Nulls are written rather than dropped, characters such as < and = are not escaped, and NaN
     * or Infinity are written instead of making toJson throw.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .serializeSpecialFloatingPointValues().create();
    /**
     * How long call waits for a reply: start.wait is given in seconds, so -Dstart.wait=5 gives
     * 5000 ms, and 60 s applies when it is unset.
     */
    private final long waitMillis = Long.getLong("start.wait", 60) * 1000;
    /**
     * The running MainActivity; null after a destroy command, which makes every later lifecycle
     * command and every intent without an activity fail.
     */
    private ActivityController<? extends Activity> main;
    /**
     * The last lifecycle state reached: none before launch, then resumed, paused or stopped;
     * destroy also records stopped.
     */
    private String state = "none";

    /**
     * Runs the single test method through JUnit so the start can be launched as a plain program;
     * failure traces go to stderr, and the exit code is 0 only if run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The React instance whose native modules call looks up, and whose context carries the
        // event listener below.
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // The activity would create the context in its onCreate; made here first so that the
        // JavaScript side already listens to what onCreate emits.
        host.createReactContext().setJavaScriptSide((name, data) -> print("event " + name + " " + json(data)));
        // The launch intent of the app's own package, so MainActivity is created with the intent
        // it gets when the app is launched.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.allevia");
        // create, start and resume run in that order, which is why state is set to resumed right
        // after.
        main = Robolectric.buildActivity(MainActivity.class, launch).create().start().resume();
        state = "resumed";
        // Prints any activity starts made during launch before the first command is read.
        started(false);
        String input = System.getProperty("start.input");
        // An absent or empty start.input reads stdin; otherwise the named file is read; both are
        // read as UTF-8.
        BufferedReader in = new BufferedReader(input == null || input.isEmpty()
                ? new InputStreamReader(System.in, UTF_8) : new FileReader(input, UTF_8));
        // Each command finishes, including any wait for a reply, before the next line is read; the
        // loop ends at end of input.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a script may carry comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Commands are echoed only when they come from a file, so the output shows which line
            // produced the lines after it.
            if (input != null && !input.isEmpty()) {
                print("> " + line);
            }
            // A failing command does not end the run: its exception is printed as an error line
            // and the next line is read. A reflective call wraps the method's own exception in
            // InvocationTargetException, which is unwrapped so the original is printed.
            try {
                perform(host, line);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                print("error " + cause);
            }
            // Starts made by the command are printed but not routed to MainActivity.
            started(false);
        }
    }

    /**
     * Splits at the first space into a command word and its argument text; e.g. Mod.get ["k"]
     * gives head Mod.get and rest ["k"]. intent, broadcast and the four lifecycle words are
     * keywords; any other word is taken as Module.method, and an empty rest means no arguments.
     */
    private void perform(ReactInstanceManager host, String line) throws Exception {
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        switch (head) {
            case "intent":
                // rest must be a JSON object; bad JSON or another JSON kind makes Gson throw, and
                // run prints that as an error.
                intent(JsonParser.parseString(rest).getAsJsonObject());
                return;
            case "broadcast":
                broadcast(JsonParser.parseString(rest).getAsJsonObject());
                return;
            case "pause": case "resume": case "stop": case "destroy":
                lifecycle(head);
                return;
            default:
                call(host, head, rest.isEmpty() ? new JsonArray() : JsonParser.parseString(rest).getAsJsonArray());
        }
    }

    /** Module.method [args]: calls that @ReactMethod, supplying the trailing Callback or Promise. */
    private void call(ReactInstanceManager host, String target, JsonArray args) throws Exception {
        // The module name is everything before the first dot and the method name everything after
        // it, so Mod.a.b looks for a method named a.b.
        int dot = target.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Not Module.method: " + target);
        }
        String moduleName = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        NativeModule module = null;
        // No break: if two modules report the same name, the last one listed is used.
        for (NativeModule m : host.getNativeModules()) {
            if (m.getName().equals(moduleName)) {
                module = m;
            }
        }
        if (module == null) {
            throw new IllegalArgumentException("No module " + moduleName);
        }
        Method method = null;
        // Only public methods carrying @ReactMethod are considered; among overloads of one name,
        // the last one getMethods returns is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No @ReactMethod " + target);
        }
        // One latch serves the whole call: the first reply through any Callback or Promise
        // parameter ends the wait.
        CountDownLatch replied = new CountDownLatch(1);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        boolean waits = false;
        // JSON arguments fill the other parameters from left to right, and each Callback or
        // Promise slot gets a Reply instead. Example: for (String, int, Promise), ["a", 2] gives
        // "a", 2 and a Reply; ["a"] throws takes more arguments, and ["a", 2, 3] throws takes
        // fewer.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class || types[i] == Promise.class) {
                values[i] = new Reply(target, replied);
                waits = true;
            } else if (next < args.size()) {
                values[i] = convert(args.get(next++), types[i]);
            } else {
                throw new IllegalArgumentException(target + " takes more arguments");
            }
        }
        if (next < args.size()) {
            throw new IllegalArgumentException(target + " takes fewer arguments");
        }
        // A return value is printed at once; replies that come later are printed by Reply.
        Object returned = method.invoke(module, values);
        if (method.getReturnType() != void.class) {
            print("return " + target + " " + json(returned));
        }
        // Polls the latch every 20 ms and idles the main looper between polls, so work the module
        // posted there runs before the wait ends; a method with no Callback or Promise skips the
        // loop.
        long end = System.currentTimeMillis() + waitMillis;
        while (waits && !replied.await(20, TimeUnit.MILLISECONDS)) {
            idle();
            if (System.currentTimeMillis() > end) {
                // A timeout is only reported: the command counts as done and the next line is
                // read.
                print("timeout " + target + ": no reply in " + waitMillis / 1000 + " s");
                return;
            }
        }
    }

    /** intent {json}: to MainActivity's onNewIntent, or starts the activity named and passes on what it starts. */
    private void intent(JsonObject spec) {
        // Without activity, the intent goes to the running MainActivity's onNewIntent, which fails
        // once it has been destroyed.
        Intent intent = toIntent(spec);
        if (!spec.has("activity")) {
            mainActivity().newIntent(intent);
            return;
        }
        // The simple name is looked up in the app's own package; an unknown class gives null, and
        // a class that is not an Activity makes asSubclass throw.
        Class<? extends Activity> type = activity(spec.get("activity").getAsString());
        if (type == null) {
            throw new IllegalArgumentException("No activity " + spec.get("activity"));
        }
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        // Started over the running MainActivity, it is not its task's root.
        Shadows.shadowOf(c.get()).setIsTaskRoot(main == null);
        // The new activity is driven to resumed but is not tracked in main or state; started(true)
        // then hands any start it makes toward MainActivity to MainActivity.
        c.create().start().resume();
        started(true);
    }

    /** Prints each activity start the app asked for; with route, one aimed at MainActivity reaches it. */
    private void started(boolean route) {
        // Idles first so that starts requested by posted work are recorded before the queue is
        // drained.
        idle();
        // getNextStartedActivity removes each start as it returns it, so each start is printed
        // once, here or on a later call.
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            print("started " + describe(next));
            // Routes only when asked to, only while MainActivity is running, and only an explicit
            // component naming MainActivity's own class; other starts are just printed.
            if (route && main != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(main.get().getClass().getName())) {
                main.newIntent(next);
                // Idles again so the work onNewIntent posted runs before the next start is
                // examined.
                idle();
            }
        }
    }

    /**
     * broadcast {json}: sent with the application context; "device" puts that BluetoothDevice in
     * EXTRA_DEVICE, with the "name" and "deviceClass" (class of device, default uncategorized) given.
     */
    @SuppressWarnings("deprecation")
    private void broadcast(JsonObject spec) {
        Intent intent = toIntent(spec);
        if (spec.has("device")) {
            // getRemoteDevice expects a Bluetooth hardware address; one it rejects throws, and run
            // prints the error.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(spec.get("device").getAsString());
            // Without a name entry the device's name is set to null.
            Shadows.shadowOf(device).setName(spec.has("name") ? spec.get("name").getAsString() : null);
            // deviceClass is the raw class-of-device integer given to BluetoothClass.
            Shadows.shadowOf(device).setBluetoothClass(new BluetoothClass(spec.has("deviceClass")
                    ? spec.get("deviceClass").getAsInt() : BluetoothClass.Device.Major.UNCATEGORIZED));
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        // Receivers run when the main looper is idled, which started does right after the command
        // returns.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** pause, resume, stop, destroy: moves MainActivity as Android would, through the states between. */
    private void lifecycle(String to) {
        // Each command passes through the callbacks Android would call between the two states.
        // Example: from resumed, stop calls pause then stop; a later resume calls restart then
        // resume; destroy from resumed calls pause, stop and destroy.
        ActivityController<? extends Activity> c = mainActivity();
        if (to.equals("resume")) {
            if (state.equals("stopped")) {
                c.restart();
            }
            if (!state.equals("resumed")) {
                c.resume();
            }
        } else {
            if (state.equals("resumed")) {
                c.pause();
            }
            // pause stops short of stop, and stop or destroy skip stop when the activity is
            // already stopped.
            if (!to.equals("pause") && !state.equals("stopped")) {
                c.stop();
            }
            if (to.equals("destroy")) {
                c.destroy();
                // main stays null for the rest of the run, since no command sets it again.
                main = null;
            }
        }
        // stop and destroy both record stopped, the last state passed through before destroy.
        state = to.equals("resume") ? "resumed" : to.equals("pause") ? "paused" : "stopped";
    }

    /**
     * Returns the running controller, or throws with a plain message once MainActivity has been
     * destroyed.
     */
    private ActivityController<? extends Activity> mainActivity() {
        if (main == null) {
            throw new IllegalStateException("MainActivity is not running");
        }
        return main;
    }

    private static Class<? extends Activity> activity(String simpleName) {
        try {
            // Prefixes the app's package to the simple name; a missing class returns null, which
            // intent reports.
            return Class.forName("com.allevia." + simpleName).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** action, data, type, flags and extras; a string extra with a content: or file: scheme is a Uri. */
    private static Intent toIntent(JsonObject spec) {
        Intent intent = new Intent();
        if (spec.has("action")) {
            intent.setAction(spec.get("action").getAsString());
        }
        // Data and type are set together because setting either one alone clears the other.
        intent.setDataAndType(spec.has("data") ? Uri.parse(spec.get("data").getAsString()) : null,
                spec.has("type") ? spec.get("type").getAsString() : null);
        if (spec.has("flags")) {
            // setFlags replaces every flag with the given integer.
            intent.setFlags(spec.get("flags").getAsInt());
        }
        // A spec without extras adds none.
        JsonObject extras = spec.has("extras") ? spec.getAsJsonObject("extras") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : extras.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                ArrayList<Parcelable> uris = new ArrayList<>();
                ArrayList<String> strings = new ArrayList<>();
                for (JsonElement item : v.getAsJsonArray()) {
                    Object o = extra(item.getAsString());
                    if (o instanceof Uri) {
                        uris.add((Uri) o);
                    }
                    strings.add(item.getAsString());
                }
                if (uris.size() == strings.size() && !uris.isEmpty()) {
                    intent.putParcelableArrayListExtra(e.getKey(), uris);
                } else {
                    intent.putStringArrayListExtra(e.getKey(), strings);
                }
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                intent.putExtra(e.getKey(), v.getAsBoolean());
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                double d = v.getAsDouble();
                // Whole numbers within int range become int extras and all others double. Example:
                // 3 gives int 3, while 2.5 and 3e10 stay double; -2147483648 also stays double,
                // since its absolute value exceeds Integer.MAX_VALUE.
                if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
                    intent.putExtra(e.getKey(), (int) d);
                } else {
                    intent.putExtra(e.getKey(), d);
                }
            } else if (!v.isJsonNull()) {
                // JSON null values match no branch and add no extra; any other scalar is passed
                // through extra and becomes a Uri or a String.
                Object o = extra(v.getAsString());
                if (o instanceof Uri) {
                    intent.putExtra(e.getKey(), (Uri) o);
                } else {
                    intent.putExtra(e.getKey(), (String) o);
                }
            }
        }
        return intent;
    }

    private static Object extra(String s) {
        // A string counts as a Uri only by its content: or file: prefix; all other strings pass
        // through unchanged.
        return s.startsWith("content:") || s.startsWith("file:") ? Uri.parse(s) : s;
    }

    private static String describe(Intent intent) {
        // Keys come out in sorted order and every extra as its String.valueOf text, so the output
        // is the same from run to run; absent fields show as null because GSON writes nulls.
        Map<String, Object> d = new TreeMap<>();
        d.put("action", intent.getAction());
        d.put("data", intent.getDataString());
        d.put("type", intent.getType());
        d.put("component", intent.getComponent() == null ? null : intent.getComponent().getClassName());
        d.put("package", intent.getPackage());
        d.put("flags", intent.getFlags());
        Map<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                extras.put(key, String.valueOf(intent.getExtras().get(key)));
            }
        }
        d.put("extras", extras);
        return json(d);
    }

    /** A JSON argument as the Java parameter type, as the bridge converts it. */
    private static Object convert(JsonElement v, Class<?> type) {
        // null is accepted only for object parameter types; a primitive parameter throws.
        if (v.isJsonNull()) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for " + type);
            }
            return null;
        }
        // Checked in order: strings, then primitive or boxed numbers and booleans, then parameter
        // types that a JavaOnlyArray or JavaOnlyMap can be assigned to.
        if (type == String.class) {
            return v.getAsString();
        } else if (type == int.class || type == Integer.class) {
            return v.getAsInt();
        } else if (type == long.class || type == Long.class) {
            return v.getAsLong();
        } else if (type == double.class || type == Double.class) {
            return v.getAsDouble();
        } else if (type == float.class || type == Float.class) {
            return v.getAsFloat();
        } else if (type == boolean.class || type == Boolean.class) {
            return v.getAsBoolean();
        } else if (type.isAssignableFrom(JavaOnlyArray.class)) {
            return toArray(v.getAsJsonArray());
        } else if (type.isAssignableFrom(JavaOnlyMap.class)) {
            return toMap(v.getAsJsonObject());
        }
        // Any other parameter type cannot be filled from a command line.
        throw new IllegalArgumentException("Cannot pass JSON as " + type.getName());
    }

    private static JavaOnlyArray toArray(JsonArray a) {
        // Copies JSON into the bridge's array type, recursing into nested arrays and objects;
        // every number is pushed as a double, so 1 arrives as 1.0.
        JavaOnlyArray array = new JavaOnlyArray();
        for (JsonElement v : a) {
            if (v.isJsonNull()) {
                array.pushNull();
            } else if (v.isJsonArray()) {
                array.pushArray(toArray(v.getAsJsonArray()));
            } else if (v.isJsonObject()) {
                array.pushMap(toMap(v.getAsJsonObject()));
            } else if (v.getAsJsonPrimitive().isBoolean()) {
                array.pushBoolean(v.getAsBoolean());
            } else if (v.getAsJsonPrimitive().isNumber()) {
                array.pushDouble(v.getAsDouble());
            } else {
                array.pushString(v.getAsString());
            }
        }
        return array;
    }

    private static JavaOnlyMap toMap(JsonObject o) {
        // Applies toArray's rules to object members, keeping every key, including those whose
        // value is null.
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (v.isJsonNull()) {
                map.putNull(k);
            } else if (v.isJsonArray()) {
                map.putArray(k, toArray(v.getAsJsonArray()));
            } else if (v.isJsonObject()) {
                map.putMap(k, toMap(v.getAsJsonObject()));
            } else if (v.getAsJsonPrimitive().isBoolean()) {
                map.putBoolean(k, v.getAsBoolean());
            } else if (v.getAsJsonPrimitive().isNumber()) {
                map.putDouble(k, v.getAsDouble());
            } else {
                map.putString(k, v.getAsString());
            }
        }
        return map;
    }

    /** What native code hands to JavaScript, as JSON (map keys sorted). */
    static String json(Object value) {
        return GSON.toJson(plain(value));
    }

    private static Object plain(Object value) {
        // Turns bridge maps and arrays and Java arrays into plain collections, then rebuilds every
        // map as a TreeMap so Gson writes keys sorted; anything that is not null, a string, a
        // number, a boolean or a collection is written as its String.valueOf text. Example: {b=1,
        // a=[x]} prints as {"a":["x"],"b":1}.
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        } else if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        // Keys go through String.valueOf, so two keys with the same text collapse into one entry.
        if (value instanceof Map) {
            Map<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return sorted;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Iterator<?> i = ((Iterable<?>) value).iterator(); i.hasNext(); ) {
                list.add(plain(i.next()));
            }
            return list;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }

    /** Runs what is due on the main looper (broadcasts, posted work). */
    private static void idle() {
        // Runs only the main-looper tasks that are due now; call and started depend on it to let
        // posted work and broadcasts finish.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start's output, UTF-8 whatever the locale. */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);

    /**
     * synchronized so lines printed from different threads do not interleave, and each line is
     * flushed so output stays visible while a call is still waiting.
     */
    static synchronized void print(String line) {
        OUT.println(line);
        OUT.flush();
    }

    /** The Callback or Promise the JavaScript side hands over: prints what it receives. */
    private static final class Reply implements Callback, Promise {
        /**
         * Printed with each reply so the output shows which call it answers.
         */
        private final String target;
        /**
         * Shared with call and with every other Reply of the same call; any count-down ends call's
         * wait.
         */
        private final CountDownLatch replied;

        Reply(String target, CountDownLatch replied) {
            this.target = target;
            this.replied = replied;
        }

        /**
         * The Callback form prints all its arguments as one JSON array.
         */
        @Override
        public void invoke(Object... args) {
            print("callback " + target + " " + json(args));
            replied.countDown();
        }

        @Override
        public void resolve(Object value) {
            print("resolve " + target + " " + json(value));
            replied.countDown();
        }

        @Override
        public void reject(String code, String message) {
            print("reject " + target + " " + json(new Object[] {code, message}));
            replied.countDown();
        }

        /**
         * The throwable is dropped; only the code and message are printed, as a two-element array.
         */
        @Override
        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }
    }
}
