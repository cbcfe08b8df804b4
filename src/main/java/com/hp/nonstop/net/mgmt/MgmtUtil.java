package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.mgmt.jmx.StandardMXBean;
import com.hp.nonstop.net.mgmt.metrics.ApplicationMBean;
import com.hp.nonstop.net.mgmt.metrics.ApplicationMonitor;
import com.hp.nonstop.net.mgmt.metrics.AsyncServerSocketChannelMBean;
import com.hp.nonstop.net.mgmt.metrics.AsyncServerSocketChannelMonitor;
import com.hp.nonstop.net.mgmt.metrics.AsyncSocketChannelMBean;
import com.hp.nonstop.net.mgmt.metrics.AsyncSocketChannelMonitor;
import com.hp.nonstop.net.mgmt.metrics.Counter;
import com.hp.nonstop.net.mgmt.metrics.CounterId;
import com.hp.nonstop.net.mgmt.metrics.IOBean;
import com.hp.nonstop.net.mgmt.metrics.IOMonitor;
import com.hp.nonstop.net.mgmt.metrics.MetricValue.Unit;
import com.hp.nonstop.net.mgmt.metrics.OpType;
import com.hp.nonstop.net.mgmt.metrics.ServerSocketChannelMBean;
import com.hp.nonstop.net.mgmt.metrics.ServerSocketChannelMonitor;
import com.hp.nonstop.net.mgmt.metrics.ServerSocketMBean;
import com.hp.nonstop.net.mgmt.metrics.ServerSocketMonitor;
import com.hp.nonstop.net.mgmt.metrics.SocketChannelMBean;
import com.hp.nonstop.net.mgmt.metrics.SocketChannelMonitor;
import com.hp.nonstop.net.mgmt.metrics.SocketMBean;
import com.hp.nonstop.net.mgmt.metrics.SocketMonitor;
import com.hp.nonstop.net.mgmt.metrics.TimedCounter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Singleton that registers this library's JMX beans on the platform MBean server. It registers one
 * application aggregator, one bean per counted socket, and the configuration and per-connection
 * beans. The register and unregister methods catch and log every exception, so callers never see a
 * JMX error.
 */
@SuppressWarnings("deprecation")
public final class MgmtUtil {

	final static MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
	final static String JMX_DOMAIN_NAME = "com.cytalia.nonstop.ji:";
	
	/*
	 * Used for managing connection objects. Connection specific properties
	 * are read from a file, and each property is represented by one of
	 * these connection objects.
	 */
	final static String JMX_CONFIG_OBJ_NAME = JMX_DOMAIN_NAME + "type=Configuration";
	static ObjectName JMX_CONFIG_OBJ;
	
	/*
	 * Used for managing (reading) IO data. IO data is recorded in an object
	 * that implements the IOMonitor/IOBean interface.
	 * 
	 * The IOBean objects are registered with JMX by this class, the actual data
	 * collection should be done by the monitoring application.
	 * 
	 * There are 3 categories of data that can be collected:-
	 * 
	 * 	1) Server Sockets open against each entry represented by a connection object
	 *  2) Client Sockets open against each entry represented by a connection object
	 *  3) Each socket (client and server) can generate IO data too and all this is accessible
	 *     using sub-monitors
	 *     
	 *  Though these monitoring objects are connected to each other through this hierarchy,
	 *  they are independently available for inspection.
	 */
	final static String JMX_PERF_OBJ_NAME = JMX_DOMAIN_NAME + "type=Monitor";
	static ObjectName JMX_PERF_OBJ;
	
	/**
	 * Created during class initialization, after SERVER, which the constructor needs. It is
	 * created before OLD_PTRN and NEW_PTRN, which the constructor does not use. Any field the
	 * constructor touches must be declared above this line or have no initializer.
	 */
	private static MgmtUtil instance = new MgmtUtil();
	
	/*
	 * Properties read using the OrderedProperties class, which keeps the order
	 * in which properties existed in the file. The file's content is read
	 * only once and then shared.
	 */
	private static OrderedProperties properties;
	
	/**
	 * Set by the constructor run from instance above. Static initializers run in textual order, so
	 * an initializer here would replace the map already handed to ApplicationMBean. It is read and
	 * changed only under its own lock, which ApplicationMBean takes too.
	 */
	private static HashMap<String, IOBean> monitors;
	
	private boolean jmxEnabled = false;
	
	private static final String SCKT = "_[sS][oO][cC][kK][eE][tT]";
	private static final String CTYPE = "([cC][lL][iI][eE][nN][tT]" + SCKT + ")";
	private static final String STYPE = "([sS][eE][rR][vV][eE][rR]" + SCKT + ")";
	private static final String TYPE = "(?<type>(" +CTYPE + "|" + STYPE + "))";
	/**
	 * Letter classes make the socket-type word case-insensitive. Host is greedy, so the port is
	 * the digits after the last ':'. For example, "3-Client_Socket-a:b:80" gives id 3, host "a:b"
	 * and port 80.
	 */
	private static final String OLD_FMT = TYPE + "\\-(?<host>.*)\\:(?<port>\\p{Digit}+)";
	private static final String NEW_FMT = "(?<id>\\p{Digit}+)\\-" + TYPE + "\\-(?<host>.*)\\:(?<port>\\p{Digit}+)";
	public static final Pattern OLD_PTRN = Pattern.compile(OLD_FMT);
	public static final Pattern NEW_PTRN = Pattern.compile(NEW_FMT);
	private Unit unit = Unit.Kilobytes;
	
	private MgmtUtil() {
		try {
			JMX_CONFIG_OBJ = new ObjectName(JMX_CONFIG_OBJ_NAME);
			JMX_PERF_OBJ = new ObjectName(JMX_PERF_OBJ_NAME);
			monitors = new HashMap<>();
			
			jmxEnabled = false;
			
			Properties properties = System.getProperties();
			
			// Only the presence of the key counts and its value is never read, so
			// -Dji.jmx.enable=false still enables JMX.
			jmxEnabled = properties.keySet().contains("ji.jmx.enable");
			
			if(isJMXEnabled()) {
				// 0 selects Bytes, 1 Kilobytes, 2 Megabytes and 3 Gigabytes. A blank, non-numeric
				// or other value falls back to Kilobytes. Without JMX this is not read and unit
				// stays Kilobytes.
				String str = properties.getProperty("ji.jmx.metric");
				if(str == null || str.trim().length() == 0) {
					unit = Unit.Kilobytes;
				} else {
					try {
						int metric = Integer.parseInt(str);
						
						switch(metric) {
							case 0: unit = Unit.Bytes;
									break;
							case 1: unit = Unit.Kilobytes;
									break;
							case 2: unit = Unit.Megabytes;
									break;
							case 3: unit = Unit.Gigabytes;
									break;
							default:unit = Unit.Kilobytes;
						}
						
					} catch(NumberFormatException exp) {
						unit = Unit.Kilobytes;
					}
				}
				
				log("Metric in use : " + getMetricInUse());
				ObjectName nm = new ObjectName(JMX_PERF_OBJ_NAME);
				// The aggregator shares the monitors map that createMonitor fills and
				// removeMonitor drains.
				SERVER.registerMBean(new StandardMXBean(new ApplicationMBean(monitors), ApplicationMonitor.class), nm);
				
				log("Regd: Application statistics aggregator");
				// The hook unregisters only the aggregator. Socket and configuration beans stay
				// registered.
				Runtime.getRuntime().addShutdownHook(new Thread(){
					public void run() {
						try {
							SERVER.unregisterMBean(nm);
						} catch (InstanceNotFoundException
								| MBeanRegistrationException e) {
							log(e);
						}
					};
				});
			}
		} catch (MalformedObjectNameException
				| NotCompliantMBeanException
				| InstanceAlreadyExistsException
				| MBeanRegistrationException e) {
			// A failed registration leaves jmxEnabled true with no aggregator registered.
			log(e);
		}
	}
	
	public Unit getMetricInUse() {
		return this.unit;
	}
	
	public static MgmtUtil getInstance() {
		return instance;
	}

	public boolean isJMXEnabled() {
		return jmxEnabled;
	}
	
	/**
	 * Also used as the name= value in ObjectNames, so createMonitor and removeMonitor must build
	 * it identically.
	 */
	private String getMonitorId(OpType type, int id) {
		return type + "_" + id;
	}
	
	/**
	 * Parent id -1 marks a top-level socket, which gets its type-specific bean named
	 * "...,name=<key>". Any other parent id marks a child connection. A child gets a plain IOBean
	 * named "...,name=<parentKey>,client=<key>", for example
	 * name=ServerSocketChannel_3,client=SocketChannel_12. Types outside the six cases are ignored.
	 */
	public void createMonitor(Counter counter) {
		try {
			CounterId cid = counter.getId();
			String key = getMonitorId(counter.getType(), cid.getId());
			IOBean iobean = null;
			Class kls = null;
			ObjectName name = null;
			OpType type = counter.getType();
			
			switch(type) {
				case ServerSocketChannel: 	iobean = new ServerSocketChannelMBean(counter.getId());
											kls = ServerSocketChannelMonitor.class;
											break;
											
				case SocketChannel:			if(cid.getParentId() == -1) {
												iobean = new SocketChannelMBean(counter.getId());
												kls = SocketChannelMonitor.class;
											} else {
												iobean = new IOBean(counter.getId());
												kls = IOMonitor.class;
											}
											
											break;
											
				case AsyncServerSocketChannel: 	iobean = new AsyncServerSocketChannelMBean(counter.getId());
												kls = AsyncServerSocketChannelMonitor.class;
												break;
											
				case AsyncSocketChannel:		if(cid.getParentId() == -1) {
													iobean = new AsyncSocketChannelMBean(counter.getId());
													kls = AsyncSocketChannelMonitor.class;
												} else {
													iobean = new IOBean(counter.getId());
													kls = IOMonitor.class;
												}
												
												break;
					
				case ServerSocket: 			iobean = new ServerSocketMBean(counter.getId());
											kls = ServerSocketMonitor.class;
											break;
											
				case Socket:				if(cid.getParentId() == -1) {
												iobean = new SocketMBean(counter.getId());
												kls = SocketMonitor.class;
											} else {
												iobean = new IOBean(counter.getId());
												kls = IOMonitor.class;
											}
											
											break;
					
				default: 					return;
			}
			
			iobean.setType(type);
			iobean.setEndPoint(cid.getEndPoint());
			iobean.setState(cid.getState());
			
			String parentKey = null;
			
			if(cid.getParentId() == -1) {
				name = new ObjectName(JMX_PERF_OBJ_NAME + ",name=" + key);
			} else {
				if(type.equals(OpType.SocketChannel)) {
					parentKey = getMonitorId(OpType.ServerSocketChannel, cid.getParentId());
				} else if(type.equals(OpType.AsyncSocketChannel)) {
					parentKey = getMonitorId(OpType.AsyncServerSocketChannel, cid.getParentId());
				} else if(type.equals(OpType.Socket)) {
					parentKey = getMonitorId(OpType.ServerSocket, cid.getParentId());
				}

				name = new ObjectName(JMX_PERF_OBJ_NAME + ",name=" + parentKey + ",client=" + key);
			}
			
			// The map entry is added only after registration succeeds. If this throws, for example
			// because the name already exists, postMetric later finds no bean.
			SERVER.registerMBean(new StandardMXBean(iobean, kls), name);
			
			log("Regd: " + key + "_" + counter.getId().getEndPoint());
			synchronized(monitors) {
				monitors.put(cid.getKey(), iobean);
			}
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	/**
	 * This must rebuild exactly the ObjectName that createMonitor used. If nothing is registered
	 * under it, the loop body never runs and the monitors entry stays.
	 */
	public void removeMonitor(OpType type, CounterId cid) {
		try {
			String key = getMonitorId(type, cid.getId());
			
			String parentKey = null;
			
			ObjectName name = null;
			
			if(cid.getParentId() == -1) {
				name = new ObjectName(JMX_PERF_OBJ_NAME + ",name=" + key);
			} else {
				if(type.equals(OpType.SocketChannel)) {
					parentKey = getMonitorId(OpType.ServerSocketChannel, cid.getParentId());
				} else if(type.equals(OpType.AsyncSocketChannel)) {
					parentKey = getMonitorId(OpType.AsyncServerSocketChannel, cid.getParentId());
				} else if(type.equals(OpType.Socket)) {
					parentKey = getMonitorId(OpType.ServerSocket, cid.getParentId());
				}
				
				name = new ObjectName(JMX_PERF_OBJ_NAME + ",name=" + parentKey + ",client=" + key);
			}
			
			Iterator<ObjectName> iter = SERVER.queryNames(name, null).iterator();
			
			for(; iter.hasNext(); ) {
				ObjectName nm = iter.next();
				SERVER.unregisterMBean(nm);
				log("UnRegd: " + key + "_" + cid.getEndPoint());
				
				synchronized(monitors) {
					monitors.remove(cid.getKey());
				}
			}
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	/**
	 * The bean's state is updated on every call, while TimedCounters are posted only once
	 * complete. A child's counter is also posted to its parent's bean.
	 */
	public void postMetric(Counter counter) {
		CounterId cid = counter.getId();
		IOBean bean;
		synchronized(monitors) {
			bean = monitors.get(cid.getKey());
		}
		if(bean != null) {
			
			bean.setState(cid.getState());
			
			if(counter instanceof TimedCounter) {
				/*
				 * Send the data only after it is complete. TimedCounter
				 * provide this API.
				 */
				if(((TimedCounter)counter).isCompleted()) {
					bean.doPost(counter);
				}
			} else {
				bean.doPost(counter);
			}
			
			if(cid.getParentId() != -1) {
				// The parent is looked up by its id as a decimal string. If no entry has exactly
				// that key, only the child's bean receives the data.
				synchronized(monitors) {
					bean = monitors.get(cid.getParentId() + "");
				}
				
				if(bean != null) {
					if(counter instanceof TimedCounter) {
						if(((TimedCounter)counter).isCompleted()) {
							bean.doPost(counter);
						}
					} else {
						bean.doPost(counter);
					}
				}
			}
		} else {
			log("No bean to collect this data");
		}
	}
	
	/**
	 * JMX_CONFIG_OBJ is a fixed name, so a second registration fails with
	 * InstanceAlreadyExistsException, which is only logged.
	 */
	synchronized void registerConfigBean(ConnectionsMXBean bean) {
		try {
			SERVER.registerMBean(new StandardMXBean(bean, ConnectionsMXBean.class), JMX_CONFIG_OBJ);
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	synchronized void unregisterConfigBean() {
		try {
			Iterator<ObjectName> iter = SERVER.queryNames(JMX_CONFIG_OBJ, null).iterator();
			for(; iter.hasNext(); ) {
				ObjectName nm = iter.next();
				SERVER.unregisterMBean(nm);
				log("UnRegd: " + nm.toString());
			}
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	/**
	 * For example, ID 2, client, host h1, port 80 gives "2_Client_Socket_h1_80". The result is
	 * used unquoted as an ObjectName value, so a ':' in the host, as in an IPv6 address, becomes
	 * '_'; a host containing ',' or '=' makes the name malformed.
	 */
	String getBeanName(ConnectionMXBeanRO bean) {
		return (bean.getID() + "_" + (bean.isClientSocketType() ? "Client_Socket" : "Server_Socket") + "_" + String.valueOf(bean.getHost()).replace(':', '_') + "_" + bean.getPort());
	}
	
	synchronized void registerConnBean(ConnectionMXBeanRO bean) {
		try {
			// The interface passed decides which attributes JMX exposes for client and for server
			// connections.
			if(bean.isClientSocketType())
				SERVER.registerMBean(new StandardMXBean(bean, ClientBean.class), new ObjectName(JMX_CONFIG_OBJ_NAME + ",name=" + getBeanName(bean)));
			else
				SERVER.registerMBean(new StandardMXBean(bean, ServerBean.class), new ObjectName(JMX_CONFIG_OBJ_NAME + ",name=" + getBeanName(bean)));
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	synchronized void unregisterConnBean(ConnectionMXBeanRO bean) {
		try {
			Iterator<ObjectName> iter = SERVER.queryNames(new ObjectName(JMX_CONFIG_OBJ_NAME + ",name=" + getBeanName(bean)), null).iterator();
			for(; iter.hasNext(); ) {
				ObjectName nm = iter.next();
				SERVER.unregisterMBean(nm);
				log("UnRegd: " + nm.toString());
			}
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	synchronized void unregisterConnBeans() {
		try {
			// The value wildcard matches every connection bean under type=Configuration. It does
			// not match the bare configuration bean, which has no name key.
			Iterator<ObjectName> iter = SERVER.queryNames(new ObjectName(JMX_CONFIG_OBJ_NAME + ",name=*"), null).iterator();
			for(; iter.hasNext(); ) {
				ObjectName nm = iter.next();
				SERVER.unregisterMBean(nm);
				log("UnRegd: " + nm.toString());
			}
		} catch(Exception exp) {
			log(exp);
		}
	}
	
	/**
	 * Builds one connection per key matching OLD_PTRN or NEW_PTRN and silently skips all other
	 * keys. file may be null, since PropertySubject passes null.
	 */
	ConnectionsMXBeanImpl parseProperties(File file, OrderedProperties properties) {
		
		ConnectionsMXBeanImpl mxBean = new ConnectionsMXBeanImpl(file);
		
		AtomicInteger oldFormatIds = new AtomicInteger(0);
		
		Enumeration<Object> names = properties.propertyNames();
		
		while(names.hasMoreElements()) {
			String rawName = (String)names.nextElement();
			
			String propName = rawName.trim();			// Strip trailing and leading spaces of anything added by user!
			
			String val = (String)properties.get(rawName);
			
			val = val.trim();
			
			int id = 0;
			boolean isClientSocket = false;
			String host = null;
			int port = 0;
			Matcher orig, latest;
			String type = null;
			
			orig = OLD_PTRN.matcher(propName);
			latest = NEW_PTRN.matcher(propName);
			
			if(orig.matches()) {
				// Only old-format keys draw from this counter. For example, keys in the order old,
				// "7-...", old get ids 1, 7 and 2.
				id = oldFormatIds.incrementAndGet();
				
				type = orig.group("type");
				host = orig.group("host");
				// A port or id with more digits than an int holds throws NumberFormatException out
				// of this method.
				port = Integer.parseInt(orig.group("port"));
			} else if(latest.matches()) {
				id = Integer.parseInt(latest.group("id"));
				
				type = latest.group("type");
				host = latest.group("host");
				port = Integer.parseInt(latest.group("port"));
			} else {
				continue;
			}
			
			if(type.equalsIgnoreCase("client_socket")) {
				isClientSocket = true;
			} else if(type.equalsIgnoreCase("server_socket")) {
				isClientSocket = false;
			} else {
				throw new RuntimeException("IllegalFormatException:" + type);
			}

			try {
				ConnectionMXBeanROImpl connectionObj = new ConnectionMXBeanROImpl(id, host, port, isClientSocket);
				connectionObj.initProperties(val);
				mxBean.add(connectionObj);
			} catch (InvalidAttributeValueException exp) {
				// A connection whose value is rejected is left out, and later keys are still
				// processed.
				log(exp);
			}
		}
		
		return mxBean;
	}
	
	/**
	 * The file is read until a read succeeds. Later calls return the cached object whatever file
	 * they pass.
	 */
	synchronized OrderedProperties getProperties(File file) throws IOException {
		if(MgmtUtil.properties == null) {
			readProperties(file);
		}
		
		return MgmtUtil.properties;
	}
	
	/**
	 * Always rereads the file, and replaces the shared object only once it is read whole, so if
	 * load throws, getProperties retries instead of returning a partly filled object.
	 */
	synchronized void readProperties(File file) throws IOException {
		OrderedProperties properties = new OrderedProperties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		MgmtUtil.properties = properties;
	}

	@SuppressWarnings("unused")
	static void log(Object obj) {
		if(obj instanceof Throwable)
			((Throwable)obj).printStackTrace(System.err);
		
		JILogger.debug(obj);
	}
}
