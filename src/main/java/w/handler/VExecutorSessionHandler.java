/*
 * Wraps a session handler so that open, text, binary and disconnect events run as tasks on an
 * executor, while ping-pong timeout and destroy events run on the calling thread. Each task is
 * submitted with the session's hash as its key. Every call to the wrapped handler sits in a try
 * block, so any Throwable goes to the error handler instead of escaping the task or the caller.
 */
package w.handler;

import v.common.unit.thread.VExecutor;

import w.Wession;
import w.buf.RefBuf;

public final class VExecutorSessionHandler implements WeaveSessionHandler {

    protected final VExecutor executor;
    protected final WeaveSessionHandler sessionHandler;
    protected final WeaveErrorHandler errorHandler;

    public VExecutorSessionHandler(VExecutor executor, WeaveSessionHandler sessionHandler, WeaveErrorHandler errorHandler) {
        this.executor = executor;
        this.sessionHandler = sessionHandler;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onOpen(final Wession session, final boolean isReConn) {
        // All four queued events of one session pass the same hash key; what the executor does
        // with that key is decided by the VExecutor implementation.
        executor.execute(session.hash(), new Runnable() {
            @Override
            public void run() {
                try {
                    sessionHandler.onOpen(session, isReConn);
                } catch (Throwable e) {
                    errorHandler.onSysError(session, e);
                }
            }
        });
    }

    @Override
    public void onTextMsg(final Wession session, final String msg) {
        executor.execute(session.hash(), new Runnable() {
            @Override
            public void run() {
                try {
                    sessionHandler.onTextMsg(session, msg);
                } catch (Throwable e) {
                    errorHandler.onSysError(session, e);
                }
            }
        });
    }

    @Override
    public void onBinaryMsg(final Wession session, RefBuf buf) {
        // The buffer is retained before queuing because the task runs after this method returns,
        // and the caller may drop its own reference by then; the task holds this extra reference
        // until it finishes.
        buf.retain();
        executor.execute(session.hash(), new Runnable() {
            @Override
            public void run() {
                try {
                    sessionHandler.onBinaryMsg(session, buf);
                } catch (Throwable e) {
                    errorHandler.onSysError(session, e);
                }
                finally {
                    // The release sits in finally, so the reference taken above is dropped whether
                    // the delegate returns or throws; the delegate must not use the buffer after
                    // it returns unless it retains the buffer itself.
                    buf.release();
                }
            }
        });
    }

    @Override
    public void onDisconn(final Wession session, final boolean isClose) {
        executor.execute(session.hash(), new Runnable() {
            @Override
            public void run() {
                try {
                    sessionHandler.onDisconn(session, isClose);
                } catch (Throwable e) {
                    errorHandler.onSysError(session, e);
                }
            }
        });
    }

    /**
     * Unlike the queued events, this runs at once on the caller's thread, so it can run before
     * events of the same session that are still waiting in the executor.
     */
    @Override
    public void onPingPongTimeout(Wession session) {
        try {
            sessionHandler.onPingPongTimeout(session);
        } catch (Throwable e) {
            errorHandler.onSysError(session, e);
        }
    }

    @Override
    public void onDestory(Wession session) {
        try {
            sessionHandler.onDestory(session);
        } catch (Throwable e) {
            errorHandler.onSysError(session, e);
        }
    }
}
