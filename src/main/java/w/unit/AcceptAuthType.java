package w.unit;

/**
 * Authorization state of a connection, from rejected through authorized.
 */
public enum AcceptAuthType{
	/** 连接被拒 */
	REJECT,
	/** 正在授权 */
	ACCEPTING_AUTH,
	/** 已经授权 */
	ACCEPTED_AUTH,
	/** 未接收 */
	NOT_ACCEPT;
}
