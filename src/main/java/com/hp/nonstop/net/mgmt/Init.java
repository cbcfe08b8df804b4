/*
 * Starts dynamic configuration from a properties file path. It loads and parses the file,
 * registers the JMX configuration and connection beans, subscribes a JMX refresher to the property
 * subject, and starts a daemon FileWatcher thread. A shutdown hook unregisters the beans and stops
 * the watcher. Every later change notification rebuilds all JMX beans from a fresh read of the
 * file.
 */
package com.hp.nonstop.net.mgmt;

import java.io.File;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

public class Init
{
		private static PropertySubject subject = null; 
	
	    public static void touch(String filePath ) 
	    {
	    	try {
		    	// A null or blank path turns the feature off and leaves subject unset, so
		    	// getSubject then returns null.
		    	if ( filePath == null || filePath.trim().length() == 0 ) {
					MgmtUtil.log("Dynamic configuration of JI properties file is disabled");
		    		return;
		    	}
				MgmtUtil.log("Static initializatin of FilWatcher service started:"+filePath);

		    	File file = new File(filePath);
				OrderedProperties p = MgmtUtil.getInstance().getProperties(file);
				// The file is parsed twice: once here for the subject, and again in initJMX for
				// the registered beans.
				subject  = new PropertySubject( MgmtUtil.getInstance().parseProperties(file, p));
				MgmtUtil.log("Init JMX");
				ConnectionsMXBeanImpl connections = Init.initJMX(file,p);
				MgmtUtil.log("Registering JMX Client as subscriber");
				Init.registerJMXSubscriber(file,connections, subject);
				MgmtUtil.log("Starting file watcher thread");
				final FileWatcher watcher = new FileWatcher( subject, file);
				watcher.init();
				Thread t = new Thread(watcher, "JIConfigChangeWatcher");
				// The thread is a daemon so that the watcher's blocking take() does not keep the
				// JVM alive after the application ends.
				t.setDaemon(true);
				t.start();
				Runtime.getRuntime().addShutdownHook(new Thread() {
						@Override
						public void run() {
							MgmtUtil.log("Un-registering JMX objects");
							MgmtUtil.getInstance().unregisterConnBeans();
							MgmtUtil.getInstance().unregisterConfigBean();
							MgmtUtil.log("Stopping FileWatcher service");
							watcher.stop();
						}
				});
			} 
	    	catch(Exception e) {
				// Any failure is only logged, so the host keeps running without dynamic
				// configuration. Steps already completed, such as bean registration, stay in
				// place.
				MgmtUtil.log(e);
	    	}
	    }

		public static Subject getSubject(){
			return subject;
		}


	    public static ConnectionsMXBeanImpl initJMX(File propertyFile, OrderedProperties p) 
		throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
				ConnectionsMXBeanImpl connections = MgmtUtil.getInstance().parseProperties(propertyFile,p);
				// The old beans are removed before the new ones are registered, which lets the
				// subscriber call this method again on every change.
				MgmtUtil.getInstance().unregisterConfigBean();
				MgmtUtil.getInstance().registerConfigBean(connections);
				MgmtUtil.getInstance().unregisterConnBeans();
				for (ConnectionMXBeanRO c : connections.getConnections())
					MgmtUtil.getInstance().registerConnBean(c);
				return connections;
		}

		public static void registerJMXSubscriber(final File file, final ConnectionsMXBeanImpl connections, PropertySubject subject) {
				Subscriber subscriber = new Subscriber("JMX"){
					@Override
					public void update(ChangeObject co){
						try {
								OrderedProperties p = MgmtUtil.getInstance().getProperties(file);
								Init.initJMX(file, p);
								MgmtUtil.log("Re-inited JMX");
						}catch(Exception e){MgmtUtil.log(e);}
					}
				};
				subject.register(subscriber);
				// Registration runs both ways: the subject records the subscriber, and the
				// subscriber records the subject.
				subscriber.attach(subject);
		}


}
