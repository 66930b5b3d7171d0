package de.norvovex.modules.datev;

import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.BaseException;

/**
 * Raised when a document cannot be booked to Datev; the message says why.
 */
public class DatevException extends BaseException {

	public DatevException(String message) {
		super(message);
	}

	public DatevException(Throwable rootCause) {
		super(rootCause);
	}

	/**
	 * The message as shown to the user (callers look it up as a caption under "Error").
	 */
	public String toString(Translator translator) {
		return getLocalizedMessage(translator);
	}
}
