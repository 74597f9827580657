package imix;

/**
 * imix core class (written for this project): a message dictionary read by QuickFIX/J from a file,
 * else from the class path.
 */
public class DataDictionary {

	private final quickfix.DataDictionary dictionary;

	public DataDictionary(String fileName) throws ConfigError {
		try {
			dictionary = new quickfix.DataDictionary(fileName);
		} catch (quickfix.ConfigError e) {
			throw new ConfigError(e.getMessage());
		}
	}

	quickfix.DataDictionary getDictionary() {
		return dictionary;
	}

	public void validate(Message message) throws IncorrectTagValue, FieldNotFound, IncorrectDataFormat {
		try {
			dictionary.validate(message.getMessage());
		} catch (quickfix.IncorrectTagValue e) {
			throw new IncorrectTagValue(e.toString());
		} catch (quickfix.FieldNotFound e) {
			throw new FieldNotFound(e.field);
		} catch (quickfix.IncorrectDataFormat e) {
			throw new IncorrectDataFormat(e.getMessage());
		} catch (RuntimeException e) {
			// a tag the dictionary lacks, a wrong version or a bad structure
			throw new IncorrectTagValue(e.getMessage());
		}
	}

	public FieldType getFieldTypeEnum(int field) {
		return new FieldType(dictionary.getFieldType(field));
	}
}
