/*
 * Prints a message at a fixed start and stop time of day, each resolved against today's date,
 * using one daemon timer. The constructor turns the two time strings into dates, then queues a
 * naming task with no delay, followed by the start and stop tasks at their dates, all run on the
 * timer's single thread. The start and stop times can be read back formatted, and are rebuilt from
 * the strings when a field is null.
 */
package imix.internal.session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledISSession {

	final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Time of day to start the session
	String startTimeStr = "17:57:01";
	// Time of day to stop the session
	String stopTimeStr = "17:57:10";
	Date startTimeDate;
	Date stopTimeDate;

	/**
	 * A daemon timer, so pending tasks do not keep the JVM alive.
	 */
	Timer sessionSchedulingTimer = new Timer(true);

	public ScheduledISSession() throws ParseException {

		startTimeDate = generateTime(startTimeStr);
		stopTimeDate = generateTime(stopTimeStr);

		// Queued with no delay so the timer thread is renamed at once.
		sessionSchedulingTimer.schedule(new NamingTimerTask(), 0);

		// schedule the StartSessionTimerTask at the start time
		sessionSchedulingTimer.schedule(new StartSessionTimerTask(),
				startTimeDate);

		// schedule the StopSessionTimerTask at the stop time
		sessionSchedulingTimer.schedule(new StopSessionTimerTask(),
				stopTimeDate);
	}

	/**
	 * Keeps today's date and swaps in the given time: the current moment is formatted, split at
	 * the space, and the date part is joined to, say, "17:57:01" before parsing back. A time
	 * already past today yields a past date, which Timer runs immediately.
	 */
	protected Date generateTime(String time) throws ParseException {

		Date date = new Date();
		String datestr = dateTimeFormat.format(date);
		String[] dateAndTime = datestr.split(" ");
		String dateTimeStr = dateAndTime[0] + " " + time;

		return dateTimeFormat.parse(dateTimeStr);
	}

	public String getStartTime() throws ParseException {

		if (startTimeDate == null)
			startTimeDate = generateTime(startTimeStr);

		return dateTimeFormat.format(startTimeDate);
	}

	public String getStopTime() throws ParseException {

		if (stopTimeDate == null)
			stopTimeDate = generateTime(stopTimeStr);

		return dateTimeFormat.format(stopTimeDate);
	}

	class StartSessionTimerTask extends TimerTask {

		@Override
		public void run() {
			System.out.println("session started");
		}
	}

	class StopSessionTimerTask extends TimerTask {

		@Override
		public void run() {
			System.out.println("session stop");
		}
	}

	class NamingTimerTask extends TimerTask {

		@Override
		public void run() {

			Thread.currentThread().setName("SessionSchedulingTimer");
			System.out.println("SessionSchedulingTimer named and started");
		}
	}
}
