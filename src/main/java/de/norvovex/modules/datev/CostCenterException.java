package de.norvovex.modules.datev;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;

/**
 * Error type for cost center failures in the Datev module; every constructor only passes its
 * arguments on to BaseException.
 */
public class CostCenterException extends BaseException {

	/**
	 * Initializes a new instance of the {@link CostCenterException} class.
	 */
    public CostCenterException() {
        super();
    }

    /**
     * Initializes a new instance of the {@link CostCenterException} class.
     * 
     * @param message the message
     */
    public CostCenterException(LocalizedString message) {
        super(message);
    }

    /**
     * Initializes a new instance of the {@link CostCenterException} class.
     * 
     * @param rootCause the root cause of the exception
     */
    public CostCenterException(Throwable rootCause) {
        super(rootCause);
    }

    /**
     * Initializes a new instance of the {@link CostCenterException} class.
     * 
     * @param rootCause the root cause of the exception
     * @param message the message
     */
    public CostCenterException(Throwable rootCause, LocalizedString message) {
        super(rootCause, message);
    }
    
    /**
     * Initializes a new instance of the {@link CostCenterException} class.
     * 
     * @param message the message
     */
    public CostCenterException(String message) {
        // Plain text is wrapped in a LocalizedString with a null first argument, so callers
        // without a caption key can still raise this exception.
        super(new LocalizedString(null, message));
    }

}
