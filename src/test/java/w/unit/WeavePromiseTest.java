/*
 * Tests for the promise and the empty medium. The promise test checks that whichever of succ or
 * fail comes first fixes the result and later finishes are ignored. It also checks that finishing
 * wakes a thread blocked in await, that a callback registered earlier runs exactly once, and that
 * one added afterward runs at once. The medium test checks that EmptyMedium stores the text and
 * binary sends in order.
 */
package w.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import v.common.unit.promise.VAbsPromise;

class WeavePromiseTest {

    @Test
    void theFirstFinishWinsAndReleasesWaitersAndCallbacks() throws Exception {
        final WeavePromise<String> promise = new WeavePromise<>();
        final AtomicInteger calls = new AtomicInteger();
        VAbsPromise.Callback<WeavePromise<String>> count = new VAbsPromise.Callback<WeavePromise<String>>() {
            @Override
            public void onFinish(WeavePromise<String> p) {
                calls.incrementAndGet();
            }
        };
        promise.addCallback(count);
        // Before any finish, await(50) times out and returns false.
        assertFalse(promise.await(50));
        Thread waiter = new Thread() {
            @Override
            public void run() {
                try {
                    promise.await(10000);
                } catch (InterruptedException e) {
                }
            }
        };
        waiter.start();
        promise.succ("ok");
        promise.fail(500);
        // The waiter may block for up to ten seconds, so its ending within the five-second join
        // shows that succ woke it.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(promise.isSucc());
        // The later fail(500) is ignored: the code stays 200 and the callback count stays at one.
        assertEquals(200, promise.respCode());
        assertEquals("ok", promise.hr());
        assertEquals(1, calls.get());
        // Once the promise has finished, addCallback runs the callback immediately, which raises
        // the count to 2.
        promise.addCallback(count);
        assertEquals(2, calls.get());

        WeavePromise<String> failed = new WeavePromise<>();
        // In the reverse order, fail(408) wins, the late succ is ignored and the result stays
        // null.
        failed.fail(408);
        failed.succ("late");
        assertTrue(failed.isFinish());
        assertFalse(failed.isSucc());
        assertEquals(408, failed.respCode());
        assertNull(failed.hr());
    }

    @Test
    void emptyMediumKeepsWhatIsSentInOrder() {
        InetSocketAddress remote = new InetSocketAddress("127.0.0.1", 1), local = new InetSocketAddress("127.0.0.1", 2);
        EmptyMedium medium = new EmptyMedium(remote, local);
        assertTrue(medium.isEmptyMsgs());
        byte[] bin = {1};
        Object[] bins = {bin, bin};
        // Each send returns false, yet the text and binary payloads are kept; the ping and the
        // close add nothing, so the list holds three entries.
        assertFalse(medium.sendText("a"));
        assertFalse(medium.sendBinary(bin));
        assertFalse(medium.sendBinary(bins));
        assertFalse(medium.sendPing());
        assertFalse(medium.sendClose(true));
        assertEquals(Arrays.asList("a", bin, bins), medium.getMsgs());
        // destory leaves the medium open, and even a timeout of Long.MAX_VALUE does not count as
        // an input timeout.
        medium.destory();
        assertTrue(medium.isOpen());
        assertFalse(medium.isInputTimeout(Long.MAX_VALUE));
        assertSame(remote, medium.remoteAddress());
        assertSame(local, medium.localAddress());
    }
}
