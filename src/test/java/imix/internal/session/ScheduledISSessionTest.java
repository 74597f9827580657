/*
 * Checks that a new ScheduledISSession sets its start and stop times to fixed times of today, and
 * waits for the lines it prints when its tasks run. System.out is swapped for a buffer so those
 * lines can be awaited, then put back.
 */
package imix.internal.session;

import static imix.internal.Harness.await;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ScheduledISSessionTest {

	@Test
	public void startAndStopTasksRunAtTheirTimesOfToday() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush is on so each printed line reaches the buffer that the awaits read.
		System.setOut(new PrintStream(printed, true));
		try {
			ScheduledISSession scheduled = new ScheduledISSession();
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			assertEquals(today + " 17:57:01", scheduled.getStartTime());
			assertEquals(today + " 17:57:10", scheduled.getStopTime());
			await("the naming task", () -> printed.toString().contains("SessionSchedulingTimer named and started"));
			// times already past today run at once
			if (new Date().after(scheduled.stopTimeDate)) {
				await("the start and stop tasks",
						() -> printed.toString().contains("session started") && printed.toString().contains("session stop"));
			}
		} finally {
			// Restoring in finally keeps a failed assertion from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
	}
}
