/*
 * Unit checks for the monitor's static helpers. The thread pool and the scheduled pool each run a
 * submitted task. CommonUtil.isNumeric accepts digits only, refusing a sign, a decimal point, a
 * blank and null. MonitorResBundle loads its bundle and replaces numbered placeholders, and
 * ConstantDefine maps domain and status constants to names. ImixRmiSocketFactory binds its first
 * server socket to the start of the span in the imix.rmi.port.span property.
 */
package imix.internal.plugin.monitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imix.internal.rmi.rmifactory.ImixRmiSocketFactory;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MonitorHelpersTest {

	@Test
	public void poolsRunTheirTasks() throws Exception {
		// One count per pool; the 10 s bound keeps a task that never runs from hanging the test.
		CountDownLatch ran = new CountDownLatch(2);
		ThreadPool.executeTask(ran::countDown);
		ScheduledThreadPool.scheduleTask(ran::countDown, 10, TimeUnit.MILLISECONDS);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void numericMeansDigitsOnly() {
		assertTrue(CommonUtil.isNumeric("0123"));
		assertFalse(CommonUtil.isNumeric("-1"));
		assertFalse(CommonUtil.isNumeric("1.5"));
		assertFalse(CommonUtil.isNumeric(" "));
		assertFalse(CommonUtil.isNumeric(null));
	}

	@Test
	public void bundleLoadsAndPlaceholdersAreReplaced() {
		assertNotNull(MonitorResBundle.getBundle());
		// Index 1 replaces every "{1}"; a placeholder with another index stays as it is, and a
		// null template gives null.
		assertEquals("3 left of 3", MonitorResBundle.getReplacedString("{1} left of {1}", 1, "3"));
		assertEquals("{2} left", MonitorResBundle.getReplacedString("{2} left", 1, "3"));
		assertNull(MonitorResBundle.getReplacedString(null, 1, "3"));
	}

	@Test
	public void constantsMapDomainsAndStatuses() {
		assertEquals("CstpAgent:name=", ConstantDefine.getObjectNamePrefix(ConstantDefine.OBJ_DOMAIN_CSTP));
		assertEquals("MachineAgent:name=", ConstantDefine.getObjectNamePrefix(ConstantDefine.OBJ_DOMAIN_MACHINE));
		// The IMIXCOMMON domain has no prefix and maps to null.
		assertNull(ConstantDefine.getObjectNamePrefix(ConstantDefine.OBJ_DOMAIN_IMIXCOMMON));
		assertEquals("Active", ConstantDefine.getAPPStatString(ConstantDefine.APP_STATUS_ACTIVE));
		assertEquals("Disconnect", ConstantDefine.getAPPStatString(ConstantDefine.APP_STATUS_DISCONNECT));
		// A status code with no mapping gives an empty string.
		assertEquals("", ConstantDefine.getAPPStatString(7));
	}

	@Test
	public void rmiFactoryTakesItsPortsFromTheSpan() throws Exception {
		int port;
		// The probe socket is closed at once, so the port is free for the factory to bind.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Spaces around the comma are accepted.
		System.setProperty("imix.rmi.port.span", port + " , 1");
		ImixRmiSocketFactory factory = new ImixRmiSocketFactory();
		try (ServerSocket first = factory.createServerSocket(0)) {
			assertEquals(port, first.getLocalPort());
			try (ServerSocket second = factory.createServerSocket(0)) {
				// Once the span's single port is taken, the next socket gets a different port.
				assertNotEquals(port, second.getLocalPort());
			}
		}
	}
}
