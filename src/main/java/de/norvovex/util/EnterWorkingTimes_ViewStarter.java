/*
 * Opens a new EnterWorkingTimes_Dialog. An ApplicationException raised while showing it is passed
 * to ExceptionHandler rather than leaving perform.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.GeneralAction;

/**
 * Start the EnterWorkingTimes_Dialog.
 *
 */
@SuppressWarnings( "rawtypes" )
public class EnterWorkingTimes_ViewStarter extends GeneralAction {

	@Override
	public void perform( Object source ){
		try{
			application.showView( new EnterWorkingTimes_Dialog( application ) );
		} catch( ApplicationException ex ){
			ExceptionHandler.handle( ex );
		}
	}

}
