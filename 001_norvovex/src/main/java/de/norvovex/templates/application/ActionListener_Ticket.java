/*
 * Reacts to the lifecycle events of a ticket document, choosing a branch by the event's action
 * command string. The branches set defaults on creation, copy team lists from the module head,
 * inherit a customer from the first project, validate, guard deletion, and handle status changes.
 * A status change records the acting user, saves the ticket, sends notification mails and may ask
 * the open view for a new version. Application data entry "Projectile" supplies the current user,
 * and the optional ProductManagement module switches most of this behaviour. The private helpers
 * resolve recipient lists from the module-head document and send one draft mail per recipient
 * group.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.Mail;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductManagementConstants;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Action listener for business document Ticket.
 * @see Document
 */
public class ActionListener_Ticket 
   implements ExtendedActionListener, ProductManagementConstants
{

   
   public void actionPerformed( ActionEvent e )
      throws Exception
   {

   
      // The event source is the ticket document itself, and every branch reads and writes it
      // directly.
      Document doc = (Document) e.getSource();

      Application app = doc.getApplication();
      // The current user comes from this object; only the AfterCreate and SetState_ branches use
      // it.
      Projectile projectile = (Projectile) app.getData( "Projectile" );

      // Commands are matched exactly except for the SetState_ prefix; an unmatched command leaves
      // the document untouched.
      if ( e.getActionCommand().equals( "AfterCreate" ) ) {
         
         doc.setValue( "FoundBy", new DocumentLink( projectile.getUser() )  );
         doc.setValue( "FoundDate", Server.getServer().now() );
         // The literal status is only the fallback; the module's preset overwrites it when
         // ProductManagement is installed.
         doc.setValue( "Status", "00" );
         
         if ( app.getModule( "ProductManagement" ) != null ) {
             ProductManagementModule pmModule = (ProductManagementModule) app.getModule( "ProductManagement" );
             doc.setValue( "Status", pmModule.getStatePreset() );
         }
         
      }
      
      else if ( e.getActionCommand().equals( "OnChange_ModuleHead" ) ) {
          
          // Pre-filling happens only while the document state is 0; in any other state changing
          // the module head leaves the lists as they are.
          if ( doc.getState() == 0 ) {
              
              // The list is filled only when it is still empty, so entries already made by hand
              // survive a module-head change; getModuleEmployees climbs the Parent chain to find a
              // non-empty list.
              if ( doc.collectionValue( "Developers" ).size() == 0 )
                  doc.setValue( "Developers", getModuleEmployees( doc.documentLinkValue( "ModuleHead" ), app, "Developers" ) );
              
              if ( doc.collectionValue( "Testers" ).size() == 0 )
                  doc.setValue( "Testers", getModuleEmployees( doc.documentLinkValue( "ModuleHead" ), app, "Testers" ) );
              
              // Unlike the team lists, Jobs and Projects are overwritten even when already filled,
              // but only if the module is installed, its auto-fill setting is on and a module head
              // is set.
              if ( app.getModule( "ProductManagement" ) != null 
                      && ( ( ProductManagementModule ) app.getModule( "ProductManagement" ) ).autoFillProjectsAndJobsInTickets()
                      && doc.documentLinkValue( "ModuleHead" ) != null ) {
                  DocumentLink linkModule = doc.documentLinkValue("ModuleHead");
                  // Access control is switched off on the link so the module head loads even when
                  // the current user may not read it.
                  linkModule.setAccessControl( false );
                  Document docModuleHead = app.getDocument( linkModule );

                  doc.setValue( "Jobs", docModuleHead.getValue( "Jobs" ) );
                  doc.setValue( "Projects", docModuleHead.getValue( "Projects" ) );                  
              }
              
          }
          
      }
      else if ( e.getActionCommand().equals( "BeforeUpdate" ) ) {

          // The customer is inherited only if the document type has both fields, Customer is still
          // empty and at least one project is linked.
          if ( doc.hasValue( "Customer" ) 
                  && doc.hasValue( "Contact" )
                  && doc.getValue( "Customer" ).isNull()
                  && doc.collectionValue( "Projects" ).size() > 0 ) {
              
              // Hole erstes Projekt der Liste
              Collection projects = doc.collectionValue( "Projects" );
              DocumentLink linkProject = projects.get( 0 ).documentLinkValue();
              Document docProject = null;
              // A failed load is handed to handleException instead of aborting; docProject then
              // stays null and Customer is left unchanged.
              try {
                  docProject = app.getDocument( linkProject );
              } catch ( AccessException ex ) {
                  app.handleException( ex );
              } catch ( DatastoreException ex ) {
                  app.handleException( ex );
              }

              // Only a non-empty project customer is copied, so an empty one never clears
              // anything.
              if ( docProject != null && !docProject.getValue( "Customer" ).isNull() )
                  doc.setValue( "Customer", docProject.getValue( "Customer" ) );
              
          }
          
      }
      else if ( e.getActionCommand().equals( "ValidityChecking" ) ){
      	
      	
      	// The boolean result is discarded; findings reach the framework through doc.setValidity
      	// inside valid.
      	valid( doc );
      }

      else if ( e.getActionCommand().equals( "AcceptChange" ) ){
      	
      	
      	acceptChange( doc );
      }
      
      else if ( e.getActionCommand().startsWith( "SetState_" ) ) {
          
          // For example "SetState_03" yields targetState "03", which is also the value stored in
          // Status.
          String targetState = e.getActionCommand().substring( "SetState_".length() );
          doc.setValue( "Status", targetState );
          
          // Without the ProductManagement module the default mails are sent and the configured
          // per-state mail lists are not used.
          boolean makeDefaultMailEntries = true;
          boolean useConfig = false;
          ProductManagementModule pmModule = null; 
          if ( app.getModule( "ProductManagement" ) != null ) {
            pmModule = (ProductManagementModule) app.getModule( "ProductManagement" );
            makeDefaultMailEntries = pmModule.sendMailOnStatusChange();
            useConfig = pmModule.useMailConfig();
          }
          
          // Target "02" or "03" records the acting user as Developer, "04" or "05" as Tester; any
          // other state changes neither field.
          if ( targetState.equals( "02" ) || targetState.equals( "03" ) ) doc.setValue( "Developer", new DocumentLink( projectile.getUser() ) );
          else if ( targetState.equals( "04" ) || targetState.equals( "05" ) ) doc.setValue( "Tester", new DocumentLink( projectile.getUser() ) );
          
          // The new status and user fields are saved before any mail is sent.
          doc.save( true );
          
          
          
          
          // Default mailing: state "01" notifies the Developers, "03" the Testers, and every state
          // also notifies the getInfo recipients, with $1 filled by the status caption.
          if ( makeDefaultMailEntries && !useConfig ) {
              
              if ( targetState.equals( "01" ) ) {
                  sendMail( doc, doc.collectionValue( "Developers" ), new LocalizedString( "BugBook", "Sie wurden zur Bearbeitung eines Änderungsantrag zugeteilt: $0", doc.stringValue( "NameLong" ) ) );
              }
              else if ( targetState.equals( "03" ) ) {
                  sendMail( doc, doc.collectionValue( "Testers" ), new LocalizedString( "BugBook", "Ein Änderungsantrag ist zum Testen bereit: $0", doc.stringValue( "NameLong" ) ) );
              }
              
              
              sendMail( doc, getInfo( doc ), new LocalizedString( "BugBook", "Ein Änderungsantrag hat den Status geändert zu \"$1\": $0", doc.stringValue( "NameLong" ), app.getCaption( "Value.Status", targetState ) ) );
 
          }
          
          
          
          
          // Each of the four configured state lists decides on its own, so a state listed in
          // several of them sends several mails for the same change.
          if ( useConfig && pmModule != null ) {
              
              Collection testers = pmModule.getMailToTestersStates();
              Collection developers = pmModule.getMailToDevelopersStates();
              Collection infos = pmModule.getMailToInformedsStates();
              Collection approvers = pmModule.getMailToApproversStates();                  

              
              // The target state is wrapped in a Value so it can be compared with the entries of
              // the configured collections.
              if ( testers.contains( new Value( targetState ) ) )
                  sendMail( doc, doc.collectionValue( "Testers" ), new LocalizedString( "BugBook", "A ticket has been created for you to test: $0", doc.stringValue( "NameLong" ) ) );
           
              
              if ( developers.contains( new Value( targetState ) ) ) {
                  sendMail( doc, doc.collectionValue( "Developers" ), new LocalizedString( "BugBook", "A ticket has been created for you to perform: $0", doc.stringValue( "NameLong" ) ) );
              }
              
              if ( infos.contains( new Value( targetState ) ) ) {
                  sendMail( doc, getInfo( doc ), new LocalizedString( "BugBook", "The state of a ticket has been altered: $1: $0", doc.stringValue( "NameLong" ), app.getCaption( "Value.Status", targetState ) ) );
              }
              
              if ( approvers.contains( new Value( targetState ) ) ) {
                  // getApprovers returns an empty collection when no module head is set, and
                  // sendMail then sends nothing.
                  sendMail( doc, getApprovers( doc ), new LocalizedString( "BugBook", "The state of a ticket has been altered: $1: $0", doc.stringValue( "NameLong" ), app.getCaption( "Value.Status", targetState ) ) );
              }
              
          }
          
          
          // For state "06", with the module's new-version option on, the NewVersion action runs on
          // the view showing this ticket; if no such view is open, nothing happens.
          if ( targetState.equals( "06" ) ) {
            
            if ( app.getModule( "ProductManagement" ) != null &&
                ( ( ProductManagementModule ) app.getModule( "ProductManagement" ) ).newVersionOnTicketApproval() ) {
                View viewForDoc = app.getViewManager().getViewForDocument( new DocumentLink( doc ) );
                if ( viewForDoc != null )
                    app.performViewAction( viewForDoc, "actionEvent:NewVersion" );
              
            }
           
          }
             
          
          
          
          
      }
      else if ( e.getActionCommand().equals( "AfterInsert" ) ) {
          
          // getInfo falls back to the configured Informed list when no module head is set.
          Collection info = getInfo( doc );
          if ( info != null )
                sendMail( doc, info, new LocalizedString( "BugBook", "Ein Änderungsantrag wurde angelegt: $0", doc.stringValue( "NameLong" ) ) );
          
      }
      
      else if ( e.getActionCommand().equals( "BeforeDelete" ) ){

          
          // Without the module both pmModule and cfg are null, and deletion is not restricted.
          ProductManagementModule pmModule = ( ProductManagementModule ) app.getModule( "ProductManagement" );
          
          Document cfg = pmModule == null ? null : ( ( DocumentBasedProductManagementConfig ) pmModule.getConfig() ).getDocument();
          // The guard applies only when the configuration document has a Successors01 field; then
          // any ticket whose Status is not "01" is refused by throwing an ApplicationException.
          if ( cfg != null && cfg.hasValue( "Successors01" ) ) {
              String status = doc.stringValue( "Status" );
              if ( !status.equals( "01" ) ) {
                  String captionStatus = app.getCaption( "Value.Status", status );
                  throw new ApplicationException( new LocalizedString( "Error", "Tickets of status $0 may not be deleted", captionStatus ) );
              }
          }
              
          
      }
      
      
   }

   
   
   
   
   /**
    * Merges the DocumentValidator result with the document's own validity, then adds
    * ticket-specific findings, creating a DocumentValidity only when the first finding appears.
    * Whenever the combined result is non-null, it is stored on the document and false is returned;
    * otherwise true is returned.
    */
   protected boolean valid( Document doc ) {
   	

      boolean goOn = true;

      Application app = doc.getApplication();
      DocumentValidator docVal = new DocumentValidator();
      DocumentValidity ds = docVal.validate( doc );
      
      // acceptChange runs before the merge, so any validity it stores on the document is picked up
      // next.
      acceptChange( doc );
      
      // If the validator returned nothing, the document's validity is used as is and may still be
      // null; otherwise it is appended to the validator's result.
      if ( ds == null ) {
      	
	      ds = doc.getValidity();
      }
      else {
      	
      	ds.add( doc.getValidity() );
      }
      
      
      // Both roles are required by default, and the module settings override this when the module
      // is installed.
      boolean requireTester = true;
      boolean requireDeveloper = true;
      
      if ( app.getModule( "ProductManagement" ) != null ) {
          
          ProductManagementModule pmModule = ( ProductManagementModule ) app.getModule( "ProductManagement" );
          requireDeveloper = pmModule.isDeveloperRequired();
          requireTester = pmModule.isTesterRequired();
          
      }
      
      
      // Developers must not be empty if a developer is required
      if ( requireDeveloper && doc.collectionValue( "Developers" ).size() == 0 ) {
          
          // The validity object is created lazily here and in each later check, so a document with
          // no findings keeps ds null.
          if ( ds == null )
              ds = new DocumentValidity( app, (byte) 0, null );
          
          ds.invalidateField( "Developers", (byte) 2, "At least one developer required" );
          
      }
      

      // Testers must not be empty if a tester is required
      if ( requireTester && doc.collectionValue( "Testers" ).size() == 0 ) {
          
          if ( ds == null )
              ds = new DocumentValidity( app, (byte) 0, null );
          
          ds.invalidateField( "Testers", (byte) 2, "At least one tester required" );
          
      }
          
      
      // Kundenspezifische Bestandteile brauchen einen Kunden, Standard-Bestandteile dürfen keinen haben
      if ( !doc.booleanValue( "IsStandardFeature" ) ) {
          if ( doc.getValue( "Customer" ).isNull() ) {
              if ( ds == null )
                  ds = new DocumentValidity( app, (byte) 0, null );
              ds.invalidateField( "Customer", (byte) 2, "Customer needed for customer-specific components" );
          }
      }
      
      if ( doc.booleanValue( "IsStandardFeature" ) ) {
          if ( !doc.getValue( "Customer" ).isNull() ) {
              if ( ds == null )
                  ds = new DocumentValidity( app, (byte) 0, null );
              ds.invalidateField( "Customer", (byte) 2, "For standard-components the Customer must not be set" );
          }
      }

      
      // Warnung, wenn im Feld FixedVersion eine bereits released Version steht.
      if ( !doc.getValue( "FixedVersion" ).isNull() ) {
          try {
              DocumentLink linkVersion = doc.documentLinkValue( "FixedVersion" );
              linkVersion.setAccessControl( false );
              Document docVersion = app.getDocument( linkVersion );
              if ( docVersion != null && docVersion.hasValue( "ReleaseDate" ) && !docVersion.getValue( "ReleaseDate" ).isNull() ) { 
                  if ( docVersion.dateTimeValue( "ReleaseDate" ).compare( new DateTime() ) == -1 ) {
                      if ( ds == null )
                          ds = new DocumentValidity( app, (byte) 0, null );
                      ds.invalidateField( "FixedVersion", (byte) 1, "You are about to change a ticket which belongs to a Version already released" );
                  }
              }
          }
          catch ( DataNotFoundException e ) {
          }
          catch ( AccessException e ) {
              // ignored
          }
      }
      
      // Any non-null result, whether it came from the validator, the document or the checks above,
      // blocks with goOn false.
      if ( ds != null ) {
          
          goOn = false;
          doc.setValidity( ds );
      	
      }
      
      
   	return goOn;
   }
   
   
   
   protected boolean acceptChange( Document doc ) {
   	

      boolean goOn = true;

      DocumentValidity ds = null;
      
      
		
		
		if ( ds != null ) {
		 	
		 	goOn = false;
		 	doc.setValidity( ds );
		 	
		}
		
   	return goOn;
   }

   
   
 
    /**
     * Walks up the module hierarchy through each head's Parent link until a head has entries in
     * _field. For example, if head A has no Testers and its parent B has two, B's two testers are
     * returned.
     */
    private Collection getModuleEmployees(DocumentLink _moduleHead,
            Application _app, String _field)
            throws DatastoreException {
        
        // A null link, whether no head was given or the top of the chain was reached, yields an
        // empty collection.
        if ( _moduleHead == null ) return new Collection( _app );
        else {
            
            _moduleHead.setAccessControl( false );
            
            try {
                Document docModuleHead = _app.getDocument( _moduleHead );
                
                if ( docModuleHead.collectionValue( _field ).size() > 0 ) {
                    // The found list is returned wrapped in a new Collection rather than as the
                    // head's own collection object.
                    return new Collection( docModuleHead.collectionValue( _field ) );
                }
                else {
                    return getModuleEmployees( docModuleHead.documentLinkValue( "Parent" ), _app, _field );
                }
                
            }
            catch ( AccessException ex ) {
                return new Collection( _app );
            }
            
        }
        
    }
    
    
    
    /**
     * With a module head, returns that module's Informed list, or an empty collection if it cannot
     * be accessed. Without one, returns the Informed value from the ProductManagement
     * configuration document, or an empty collection if that module is not installed.
     */
    private Collection getInfo(Document _ticket) throws DatastoreException {
        
        Application app = _ticket.getApplication();
        Collection coll = null;
        if ( !_ticket.getValue( "ModuleHead" ).isNull() ) {
            
            try {
                coll = new Collection( app );
                DocumentLink linkModule = _ticket.documentLinkValue( "ModuleHead" );
                linkModule.setAccessControl( false );
                Document docModule = app.getDocument( linkModule );
                // The module's Informed entries are added into a fresh collection rather than
                // returned directly.
                coll.add( docModule.collectionValue( "Informed" ), true, (byte) 1 ); 
            }
            catch ( AccessException ex ) {
                return new Collection( app );
            }
            
        }
        else {

            ProductManagementModule pmModule = (ProductManagementModule) app.getModule( "ProductManagement" );
            // Without the module there is no configuration document, so an empty collection is
            // returned.
            if ( pmModule == null ) return new Collection( app );
            Document docConfig = ( ( DocumentBasedProductManagementConfig ) pmModule.getConfig() ).getDocument();
            coll = docConfig.getValue( "Informed" ).collectionValue();
            
        }
        
        return coll;
    }
    
    
    
    /**
     * Returns the module head's Approvers list, or an empty collection when the ticket has no
     * module head or the head cannot be accessed; unlike getInfo, there is no fallback to the
     * configuration.
     */
    private Collection getApprovers(Document _ticket) throws DatastoreException {
        
        Application app = _ticket.getApplication();
        Collection coll = new Collection( app ); 
        if ( !_ticket.getValue( "ModuleHead" ).isNull() ) {
            
            try {
                coll = new Collection( app );
                DocumentLink linkModule = _ticket.documentLinkValue( "ModuleHead" );
                linkModule.setAccessControl( false );
                Document docModule = app.getDocument( linkModule );
                coll.add( docModule.collectionValue( "Approvers" ), true, (byte) 1 );
            }
            catch ( AccessException ex ) {
                return new Collection( app );
            }
            
        }
        
        return coll;
    }
    
    
    
    /**
     * Builds one draft mail per call addressed to all recipients, referencing the ticket and using
     * its display name as subject and the localized text as body. Nothing is sent when the Mailer
     * module is missing or the recipients are null or empty.
     */
    private void sendMail(Document _ticket, Collection _recipients, LocalizedString _text) {
        
        Application app = _ticket.getApplication();
        Mailer mailer = ( Mailer ) Server.getServer().getModule( "Mailer" );
        
        if ( mailer != null && _recipients != null ) {
          
          // The mail is created before the recipient count is checked, so with zero recipients it
          // is created but never sent.
          Mail mail = Mail.createNew( app, (byte) 1, "DRAFTS" );  
          
          if ( _recipients.size() > 0 ) {
              
              for ( int i = 0; i < _recipients.size(); i++ ) 
                  mail.collectionValue( "Recipients" ).add( _recipients.get( i ) );
              
              // The reference links the mail back to this ticket.
              mail.collectionValue( "References" ).add( new Value( new DocumentLink( _ticket ) ) );
              
              mail.setValue( "Subject", _ticket.getDisplayName() );
              
              mail.setText( _text.toString( app ) );     
              
              Log logMail = new Log();
              mailer.send( mail, logMail );
              
              // The full mail log is written to the application log only when getAll((byte) 2)
              // returns any entries.
              Log logErrorsMail = logMail.getAll( (byte) 2 );
              
              if ( logErrorsMail.size() > 0 ) {
                  app.log( logMail.toString( app ) );
              }
              
          }
            
        }
        
    }
    

   
}
