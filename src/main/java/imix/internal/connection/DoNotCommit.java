/*
 * Checked exception signalling that a received message must not be acknowledged; setDisconnectFlag
 * also records a disconnect request, read through isNeedDisconnect.
 */
package imix.internal.connection;

public class DoNotCommit extends Exception {

	/**
	 * False until setDisconnectFlag is called; nothing resets it.
	 */
	private boolean needDisconnect = false;
	
	public DoNotCommit(String string) {
		super(string);
	}

	public DoNotCommit(Exception e) {
		super(e);
	}
	
	public DoNotCommit(String string, Exception e) {
		super(string, e);
	}

	public void setDisconnectFlag() {
		needDisconnect  = true;
	}
	
	public boolean isNeedDisconnect() {
		return needDisconnect;
	}
}
