/*
 * Checked exception built from a message, a cause, or both, with no state of its own.
 */
package imix.internal.connection;

public class DoNotContinue extends Exception {

	public DoNotContinue(String string) {
		super(string);
	}

	public DoNotContinue(Exception e) {
		super(e);
	}
	
	public DoNotContinue(String string, Exception e) {
		super(string, e);
	}

}
