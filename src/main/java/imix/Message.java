package imix;

/**
 * imix core class (written for this project): a message with its header, parsed and written by
 * QuickFIX/J.
 */
public class Message extends FieldMap {

	private final quickfix.Message message;

	private final Header header;

	public Message() {
		this(new quickfix.Message());
	}

	private Message(quickfix.Message message) {
		super(message);
		this.message = message;
		this.header = new Header(message.getHeader());
	}

	public Header getHeader() {
		return header;
	}

	public boolean isAdmin() {
		return message.isAdmin();
	}

	quickfix.Message getMessage() {
		return message;
	}

	/**
	 * @param validateChecksum checks BodyLength and CheckSum too
	 */
	public void fromString(String messageData, DataDictionary dataDictionary, boolean validateChecksum)
			throws InvalidMessage {
		try {
			message.fromString(messageData, dataDictionary.getDictionary(), validateChecksum);
		} catch (quickfix.InvalidMessage e) {
			throw new InvalidMessage(e.getMessage());
		}
	}

	/**
	 * The wire string, with BodyLength and CheckSum computed.
	 */
	@Override
	public String toString() {
		return message.toString();
	}

	public static class Header extends FieldMap {

		Header(quickfix.FieldMap fields) {
			super(fields);
		}
	}
}
