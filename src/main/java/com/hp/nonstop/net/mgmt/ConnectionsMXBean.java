/*
 * JMX management interface for the whole connection set. It lists the configured connections, adds
 * client or server entries by id, host and port, and writes the configuration back to its file.
 */
package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.mgmt.jmx.Description;
import com.hp.nonstop.net.mgmt.jmx.Name;

import java.util.List;

import javax.management.MXBean;

@MXBean
public interface ConnectionsMXBean {
     @Description("All connections/mappings represented in the JI configuration file")
	 List<ConnectionMXBeanRO> getConnections();
     @Description("Add a client connection configuration")
     void addClientConnection( @Name("Unique ID") int id, @Name("Hostname") String host, @Name("Port") int port) throws Exception;
     @Description("Add a server connection configuration")
     void addServerConnection(@Name("Unique ID") int id, @Name("Hostname") String host, @Name("Port") int port) throws Exception;
     @Description("Save the configuration to file")
     void save() throws Exception;
}
