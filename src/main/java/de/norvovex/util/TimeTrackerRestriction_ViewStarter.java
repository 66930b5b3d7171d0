/*
 * Opens an input view where the user picks an end date, a set of employees and optionally a unit,
 * then writes that date as "TrackingRestriction" on every employee the choice resolves to. perform
 * builds the view and its input document, refills the shared unit list with the units of the
 * current Projectile user, shows the view and attaches the listener that runs when Perform is
 * clicked. The listener validates the date and the user's rights, gathers employees from the
 * selection, from the unit tree via addUnit, or from all active employees, saves each one, and
 * reports one OK or Failed entry per employee. allowGeneralTimeAccountBooking decides which rights
 * checks apply.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Setzt für alle Mitarbeiter, für die gebucht werden
 * darf,
 * den Standard Eintrag "Zeitsperre".
 */
public class TimeTrackerRestriction_ViewStarter
  extends GeneralAction
{
  public void perform( Object source )
  {
    // The components created below use the same names as the values added to this view's document:
    // End, Employees and Unit.
    View view = application.getViewManager().createView();
    view.setProperty( "Caption", new Value( application.getCaption( "Document", "TrackingRestriction" ) ) );
    try
    //===
    {
      Document document = view.getDocument( true );
      // End defaults to the current moment, and the listener rejects it unless it lies before the
      // reference date it builds, so the user normally has to change it.
      document.addValue( "End", new Value( new DateTime(), (byte) 4 ), false );

      // Employees is an empty collection that the select box fills with DOCUMENT_LINK entries from
      // the "Employees" query, limited to Employee documents and without duplicates; the listener
      // resolves each link to its document.
      document.addValue( "Employees", new Value( new Collection( application ) ), false );

      document.addValue( "Unit", new Value( (byte) 8 ), false );

      document.setProperty( "Employees", "Query", new Value( "Employees" ) );
      document.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
      document.setProperty( "Employees", "IsSelectBox", new Value( true ) );
      document.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
      document.setProperty( "Employees", "ShowNew", new Value( false ) );
      document.setProperty( "Employees", "AutoTranslate", new Value( false ) );
      document.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );

      // With New and Paste hidden, Unit is meant to be filled by choosing from the unit list set
      // up below.
      document.setProperty( "Unit", "ShowNew", new Value( false ) );
      document.setProperty( "Unit", "ShowPaste", new Value( false ) );

    }
    catch ( DuplicateValueException ex )
    //==================================
    {
      // kann niemals eintreten
    }

    ViewComponent c = view.createViewComponent( (byte) 1, "EndLabel", 0, 0, 1, 1 );
    c.setCaption( application.getCaption( "End" ) );
    c = view.createViewComponent( (byte) 3, "End", 2, 0, 1, 1 );

    c = view.createViewComponent( (byte) 1, "EmployeesLabel", 0, 1, 1, 1 );
    c.setCaption( application.getCaption( "Employees" ) );
    c = view.createViewComponent( (byte) 3, "Employees", 2, 1, 1, 1 );

    c = view.createViewComponent( (byte) 1, "UnitLabel", 0, 2, 2, 1 );
    c.setCaption( application.getCaption( "Unit" ) );

    c = view.createViewComponent( (byte) 3, "Unit", 2, 2, 1, 1 );
    // The Unit component takes its choices from this shared named collection, which is cleared and
    // refilled further down on every run of perform.
    c.setCollection( "EmployeeTimeAccounts_BookingViewStarter_Units" );
    Projectile projectile = (Projectile) application.getData( "Projectile" );

    Query q = new Query();
    q.setType( "Unit" );
    // The two expressions are joined with or, so a unit matches when the current user is listed
    // either among its UnitManagers or among its UnitMembers.
    q.add( Query.or( new QueryExpression( "UnitManagers", (byte) 8, new Value( new DocumentLink( projectile.getUser() ) ) ),
                     new QueryExpression( "UnitMembers", (byte) 8, new Value( new DocumentLink( projectile.getUser() ) ) ) ) );
    Collection units = application.getCollectionManager().getCollection( "EmployeeTimeAccounts_BookingViewStarter_Units" );
    // Clearing first stops units from an earlier run, possibly for another user, from staying in
    // the list.
    units.clear();
    units.add( application.performQuery( q ).getCollection(), false );

    c = view.createViewComponent( (byte) 2, "Perform", 4, 0, 1, 1 );
    c.setCaption( application.getCaption( "Perform" ) );
    c.setOnAction( "actionEvent:perform" );

    try
    //==
    {
      // The view is shown before its action listener is attached, so Perform clicks depend on the
      // listener set right after this block.
      application.showView( view );
    }
    catch ( ApplicationException ex )
    //=====
    {
      //  hier kann niemals eine Exception geworfen werden
    }

    view.setActionListener( new ExtendedActionListener()
    {
      int timesClicked = 0;

      public void actionPerformed( ActionEvent e )
        throws Exception
      {
        View view = (View) e.getSource();
        Document document = view.getDocument();

        // This check comes first because the next check calls compare on the same value.
        if ( document.dateTimeValue( "End" ) == null )
        //============================================
        {
          view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "End date must be set" ), null ) );
          return;
        }

        DateTime today = new DateTime();
        today.setMidnight( false );

        // A result of 0 or more means End is not before the reference, so an End equal to the
        // reference is refused too.
        if ( document.dateTimeValue( "End" ).compare( today ) >= 0 )
        //==========================================================
        {
          view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "End date must be past date" ), null ) );
          return;
        }

        // With neither unit nor employees chosen, the run would cover all active employees, which
        // is only allowed with the general booking right.
        if ( document.documentLinkValue( "Unit" ) == null
             && document.collectionValue( "Employees" ).size() == 0
             && ! allowGeneralTimeAccountBooking() )
        //================================================
        {
          view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "Insufficient rights to perform booking on all Employees" ), null ) );
          return;
        }

        // Without the general right, every selected link must resolve to a document with access of
        // at least 2, and a single failure stops the whole run before anything is saved.
        if ( document.collectionValue( "Employees" ).size() > 0 && ! allowGeneralTimeAccountBooking() )
        //=============================================================
        {
          Collection employees = document.collectionValue( "Employees" );

          for ( int i = 0; i < employees.size(); i++ )
          //========================================
          {
            Document employee = employees.get( i ).documentLinkValue().getDocument();

            if ( employee == null || employee.getAccess() < 2 )
            //====================================================================
            {
              view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "Insufficient rights to perform booking on all selected Employees" ), null ) );
              return;
            }
          }
        }

        CollectionDocument employees = null;

        // Selected employees are taken first, and a chosen unit then adds its members, managers
        // and subunits on top of them.
        if ( document.collectionValue( "Employees" ).size() > 0 )
        //=======================================================
        {
          employees = new CollectionDocumentImpl( application, "" );
          Collection employeesCollection = document.collectionValue( "Employees" );

          for ( int i = 0; i < employeesCollection.size(); i++ )
          //====================================================
          {
            Document employee = employeesCollection.get( i ).documentLinkValue().getDocument();

            // A link that resolves to null is skipped here; without the general right the check
            // above has already refused such a selection.
            if ( employee != null )
              employees.addDocument( employee );
          }

          if ( document.documentLinkValue( "Unit" ) != null )
          //==================================================
          {
            addUnit( employees, document.documentLinkValue( "Unit" ) );
          }
        }
        else
        //==
        {
          if ( document.documentLinkValue( "Unit" ) != null )
          //==================================================
          {
            employees = new CollectionDocumentImpl( application, "" );
            addUnit( employees, document.documentLinkValue( "Unit" ) );
          }
          else  // alle aktiven Mitarbeiter
          //=
          {
            // This branch is reached only when the general right is granted, because the
            // empty-selection case without it returns earlier; the query runs with access control
            // off.
            Query q = new Query();
            q.setAccessControl( false );
            q.setDocumentType( "Employee" );
            q.add( Query.exp( "Active", "=", new Value( true ) ) );

            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            employees = application.performQuery( q );
          }
        }

        // Unit members and managers are collected with access control off, so without the general
        // right every resolved employee must have access of at least 2 as well.
        if ( ! allowGeneralTimeAccountBooking() )
        //=======================================
        {
          for ( int i = 0; i < employees.getDocumentCount(); i++ )
          //======================================================
          {
            Document employee = employees.getDocument( i );

            if ( employee == null || employee.getAccess() < 2 )
            //==================================================
            {
              view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "Insufficient rights to perform booking on all selected Employees" ), null ) );
              return;
            }
          }
        }

        // result gathers one entry per employee; a failure on one employee is recorded and the
        // loop goes on with the next.
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        ItemString result = new ItemString( "\n" );
        //======================================

        for ( int i = 0; i < employees.getDocumentCount(); i++ )
        //======================================================
        {
          Document employee = employees.getDocument( i );
          projectile.createEmployee( employee );

          try
          //==
          {
            // The employee is reloaded after createEmployee and before the change, so the new
            // value is set on freshly read data.
            employee.reload();

            // The restriction stores only the date part of End, read with dateValue, while the
            // checks above used dateTimeValue.
            employee.setValue( "TrackingRestriction", document.dateValue( "End" ) );
            employee.save( true );
            result.add( application.getCaption( "OK:" ) + " " + employee.getDisplayName() );
          }
          catch ( DatastoreException ex )
          //=============================
          {
            application.handleException( ex );
            result.add( application.getCaption( "Failed" ) + " " + employee.getDisplayName() + ": " + ex.getMessage() );
          }
          catch ( ApplicationException ex )
          //===============================
          {
            application.handleException( ex );
            result.add( application.getCaption( "Failed" ) + " " + employee.getDisplayName() + ": " + ex.getMessage() );
          }
        }

        String message = result.toString();

        // No result view appears when nothing was added to result, for example when the resolved
        // set of employees is empty.
        if ( message.length() > 0 )
        //=========================
        {
          View messageView = application.getViewManager().createView();
          messageView.setProperty( "Caption", new Value( application.getCaption( "Document", "TrackingRestriction" ) ) );

          ViewComponent c = messageView.createViewComponent( (byte) 1, "Message", 0, 0, 1, 1 );
          c.setCaption( message );

          try
          //==
          {
            application.showView( messageView );
          }
          catch ( ApplicationException ex )
          //===============================
          {
            //  hier kann niemals eine Exception geworfen werden
          }
        }

        // The input view closes after the loop even if some saves failed, while every validation
        // error above returns early and leaves it open for correction.
        application.close( view );
      }
    } );
  }


  /**
   * Prüft, ob Bewegungen anderer Mitarbeiter gebucht werden dürfen.
   */
  protected boolean allowGeneralTimeAccountBooking()
  //==================================================
  {
    // The right is read as the enabled flag of the action with this name, so granting or
    // withdrawing it goes through that action's state.
    String name = "AllowGeneralTimeAccountBooking";
    return ( application.getActionManager().getAction( name ).getEnabled() );
  }


  /**
   * Fügt alle Mitarbeiter einer Einheit und aller
   * Untereinheiten hinzu.
   */
  private void addUnit( CollectionDocument employees, DocumentLink unitLink )
  //================================================
  {
    // Access control is switched off on the unit link and on every member and manager link, so the
    // unit's whole membership is loaded whatever the user may read; without the general right, the
    // listener's access check then filters the result.
    unitLink.setAccessControl( false );

    try
    //==
    {
      Document unit = application.getDocument( unitLink );

      Collection members = unit.collectionValue( "UnitMembers" );

      for ( int i = 0; i < members.size(); i++ )
      //========================================
      {
        DocumentLink employeeLink = members.get( i ).documentLinkValue();
        employeeLink.setAccessControl( false );
        try
        //==
        {
          Document employee = application.getDocument( employeeLink );
          employees.addDocument( employee, (byte) 1 );
        }
        catch ( Exception ex )
        //====================
        {
          // A member that fails to load is handled and skipped, so the rest of the unit is still
          // added.
          application.handleException( ex );
        }
      }

      Collection managers = unit.collectionValue( "UnitManagers" );

      for ( int i = 0; i < managers.size(); i++ )
      //========================================
      {
        DocumentLink employeeLink = managers.get( i ).documentLinkValue();
        employeeLink.setAccessControl( false );

        try
        //==
        {
          Document employee = application.getDocument(employeeLink);
          employees.addDocument( employee, (byte) 1 );
        }
        catch ( Exception ex )
        //====================
        {
          application.handleException( ex );
        }
      }

      // Each subunit is handled by a recursive call on the same collection, which also turns off
      // access control on that subunit's link first.
      Collection subUnits = unit.collectionValue( "Subunits" );

      for ( int i = 0; i < subUnits.size(); i++ )
      //=========================================
      {
        DocumentLink subLink = subUnits.get( i ).documentLinkValue();
        addUnit( employees, subLink );
      }
    }
    catch ( Exception ex )
    //====================
    {
      // An error while loading the unit or reading its collections is handled here, and the
      // employees already added stay in the collection.
      application.handleException( ex );
    }
  }
}
