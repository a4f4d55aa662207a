/*
 * Identifies an authorization entry by an object id and an int hash.
 */
package w.unit;

/**
 * 授权信息标识
 */
public interface WeaveAuthInfo {
	Object id();
	int hash();
}
