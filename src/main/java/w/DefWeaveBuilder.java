/*
 * Collects the settings for a framework: an error handler, a bind host, a set of bind ports, an
 * acceptor, a connector, and a map of session sets keyed by name byte. createSetConfig hands that
 * map to each config it creates. buildAndOpen pairs every port with the host to make an address,
 * builds a DefWeaveFramework from the settings and the map's sets, and opens it before returning
 * it.
 */
package w;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import w.handler.WeaveErrorHandler;
import w.medium.WeaveAcceptor;
import w.medium.WeaveConnector;

public class DefWeaveBuilder implements WeaveBuilder{
	
	public static final WeaveBuilder create(){
		return new DefWeaveBuilder();
	}
	
	/**
	 * The same map instance is passed to every DefWessionSetConfig, so the configs and
	 * buildAndOpen share one registry.
	 */
	protected final Map<Byte,DefWessionSet> setMap; 
	/**
	 * A HashSet, so adding a port twice binds it once, and the bind order is not fixed.
	 */
	protected final Set<Integer> ports;
	
	protected WeaveErrorHandler errorHandler = WeaveErrorHandler.NULL;
	protected String host = "localhost";
	
	protected WeaveAcceptor acceptor;
	protected WeaveConnector connector;
	
	private DefWeaveBuilder(){
		this.setMap = new HashMap<Byte,DefWessionSet>();
		this.ports = new HashSet<Integer>();
	}
	
	@Override
	public WeaveFramework buildAndOpen(){
		// Example: host "localhost" with ports {80, 8080} gives two addresses. With no ports the
		// list is empty.
		final List<InetSocketAddress> addresses = new LinkedList<InetSocketAddress>();
		for(Integer port : this.ports){
			addresses.add(new InetSocketAddress(this.host, port));
		}
		
		final DefWeaveFramework framework = new DefWeaveFramework(this.acceptor, this.connector, this.errorHandler, this.setMap.values());
		framework.open(addresses);
		return framework;
	}

	@Override
	public WessionSetConfig createSetConfig(byte setName) {
		return new DefWessionSetConfig(setName, this.setMap);
	}

	@Override
	public void setErrorHandler(WeaveErrorHandler errorHandler) {
		// A null handler becomes WeaveErrorHandler.NULL, so the framework always receives a
		// handler.
		this.errorHandler = errorHandler == null ? WeaveErrorHandler.NULL:errorHandler;
	}

	@Override
	public void setAcceptor(WeaveAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	@Override
	public void setConnector(WeaveConnector connector) {
		this.connector = connector;
	}

	@Override
	public void setBindHost(String host) {
		this.host = host;
	}

	@Override
	public void setBindPorts(int... ports){
		// Replaces any earlier ports, while addBindPorts adds to them.
		this.ports.clear();
		for(int port : ports){
			this.ports.add(port);
		}
	}
	
	@Override
	public void addBindPorts(int... ports){
		for(int port : ports){
			this.ports.add(port);
		}
	}
	
	@Override
	public boolean hasBindPorts(){
		return this.ports.size() > 0;
	}
}
