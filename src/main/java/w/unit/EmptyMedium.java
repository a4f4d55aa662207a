/*
 * Collects outgoing messages in memory instead of sending them. sendText and the sendBinary
 * overloads append their argument to one list in call order and return false. Ping, pong and close
 * calls record nothing and also return false. The medium always reports itself open, not a
 * connector and never timed out, with all activity times at zero. Callers inspect the result
 * through getMsgs or isEmptyMsgs.
 */
package w.unit;

import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;

import w.medium.WeaveMedium;

public final class EmptyMedium implements WeaveMedium{
	
	/**
	 * Holds text, single binary objects and arrays side by side, so readers must check each
	 * element's type. An array from sendBinary(Object[]) is stored as one element, not spread out.
	 */
	private final List<Object> msgs ;

	private final InetSocketAddress remoteAddress;
	private final InetSocketAddress localAddress;
	
	/**
	 * Both addresses are stored as given and returned unchanged by remoteAddress and localAddress;
	 * null is not checked.
	 */
	public EmptyMedium(InetSocketAddress remoteAddress, InetSocketAddress localAddress) {
		this.remoteAddress = remoteAddress;
		this.localAddress = localAddress;
		msgs = new LinkedList<>();
	}

	public List<Object> getMsgs() {
		return msgs;
	}
	public boolean isEmptyMsgs() {
		return msgs.isEmpty();
	}

	@Override
	public String mediumName() {
		return "empty-medium";
	}

	@Override
	public final void destory() {
	}
	@Override
	public final boolean isOpen() {
		return true;
	}
	@Override
	public final InetSocketAddress remoteAddress() {
		return remoteAddress;
	}
	@Override
	public final InetSocketAddress localAddress() {
		return localAddress;
	}
	
	@Override
	public boolean isConnector() {return false;}
	
	@Override
	public long lastPingTime() {return 0;}
	@Override
	public long lastInputTime() {return 0;}
	@Override
	public long lastOutputTime() {return 0;}
	
	@Override
	public boolean isInputTimeout(long deadline) {return false;}

	@Override
	public void setLastPingTime(long lastPingTime) {}
	
	@Override
	public boolean sendPing() {return false;}
	@Override
	public boolean sendPong() {return false;}
	@Override
	public boolean sendPing(Object pingData) {return false;}
	@Override
	public boolean sendPong(Object pongData) {return false;}
	
	@Override
	public boolean sendClose(boolean closeAfter) {return false;}
	
	/**
	 * The text is kept even though false is returned, so the return value does not show whether
	 * anything was recorded.
	 */
	@Override
	public boolean sendText(String text) {msgs.add(text); return false;}
	@Override
	public boolean sendBinary(Object bin) {msgs.add(bin); return false;}
	@Override
	public boolean sendBinary(Object[] bins) {msgs.add(bins); return false;}
}
