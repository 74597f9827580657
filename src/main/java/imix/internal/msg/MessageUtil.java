package imix.internal.msg;

import imix.CharsetSupport;
import imix.FieldMap;
import imix.FieldNotFound;
import imix.Message;
import imix.SessionID;
import imix.SystemTime;

import java.io.UnsupportedEncodingException;

public class MessageUtil {

	static long testCount = 1;

	public static void insertSendingTime(Message.Header header) {
		header.setUtcTimeStamp(52, SystemTime.getDate(), true);
	}

	public static void addHeader(Message fixMessage, SessionID sessionID) {
		Message.Header header = fixMessage.getHeader();
		header.setString(8, sessionID.getBeginString());
		header.setString(49, sessionID.getSenderCompID());
		header.setString(56, sessionID.getTargetCompID());
		String senderSubID = sessionID.getSenderSubID();
		if (senderSubID != null && !"".equals(senderSubID)) {
			header.setString(50, sessionID.getSenderSubID());
		}
		String targetSubID = sessionID.getTargetSubID();
		if (targetSubID != null && !"".equals(targetSubID)) {
			header.setString(57, sessionID.getTargetSubID());
		}

	}

	public static void removeHeader(Message fixMessage) {
		Message.Header header = fixMessage.getHeader();
		if (header.isSetField(8)) {
			header.removeField(8);
		}

		if (header.isSetField(49)) {
			header.removeField(49);
		}

		if (header.isSetField(56)) {
			header.removeField(56);
		}

		if (header.isSetField(50)) {
			header.removeField(50);
		}

		if (header.isSetField(57)) {
			header.removeField(57);
		}

		if (header.isSetField(52)) {
			header.removeField(52);
		}
	}

	public static void reverseSessionID(Message fixMessage) {

		SessionID sessionID = getReverseSessionID(fixMessage);

		removeHeader(fixMessage);

		addHeader(fixMessage, sessionID);

	}

	public static SessionID getReverseSessionID(Message fixMessage) {
		Message.Header header = fixMessage.getHeader();
		return new SessionID(getFieldOrDefault(header, 8, null),
				getFieldOrDefault(header, 56, null), 
				getFieldOrDefault(header, 49, null),
				getFieldOrDefault(header, 57, null), 
				getFieldOrDefault(header, 50, null));
	}

	public static SessionID getSessionID(Message fixMessage)
			throws FieldNotFound {
		Message.Header header = fixMessage.getHeader();
		return new SessionID(getFieldOrDefault(header, 8, null),
				getFieldOrDefault(header, 49, null), 
				getFieldOrDefault(header, 56, null),
				getFieldOrDefault(header, 50, null), 
				getFieldOrDefault(header, 57, null));

	}

	public static String getFieldOrDefault(FieldMap fields, int tag,
			String defaultValue) {

		if (fields.isSetField(tag)) {
			try {
				return fields.getString(tag);
			} catch (FieldNotFound e) {
				return null;
			}
		}

		return defaultValue;

	}

	public static String brief(Message message) {
		String brief = "【"+(testCount++)+"】";
		try {
			//MsgType
			brief += "<"+message.getHeader().getString(35)+">";
			//MsgSeqNum
			if(message.getHeader().isSetField(34))
				brief += "["+message.getHeader().getString(34)+"]  ";
			//OnBehalfOfCompID
			if(message.getHeader().isSetField(115))
				brief += "("+message.getHeader().getString(115)+")";
			//SenderCompID->TargetCompID
			if(message.getHeader().isSetField(49)&&message.getHeader().isSetField(56)){
				brief+=message.getHeader().getString(49)+"->";
				brief+=message.getHeader().getString(56);
			}
			//DeliverySessionID
			if(message.getHeader().isSetField(128)){
				brief+="("+message.getHeader().getString(128)+")";
			}
		} catch (FieldNotFound e) {
			e.printStackTrace();
		}
		return brief;
	}

	/**
	 * Determines if message is an administrative message.
	 * 
	 * @param message
	 * @return true if message is an admin message, false otherwise.
	 * @throws FieldNotFound
	 */
	public static boolean isAdminMessage(Message message) throws FieldNotFound {
		return message.isAdmin();
	}

	/**
	 * Sets PossResend field for outgoing message.
	 *
	 * @param message
	 */
	public static void setPossResend(Message message) {
		Message.Header header = message.getHeader();
		header.setBoolean(97, true);
	}

	/**
	 * Sets PossResend field for replayed message string, fixing up body length and checksum.
	 * 
	 * @param strMessage
	 */
	public static String addPossResendToString(String strMessage)
			throws FieldNotFound {
		String strPossResend = "\u000197=Y";
		int resendTagStart;
		int resendTagValueEnd;

		if (strMessage.indexOf(strPossResend + '\001') != -1)
			return strMessage;

		resendTagStart = strMessage.indexOf("\u000197=");
		resendTagValueEnd = resendTagStart;
		if (resendTagStart != -1) {
			resendTagValueEnd = strMessage.indexOf("\001", resendTagStart + 1);
			strMessage = strMessage.substring(0, resendTagStart)
					+ strMessage.substring(resendTagValueEnd);
		}
		int bodyLengthTagStart = strMessage.indexOf("\u00019=");
		int bodyLengthTagValueStart = strMessage.indexOf("\u000135=",
				bodyLengthTagStart + 1);
		int bodyLengthTagValueEnd = strMessage.indexOf("\001",
				bodyLengthTagValueStart + 1);
		int bodyLength = Integer.parseInt(strMessage.substring(
				bodyLengthTagStart + 3, bodyLengthTagValueStart));
		int newBodyLength = bodyLength - (resendTagValueEnd - resendTagStart)
				+ strPossResend.length();
		String newString = strMessage.substring(0, bodyLengthTagStart + 3)
				+ newBodyLength
				+ strMessage.substring(bodyLengthTagValueStart,
						bodyLengthTagValueEnd) + strPossResend
				+ strMessage.substring(bodyLengthTagValueEnd);
		int checkSumStart = newString.lastIndexOf("\u000110=");
		int newCheckSum = checkSum(newString);
		newString = newString.substring(0, checkSumStart + 4)
				+ String.format("%03d", newCheckSum) + "\u0001";

		return newString;
	}

	public static String removePassword(String message) {
		String result = message;
		if (result.indexOf("\u0001554=") > -1) {
			String[] messagePart = result.split("\u0001554=");
			if (messagePart.length == 2)
				result = messagePart[0] + "\001"
						+ messagePart[1].substring(messagePart[1].indexOf("\001") + 1);
		}
		if (result.indexOf("\u000110193=") > -1) {
			String[] messagePart = result.split("\u000110193=");
			if (messagePart.length == 2)
				result = messagePart[0] + "\001"
						+ messagePart[1].substring(messagePart[1].indexOf("\001") + 1);
		}
		return result;
	}

	private static int checkSum(String s) throws FieldNotFound {
		byte[] data = null;
		int checkSumStart = s.lastIndexOf("\u000110=");
		try {
			data = s.substring(0, checkSumStart).getBytes(CharsetSupport.getCharset());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IndexOutOfBoundsException e) {
			throw new FieldNotFound(10);
		}

		int sum = 0;
		for (int i = 0; i < data.length; ++i) {
			sum += data[i];
		}
		// add the SOH preceding the checksum field, which the substring excludes
		sum = (sum + 1) % 256;
		return (sum & 0xFF);
	}

}
