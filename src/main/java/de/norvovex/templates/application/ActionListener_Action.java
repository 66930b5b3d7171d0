/*
 * Reacts to lifecycle events of an Action document by comparing the event's action command with
 * fixed names and running the matching branch. On creation it fills defaults. On insert, and when
 * Date changes on a document whose state is not 0, it builds reminder mails through the Mailer
 * module, scheduled a configured number of minutes before Date. Before deletion it removes the
 * mails found for the action. Validation runs valid, which calls acceptChange first and then
 * merges generic validator findings with the date-order and one-type-per-contact checks.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.Mail;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.modules.appointments.Appointments;
import de.norvovex.modules.appointments.DocumentBasedAppointmentsConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.List;

/**
 * This class is here to catch the action events from an Action document instance.
 * You can add additional methods to the class and call them in the
 * actionPerformed() method.
 */
public class ActionListener_Action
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
    // The event source is cast to Document, so a listener registered on anything else fails here
    // with a ClassCastException.
    Document document = (Document)e.getSource();

    // AfterCreate
    if( e.getActionCommand().equals( "AfterCreate" ) )
    {
        Application app = document.getApplication();
        // The Projectile instance comes from application data under the key "Projectile", and this
        // branch depends on it being present.
        Projectile projectile = (Projectile)app.getData( "Projectile" );

        // employee current user
        Document user = projectile.getUser();
        // Without a current user, Employee is left as the document already has it.
        if( user != null )
        {
            Value employee = user.getValue( "Employee" );
            // Employee receives a link to the user document itself.
            document.setValue( "Employee", new DocumentLink( user ) );
        }

        DateTime now = app.now();
        // Date and DefinitionDate are both taken from the same app.now() result, so a new action
        // starts with both fields equal.
        document.setValue( "Date", new Value( now, (byte) 4 ) );
        document.setValue( "Checked", new Value( false ) );
        document.setValue( "DefinitionDate", new Value( now, (byte) 4 ) );
        // Right after DefinitionDate is filled, its Enabled property is switched off.
        document.setProperty( "DefinitionDate", "Enabled", new Value( false ) );

        // Priority
        if( document.hasValue( "Priority" ) )
            document.setValue( "Priority", "Priority:3" );
        if( document.hasValue( "WhenDone" ) )
        {
        }
    } else
      if( e.getActionCommand().equals( "ValidityChecking" ) )
    {
      // The boolean result is dropped here; the outcome reaches the caller only through the
      // validity that valid stores on the document.
      valid( document );
    } else
      if( e.getActionCommand().equals( "AcceptChange" ) )
    {
      acceptChange( document );
    } else
      if( e.getActionCommand().equals( "AfterInsert" ) )
    {
        Server server = Server.getServer();
        // The Mailer is looked up by module name; if the server has no such module, no reminder is
        // created.
        Mailer mailer = (Mailer)server.getModule( "Mailer" );
        if( mailer != null )
        {
            Application app = document.getApplication();
            // The draft is created before the Checked test below and is only filled and sent when
            // that test passes.
            Mail mail = Mail.createNew( app, (byte) 1,
                                        "DRAFTS" );

            // Only actions whose Checked value is set and false get a reminder; a null Checked is
            // skipped as well as a true one.
            if( document.getValue( "Checked" ).isNull() == false &&
                document.booleanValue( "Checked" ) == false )
            {
                // A lead time of 0 stays in effect when the Appointments module, its config
                // document or the MinutesAdvanceWarning value is missing, so the mail is then
                // scheduled exactly at Date.
                int minutesAdvance = 0;
                Appointments appointments = 
                (Appointments)server.getModule( "Appointments" );
                if( appointments != null )
                {
                    // The module config is cast to the document-based kind, so another config type
                    // would raise a ClassCastException.
                    DocumentBasedAppointmentsConfig
                    dbConfig = (DocumentBasedAppointmentsConfig)appointments.getConfig();
                    Document appConfig = dbConfig.getDocument();
                    if( appConfig != null )
                    {
                        // hasValue tests whether the field exists on the config document, and
                        // isNull tests whether it holds a value; both must pass before intValue is
                        // read.
                        if( appConfig.hasValue( "MinutesAdvanceWarning" ) )
                        {
                            Value minutesAdvanceWarning =
                            appConfig.getValue( "MinutesAdvanceWarning" );
                            if( minutesAdvanceWarning.isNull() == false )
                            {
                                minutesAdvance =
                                appConfig.intValue( "MinutesAdvanceWarning" );
                            }
                        }
                    }
                }
                if( document.getValue( "Date" ).isNull() == false )
                {
                    DateTime date = new DateTime( document.dateTimeValue( "Date" ) );
                    // The lead time is subtracted in minutes; for example, a Date of 10:00 with
                    // MinutesAdvanceWarning 15 gives a Scheduled time of 09:45.
                    date.add( Calendar.MINUTE, 0 - minutesAdvance );

                    // When Date is null, Scheduled is never set on the mail.
                    mail.setValue( "Scheduled", date );
                }

                mail.collectionValue( "Recipients" ).add( document.getValue( "Employee" ) );
                // References holds a link back to the action, the same kind of DocumentLink that
                // findScheduledMails receives in the BeforeDelete and OnChange_Date branches.
                mail.collectionValue( "References" ).
                add( new Value( new DocumentLink( document ) ) );
                mail.setValue( "Subject", document.getDisplayName() );
                mail.setText( document.stringValue( "Note" ) );

                Log log = new Log();
                mailer.send( mail, log );
                // The full log is written to the application log only when getAll((byte)2) yields
                // at least one entry.
                Log errors = log.getAll( (byte) 2 );
                if( errors.size() > 0 )
                    app.log( log.toString( app ) );

            }
        }
    } else
      if( e.getActionCommand().equals( "BeforeDelete" ) )
    {
        Server server = Server.getServer();
        Mailer mailer = (Mailer)server.getModule( "Mailer" );
        if( mailer != null )
        {
            // The returned list holds mail documents, not plain ids, so each entry is cast to
            // Document before it is deleted.
            List ids = mailer.findScheduledMails( new DocumentLink( document ) );
            for( int i = 0; i < ids.size(); i++ )
            {
                Document mailToDelete = (Document)ids.get( i );
                mailToDelete.delete();
            }
        }
    } else
      if( e.getActionCommand().equals( "OnChange_Date" ) )
    {
        // Runs only when the document's state is not 0 and Date is set.
        if( document.getState() != 0
          && document.getValue( "Date" ).isNull() == false)
        {
            Application app = document.getApplication();
            Server server = Server.getServer();
            Mailer mailer = (Mailer)server.getModule( "Mailer" );
            if( mailer != null )
            {
                int minutesAdvance = 0;
                Appointments appointments = 
                (Appointments)server.getModule( "Appointments" );
                if( appointments != null )
                {
                    DocumentBasedAppointmentsConfig dbConfig =
                    (DocumentBasedAppointmentsConfig)appointments.getConfig();
                    Document appConfig = dbConfig.getDocument();
                    if( appConfig != null )
                    {
                        if( appConfig.hasValue( "MinutesAdvanceWarning" ) )
                        {
                            Value minutesAdvanceWarning =
                            appConfig.getValue( "MinutesAdvanceWarning" );
                            if( minutesAdvanceWarning.isNull() == false )
                            {
                                minutesAdvance =
                                appConfig.intValue( "MinutesAdvanceWarning" );
                            }
                        }
                    }
                }
                List mails = mailer.findScheduledMails( new DocumentLink( document ) );
                DateTime change = new DateTime();
                // If mails already exist for the action, each one is rescheduled; otherwise a new
                // reminder is built below.
                if( mails.size() > 0 )
                {
                    change = new DateTime( document.dateTimeValue( "Date" ) );
                    // Every existing mail gets the same shifted time, computed once from the
                    // current Date and the lead time.
                    change.add( Calendar.MINUTE, 0 - minutesAdvance );
                    for( int i = 0; i < mails.size(); i++ )
                    {
                        Document mailToUpdate = (Document)mails.get( i );
                        // Mails already marked Sent are left untouched; only pending ones are
                        // moved and get the refreshed subject.
                        if( mailToUpdate.booleanValue( "Sent" ) == false )
                        {
                            mailToUpdate.setValue( "Scheduled", change );
                            mailToUpdate.setValue( "Subject", document.getDisplayName() );
                            mailToUpdate.save( true );
                        }
                    }
                } else
                {
                    // Unlike the AfterInsert branch, this path does not test Checked before it
                    // creates and sends a new reminder.
                    Mail mail = Mail.createNew( app, (byte) 1,
                                                "DRAFTS" );
                    if( document.getValue( "Date" ).isNull() == false )
                    {
                        DateTime date = new DateTime( document.dateTimeValue( "Date" ) );
                        date.add( Calendar.MINUTE, 0 - minutesAdvance );

                        mail.setValue( "Scheduled", date );
                    }

                    mail.collectionValue( "Recipients" ).
                    add( document.getValue( "Employee" ) );
                    mail.collectionValue( "References" ).
                    add( new Value( new DocumentLink( document ) ) );
                    mail.setValue( "Subject", document.getDisplayName() );
                    mail.setText( document.stringValue( "Note" ) );

                Log log = new Log();
                mailer.send( mail, log );
                Log errors = log.getAll( (byte) 2 );
                if( errors.size() > 0 )
                    app.log( log.toString( app ) );

                }
            }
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
    Application app = document.getApplication();
    // projectile is used further down to read the "Projectile" customization.
    Projectile projectile = (Projectile)app.getData( "Projectile" ); 
    // delegate to automatic validity check
    DocumentValidator validator = new DocumentValidator();
    // A null validity means nothing has been found so far; the method keeps this convention and
    // creates a DocumentValidity only when it has an error to add.
    DocumentValidity validity  = validator.validate( document );

    // accept the changes before making your checks:
    acceptChange( document );

    // The validity already stored on the document is merged with the validator result, or taken
    // alone when the validator returned null.
    if ( validity == null )
      validity = document.getValidity();
    else
            validity.add( document.getValidity() );

    // check that the action is not completed before it is due
    DateTime DateDue = null;
    DateTime DateDone = null;
    // Each date is read only when its Value exists and is set, so a missing or empty field simply
    // skips the order check.
    if ( ( document.getValue( "Date" ) != null ) &&
         ( document.getValue( "Date" ).isNull() == false ) )
       DateDue = document.dateTimeValue( "Date" );
    if ( ( document.getValue( "WhenDone" ) != null ) &&
         ( document.getValue( "WhenDone" ).isNull() == false ) )
       DateDone = document.dateTimeValue( "WhenDone" );

    // This error is added alongside any earlier findings. For example, a Date on the 10th with a
    // WhenDone on the 9th marks WhenDone.
    if (DateDue!=null && DateDone!=null && DateDue.compare(DateDone)> 0)
    {
        // A validity object is created only at this point, so an earlier null result still turns
        // into a failure here.
        if( validity == null )
            validity = new DocumentValidity( app, (byte) 2, null );
        validity.invalidateField( "WhenDone", (byte) 2,
                                  "Date of completion of action must be after the day when the action is due" );
    }

    // customized check "only one action of type per contact"
    Document config = projectile.getCustomization( "Projectile" );
    // The check is active only when the Projectile customization exists and has the
    // OnlyOneActionOfTypePerContact field.
    if( config != null && config.hasValue( "OnlyOneActionOfTypePerContact" ) )
    {
      String types = config.stringValue( "OnlyOneActionOfTypePerContact" );
      if( types != null &&
        document.stringValue( "ToDo" ) != null &&
        document.stringValue( "ToDo" ).equals( types ) )
      {
        Query q = new Query();
        q.setDocumentType( "Action" );
        // Access control is turned off so that actions the current user cannot see still count
        // toward the limit.
        q.setAccessControl( false );

        q.add( Query.exp( "ToDo", "=", new Value( types ) ) );
        q.add( Query.exp( "Contact", "=", document.getValue( "Contact" ) ) );

        // For a document whose state is not 0, the document itself is excluded by its Action
        // value, so saving it again does not match itself.
        if( document.getState() != 0 )
          q.add( Query.exp( "Action", "!=", document.getValue( "Action" ) ) );

        CollectionDocument actions = app.performQuery(q);

        if( actions.getDocumentCount() > 0 )
        {
          if( validity == null )
            validity = new DocumentValidity( app, (byte) 2, null );

          validity.invalidateField( "ToDo", (byte) 2,
                                    "Only one action of this type is allowed per contact" );
        }
      }
    }

    // append your hand written validation code here:

    if ( validity != null )
    {
      // Any non-null validity, whatever it holds, is stored on the document and makes the method
      // return false.
      document.setValidity( validity );
      return false;
    }
    else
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
    // validity is never assigned here, so this method always returns true and never changes the
    // document's validity.
    DocumentValidity validity = null;

    // normalize data format here:

    if ( validity != null )
    {
      document.setValidity( validity );
      return false;
    }
    else
      return true;
  }
}
