/*
 * Handles milestone document events by their action command. New milestones get a definition date
 * and the current user. Milestones carrying an MS Project id are locked on reload unless the
 * customization allows changes, and a project change moves an unsaved milestone's date into the
 * project's planning range. Before insert or update it creates access rights, and on update it
 * passes them to the linked deadlines. After insert and before delete it keeps the project's
 * Milestones collection in step. When MilestoneClosed turns true, createInvoiceOnClosing adds a
 * Deadline and, if the milestone has a project and both Percentage and InvoiceAmount fields, a
 * partial invoice with one line.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Milestone;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Iterator;

public class ActionListener_Milestone implements ExtendedActionListener {


  public void actionPerformed( ActionEvent e ) throws Exception {
    Document milestone = (Document) e.getSource();
    Application application = milestone.getApplication();
    // The Projectile component is looked up for every command, though only some branches use it.
    Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
    if( e.getActionCommand().equals( "AfterCreate" ) ) {
      DateTime today = application.now();
      milestone.setValue( "DefinitionDate", new Value( today, (byte)4 ) );
      Document user = projectile.getUser();
      if( user != null ) {
        milestone.setValue( "Employee", new DocumentLink( user ) );
      }
    }
    else if( e.getActionCommand().equals( "AfterReload" ) ) {
      Document config = projectile.getCustomization( "Projectile" );
      // Milestones imported from MS Project stay read-only unless AlterMSProjectDocuments is set.
      if( ( config == null || !config.hasValue( "AlterMSProjectDocuments" ) || !config.booleanValue( "AlterMSProjectDocuments" ) )
          && milestone.hasValue( "MSProjectId" ) && !milestone.getValue( "MSProjectId" ).isNull() ) {
        milestone.setProperty( "Description", "Enabled", new Value( false ) );
        milestone.setProperty( "Date", "Enabled", new Value( false ) );
        // Access above level 3 is lowered to 3 through the StaticAccessRight property, and
        // rightsChanged is called after that property change.
        if( application.getAccessManager().getAccess( milestone ) > 3 ) {
          milestone.setProperty( "StaticAccessRight", new Value( 3 ) );
          milestone.rightsChanged();
        }
      }
    }
    else if( e.getActionCommand().equals("OnChange_Project") ) {

      // if the milestone has been just created there is no state. If yes then there was already a
      // milestone which was copied. The data should therefore stay.
      if( milestone.getState() == 0 ) {

        // projectEnd falls back to a fresh DateTime when the project has no planned end date.
        DateTime projectEnd = new DateTime();
        Milestone msUtil = new Milestone( milestone );
        Document project =msUtil.getProjectDocument();
        if ( !project.getValue( "ProjectEndDatePlanning" ).isNull())
          projectEnd = project.dateValue( "ProjectEndDatePlanning" );

        // check if dates are empty or not in planning range. If so set project end date as new
        // date start date. ("excuse mistakes")
        if( milestone.getValue( "Date" ).isNull()) {
          milestone.setValue( "Date", projectEnd );
        }
        else {
          // The date counts as invalid if it lies before a set planned begin date or after a set
          // planned end date; an unset bound is not checked. Example: with the range day 10 to day
          // 40, a date on day 45 is reset to day 40 and a date on day 20 is kept.
          boolean invalidDate = false;
          Date existingDate = milestone.getValue( "Date" ).dateTimeValue().getTime();
          invalidDate |= ( !project.getValue( "ProjectBeginDatePlanning" ).isNull()
              && existingDate.before( project.dateValue( "ProjectBeginDatePlanning" ).getTime() ) );
          invalidDate |= ( !project.getValue( "ProjectEndDatePlanning" ).isNull()
              && existingDate.after( project.dateValue( "ProjectEndDatePlanning" ).getTime() ) );

          if ( invalidDate ) {
            milestone.setValue( "Date", projectEnd );
          }
        }
      }

      // Rights are rebuilt here only for a milestone that has a state, which the branch above
      // leaves untouched.
      if( milestone.getState() != 0 ) {
        new Milestone( milestone ).createRights( true );
      }
    }


    else if( e.getActionCommand().equals( "BeforeInsert" ) ) {
      if( milestone.getValue("Project").documentLinkValue() != null ) {
        try {
          new Milestone( milestone ).createRights( false );
        }
        catch( DataNotFoundException ex ) {
//        might not be in the correct group, create should then be prohibited
        }
        catch( DatastoreException ex ) {
          application.handleException( ex );
        }
      }
    }
    else if( e.getActionCommand().equals( "BeforeUpdate" ) ) {
      // The closing check runs before the rights are rebuilt; with insert false it compares
      // against the stored copy.
      createInvoiceOnClosing( milestone, false );
      if(milestone.getValue("Project").documentLinkValue() != null) {
        try {
          new Milestone( milestone ).createRights( true );
          // The milestone's individual rights are copied onto every linked deadline, and each
          // deadline is saved on its own.
          IndividualAccessRights rights = milestone.getAccessRights();
          // now handle the concrete deadlines
          if( milestone.getValue( "Deadlines" ) != null ) {
            ValueList deadlines = milestone.collectionValue( "Deadlines" );
            Iterator i = deadlines.iterator();
            while( i.hasNext() ) {
              DocumentLink dLink = ((Value)i.next()).documentLinkValue();
              Document deadline = application.getDocument( dLink );
              deadline.setAccessRights( rights );
              deadline.save( true );
            }
          }
        }
        catch( DataNotFoundException ex ) {
//        might not be in the correct group, create should then be prohibited
        }
        catch( DatastoreException ex ) {
          application.handleException( ex );
        }
      }
    }
    else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
      valid( milestone );
    }
    else if( e.getActionCommand().equals( "AcceptChange" ) ) {
      acceptChange( milestone );
    }
    else if( e.getActionCommand().equals( "AfterInsert" ) ) {
      if( milestone.getValue("Project").documentLinkValue() != null ) {
        try {
          // Adds a link to this milestone to the project's Milestones collection and saves the
          // project. Load or save failures go to handleException, and the closing check still runs
          // afterwards.
          Document project = application.getDocument( milestone.getValue("Project").documentLinkValue(), true );
          project.getValue("Milestones").collectionValue().add( new Value( new DocumentLink( milestone ) ), (byte)1 );
          project.save( true );
        }
        catch( DatastoreException ex ) {
          application.handleException( ex );
        }
        catch( AccessException ex ) {
          application.handleException( ex );
        }
        // With insert true there is no stored copy to compare with, so a milestone inserted
        // already closed triggers the deadline and invoice.
        createInvoiceOnClosing( milestone, true );
      }
    }
    else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
      DocumentLink projectLink = milestone.getValue("Project").documentLinkValue();
      if( projectLink != null ) {
        try {
          projectLink.setAccessControl( false );
          Document project = application.getDocument( projectLink, true );
          // find returns -1 when the milestone is not in the collection; the entry is removed only
          // when found, but the project is saved either way.
          int index = project.getValue("Milestones").collectionValue().find( new Value( new DocumentLink(  milestone ) ) );
          if( index != -1 ) {
            project.getValue("Milestones").collectionValue().remove( index );
          }
          project.save( true );
        }
        catch( DataNotFoundException ex ) {
        }
        catch( DatastoreException ex ) {
          application.handleException( ex );
        }
        catch( AccessException ex ) {
          application.handleException( ex );
        }
      }
    }
  }


  /**
   * Both validation and accepting changes are delegated to the Milestone helper wrapping the same
   * document, whose result is returned unchanged.
   */
  protected boolean valid( Document milestone ) {
    Milestone milestoneUtil = new Milestone ( milestone );
    return milestoneUtil.valid();
  }


  protected boolean acceptChange( Document milestone ) {
    Milestone milestoneUtil = new Milestone ( milestone );
    return milestoneUtil.acceptChange();
  }


  /**
   * Reacts only when the document has a MilestoneClosed field. On update of a stored milestone it
   * acts only on a change from false to true, so saving an already closed milestone again creates
   * nothing.
   */
  protected void createInvoiceOnClosing( Document milestone, boolean insert ) {
    Application application = milestone.getApplication();
    if( milestone.hasValue( "MilestoneClosed" ) ) {
      boolean milestoneClosed = false;

      if( milestone.getState() != 0 && !insert ) {
        Document original = null;

        original = new DocumentImpl( milestone );
        try {
          // Datastore actions are switched off around the clone and reload and switched back on in
          // finally, even when reload throws.
          milestone.getDatastore().activateActions( false );
          try {
            original.cloneFrom( milestone, true, false );
            original.reload();
          }
          finally {
            milestone.getDatastore().activateActions( true );
          }
          Value milestoneValue = null;
          Value originalValue = null;
          originalValue = original.getValue( "MilestoneClosed" );
          milestoneValue = milestone.getValue( "MilestoneClosed" );
          // Example: stored false and current true give milestoneClosed true; stored true and
          // current true give false.
          if( !originalValue.booleanValue() && milestoneValue.booleanValue() )
            milestoneClosed = true;
          else
            milestoneClosed = false;
        }
        catch( DatastoreException ex ) {
          application.handleException( ex );
        }
      }
      else {
          // For an insert or a milestone without a state, the current flag alone decides.
          milestoneClosed = milestone.booleanValue( "MilestoneClosed" );
      }

      if( milestoneClosed ) {
// automatically insert a deadline
        Document deadlineDoc = application.createDocument( "Deadline" );
        deadlineDoc.setValue( "Milestone", new DocumentLink( milestone ) );
        deadlineDoc.setValue( "MilestoneDate", new DateTime() );
        deadlineDoc.setValue( "ReportDate", new DateTime() );
        deadlineDoc.setValue( "Employee", milestone.getValue( "Employee" ) );
        try {
          deadlineDoc.save( true );
        }
        catch( ApplicationException ex ) {
          application.log( ex );
        }
        catch( DatastoreException ex ) {
          application.handleException( ex );
        }

        ValueList deadLines = milestone.collectionValue( "Deadlines" );
        DocumentLink deadlineLink = new DocumentLink( deadlineDoc );
        // The link is added only if the deadline got a state from its save; a failed save leaves
        // the Deadlines list as it was before the milestone is saved again.
        if( deadlineDoc.getState() != 0 ) deadLines.add( new Value(deadlineLink), (byte)1 );
        milestone.setValue( "Deadlines", deadLines );
        try {
          milestone.save( true );
        }
        catch( ApplicationException ex ) {
          application.log( ex );
        }
        catch( DatastoreException ex ) {
          application.log( ex );
        }
        // An open view of this milestone is redisplayed so the new deadline shows up.
        View view = application.getViewManager().getViewForDocument( milestone.createDocumentLink() );
        if( view != null ) view.redisplay();

        // automatically create an invoice

        // take care that the percentage and the invoice amount value have to be there
        if ( milestone.hasValue( "Percentage" ) && milestone.hasValue( "InvoiceAmount" ) ) {

          // do only create invoices for documents with projects
          if ( !milestone.getValue( "Project" ).isNull() ) {

            DocumentLink projectLink = milestone.documentLinkValue( "Project" );
            Document invoiceHeader = application.createDocument( "InvoiceHeader" );
            invoiceHeader.setValue( "Description", application.getCaption("TimedActions", "Automatically generated Invoice") );
            invoiceHeader.setValue( "Project", projectLink );
            invoiceHeader.setValue( "InvoiceDate", application.now() );
            invoiceHeader.setValue( "BillingPeriod", "Partial" );
            invoiceHeader.setValue( "Note", application.getCaption("TimedActions", "Automatically generated Invoice") );

            double partPercent = 0;
            double nettoAmount = 0;
            double projectBudget = InvoiceHeader.getProjectBudget( invoiceHeader );

            // A set Percentage takes priority over InvoiceAmount. Example: an InvoiceAmount of
            // 2500 with a budget of 10000 sets Percent to 25. With a budget of 0 no Percent is
            // set, but the amount is still used for the line.
            if( !milestone.getValue("Percentage").isNull() ) {
              // part invoice bases on percentage.
              partPercent = milestone.doubleValue("Percentage");
              invoiceHeader.setValue( "Percent", partPercent );
            } else {
              // bases on absolute amount

              nettoAmount = milestone.doubleValue("InvoiceAmount");
              double part = 0.0;
              if( projectBudget > 0.0 ) {
                part = nettoAmount*100.0/projectBudget;
                invoiceHeader.setValue( "Percent", part );
              }
            }

            // Every field with an AutoNumber property is numbered; a failure is logged and the
            // loop goes on with the next field.
            for( int i=0; i<invoiceHeader.size(); i++ ) {
              if( invoiceHeader.getProperty( i, "AutoNumber" ) != null ) {
                try {
                  invoiceHeader.autoNumber( i );
                }
                catch( Exception ex ) {
                  application.log( ex );
                }
              }
            }

            // The header is saved before the line is created. Any exception in this block is only
            // logged, so a header saved at its start stays stored even when creating the line
            // fails.
            try {
              invoiceHeader.save( true );
              // Example: Percentage 25 with a project budget of 10000 gives an external amount of
              // 2500.
              if ( partPercent > 0 ) {
                nettoAmount = projectBudget * ( partPercent / 100.0 );
              }

              Document invoiceLine = application.createDocument( "InvoiceLine" );

              invoiceLine.setValue( "Invoice", new Value( new DocumentLink( invoiceHeader ) ) );
              invoiceLine.setValue( "Hours", new Value( 1 ) );
              invoiceLine.setValue( "AmountInternal", 0 );
              invoiceLine.setValue( "AmountExternal", nettoAmount );
              invoiceLine.setValue( "Description", invoiceHeader.getLocalizedValue( "BillingPeriod" ) );
              invoiceLine.getValue( "Cost" ).setValue( new DocumentLink( (Document)application.getData( "ProjectCost" ) ) );

              if( !invoiceHeader.getValue("Project").isNull() ) {
                invoiceLine.getValue( "Source" ).setValue( invoiceHeader.getValue( "Project" ) );
              }

              invoiceLine.save( true );
              // After the line is saved, its link is added to the header's InvoiceLines, and the
              // header is saved again and shown.
              invoiceHeader.collectionValue( "InvoiceLines" )
                  .add( new Value( invoiceLine.createDocumentLink() ) );
              invoiceHeader.save( true );
              application.show( invoiceHeader );
            }
            catch( Exception ex ) {
              application.log( ex );
            }
          }
        }
      }
    }
  }
}
