package de.norvovex.timedAction;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

/**
 * Prepares an email with
 * - a birthday today, or a configured number of days before or after it.
 */
public class Plugin_ReminderBirthday extends AbstractPlugin {

    /**
     * Setup
     * 
     * @param timedActions Plug-In Container
     */
    public Plugin_ReminderBirthday( final TimedActionPlugins timedActions ) {

        // Recipients come from the action definition via RECIPIENTS_AS_DEFINED.
        super( timedActions, "ReminderBirthday", RECIPIENTS_AS_DEFINED );
    }

    /**
     * Prepare mail
     *
     * @param application Database connection
     * @param action Action section
     * @param source Document
     * @param recipients recipient
     * @param mails where to add the mail
     */
    public void performAction(
            final Application application,
            final PlannedAction action,
            final Document source,
            final MailRecipient[] recipients,
            final CollectedMails mails ) {

        String subject = application.getCaption( "TimedActions", "Reminder Birthday" );
        LocalizedString message;

        // A missing or unloadable AdditionalInformation leaves the offset at 0, so only today's
        // birthdays match.
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;

        if ( addInfoLink != null ) {

            addInfoLink.setAccessControl( false );

            try {

                addInfo = application.getDocument( addInfoLink );

            } catch( Exception ex ) {

                // ignore
            }
        }

        // Number01 shifts the checked day: positive looks ahead, negative looks back. Example: 3
        // on 10 May checks 13 May and the mail reads "3 days till".
        int dayMod = 0;

        if ( addInfo != null )
            dayMod = addInfo.intValue( "Number01" );

        DateTime checkDay = new DateTime();
        // Both dates get the same setMidnight call before they are compared.
        checkDay.setMidnight( false );
        checkDay.add( Calendar.DAY_OF_MONTH, dayMod );

        DateTime birthday = source.dateValue( "Birthdate" );
        // The birth year is replaced by the year of the checked day, so the match depends on month
        // and day only.
        birthday.set( Calendar.YEAR, checkDay.get( Calendar.YEAR ) );
        birthday.setMidnight( false );

        // Only an exact match adds a mail; every other employee yields nothing.
        if ( birthday.compare( checkDay ) == 0 ) {

            message = null;

            // Without a first name, Name alone fills $0. Negative offsets are printed as positive
            // day counts.
            if ( source.stringValue( "FirstName" ) == null ) {

                // Only the Name (no first name) is provided

                if ( dayMod == 0 )
                    message = new LocalizedString(
                        "TimedActions", "Today is $0's Birthday!", source.stringValue( "Name" ) );
                else if ( dayMod < 0 )
                    message = new LocalizedString(
                        "TimedActions", "$1 days since $0's Birthday", source.stringValue( "Name" ), "" + ( dayMod * -1 ) );
                else
                    message = new LocalizedString(
                        "TimedActions", "$1 days till $0's Birthday", source.stringValue( "Name" ), "" + dayMod );
            }
            else {

                // Both Name and First Name are provided

                if ( dayMod == 0 )
                    message = new LocalizedString(
                        "TimedActions", "Today is $0 $1's Birthday!", source.stringValue( "FirstName" ), source.stringValue( "Name" ) );
                else if ( dayMod < 0 )
                    message = new LocalizedString(
                        "TimedActions", "$2 days since $0 $1's Birthday", source.stringValue( "FirstName" ), source.stringValue( "Name" ), "" + ( dayMod * -1 ) );
                else
                    message = new LocalizedString(
                        "TimedActions", "$2 days till $0 $1's Birthday", source.stringValue( "FirstName" ), source.stringValue( "Name" ), "" + dayMod );
            }

            // Add Mail

            for( int i = 0; i < recipients.length; i++ )
                mails.add(
                    recipients[ i ], subject, source.getDisplayName( true ),
                    message.toString( application ) );
        }
    }

    /**
     * Prepare mail
     *
     * @param application Database connection
     * @param action Action section
     * @param source Document
     * @param recipient recipient
     * @param mails where to add the mail
     */
    public void performAction(
            final Application application,
            final PlannedAction action,
            final Document source,
            final User recipient,
            final CollectedMails mails ) {

    }

    /**
     * Return all documents to check
     *
     * @param application Database connection
     * @param action Action section
     * @return A Collection of documents needed as input,
     *         or null, if there are no input documents
     */
    @Override
    public Collection getSources(
            final Application application,
            final PlannedAction action ) {

        // Only active employees are checked, with access control off so all of them are found.
        Query q = new Query();
        q.setDocumentType( "Employee" );
        q.setAccessControl( false );
        q.add( Query.exp( "Active", "=", new Value( true ) ) );
        q.add( Query.exp( "Birthdate", "!=", new Value( (byte) 4 ) ) );

        return application.perform( q ).toList();
    }
}
