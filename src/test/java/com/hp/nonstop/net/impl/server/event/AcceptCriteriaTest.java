/*
 * Checks which open and dialog system messages are matched by the accept criteria built from a
 * server mapping and by the plain Criteria factories. The helpers build messages with just the
 * fields these tests set.
 */
package com.hp.nonstop.net.impl.server.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.config.ServerMapping;
import com.hp.nonstop.net.impl.server.message.DialogMessage;
import com.hp.nonstop.net.impl.server.message.OpenSystemMessage;

import org.junit.jupiter.api.Test;

class AcceptCriteriaTest {

	private static OpenSystemMessage open(String q1, String q2) {
		OpenSystemMessage m = new OpenSystemMessage();
		m.qualifier1 = q1;
		m.qualifier2 = q2;
		// A ten-element process handle; the file open test changes only its last element to show
		// that a handle differing in one element fails.
		m.procHandle = new short[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		return m;
	}

	private static DialogMessage dialog(int status, String data) {
		DialogMessage m = new DialogMessage();
		m.dialogStatus = (short) status;
		m.data = data.getBytes();
		return m;
	}

	@Test
	void acceptMatchesItsOpenQualifierAndDialogPrefix() {
		// The mapping's first argument acts as the dialog qualifier and the second as the open
		// qualifier. Opens match the qualifier ignoring case, with qualifier2 null or C2S. Dialogs
		// need status 1 and data equal to DLG or starting with DLG: (so DLGX and DL fail).
		Criteria c = AcceptCriteria.createAcceptCriteria(new ServerMapping("DLG", "OPENQ", 80));
		assertFalse(c.isGenericCriteria());
		assertTrue(c.matches(open("openq", null)));
		assertTrue(c.matches(open("OPENQ", "C2S")));
		assertFalse(c.matches(open("OPENQ", "S2C")));
		assertFalse(c.matches(open("OTHER", null)));
		assertTrue(c.matches(dialog(1, "DLG")));
		assertTrue(c.matches(dialog(1, "DLG:1,2,3:b7")));
		assertFalse(c.matches(dialog(1, "DLGX")));
		assertFalse(c.matches(dialog(1, "DL")));
		assertFalse(c.matches(dialog(0, "DLG")));
		assertFalse(c.matches(dialog(2, "DLG")));
	}

	@Test
	void anyDialogAndAnyQualifierAreGeneric() {
		// The two wildcards make the criteria generic: any dialog status or data matches, yet an
		// open with qualifier2 S2C is still refused.
		Criteria c = AcceptCriteria.createAcceptCriteria(new ServerMapping("**ANY-DIALOG**", "**ANY-QUALIFIER**", 80));
		assertTrue(c.isGenericCriteria());
		assertTrue(c.matches(dialog(0, "anything")));
		assertTrue(c.matches(dialog(1, "anything")));
		assertTrue(c.matches(open("X", "C2S")));
		assertFalse(c.matches(open("X", "S2C")));
	}

	@Test
	void fileOpenAndDialogCriteria() {
		short[] ph = open(null, null).procHandle;
		// The one-argument file open criteria compares the qualifier case-sensitively and ignores
		// qualifier2, whereas the three-argument one ignores case but needs qualifier2 and the
		// handle to match.
		assertTrue(Criteria.createFileOpenCriteria("Q1").matches(open("Q1", "S2C")));
		assertFalse(Criteria.createFileOpenCriteria("Q1").matches(open("q1", "S2C")));
		Criteria s2c = Criteria.createFileOpenCriteria(ph, "b1", "S2C");
		assertTrue(s2c.matches(open("B1", "S2C")));
		assertFalse(s2c.matches(open("b1", "C2S")));
		OpenSystemMessage other = open("b1", "S2C");
		other.procHandle = new short[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 11 };
		assertFalse(s2c.matches(other));
		assertTrue(Criteria.createAnyFileOpenCriteria().matches(open(null, null)));

		// A new dialog needs the exact data and status 1; unlike the accept criteria, a colon
		// suffix fails.
		Criteria d = Criteria.createNewDialogCriteria("HELLO");
		assertTrue(d.matches(dialog(1, "HELLO")));
		assertFalse(d.matches(dialog(1, "HELLO:x")));
		assertFalse(d.matches(dialog(0, "HELLO")));
		assertTrue(Criteria.createAnyDialogCriteria().matches(dialog(0, "x")));
	}

	@Test
	void nullArgumentsAreRefusedWithTheirMessages() {
		assertEquals("The dialog qualifier of a new dialog criteria must not be null",
				assertThrows(NullPointerException.class, () -> Criteria.createNewDialogCriteria(null)).getMessage());
		assertEquals("The qualifier2 of a file open criteria must not be null",
				assertThrows(NullPointerException.class, () -> Criteria.createFileOpenCriteria(new short[10], "a", null)).getMessage());
		assertThrows(IllegalArgumentException.class, () -> Criteria.createMessageCriteria(null, (short) 0));
	}
}
