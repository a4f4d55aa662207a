/*
 * Wraps one connection medium together with its auth info, and passes sending, timing and address
 * calls on to that medium. It keeps two local flags. isClosed is set by the close calls and makes
 * isOpen report false. isDestory lets the medium be torn down at most once. The session id and
 * hash both come from the auth info, so two sessions with equal auth ids collide in the owning
 * set's map.
 */
package w;

import java.net.InetSocketAddress;

import w.buf.RefBuf;
import w.medium.WeaveBufAllocator;
import w.medium.WeaveMedium;
import w.unit.WeaveAuthInfo;

/**
 * Instances are built with a set and a medium; the set decides through addSession whether the
 * session is kept.
 */
class DefWession implements Wession {
    protected final WeaveMedium medium;
    protected final WeaveAuthInfo authInfo;
    protected final DefWessionSet sessionSet;
    protected final WeaveBufAllocator allocator;
    /**
     * Lazily built by toString and then reused.
     */
    protected String name;

    protected boolean isDestory;
    protected boolean isClosed;

    DefWession(WeaveBufAllocator allocator, DefWessionSet sessionSet,
               WeaveAuthInfo authInfo, WeaveMedium medium) {
        this.sessionSet = sessionSet;
        this.authInfo = authInfo;
        this.medium = medium;
        this.isClosed = false;
        this.isDestory = false;
        this.allocator = allocator;
    }

    @Override
    public boolean isInputTimeout(long deadline) {
        return medium.isInputTimeout(deadline);
    }


    /**
     * Checks the flag once without the lock, then again under it, so that concurrent callers
     * cannot both reach medium.destory.
     */
    @Override
    public void destory() {
        if (isDestory) {
            return;
        }
        synchronized (this) {
            if (isDestory) {
                return;
            }
            isDestory = true;
        }
        // Runs outside the lock, so a slow medium shutdown does not block other threads that
        // synchronize on this session.
        medium.destory();
    }

    /**
     * Reports true both before and after any close call, until destory runs.
     */
    public boolean isInit() {
        return !isDestory;
    }

    public boolean isDestory() {
        return isDestory;
    }

    @Override
    public int hash() {
        return authInfo.hash();
    }

    /**
     * Only takes effect if the collector finalizes this object; the guard in destory makes it
     * harmless after an explicit destroy.
     */
    @Override
    protected void finalize() throws Throwable {
        destory();
    }

    @Override
    public Object sessionId() {
        return authInfo.id();
    }

    @Override
    public WeaveAuthInfo info() {
        return authInfo;
    }

    public void setLastPingTime(long nowTime) {
        medium.setLastPingTime(nowTime);
    }

    @Override
    public final long lastInputTime() {
        return medium.lastInputTime();
    }

    @Override
    public final long lastOutputTime() {
        return medium.lastOutputTime();
    }

    @Override
    public long lastPingTime() {
        return medium.lastPingTime();
    }

    /**
     * A local sendClose makes this false at once, even if the medium itself still reports being
     * open.
     */
    @Override
    public boolean isOpen() {
        if (isClosed) {
            return false;
        }
        return medium.isOpen();
    }

    @Override
    public boolean isConnector() {
        return medium.isConnector();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public DefWessionSet sessionSet() {
        return sessionSet;
    }

    @Override
    public InetSocketAddress remoteAddress() {
        return medium.remoteAddress();
    }

    @Override
    public InetSocketAddress localAddress() {
        return medium.localAddress();
    }

    /**
     * The remote address is read only on the first call, so the cached text keeps the first host
     * and port seen.
     */
    @Override
    public String toString() {
        if (name == null) {
            InetSocketAddress socketAddress = medium.remoteAddress();
            name = "[" + medium.mediumName() + ":" + authInfo.id() + ",addr:" +
                    socketAddress.getAddress().getHostAddress() + ",port:" +
                    socketAddress.getPort() + "]";
        }
        return name;
    }


    @Override
    public RefBuf allocate(int count) {
        return allocator.allocate(count);
    }

    /**
     * An empty argument list returns true without calling the medium.
     */
    @Override
    public boolean sendBinaryBufs(Object... bufs) {
        if (bufs.length == 0) {
            return true;
        }
        return medium.sendBinary(bufs);
    }

    @Override
    public boolean sendBinary(Object obj) {
        return medium.sendBinary(obj);
    }

    @Override
    public boolean sendPing() {
        return medium.sendPing();
    }

    @Override
    public boolean sendPong() {
        return medium.sendPong();
    }

    @Override
    public boolean sendText(String string) {
        return medium.sendText(string);
    }

    /**
     * The flag is set before the medium call, so isOpen turns false even if sending the close
     * fails.
     */
    @Override
    public boolean sendClose() {
        isClosed = true;
        return medium.sendClose(false);
    }

    /**
     * If a close was already sent, the session is destroyed directly. Otherwise the flag is set
     * and the medium is asked to close with true, where plain sendClose passes false.
     */
    @Override
    public void sendCloseAndDestory() {
        if (isClosed) {
            destory();
        } else {
            isClosed = true;
            medium.sendClose(true);
        }
    }

    @Override
    public boolean sendPing(Object obj) {
        return medium.sendPing(obj);
    }

    @Override
    public boolean sendPong(Object data) {
        return medium.sendPong(data);
    }


}
