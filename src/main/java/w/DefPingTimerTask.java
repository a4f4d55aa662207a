/*
 * Periodic timer task that sweeps one session set. Each run reads the set's handlers and its ping
 * timeout and period. It drops sessions already destroyed, times out and destroys sessions whose
 * input has gone quiet, and sends pings to the rest. All cutoffs are computed once per run from a
 * single DateHelper.curTime() reading, so every session in a sweep is judged against the same
 * instant.
 */
package w;

import java.util.Iterator;
import java.util.TimerTask;

import v.Destoryable;
import v.common.helper.DateHelper;

import w.handler.WeaveErrorHandler;
import w.handler.WeavePingPongHandler;
import w.handler.WeaveSessionHandler;

class DefPingTimerTask extends TimerTask implements Destoryable{
	
	protected final DefWessionSet wessionSet;
	protected final WeaveErrorHandler errorHandler;
	
	public DefPingTimerTask(DefWessionSet wessionSet, WeaveErrorHandler errorHandler){
		this.errorHandler = errorHandler;
		this.wessionSet = wessionSet;
	}
	
	@Override
	public void destory(){
		if (!cancel()) {
			return;
		}
	}

	@Override
	public void run(){
		try{
			this.run0();
		}finally{
		}
	}
	
	private void run0(){
		final WeaveSessionHandler sessionHandler = this.wessionSet.sessionHandler;
		final WeavePingPongHandler pingPongHandler = this.wessionSet.pingPongHandler;
		final int pingTimeout = this.wessionSet.pingTimeout;
		final int pingPeriod = this.wessionSet.pingPeriod;
		
		final long curTime = DateHelper.curTime();
		final long pingTimeoutTime = curTime - pingTimeout;
		final long pingPeriodTime = curTime - pingPeriod;
		// Example: curTime 100000 and pingTimeout 30000 give pingTimeoutTime 70000 and
		// lastPingLimitTime 72000. A connector whose last input is 75000 is skipped, because it
		// has heard from its peer recently enough.
		final long lastPingLimitTime = pingTimeoutTime + 2000L;
	
		DefWession wession;
		for(final Iterator<DefWession> it = this.wessionSet.sessions.iterator(); it.hasNext();){
			wession = it.next();
			if (wession.isDestory() ) {
				it.remove();
			}else{
				try{
					// it is receive ping-pong timeout
					if(pingTimeout > 0 && wession.lastInputTime() < pingTimeoutTime && wession.isInputTimeout(pingTimeoutTime)){
						// The session leaves the set before the handler runs. The finally block
						// still destroys it if onPingPongTimeout throws.
						it.remove();
						if (wession.isDestory() ) {
						} else {
							try{
								sessionHandler.onPingPongTimeout(wession);
							}finally{
								wession.destory();
							}
						}
					}else{
						// No ping is sent when pingPeriod is 0 or less. A connector is also
						// skipped if the timeout is disabled or its input is recent.
						if((wession.isConnector() && (pingTimeout < 1 || wession.lastInputTime() > lastPingLimitTime)) || pingPeriod <= 0) {
						}else if(pingPongHandler.ping(wession, pingPeriodTime)) {
							// The last ping time is recorded only when the handler reports that it
							// sent a ping.
							wession.setLastPingTime(curTime);
						}
					}
				}catch(final Throwable e){
					// A failure is reported against that one session, and the sweep continues with
					// the next.
					this.errorHandler.onSysError(wession, e);
				}finally{
				}
			}
		}
	}

}
