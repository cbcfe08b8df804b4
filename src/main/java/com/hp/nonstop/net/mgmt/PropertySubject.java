/*
 * Turns a reloaded connection configuration into per-connection change events for registered
 * observers. subjectChanged parses the new properties through MgmtUtil.parseProperties, stores the
 * result as nu, marks it changed and calls notifyObservers under mutex_. notifyObservers then
 * matches connections in old and nu by ID, builds CONNECTION_MODIFIED, CONNECTION_ADDED and
 * CONNECTION_REMOVED objects, and delivers each one to every observer before making nu the new
 * baseline. old, nu and changed are guarded by mutex_, while the observer list has its own lock.
 */
package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.mgmt.ChangeObject.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class detects changes made to the ConnectionsMXBean and forwards
 * those changes to observers.
 */
@SuppressWarnings("unused")
public class PropertySubject implements Subject {
    private List<Observer> observers_;
    /**
     * old is the last configuration that was diffed and nu is the newest one. Both start as the
     * constructor's bean, and changed starts false, so nothing is reported until subjectChanged
     * runs.
     */
    private ConnectionsMXBean old;
    private ConnectionsMXBean nu;
    private boolean changed;
    private final Object mutex_ = new Object();

    public PropertySubject(ConnectionsMXBean mxBean) {
        old = mxBean;
        nu = mxBean;
        observers_ = new ArrayList<Observer>();
    }

    public void register(Observer obj) {
        if (obj == null)
            throw new NullPointerException("Null observer");
        synchronized (observers_) {
            if (!observers_.contains(obj))
                observers_.add(obj);
        }
    }

    /**
     * Takes the list's own lock, not the one held while observers are updated, so a socket that
     * closes while an update closes it too does not wait on that update.
     */
    public void unregister(Observer obj) {
        synchronized (observers_) {
            observers_.remove(obj);
        }
    }

    public void notifyObservers() {
        List<Observer> observersLocal = null;
        
        /*
         * We need to make a copy of the list of observers.
         */
        synchronized (mutex_) {
            // A call that is not preceded by subjectChanged returns here, and the old = nu step at
            // the end is skipped with it.
            if (!changed)
                return;
            synchronized (observers_) {
                observersLocal = new ArrayList<Observer>(observers_);
            }
            changed = false;
            
            ConnectionMXBeanRO o, n;

            /*
             * Compare connections stored in old and nu and look for
             * diffs
             */
            
            List<ChangeObject> coList = new ArrayList<ChangeObject>();

            Iterator<ConnectionMXBeanRO> nitr = nu.getConnections().iterator();
            Iterator<ConnectionMXBeanRO> oitr;

            while (nitr.hasNext()) {
                n = nitr.next();
                
                // Connections are matched only by ID, so each connection must be a
                // ConnectionMXBeanROImpl. For example, an entry "3-client_socket-h1:80" that later
                // reads "3-client_socket-h2:80" keeps ID 3 and yields one modification for "host",
                // not a removal plus an addition.
                int id = ((ConnectionMXBeanROImpl)n).getID();

                o = null;
                boolean found = false;

                oitr = old.getConnections().iterator();

                while (oitr.hasNext()) {
                    o = oitr.next();

                    if (((ConnectionMXBeanROImpl)o).getID() == id) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    // Search for diffs
                    if (!objectEquals(n.getHost(), o.getHost()))
                        coList.add(new ChangeObject(Type.CONNECTION_MODIFIED,
                                "host", o, n));
                    if (n.getPort() != o.getPort())
                        coList.add(new ChangeObject(Type.CONNECTION_MODIFIED,
                                "port", o, n));
                    if (n.isClientSocketType() != o.isClientSocketType())
                        coList.add(new ChangeObject(Type.CONNECTION_MODIFIED,
                                "socketType", o, n));
                    
                    // Compare rest of the properties
                    
                    if(!objectEquals(n.getDomainName(), o.getDomainName()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"domain", o, n));
                    
                    if(!objectEquals(n.getMode(), o.getMode()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"mode", o, n));
                    
                    if(!objectEquals(n.getOpenQualifier(), o.getOpenQualifier()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"open_qualifier", o, n));
                    
                    if(!objectEquals(n.getPathsendQualifier(), o.getPathsendQualifier()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"pathsend_qualifier", o, n));
                    
                    if(!objectEquals(n.getNode(), o.getNode()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"node", o, n));
                    
                    if(!objectEquals(n.getProcessName(), o.getProcessName()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"process_name", o, n));
                    
                    if(!objectEquals(n.getPathmonName(), o.getPathmonName()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"pathmon", o, n));
                    
                    if(!objectEquals(n.getServerClassName(), o.getServerClassName()))
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"serverclass", o, n));
                    
                    if(n.getMTU() != o.getMTU())
                    	coList.add(new ChangeObject(Type.CONNECTION_MODIFIED, 
                    			"mtu", o, n));
                    
                    // The second pass over old relies on matched entries being dropped here, so
                    // whatever is left in old had no ID in nu and is reported as removed.
                    oitr.remove();
                } else {
                    coList.add(new ChangeObject(Type.CONNECTION_ADDED, null, null, n));
                }

            }

            oitr = old.getConnections().iterator();

            while (oitr.hasNext()) {
                coList.add(new ChangeObject(Type.CONNECTION_REMOVED, null, oitr.next(), null));
                oitr.remove();
            }

            // All changes are delivered while mutex_ is still held, so a second reload waits until
            // every observer has seen the first one.
            for (Observer observer : observersLocal) {
                for (ChangeObject co : coList) {
                    observer.update(co);
                }
            }
        }

        // Reached only after a diff. When called from subjectChanged this runs while mutex_ is
        // still held.
        old = nu;
    }

    /**
     * The observer argument is ignored, and every caller gets the newest parsed bean.
     */
    public Object getUpdate(Observer obj) {
        return nu;
    }

    /**
     * @param properties
     */
    public void subjectChanged(OrderedProperties properties){
    	// Parsing runs before the lock is taken, so a slow parse does not block observers that are
    	// being notified.
    	ConnectionsMXBeanImpl newOne = MgmtUtil.getInstance().parseProperties(null, properties);
    	
        // Held until old is the bean just diffed, so no later change slips in between.
        synchronized (mutex_) {
            nu = newOne;
            changed = true;
            notifyObservers();
        }
    }
    
    /**
     * 
     * @param s1 string 1
     * @param s2 string 2
     * @return true if the two strings are same, false otherwise
     */
    private boolean objectEquals(String s1, String s2) {
		// Null equals only null. Otherwise values are compared trimmed and case-insensitively, so
		// " Host1" and "host1" count as unchanged and produce no event.
		return s1 == null ? s2 == null : (s2 == null ? false : s1.trim().equalsIgnoreCase(s2.trim()));
	}
}
