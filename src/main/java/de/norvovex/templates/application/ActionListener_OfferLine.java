/*
 * Handles document events for offer lines. New lines receive default access rights when none are
 * set, and before insert they take the rights of their offer together with the relatives of the
 * offer's project. A change of Hours on a stored line runs OfferLine.calculateSelf only when the
 * hours differ from the stored ones. After an update, the parent offer is saved again. Validity
 * checking merges DocumentValidator results with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.OfferLine;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Document ActionListener for template 'OfferLine'.<p>
 */
public class ActionListener_OfferLine implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)( e.getSource() );

        if( e.getActionCommand().equals( "AfterCreate" ) ) {
            Application application = document.getApplication();
            Value rights = document.getProperty( "AccessRights" );
            // Rights already present in the AccessRights property are kept; only a missing one is
            // filled from AccessManagerImpl.getDefaultRights.
            if( rights == null ) {
                document.setProperty( "AccessRights", new Value( AccessManagerImpl.getDefaultRights( document ) ) );
            }

        } else if( e.getActionCommand().equals( "OnChange_Hours" ) ) {
            // Only update the amount if the document is already in the database
            if( document.getState() != 0 ) {
                Application application = document.getApplication();
                Projectile projectile = (Projectile)application.getData( "Projectile" );
                ComputationCache recalculateCache = projectile.getRecalculateCache();
                // A copy of the line is cloned from the current document and then reloaded, so it
                // holds the stored values to compare against. If the reload fails, the exception
                // is handled and the comparison still runs against the copy.
                Document original = new DocumentImpl( document, true, false );
                try {
                    original.cloneFrom( document, true, false );
                    original.reload();
                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                }
                // Only update the amount if the hours have changed
                if( !document.get( "Hours" ).compareTo( (byte)0, original.get( "Hours" ) ) ) {
                    // calculateSelf runs on an OfferLine built from the edited document, not the
                    // reloaded copy, and uses the shared recalculate cache from Projectile.
                    OfferLine offerLine = new OfferLine( document );
                    offerLine.calculateSelf( recalculateCache );
                }
            }

        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if( e.getActionCommand().equals( "AfterInsert" ) ) {

        } else if( e.getActionCommand().equals( "AfterUpdate" ) ) {
            Application application = document.getApplication();
            // Without a linked offer nothing is saved. Read or save errors go to handleException
            // instead of being thrown.
            if( document.get( "Offer" ).documentLinkValue() != null ) {
                try {
                    // Save the offer header so its totals are recalculated
                    Document parentDoc = application.getDocument( document.get( "Offer" ).documentLinkValue(), true );
                    parentDoc.save( true );
                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
            }

        // Take over the access rights of the offer and the relatives of its project
        } else if( e.getActionCommand().equals( "BeforeInsert" ) ) {
            Application application = document.getApplication();
            // The offer is read first, and rights are copied only when it links a project. The
            // offer's own rights serve as the base, with relatives set to the project's first
            // access ID.
            DocumentLink offerLink = (DocumentLink)document.documentLinkValue( "Offer" );
            Document offer = null;
            try {
                offer = application.getDocument( offerLink );
                if( offer.get( "Project" ).documentLinkValue() != null ) {
                    Document project = application.getDocument( offer.get( "Project" ).documentLinkValue() );
                    Projectile projectile = (Projectile)offer.getApplication().getData( "Projectile" );
                    AccessManager accessManager = application.getAccessManager();
                    // Get "real" user rights
                    AccessFormat accessFormat = accessManager.getRights( offer, true );
                    Integer[] access = projectile.getAccessIDs( project );
                    accessFormat.relatives = access[ 0 ];
                    document.setAccess( accessFormat );
                }
            } catch( DataNotFoundException ex ) {
                // Ignore
            } catch( DatastoreException ex ) {
                // A missing offer or project is ignored, and the line keeps the rights it was
                // given at creation. Other datastore and access errors are passed to the
                // application.
                application.handleException( ex );
            } catch( AccessException ex ) {
                application.handleException( ex );
            }
        }
    }


    /**
     * Check the validity of the document.
     */
    protected boolean valid( Document document ) {

        Application application = document.getApplication();

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        // Validation follows the shared pattern: the validator result, if any, absorbs the
        // document's validity, and any non-null result is stored and makes the method return
        // false.
        acceptChange( document );

        if( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }
        if( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


    /**
     * User changed values in the document, need to do some processing.
     */
    protected boolean acceptChange( Document document ) {

        // validity is never assigned before the check, so this returns true and leaves the
        // document's validity alone.
        DocumentValidity validity = null;

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


}
