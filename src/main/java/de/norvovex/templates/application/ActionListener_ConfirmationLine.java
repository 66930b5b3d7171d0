/*
 * Handles events of an order confirmation line. A new line gets default access rights unless it
 * already has some. When Hours changes on a stored line, the line is recalculated through
 * ConfirmationLine with the Projectile recalculation cache. After an update the linked
 * confirmation header is loaded and saved again. ValidityChecking merges validator and document
 * validity, and acceptChange reports success without changing the line.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.ConfirmationLine;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ConfirmationLine implements ExtendedActionListener {

  public void actionPerformed( ActionEvent e )
    throws Exception {

    Document document = (Document) e.getSource();
    if( e.getActionCommand().equals( "AfterCreate" ) ) {
      Application application = document.getApplication();

      Value rights = document.getProperty( "AccessRights" );
      // AccessRights already present on the line are kept; only a line without the property gets
      // AccessManagerImpl's default rights.
      if( rights == null ) {
        document.setProperty( "AccessRights", new Value( AccessManagerImpl. getDefaultRights( document ) ) );
      }



    } else if( e.getActionCommand().equals( "OnChange_Hours" ) ) {
      {
        // Only a stored line has an earlier Hours value to compare against; new lines are not
        // recalculated here.
        if( document.getState() != 0 ) {
          Application application = document.getApplication();

          // Hole die Stammdaten des Projektiles
          //
          Projectile projectile = (Projectile) application.getData( "Projectile" );

          ComputationCache recalculateCache = projectile.getRecalculateCache();

          Document original = new DocumentImpl( document,
                                                true,
                                                false );
          try {
            original.cloneFrom( document,
                                true,
                                false );
            // Cloning and then reloading fills original with the stored values; a reload failure
            // is reported and the comparison below still runs.
            original.reload();
          } catch( DatastoreException ex ) {
            application.handleException( ex );
          }
          // Recalculation happens only when compareTo with mode 0 reports the current Hours as
          // different from the stored ones.
          if( !document.getValue( "Hours" ).compareTo( (byte) 0,
                                                      original.getValue(  "Hours" ) ) ) {
            ConfirmationLine conLineUtil = new ConfirmationLine(  document );
            conLineUtil.calculateSelf( recalculateCache );

          }


        }
      }

    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid( document );


    } else if (e.getActionCommand().equals("AcceptChange")) {
      acceptChange( document );


    } else if (e.getActionCommand().equals("AfterInsert")) {


    }
    else if (e.getActionCommand().equals("AfterUpdate"))
    {

      Application application = document.getApplication();


      if (document.getValue( "Confirmation" ).documentLinkValue() != null) {

        try {
          // The header is fetched with the extra true flag and saved with save(true), so each line
          // update writes its header again; a line without a Confirmation link skips this.
          Document confirmationHeader = application.getDocument(  document.getValue(
              "Confirmation" ).documentLinkValue(),
                                                                 true );

          confirmationHeader.save( true );

        } catch (DatastoreException ex) {
          application.handleException( ex );
        } catch (AccessException ex) {
          application.handleException( ex );
        }
      }

    }
  }


  /**
   * Dokument validieren
   * @param document ein Dokument
   * @return true = Dokument ist gueltig
   */
  protected boolean valid( Document document ) {

    Application application = document.getApplication();
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    acceptChange( document );

    // Example: no validator result and no document validity gives true; otherwise the merged
    // validity is stored and false is returned.
    if( validity == null ) {
      validity = document.getValidity();
    } else {
      validity.add( document.getValidity() );
    }

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }


    return true;

  }

  /**
   * Änderungen übernehmen
   * @param document ein Dokument
   * @return true = schreiben war erfolgreich
   */
  protected boolean acceptChange( Document document ) {
    // Nothing assigns validity, so this always returns true.
    DocumentValidity validity = null;

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }

    return true;
  }

}
