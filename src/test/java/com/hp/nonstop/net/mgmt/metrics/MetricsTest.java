/*
 * Exercises the metrics beans in-process. The static block sets the JMX switches before any test
 * runs, and timed builds counters that have been started and stopped and may carry a failure. Each
 * test posts counters to a ServerSocketChannelMBean or a MetricValue and reads back totals, client
 * counts, error counts and averages, and the last test reads the application bean from the
 * platform MBean server while monitors come and go on another thread.
 */
package com.hp.nonstop.net.mgmt.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.hp.nonstop.net.mgmt.MgmtUtil;

import org.junit.jupiter.api.Test;

/**
 * How the beans count: totals in the unit -Dji.jmx.metric chooses, clients by accepts and
 * disconnects, failures as errors.
 */
class MetricsTest {

	static {
		System.setProperty("ji.jmx.enable", "true");
		// With unit 2 the expected totals divide bytes by 1024 * 1024: 3 MiB plus 1 MiB of reads
		// gives 4.0, and 512 KiB of writes gives 0.5.
		System.setProperty("ji.jmx.metric", "2");
	}

	private static TimedCounter timed(CounterId id, OpType type, long count, IOException failure) {
		TimedCounter c = new TimedCounter(id, type, count);
		c.start();
		c.stop();
		if (failure != null)
			c.setMessage(failure);
		return c;
	}

	@Test
	void totalsInTheChosenUnitClientsAndErrors() {
		CounterId id = new CounterId(1);
		ServerSocketChannelMBean bean = new ServerSocketChannelMBean(id);
		bean.setType(OpType.ServerSocketChannel);
		bean.doPost(timed(id, OpType.Read, 3 * 1024 * 1024, null));
		bean.doPost(timed(id, OpType.Read, 1024 * 1024, null));
		bean.doPost(timed(id, OpType.Write, 512 * 1024, null));
		// The failed 10-byte write counts only as a send error, so the sent total stays at 0.5.
		bean.doPost(timed(id, OpType.Write, 10, new IOException()));
		assertEquals(4.0, bean.getTotalReceive());
		assertEquals(0.5, bean.getTotalSent());
		assertEquals(1, bean.getSendErrors());
		assertEquals(0, bean.getRecieveErrors());

		bean.doPost(timed(id, OpType.Accept, 1, null));
		bean.doPost(timed(id, OpType.Accept, 1, null));
		// Two good accepts, a refused one and a disconnect leave one active client; resetCounters
		// later clears the totals but keeps that count.
		bean.doPost(timed(id, OpType.Accept, 1, new IOException("refused")));
		bean.doPost(new Counter(id, OpType.Disconnect, -1));
		assertEquals(1, bean.getActiveClients());
		assertEquals("Disconnect", bean.getLastOperation());
		bean.resetCounters();
		assertEquals(0.0, bean.getTotalReceive());
		assertEquals(1, bean.getActiveClients());
	}

	@Test
	void aFailureLeavesTheAveragesAlone() {
		MetricValue value = new MetricValue();
		Counter failed = new Counter(new CounterId(1), OpType.Write, 2 * 1024 * 1024);
		failed.setMessage(new IOException());
		value.doCompute(failed);
		value.doCompute(new Counter(new CounterId(1), OpType.Write, 2 * 1024 * 1024));
		assertEquals(2.0, value.getAvgValue());
	}

	@Test
	void clientsPostingAtOnceAreAllCounted() throws Exception {
		MetricValue value = new MetricValue();
		Runnable reads = () -> {
			// Two threads each post 3,000,000 reads of 1 MiB, so the total comes to 6,000,000 only
			// if no concurrent update is lost.
			for (int i = 0; i < 3000000; i++)
				value.doCompute(new Counter(new CounterId(1), OpType.Read, 1024 * 1024));
		};
		Thread other = new Thread(reads);
		other.start();
		reads.run();
		other.join();
		assertEquals(6000000.0, value.getTotal());
	}

	@Test
	void theApplicationTotalsReadWhileSocketsComeAndGo() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName application = new ObjectName("com.cytalia.nonstop.ji:type=Monitor");
		// These 1000 monitors stay registered while the other thread adds and removes 5000 more;
		// each read of TotalSent, repeated until that thread ends, must return 0.0 because no
		// traffic is posted.
		for (int i = 0; i < 1000; i++)
			MgmtUtil.getInstance().createMonitor(new Counter(new CounterId(i), OpType.Socket, 0));
		Thread sockets = new Thread(() -> {
			for (int i = 1000; i < 6000; i++) {
				MgmtUtil.getInstance().createMonitor(new Counter(new CounterId(i), OpType.Socket, 0));
				MgmtUtil.getInstance().removeMonitor(OpType.Socket, new CounterId(i));
			}
		});
		sockets.start();
		while (sockets.isAlive())
			assertEquals(0.0, server.getAttribute(application, "TotalSent"));
	}
}
