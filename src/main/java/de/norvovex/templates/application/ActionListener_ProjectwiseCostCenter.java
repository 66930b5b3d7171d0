/*
 * Validates ProjectwiseCostCenter documents on the ValidityChecking event only. It merges the
 * generic validator's result with the document's own validity. It then queries other
 * ProjectwiseCostCenter documents, filtered on Project and CostCenter with this document's values,
 * without access control. If this document's percentage plus theirs exceeds 100, Percentage is
 * flagged and the validity is stored on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/** Triggered actions for template 'ProjectwiseCostCenter' */
public class ActionListener_ProjectwiseCostCenter implements ExtendedActionListener
{

public void actionPerformed (ActionEvent evt) throws Exception
{
   Document doc = (Document) evt.getSource ();
   doc.getApplication();

   if (evt.getActionCommand().equals("ValidityChecking"))
   {
      valid (doc);
   }
}

protected boolean valid (Document doc)
{
   Application app = doc.getApplication ();
   Projectile projectile = (Projectile) app.getData ("Projectile");
   DocumentValidator validator = new DocumentValidator ();
   DocumentValidity validity = validator.validate (doc);
   if (validity == null)
      validity = doc.getValidity ();
   else
      validity.add (doc.getValidity ());

   if (validity == null)
      validity = new DocumentValidity (app, (byte) 0, "");

   Query query = new Query ();
   query.setAccessControl (false);
   query.setDocumentType ("ProjectwiseCostCenter");
   query.addQueryExpression (new QueryExpression (
                                "Project", (byte) 0, doc.getValue ("Project")));
   query.addQueryExpression (new QueryExpression (
                                "CostCenter", (byte) 1, doc.getValue ("CostCenter")));
   CollectionDocument result = app.performQuery (query);

   // The sum starts with this document's percentage, and a null or empty percentage on it or on
   // any result counts as zero. Example: 40 here plus 35 and 30 found gives 105, which is over 100
   // and flags Percentage, while exactly 100 passes.
   double sum = 0;
   if (doc.getValue ("Percentage") != null && 
       ! doc.getValue ("Percentage").isNull ())
      sum += doc.doubleValue ("Percentage");
      
   for (int i=0; i<result.getDocumentCount (); i++)
   {
      Document recipientDoc = (Document) result.getDocument (i);
      if (recipientDoc.getValue ("Percentage") != null && 
          ! recipientDoc.getValue ("Percentage").isNull ())
         sum += recipientDoc.doubleValue ("Percentage");
   }

   if (sum > 100)
   {
      if (validity == null)
         validity = new DocumentValidity (app, (byte) 2, null);
      validity.invalidateField (
         "Percentage", 
         (byte) 2, 
         app.getCaption ("Error", "The sum of percentages for the costcenters for this project may not exceed 100%"));
   }

   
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
