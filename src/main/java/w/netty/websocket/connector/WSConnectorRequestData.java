/*
 * Holds what one outgoing connection needs until its promise is settled, and builds the version 13
 * client handshaker from the request's URL, headers and cookie.
 */
package w.netty.websocket.connector;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.net.URISyntaxException;

import w.Wession;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveException;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

final class WSConnectorRequestData {
	final byte setName;
	final WeaveRequest request;
	final WeaveAuthInfo targetInfo;
	final WebSocketClientHandshaker handshaker;
	final WeavePromise<Wession> promise;
	WSConnectorRequestData(byte setName, WeaveRequest request, WeaveAuthInfo targetInfo, WeavePromise<Wession> promise) {
		this.promise = promise;
		this.setName = setName;
		this.request = request;
		this.targetInfo = targetInfo;
		URI uri;
		try {
			uri = new URI(request.buildUrl());
		} catch (URISyntaxException e) {
			// An unparsable URL fails construction, so no initializer is created for the request.
			throw new WeaveException(e);
		}
		DefaultHttpHeaders headers = new DefaultHttpHeaders();
		for(String key : request.getHeaderKeys()) {
			headers.set(key, request.getHeader(key));
		}
		String cookie = request.buildCookie();
		// The cookie is set after the copied headers, so it replaces any Cookie header the request
		// already carried.
		if(cookie != null) {
			headers.set(HttpHeaders.Names.COOKIE, cookie);
		}
		// No subprotocol is requested and extensions are not allowed; the handshaker sends its
		// request when the channel becomes active and checks the 101 response in finishHandshake.
		this.handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, headers);
	}
}
