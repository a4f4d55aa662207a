/*
 * Chainable settings for one session set; registerSet builds the set from the values present at
 * that call.
 */
package w;

import java.util.Timer;

import w.handler.WeaveAuthHandler;
import w.handler.WeavePingPongHandler;
import w.handler.WeaveSessionHandler;

public interface WessionSetConfig {

    WessionSetConfig setPingTaskTimer(Timer timer);

    WessionSetConfig setPing(int period, int timeout);

    WessionSetConfig setAuthHandler(WeaveAuthHandler authHandler);

    WessionSetConfig setSessionHandler(WeaveSessionHandler sessionHandler);

    WessionSetConfig setPingPongHandler(WeavePingPongHandler pingPongHandler);

    WessionSet registerSet();

}
