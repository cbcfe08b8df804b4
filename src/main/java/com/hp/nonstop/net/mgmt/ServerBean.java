/*
 * Declares the qualifier attributes a server connection adds to ConnectionBean. StandardMXBean
 * reads a readable attribute's description from its getter, so a setter's Description text shows
 * only for an attribute that cannot be read; MXBean(true) makes this an MXBean interface despite
 * its name.
 */
package com.hp.nonstop.net.mgmt;

import com.hp.nonstop.net.mgmt.jmx.Description;

import javax.management.InvalidAttributeValueException;
import javax.management.MXBean;

/**
 * Attributes of a server connection; ClientBean adds those of a client connection.
 */
@MXBean(true)
public interface ServerBean extends ConnectionBean {
	@Description("Open qualifier that the connection's file opens carry")
	String getOpenQualifier();
	@Description("Open qualifier that the connection's file opens carry")
	void setOpenQualifier(String openQualifier) throws InvalidAttributeValueException;
	@Description("Pathsend qualifier: dialog text, **CONTEXT-FREE**, **CONTEXT-SENSITIVE** or **ANY-DIALOG**")
	String getPathsendQualifier();
	@Description("Pathsend qualifier: dialog text, **CONTEXT-FREE**, **CONTEXT-SENSITIVE** or **ANY-DIALOG**")
	void setPathsendQualifier(String pathsendQualifier) throws InvalidAttributeValueException;
}
