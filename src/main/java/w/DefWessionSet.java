/*
 * Holds the live sessions of one named set, keyed by session id, along with the auth, session and
 * ping-pong handlers copied from its config. init must run first: it schedules a ping task on the
 * configured timer, or on a daemon timer it creates and owns, and it marks the set active.
 * addSession settles id clashes by asking the auth handler, and it destroys a replaced session
 * only after releasing the lock. destory cancels the ping task and any owned timer, then destroys
 * every session.
 */
package w;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import v.common.unit.DefEnumeration;

import w.handler.WeaveAuthHandler;
import w.handler.WeaveErrorHandler;
import w.handler.WeavePingPongHandler;
import w.handler.WeaveSessionHandler;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveRequest;
import w.util.WeaveUtil;

class DefWessionSet implements WessionSet {
    protected final byte name;
    /**
     * Sessions are also appended here on add; removeSession updates only the map.
     */
    protected final ConcurrentLinkedQueue<DefWession> sessions;
    protected final ConcurrentHashMap<Object, DefWession> sessionMap;
    protected final int pingPeriod;
    protected final int pingTimeout;
    protected final WeaveAuthHandler authHandler;
    protected final WeaveSessionHandler sessionHandler;
    protected final WeavePingPongHandler pingPongHandler;

    protected Timer timer;
    protected boolean isActive;
    protected DefPingTimerTask pingTask;
    /**
     * True only when init created the timer, so destory cancels only a timer this set owns.
     */
    protected boolean needCancel;
    protected Object tag;

    DefWessionSet(DefWessionSetConfig conf) {
        this.name = conf.setName;
        this.sessions = new ConcurrentLinkedQueue<DefWession>();
        this.sessionMap = WeaveUtil.createConcurrencyMap(10000);
        this.authHandler = conf.authHandler;
        this.sessionHandler = conf.sessionHandler;
        this.pingPongHandler = conf.pingPongHandler;
        this.pingPeriod = conf.pingPeriod;
        this.pingTimeout = conf.pingTimeout;
        this.timer = conf.timer;
        this.isActive = false;
        this.needCancel = false;
    }

    /**
     * Example: with the default period of 25000, half is 12500, which is lowered to 10000. A
     * period of 60 gives 30, which is raised to 50.
     */
    void init(WeaveErrorHandler errorHandler) {
        pingTask = new DefPingTimerTask(this, errorHandler);
        if (timer == null) {
            timer = new Timer(true);
            needCancel = true;
        }
        // run the ping task at half the ping period, kept within 50..10000 ms
        int period = pingPeriod / 2;
        if (period < 50) {
            period = 50;
        } else if (period > 10000) {
            period = 10000;
        }
        timer.schedule(pingTask, period, period);
        isActive = true;
    }

    @Override
    protected void finalize() throws Throwable {
        destory();
    }

    /**
     * Each entry is taken out of the map before it is destroyed, so lookups stop returning a
     * session that is being torn down.
     */
    @Override
    public void clearSession() {
        Iterator<DefWession> it = sessionMap.values().iterator();
        Wession se;
        while (it.hasNext()) {
            se = it.next();
            it.remove();
            se.destory();
        }
        sessionMap.clear();
        sessions.clear();
    }

    @Override
    public int size() {
        return sessionMap.size();
    }

    @Override
    public WeaveAuthHandler getAuthHandler() {
        return authHandler;
    }

    @Override
    public WeaveSessionHandler getSessionHandler() {
        return sessionHandler;
    }

    @Override
    public WeavePingPongHandler getPingPongHandler() {
        return pingPongHandler;
    }

    @Override
    public boolean containsSession(Object id) {
        return sessionMap.containsKey(id);
    }

    @Override
    public Wession getSession(Object id) {
        return sessionMap.get(id);
    }

    @Override
    public Enumeration<DefWession> enumeration() {
        return new DefEnumeration<DefWession>(sessionMap.values().iterator());
    }

    @Override
    public byte getName() {
        return name;
    }

    /**
     * Also true before init, because isActive starts as false.
     */
    protected boolean isDestory() {
        return !isActive;
    }

    @Override
    public int getPingTimeout() {
        return pingTimeout;
    }

    @Override
    public int getPingPeriod() {
        return pingPeriod;
    }

    /**
     * The cast is unchecked, so a wrong type argument fails with ClassCastException where the
     * caller uses the result.
     */
    @Override
    public <T> T getTag() {
        return (T) tag;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    AcceptAuthType isAccept(InetSocketAddress local, InetSocketAddress remote, WeaveRequest request) {
        return authHandler.isAccept(local, remote, request);
    }

    /**
     * The lookup and the put share one lock, so two adds with the same id cannot both see no
     * conflict. When a clash is accepted, the new session replaces the old one, and the result
     * keeps status 409 while also holding the new session.
     */
    HR<Wession> addSession(DefWession session) {
        DefWession old = null;
        HR<Wession> result = new HR<Wession>();
        synchronized (this) {
            old = sessionMap.get(session.sessionId());
            if (old != null) {
                result.setStatus(409);
                if (!authHandler.onConflict(old, session)) {
                    return result; //拒绝新连接
                }
            }

            sessionMap.put(session.sessionId(), session);
            sessions.add(session);
        }
        // The old session is destroyed outside the lock; its id now maps to the new session.
        if (old != null) {
            old.destory();
        }
        return result.setObj(session);
    }

    /**
     * The two-argument remove succeeds only if the id still maps to this exact session, so a stale
     * session cannot remove its replacement.
     */
    boolean removeSession(Wession session) {
        return sessionMap.remove(session.sessionId(), session);
    }

    /**
     * Does nothing unless init has run, because only init sets isActive.
     */
    void destory() {
        if (!isActive) {
            return;
        }
        synchronized (this) {
            if (!isActive) {
                return;
            }
            this.isActive = false;
        }

        if (pingTask != null) {
            pingTask.cancel();
        }
        if (needCancel && timer != null) {
            timer.cancel();
        }
        clearSession();
    }
}
