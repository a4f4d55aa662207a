/*
 * Tests framework rules that need no network: how setPing adjusts the timeout and what a set gets
 * by default, which set's auth answer onAccept returns, when the two stock ping policies send a
 * ping, and how the input timeout latches. A WebsocketMedium on an EmbeddedChannel stands in for a
 * live connection, so readOutbound shows which frames were written. Loopback.Auth set to a fixed
 * type supplies auth answers.
 */
package w;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;

import org.junit.jupiter.api.Test;

import w.handler.WeaveAuthHandler;
import w.handler.WeavePingPongHandler;
import w.netty.websocket.WebsocketMedium;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveRequest;

class RulesTest {

    /**
     * An auth handler that answers every isAccept call with type.
     */
    static WeaveAuthHandler answering(AcceptAuthType type) {
        Loopback.Auth auth = new Loopback.Auth();
        auth.type = type;
        return auth;
    }

    @Test
    void setPingReplacesAShortTimeoutByTwiceThePeriod() {
        WeaveBuilder builder = DefWeaveBuilder.create();
        // With period 20000, a timeout of 10000 (shorter than the period) becomes 40000, a timeout
        // of 0 stays 0, and 30000 is kept.
        assertEquals(40000, builder.createSetConfig((byte) 1).setPing(20000, 10000).registerSet().getPingTimeout());
        assertEquals(0, builder.createSetConfig((byte) 1).setPing(20000, 0).registerSet().getPingTimeout());
        assertEquals(30000, builder.createSetConfig((byte) 1).setPing(20000, 30000).registerSet().getPingTimeout());
        // A set left alone pings every 25000 with a timeout of 75000, and a null auth handler is
        // stored as WeaveAuthHandler.NULL.
        WessionSet defaults = builder.createSetConfig((byte) 2).setAuthHandler(null).registerSet();
        assertEquals(25000, defaults.getPingPeriod());
        assertEquals(75000, defaults.getPingTimeout());
        assertSame(WeaveAuthHandler.NULL, defaults.getAuthHandler());
    }

    @Test
    void onAcceptTakesTheFirstSetThatAnswers() {
        WeaveBuilder builder = DefWeaveBuilder.create();
        builder.createSetConfig((byte) 1).setAuthHandler(answering(AcceptAuthType.NOT_ACCEPT)).registerSet();
        builder.createSetConfig((byte) 2).registerSet();
        builder.createSetConfig((byte) 3).setAuthHandler(answering(AcceptAuthType.ACCEPTING_AUTH)).registerSet();
        builder.createSetConfig((byte) 4).setAuthHandler(answering(AcceptAuthType.ACCEPTED_AUTH)).registerSet();
        DefWeaveFramework framework = (DefWeaveFramework) builder.buildAndOpen();
        try {
            HR<AcceptAuthType> hr = framework.onAccept(null, null, new WeaveRequest());
            // ACCEPTING_AUTH comes from set 3, and status carries that set's number.
            assertEquals(AcceptAuthType.ACCEPTING_AUTH, hr.obj);
            assertEquals(3, hr.status);

            // After set 0 with REJECT is added to the same builder, the new framework answers
            // REJECT.
            builder.createSetConfig((byte) 0).setAuthHandler(answering(AcceptAuthType.REJECT)).registerSet();
            DefWeaveFramework rejecting = (DefWeaveFramework) builder.buildAndOpen();
            assertEquals(AcceptAuthType.REJECT, rejecting.onAccept(null, null, new WeaveRequest()).obj);
            rejecting.destory();

            DefWeaveFramework empty = (DefWeaveFramework) DefWeaveBuilder.create().buildAndOpen();
            // A framework with no sets answers NOT_ACCEPT.
            assertEquals(AcceptAuthType.NOT_ACCEPT, empty.onAccept(null, null, new WeaveRequest()).obj);
            empty.destory();
        } finally {
            framework.destory();
        }
    }

    @Test
    void pingHandlersPingByTrafficOrByPeriod() {
        EmbeddedChannel ch = new EmbeddedChannel();
        // isConnector is overridden to make this a server-side medium; the EmbeddedChannel
        // collects written frames for readOutbound.
        WebsocketMedium medium = new WebsocketMedium(ch) {
            @Override
            public boolean isConnector() {
                return false;
            }
        };
        DefWession wession = new DefWession(null, null, new Loopback.Info("a"), medium);
        long now = System.currentTimeMillis();
        // Last ping 5 s ago against a scan time 1 s ago.
        medium.setLastPingTime(now - 5000);
        // input and output both since the scan time: only PING_PERIOD pings
        assertFalse(WeavePingPongHandler.NULL.ping(wession, now - 1000));
        assertTrue(WeavePingPongHandler.PING_PERIOD.ping(wession, now - 1000));
        // The ping was written to the channel, not only reported by the return value.
        assertTrue(ch.readOutbound() instanceof PingWebSocketFrame);
        // input quiet since the scan time: NULL pings, PING_PERIOD waits for its period
        medium.setLastInputTime(now - 2000);
        medium.setLastPingTime(now);
        assertFalse(WeavePingPongHandler.PING_PERIOD.ping(wession, now - 1000));
        assertTrue(WeavePingPongHandler.NULL.ping(wession, now - 1000));
        assertTrue(ch.readOutbound() instanceof PingWebSocketFrame);
        // Exactly one frame per true answer: the earlier one was already read, so nothing is left.
        assertNull(ch.readOutbound());
    }

    @Test
    void inputTimeoutLatchesInTwoSteps() {
        WebsocketMedium medium = new WebsocketMedium(new EmbeddedChannel()) {
            @Override
            public boolean isConnector() {
                return false;
            }
        };
        // Expects true on the first set, and no timeout at the stored time 900.
        assertTrue(medium.setLastInputTime(900));
        assertFalse(medium.isInputTimeout(900));
        // The first check past 900 answers false but clears the input time to 0.
        assertFalse(medium.isInputTimeout(1000));
        assertEquals(0, medium.lastInputTime());
        // The second check answers true.
        assertTrue(medium.isInputTimeout(1000));
        // Once latched, a new input time is refused and the stored time stays 0.
        assertFalse(medium.setLastInputTime(2000));
        assertEquals(0, medium.lastInputTime());
    }
}
