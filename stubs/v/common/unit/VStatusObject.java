/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.unit;

/**
 * Life cycle of an object: new, initing, inited, destorying, destoryed. Each step is taken once,
 * under the object's lock; the lock argument is the object that guards it.
 */
public class VStatusObject {
    private static final int NEW = 0, INITING = 1, INITED = 2, DESTORYING = 3, DESTORYED = 4;

    private volatile int status = NEW;

    protected final boolean initing(Object lock) {
        synchronized (lock) {
            if (status != NEW) {
                return false;
            }
            status = INITING;
            return true;
        }
    }

    protected final void inited(Object lock) {
        synchronized (lock) {
            if (status < INITED) {
                status = INITED;
            }
        }
    }

    public final boolean isInit() {
        return status == INITED;
    }

    protected final boolean forceDestorying(Object lock) {
        synchronized (lock) {
            if (status >= DESTORYING) {
                return false;
            }
            status = DESTORYING;
            return true;
        }
    }

    protected final void destoryed(Object lock) {
        synchronized (lock) {
            status = DESTORYED;
        }
    }
}
