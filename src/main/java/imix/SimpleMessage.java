package imix;

/**
 * imix core class (written for this project): a plain Message parsed from its string.
 */
public class SimpleMessage extends Message {

	public SimpleMessage(String messageData, DataDictionary dataDictionary, boolean validateChecksum)
			throws InvalidMessage {
		fromString(messageData, dataDictionary, validateChecksum);
	}
}
