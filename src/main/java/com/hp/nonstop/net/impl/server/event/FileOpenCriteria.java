/*
 * Matches open system messages in one of three ways: for any open, for a first qualifier alone, or
 * for both qualifiers from one process handle. Every constructor chains to the no-argument one, so
 * the criteria type is always IO_FILE_OPEN_CRITERIA. The specific constructors then clear the
 * wildcard flag. matches chooses its rule by whether qualifier2 is null.
 */
package com.hp.nonstop.net.impl.server.event;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.server.message.OpenSystemMessage;

/***
 * FileOpenCriteria represents Criteria for File Open events. When a File Open
 * event is fired from the Event Dispatcher, the event is matched for this
 * criteria
 * 
 */
public class FileOpenCriteria extends Criteria implements Comparable<FileOpenCriteria> {

	String rep;
	
	boolean anyfileopen = false;

	String qualifier1 = null;

	String qualifier2 = null;

	short[] phandle = null;

	public FileOpenCriteria() {
		super.setCriteriaType(IO_FILE_OPEN_CRITERIA);
		anyfileopen = true;
	}

	public FileOpenCriteria(String qfilename) {
		// Sets the type and the wildcard flag first; the flag is cleared on the next line.
		this();
		anyfileopen = false;
		this.qualifier1 = qfilename;

	}

	public FileOpenCriteria(short[] phandle, String qualifier1,
			String qualifier2) {
		this();
		anyfileopen = false;
		this.qualifier1 = qualifier1;
		this.qualifier2 = qualifier2;
		this.phandle = phandle;
	}

	/**
	 * Both branches return 0, so every pair of file-open criteria compares equal.
	 */
	public int compareTo(FileOpenCriteria opencrit) {

		if (this.isGenericCriteria() == opencrit.isGenericCriteria()) {
			return 0;
		} else {
			return 0;
		}
	}

	public short[] getPhandle() {
		return phandle;
	}

	public String getQualifier1() {
		return qualifier1;
	}

	public String getQualifier2() {
		return qualifier2;
	}

	@Override
	public boolean isGenericCriteria() {
		return anyfileopen;
	}

	@Override
	public boolean matches(Message msg) {
		boolean match = false;
		if (msg instanceof OpenSystemMessage) {
			OpenSystemMessage osm = (OpenSystemMessage) msg;
			if (isGenericCriteria() == true) {
				match = true;
			} else {

				// Match based on qualifier1 only
				if (qualifier2 == null
						&& qualifier1.equals(osm.qualifier1)) {
					match = true;
				} else if (qualifier2 != null && qualifier1.equalsIgnoreCase(osm.qualifier1)
						&& qualifier2.equals(osm.qualifier2)
						&& super.isSameProcess(phandle, osm.procHandle)) {
					// In the two-qualifier form, qualifier1 ignores case, qualifier2 must match
					// exactly, and isSameProcess must accept phandle against the sender's handle.
					// The one-qualifier form instead compares qualifier1 case-sensitively.
					match = true;
				}
			}
		}
		return match;
	}

	public String toString() {
		
		if (rep != null) {
			return rep;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("FILE OPEN CRITERIA:");
		if (anyfileopen) {
			sb.append("ANY OPEN");
		} else if (qualifier2 == null) {
			sb.append("QUALIFIER1=").append(qualifier1);

		} else {

			sb.append("QUALIFIER1=").append(qualifier1).append(",QUALIFIER2=")
					.append(qualifier2).append(",PHANDLE=")
					.append(convertPhandleToString(phandle));
		}
		
		sb.append(",").append(hashCode());
		
		rep = sb.toString();
		return rep;
		
	}

	/**
	 * Each element is followed by a dot, so {1,2,3} becomes "1.2.3.".
	 */
	private String convertPhandleToString(short[] phandle) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < phandle.length; i++) {
			sb.append(phandle[i]).append(".");
		}
		return (sb.toString());

	}

}
