/*
 * Callback contract: update receives one connection change; attach takes a Subject.
 */
package com.hp.nonstop.net.mgmt;

public interface Observer {
    public void update(ChangeObject changeObject);

    public void attach(Subject subject);

}
