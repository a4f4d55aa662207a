package w.unit;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.common.helper.ParseUtil;
import v.common.unit.VURI;
import v.common.util.LinkedQueueMap;

import w.util.WeaveUtil;

public class WeaveRequest {

	/**
	 * Returned by getHeaderKeys and getCookieKeys when their map was never created, and shared by
	 * all instances.
	 */
	private static final List<String> EMTRY_KEYS = new LinkedList<>();

	private String protocol    ;
	private boolean ssl             ;
	private String host            ;
	private int port            ;
	private String uri             ;
	private Map<String, String> params  ;
	private Map<String, String> headers ;
	private Map<String, String> cookies ;

	/**
	 * Matches only the exact lowercase strings "wss" and "https", so "WSS" or "http" give false.
	 */
	private static final boolean isSslProtocol(String protocol) {
		if (protocol == null) { return false; }
		if ("wss".equals(protocol)) { return true; }
		if ("https".equals(protocol)) { return true; }
		return false;
	}

	/**
	 * Splits the URL with VURI. WeaveUtil.getUriInfo then separates the path from its parameters,
	 * so params starts with the parsed parameters instead of null.
	 */
	public WeaveRequest(String url) {
		VURI vuri = new VURI(url);
		this.protocol = vuri.getScheme();
		this.ssl      = isSslProtocol(protocol);
		this.host     = vuri.getHost();
		this.port     = vuri.getPort();
		UriInfo info  = WeaveUtil.getUriInfo(vuri.getPath());
		this.uri      = info.uri;
		this.params   = info.params;
	}
	/**
	 * Ends in the five-argument constructor with every field null, false or -1, so all getters
	 * fall back to their defaults.
	 */
	public WeaveRequest() { this(null, -1); }
	public WeaveRequest(String host, String uri) {
		this(host, -1, uri);
	}
	public WeaveRequest(String host, int port) {
		this(host, port, null);
	}
	public WeaveRequest(String host, int port, String uri) {
		this(null, false, host, port, uri);
	}
	public WeaveRequest(String protocol, String host, int port, String uri) {
		this(protocol, isSslProtocol(protocol), host, port, uri);
	}
	/**
	 * Stores ssl as given, even if it disagrees with what isSslProtocol would give for the
	 * protocol.
	 */
	public WeaveRequest(String protocol, boolean ssl, String host, int port, String uri) {
		this.protocol = protocol;
		this.ssl      = ssl     ;
		this.host     = host    ;
		this.port     = port    ;
		this.uri      = uri     ;
	}

	public final String buildUrl() {
		if (host == null) { throw new NullPointerException("host is null."); }
		StringBuilder sb = new StringBuilder(128);
		sb.append(getProtocol()).append("://");

		sb.append(getHost());
		int port = getPort();
		if (port != 80) { sb.append(':').append(port); }
		sb.append(getUri());
		String value;
		if (params != null && params.size() > 0) {
			sb.append('?');
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				value = entry.getValue();
				sb.append(key).append('=');
				// A null or empty value leaves just "key=". Params {x="a b", y=""} give
				// "?x=a+b&y=" after the trailing '&' is dropped.
				if (value != null && value.length() > 0) {
					sb.append(URLEncoder.encode(value));
				}
				sb.append('&');
			}
			// drop the trailing '&'
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	public final String buildCookie() {
		// A null return means there are no cookies, not an empty header.
		if (cookies == null || cookies.isEmpty()) { return null; }
		StringBuilder sb = new StringBuilder(128);
		String value;
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			String key = entry.getKey();
			value = entry.getValue();
			sb.append("; ").append(key).append('=').append(value);
		}
		// Each pair is prefixed with "; ", so the first two characters are removed. {a=1, b=2}
		// gives "a=1; b=2". Null values cannot appear because the setters remove those keys.
		return sb.toString().substring(2);
	}

	public final String getProtocol() {
		if (protocol == null || protocol.isEmpty()) {
			return "ws";
		}
		return protocol;
	}
	public final void setProtocol(String protocol) {
		setProtocol(protocol, isSslProtocol(protocol));
	}
	public final void setProtocol(String protocol, boolean ssl) {
		this.protocol = protocol;
		this.ssl      = ssl     ;
	}

	public final boolean isSsl() {
		return ssl;
	}

	public final String getHost() {
		if (host == null || host.isEmpty()) {
			return "127.0.0.1";
		}
		return host;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final int getPort() {
		// Zero and negative ports both map to 80.
		return port > 0 ? port : 80;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		if (uri == null || uri.isEmpty()) {
			return "/";
		}
		return uri;
	}

	public String getParam(String key) {
		if (params == null) { return null; }
		return params.get(key);
	}

	/**
	 * ParseUtil converts the string value. The def argument is passed along with it, including
	 * when the key is absent.
	 */
	public <T> T getParam(String key, Class<T> clas, T def) {
		return ParseUtil.parse(getParam(key), clas, def);
	}

	/**
	 * Storing val.toString() means any object can be given. Null removes the key instead of
	 * storing it.
	 */
	public WeaveRequest setParam(String key, Object val) {
		if (params == null) { params = new LinkedQueueMap<>(); }
		if (val == null) { params.remove(key); }
		else { params.put(key, val.toString()); }
		return this;
	}

	/**
	 * Merges into the existing map. A null value in the argument removes that key, and other
	 * existing keys stay.
	 */
	public WeaveRequest setParam(Map<String, String> params) {
		if (params == null) { return this; }
		if (this.params == null) { this.params = new LinkedQueueMap<>(); }
		String key, val;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			key = entry.getKey();
			val = entry.getValue();
			if (val == null) { this.params.remove(key); }
			else { this.params.put(key, val); }
		}
		return this;
	}

	public String getHeader(String key) {
		if (headers == null) { return null; }
		return headers.get(key);
	}
	public WeaveRequest setHeader(String key, String val) {
		if (headers == null) { headers = new LinkedQueueMap<>(); }
		if (val == null) { headers.remove(key); }
		else { headers.put(key, val); }
		return this;
	}
	public WeaveRequest setHeader(Map<String, String> headers) {
		if (headers == null) { return this; }
		if (this.headers == null) { this.headers = new LinkedQueueMap<>(); }
		String key, val;
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			key = entry.getKey();
			val = entry.getValue();
			if (val == null) { this.headers.remove(key); }
			else { this.headers.put(key, val); }
		}
		return this;
	}

	public String getCookie(String key) {
		if (cookies == null) { return null; }
		return cookies.get(key);
	}
	public WeaveRequest setCookie(String key, String val) {
		if (cookies == null) { cookies = new LinkedQueueMap<>(); }
		if (val == null) { cookies.remove(key); }
		else { cookies.put(key, val); }
		return this;
	}
	public WeaveRequest setCookie(Map<String, String> cookies) {
		if (cookies == null) { return this; }
		if (this.cookies == null) { this.cookies = new LinkedQueueMap<>(); }
		String key, val;
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			key = entry.getKey();
			val = entry.getValue();
			if (val == null) { this.cookies.remove(key); }
			else { this.cookies.put(key, val); }
		}
		return this;
	}

	/**
	 * Returns null when no parameter was ever set, unlike getHeaderKeys and getCookieKeys, which
	 * return an empty list.
	 */
	public Collection<String> getParamKeys() {
		if (params == null) { return null; }
		return params.keySet();
	}

	public Collection<String> getHeaderKeys() {
		if (headers == null) { return EMTRY_KEYS; }
		return headers.keySet();
	}

	public Collection<String> getCookieKeys() {
		if (cookies == null) { return EMTRY_KEYS; }
		return cookies.keySet();
	}

	@Override
	public String toString() {
		// Prints the stored fields, so unset values appear as null or -1, not as the defaults
		// buildUrl would use.
		return new StringBuilder(128)
				.append("{host=").append(host)
				.append(", port=").append(port)
				.append(", uri=").append(uri)
				.append(", params=").append(params)
				.append(", headers=").append(headers)
				.append(", cookies=").append(cookies)
				.append('}')
				.toString();
	}
}
