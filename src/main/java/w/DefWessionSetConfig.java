/*
 * Gathers the settings for one session set, starting from NULL handlers, a 25000 ping period and a
 * 75000 timeout. Every setter returns this so calls can be chained. registerSet builds a
 * DefWessionSet, which copies the values at that moment, and stores it in the shared map under
 * setName, replacing any set already registered under that name.
 */
package w;

import java.util.Map;
import java.util.Timer;

import w.handler.WeaveAuthHandler;
import w.handler.WeavePingPongHandler;
import w.handler.WeaveSessionHandler;

class DefWessionSetConfig implements WessionSetConfig {
    protected final Map<Byte, DefWessionSet> setMap;
    protected final byte setName;
    protected Timer timer;
    protected int pingPeriod;
    protected int pingTimeout;
    protected WeaveAuthHandler authHandler;
    protected WeaveSessionHandler sessionHandler;
    protected WeavePingPongHandler pingPongHandler;

    DefWessionSetConfig(byte name, Map<Byte, DefWessionSet> setMap) {
        this.setMap = setMap;
        this.setName = name;
        this.authHandler = WeaveAuthHandler.NULL;
        this.sessionHandler = WeaveSessionHandler.NULL;
        this.pingPongHandler = WeavePingPongHandler.NULL;
        this.pingPeriod = 25000;
        this.pingTimeout = 75000;
    }

    @Override
    public WessionSetConfig setPingTaskTimer(Timer timer) {
        this.timer = timer;
        return this;
    }

    /**
     * Example: setPing(25000, 10000) stores 50000, while setPing(25000, 0) and setPing(25000,
     * 25000) keep the given timeout.
     */
    @Override
    public WessionSetConfig setPing(int pingPeriod, int pingTimeout) {
        this.pingPeriod = pingPeriod;
        // a positive timeout shorter than the period is replaced by twice the period
        if (pingTimeout <= 0 || pingTimeout >= pingPeriod) {
            this.pingTimeout = pingTimeout;
        } else {
            this.pingTimeout = pingPeriod << 1;
        }
        return this;
    }

    /**
     * A null handler falls back to NULL, so the built set never holds a null handler.
     */
    @Override
    public WessionSetConfig setAuthHandler(WeaveAuthHandler handler) {
        this.authHandler = handler == null ? WeaveAuthHandler.NULL : handler;
        return this;
    }

    @Override
    public WessionSetConfig setSessionHandler(WeaveSessionHandler handler) {
        this.sessionHandler = handler == null ? WeaveSessionHandler.NULL : handler;
        return this;
    }

    @Override
    public WessionSetConfig setPingPongHandler(WeavePingPongHandler handler) {
        this.pingPongHandler = handler == null ? WeavePingPongHandler.NULL : handler;
        return this;
    }

    /**
     * Changes made to this config after this call do not reach the returned set, because its
     * constructor copies each value.
     */
    @Override
    public WessionSet registerSet() {
        DefWessionSet set = new DefWessionSet(this);
        setMap.put(setName, set);
        return set;
    }
}
