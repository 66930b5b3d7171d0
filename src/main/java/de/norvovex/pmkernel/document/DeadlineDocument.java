/*
 * Adapts a deadline record held in a platform Document to the DeadlineModel API. Text, note and
 * date fields map straight to document fields, while the milestone and employee links are resolved
 * through DocumentEntityFactory into the model's setters. Link setters update the model first,
 * then write either a document link or, for null, a Value built from byte 8. reload re-reads the
 * document and clears both cached links through the super setters. An instance from the Datastore
 * constructor has no document, so find is the only usable method on it.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.DeadlineModel;

import java.util.Date;

/**
 * Document Based Deadline
 *
 * @see de.norvovex.pmkernel.model.DeadlineModel
 */
public class DeadlineDocument extends DeadlineModel implements DocumentBasedEntity {

   /**Projectile Document*/
   private Document document;
   
   /**Application*/
   private Application application;
   
   /**Datastore*/
   private Datastore datastore;


   /**
    * Constructor
    */
   public DeadlineDocument( Datastore datastore ) {
      // No document is bound, so the document field stays null here.
      this.datastore = datastore;
      this.application = datastore.getApplication();
   }


   /**
    * Constructor
    *
    * @param document Projectile Document
    */
   public DeadlineDocument( Document document ) {
      this.document = document;
      this.application = document.getApplication();
      this.datastore = document.getDatastore();
   }

   
   // Deadline Document Values //


   public String getDeadline() {
      // The Deadline field also serves as the id returned by getId.
      return document.stringValue( "Deadline" );
   }


   public void setDeadline( String value ) {
      document.setValue( "Deadline", value );
   }


   public void setMilestone( Milestone milestone ) {
      // A non-null argument must be a MilestoneDocument; the model is set before the cast and the
      // document write.
      super.setMilestone( milestone );
      if ( milestone == null )
         document.setValue( "Milestone", new Value( ( byte ) 8 ) );
      else
         document.setValue( "Milestone", ( ( MilestoneDocument ) milestone ).getDocument().createDocumentLink() );
   }


   protected void loadMilestone() {
      try {
         // A broken link is logged and leaves the model's milestone unchanged; otherwise
         // setMilestone also writes the resolved link back to the document.
         setMilestone( ( Milestone ) DocumentEntityFactory.load( document, "Milestone" ) );
      } catch ( BrokenLinkException ex ) {
         application.log( ex );
      }
   }


   public Date getReportDate() {
      // Converts the stored DateTime to java.util.Date with getTime; the setter wraps a Date back
      // into a DateTime.
      return document.dateTimeValue( "ReportDate" ).getTime();
   }


   public void setReportDate( Date date ) {
      document.setValue( "ReportDate", new DateTime( date ) );
   }


   public Date getMilestoneDate() {
      return document.dateTimeValue( "MilestoneDate" ).getTime();
   }


   public void setMilestoneDate( Date date ) {
      document.setValue( "MilestoneDate", new DateTime( date ) );
   }


   public void setEmployee( Employee employee ) {
      // Same order as setMilestone: the model first, then either an EmployeeDocument link or the
      // byte-8 Value.
      super.setEmployee( employee );
      if ( employee == null )
         document.setValue( "Employee", new Value( ( byte ) 8 ) );
      else
         document.setValue( "Employee", ( ( EmployeeDocument ) employee ).getDocument().createDocumentLink() );
   }


   protected void loadEmployee() {
      try {
         // Same handling as loadMilestone, applied to the Employee link.
         setEmployee( ( Employee ) DocumentEntityFactory.load( document, "Employee" ) );
      } catch ( BrokenLinkException ex ) {
         application.log( ex );
      }
   }


   public String getNote() {
      return document.stringValue( "Note" );
   }


   public void setNote( String note ) {
      document.setValue( "Note", note );
   }


   /******************************************************************************
    * Entity
    ******************************************************************************/


   public String getId() {
      return document.stringValue( "Deadline" );
   }


   public String getCaption( boolean fullCaption ) {
      return document.getDisplayName( fullCaption );
   }


   public Entity find( String id ) {
      // Unlike CustomerDocument.find, this link uses the four-argument constructor starting with
      // "."; access control is turned off, and both a refused access and a missing record return
      // null.
      DocumentLink documentLink = new DocumentLink( ".", datastore.getName(), "Deadline", Value.create( id ) );
      documentLink.setAccessControl( false );
      try {
         Document document = application.getDocument( documentLink );
         return new DeadlineDocument( document );
      } catch ( com.infodesire.v20.access.AccessException ex ) {
         return null;
      } catch ( com.infodesire.v20.datastore.DataNotFoundException ex ) {
         return null;
      }
   }


   /******************************************************************************
    * DocumentBasedEntity
    ******************************************************************************/


   public Document getDocument() {
      return document;
   }


   public void save() throws com.infodesire.v20.application.ApplicationException, com.infodesire.v20.datastore.DatastoreException {
      document.save( true, false );
   }


   public void remove() throws com.infodesire.v20.application.ApplicationException, com.infodesire.v20.datastore.DatastoreException {
      try {
         // A refused delete is logged and the method returns normally; other listed exceptions
         // propagate.
         document.delete( true, true, ArchiveManagerContainer.DEFAULT );
      } catch ( AccessException ex ) {
         document.getApplication().log( ex );
      }
   }


   public void reload() throws com.infodesire.v20.datastore.DatastoreException {
      // The super setters clear the cached links without writing into the freshly reloaded
      // document's link fields.
      document.reload();
      super.setEmployee( null );
      super.setMilestone( null );
   }


   public com.infodesire.v20.locale.LocalizedString getStateValue() {
      return document.getStateValue();
   }


   public java.awt.Color getStateColor() {
      return document.getStateColor();
   }


   /**
    * @see com.infodesire.v20.document.Document#recalculateFigures(com.infodesire.v20.figures.FigureAgeDefinition, boolean, boolean)
    */
   public boolean recalculateFigures( FigureAgeDefinition age, boolean ignoreRemovedChildren, boolean evenIfRecalculatedAfter ) {
      return document.recalculateFigures( age, ignoreRemovedChildren, evenIfRecalculatedAfter );
   }


}
