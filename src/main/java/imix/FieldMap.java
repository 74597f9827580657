/*
 * Wraps a QuickFIX/J field map and passes each call straight to it. The getters turn QuickFIX/J's
 * FieldNotFound into this package's FieldNotFound for the same tag, so callers catch only imix
 * exceptions.
 */
package imix;

import java.util.Date;

/**
 * imix core class (written for this project): a set of tag=value fields, kept in a QuickFIX/J
 * FieldMap.
 */
public class FieldMap {

	private final quickfix.FieldMap fields;

	/**
	 * Keeps the map it is given rather than a copy, so Message and its Header write into the very
	 * maps QuickFIX/J later turns into the wire string.
	 */
	FieldMap(quickfix.FieldMap fields) {
		this.fields = fields;
	}

	public void setString(int field, String value) {
		fields.setString(field, value);
	}

	public String getString(int field) throws FieldNotFound {
		try {
			return fields.getString(field);
		} catch (quickfix.FieldNotFound e) {
			throw new FieldNotFound(field);
		}
	}

	public boolean isSetField(int field) {
		return fields.isSetField(field);
	}

	public void removeField(int field) {
		fields.removeField(field);
	}

	public boolean getBoolean(int field) throws FieldNotFound {
		try {
			return fields.getBoolean(field);
		} catch (quickfix.FieldNotFound e) {
			throw new FieldNotFound(field);
		}
	}

	public void setBoolean(int field, boolean value) {
		fields.setBoolean(field, value);
	}

	public int getInt(int field) throws FieldNotFound {
		try {
			return fields.getInt(field);
		} catch (quickfix.FieldNotFound e) {
			throw new FieldNotFound(field);
		}
	}

	public void setUtcTimeStamp(int field, Date value, boolean includeMilliseconds) {
		fields.setUtcTimeStamp(field, value, includeMilliseconds);
	}
}
