package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.mgmt.jmx.StandardMXBean;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

public class ConnectionsMXBeanImpl implements ConnectionsMXBean
{
		private File file = null;
		private ArrayList<ConnectionMXBeanRO> config = null;
		
		@ConstructorProperties("file")
		public ConnectionsMXBeanImpl(File file)
		{
			this.file = file;
			this.config = new ArrayList<ConnectionMXBeanRO>();
		}

		public void add(ConnectionMXBeanROImpl connection)
		{
			config.add(connection);
		}
		
		/**
		 * Returns the live list, not a copy, so callers see later additions.
		 */
		@Override
		public List<ConnectionMXBeanRO> getConnections(){
			return config;
		}

		@Override
		public void addClientConnection(int id, String host, int port) throws Exception{
			ConnectionMXBeanROImpl conn = new ConnectionMXBeanROImpl( id,host, port, true);
			// The connection is listed only once registered, so if another bean holds the same
			// name, registerMBean throws and the list stays as it was.
			String name = "com.cytalia.nonstop.ji:type=Configuration,name="+MgmtUtil.getInstance().getBeanName(conn);
			ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMXBean(conn, ClientBean.class), new ObjectName(name));
			this.add(conn);
		}
		
		@Override
		public void addServerConnection(int id, String host, int port) throws Exception{
			ConnectionMXBeanROImpl conn = new ConnectionMXBeanROImpl( id,host, port, false);
			String name = "com.cytalia.nonstop.ji:type=Configuration,name="+MgmtUtil.getInstance().getBeanName(conn);
			// Server connections are exposed only with the ServerBean attributes.
			ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMXBean(conn, ServerBean.class), new ObjectName(name));
			this.add(conn);
		}

	
		@Override
		public void save() throws Exception {
			if ( file != null ) {
				FileWriter fw = null;
				File tmp = new File(file.getPath() + ".tmp");
				try {
					fw = new FileWriter(tmp);
					// connections marked for removal are left out of the saved file
					for (ConnectionMXBeanRO conn : config) {
						// add() accepts only ConnectionMXBeanROImpl, which this cast relies on.
						ConnectionMXBeanROImpl c = (ConnectionMXBeanROImpl) conn;
						if ( !c.isMarkedForRemoval() ) {
							// One line per connection in list order, into a new file that then
							// replaces the old one whole, so no watcher reads it half written.
							fw.write(c.stringify() + "\n");
						}
					}
					fw.close();
					Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (Exception e) {
					throw e;
				} finally {
					if (fw != null) {
						try {
							fw.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
}
