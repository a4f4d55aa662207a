/*
 * Mutable result holder with a status code, message, payload and exception, all public fields.
 * Every setter returns this, so calls can be chained.
 */
package w.unit;

public class HR<T> {

	public int status   = 0    ;
	public String   msg    ;
	public T obj    = null ;
	public Exception e      = null ;

	public HR() {}
	public HR(int status) { this.status = status; }
	public HR(T data) { this.obj = data; }

	/**
	 * Overwrites all four fields, clearing any of them passed as null.
	 */
	public HR<T> set(int status, String msg, T obj, Exception e) {
		this.status = status;
		this.msg    = msg   ;
		this.obj    = obj   ;
		this.e      = e     ;
		return this;
	}
	/**
	 * Leaves e unchanged, so an earlier exception survives a later success.
	 */
	public HR<T> setHr(int status, T obj, String msg) {
		this.status = status;
		this.msg    = msg   ;
		this.obj    = obj   ;
		return this;
	}
	/**
	 * Leaves obj unchanged, so a payload set earlier stays visible after a failure.
	 */
	public HR<T> setFailure(int status, String msg, Exception e) {
		this.status = status;
		this.msg    = msg   ;
		this.e      = e     ;
		return this;
	}

	public HR(int status, T obj) {
		this.status = status;
		this.obj    = obj   ;
	}

	public final HR<T> setStatus(int status) {
		this.status = status;
		return this;
	}

	public final HR<T> setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public final HR<T> setObj(T obj) {
		this.obj = obj;
		return this;
	}

	public final HR<T> setE(Exception e) {
		this.e = e;
		return this;
	}
}
