package imix;

import java.util.Date;

/**
 * imix core class (written for this project): the clock of the engine, from QuickFIX/J.
 */
public class SystemTime {

	public static long currentTimeMillis() {
		return quickfix.SystemTime.currentTimeMillis();
	}

	public static Date getDate() {
		return quickfix.SystemTime.getDate();
	}
}
