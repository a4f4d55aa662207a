/*
 * Pairs a uri string with a parameter map that starts empty and is filled by callers.
 */
package w.unit;

import v.common.util.LinkedQueueMap;

/**
 * Uri参数信息
 */
public class UriInfo {

	public final String uri;
	public final LinkedQueueMap<String, String> params;

	public UriInfo(String uri) {
		this.uri = uri;
		params = new LinkedQueueMap<>();
	}

	@Override
	public String toString() {
		return "[uri="+uri+", params="+params+"]";
	}
}
