/*
 * Holds one connection entry of the configuration file and converts it both ways. initProperties
 * routes each known attribute name to its setter, so file values pass the same validation as JMX
 * writes; unknown names go, checked, into others. stringify writes the fixed attributes in a set
 * order, then others, leaving out nulls and defaults, so a parsed entry can be written back as a
 * file line. Host and socket type are final; id, port and attributes can change.
 */
package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.impl.common.config.Mapping;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.InvalidAttributeValueException;

/**
 * One connection of the configuration file: its key (ID, socket type, host, port) and the
 * attributes of its value "name=value:name=value". stringify gives back a line of the file.
 */
public class ConnectionMXBeanROImpl implements ConnectionMXBeanRO {

	private int id;
	private final String host;
	private int port;
	private final boolean clientSocket;
	/**
	 * 0 means no MTU was given; stringify then leaves it out.
	 */
	private int mtu;
	private boolean propagateTxn = true;
	/**
	 * Set by markForRemoval and never cleared here.
	 */
	private boolean markedForRemoval = false;
	private String mode;
	private String node;
	private String pathmonName;
	private String domainName;
	private String processName;
	private String serverClassName;
	private String openQualifier;
	private String pathsendQualifier;
	/**
	 * Attributes with no bean property (cpu, pin, seq_no, single_dialog, ...), kept for stringify.
	 */
	private final Map<String, String> others = new LinkedHashMap<String, String>();

	public ConnectionMXBeanROImpl(int id, String host, int port, boolean clientSocket) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.clientSocket = clientSocket;
	}

	/**
	 * Applied from last to first, as Configuration does, so the first occurrence of a name wins.
	 * Names are matched ignoring case; a pair without exactly one '=' is ignored.
	 */
	public void initProperties(String value) throws InvalidAttributeValueException {
		// split drops trailing empty strings, and a pair such as "mtu=" or "a=b=c" does not split
		// into two parts, so it is skipped.
		String[] attributes = value.split(":");
		for (int i = attributes.length; i > 0; i--) {
			String[] pair = attributes[i - 1].split("=");
			if (pair.length != 2)
				continue;
			String name = pair[0].trim().toLowerCase();
			String v = pair[1].trim();
			switch (name) {
			case Mapping.COMM_MODE: setMode(v); break;
			case Mapping.NODE: setNode(v); break;
			case Mapping.PATHMON_NAME: setPathmonName(v); break;
			case Mapping.DOMAIN_NAME: setDomainName(v); break;
			case Mapping.PROCESS_NAME: setProcessName(v); break;
			case Mapping.SERVERCLASS_NAME: setServerClassName(v); break;
			case Mapping.OPEN_QUALIFIER: setOpenQualifier(v); break;
			case Mapping.PATHSEND_QUALIFIER: setPathsendQualifier(v); break;
			// parseBoolean gives false for anything but "true" in any case.
			case Mapping.PROPAGATE_TXN: setPropagateTxn(Boolean.parseBoolean(v)); break;
			case Mapping.MTU:
				try {
					setMTU(Integer.parseInt(v));
				} catch (NumberFormatException e) {
					throw new InvalidAttributeValueException("mtu is not a number: " + v);
				}
				break;
			// check rejects ':', '=' or inner whitespace and stores a blank value as null, which
			// stringify omits. As the loop runs backwards, others keeps reverse file order:
			// "cpu=1:pin=2" is written back as "pin=2:cpu=1".
			default: others.put(name, check(v));
			}
		}
	}

	/**
	 * The line of the configuration file for this connection, in the numbered form that keeps
	 * the ID, e.g. "2-client_socket-H1:80 process_name=$X:mode=REQUEST_RESPONSE".
	 */
	public String stringify() {
		// With no attribute set, the line is the key alone, with no trailing space.
		StringBuffer sb = new StringBuffer();
		sb.append(id).append('-').append(clientSocket ? "client_socket" : "server_socket").append('-')
				.append(host).append(':').append(port);
		StringBuffer value = new StringBuffer();
		append(value, Mapping.PROCESS_NAME, processName);
		append(value, Mapping.SERVERCLASS_NAME, serverClassName);
		append(value, Mapping.PATHMON_NAME, pathmonName);
		append(value, Mapping.DOMAIN_NAME, domainName);
		append(value, Mapping.NODE, node);
		append(value, Mapping.COMM_MODE, mode);
		append(value, Mapping.OPEN_QUALIFIER, openQualifier);
		append(value, Mapping.PATHSEND_QUALIFIER, pathsendQualifier);
		append(value, Mapping.MTU, mtu > 0 ? String.valueOf(mtu) : null);
		// Written only when false, since true is the default.
		append(value, Mapping.PROPAGATE_TXN, propagateTxn ? null : "false");
		for (Map.Entry<String, String> e : others.entrySet())
			append(value, e.getKey(), e.getValue());
		if (value.length() > 0)
			sb.append(' ').append(value);
		return sb.toString();
	}

	/**
	 * Puts ':' only between pairs and skips null values, so an absent attribute leaves no empty
	 * slot.
	 */
	private static void append(StringBuffer sb, String name, String value) {
		if (value == null)
			return;
		if (sb.length() > 0)
			sb.append(':');
		sb.append(name).append('=').append(value);
	}

	/**
	 * A value must fit the file's line format: no whitespace, ':' or '='.
	 */
	private static String check(String value) throws InvalidAttributeValueException {
		// null passes and an empty string becomes null, so clearing an attribute through a setter
		// drops it from stringify; "a b" or "a:b" throws.
		if (value != null && !value.matches("[^\\s:=]*"))
			throw new InvalidAttributeValueException("Invalid value: " + value);
		return value == null || value.isEmpty() ? null : value;
	}

	public boolean isMarkedForRemoval() {
		return markedForRemoval;
	}

	@Override
	public void markForRemoval() {
		markedForRemoval = true;
	}

	@Override
	public int getID() {
		return id;
	}

	/**
	 * Zero is accepted; only negative IDs are refused.
	 */
	@Override
	public void setID(int id) throws InvalidAttributeValueException {
		if (id < 0)
			throw new InvalidAttributeValueException("ID must not be negative: " + id);
		this.id = id;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	/**
	 * Accepts 0 through 65535, while the constructor takes any port unchecked.
	 */
	@Override
	public void setPort(int port) throws InvalidAttributeValueException {
		if (port < 0 || port > 65535)
			throw new InvalidAttributeValueException("Invalid port: " + port);
		this.port = port;
	}

	@Override
	public int getMTU() {
		return mtu;
	}

	/**
	 * Zero is allowed and means the MTU is left out of stringify.
	 */
	@Override
	public void setMTU(int mtu) throws InvalidAttributeValueException {
		if (mtu < 0)
			throw new InvalidAttributeValueException("MTU must not be negative: " + mtu);
		this.mtu = mtu;
	}

	@Override
	public boolean isClientSocketType() {
		return clientSocket;
	}

	@Override
	public boolean isPropagateTxn() {
		return propagateTxn;
	}

	@Override
	public void setPropagateTxn(boolean propagateTxn) {
		this.propagateTxn = propagateTxn;
	}

	@Override
	public String getOpenQualifier() {
		return openQualifier;
	}

	@Override
	public void setOpenQualifier(String openQualifier) throws InvalidAttributeValueException {
		this.openQualifier = check(openQualifier);
	}

	@Override
	public String getPathsendQualifier() {
		return pathsendQualifier;
	}

	@Override
	public void setPathsendQualifier(String pathsendQualifier) throws InvalidAttributeValueException {
		this.pathsendQualifier = check(pathsendQualifier);
	}

	@Override
	public String getMode() {
		return mode;
	}

	@Override
	public void setMode(String mode) throws InvalidAttributeValueException {
		this.mode = check(mode);
	}

	@Override
	public String getNode() {
		return node;
	}

	@Override
	public void setNode(String node) throws InvalidAttributeValueException {
		this.node = check(node);
	}

	@Override
	public String getPathmonName() {
		return pathmonName;
	}

	@Override
	public void setPathmonName(String pathmonName) throws InvalidAttributeValueException {
		this.pathmonName = check(pathmonName);
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public void setDomainName(String domainName) throws InvalidAttributeValueException {
		this.domainName = check(domainName);
	}

	@Override
	public String getProcessName() {
		return processName;
	}

	@Override
	public void setProcessName(String processName) throws InvalidAttributeValueException {
		this.processName = check(processName);
	}

	@Override
	public String getServerClassName() {
		return serverClassName;
	}

	@Override
	public void setServerClassName(String serverClassName) throws InvalidAttributeValueException {
		this.serverClassName = check(serverClassName);
	}
}
