package w;

import java.net.InetSocketAddress;

import w.buf.RefBuf;
import w.medium.WeaveBufAllocator;
import w.medium.WeaveMedium;
import w.unit.WeaveAuthInfo;

class DefTempWession implements Wession{
	
	protected final WeaveMedium medium;
	protected final WeaveBufAllocator allocator;
	
	protected String name;
	
	DefTempWession(WeaveBufAllocator allocator, WeaveMedium connMedium){
		this.medium = connMedium;
		this.allocator = allocator;
	}

	@Override
	public boolean isInputTimeout(long deadline){
		return this.medium.isInputTimeout(deadline);
	}
	
	@Override
	public void destory(){}
	
	public boolean isInit(){return false;}
	
	public boolean isDestory(){return false;}
	
	@Override
	public int hash(){return 0;}
	
	@Override
	protected void finalize() throws Throwable{
		this.destory();
	}

	@Override
	public Object sessionId() {
		return null;
	}

	@Override
	public WeaveAuthInfo info() {
		return null;
	}
	
	public void setLastPingTime(long time){
		this.medium.setLastPingTime(time);
	}
	
	@Override
	public final long lastInputTime() {
		return this.medium.lastInputTime();
	}
	
	@Override
	public final long lastOutputTime() {
		return this.medium.lastOutputTime();
	}
	
	@Override
	public long lastPingTime(){
		return this.medium.lastPingTime();
	}
	
	@Override
	public boolean isOpen() {
		return this.medium.isOpen();
	}
	
	@Override
	public boolean isConnector(){
		return this.medium.isConnector();
	}
	
	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public DefWessionSet sessionSet() {
		return null;
	}

	@Override
	public InetSocketAddress remoteAddress() {
		return this.medium.remoteAddress();
	}
	
	@Override
	public InetSocketAddress localAddress() {
		return this.medium.localAddress();
	}
	
	@Override
	public String toString(){
		String name = this.name;
		if(name == null){
			final InetSocketAddress a = this.medium.remoteAddress();
			this.name = name =  "[" + this.medium.mediumName() + ",addr:" + a.getAddress().getHostAddress() + ",port:" + a.getPort() + "]";
		}
		return name;
	}

	@Override
	public RefBuf allocate(int capacity) {
		return this.allocator.allocate(capacity);
	}

	@Override
	public boolean sendBinaryBufs(Object... datas){
		// With no arguments the call succeeds at once and the medium is never called.
		if(datas.length == 0) {
			return true;
		}
		return this.medium.sendBinary(datas);
	}

	@Override
	public boolean sendBinary(Object data) {
		return this.medium.sendBinary(data);
	}

	@Deprecated
	@Override
	public boolean sendPing() {
		return false;
	}

	@Deprecated
	@Override
	public boolean sendPong() {
		return false;
	}
	
	@Override
	public boolean sendText(String str) {
		return this.medium.sendText(str);
	}

	@Deprecated
	@Override
	public boolean sendClose() {
		return false;
	}
	
	@Deprecated
	@Override
	public void sendCloseAndDestory(){}

	@Deprecated
	@Override
	public boolean sendPing(Object data) {
		return false;
	}

	@Deprecated
	@Override
	public boolean sendPong(Object data) {
		return false;
	}

}
