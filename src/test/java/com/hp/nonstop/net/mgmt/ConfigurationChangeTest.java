/*
 * Checks the management side of the configuration: a connection bean's option parsing and its line
 * form, duplicate registration of a connection, file handling, and how PropertySubject turns a new
 * reading of the file into change events for its subscribers. The last test has one change arrive
 * while another is still being reported, and expects both in order.
 */
package com.hp.nonstop.net.mgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * What the dynamic configuration rests on: a connection's line and its bean, and the changes
 * found between two readings of the file.
 */
class ConfigurationChangeTest {

	private static OrderedProperties read(String text) throws Exception {
		OrderedProperties p = new OrderedProperties();
		p.load(new ByteArrayInputStream(text.getBytes()));
		return p;
	}

	@Test
	void aConnectionLineSurvivesTheBeanAndBack() throws Exception {
		ConnectionMXBeanROImpl c = new ConnectionMXBeanROImpl(5, "H1", 80, true);
		// Option names are lower-cased and the first occurrence is kept, so $X wins over $Y; the
		// pair bad, which has no equals sign, is dropped. stringify then writes id-type-host:port
		// followed by the options in a fixed order, which is why cpu moves last.
		c.initProperties("Process_Name=$X:mode=REQUEST_RESPONSE:process_name=$Y:mtu=64:cpu=1:bad:propagate_transaction=false");
		String line = c.stringify();
		assertEquals("5-client_socket-H1:80 process_name=$X:mode=REQUEST_RESPONSE:mtu=64:propagate_transaction=false:cpu=1", line);
		// Parsing that line back yields a bean that stringifies identically.
		ConnectionMXBeanROImpl back = MgmtUtil.getInstance().parseProperties(null, read(line)).getConnections().stream()
				.map(ConnectionMXBeanROImpl.class::cast).findFirst().get();
		assertEquals(line, back.stringify());
		// A server connection with no options is written as its key alone.
		assertEquals("4-server_socket-H2:81", new ConnectionMXBeanROImpl(4, "H2", 81, false).stringify());

		assertThrows(InvalidAttributeValueException.class, () -> c.initProperties("mtu=big"));
		assertThrows(InvalidAttributeValueException.class, () -> c.setProcessName("$A B"));
		assertThrows(InvalidAttributeValueException.class, () -> c.setPort(70000));
	}

	@Test
	void aConnectionAddedTwiceIsListedOnce() throws Exception {
		ConnectionsMXBeanImpl connections = new ConnectionsMXBeanImpl(null);
		MgmtUtil.getInstance().registerConfigBean(connections);
		connections.addClientConnection(3, "h", 1);
		// A second add with the same id throws, and the platform MBean server still lists a single
		// connection.
		assertThrows(InstanceAlreadyExistsException.class, () -> connections.addClientConnection(3, "h", 1));
		assertEquals(1, ((ObjectName[]) ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("com.cytalia.nonstop.ji:type=Configuration"), "Connections")).length);
	}

	@Test
	void theFileNamedBareIsWatchedAndAFailedSaveFails() throws Exception {
		// a bare name lies in the working directory
		new FileWatcher(null, new File("ji.map")).init();
		assertThrows(IOException.class, () -> new ConnectionsMXBeanImpl(new File("no-such-dir/ji.map")).save());
	}

	@Test
	void changesBetweenTwoReadingsByConnectionId() throws Exception {
		PropertySubject subject = new PropertySubject(MgmtUtil.getInstance().parseProperties(null, read(String.join("\n",
				"client_socket-h:1 process_name=$A:mode=REQUEST_RESPONSE",
				"server_socket-h:2 open_qualifier=Q",
				"7-client_socket-h:3 serverclass=S:pathmon=$P"))));
		List<String> seen = new ArrayList<String>();
		subject.register(new Subscriber("test") {
			public void update(ChangeObject co) {
				seen.add(co.getEventType() + " " + co.getPropertyName() + " "
						+ ((ConnectionMXBeanRO) (co.getNewValue() != null ? co.getNewValue() : co.getOldValue())).getID());
			}
		});
		// Against the first reading, $A to $a is no change. The mode change on id 1 and the port
		// change on id 2 are modifications, id 8 is added and id 7 removed, reported in that
		// order.
		subject.subjectChanged(read(String.join("\n",
				"client_socket-h:1 process_name=$a:mode=BI_DIRECTIONAL",
				"server_socket-h:4 open_qualifier=Q",
				"8-client_socket-h:3 serverclass=S:pathmon=$P")));
		// names compare ignoring case; a new id is an addition, a missing one a removal
		assertEquals(List.of("CONNECTION_MODIFIED mode 1", "CONNECTION_MODIFIED port 2", "CONNECTION_ADDED null 8",
				"CONNECTION_REMOVED null 7"), seen);
	}

	@Test
	void twoChangesCloseTogetherAreBothReported() throws Exception {
		// the second change comes while the first is being reported; a few rounds, as the two threads
		// may then meet in either order
		for (int round = 0; round < 10; round++) {
			PropertySubject subject = new PropertySubject(MgmtUtil.getInstance().parseProperties(null, read("client_socket-h:1 process_name=$A")));
			OrderedProperties third = read("client_socket-h:1 process_name=$C");
			// Started from inside the first update, so the second subjectChanged comes while the
			// first change is still being delivered.
			Thread second = new Thread(() -> subject.subjectChanged(third));
			List<String> seen = new ArrayList<String>();
			subject.register(new Subscriber("test") {
				public void update(ChangeObject co) {
					seen.add(((ConnectionMXBeanRO) co.getNewValue()).getProcessName());
					if (seen.size() == 1) {
						second.start();
						// Spins until the second thread is BLOCKED on a monitor, so that its
						// change is pending when the first update returns.
						while (second.getState() != Thread.State.BLOCKED)
							Thread.onSpinWait();
					}
				}
			});
			subject.subjectChanged(read("client_socket-h:1 process_name=$B"));
			second.join();
			// Both changes reach the subscriber, the earlier one first.
			assertEquals(List.of("$B", "$C"), seen);
		}
	}
}
