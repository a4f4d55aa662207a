package w.unit;

import v.common.unit.promise.VAbsPromise;

public class WeavePromise<T> extends VAbsPromise<WeavePromise<T>> {


	/** 状态 等待 */
	protected static final byte WAIT = 0;
	/** 状态 成功 */
	protected static final byte SUCC = 1;
	/** 状态 失败 */
	protected static final byte FAIL = 2;

	/** 判断类型的状态 */
	protected volatile byte status = WAIT;

	/** 执行的结果, 成功时为 200 */
	protected int respCode;
	/** 执行成功时返回的数据 */
	protected T       hr;

	protected CallbackNode head, tail;

	public boolean isFinish() {
		return status > WAIT;
	}

	public boolean isSucc() {
		return status == SUCC;
	}

	public T hr() {
		return this.hr;
	}


	public void succ(T obj) {
		finish(SUCC, 200, obj);
	}


	public void fail(int respCode) {
		finish(FAIL, respCode, null);
	}


	/**
	 * Double-checked: the unlocked read skips the lock once finished. Only the first succ or fail
	 * takes effect, and later calls are ignored.
	 */
	private void finish(byte s, int respCode, T hr) {
		if (this.isFinish()) {
			return;
		}
		synchronized (this) {
			if (this.isFinish()) {
				return;
			}
			// The result is set before the volatile status, so a reader that sees the status sees it.
			this.hr = hr;
			this.respCode = respCode;
			this.status = s;
			_notifyAll();
		}

		// Runs outside the lock, after waiters have been woken.
		callback();
	}

	public int respCode() {
		return this.respCode;
	}
}
