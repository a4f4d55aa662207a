/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.unit.promise;

/**
 * Base of a promise that a subclass finishes: under the promise's lock it sets its state and calls
 * _notifyAll(), then calls callback() outside the lock. Callers wait for it with await(ms) or
 * register a Callback with addCallback.
 */
public abstract class VAbsPromise<P> {

    public interface Callback<P> {
        void onFinish(P promise);
    }

    protected final class CallbackNode {
        final Callback<P> callback;
        CallbackNode next;

        CallbackNode(Callback<P> callback) {
            this.callback = callback;
        }
    }

    private CallbackNode first, last;

    public abstract boolean isFinish();

    /**
     * Waits until the promise finishes or the time is up; returns isFinish().
     */
    public final boolean await(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (this) {
            long left;
            while (!isFinish() && (left = end - System.currentTimeMillis()) > 0) {
                wait(left);
            }
        }
        return isFinish();
    }

    /**
     * Runs the callback once the promise finishes, at once if it already has.
     */
    @SuppressWarnings("unchecked")
    public final P addCallback(Callback<P> callback) {
        synchronized (this) {
            if (!isFinish()) {
                CallbackNode node = new CallbackNode(callback);
                if (last == null) {
                    first = node;
                } else {
                    last.next = node;
                }
                last = node;
                return (P) this;
            }
        }
        callback.onFinish((P) this);
        return (P) this;
    }

    /**
     * Called under the promise's lock.
     */
    protected final void _notifyAll() {
        notifyAll();
    }

    /**
     * Runs each registered callback once.
     */
    @SuppressWarnings("unchecked")
    protected final void callback() {
        CallbackNode node;
        synchronized (this) {
            node = first;
            first = last = null;
        }
        for (; node != null; node = node.next) {
            node.callback.onFinish((P) this);
        }
    }
}
