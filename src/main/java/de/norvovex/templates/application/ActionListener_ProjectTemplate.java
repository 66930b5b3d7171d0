/*
 * Handles lifecycle events for project-template documents; each event's source is the document
 * itself. On creation it presets the planned begin date, the project manager and, when the
 * template has a currency field, the configured currency. On validity checking it merges the
 * generic validator's result with the document's own validity. It also flags a planned begin that
 * lies after the planned end.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/** Triggered actions for template 'ProjectTemplate' */
public class ActionListener_ProjectTemplate implements ExtendedActionListener
{

public void actionPerformed (ActionEvent evt) throws Exception
{
   Document doc = (Document) evt.getSource ();
   
   if (evt.getActionCommand().equals("AfterCreate"))
   {
      Application app = doc.getApplication ();
      Projectile proj = (Projectile) app.getData ("Projectile");
      DateTime today = app.now();
      doc.setValue ("ProjectBeginDatePlanning", new Value (today, (byte) 4));
      // When getUser returns null, the Projectmanager field is left unset.
      Document user = proj.getUser();
      if (user !=null)
      {
         user.getValue("Employee");
         doc.setValue ("Projectmanager", new DocumentLink (user));
      }
      // The currency is copied only when the template defines that field and the configuration
      // exists and holds a currency link; otherwise the field keeps its value.
      if (doc.hasValue ("Currency"))
      {
	 Document config = proj.getConfig ();
	 if (config != null)
	 {
	    config.getValue ("Currency");
	    DocumentLink c = config.documentLinkValue ("Currency");
	    if (c != null)
	       doc.setValue ("Currency", c);
	 }
      }
   } 
   else if (evt.getActionCommand().equals("ValidityChecking"))
   {
      valid (doc);
   }
   else if (evt.getActionCommand().equals("AcceptChange"))
   {
      acceptChange (doc);
   }
   else if (evt.getActionCommand().equals("AfterInsert"))
   {
      
   }
   else if (evt.getActionCommand().equals("BeforeDelete"))
   {
   }
}

protected boolean valid (Document doc)
{
   Application app = doc.getApplication ();
   DocumentValidator validator = new DocumentValidator ();
   DocumentValidity validity = validator.validate (doc);
   acceptChange (doc);
   // Either side may be null, so validity stays null only when the validator and the document both
   // report nothing.
   if (validity == null)
      validity = doc.getValidity ();
   else
      validity.add (doc.getValidity ());
   
   DateTime beginProjectTemplate = new DateTime (doc.getValue ("ProjectBeginDatePlanning").dateValue());
   DateTime endProjectTemplate = new DateTime (doc.getValue ("ProjectEndDatePlanning").dateValue());
   // compare > 0 means the begin lies after the end; equal dates pass. The message is recorded
   // only when no earlier problem produced a validity.
   if (beginProjectTemplate.compare(endProjectTemplate) > 0)
    
   {
      if (validity == null)
      {
         validity = new DocumentValidity (app, (byte) 2, null);
         validity.invalidateField ("ProjectEndDatePlanning", (byte) 2, "Dates of begin and end of project in wrong order");
      }
   }
   
   // A non-null validity is stored on the document and reported as false; null means the document
   // passed.
   if (validity != null)
   {
      doc.setValidity (validity);
      return false;
   }
   else
   {
      return true;
   }

}

protected boolean acceptChange (Document doc)
{
   DocumentValidity validity = null;

   if (validity != null)
   {
      doc.setValidity (validity);
      return false;
   }
   else
   {
      return true;
   }

}

}
