/*
 * Tests the rule language of MessageFilter as read from a session's FilterOut or FilterIn setting.
 * Rules are separated by ';' and the conditions of one rule by ','. Each condition is a tag, an
 * operator (=, >, < or *) and a value. filterOut takes the raw message string and filterIn a
 * parsed Message, and each returns true when some rule has all its conditions hold. Test messages
 * are type B from the IMIX.1.0 factory, with the sequence number in tag 34, the sending time in 52
 * and the text in 58.
 */
package imix.internal.msg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imix.Message;
import imix.imix10.MessageFactory;
import imix.internal.SLFLogFactory;
import imix.internal.cfg.SessionInfo;

import org.junit.Test;

public class MessageFilterTest {

	/**
	 * Builds a filter whose session settings hold only a FilterOut entry; the logger name is just
	 * a label.
	 */
	private static MessageFilter filterOut(String rules) {
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.add("FilterOut", rules);
		return new MessageFilter(sessionInfo, SLFLogFactory.getStaticLogger("MessageFilterTest"));
	}

	/**
	 * Returns the message's string form, which is what filterOut reads.
	 */
	private static String message(String seqNum, String sendingTime, String text) {
		Message message = new MessageFactory().create("IMIX.1.0", "B");
		message.getHeader().setString(34, seqNum);
		message.getHeader().setString(52, sendingTime);
		message.setString(58, text);
		return message.toString();
	}

	@Test
	public void equalsMatchesTheWholeField() {
		// The message type is B, so "35=B" matches, while "35=BX" fails: '=' compares the whole
		// value, not a prefix.
		assertTrue(filterOut("35=B").filterOut(message("1", "20260101-10:00:00", "x")));
		assertFalse(filterOut("35=BX").filterOut(message("1", "20260101-10:00:00", "x")));
	}

	@Test
	public void greaterAndLessCompareNumbersStrictly() {
		assertTrue(filterOut("34>100").filterOut(message("150", "20260101-10:00:00", "x")));
		// 100 > 100 is false, so equal values never match '>' or '<'.
		assertFalse(filterOut("34>100").filterOut(message("100", "20260101-10:00:00", "x")));
		assertTrue(filterOut("34<100").filterOut(message("50", "20260101-10:00:00", "x")));
		assertFalse(filterOut("34<100").filterOut(message("150", "20260101-10:00:00", "x")));
	}

	@Test
	public void greaterAndLessCompareDatesAndTimes() {
		// The sending time carries milliseconds, and the rules below give a full date-time, a date
		// alone or a time alone.
		String message = message("1", "20260101-10:00:00.123", "x");
		assertTrue(filterOut("52>20251231-23:59:59").filterOut(message));
		assertFalse(filterOut("52<20251231-23:59:59").filterOut(message));
		// With a date alone, 20260101 is before 20260102, so '<' holds.
		assertTrue(filterOut("52<20260102").filterOut(message));
		// With a time alone, only the time of day is compared: 10:00:00.123 is after 09:30:00 but
		// not after 10:30:00.
		assertTrue(filterOut("52>09:30:00").filterOut(message));
		assertFalse(filterOut("52>10:30:00").filterOut(message));
	}

	@Test
	public void starFindsTextInStringFieldsOnly() {
		assertTrue(filterOut("58*secret").filterOut(message("1", "20260101-10:00:00", "top secret")));
		assertFalse(filterOut("58*secret").filterOut(message("1", "20260101-10:00:00", "public")));
		// Sequence number "1" does contain "1", yet '*' does not match on tag 34, which is not a
		// string field.
		assertFalse(filterOut("34*1").filterOut(message("1", "20260101-10:00:00", "x")));
	}

	@Test
	public void allConditionsOfOneRuleMustHoldAndAnyRuleFilters() {
		// Two rules: type B with text containing "a", or sequence number above 5.
		MessageFilter filter = filterOut("35=B,58*a;34>5");
		assertTrue(filter.filterOut(message("1", "20260101-10:00:00", "abc")));
		// "xyz" has no "a" and 1 is not above 5, so neither rule holds.
		assertFalse(filter.filterOut(message("1", "20260101-10:00:00", "xyz")));
		assertTrue(filter.filterOut(message("9", "20260101-10:00:00", "xyz")));
	}

	@Test
	public void unknownOperatorDiscardsTheRule() {
		// '!' is not an operator, so this rule is dropped and nothing filters; the next line shows
		// that a valid rule beside it still applies.
		assertFalse(filterOut("58!x").filterOut(message("1", "20260101-10:00:00", "x")));
		assertTrue(filterOut("58!x;35=B").filterOut(message("1", "20260101-10:00:00", "x")));
	}

	@Test
	public void filterInLooksAtTheParsedMessage() throws Exception {
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.add("FilterIn", "58*drop");
		MessageFilter filter = new MessageFilter(sessionInfo, SLFLogFactory.getStaticLogger("MessageFilterTest"));
		// filterIn is given the Message parsed by stringToMessage, not the string.
		assertTrue(filter.filterIn(MessageConverter.stringToMessage(message("1", "20260101-10:00:00", "drop me"), false, false)));
		assertFalse(filter.filterIn(MessageConverter.stringToMessage(message("1", "20260101-10:00:00", "keep"), false, false)));
	}
}
