package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Budget;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This class is here to catch the Action events from an Budget document instance.
 * You can add additional methods to the class and call them in the
 * actionPerformed() method.
 */
public class ActionListener_Budget
  implements ExtendedActionListener
{

  /**
   * Implementation of ActionListener interface. This method is called when the
   * action event occurs on the object it is registered with. This method selects
   * the appropriate method to call.
   */
  public void actionPerformed( ActionEvent e )
    throws Exception
  {
    Document document = (Document)e.getSource();

    Application app = document.getApplication();
    Projectile projectile = (Projectile)app.getData( "Projectile" );
    // The cache is fetched for every command but used only by the hasChanged calls.
    ComputationCache cache = projectile.getRecalculateCache();
    
    if( e.getActionCommand().equals( "OnChange_Project" ) )
    {
        // DateBegin and DateEnd are copied from the project's planning dates, null values
        // included. A missing project is ignored, and an access error is logged.
        if( document.getValue( "Project" ).documentLinkValue() != null )
        {
            try
            {
                Document project = app.getDocument(document.getValue( "Project" ).documentLinkValue());
                Value ProjectBeginDatePlanning = project.getValue("ProjectBeginDatePlanning");
                Value ProjectEndDatePlanning = project.getValue("ProjectEndDatePlanning");
                document.setValue("DateBegin", ProjectBeginDatePlanning );
                document.setValue("DateEnd", ProjectEndDatePlanning );
            } 
            catch( DataNotFoundException ex ) 
            {
            } 
            catch( com.infodesire.v20.access.AccessException ex ) 
            {
                app.log( ex );
            }
        }
    } else
      if( e.getActionCommand().equals( "ValidityChecking" ) )
    {
      valid( document );
    } else
      if( e.getActionCommand().equals( "AcceptChange" ) )
    {
      acceptChange( document );
    } else
      if( e.getActionCommand().equals( "BeforeInsert" ) )
    {
        if( document.getValue( "Project" ).documentLinkValue() != null )
        {
            try
            {
                Document project = app.getDocument(document.getValue( "Project" ).documentLinkValue());
                AccessManager am = app.getAccessManager();
                // The budget takes its relatives and friends IDs from the linked project.
                // getAccessIDs must return at least two entries.
                AccessFormat rights = am.getRights(document, true);
                // Gruppen-/weitere ID
                Integer[] ids = projectile.getAccessIDs(project);
                rights.relatives=ids[0];
                rights.friends=ids[1];
                document.setAccess(rights);
            } 
            catch( DataNotFoundException ex ) 
            {
            } 
            catch( DatastoreException ex ) 
            {
                app.log( ex );
            } 
            catch( com.infodesire.v20.access.AccessException ex ) 
            {
                app.log( ex );
            }
        }

        Document config = projectile.getCustomization( "Projectile" );
        // BudgetModifier is a percentage: BudgetIntern 1000 with a modifier of 120 gives
        // BudgetExtern 1200. On insert, Cost is matched by its string value.
        if( config != null &&
            config.hasValue( "BudgetModifier" ) &&
            document.stringValue( "Cost" ).equals( "Fremdleistungen" ) )
        {
            double modifier = config.doubleValue( "BudgetModifier" );
            document.getValue( "BudgetExtern" ).setValue( document.doubleValue( "BudgetIntern" ) * modifier / 100.0 );
        }
    } else
      if( e.getActionCommand().equals( "BeforeUpdate" ) )
    {
        // check if a modifier has to be set
        Document config = projectile.getCustomization( "Projectile" );
        // On update, BudgetExtern is recalculated only while it is 0 or negative, so a value
        // already set is kept. Here Cost is matched through the caption of its link.
        if( config != null &&
            config.hasValue( "BudgetModifier" ) &&
            document.doubleValue( "BudgetExtern" ) <= 0 &&
            app.getCaption( document.documentLinkValue( "Cost" ),
                            false ).equals( "Fremdleistungen" ) )
        {
            double modifier = config.doubleValue( "BudgetModifier" );
            document.getValue( "BudgetExtern" ).setValue( document.doubleValue( "BudgetIntern" ) * modifier / 100.0 );
        }
        
        // A second instance reloaded from the datastore supplies the stored values, so the old
        // Project can be compared with the edited one. Notifications are off on this copy. If the
        // reload fails, project handling is skipped.
        Document updatedBudget = new DocumentImpl( document, // document
                                                   true, // bForUpdate
                                                   false ); // bUpdateOccurred
        updatedBudget.setNotifyOn( false );

        try
        {
            updatedBudget.reload();
        } catch( DatastoreException ex ) {
            app.log( ex );
            return;
        }
        // check if a project is serialized to / removed from
        DocumentLink newProjectLink = (DocumentLink)document.documentLinkValue( "Project" );
        DocumentLink oldProjectLink = (DocumentLink)updatedBudget.documentLinkValue( "Project" );
        Document oldProject = null;
        // True when the link changed. Both null gives false, null new with a set old gives true,
        // and a set new one is compared with equals.
        if( ( newProjectLink != null || oldProjectLink != null ) &&
            ( newProjectLink == null && oldProjectLink != null ||
              newProjectLink.equals( oldProjectLink ) == false ) )
        {
            try {
                DocumentLink link = new DocumentLink( document );
                // check access for project
                if( newProjectLink != null )
                {
                    newProjectLink.setAccessControl( false );
                    Document project = app.getDocument(newProjectLink);
                    // setProjectAccess reads the new Project from the document itself.
                    setProjectAccess(document, app);
                }
                // put budget to its old project
                if( oldProjectLink != null )
                    app.putData( document, updatedBudget.getValue(
                                                "Project" ) );

            } catch( Exception ex ) {
                app.log( ex );
            }
        }
    } else if( e.getActionCommand().equals( "AfterInsert" ) )
    {
        try {
            // Insert, update and delete all report the budget to the recalculation cache.
            // Datastore errors are logged, not rethrown.
            Budget budget = new Budget( document );
            budget.hasChanged( cache );
        } catch( DatastoreException ex ) {
            app.log( ex );
        }
    } else if( e.getActionCommand().equals( "AfterUpdate" ) )
    {
        try {
            Budget budget = new Budget( document );
            budget.hasChanged( cache );
        } catch( DatastoreException ex ) {
            app.log( ex );
        }
    } else if( e.getActionCommand().equals( "AfterDelete" ) )
    {
        try {
            Budget budget = new Budget( document );
            budget.hasChanged( cache );
        } catch( DatastoreException ex ) {
            app.log( ex );
        }
    } else // treatment for calculating budget
        if( e.getActionCommand().equals( "OnChange_Item" ) ||
            e.getActionCommand().equals( "OnChange_Amount" ) )
    {
        // Amount 3 with PurchasePrice 50 and SellingPrice 80 gives BudgetIntern 150 and
        // BudgetExtern 240. Description is replaced by the item's.
        if( document.getValue( "Item" ).isNull() == false &&
            document.doubleValue( "Amount" ) > 0.0 )
        {
            double amount = document.doubleValue( "Amount" );
            DocumentLink itemLink = document.documentLinkValue( "Item" );
            Document item = app.getDocument( itemLink );
            document.setValue( "BudgetIntern",
                               amount *
                               item.doubleValue( "PurchasePrice" ) );
            document.setValue( "BudgetExtern",
                               amount *
                               item.doubleValue( "SellingPrice" ) );
            document.setValue( "Description",
                               item.stringValue( "Description" ) );
        }
        // The cache is notified even when the values above were not recalculated.
        try {
            Budget budget = new Budget( document );
            budget.hasChanged( cache );
        } catch( DatastoreException ex ) {
            app.log( ex );
        }
    }
  }

  //************************************************************************
  //
  //                           Local methods
  //
  //************************************************************************

  /**
   * Checks whether document contains valid data. If the document is invalid,
   * its validity is set accordingly. This is a handwritten method that you can
   * customize.
   * @return returns true if the object is valid
   */
  protected boolean valid( Document document )
  {
    // delegate to automatic validity check
    Application app = document.getApplication();
    Projectile projectile = (Projectile)app.getData( "Projectile" );
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    // accept the changes before making your checks:
    acceptChange( document );

    if( validity == null )
      validity = document.getValidity();
    else
      validity.add( document.getValidity() );

    // Valid
    if( validity == null )
      validity = new DocumentValidity( app, (byte) 0, "" );

    // append your hand written validation code here:

    if( document.hasValue( "Amount" ) &&
        document.hasValue( "Item" ) &&
        document.getValue( "Amount" ).isNull() !=
        document.getValue( "Item" ).isNull() )
    {
        // Prices derive from Item times Amount, so the two must be both set or both empty.
        validity.invalidateField( "Amount", (byte) 2,
                    "Amount and Item have to be both set or both unset" );
    }

    // Checked only when both dates are set; equal dates pass.
    if( document.getValue( "DateBegin" ).isNull() == false &&
        document.getValue( "DateEnd" ).isNull() == false &&
        document.dateTimeValue( "DateBegin" ).
        compare( document.dateTimeValue( "DateEnd" ) ) > 0 )
    {
        validity.invalidateField(
          "DateBegin", (byte) 2, "Begin and End in wrong order" );
    }

    if( document.hasValue( "Number" ) &&
        document.getValue( "Number" ).isNull() == false )
    {
        // Number must be unique among budgets. The query also filters on this document's own
        // Budget key, and access control is off so hidden budgets count.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "Budget" );
        query.addQueryExpression( new QueryExpression(
            "Number", (byte) 0, document.getValue( "Number" ) ) );
        query.addQueryExpression( new QueryExpression(
            "Budget", (byte) 1, document.getValue( "Budget" ) ) );

        CollectionDocument result = app.performQuery( query );
        if( result.getDocumentCount() > 0 )
        {
            if( validity == null )
                validity = new DocumentValidity( app, (byte) 0,
                                                 null );
            validity.invalidateField( "Number", (byte) 2,
                                      app.getCaption(
                "Validity",
                "The number chosen for this budget is already being used by another budget" ) );
        }
    }

    if( validity != null )
    {
      document.setValidity( validity );
      return false;
    } else
      return true;
  }

  /**
   * Normalizes the format of the input data. It does the same for all documents
   * containing validity errors. normalization is typically done when the user
   * is trying to leave the field with normalize-on-exit or when the user tries
   * to accept all changes. This is a handwritten method that you can customize.
   * @return returns true if the object is valid
   */
  protected boolean acceptChange( Document document )
  {
    DocumentValidity validity = null;

    // normalize data format here:

    if( validity != null )
    {
      document.setValidity( validity );
      return false;
    } else
      return true;
  }

  /**
   * Copies the relatives and friends access IDs of the project to the budget, keeping the
   * budget's other rights. A missing project is ignored, and other errors are logged.
   */
  protected void setProjectAccess(Document job,
                                  Application app)
  {
    try {
        Document project = app.getDocument( job.getValue( "Project" ).
                        documentLinkValue() );
        Projectile projectile = ((Projectile)job.getApplication().
                            getData( "Projectile" ) );

        AccessManager am = app.getAccessManager();
        AccessFormat rights = am.getRights(job, true );
        Integer[] ids = projectile.getAccessIDs( project );
        rights.relatives = ids[0];
        rights.friends = ids[1];
        job.setAccess( rights );

    } catch( DataNotFoundException ex ) {
    } catch( DatastoreException ex ) {
        app.log( ex );
    } catch( com.infodesire.v20.access.AccessException ex ) {
        app.log( ex );
    }
  }
}
