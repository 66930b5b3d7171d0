/*
 * Reacts to lifecycle and field-change events of a contact document, choosing a branch in
 * actionPerformed by the action command. On a customer change it copies the customer's contact
 * fields into empty contact fields through inherit. On insert, update and delete it passes the
 * contact to the Notes export when the Projectile settings enable it. Before an update it compares
 * every field with the stored copy and resets DateCreation if anything differs. ValidityChecking
 * runs valid, which merges the validator's result with the document's own validity, and
 * AcceptChange runs acceptChange.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Contact implements ExtendedActionListener {

  /**
   * Actionlistener
   */
  public void actionPerformed( ActionEvent e )
    throws Exception {
    // Get document
    //
    Document contact = (Document) e.getSource();

    // A command that matches no branch falls through and does nothing.
    if( e.getActionCommand().equals( "AfterCreate" ) ) {

      // DateCreation is optional per document type, so the timestamp is written only where the
      // field exists.
      if( contact.hasValue( "DateCreation" ) ) {
        contact.setValue( "DateCreation",
                          new DateTime() );
      }

    } else if( e.getActionCommand().equals( "OnChange_Customer" ) ) {

      // Copying runs only for a contact in state 0 with a linked customer; in any other state a
      // customer change leaves these fields alone.
      if( (contact.getState() == 0) &&
          (contact.documentLinkValue( "Customer" ) != null) ) {

        // Application
        //
        Application application = contact.getApplication();

        // Kundendaten von Application holen

        Document customer = application.getDocument( contact.documentLinkValue( "Customer" ) );

        // Each inherit call fills one contact field from the customer and never overwrites a value
        // the contact already has, so the order of these calls does not change the result.
        inherit( customer,
                 contact,
                 "PhoneNumber" );

        inherit( customer,
                 contact,
                 "FaxNumber" );

        inherit( customer,
                 contact,
                 "Address" );

        inherit( customer,
                 contact,
                 "PostalCode" );

        inherit( customer,
                 contact,
                 "City" );

        inherit( customer,
                 contact,
                 "Country" );

        inherit( customer,
                 contact,
                 "PhoneNumber" );

        // wenn die Felder existieren, dann auch füllen
        if( contact.hasValue( "Reference" ) ) {
          // Reference and Category are checked on the contact only, because not every contact type
          // carries them.
          inherit( customer,
                   contact,
                   "Reference" );
        }
        if( contact.hasValue( "Category" ) ) {
          inherit( customer,
                   contact,
                   "Category" );
        }

        if( contact.hasValue( "POBox" ) ) {
          if( contact.getValue( "POBox" ).isNull() ) {
            if( contact.hasValue( "Customer" ) ) {
              if( !contact.getValue( "Customer" ).isNull() ) {
                Document customerDoc = null;
                customerDoc = application.getDocument( contact.documentLinkValue( "Customer" ) );
                // POBox is set directly from the customer, loaded again through the same link, so
                // unlike inherit it takes the customer's value even when that value is empty; a
                // POBox the contact already has is kept.
                contact.setValue( "POBox",
                                  customerDoc.getValue( "POBox" ) );
              }
            }

          }
        }
      }

    } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {

      valid( contact );


    } else if( e.getActionCommand().equals( "AcceptChange" ) ) {
      acceptChange( contact );
    } else if( e.getActionCommand().equals( "AfterInsert" ) ) {

      // Application und Projectile
      //
      Application application = contact.getApplication();
      // The Projectile object is stored in the application data under the key "Projectile"; its
      // useNotesExport flag decides whether any export happens.
      Projectile projectile = (Projectile) application.getData( "Projectile" );

      // Notes Export des Contact Dokumentes
      //
      if( projectile.useNotesExport() ) {
        DocumentLink customerLink = contact.documentLinkValue( "Customer" );
        if( customerLink != null ) {
          // Access control is switched off on the link, so the export gets the customer even when
          // the current user could not open it.
          customerLink.setAccessControl( false );
          Document customer = application.getDocument( customerLink );
          // The first argument tells the export which event occurred: this listener passes 1 after
          // insert, 0 after update and 2 after delete.
          NotesExport.appendContactEvents( 1,
                                           contact,
                                           customer );
        }
      }

    } else if( e.getActionCommand().equals( "AfterUpdate" ) ) {

      // Application und Projectile
      //
      Application application = contact.getApplication();
      Projectile projectile = (Projectile) application.getData( "Projectile" );

      // Notes Export des Contact Dokumentes
      //
      if( projectile.useNotesExport() ) {

        DocumentLink customerLink = contact.documentLinkValue( "Customer" );
        if( customerLink != null ) {
          customerLink.setAccessControl( false );
          Document customer = application.getDocument( customerLink );
          NotesExport.appendContactEvents( 0,
                                           contact,
                                           customer );
        }
      }

    } else if( e.getActionCommand().equals( "AfterDelete" ) ) {

      // Application und Projectile
      //
      Application application = contact.getApplication();
      Projectile projectile = (Projectile) application.getData( "Projectile" );

      // Notes Export des Contact Dokumentes
      //
      if( projectile.useNotesExport() ) {
        NotesExport.appendContactEvents( 2,
                                         contact,
                                         null ); // Customer nur bei Create und Update
      }


    }
    else if ( e.getActionCommand().equals( "BeforeDelete" ) ) {
    } else if( e.getActionCommand().equals( "BeforeUpdate" ) ) {

        boolean fieldModified;

       // Application
        //
        Application application = contact.getApplication();

      // DateCreation wird neu gesetzt, wenn ein Feld geändert wurde
      if( contact.hasValue( "DateCreation" ) )
      {
         fieldModified = false;
         // Only a stored document (state other than 0) has an earlier version to compare against;
         // a new document skips the check.
         if( (contact.getState() != 0) ) {
          Document olddocument = null;

          olddocument = new DocumentImpl( contact );

          try {
            olddocument.cloneFrom( contact,
                                   true,
                                   false );
            // The copy is cloned from the contact and then reloaded, which replaces its values
            // with the stored ones, so comparing it field by field with the contact shows what was
            // edited.
            olddocument.reload();

            String fieldName = ""; Value contactValue = null; Value originalValue = null;
            for( int fieldIndex = 0; fieldIndex < olddocument.size();
                fieldIndex++ ) {

              fieldName = olddocument.getName( fieldIndex );
              originalValue = olddocument.getValue( fieldName );
              contactValue = contact.getValue( fieldName );
              // A single field for which compareTo with mode 1 returns true marks the contact as
              // modified; later fields cannot reset the flag.
              if (originalValue.compareTo( (byte) 1,
                                  contactValue )) {
                fieldModified = true;
              }
            }
            if( fieldModified )
            {
              contact.setValue( "DateCreation",
                                new DateTime() );
            }
          }
          catch( DatastoreException ex ) {
            // A datastore failure while reloading is reported through the application,
            // DateCreation is left as it was, and the update continues.
            application.handleException( ex );
          }
        }
      }



    }
  } // !actionPerformed


  /**
   * Dokument validieren
   * @param contact ein Dokument
   * @return true = Dokument ist gueltig
   */
  protected boolean valid( Document contact ) {
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( contact );

    acceptChange( contact );

    // If the validator found nothing, the document's own validity is used alone; otherwise it is
    // added to the validator's result. Example: both null gives true; either one set stores the
    // merged validity and gives false.
    if( validity == null ) {
      validity = contact.getValidity();
    } else {
      validity.add( contact.getValidity() );
    }

    if( validity != null ) {
      contact.setValidity( validity );
      return false;
    }


    return true;

  }

  /**
   * Änderungen übernehmen
   * @param contact ein Dokument
   * @return true = schreiben war erfolgreich
   */
  protected boolean acceptChange( Document contact ) {
    // Nothing assigns validity, so acceptChange always returns true and never changes the
    // document.
    DocumentValidity validity = null;

    if( validity != null ) {
      contact.setValidity( validity );
      return false;
    }

    return true;

  }


  /**
   * Vererbung
   *
   * @param ancestor Kundendokument
   * @param child a Contact Document
   */
  private void inherit( Document ancestor,
                        Document child,
                        String field ) {

    // Example: the customer has City set and the contact's City is empty, so the customer's value
    // is copied; if the contact's City is already set, or the customer's is empty, the contact
    // stays unchanged.
    if( ancestor.getValue( field ).isNull() ) {
      return;
    }
    if( !child.getValue( field ).isNull() ) {
      return;
    }
    child.setValue( field,
                    ancestor.getValue( field ) );
  }

}
