/*
 * Reacts to lifecycle commands on a cost center document, acting only on ValidityChecking and
 * AcceptChange. Validation runs the generic validator and acceptChange, merges both validities,
 * then checks that the validity period is in order. A begin date after the end date marks
 * ValidEndDate with severity 2. Any collected validity is stored on the document and valid returns
 * false.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CostCenter implements ExtendedActionListener {

public void actionPerformed(
    final ActionEvent e
) throws Exception {

    Document                document;

    // The event source must be the document; the other branches, left empty, do nothing for it.
    document = (Document)e.getSource();

    final Application application = document.getApplication();

    if( e.getActionCommand().equals( "AfterCreate" ) ) {
    }
    else if( e.getActionCommand().equals( "ValidityChecking" ) )
        valid( document );
    else if( e.getActionCommand().equals( "AcceptChange" ) )
        acceptChange( document );
    else if( e.getActionCommand().equals( "AfterInsert" ) ) {
    }
    else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
    }

}  /* actionPerformed */



protected boolean valid(
final Document document
) {

    DateTime                dateBegin, dateEnd;
    DocumentValidator       documentvalidator;
    DocumentValidity        documentvalidity;

    final Application application = document.getApplication();
    final Projectile projectile = (Projectile)application.getData("Projectile");

    // Perform the generic sanity checks
    documentvalidator = new DocumentValidator();
    // A null result means the generic checks found nothing, so the merge below falls back to the
    // document's own validity.
    documentvalidity = documentvalidator.validate( document );

    // Perform individual sanity test
    acceptChange( document );

    // They were successful
    if( documentvalidity == null )
        documentvalidity = document.getValidity();
    else
        documentvalidity.add( document.getValidity() );

    // check if begin date is before end date
    if( !document.getValue( "ValidBeginDate" ).isNull() && !document.getValue( "ValidEndDate" ).isNull() ) {
        dateBegin = new DateTime( document.getValue( "ValidBeginDate" ).dateValue() );
        dateEnd = new DateTime( document.getValue( "ValidEndDate" ).dateValue() );
        // Example: a begin one day after the end makes compare return a positive value, so
        // ValidEndDate is flagged; equal dates give zero and pass.
        if( dateBegin.compare( dateEnd ) > 0 ) {
            if( documentvalidity == null )
                documentvalidity = new DocumentValidity( application, (byte) 2, null );
            documentvalidity.invalidateField( "ValidEndDate", (byte) 2, "Dates of begin and end of cost center in wrong order" );
        }
    }

    // Report validity errors to the application
    if( documentvalidity != null ) {
        document.setValidity( documentvalidity );
        return false;
    }

   return true;

}  /* valid */



/**
 * validity stays null, so this sets nothing and returns true.
 */
protected boolean acceptChange(
final Document document
) {

    DocumentValidity validity;

    validity = null;

    // Report validity errors to the application
    if( validity != null ) {
        document.setValidity( validity );
        return false;
    }

    return true;

}  /* acceptChange */



}  /* ActionListener_CostCenter */
