package imix.internal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import imix.IncorrectTagValue;
import imix.InvalidMessage;
import imix.Message;
import imix.SessionID;
import imix.SimpleMessage;
import imix.UnsupportedMessageType;
import imix.UnsupportedVersion;
import imix.imix10.Logon;
import imix.imix10.Logout;

import org.junit.Test;

/**
 * Message conversion, MessageUtil and MessageCracker.
 */
public class MessageTest {

	private static Logon logon() {
		Logon logon = new Logon();
		logon.getHeader().setString(49, "CLIENT");
		logon.getHeader().setString(56, "SERVER");
		logon.setString(553, "user");
		return logon;
	}

	@Test
	public void logonRoundTripsWithDictionaryValidation() throws Exception {
		String logon = logon().toString();
		Message message = MessageConverter.stringToMessage(logon, true, true);
		assertTrue(message instanceof Logon);
		assertTrue(message.isAdmin());
		assertEquals(logon, message.toString());
	}

	@Test
	public void tagTheDictionaryLacksFailsOnlyWithValidation() throws Exception {
		Logon logon = logon();
		logon.setString(9999, "x");
		assertEquals("x", MessageConverter.stringToMessage(logon.toString(), true, false).getString(9999));
		try {
			MessageConverter.stringToMessage(logon.toString(), true, true);
			fail("validated a tag the dictionary lacks");
		} catch (IncorrectTagValue expected) {
		}
	}

	@Test
	public void badStringsAreRefused() throws Exception {
		try {
			MessageConverter.stringToMessage("8=FIX.4.4\0019=5\00135=0\00110=000\001", false, false);
			fail("took another version");
		} catch (UnsupportedVersion expected) {
		}
		try {
			MessageConverter.stringToMessage("no equals sign", false, false);
			fail("took a string without '='");
		} catch (InvalidMessage expected) {
			assertFalse(expected instanceof UnsupportedVersion);
		}
		try {
			MessageConverter.stringToMessage(logon().toString().replace("553=user", "553=usex"), true, false);
			fail("took a wrong checksum");
		} catch (InvalidMessage expected) {
		}
	}

	@Test
	public void simpleMessageKeepsTheFields() throws Exception {
		SimpleMessage message = MessageConverter.stringToSimpleMessage(logon().toString(), true);
		assertEquals("CLIENT", message.getHeader().getString(49));
		assertEquals("user", message.getString(553));
	}

	@Test
	public void possResendKeepsBodyLengthAndCheckSumValid() throws Exception {
		String withFlag = MessageUtil.addPossResendToString(logon().toString());
		assertTrue(MessageConverter.stringToMessage(withFlag, true, true).getHeader().getBoolean(97));

		Logon notResent = logon();
		notResent.getHeader().setBoolean(97, false);
		String replaced = MessageUtil.addPossResendToString(notResent.toString());
		assertTrue(MessageConverter.stringToMessage(replaced, true, true).getHeader().getBoolean(97));
		assertFalse(replaced.contains("97=N"));

		boolean belowHundred = false;
		for (int i = 1; i <= 64; i++) {
			Logon logon = logon();
			logon.setString(553, "u".repeat(i));
			String replayed = MessageUtil.addPossResendToString(logon.toString());
			assertTrue(replayed, replayed.matches("(?s).*\u000110=\\d{3}\u0001"));
			belowHundred |= replayed.contains("\u000110=0");
		}
		assertTrue(belowHundred);
	}

	@Test
	public void passwordsAreRemoved() {
		String message = "8=IMIX.1.0\00135=A\001554=secret\00110193=other\001553=user\00110=000\001";
		assertEquals("8=IMIX.1.0\00135=A\001553=user\00110=000\001", MessageUtil.removePassword(message));
	}

	@Test
	public void reverseSessionIDSwapsSenderAndTarget() {
		Logon logon = logon();
		logon.getHeader().setString(50, "desk");
		assertEquals(new SessionID("IMIX.1.0", "SERVER", "CLIENT", null, "desk"), MessageUtil.getReverseSessionID(logon));
	}

	public static class LogoutCracker extends MessageCracker {
		Logout seen;

		public void onMessage(Logout logout) {
			seen = logout;
		}
	}

	@Test
	public void crackerDispatchesByMessageClass() throws Exception {
		LogoutCracker cracker = new LogoutCracker();
		Logout logout = new Logout();
		cracker.messageCrack(logout);
		assertSame(logout, cracker.seen);
		try {
			cracker.messageCrack(logon());
			fail("cracked a type without handler");
		} catch (UnsupportedMessageType expected) {
		}
	}
}
