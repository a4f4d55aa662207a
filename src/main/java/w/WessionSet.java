/*
 * Read-side view of one named group of sessions: lookup by id, count, enumeration, the configured
 * handlers, ping settings, and a free-form tag.
 */
package w;

import java.util.Enumeration;

import w.handler.WeaveAuthHandler;
import w.handler.WeavePingPongHandler;
import w.handler.WeaveSessionHandler;

public interface WessionSet {
    void clearSession();

    byte getName();

    int size();

    WeaveAuthHandler getAuthHandler();

    WeavePingPongHandler getPingPongHandler();

    WeaveSessionHandler getSessionHandler();

    Wession getSession(Object sessionId);

    boolean containsSession(Object sessionId);

    Enumeration<? extends Wession> enumeration();

    int getPingTimeout();

    int getPingPeriod();

    void setTag(Object tag);

    <T> T getTag();
}
