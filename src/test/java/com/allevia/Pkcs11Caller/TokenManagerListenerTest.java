/*
 * Drives token plug and pull events through the React bridge under Robolectric, and checks which
 * events reach JavaScript and when. Each test installs a recorder as the JavaScript side of the
 * current React context and starts the token manager. It then plugs or pulls token folders while
 * switching the host between resumed and paused. The events arrive on other threads, so assertions
 * poll the record through waitFor, await and settle. setUp and tearDown clear the token folder
 * around each test, and start and stop the manager with the same owner.
 */
package com.allevia.Pkcs11Caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleOwner;

import com.allevia.TestHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerListenerTest {
    /**
     * The same owner instance goes to onStart in setUp and to onStop in tearDown; its getLifecycle
     * answers null.
     */
    private final LifecycleOwner owner = () -> null;
    /** Events of this test's React context only (earlier tests' listeners stay registered). */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private TokenManagerListener listener;
    private ReactContext context;

    @Before
    public void setUp() {
        // Token folders left by an earlier test are cleared before the module and context are
        // fetched.
        TokenFolder.clear();
        listener = TestHost.module(TokenManagerListener.class);
        context = TestHost.instanceManager().getCurrentReactContext();
        // Replaces the context's JavaScript side with a recorder, so each emitted event is kept as
        // {name, data} in this test's list.
        context.setJavaScriptSide((name, data) -> events.add(new Object[] {name, data}));
        TokenManager.getInstance().onStart(owner);
    }

    @After
    public void tearDown() throws Exception {
        // Tokens are cleared and settled before the manager is stopped with the owner it was
        // started with.
        TokenFolder.clearAndSettle();
        TokenManager.getInstance().onStop(owner);
    }

    @Test
    public void tokensComeAndGoAndWaitWhilePaused() throws Exception {
        context.onHostResume();
        TokenFolder.Key key = TokenFolder.gostKey("Token User", 256);
        File folder = TokenFolder.plug("1001", "My token", "1234", key);
        ReadableMap added = (ReadableMap) await("onTokenWasAdded");
        assertTrue(names().indexOf("onTokenWillBeAdded") < names().indexOf("onTokenWasAdded"));
        assertEquals("1001", added.getString("id"));
        assertEquals("My token", added.getString("label"));
        ReadableArray certificates = added.getArray("certificates");
        assertEquals(1, certificates.size());
        assertEquals("Token User", certificates.getMap(0).getString("subjectFriendlyName"));

        // Paused: the removal waits for resume.
        context.onHostPause();
        TokenFolder.pull(folder);
        // settle waits until the folder no longer holds token 1001 and then half a second more, so
        // the absence of onTokenWasRemoved is checked after the listeners were told.
        settle(() -> !TokenFolder.hasToken("1001"));
        assertFalse(names().contains("onTokenWasRemoved"));
        context.onHostResume();
        assertEquals("1001", ((ReadableMap) await("onTokenWasRemoved")).getString("tokenId"));

        // Paused: the adding waits for JS to say it is ready.
        context.onHostPause();
        // Clearing the record makes the emptiness check after plugging 1002 see only events from
        // this point on.
        events.clear();
        TokenFolder.plug("1002", "Second", "1234", TokenFolder.gostKey("Second User", 512));
        settle(() -> TokenFolder.hasToken("1002"));
        assertTrue(events.isEmpty());
        // While still paused, setReadyToGetNotifications alone releases the held adding events, in
        // order. The assertion follows at once with no waiting, so they must be emitted before the
        // call returns.
        listener.setReadyToGetNotifications();
        assertEquals(List.of("onTokenWillBeAdded", "onTokenWasAdded"), names());
    }

    @Test
    public void tokenKeysAndRemoval() throws Exception {
        context.onHostResume();
        TokenFolder.Key key256 = TokenFolder.gostKey("Key 256", 256);
        TokenFolder.Key key512 = TokenFolder.gostKey("Key 512", 512);
        File folder = TokenFolder.plug("2001", "Keys", "1234", key256, key512);
        ReadableArray certificates = ((ReadableMap) await("onTokenWasAdded")).getArray("certificates");
        assertEquals(2, certificates.size());
        // getTokenById finds the token by the id given to plug; an id with no token throws
        // IllegalArgumentException instead of answering null.
        Token token = TokenManager.getInstance().getTokenById("2001");
        // Certificate ids come from the event data: the second certificate's id must be found on
        // the token, while an unknown id answers null.
        assertNotNull(token.getCertificate(certificates.getMap(1).getString("id")));
        assertNull(token.getCertificate("unknown"));
        assertThrows(IllegalArgumentException.class, () -> TokenManager.getInstance().getTokenById("2002"));

        // A token JS removed is forgotten; pulling it then is a removed-slot event.
        TokenManager.getInstance().removeToken("2001");
        assertThrows(IllegalArgumentException.class, () -> TokenManager.getInstance().getTokenById("2001"));
        TokenFolder.pull(folder);
        await("onRemovedSlotEvent");

        // A folder without label and serial fails to be added.
        new File(TokenFolder.DIR, "broken").mkdirs();
        // String.valueOf turns a missing message into the text "null", so a null message fails the
        // contains check instead of throwing.
        assertTrue(String.valueOf(((ReadableMap) await("onTokenAddingFailed")).getString("message"))
                .contains("CKR_DEVICE_ERROR"));
    }

    /** A pause and an event from another thread while the queued events are sent: the event waits for the next resume. */
    @Test
    public void eventDuringSendingOfQueuedEventsIsKept() throws Exception {
        // No resume has happened yet in this test, so this removal of 3001 is held until the
        // resume below.
        listener.onTokenRemoved("3001");
        Thread other = new Thread(() -> {
            context.onHostPause();
            listener.onTokenRemoved("3002");
        });
        // On the first onTokenWasRemoved, while 3001 is being sent, this recorder starts the other
        // thread and waits up to a second for it. The pause and the removal of 3002 therefore land
        // in the middle of sending the queued events.
        context.setJavaScriptSide((name, data) -> {
            events.add(new Object[] {name, data});
            // A thread is NEW only before start, so the other thread is started once even if more
            // removals are sent.
            if (name.equals("onTokenWasRemoved") && other.getState() == Thread.State.NEW) {
                other.start();
                try {
                    other.join(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        context.onHostResume();
        // Joining ensures the pause and the second removal both happened before the next resume.
        other.join();
        // This second resume must deliver 3002; the list compared below expects exactly 3001 then
        // 3002, each once.
        context.onHostResume();
        assertEquals(List.of("3001", "3002"), events.stream().filter(event -> event[0].equals("onTokenWasRemoved"))
                .map(event -> ((ReadableMap) event[1]).getString("tokenId")).collect(Collectors.toList()));
    }

    private List<String> names() {
        return events.stream().map(event -> (String) event[0]).collect(Collectors.toList());
    }

    /** The data of the first event of that name, waiting up to ten seconds for it. */
    private Object await(String name) throws InterruptedException {
        waitFor(() -> names().contains(name));
        // names() maps events one to one in the same order, so the first index of the name is the
        // index of its event.
        return events.get(names().indexOf(name))[1];
    }

    /** Waits for the condition, then for the listeners to be told. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition);
        // The fixed half second gives events caused by the condition time to reach the listeners,
        // so a later check that an event is absent means something.
        Thread.sleep(500);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks 100 ms apart, about ten seconds. The final assertion checks once
        // more, so a condition that became true during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("Timed out", condition.getAsBoolean());
    }
}
