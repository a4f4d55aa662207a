/*
 * Owns the session sets and serves as the medium handler that the acceptor and connector call back
 * into. Sets sit in a 128-slot array indexed by their byte name. An incoming connection passes
 * through three steps in turn. onAccept picks a set. onAuth runs that set's auth handler against a
 * temporary session. onConn wraps the medium in a DefWession and adds it to the set. Message and
 * lifecycle callbacks are routed to the session's own set handlers, and any throwable goes to the
 * shared error handler. open and destory are fenced by VStatusObject state transitions.
 */
package w;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Timer;

import v.common.unit.VStatusObject;

import w.buf.RefBuf;
import w.handler.WeaveErrorHandler;
import w.handler.WeaveMediumHandler;
import w.medium.WeaveAcceptor;
import w.medium.WeaveBufAllocator;
import w.medium.WeaveConnector;
import w.medium.WeaveMedium;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveException;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

class DefWeaveFramework extends VStatusObject implements WeaveFramework,WeaveMediumHandler{
	
	protected final WeaveAcceptor acceptor;
	protected final WeaveConnector connector;
	
	protected final WeaveErrorHandler errorHandler;
	protected final DefWessionSet[] setMap;

	protected Timer timer;
	protected List<InetSocketAddress> bindAddresses;
	
	DefWeaveFramework(WeaveAcceptor acceptor, WeaveConnector connector, WeaveErrorHandler errorHandler, Collection<DefWessionSet> setMap) {
		this.acceptor = acceptor;
		this.connector = connector;
		this.errorHandler = errorHandler;
		// Set names must fall in 0 to 127 to index this array. A later set with the same name
		// overwrites the earlier one.
		this.setMap = new DefWessionSet[128];
		
		for(DefWessionSet set : setMap){
			this.setMap[set.name] = set;
		}
	}

	void open(List<InetSocketAddress> bindAddresses){
		// Opening goes ahead only if initing accepts the transition. The finally block calls
		// inited even when opening throws.
		if (!this.initing(this)) {
			return;
		}
		try{
			if(this.timer == null){
				// Timer(true) runs on a daemon thread, so it does not keep the JVM alive.
				this.timer = new Timer(true);
			}else{
				this.timer = null;
			}
			this.bindAddresses = bindAddresses;
			// The acceptor gets the bind addresses and this object as its callback. The connector
			// is opened next, and the sets are initialised only after both.
			if(this.acceptor != null) {
				this.acceptor.open(bindAddresses, this);
			}
			if(this.connector != null) {
				this.connector.open(this);
			}
			for(DefWessionSet set : this.setMap){
				if(set != null){
					set.init(this.errorHandler);
				}
			}
		}finally{
			this.inited(this);
		}
	}

	@Override
	public void destory() {
		// Teardown order is sets first, then acceptor, then connector, then timer. destoryed runs
		// even if one of these throws.
		if (!this.forceDestorying(this)) {
			return;
		}
		try{
			for(DefWessionSet set : this.setMap){
				if(set != null){
					set.destory();
				}
			}
			if(this.acceptor != null) {
				this.acceptor.destory();
			}
			if(this.connector != null) {
				this.connector.destory();
			}
			if(this.timer != null) {
				this.timer.cancel();
			}
		}finally{
			this.destoryed(this);
		}
	}
	
	@Override
	public HR<AcceptAuthType> onAccept(InetSocketAddress localAddress, InetSocketAddress remoteAddress, WeaveRequest request){
		// Sets are checked in ascending name order, and the first answer that is neither null nor
		// NOT_ACCEPT decides. Example: set 1 returns NOT_ACCEPT and set 3 returns some other type,
		// so the result carries name 3 and that type. REJECT is returned without a set name.
		for(final DefWessionSet set : this.setMap){
			if(set != null){
				final AcceptAuthType authType = set.isAccept(localAddress, remoteAddress, request);
				if (authType != null && authType != AcceptAuthType.NOT_ACCEPT) {
					if(authType == AcceptAuthType.REJECT){
						return new HR<>(AcceptAuthType.REJECT);
					}else{
						return new HR<>(set.getName(), authType);
					}
				}
			}
		}
		return new HR<>(AcceptAuthType.NOT_ACCEPT);
	}
	
	@Override
	public HR<WeaveAuthInfo> onAuth(byte name, WeaveMedium connMedium, WeaveRequest request){
		final DefWessionSet set = this.setMap[name];
		// The temporary session always allocates from the acceptor.
		final DefTempWession temp = new DefTempWession(this.acceptor, connMedium);
		
		final HR<WeaveAuthInfo> hr = set.getAuthHandler().onAcceptAuth(temp, request);
		if (hr == null) {
			// A null answer from the auth handler is turned into a result built with 401.
			return new HR<>(401); 
		}else {
			return hr;
		}
	}
	
	@Override
	public HR<Wession> onConn(byte name, WeaveMedium connMedium, WeaveRequest request, WeaveAuthInfo info){
		final DefWessionSet set = this.setMap[name];
		// The allocator follows the direction of the medium: outgoing media use the connector's
		// buffers, and incoming media use the acceptor's.
		final WeaveBufAllocator allocator = connMedium.isConnector() ? this.connector:this.acceptor;
		return set.addSession(new DefWession(allocator, set, info, connMedium));
	}

	@Override
	public void onOpen(Wession wession, boolean isFirst){
		try{
			// Throwables from the session handler are caught here, so they do not escape into the
			// medium that made the callback.
			wession.sessionSet().getSessionHandler().onOpen(wession, isFirst);
		}catch(final Throwable e){
			this.onError(wession, e);
		}finally{
		}
	}

	@Override
	public void onTextMsg(Wession wession, String msg) {
		try{
			wession.sessionSet().getSessionHandler().onTextMsg(wession, msg);
		}catch(final Throwable e){
			this.onError(wession, e);
		}finally{
		}
	}

	@Override
	public void onBinaryMsg(Wession wession, RefBuf msg) {
		try{
			wession.sessionSet().getSessionHandler().onBinaryMsg(wession, msg);
		}catch(final Throwable e){
			this.onError(wession, e);
		}finally{
		}
	}

	@Override
	public void onPingMsg(Wession wession, RefBuf msg) {
		try{
			wession.sessionSet().getPingPongHandler().onPing(wession, msg);
		}catch(final Throwable e){
			this.onError(wession, e);
		}finally{
		}
	}

	@Override
	public void onPongMsg(Wession wession, RefBuf msg) {
		try{
			wession.sessionSet().getPingPongHandler().onPong(wession, msg);
		}catch(final Throwable e){
			this.onError(wession, e);
		}finally{
		}
	}

	@Override
	public void onCloseMsg(Wession wession) {
		try{
			// A close message is answered by closing and destroying the session.
			wession.sendCloseAndDestory();
		}catch(final Throwable exception){
			this.onError(wession, exception);
		}
	}

	@Override
	public void onDestory(Wession wession){
		// The cast requires every session passed here to be a DefWession.
		final DefWessionSet set = ((DefWession)wession).sessionSet();
		// The medium is gone, so the session is marked destroyed and the ping task drops it.
		wession.destory();
		try{
			// onDisconn fires only when this call actually removed the session, while onDestory
			// fires every time.
			if(set.removeSession(wession)){
				set.getSessionHandler().onDisconn(wession, wession.isClosed());
			}
			set.getSessionHandler().onDestory(wession);
		}catch(final Throwable exception){
			this.onError(wession, exception);
		}finally{
		}
	}

	@Override
	public void onError(Wession wession, Throwable exception){
		try{
			this.errorHandler.onSysError(wession, exception);
		}finally{
		}
	}
	
	@Override
	public WeavePromise<Wession> conn(byte name, WeaveRequest request, WeaveAuthInfo authInfo) {
		// An unknown name fails at once. Otherwise the connector receives the promise and the
		// caller waits on it for the session.
		if(this.setMap[name] == null){
			throw new WeaveException("can not find this session set." + name);
		}
		final WeavePromise<Wession> promise = new WeavePromise<>();
		this.connector.conn(name, request, authInfo, promise);
		return promise;
	}

	@Override
	public WessionSet getSessionSet(byte name) {
		return this.setMap[name];
	}

	@Override
	public List<InetSocketAddress> getBindAddresses() {
		return this.bindAddresses;
	}

	@Override
	public WeaveErrorHandler getErrorHandler() {
		return this.errorHandler;
	}

	@Override
	public RefBuf allocate(int capacity) {
		// The acceptor's allocator is preferred, and the connector's is used only when there is no
		// acceptor.
		if(this.acceptor != null) {
			return this.acceptor.allocate(capacity);
		}else{
			return this.connector.allocate(capacity);
		}
	}

}
