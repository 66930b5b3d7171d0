/*
 * Handles lifecycle and field-change events for project documents. It fills defaults when a
 * project is created, copies values down from a parent project, validates a project before it is
 * saved, and pushes changes out to parent projects, subprojects and team lists. Each handler takes
 * the event and the project document, then fetches a shared helper object from the application's
 * data. Customization documents hold boolean flags that switch optional behavior on, and a flag
 * that is absent or false keeps the default path. Several handlers compare the project with its
 * stored state: validityChecking and beforeUpdate reload a separate copy, while afterUpdate uses
 * getDocumentBeforeUpdate. Those differences decide what gets recalculated or propagated.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the event handlers for project documents. Every handler reads its settings fresh from
 * application data or customization on each call and keeps no fields of its own.
 */
public class ActionListener_Project extends DefaultActionListener
{


  /**
   * For a top-level project (ParentProject null), fills in activity, priority, planned begin,
   * currency, cost unit, managers, sales person and commission type from customization and the
   * current user. For a subproject, only the manager list is set, to match the parent's.
   */
  public void afterCreate( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData( "Projectile" );

    Project projectUtil = projectile.createProject( project );

    // Stays true unless the customization exists, has TypeCommisionDefault, and that value is
    // non-null. A missing customization, a missing field or a null value all keep the default.
    boolean typeCommisionDefault = true;

    if ( project.getValue( "ParentProject" ).isNull() )
    {

      Document defaultConfig = projectile.getCustomization( "Projectile" );
      if ( defaultConfig != null )
      {
        if ( defaultConfig.hasValue( "TypeCommisionDefault" ) )
        {
          if ( ! defaultConfig.getValue( "TypeCommisionDefault" ).isNull() )
          {
           typeCommisionDefault = defaultConfig.booleanValue( "TypeCommisionDefault" );
          }
        }
      }


      // Only a customization that has ProjectActivePreset set to true makes the new project
      // Active. Every other case, including no customization at all, makes it Passive.
      if ( defaultConfig != null && defaultConfig.hasValue( "ProjectActivePreset" ) && defaultConfig.booleanValue( "ProjectActivePreset" ) )
      {
        project.setValue( "Active", "Active" );
      }
      else
      {
        project.setValue( "Active", "Passive" );
      }

      // Priority is filled only when it is still empty, so a value set before this handler runs is
      // kept.
      if ( project.getValue( "Priority" ).isNull() )
      {
          project.setValue( "Priority", "Priority:3" );
      }

      DateTime today = application.now();
      // The planned begin comes from application.now() rather than a freshly built DateTime.
      project.setValue( "ProjectBeginDatePlanning", new Value( today, (byte) 4 ) );


      // The default currency comes from getConfig(), which is a different document from the
      // customization read above. A null currency link leaves the project's Currency untouched.
      Document config = projectile.getConfig();
      if ( config != null )
      {
        config.getValue( "Currency" );
        DocumentLink link = config.documentLinkValue( "Currency" );

        if ( link != null )
        {
          project.setValue( "Currency", link );
        }
      }


      project.setValue( "CostUnit", "" );

      Document user = projectile.getUser();
      Collection managers = project.collectionValue( "ProjectManagers" );

      // The creating user becomes a manager unless NoProjectManagerPreset exists and is true. With
      // no current user the list stays empty, and validityChecking later rejects a top-level
      // project that has no manager.
      if ( defaultConfig == null || ! defaultConfig.hasValue( "NoProjectManagerPreset" ) || ! defaultConfig.booleanValue( "NoProjectManagerPreset" ) )
      {
        if ( user != null )
        {
          DocumentLink userLink = new DocumentLink( user );
          managers.add( new Value( userLink ), (byte) 1 );
        }
      }

      // SalesPerson is written only when the project document has that field and a current user
      // exists.
      if ( project.hasValue( "SalesPerson" ) )
      {
        if ( user != null )
        {
          project.setValue( "SalesPerson", new Value( new DocumentLink( user ) ) );
        }
      }

      // "Aufwand" is written only while the default is still true and the field exists, so a
      // customization value of false leaves TypeCommision as created.
      if ( typeCommisionDefault )
      {
        if ( project.hasValue( "TypeCommision" ) )
        {
          project.setValue( "TypeCommision", new Value( "Aufwand" ));
        }
      }

    }
    else
    {
      Document parentProject = null;
      parentProject = projectUtil.getParent();

      // If the parent link cannot be resolved, getParent gives null and the subproject keeps
      // whatever managers it was created with.
      if ( parentProject != null )
      {

        Collection managers = project.collectionValue( "ProjectManagers" );
        // The old list is emptied, and a Collection built from the parent's managers is then
        // stored through setValue. The net effect is that at creation the subproject's managers
        // equal the parent's.
        managers.clear();

        Collection parentManager = parentProject.collectionValue( "ProjectManagers" );

        managers = new Collection( parentManager );

        project.setValue( "ProjectManagers", new Value( managers ) );
      }

    }
  }


  /**
   * When a project carries a non-null MSProjectId, the description, planning dates, hierarchy
   * fields, jobs and milestones get their Enabled property set to false. This is skipped when the
   * customization explicitly allows altering such documents.
   */
  public void afterReload( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    Document config = projectile.getCustomization("Projectile");


    // Editing stays locked unless all three hold: the customization exists, it has
    // AlterMSProjectDocuments, and that flag is true.
    if ( config == null || !config.hasValue( "AlterMSProjectDocuments" ) || !config.booleanValue( "AlterMSProjectDocuments" ) )
    {
      if ( project.hasValue( "MSProjectId" ) && ! project.getValue( "MSProjectId" ).isNull() )
      {
        project.setProperty( "Description", "Enabled", new Value( false ) );
        project.setProperty( "ProjectBeginDatePlanning", "Enabled", new Value( false ) );
        project.setProperty( "ProjectEndDatePlanning", "Enabled", new Value( false ) );
        project.setProperty( "ParentProject", "Enabled", new Value( false ) );
        project.setProperty( "Subprojects", "Enabled", new Value( false ) );
        project.setProperty( "Jobs", "Enabled", new Value( false ) );
        project.setProperty( "Milestones", "Enabled", new Value( false ) );

        // For such a project that also has a parent, an access level above 3 is lowered to 3
        // through StaticAccessRight. rightsChanged is then called so the change is noticed.
        if ( project.documentLinkValue( "ParentProject" ) != null )
        {
          if ( application.getAccessManager().getAccess( project ) > 3 )
          {
            project.setProperty( "StaticAccessRight", new Value( 3 ) );
            project.rightsChanged();
          }
        }

      }

    }

  }


  /**
   * When the customer link is set, copies the customer's non-null Currency into the project. If
   * the release flag in the customization is true, it also writes Customer and a non-null Contact
   * into every subproject and saves each one.
   */
  public void onChange_Customer( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData( "Projectile" );

    if ( project.getValue( "Customer" ).documentLinkValue() != null )
    {
      Document customer = null;
      // If the customer cannot be read, the error is logged and customer stays null, so nothing
      // below runs.
      try
      {
        customer = application.getDocument( project.getValue( "Customer" ).documentLinkValue() );
      }
      catch( DatastoreException ex )
      {
        application.log(ex);
      }
      catch( AccessException ex )
      {
        application.log(ex);
      }
      if ( customer != null )
      {

        Value currency = customer.getValue( "Currency" );
        project.getValue("Customer");

        // A null or empty customer currency leaves the project's currency as it was.
        if ( currency != null )
        {
          if ( ! currency.isNull() )
          {
            project.setValue( "Currency", currency );
          }
        }
        Document projectileConfig = projectile.getCustomization("Projectile");
        if ( projectileConfig != null )
        {
          if ( projectileConfig.hasValue( "CommerzbankRelease" ) )
          {
            if ( projectileConfig.booleanValue( "CommerzbankRelease" ) )
            {
              Project projectUtil = projectile.createProject( project );
              // Each subproject is reloaded before its fields are overwritten, so only the stored
              // state plus these two fields is saved.
              CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
              for ( int i = 0; i < subprojects.getDocumentCount(); i++ )
              {
                Document subproject = subprojects.getDocument( i );
                subproject.reload();

                try
                {
                  subproject.setValue("Customer", project.getValue("Customer"));
                  if ( ! project.getValue("Contact").isNull() )
                  {
                    subproject.setValue( "Contact", project.getValue("Contact") );
                  }
                  // Actions are switched off on the default datastore and on the datastore behind
                  // its template datastore for the duration of the save. The finally block
                  // switches them back on even when save throws.
                  application.getDatastore("Default").activateActions( false );
                  application.getDatastore( "Default").getTemplateDatastore().getDatastore().activateActions( false );
                  try
                  {
                    subproject.save( true );
                  }
                  finally
                  {
                    application.getDatastore("Default").activateActions( true );
                    application.getDatastore( "Default").getTemplateDatastore().getDatastore().activateActions( true );
                  }
                }
                catch ( DatastoreException ex )
                {
                  application.log( ex );
                }
              }
            }
          }
        }
      }
    }

  }


  /**
   * When the currency link is set, stores in Rate the result of converting 1.0 of the default
   * currency into the project's currency at the current time. For example, a conversion result of
   * 1.1 gives Rate 1.1. Under the release flag, the currency is also written into every
   * subproject.
   */
  public void onChange_Currency( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");

    if ( project.getValue("Currency").documentLinkValue() != null )
    {

      Document currency = null;
      try
      {
        DocumentLink currencyLink = project.getValue( "Currency" ).documentLinkValue();
        // Access control is disabled on this link before loading the currency document. Any load
        // error is logged and leaves currency null, which skips the Rate update.
        currencyLink.setAccessControl( false );
        currency = application.getDocument( currencyLink );
      }
      catch( DatastoreException ex )
      {
        application.log(ex);
      }
      catch( AccessException ex )
      {
        application.log(ex);
      }

      if ( currency != null )
      {
        double rate = 0.0;
        String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        String toCurrency = currency.stringValue("PrintConstant");
        MoneyExchange moneyExchange = ( MoneyExchange )application.getData("MoneyExchange");

        // If no exchange rate exists, the exception is swallowed and Rate is written as 0.0.
        try
        {
          rate = moneyExchange.convert(1.0,fromCurrency, toCurrency, new DateTime() );
        }
        catch (NoExchangeRateException ex )
        {
        }

        if ( currency != null )
        {
          project.setValue("Rate", rate );
        }

      }

      // This subproject step runs even when the currency document could not be loaded, because it
      // sits outside the currency null check.
      Document projectileConfig = projectile.getCustomization("Projectile");
      if ( projectileConfig != null )
      {

        if ( projectileConfig.hasValue( "CommerzbankRelease" ) )
        {
          if ( projectileConfig.booleanValue( "CommerzbankRelease" ) )
          {
            Project projectUtil = projectile.createProject( project );
            CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
            for ( int i = 0; i < subprojects.getDocumentCount(); i++ )
            {
              Document subproject = subprojects.getDocument( i );
              subproject.reload();

              try
              {
                subproject.setValue( "Currency", project.getValue("Currency") );
                // Unlike onChange_Customer, only the datastore behind the template datastore has
                // its actions switched off here. The finally block turns it back on.
                application.getDatastore( "Default").getTemplateDatastore().getDatastore().activateActions( false );
                try
                {
                  subproject.save( true );
                }
                finally
                {
                  application.getDatastore( "Default").getTemplateDatastore().getDatastore().activateActions( true );
                }
              }
              catch ( DatastoreException ex )
              {
                application.log( ex );
              }

            }
          }
        }
      }

    }

  }


  /**
   * While getState() returns 0 and a parent link is set, copies a long list of fields from the
   * parent. Fields that only some projects have are copied only when the project has them.
   * ProjectLevel is recomputed afterwards in every state.
   */
  public void onChange_ParentProject( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = ( Projectile )application.getData( "Projectile" );
    Project projectUtil = projectile.createProject( project );

    String myName = null;
    Document parentProject = null;

    parentProject = projectUtil.getParent();

    if ( project.getState() == 0 && project.getValue( "ParentProject" ).documentLinkValue() != null )
    {
      // The helper and the parent are fetched again inside the branch, and every copy below reads
      // from this parentProject.
      projectUtil = projectile.createProject( project );
      parentProject = projectUtil.getParent();


      Value active = parentProject.getValue( "Active" );
      Value external = parentProject.getValue( "External" );
      Value begin = parentProject.getValue( "ProjectBeginDatePlanning" );
      Value end = parentProject.getValue( "ProjectEndDatePlanning" );
      Value costCenter = parentProject.getValue( "CostCenter" );
      Value category = parentProject.getValue( "Category" );
      Value priority = parentProject.getValue( "Priority" );
      Value customer = parentProject.getValue( "Customer" );
      Value contact = parentProject.getValue( "Contact" );
      Value currency = parentProject.getValue( "Currency" );

      // Active is copied only when the project has that field. External, the dates, categories,
      // customer, contact and currency are copied unconditionally, including null values from the
      // parent.
      if ( project.hasValue( "Active" ) ) project.setValue( "Active", active );
      project.setValue( "External", external );

      project.setValue( "ProjectBeginDatePlanning", begin );
      project.setValue( "ProjectEndDatePlanning", end );
      project.setValue( "CostCenter", costCenter );
      project.setValue( "Category", category );
      project.setValue( "Priority", priority );
      project.setValue( "Customer", customer );
      project.setValue( "Contact", contact );
      project.setValue( "Currency", currency );
      if ( project.hasValue("Unit") ) project.setValue("Unit", parentProject.getValue("Unit"));

      if ( project.hasValue("OrderNumber") )
      {
        // OrderNumber is inherited unless the field's CopyToDuplicate property exists and is
        // false. A missing property counts as permission to copy.
        Value copy = project.getProperty("OrderNumber", "CopyToDuplicate" );
        if ( copy == null || copy.booleanValue() )
        {
          project.setValue("OrderNumber", parentProject.getValue("OrderNumber"));
        }
      }

      if ( project.hasValue( "TypeCommision" ) )
      {
        project.setValue( "TypeCommision", parentProject.getValue( "TypeCommision" ) );
      }


      // The partner customer and contact are copied only as a pair, and only when the project has
      // both fields.
      if ( project.hasValue( "PartnerCustomer" ) && project.hasValue( "PartnerContact" ) )
      {
        project.setValue( "PartnerCustomer", parentProject.getValue( "PartnerCustomer" ) );
        project.setValue( "PartnerContact", parentProject.getValue( "PartnerContact" ) );
      }

      project.setValue( "Category2", parentProject.getValue( "Category2" ) );
      project.setValue( "Category3", parentProject.getValue( "Category3" ) );
      project.setValue( "Category4", parentProject.getValue( "Category4" ) );
      project.setValue( "Category5", parentProject.getValue( "Category5" ) );

      Document projectileConfig = projectile.getCustomization("Projectile");
      if ( projectileConfig != null )
      {

        if ( projectileConfig.hasValue( "CommerzbankRelease" ) )
        {
          if ( projectileConfig.booleanValue( "CommerzbankRelease" ) )
          {
            // Under the release flag, each of Account, Branch, Filiale and Country is copied only
            // when the parent has a non-null value. An empty parent field therefore never blanks
            // the child's value.
            if ( parentProject.hasValue( "Account" ) )
            {
              if ( ! parentProject.getValue( "Account" ).isNull() )
              {
                project.setValue( "Account", parentProject.getValue( "Account" ) );
              }
            }
            if ( parentProject.hasValue( "Branch" ) )
            {
              if ( ! parentProject.getValue( "Branch" ).isNull() )
              {
                project.setValue( "Branch", parentProject.getValue( "Branch" ) );
              }
            }
            if ( parentProject.hasValue( "Filiale" ) )
            {
              if ( ! parentProject.getValue( "Filiale" ).isNull() )
              {
                project.setValue( "Filiale", parentProject.getValue( "Filiale" ) );
              }
            }
            if ( parentProject.hasValue( "Country" ) )
            {
              if ( ! parentProject.getValue( "Country" ).isNull() )
              {
                project.setValue( "Country", parentProject.getValue( "Country" ) );
              }
            }
          }
        }
      }

      application.createDocument( "Project" );

      // CostUnit is taken from the parent only when the parent's value is non-null, so a child
      // keeps its own cost unit when the parent has none.
      if ( project.hasValue( "CostUnit" ) )
      {
        if ( ! parentProject.getValue( "CostUnit" ).isNull() )
        {
          Value costUnit = parentProject.getValue( "CostUnit" );
          project.setValue( "CostUnit", costUnit );
        }
      }

      // The child's manager list is replaced by one built from the parent's managers, the same way
      // as in afterCreate.
      Collection managers = project.collectionValue( "ProjectManagers" );
      managers.clear();
      Collection parentManager = parentProject.collectionValue( "ProjectManagers" );
      managers = new Collection( parentManager );

      project.setValue( "ProjectManagers", new Value( managers ) );

      // Employer is inherited only when the parent's is non-null.
      if ( project.hasValue( "Employer" ) )
      {
        if ( ! parentProject.getValue( "Employer" ).isNull() )
        {
          Value employer = parentProject.getValue( "Employer" );
          project.setValue( "Employer", employer );
        }
        project.setValue( "Category", parentProject.getValue( "Category" ) );
      }
      // Subcontractor is inherited only when the parent has one and the child's is still empty, so
      // a value already chosen on the child wins.
      if ( parentProject.hasValue("Subcontractor") && ! parentProject.getValue("Subcontractor").isNull() )
      {
          if ( project.getValue("Subcontractor").isNull() )
          {
              project.setValue("Subcontractor", parentProject.getValue("Subcontractor"));
          }
      }
    }

    // Uses whichever helper was built last: the one from inside the branch, or the one from the
    // start of the method when the branch was skipped.
    if ( project.hasValue( "ProjectLevel" ) )
    {
      int level = projectUtil.getProjectLevel();
      project.setValue( "ProjectLevel", level );
    }

  }


  /**
   * Writes a link to the top project returned by getTopProject(false) into TopProject. Nothing is
   * written when there is no such project or the document lacks the field.
   */
  public void onChange_Project( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
    Project projectUtil = projectile.createProject(project);
    Document topProject = projectUtil.getTopProject( false );

    if ( topProject != null )
    {
      if ( project.hasValue( "TopProject" ) )
      {
        if ( topProject != null )
        {
          project.setValue( "TopProject", new Value( new DocumentLink( topProject ) ) );
        }
      }
    }

  }


  /**
   * Builds one DocumentValidity from the generic validator plus project-specific rules, stores it
   * on the project, and returns true only when it is absent or its getValidity() is 0. Each rule
   * creates the validity lazily when it is still null.
   */
  public boolean validityChecking( ActionEvent event, Document project )
  {


    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
		  
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( project );

    // acceptChange runs before project.getValidity() is read, so its self-parent result is merged
    // into the validity built here.
    acceptChange( event, project );

    if ( validity == null ) validity = project.getValidity();
    else validity.add( project.getValidity() );

    // oldProject stays null when getState() is 0. Otherwise the stored version is loaded once and
    // reused by the activity check and by checkParent further down.
    Document oldProject = null;
    if ( project.getState() != 0 )
    {
      oldProject = loadOldVersion( project );
      if ( oldProject != null )
      {
        Value oldActivity = oldProject.getValue("Active");
        Value newActivity = project.getValue("Active");

        // A change from a non-Passive value to Passive is undone when the project already has
        // recorded time or a positive state. For example, old Active, new Passive and time 2.5
        // restores Active. The error text is added only when no validity existed yet, but the
        // value is restored in every case.
        if ( ! oldActivity.compareTo( (byte) 0, new Value("Passive") ) && newActivity.compareTo( (byte) 0, new Value("Passive") ) )
        {
          Status status = new Project( project ).getTime( true, false, new Hashtable(), false );
          double actualTime = 0.0;
          actualTime = status.getTime().doubleValue();
          double state = 0.0;
          state = status.getState().doubleValue();
          if ( actualTime > 0.0 || state > 0.0 )
          {
            project.setValue( "Active", oldActivity );
            if ( validity == null )
            {
              validity = new DocumentValidity( application, (byte) 2, null );
              validity.invalidateField( "Active", (byte) 2, application.getCaption( "Validity", "Activity of project cannot be changed back to passiv since project time has already been recorded") );
            }
          }
        }
        // When the server has the module checked here and the project is Active, External must
        // equal its stored value. preventChange records an error otherwise.
        if ( Server.getServer().hasModule( "AareonSapCo2" ) )
        {
          String active = project.stringValue( "Active" );
          if ( active != null && active.equals( "Active" ) )
          {
            validity = preventChange( project, oldProject, "External", validity );
          }
        }
      }
    }

    int countManagers = 0;
    countManagers = project.collectionValue("ProjectManagers").size();

    // A top-level project needs at least one manager; subprojects may have none.
    if ( project.getValue( "ParentProject" ).documentLinkValue() == null && countManagers < 1 )
    {
      if ( validity == null )
      {
        validity = new DocumentValidity( application, (byte) 2, null );
      }
      validity.invalidateField( "ProjectManagers", (byte) 2, application.getCaption( "Validity", "Project must have at least one manager" ) );
    }

    DateTime begin = new DateTime( project.getValue( "ProjectBeginDatePlanning" ).dateValue() );
    DateTime end = new DateTime( project.getValue( "ProjectEndDatePlanning" ).dateValue() );
    Value priority = project.getValue( "Priority" );

    // For example, a planned begin on day 10 and an end on day 5 gives compare > 0, and the end
    // date is marked invalid.
    if ( begin.compare( end ) > 0 )
    {
      if ( validity == null )
      {
        validity = new DocumentValidity( application, (byte) 2, null );
      }
      validity.invalidateField( "ProjectEndDatePlanning", (byte) 2, application.getCaption( "Validity", "Dates of begin and end of project in wrong order" ) );
    }

    boolean external = false;
    external = ( project.booleanValue( "External" ) );
    // External projects must link a customer.
    if ( external )
    {
      if ( project.getValue( "Customer" ).documentLinkValue() == null )
      {
        if ( validity == null )
        {
          validity = new DocumentValidity( application, (byte) 2, null );
        }
        validity.invalidateField( "Customer", (byte) 2, application.getCaption( "Validity", "External projects must have a reference to a customer" ) );
      }
    }

    // checkParent runs again here with the already loaded old version, so a self-referencing
    // parent link is reset to the stored one.
    if ( project.getState() != 0 ) validity = checkParent( project, oldProject, validity );

    // The parent is loaded with access control off. The variable top holds the direct parent, not
    // the topmost one. A load failure is logged and leaves top null, which skips the range and
    // priority checks.
    DocumentLink parentProject = project.documentLinkValue( "ParentProject" );
    Document top = null;
    if ( parentProject != null )
    {
      try
      {
        parentProject.setAccessControl( false );
        top = application.getDocument( parentProject );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
      catch ( AccessException ex )
      {
        application.log( ex );
      }

      if ( top != null )
      {
        DateTime topBegin = new DateTime( top.getValue( "ProjectBeginDatePlanning" ).dateValue() );
        DateTime topEnd = new DateTime( top.getValue( "ProjectEndDatePlanning" ).dateValue() );
        Value topPriority = top.getValue( "Priority" );

        // A child begin earlier than the parent's begin, a child end later than the parent's end,
        // and a priority different from the parent's are each checked. Each message is added only
        // when no validity exists yet.
        if ( topBegin.compare( begin ) > 0 )
        {
          if ( validity == null )
          {
            validity = new DocumentValidity( application, (byte) 2, null );
            validity.invalidateField( "ProjectBeginDatePlanning", (byte) 2, application.getCaption( "Validity", "Date of project begin earlier than begin of its parent project" ) );
          }
        }

        if ( topEnd.compare( end ) < 0 )
        {
          if ( validity == null )
          {
            validity = new DocumentValidity( application, (byte) 2, null );
            validity.invalidateField( "ProjectEndDatePlanning", (byte) 2, application.getCaption( "Validity", "Date of project end later than end of its parent project" ) );
          }
        }

        if ( !priority.compareTo( (byte) 0, topPriority ) )
        {
          if ( validity == null )
          {
            validity = new DocumentValidity( application, (byte) 2, null );
            validity.invalidateField( "Priority", (byte) 2, application.getCaption( "Validity", "Priorities of project and its parent project must be the same" ) );
          }
        }
      }
    }


    projectile.createProject( project );
    // Uniqueness of Number applies only when the field exists, its Visible property exists and is
    // true, and the number is non-null. The query excludes this project by its Project value. For
    // example, if another project already has the same Number, the count is 1 and the field is
    // flagged.
    if ( project.hasValue( "Number" ) && project.getProperty( "Number", "Visible" ) != null )
      if ( project.getProperty( "Number", "Visible" ).booleanValue() && !project.getValue( "Number" ).isNull() )
      {
        Query query = Query.create( false, "Project" );
        query.add( Query.exp( "Number", "=", project.getValue( "Number" ) ) );
        query.add( Query.exp( "Project", "!=", project.getValue( "Project" ) ) );
        CollectionDocument result = application.performQuery( query );
        if ( result.getDocumentCount() > 0 )
        {
          if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
          validity.invalidateField( "Number", (byte) 2, application.getCaption( "Validity", "The number chosen for this project is already being used by another project" ) );
        }
      }

    // BillingCategory may hold a value only on subprojects; on a top-level project any non-null
    // value is flagged.
    if ( project.hasValue( "BillingCategory" ) )
    {
      if ( project.getValue( "ParentProject" ).documentLinkValue() == null )
        if ( ! project.getValue( "BillingCategory" ).isNull() )
        {
          if ( validity == null ) validity = new DocumentValidity( application, (byte) 2, null );

          validity.invalidateField( "BillingCategory", (byte) 2, application.getCaption( "Validity", "The Field Billing Category is only for subprojects" ) );
        }
    }

    // The Category3, Category4 and Category5 rules depend on the caption text the Project template
    // gives each field. A rule applies only while that caption matches exactly, so a template with
    // another caption skips it.
    Document template = application.getTemplate( "Project" );
    if ( template.getProperty( template.getIndex( "Category3" ), "Caption" ) != null )
    {
      Value caption = template.getProperty( template.getIndex( "Category3" ), "Caption" );
      if ( caption.stringValue().equals( "Bereich" ) )
      {
        if ( project.booleanValue( "External" ) && project.getValue( "Category3" ).isNull() )
        {
          if ( validity == null )
          {
            validity = new DocumentValidity( application, (byte) 2, null );
            validity.invalidateField( "Category3", (byte) 2, application.getCaption( "Validity", "Field must be set for external projects" ) );
          }
        }
      }
    }

    if ( template.getProperty( template.getIndex( "Category4" ), "Caption" ) != null )
    {
      Value caption = template.getProperty( template.getIndex( "Category4" ), "Caption" );
      if ( caption.stringValue().equals( "Teilbereich" ) )
      {
        if ( project.booleanValue( "External" ) && project.getValue( "Category4" ).isNull() )
        {
          if ( validity == null )
          {
            validity = new DocumentValidity( application, (byte) 2, null );
            validity.invalidateField( "Category4", (byte) 2, application.getCaption( "Validity", "Field must be set for external projects" ) );
          }
        }
      }
    }

    if ( template.getProperty( template.getIndex( "Category5" ), "Caption" ) != null )
    {
      Value caption = template.getProperty( template.getIndex( "Category5" ), "Caption" );
      if ( caption.stringValue().equals( "TypeProject" ) )
      {
        // With this caption, the type "P" is required for external projects and forbidden for
        // internal ones. For example, external with "I" fails, and internal with "P" fails.
        if ( ! project.getValue( "Category5" ).isNull() )
        {
          String typeProject = project.stringValue( "Category5" );

          if ( external )
          {
            if ( ! typeProject.equals( "P" ) )
            {
              if ( validity == null )
              {
                validity = new DocumentValidity( application, (byte) 2, null );
              }
              else
              {
                validity.add( project.getValidity() );
              }

              String message = application.getCaption( "Valididity", "This project type is not allowed in external projects" );
              validity.invalidateField( "Category5", (byte) 2, message );
            }
          }
          else
          {
            if ( typeProject.equals( "P" ) )
            {
              if ( validity == null )
              {
                validity = new DocumentValidity( application, (byte) 2, null );
              }
              else
              {
                validity.add( project.getValidity() );
              }

              String message = application.getCaption( "Valididity", "This project type is not allowed in internal projects" );
              validity.invalidateField( "Category5", (byte) 2, message );
            }
          }
        }
      }
    }


    // When the KHK customization has both UseFeature and CreateCostUnit true, a top-level project
    // without a cost unit is flagged. This rule uses level 1 rather than the 2 used by the other
    // rules.
    Document khk = projectile.getCustomization( "KHK" );
    if ( khk != null )
    {
      if ( khk.hasValue( "UseFeature" ) )
      {
        if ( khk.booleanValue( "UseFeature" ) )
        {
          if ( khk.hasValue( "CreateCostUnit" ) )
          {
            if ( khk.booleanValue( "CreateCostUnit" ) )
            {
              if ( project.getValue( "ParentProject" ).isNull() )
              {
                if ( project.getValue( "CostUnit" ).isNull() )
                {
                  if ( validity == null )
                  {
                    validity = new DocumentValidity( application, (byte) 1, null );
                  }

                  validity.invalidateField( "CostUnit", (byte) 1, application.getCaption( "Validity", "The project needs to have a cost unit, please generate one" ) );
                }
              }
            }
          }
        }
      }
    }


    // The two order-number fields (ending 0010 and 0050) must not match either field of any other
    // project, checked crosswise. For example, if this project's 0010 is "A1" and another's 0050
    // is "A1", the third expression matches.
    if ( project.hasValue( "SAP_OrderNo0010" ) )
    {
      Query q = new Query();
      q.setDocumentType( "Project" );

      q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
      q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "SAP_OrderNo0010" ) );
      q.setSpecialProperty( "SQL_FieldRequired_3", new Value( "SAP_OrderNo0050" ) );

      q.add( Query.exp( "Project", "!=", project.getValue("Project") ) );
      List<QueryExpression> expressions = new ArrayList<QueryExpression>();
      expressions.add( Query.and( Query.exp( "SAP_OrderNo0010", "=", project.getValue("SAP_OrderNo0010") ), Query.exp( "SAP_OrderNo0010", "!=" , new Value( (byte) 0 ) ) ) );
      expressions.add( Query.and( Query.exp( "SAP_OrderNo0050", "=", project.getValue("SAP_OrderNo0050") ), Query.exp( "SAP_OrderNo0050", "!=" , new Value( (byte) 0 ) ) ) );
      expressions.add( Query.and( Query.exp( "SAP_OrderNo0010", "=", project.getValue("SAP_OrderNo0050") ), Query.exp( "SAP_OrderNo0010", "!=" , new Value( (byte) 0 ) ) ) );
      expressions.add( Query.and( Query.exp( "SAP_OrderNo0050", "=", project.getValue("SAP_OrderNo0010") ), Query.exp( "SAP_OrderNo0050", "!=" , new Value( (byte) 0 ) ) ) );

      q.add( Query.or( expressions.toArray( new QueryExpression[ expressions.size() ] ) ) );


      CollectionDocument result = application.performQuery(q);


      int countDocs = result.getDocumentCount();
      if ( countDocs > 0 )
      {
        if ( validity == null ) validity = new DocumentValidity( application, (byte) 2, null );
        else validity.add( project.getValidity() );

        // Only the first conflicting project is examined and named in the message, even when
        // several match.
        Document conflictingDoc = result.getDocument(0);

        if ( ! project.getValue("SAP_OrderNo0010").isNull() )
        {
          // A field is flagged when it equals either order field of the conflicting project, so
          // both fields can be flagged by one conflict.
          if ( project.stringValue("SAP_OrderNo0010").equals(conflictingDoc.stringValue("SAP_OrderNo0010") )
             ||
             ( project.stringValue("SAP_OrderNo0010").equals(conflictingDoc.stringValue("SAP_OrderNo0050") ) )
            )
          {
            validity.invalidateField(
              "SAP_OrderNo0010",
              (byte) 2,
              new LocalizedString( "Error", "Not unique: contents of field is also used by: $0", conflictingDoc.getDisplayName() ) );
          }
        }

        if ( ! project.getValue("SAP_OrderNo0050").isNull() )
        {
          if ( project.stringValue("SAP_OrderNo0050").equals(conflictingDoc.stringValue("SAP_OrderNo0050") )
              ||
             ( project.stringValue("SAP_OrderNo0050").equals(conflictingDoc.stringValue("SAP_OrderNo0010") ) )
             )
           {
             validity.invalidateField(
               "SAP_OrderNo0050",
               (byte) 2,
               new LocalizedString( "Error", "Not unique: contents of field is also used by: $0", conflictingDoc.getDisplayName() ) );

           }
        }

      }

      // The two order fields of one project must differ. The check runs only when the 0010 field
      // is non-null, and the error is placed on that field.
      if ( !project.getValue("SAP_OrderNo0010").isNull() )
      {
        if ( project.getValue("SAP_OrderNo0010").compareTo( (byte) 0, project.getValue("SAP_OrderNo0050") ) )
        {
          if ( validity == null ) validity = new DocumentValidity( application, (byte) 2, null );
          else validity.add( project.getValidity() );

          validity.invalidateField( "SAP_OrderNo0010", (byte) 2, application.getCaption( "Validity", "Order numbers in project must not be equal" ) );
        }
      }

    }

    // The contact warning is added last, after every error rule has run.
    validity = validContact( validity, project );

    if ( validity != null )
    {
      project.setValidity( validity );
      if ( validity.getValidity() == 0 ) return true;
      else return false;
    }

    return true;

  }


  /**
   * For a stored project, runs only the self-parent check. When that produces a validity, it is
   * stored on the project and false is returned. Passing null makes checkParent load the old
   * version itself.
   */
  public boolean acceptChange( ActionEvent event, Document project )
  {
    DocumentValidity validity = null;

    if ( project.getState() != 0 ) validity = checkParent( project, null, validity );

    if ( validity != null )
    {
      project.setValidity( validity );
      return false;
    }

    return true;

  }


  /**
   * Runs before a stored project is written. It reloads the stored state into a separate copy for
   * comparison and regenerates access groups for the old and new parent. It calls setPriority on a
   * priority or cost-unit change, merges team and managers into the parent's team, raises the
   * parent's activity, fires "Job Activated" on activation, and finally checks the license limit.
   */
  public void beforeUpdate( ActionEvent event, Document project ) throws Exception
  {

    // The cost unit is captured before any other step and written back near the end when the
    // cost-unit feature is on.
    Value costCenterKHK = new Value( project.getValue( "CostUnit" ) );
    Application application = project.getApplication();
    Projectile projectile = ( Projectile )application.getData( "Projectile" );

    // The copy has notifications off and is reloaded to hold the stored values. If the reload
    // fails the handler returns early, skipping access groups, parent propagation and the license
    // check.
    Document oldProject = new DocumentImpl( project, true,  false );
    oldProject.setNotifyOn( false );
    try
    {
      oldProject.reload();
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
      return;
    }

    Project projectUtil = new Project( project );
    try
    {
      // Passing the stored and the new parent link lets the access groups follow a move in the
      // hierarchy. A failure is logged and the update goes on.
      projectUtil.generateAccessGroups(
        oldProject.documentLinkValue( "ParentProject" ),
        project.documentLinkValue( "ParentProject" ), true );
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }

    if ( project.getState() != 0 )
    {
      Value oldPriority = oldProject.getValue( "Priority" );
      Value newPriority = project.getValue( "Priority" );

      oldProject.getValue( "Budget" );
      project.getValue( "Budget" );

      boolean forceUpdate = false;

      Document khk = projectile.getCustomization( "KHK" );
      if ( khk != null )
      {
        if ( khk.hasValue( "UseFeature" ) )
        {
          if ( khk.booleanValue( "UseFeature" ) )
          {
            if ( khk.hasValue( "CreateCostUnit" ) )
            {
              if ( khk.booleanValue( "CreateCostUnit" ) )
              {
                Value oldCostCenter = oldProject.getValue( "CostUnit" );
                Value newCostCenter = project.getValue( "CostUnit" );

                // Under the cost-unit feature, a changed cost unit forces setPriority even when
                // the priority itself is unchanged.
                if ( ! oldCostCenter.compareTo( (byte) 0, newCostCenter ) ) forceUpdate = true;
              }
            }
          }
        }
      }

      if ( ! oldPriority.compareTo( (byte) 0, newPriority ) || forceUpdate )
      {
        projectUtil.setPriority();
      }

      DocumentLink parent = project.documentLinkValue( "ParentProject" );
      oldProject.documentLinkValue( "ParentProject" );

      if ( parent != null )
      {
        try
        {
          new DocumentLink( project );
          parent.setAccessControl( false );
          Document parentProject = application.getDocument( parent, true );
          boolean need2SaveParent = false;

          // CollectionUtils.subtract yields the child's members missing from the parent team. For
          // example, a child team {A, B} and a parent team {B} adds A. Managers are subtracted
          // from the same parent vector taken before these additions.
          Collection parentTeam = parentProject.collectionValue( "ProjectTeam" );
          Vector parentTeamC = parentTeam.asVector();
          java.util.Collection team = project.collectionValue( "ProjectTeam" ).asVector();
          java.util.Collection newMembers = CollectionUtils.subtract( team, parentTeamC );
          if ( newMembers.size() > 0 )
          {
            need2SaveParent = true;
            Iterator i = newMembers.iterator();
            while ( i.hasNext() )
            {
              parentTeam.add( ( Value )i.next() );
            }
          }

          java.util.Collection managers = project.collectionValue( "ProjectManagers" ).asVector();
          newMembers = CollectionUtils.subtract( managers, parentTeamC );
          if ( newMembers.size() > 0 )
          {
            need2SaveParent = true;
            Iterator i = newMembers.iterator();
            while ( i.hasNext() )
            {
              parentTeam.add( ( Value )i.next() );
            }
          }

          // A child that is Active lifts the parent to Active. A child in Advance lifts a parent
          // only from Passive or Open to Advance. The parent is saved once if anything changed.
          if ( project.stringValue( "Active" ).equals( "Active" ) )
          {
            if ( ! parentProject.stringValue( "Active" ).equals( "Active" ) )
            {
              parentProject.setValue( "Active", "Active" );
              need2SaveParent = true;
            }
          }
          if ( project.stringValue( "Active" ).equals( "Advance" ) )
          {
            if ( parentProject.stringValue( "Active" ).equals( "Passive" ) ||
                 parentProject.stringValue( "Active" ).equals( "Open" ) )
            {
              parentProject.setValue( "Active", "Advance" );
              need2SaveParent = true;
            }
          }

          if ( need2SaveParent )
          {
            parentProject.save( true );
          }
        }
        catch ( Exception ex )
        {
          application.log( ex );
        }
      }

      if ( khk != null )
      {
        if ( khk.hasValue( "UseFeature" ) )
        {
          if ( khk.booleanValue( "UseFeature" ) )
          {
            if ( khk.hasValue( "CreateCostUnit" ) )
            {
              if ( khk.booleanValue( "CreateCostUnit" ) )
              {
                project.setValue( "CostUnit", costCenterKHK );
              }
            }
          }
        }
      }

      // Priority is written back with the value read before setPriority and the parent update ran.
      project.setValue( "Priority", newPriority );


      // The transition test needs both activity strings non-null. Only a move from Passive or Open
      // to Active or Advance triggers the timed action.
      if ( oldProject.stringValue( "Active" ) != null && project.stringValue( "Active" ) != null )
      {
        if ( ( oldProject.stringValue( "Active" ).equals( "Passive" ) || oldProject.stringValue( "Active" ).equals( "Open" ) )
            && ( project.stringValue( "Active" ).equals( "Active" ) || project.stringValue( "Active" ).equals( "Advance" ) ) )
        {
          Server.getServer().getTimedActionManager().performAction( application, project, "Job Activated" );
        }
      }
    }

    checkLicenses( application, projectile, project );
  }


  /**
   * Compares the document as it was before the update with the saved one. It adds subproject teams
   * and managers, and the employees of jobs, to this project's team. It starts a recalculation
   * when Budget, Subprojects, Jobs or ParentProject changed, and a hierarchy change when the
   * parent changed.
   */
  public void afterUpdate( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = ( Projectile )application.getData( "Projectile" );
    RecalculateCache recalculateCache = projectile.getRecalculateCache();

    Document beforeUpdate = project.getDocumentBeforeUpdate();

    if ( ! beforeUpdate.getValue( "Subprojects" ).equals( project.getValue( "Subprojects" ) ) )
    {
      Collection subProjects = project.collectionValue( "Subprojects" );

      // Subprojects are loaded with access control off. A DatastoreException skips that subproject
      // silently, without logging.
      for ( int i = 0; i < subProjects.size(); i++ )
      {

        DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
        subProjectLink.setAccessControl( false );

        try
        {
          Document subProject = application.getDocument( subProjectLink );

          Collection team = subProject.collectionValue( "ProjectTeam" );
          for ( int j = 0; j < team.size(); j++ )
          {
            new Project( project ).addTeamMember( team.get( j ).documentLinkValue(), true );
          }

          Collection managers = subProject.collectionValue( "ProjectManagers" );
          for ( int j = 0; j < managers.size(); j++ )
          {
            new Project( project ).addTeamMember( managers.get( j ).documentLinkValue(), true );
          }
        }
        catch ( DatastoreException ex )
        {
        }
      }
    }

    if ( ! beforeUpdate.getValue( "Jobs" ).equals( project.getValue( "Jobs" ) ) )
    {
      Collection jobs = project.collectionValue( "Jobs" );
      Collection team = project.collectionValue( "ProjectTeam" );

      for ( int i = 0; i < jobs.size(); i++ )
      {
        DocumentLink jobLink = jobs.get( i ).documentLinkValue();
        jobLink.setAccessControl( false );

        try
        {
          Document job = application.getDocument( jobLink );
          Value employee = job.getValue( "Employee" );

          // An employee already on the team is skipped. Every other job employee is added through
          // a fresh Project helper.
          if ( ! team.contains( employee ) )
          {
            new Project( project ).addTeamMember( employee.documentLinkValue(), true );
          }
        }
        catch ( DatastoreException ex )
        {
        }
      }
    }

    // Any one of the four fields differing from its pre-update value triggers hasChanged with the
    // shared recalculation cache.
    if (
      ( beforeUpdate.getValue( "Budget" ).equals( project.getValue( "Budget" ) ) == false )
      ||
      ( beforeUpdate.getValue( "Subprojects" ).equals( project.getValue( "Subprojects" ) ) == false )
      ||
      ( beforeUpdate.getValue( "Jobs" ).equals( project.getValue( "Jobs" ) ) == false )
      ||
      ( beforeUpdate.getValue( "ParentProject" ).equals( project.getValue( "ParentProject" ) ) == false )
    )
    {
      new Project( project ).hasChanged( false, true, recalculateCache, true, true );
    }

    if ( beforeUpdate.getValue( "ParentProject" ).equals( project.getValue( "ParentProject" ) ) == false )
    {
      new Project( project ).changeHierarchy( project );
    }

  }


  /**
   * Before a new project is stored, generates access groups with no old parent and writes an
   * access format whose relatives and friends come from the first two entries of getAccessIDs. It
   * then fires "Job Activated" for Active or Advance, raises the parent's activity, and checks the
   * license limit.
   */
  public void beforeInsert( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = ( Projectile )application.getData( "Projectile" );

    try
    {
      Project projectUtil = projectile.createProject( project );
      projectUtil.generateAccessGroups( null, project.documentLinkValue( "ParentProject" ), false );

      AccessManager accessManager = application.getAccessManager();
      AccessFormat accessFormat = accessManager.getRights( project, true );

      int[] access = projectile.getAccessIDs( project );

      // access[0] feeds relatives and access[1] feeds friends. The resulting string is stored in
      // the AccessRights property before the insert.
      accessFormat.relatives = access[ 0 ];
      accessFormat.friends = access[ 1 ];

      project.getProperty( "AccessRights" ).setValue( accessFormat.toString() );
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }

    if ( project.stringValue( "Active" ).equals( "Active" ) || project.stringValue( "Active" ).equals( "Advance" ) )
    {
      Server.getServer().getTimedActionManager().performAction( application, project, "Job Activated" );
    }

    // Unlike beforeUpdate, errors while loading or saving the parent here are not caught, so they
    // abort the insert. Each activity change saves the parent immediately.
    DocumentLink parent = project.documentLinkValue( "ParentProject" );
    if ( parent != null )
    {
      parent.setAccessControl( false );
      Document parentProject = application.getDocument( parent, true );

      if ( project.stringValue( "Active" ).equals( "Active" ) )
      {
        if ( ! parentProject.stringValue( "Active" ).equals( "Active" ) )
        {
          parentProject.setValue( "Active", "Active" );
          parentProject.save( true );
        }
      }
      if ( project.stringValue( "Active" ).equals( "Advance" ) )
      {
        if ( parentProject.stringValue( "Active" ).equals( "Passive" )
            || parentProject.stringValue( "Active" ).equals( "Open" ) )
        {
          parentProject.setValue( "Active", "Advance" );
          parentProject.save( true );
        }
      }
    }

    checkLicenses( application, projectile, project );
  }


  /**
   * Rejects deletion of an Active project with an ApplicationException when the customization sets
   * DisallowDeleteActiveProjects to true. It then deletes a ProjectCostCenter document that
   * references this project, if that template exists.
   */
  public void beforeDelete( ActionEvent event, Document project ) throws Exception
  {
    Application application = project.getApplication();
    Projectile projectile = ( Projectile )application.getData( "Projectile" );
    projectile.createProject( project );

    Document config = projectile.getCustomization( "Projectile" );
    if ( config != null )
    {
      if ( config.hasValue( "DisallowDeleteActiveProjects" ) )
      {
        if ( config.booleanValue( "DisallowDeleteActiveProjects" ) )
        {
          if ( project.stringValue( "Active" ).equals( "Active" ) )
          {
            throw new ApplicationException( application.getCaption( "Error", "It is not allowed to delete active Projects" ) );
          }
        }
      }
    }

    project.getValue( "Project" );

    if ( project.getDatastore().getTemplateDatastore().getTemplate( "ProjectCostCenter" ) != null )
    {
      Query q = Query.create( true, "ProjectCostCenter" );
      q.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
      CollectionDocument actions = application.performQuery( q );
      // Only the first matching cost-center document is deleted. A failure is logged and the
      // project deletion continues.
      if ( actions.getDocumentCount() != 0 )
      {
        try
        {
          actions.getDocument( 0 ).delete( true, true );
        }
        catch ( Exception ex )
        {
          application.log( ex );
        }
      }
    }
  }


  /**
   * Removes the project's rights groups after deletion. A datastore failure is only logged.
   */
  public void afterDelete( ActionEvent event, Document project  ) throws Exception
  {
    Application application = project.getApplication();

    try
    {
      Project.removeRightsGroups( project );
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }

  }

  /**
   * When WarningSubProjectContact is true and the project has a parent, compares the two Contact
   * values and adds a warning through warn, inherited from DefaultActionListener, when they
   * differ. A DatastoreException is logged, an AccessException is not, and both return the
   * validity unchanged.
   */
  private DocumentValidity validContact(DocumentValidity validity,Document project)
  {
    Application application = project.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");

    Document config = projectile.getCustomization( "Projectile" );
    if ( config != null )
    {
      if ( config.hasValue( "WarningSubProjectContact" ) )
      {
        if ( config.booleanValue( "WarningSubProjectContact" ) )
        {
          if ( project.documentLinkValue("ParentProject") != null)
          {
            DocumentLink parentProjectLink = project.documentLinkValue("ParentProject");
            parentProjectLink.setAccessControl(false);
            try
            {
               Document parentProject = application.getDocument(parentProjectLink);
               if ( parentProject.getValue("Contact").equals(project.getValue("Contact")) )
               {
                 return validity;
               }
               else
               {
                 return warn(validity,application,"Contact",new LocalizedString("Validity","Contact of Project differs from Contact of ParentProject"));
               }
            }
            catch (DatastoreException ex)
            {
              application.log(ex);
              return validity;
            }
            catch ( AccessException ex2 )
            {
              return validity;
            }
          }
        }
      }
    }

    return validity;

  }

  /**
   * Enforces the licensed number of top projects for projects without a parent. A limit of 0 or
   * less disables the check. For example, with a limit of 5 and 5 top projects counted, the check
   * throws an ApplicationException.
   */
  private void checkLicenses(Application application, Projectile projectile, Document project) throws ApplicationException
  {

    int maxProjects = projectile.getAmountTopProjects();

    if ( maxProjects > 0 )
    {
      if ( project.getValue("ParentProject").isNull() )
      {
        Query query = Query.create( false, "Project" );
        query.add( Query.exp( "ParentProject", "=", new Value( (byte) 8 ) ) );
        CollectionDocument allTopProjects = application.performQuery( query );

        int actualProjects = allTopProjects.getDocumentCount();

        if ( actualProjects >= maxProjects )
        {
          throw new ApplicationException( new LocalizedString( "Error", "Number of TopProjects exceeds maximum number as stated in product licence" ) );
        }

      }
    }
  }

  /**
   * Builds a separate copy of the document with notifications off and reloads it to get the stored
   * values. It returns null, after logging, when the reload fails.
   */
  private Document loadOldVersion( Document current )
  {
    Document old = new DocumentImpl( current, true, false );
    old.setNotifyOn( false );
    try
    {
      old.reload();
      return old;
    }
    catch ( DatastoreException ex )
    {
      current.getApplication().log( ex );
      return null;
    }

  }

  /**
   * When the project's own link equals its ParentProject link, the parent link is reset to the
   * stored one. The message is added only when no validity exists yet. Without a loadable old
   * version, the validity is returned untouched.
   */
  private DocumentValidity checkParent( Document project, Document oldProject, DocumentValidity validity )
  {
    if ( oldProject == null ) oldProject = loadOldVersion( project );
    if ( oldProject == null ) return validity;

    if ( project.createDocumentLink().equals( project.documentLinkValue( "ParentProject" ) ) )
    {
      if ( validity == null )
      {
        validity = new DocumentValidity( project.getApplication(), (byte) 2, null );
        validity.invalidateField( "Customer", (byte) 2, project.getApplication().getCaption( "Validity", "Parent project must not be this project" ) );
      }
      project.setValue( "ParentProject", oldProject.getValue( "ParentProject" ) );
    }
    return validity;
  }

  /**
   * Compares one field with its stored value. On a difference it records an error whose message
   * names the field by its caption.
   */
  private DocumentValidity preventChange( Document project, Document oldProject, String fieldName, DocumentValidity validity )
  {
    if ( ! project.getValue( fieldName ).equals( oldProject.getValue( fieldName ) ) )
    {
      if ( validity == null )
      {
        validity = new DocumentValidity( project.getApplication(), (byte) 2, null );
      }

      String localizedMessage = new LocalizedString( "AareonSapCo2", "Field may not be changed after project was activated: '$0'", project.getApplication().getCaption( "Document", fieldName ) ).toString( project.getApplication() );

      validity.invalidateField( fieldName, (byte) 2, localizedMessage );
    }
    return validity;
  }

  /**
   * Stamps LastActivityChange with the current time on every change of the activity field.
   */
  public void onChange_Active( ActionEvent event, Document project ) throws Exception
  {
    project.setValue( "LastActivityChange", new DateTime() );
  }

}
