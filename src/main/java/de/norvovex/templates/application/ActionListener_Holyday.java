/*
 * Handles events on a holiday document. On creation it copies Filiale from the configuration and
 * clears HalfDay. Before insertion it queries WorkingTime documents whose Date falls within the
 * holiday and whose Presence is one of the entries of the PresenceNotOnFreeDays collection, and if
 * any exist it shows an error dialog in the current view. Validity checking merges the generic
 * validator's result with the document's stored validity and, when nothing else is wrong, adds an
 * error on DateEnd if the begin lies after the end.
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
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * An event listener for document of type Feiertag
 * 
 */
public class ActionListener_Holyday implements
      ExtendedActionListener
{

   public void actionPerformed( ActionEvent e ) throws Exception
   {
      Document document = (Document)e.getSource();
      
      if (e.getActionCommand().equals("AfterCreate"))
      {
         Application application = document.getApplication();
         // Take the default branch from the configuration
         Projectile projectile = (Projectile)application
               .getComponentOfType( Projectile.class );
         Document config = projectile.getConfig();
         // The default branch is copied only when the configuration returns a value for Filiale.
         Value branch = config.getValue( "Filiale" );
         if (branch != null)
         {
            document.setValue("Filiale", branch);
         }
         
         // HalfDay is reset only where the document actually has that field, so documents without
         // it are left unchanged.
         if (document.hasValue("HalfDay"))
         {
            document.setValue("HalfDay", new Value(false));
         }
      }
      else if (e.getActionCommand().equals("ValidityChecking"))
      {
         valid(document);
      }
      else if (e.getActionCommand().equals("AcceptChange"))
      {
         acceptChange(document);
      }      
      else if (e.getActionCommand().equals("AfterInsert"))
      {
      }
      else if (e.getActionCommand().equals("BeforeInsert"))
      {
         Application application = document.getApplication();
         Query q = new Query();
         // Access control is switched off for this query so the check is not limited by the
         // current user's access rights.
         q.setAccessControl( false );
         q.setDocumentType( "WorkingTime" );
         // DateBegin feeds the first Date condition; the second uses DateEnd or, when DateEnd is
         // empty, DateBegin again, so a holiday without an end is checked against its begin date
         // only.
         q.addQueryExpression( new QueryExpression( 
                              "Date", 
                              (byte) 5, 
                              document.getValue("DateBegin")));
         if (document.getValue("DateEnd").isNull())
         {
            // No holyday end defined
            q.addQueryExpression( new QueryExpression( 
                  "Date", 
                  (byte) 3, 
                  document.getValue("DateBegin")));
         }
         else
         {
            // holyday period defined
            q.addQueryExpression( new QueryExpression( 
                  "Date", 
                  (byte) 3, 
                  document.getValue("DateEnd")));
         }
         ValueList disallowedPresences = application.getCollectionManager().getCollection( "PresenceNotOnFreeDays" );
         // An empty PresenceNotOnFreeDays collection means no presence is forbidden, so the
         // handler returns before running the query and no warning appears.
         if (disallowedPresences.size()==0)
         {
            return;
         }
         else if (disallowedPresences.size()==1)
         {
            // Only one group element. No combined expression needed.
            q.addQueryExpression( new QueryExpression( 
                  "Presence", 
                  (byte) 0, 
                  disallowedPresences.get( 0 )));
         }
         else 
         {
            // Combine all elements in the "PresenceNotOnFreeDays"
            // value list into a logical OR-expression
            QueryExpression[] expressions = new QueryExpression[disallowedPresences.size()];
            // One Presence expression is built per collection entry; three entries give a
            // three-element array.
            for( int i = 0; i < disallowedPresences.size(); i++ )
            {
               expressions[i] = new QueryExpression( 
                     "Presence", 
                     (byte) 0, 
                     disallowedPresences.get( i ));               
            }
            // The array goes into a single composite expression, the logical OR named above, so
            // one query covers every forbidden presence.
            q.addQueryExpression( new QueryExpression(false, expressions) );
         }
         CollectionDocument allPresences = application.performQuery( q );
         // A single matching working time is enough for the warning; the dialog appears only when
         // a current view exists, and the handler returns normally either way.
         if (allPresences.getDocumentCount() != 0)
         {
            // Display warning
            View view = application.getCurrentView();
            if (view != null)
            {
               view.showDialog( new ViewDialog( (byte) 1, application.getCaption("Error", "There are presences during the Holiday which are not allowed on free days"),null) );
            }
         }
      }
      else if (e.getActionCommand().equals("BeforeDelete"))
      {
      }
      
   }

   /**
    * Checks data validity
    * @param document The document to be checked
    * @return Returns true if the document data is valid
    */
   protected boolean valid(Document document)
   {
      // Do the automatic validity checking
      DocumentValidator validator = new DocumentValidator();
      DocumentValidity validity = validator.validate(document);
      
      Application application = document.getApplication();
      acceptChange(document);
      if (validity == null)
      {
         validity = document.getValidity();
      }
      else
      {
         validity.add(document.getValidity());
      }

      
      // Both dates are wrapped before DateEnd is checked; endString is read separately, and a null
      // string is taken to mean no end date was entered.
      DateTime begin = new DateTime( document.getValue("DateBegin").dateValue() );
      DateTime end = new DateTime( document.getValue("DateEnd").dateValue() );
      
      String endString = document.getValue("DateEnd").stringValue();

      
     // The order check runs only when no other finding exists, so a document with other errors
     // gets no DateEnd message; e.g. a begin one day after the end makes compare return a value
     // above 0 and marks DateEnd invalid.
     if ((endString != null) && (begin.compare( end )>0) && (validity == null))
      {
         validity = new DocumentValidity(document,
               (byte) 2, null);
         // Declare this field as invalid
         validity.invalidateField("DateEnd", (byte) 2,
               "Wrong order of begin and end of holiday");
         
      }
     
      
      
      // actionPerformed ignores this return value; invalidity is reported only by storing the
      // validity on the document.
      if (validity != null)
      {         
         document.setValidity(validity);
         return false;
      }
      return true;      
   }

   protected boolean acceptChange(Document document)
   {
      // Is someone trying to change the holyday in any illegal away?
      DocumentValidity validity = null;
      
      if (validity != null)
      {
         document.setValidity(validity);
         return false;
      }
      return true;      
   }
   
}
