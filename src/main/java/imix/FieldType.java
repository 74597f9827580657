package imix;

/**
 * imix core class (written for this project): the type of a dictionary field.
 */
public class FieldType {

	private final quickfix.FieldType type;

	FieldType(quickfix.FieldType type) {
		this.type = type;
	}

	public Class<?> getJavaType() {
		return type.getJavaType();
	}
}
