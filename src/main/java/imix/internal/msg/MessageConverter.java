/*
 * Turns raw IMIX strings into Message or SimpleMessage objects and turns Message objects back into
 * strings, with optional validation against an XML data dictionary. Parsing reads the first
 * field's value as the version and rejects anything other than IMIX.1.0. It then scans for tag 35
 * so the factory can pick the concrete message class, and only after that does the message parse
 * itself. Dictionaries are loaded once per version and kept in a static cache that every caller
 * shares, including the filter-rule parsing in this package.
 */
package imix.internal.msg;

import imix.ConfigError;
import imix.DataDictionary;
import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.InvalidMessage;
import imix.Message;
import imix.SimpleMessage;
import imix.UnsupportedVersion;
import imix.imix10.MessageFactory;

import java.util.Hashtable;
import java.util.Map;

/**
 * Provides functionality for converting messages to and from its string
 * format
 */
public class MessageConverter {
	/**
	 * Keyed by a file name built from the version, so IMIX.1.0 maps to IMIX10.xml. Entries are
	 * only ever added, never removed.
	 */
	private static Map<String, DataDictionary> dictionaryCache = new Hashtable<String, DataDictionary>();

	/**
	 * Converts message string to Message object using configured data dictionaries and default factory.
	 */
	public static Message stringToMessage(String strMsg, boolean validateSum,
			boolean doDDValidation) throws InvalidMessage, IncorrectTagValue,
			FieldNotFound, IncorrectDataFormat, ConfigError {

		// The first field's value is treated as the version without checking that its tag is 8.
		String beginString = extractField(strMsg);
		if (!beginString.equals("IMIX.1.0")) {
			throw new UnsupportedVersion();
		}

		// now we have a well formed imix message, extract the msgtype
		DataDictionary dataDictionary = getDataDictionary(beginString);
		String msgType = getMessageType(strMsg);

		MessageFactory messageFactory = new MessageFactory();
		// The factory needs both the version and the message type to choose the class. The cached
		// dictionary is then handed to fromString for parsing.
		Message message = messageFactory.create(beginString, msgType);
		message.fromString(strMsg, dataDictionary, validateSum);

		// 用xml dd来验证消息
		if (doDDValidation)
			dataDictionary.validate(message);

		return message;
	}

	public static SimpleMessage stringToSimpleMessage(String strMsg,
			boolean validateSum) throws InvalidMessage, ConfigError {
		String beginString = extractField(strMsg);
		if (!beginString.equals("IMIX.1.0")) {
			throw new UnsupportedVersion();
		}
		DataDictionary dataDictionary = getDataDictionary(beginString);
		return new SimpleMessage(strMsg, dataDictionary,
				validateSum);
	}

	public static DataDictionary getDataDictionary(String beginString)
			throws ConfigError {
		// Dots are stripped and .xml is appended. If the DataDictionary constructor throws
		// ConfigError, the put below is skipped, so nothing is cached for that version.
		String path = new StringBuilder(beginString.replaceAll("\\.", ""))
				.append(".xml").toString();
		DataDictionary result = dictionaryCache.get(path);
		if (result == null) {
			result = new DataDictionary(path);
			dictionaryCache.put(path, result);
		}
		return result;
	}

	private static DataDictionary getDataDictionary(Message message)
			throws FieldNotFound, ConfigError {
		// Tag 8 must be present in the header, otherwise FieldNotFound propagates. The rest
		// repeats the public lookup by version.
		String beginString = message.getHeader().getString(8);
		String path = new StringBuilder(beginString.replaceAll("\\.", ""))
				.append(".xml").toString();
		DataDictionary result = dictionaryCache.get(path);
		if (result == null) {
			result = new DataDictionary(path);
			dictionaryCache.put(path, result);
		}
		return result;
	}

	private static String extractField(String strMsg) throws InvalidMessage {
		// first extract the tag number
		int equalsOffset = strMsg.indexOf('=', 0);
		if (equalsOffset == -1)
			throw new InvalidMessage("Equal sign not found");

		int tag = -1;
		try {
			// Everything before the first '=' must parse as an integer tag; otherwise the string
			// is rejected as InvalidMessage.
			tag = Integer.parseInt(strMsg.substring(0, equalsOffset));
		} catch (NumberFormatException e) {
			throw new InvalidMessage("bad tag format: " + e.getMessage());
		}

		// then extract the field value
		int sohOffset = strMsg.indexOf('\001', equalsOffset + 1);
		if (sohOffset == -1)
			throw new InvalidMessage("SOH not found at end of field: " + tag);

		// Example: for 8=IMIX.1.0 followed by SOH, this returns IMIX.1.0.
		return strMsg.substring(equalsOffset + 1, sohOffset);
	}

	/**
	 * Extracts the MsgType (35) value by scanning the raw message string.
	 */
	public static String getMessageType(String messageString)
			throws InvalidMessage {
		// Takes the first occurrence of 35= anywhere in the string, then walks forward to the next
		// SOH. For example, ...35=D followed by SOH yields D.
		int messageTypeTagStart = messageString.indexOf("35=");
		if (messageTypeTagStart == -1)
			throw new InvalidMessage("missing message type");
		int messageTypeValueStart = messageTypeTagStart + 3;
		int messageTypeEnd = Math.min(messageString.length(),
				messageTypeValueStart);
		do {
			if (messageString.charAt(messageTypeEnd) == '\001') {
				return messageString.substring(messageTypeValueStart,
						messageTypeEnd);
			}
			messageTypeEnd++;
		} while (messageTypeEnd < messageString.length());
		// Reached when no SOH follows the value of tag 35.
		throw new InvalidMessage("couldn't extract message type");
	}

	public static String messageToString(Message message, boolean doDDValidation) throws InvalidMessage, FieldNotFound,
	ConfigError, IncorrectTagValue, IncorrectDataFormat {
		// The dictionary is chosen from the message's own tag 8, so that header field must be set
		// even when validation is off.
		DataDictionary dataDictionary = getDataDictionary(message);
		// 用xml dd来验证消息
		if (doDDValidation) {
			dataDictionary.validate(message);
		}
		return message.toString();
	}
}
