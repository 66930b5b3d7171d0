/*
 * Handles validity checking and change acceptance for a discount document, chosen by the event's
 * action command. The validator's result and the document's own validity are merged, and the
 * merged result is stored back on the document. Any other command is ignored.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Discount
		implements
		ExtendedActionListener
{


	public void actionPerformed(ActionEvent e) throws Exception
	{

		Document document = (Document)e.getSource();

		if(e.getActionCommand().equals("ValidityChecking")) {
			valid(document);

		} else if(e.getActionCommand().equals("AcceptChange")) {

			acceptChange(document);
		}
	}


	/**
	 * Returns false whenever a merged validity object exists. It returns true only when neither
	 * the validator nor the document reports one.
	 */
	protected boolean valid(Document document)
	{

		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);

		acceptChange(document);

		if(validity==null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}
		if(validity!=null) {
			document.setValidity(validity);
			return false;
		} else
			return true;
	}

	/**
	 * With validity fixed at null, this returns true and sets nothing on the document.
	 */
	protected boolean acceptChange(Document document)
	{
		// Accept user inputs and/or compute dependant values here
		DocumentValidity validity = null; // DEFAULT

		if(validity!=null) {
			document.setValidity(validity);
			return false;
		} else
			return true;
	}
}
