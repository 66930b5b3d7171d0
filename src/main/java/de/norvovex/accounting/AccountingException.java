package de.norvovex.accounting;

/**
 * A transaction could not be checked, performed or saved. The type is one of the error codes of
 * AccountingSystem (e.g. SAME_ACCOUNT), which messageBox maps to a message key.
 */
public class AccountingException extends Exception {

	private final byte type;

	public AccountingException(byte type) {
		super("Accounting error " + type);
		this.type = type;
	}

	public AccountingException(byte type, String message) {
		super("Accounting error " + type + ": " + message);
		this.type = type;
	}

	public byte getType() {
		return type;
	}

}
