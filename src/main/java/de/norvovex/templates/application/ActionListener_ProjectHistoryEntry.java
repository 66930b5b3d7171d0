/*
 * Dispatches events for history entry documents by action command, and only validity checking and
 * change acceptance do any work. Validity checking combines the generic validator's findings with
 * the validity the document already holds. It then attaches the combined result and reports false
 * whenever there is one.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This <code>ActionListener</code> will be called when a special event happens on a document.
 */
public class ActionListener_ProjectHistoryEntry implements ExtendedActionListener
{
	public void actionPerformed(ActionEvent e) throws Exception
	{
		Document d = (Document) e.getSource();
		d.getApplication ();
		
		if ( e.getActionCommand().equals("AfterCreate") )
		{
		} else 
		if ( e.getActionCommand().equals("ValidityChecking") )
		{
			valid(d);
		} else
		if ( e.getActionCommand().equals("AcceptChange") )
		{
			acceptChange(d);
		} else
		if ( e.getActionCommand().equals("AfterInsert") )
		{
		} else
		if ( e.getActionCommand().equals("BeforeDelete") )
		{
		}
		
	}
	
	/*
	 * Validity Checking
	 */	
	protected boolean valid(Document doc) 
	{
		Application app = doc.getApplication ();
		Projectile pro = (Projectile) app.getData ("Projectile");
		DocumentValidity dv=null;
		
		DocumentValidator dvr = new DocumentValidator ();
		dv	= dvr.validate (doc);
		
		/* Accept / Reject changes */
		acceptChange (doc);
		
		// With no validator result, the document's own validity stands alone; otherwise it is
		// merged into the validator's result.
		if (dv==null) {
			dv	= doc.getValidity ();
		} else {
			dv.add (doc.getValidity ());
		}

		/* Attach validity to document */
		if (dv	!= null) {
			// A non-null validity from either source makes the check fail.
			doc.setValidity  (dv);
			return false;
		} else {
			return true;
		}
	}

	/*
	 * Accept changes
	 */
	protected boolean acceptChange	(Document doc)
	{
		// dv is never assigned, so acceptChange sets no validity and always reports true.
		DocumentValidity dv	= null;
										
		/* Attach validity to document */
		if (dv	!= null) {
			doc.setValidity  (dv);
			return false;
		} else {
			return true;
		}
	}
}
