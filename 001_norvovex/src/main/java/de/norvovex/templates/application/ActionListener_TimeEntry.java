/*
 * Handles events on time-entry documents: validation, reminder mails to the entry's users, and
 * clean-up of those mails. After insert, one mail is scheduled relative to the entry's Date, using
 * an advance value from the Appointments configuration, and the current user's team calendar view
 * is refreshed. When the date changes, unsent mails already linked to the entry are rescheduled,
 * or a new one is created if none exist; before deletion, all linked mails are deleted. Mails are
 * tied to the entry by a DocumentLink in References, and findScheduledMails looks them up with a
 * link to the same entry.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.mail.Mail;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.modules.appointments.Appointments;
import de.norvovex.modules.appointments.DocumentBasedAppointmentsConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Action listener for business document TimeEntry.
 * @see Document
 */
public class ActionListener_TimeEntry 
   implements ExtendedActionListener
{

   
   public void actionPerformed( ActionEvent e )
      throws Exception
   {

 	
      // The event source is the time-entry document that every branch reads and modifies.
      Document doc = (Document) e.getSource();
	      
      if ( e.getActionCommand().equals( "ValidityChecking" ) ){
      	
      	
      	valid( doc );
      }

      else if ( e.getActionCommand().equals( "AfterInsert" ) ) {
          
          Application application = doc.getApplication();
          
          // Without the Mailer module no mail is built, but the calendar refresh below still runs.
          Mailer mailer = ( Mailer ) Server.getServer().getModule( "Mailer" );
          
          if ( mailer != null ) {
            
            Mail mail = Mail.createNew( application, (byte) 1, "DRAFTS" );
            
            
            
            // With no Appointments configuration the advance value stays 0, and the mail is
            // scheduled at the entry's Date itself.
            int minutesForAdvanceWarning = 0;
            
            // Read in appointments config
            Appointments appointmentsModule = (Appointments) Server.getServer().getModule( "Appointments" );
            if ( appointmentsModule != null ) {
                Document docConfigAppointments = ( ( DocumentBasedAppointmentsConfig ) appointmentsModule.getConfig() ).getDocument();
                if ( docConfigAppointments != null && docConfigAppointments.hasValue( "MinutesAdvanceWarning" ) && !docConfigAppointments.getValue( "MinutesAdvanceWarning" ).isNull() ) {
                    minutesForAdvanceWarning = docConfigAppointments.intValue( "MinutesAdvanceWarning" );
                }
            }
            
            
            Collection coll = doc.collectionValue( "Users" );
           
            
            // A mail is sent only when the entry has at least one user; otherwise the draft
            // created above is left unsent.
            if ( coll != null && coll.size() > 0 ) {
                
                for ( int i = 0; i < coll.size(); i++ ) 
                  mail.collectionValue( "Recipients" ).add( coll.get( i ) );
               
                // Without a Date no Scheduled value is set on the mail.
                if ( !doc.getValue( "Date" ).isNull() ) {
                    
                    DateTime scheduled = new DateTime( doc.dateTimeValue( "Date" ) );
                    // The configured value is negated and added in field 12; for example, a
                    // configured 15 adds -15 to the Date in that field.
                    scheduled.add( 12, 0 - minutesForAdvanceWarning );
                    mail.setValue( "Scheduled", scheduled );
                    
                }
                
                // OnChange_Date and BeforeDelete pass the same kind of DocumentLink to this entry
                // to findScheduledMails.
                mail.collectionValue( "References" ).add( new Value( new DocumentLink( doc ) ) );
                
                mail.setValue( "Subject", doc.getDisplayName() );
               
                // The body joins the non-empty Text1, Text2 and Text3, each followed by a space;
                // for example, Text1 "A" and Text3 "C" give "A C ".
                StringBuffer sbText = new StringBuffer();
                
                if ( !doc.getValue( "Text1" ).isNull() ) {
                    sbText.append( doc.stringValue( "Text1" ) );
                    sbText.append( " " );
                }
                
                if ( !doc.getValue( "Text2" ).isNull() ) {
                    sbText.append( doc.stringValue( "Text2" ) );
                    sbText.append( " " );
                }

                if ( !doc.getValue( "Text3" ).isNull() ) {
                    sbText.append( doc.stringValue( "Text3" ) );
                    sbText.append( " " );
                }
                
                mail.setText( sbText.toString() );     
               
                
                Log logMail = new Log();
                mailer.send( mail, logMail );
                // The mail log is copied to the application log only when getAll((byte) 2) returns
                // any entries.
                Log logErrorsMail = logMail.getAll( (byte) 2 );
                if ( logErrorsMail.size() > 0 ) {
                    application.log( logMail.toString( application ) );
                }

            }
            
          }
          

          
          // The calendar view is looked up in application data under "TeamCalendar_" plus the
          // current user's Employee value, which gives the key "TeamCalendar_" when there is no
          // user; the view is refreshed only if it is found.
          Projectile p = (Projectile) application.getData( "Projectile" );
          String username = "";
          Document docUser = p.getUser();
          if ( docUser != null ) username = docUser.stringValue( "Employee" );
          View teamCalendarView = (View) application.getData( "TeamCalendar_" + username );
          if ( teamCalendarView != null ) application.performViewAction( teamCalendarView, "actionEvent:Refresh" );
          
      }
      else if ( e.getActionCommand().equals( "OnChange_Date" ) ) {
          
          Application currentApp = doc.getApplication();
          
          // Mails are adjusted only when the document state is not 0 and a Date is present;
          // otherwise a date change does not touch them.
          if ( doc.getState() != 0 ) {
              
              if ( !doc.getValue( "Date" ).isNull() ) {
                  
                  Mailer mailer = ( Mailer ) Server.getServer().getModule( "Mailer" );
                  
                  if ( mailer != null ) {
                      
                      int minutesForAdvanceWarning = 0;
                    
                    Appointments appointmentsModule = (Appointments) Server.getServer().getModule( "Appointments" );
                    if ( appointmentsModule != null ) {
                        Document docConfigAppointments = ( ( DocumentBasedAppointmentsConfig ) appointmentsModule.getConfig() ).getDocument();
                        if ( docConfigAppointments != null && docConfigAppointments.hasValue( "MinutesAdvanceWarning" ) && !docConfigAppointments.getValue( "MinutesAdvanceWarning" ).isNull() ) {
                            minutesForAdvanceWarning = docConfigAppointments.intValue( "MinutesAdvanceWarning" );
                        }
                    }
                      
                      // These are the mails already linked to this entry; their number decides
                      // between rescheduling and creating a new mail.
                      List mailsScheduled = mailer.findScheduledMails( new DocumentLink( doc ) );
                      
                      if ( !doc.getValue( "Date" ).isNull() ) {
                          
                          // Unsent mails get the new time and the current display name and are
                          // saved one by one; mails already marked Sent keep their old values.
                          if ( mailsScheduled.size() > 0 ) {
                              
                              DateTime scheduled = new DateTime( doc.dateTimeValue( "Date" ) );
                              scheduled.add( 12, 0 - minutesForAdvanceWarning );
                              
                              // Reschedule the mails not sent yet
                              for ( int i = 0; i < mailsScheduled.size(); i++ ) {
                                  Document docMail = ( Document ) mailsScheduled.get( i );
                                  if ( !docMail.booleanValue( "Sent" ) ) {
                                      docMail.setValue( "Scheduled", scheduled );
                                      docMail.setValue( "Subject", doc.getDisplayName() );
                                      docMail.save( true );
                                  }
                              }
                              
                          }
                          else {
                              
                              // With no linked mail, a new reminder is built exactly as in
                              // AfterInsert, including the rule that it is sent only when the
                              // entry has users.
                              Mail mail = Mail.createNew( currentApp, (byte) 1, "DRAFTS" );

                              Collection coll = doc.collectionValue( "Users" );

                              
                              if ( coll != null && coll.size() > 0 ) {
                              
                                  for ( int i = 0; i < coll.size(); i++ ) 
                                    mail.collectionValue( "Recipients" ).add( coll.get( i ) );
                                 
                                  if ( !doc.getValue( "Date" ).isNull() ) {
                                      
                                      DateTime scheduled = new DateTime( doc.dateTimeValue( "Date" ) );
                                      scheduled.add( 12, 0 - minutesForAdvanceWarning );
                                      mail.setValue( "Scheduled", scheduled );
                                      
                                  }
                                  
                                  mail.collectionValue( "References" ).add( new Value( new DocumentLink( doc ) ) );
                                  
                                  mail.setValue( "Subject", doc.getDisplayName() );
                                 
                                  StringBuffer sbText = new StringBuffer();
                                  
                                  if ( !doc.getValue( "Text1" ).isNull() ) {
                                      sbText.append( doc.stringValue( "Text1" ) );
                                      sbText.append( " " );
                                  }
                                  
                                  if ( !doc.getValue( "Text2" ).isNull() ) {
                                      sbText.append( doc.stringValue( "Text2" ) );
                                      sbText.append( " " );
                                  }

                                  if ( !doc.getValue( "Text3" ).isNull() ) {
                                      sbText.append( doc.stringValue( "Text3" ) );
                                      sbText.append( " " );
                                  }
                                  
                                  mail.setText( sbText.toString() );     
                                 
                                  
                                  Log logMail = new Log();
                                  mailer.send( mail, logMail );
                                  Log logErrorsMail = logMail.getAll( (byte) 2 );
                                  if ( logErrorsMail.size() > 0 ) {
                                      currentApp.log( logMail.toString( currentApp ) );
                                  }

                              }

                              
                          }
                          
                          
                      }
                      
                  }
                  
              }
              
          }
          
      }
      else if ( e.getActionCommand().equals( "BeforeDelete" ) ){
          
          Mailer mailer = ( Mailer ) Server.getServer().getModule( "Mailer" );
          
          if ( mailer != null ) {
            
              // Every linked mail is deleted, whether it has been sent or not.
              List mailsScheduled = mailer.findScheduledMails( new DocumentLink( doc ) );
              
              for ( int i = 0; i < mailsScheduled.size(); i++ ) {
                  
                  Document docMail = ( Document ) mailsScheduled.get( i );
                  docMail.delete();
                  
              }
              
          }
          
      }
      else if ( e.getActionCommand().equals( "AfterDelete" ) ){
          
      }

   }

   
   
   
   
   /**
    * Starts from the DocumentValidator result, adds its own checks, then merges the document's
    * validity and stores any non-null result, returning false in that case. The date-order and
    * user checks record a finding only while ds is still null, so at most one of them is recorded,
    * and neither is recorded if the validator already reported something.
    */
   protected boolean valid( Document doc ) {
   	

      boolean goOn = true;

      Application app = doc.getApplication();
      DocumentValidator docVal = new DocumentValidator();
      DocumentValidity ds = docVal.validate( doc );
      
      // For example, a start later than the end makes compare return a positive value and flags
      // DateEnd.
      DateTime start = new DateTime( doc.getValue( "Date" ).dateTimeValue() );
      DateTime end = new DateTime( doc.getValue( "DateEnd" ).dateTimeValue() );
      
      if ( start.compare( end ) > 0 && ds == null ) {
          
          ds = new DocumentValidity( app, (byte) 2, null );
          ds.invalidateField( "DateEnd", (byte) 2, "Dates of begin and end of time entry in wrong order" );
          
      }
      

      Collection coll = doc.collectionValue( "Users" );
      // An entry with no users is flagged only if no earlier finding exists.
      if ( coll.size() < 1 && ds == null ) {
          
          ds = new DocumentValidity( app, (byte) 2, null );
          ds.invalidateField( "Users", (byte) 2, "Time entry must at least have one user allocated to it" );
          
      }
          

      
      
      // acceptChange runs before the merge, so any validity it stores on the document is merged
      // next.
      acceptChange( doc );
      
      // If no check produced a finding, the document's own validity is used as is; otherwise it is
      // appended.
      if ( ds == null ) {
      	
	      ds = doc.getValidity();
      }
      else {
      	
      	ds.add( doc.getValidity() );
      }
      

      // Any non-null combined validity is stored on the document and blocks with false.
      if ( ds != null ){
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

   
    
   
}
