package de.norvovex.modules.billex;

import com.infodesire.v20.util.BaseException;

/**
 * Raised when a Billex gateway cannot initialise, export or archive.
 */
public class BillexException extends BaseException {

	public BillexException( String message ) {
		super( message );
	}

	public BillexException( Throwable rootCause ) {
		super( rootCause );
	}

}
