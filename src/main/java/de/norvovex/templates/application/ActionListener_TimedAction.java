/*
 * Handles events for timed-action documents by branching on the action command string. After
 * creation it stamps the first occurrence, sets DiscardAfter and default access rights, then
 * refreshes the available actions without a document type. During validity checking it runs the
 * field rules in valid and refreshes the actions for the chosen document type. It then checks that
 * a Configuration link is set exactly when the type and option need one, validates that
 * configuration's content, and enforces that Event excludes DocumentType and Option while a
 * missing Event requires a Period. OnChange_DocumentType clears Option; the remaining listed
 * commands do nothing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimedActionInterface;

import java.awt.event.ActionEvent;

public class ActionListener_TimedAction implements ExtendedActionListener {
	
	/**
	 * Commands matched by no branch are ignored; the event source must be a Document, or the cast
	 * throws.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
	
		Document document = (Document) e.getSource();
		Application application = document.getApplication();
        
		
		
		if(e.getActionCommand().equals("AfterCreate")) {
			
			DateTime today = new DateTime(); 
			
			document.setValue("FirstOccurrence", new Value( today ));
			// DiscardAfter is stored as the text "10", not as a number.
			document.setValue( "DiscardAfter", new Value( "10" ));
			
			Value ar = document.getProperty( "AccessRights" );
			// Default rights are filled in only when no AccessRights property exists yet, so an
			// existing one is kept.
			if( ar == null ) {
				document.setProperty( "AccessRights", new Value( AccessManagerImpl.getDefaultRights( document )));
			}
			
			// Refresh the available timed actions
			TimedActionInterface util = Server.getServer().getTimedActionManager().getTimedActions();
		    // A null document type is passed here because a freshly created document has none
		    // chosen yet.
		    util.setAvailableActions( application, null );
			
		} else if(e.getActionCommand().equals("ValidityChecking")) {
			
			// The boolean result is not used; any invalidity reaches the document through
			// setValidity and is extended by the checks below.
			valid(document);		
			
			// Refresh the available timed actions for the selected document type
			TimedActionInterface util = Server.getServer().getTimedActionManager().getTimedActions();
			Value documentTypeVal = document.getValue( "DocumentType" );
			String documentType = null;
			if( documentTypeVal != null ) {
			    // documentType stays null when the field has no Value object at all.
			    documentType = documentTypeVal.stringValue();
			}
		    util.setAvailableActions( application, documentType );

		    /*
		     * If the option of the timed action requires a Configuration, the
		     * configuration must be validated as well.
		     */
		    Value configVal = document.getValue( "Configuration" );
		    // Returns null when this DocumentType and Option pair needs no configuration;
		    // otherwise the returned document's type is the expected configuration type.
		    Document config = util.createConfigurationDocument( 
		            application, 
		            document.stringValue( "DocumentType" ),
		            document.stringValue( "Option" ));
		    
			// If config is null and no Configuration is set, the whole block is skipped; the other
			// three combinations each lead to a check below.
			if( config != null || ( configVal != null && ! configVal.isNull())) {
                // configLink is null only when the Configuration field has no Value object.
                DocumentLink configLink = configVal != null ? configVal.documentLinkValue() : null;
                if( configLink != null ) {
                    configLink.setAccessControl( false );
                }
			    DocumentValidity validity = document.getValidity();
			    if( validity == null ) {
			        // A fresh validity at level 0 holds no invalidity yet; attaching it makes the
			        // following invalidateField calls land on the document.
			        validity = new DocumentValidity( application, (byte) 0, "" );
			        document.setValidity( validity );
			    }
			    
				if( config == null ) {
					
					// Example: a type and option needing no configuration but a Configuration link
					// that is set give level 1 on Configuration.
					validity.invalidateField( 
					        "Configuration", 
					        (byte) 1, 
					        "No configuration needed" );
					
				}
				else if( configVal != null && ! configVal.isNull() ) {

				    // Compares the linked document's type with the type of the document built for
				    // this type and option.
				    if( ! configLink.getDocumentType().equals( config.getType())) {
	        
			            validity.invalidateField( 
			                    "Configuration", 
			                    (byte) 2, 
			                    "Mismatch of Configuration Documenttypes" );
			            
			        }
				} else {
					
		            // Reached when a configuration is needed but the Configuration field is empty.
		            validity.invalidateField( 
		                    "Configuration", 
		                    (byte) 2, 
		                    "No configuration found" );
				    
				}
				
				/*
				 *  If the configuration is valid then check whether its content is also valid
				 */
				if( validity.getValidity() == 0 ) {

				    // Runs only while the level is still 0, which after the checks above requires
				    // a set Configuration of the expected type, so configLink is non-null.
				    try {
				        Document configDoc = application.getDocument( configLink );
	                    configDoc.validate();
	                    DocumentValidity configVal1 = configDoc.getValidity();
	                    // A nonzero level on the configuration document is copied onto the
	                    // Configuration field at that same level.
	                    if( configVal1 != null && configVal1.getValidity() != 0 ) {
	                        validity.invalidateField( 
	                                "Configuration", 
	                                configVal1.getValidity(), 
	                                "ConfigurationDocument returned:" );
	                    }
	                    
				    } catch( AccessException ae ) {
				        
				        // access errors are ignored here
				        
				    } catch( DatastoreException dse ) {
                        // A load failure marks Configuration at level 2, while the AccessException
                        // branch above leaves the validity unchanged.
                        validity.invalidateField( 
                                "Configuration", 
                                (byte) 2, 
                                "Error loading ConfigurationDocument" );
				    }
					
				}
			}

			/*
			 *  An event excludes DocumentType and Option; without an event a Period is required
			 */
			DocumentValidity validity = document.getValidity();
			// The configuration block may not have run, so the validity can still be missing here.
			if( validity == null ){
				validity = new DocumentValidity( application, (byte) 0, "" );
				document.setValidity( validity );
			}
			
			// Example: Event and Option both set give level 2 on Event, even when DocumentType is
			// empty; Option and DocumentType must have Values, or isNull throws.
			if(     document.hasValue( "Event" ) &&
					! document.getValue( "Event" ).isNull() &&
					( ! document.getValue( "Option" ).isNull() ||
					  ! document.getValue( "DocumentType" ).isNull() )) {
				validity.invalidateField( 
						"Event", 
						(byte) 2, 
						"Event does not allow DocumentType or Option set" );
				
			}
			
			// Period is required when there is no Event field or Event reads as null; Period must
			// have a Value, or isNull throws.
			if( document.getValue( "Period" ).isNull() && 
					( ! document.hasValue( "Event" ) ||
							document.stringValue( "Event" )
							== null ) ) {
				
				validity.invalidateField( 
						"Period", 
						(byte) 2, 
						"Period required for TimedActions that are not triggered by event" );
				
			}
			
		} else if( e.getActionCommand().equals( "AcceptChange" )) {
		
			acceptChange(document);
			
		} else if(e.getActionCommand().equals("BeforeInsert")) {

			
		} else if(e.getActionCommand().equals("BeforeUpdate")) {

			
		} else if(e.getActionCommand().equals("BeforeDelete")) {
		
        } else if(e.getActionCommand().equals("OnChange_DocumentType")) {
        
            // Reset the Option Value
            Value optionVal = document.getValue( "Option" );         
            // Clears Option in place so an option chosen under the previous document type does not
            // remain.
            optionVal.setValue( (Value)null );
            
        }
	
	}
	
	/**
	 * Validates the timed action document.
	 */
	protected boolean valid(Document document) {
		
		// A null result from the generic validator is treated as meaning no invalidity was found.
		DocumentValidator docValidator = new DocumentValidator();
		DocumentValidity validity = docValidator.validate(document);
		Application application = document.getApplication();
		acceptChange(document);
		
		/////////////////////////////////////////////
		/// Add invalidities returned by getValidity
		////////////////////////////////////////////
		if(validity == null) {
			validity = document.getValidity();
		} else {
			// Merges invalidities already stored on the document into the validator's result.
			validity.add(document.getValidity());
		}

		/////////////////////////////////////////
		/// The next occurrence must not lie before
		/// the last occurrence.
		////////////////////////////////////////
		DateTime lastOccurrence = new DateTime(document.getValue("LastOccurrence").dateValue());
		// Both dates are read unconditionally, so the LastOccurrence and NextOccurrence Values
		// must exist.
		DateTime nextOccurrence = new DateTime(document.getValue("NextOccurrence").dateValue());
		// This rule and the ones below create a validity only if none exists yet, so once the
		// validator or document reports something they add no message, and the first failing rule
		// wins.
		if (lastOccurrence.compare(nextOccurrence) > 0 && validity == null) {
			validity = new DocumentValidity(application, (byte) 2, null);
			validity.invalidateField("NextOccurrence", (byte) 2, "Date of next occurrence of the timed action must be after the last occurrence");
		}
		
		
		/////////////////////////////////////////
		/// Here it is necessary that if weekdaily is selected
		/// ( see Period ) that one of the weekdays
		/// must be selected ( see Monday - Sunday )
		////////////////////////////////////////
		Value period = document.getValue( "Period" );
		if( period.compareTo( (byte)0, new Value("Weekdaily") )) {
				Value monday = document.getValue( "Monday" );
				Value tuesday = document.getValue( "Tuesday" );
				Value wednesday = document.getValue( "Wednesday" );
				Value thursday = document.getValue( "Thursday" );
				Value friday = document.getValue( "Friday" );
				Value saturday = document.getValue( "Saturday" );
				Value sunday = document.getValue( "Sunday" );
				// Example: Period Weekdaily, all seven day flags false and no earlier validity
				// give level 2 on Period.
				if( ! monday.booleanValue() &&
					! tuesday.booleanValue() &&
					! wednesday.booleanValue() &&
					! thursday.booleanValue() &&
					! friday.booleanValue() &&
					! saturday.booleanValue() &&
					! sunday.booleanValue() &&
					validity == null ) {
					validity = new DocumentValidity(application, (byte) 2, null);
					validity.invalidateField( 
							"Period",
							(byte) 2,
							"When selecting weekdaily occurrence of action, at least one weekday must also be chosen" );

				}
		}
		
		Value option = document.getValue( "Option" );
		if( option.compareTo((byte)0, new Value( "Reminder" ))) {
			String text = document.getValue( "Text" ).stringValue();
			// Text made only of whitespace counts as empty because of the trim.
			if( (text == null || text.trim().equals( "" )) && validity == null ) {
				validity = new DocumentValidity(application, (byte) 2, null);
				validity.invalidateField(
					"Option", 
					(byte) 2, 
					"When selecting the reminder option, the field Text must not be empty" );
			}
		}
		////////////////////////
		// Validitystate setzen
		///////////////////////
		if( validity != null ) {
			// The stored validity is what the caller sees; the false return mirrors it.
			document.setValidity(validity);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Checks whether the change of the document can be accepted.
	 */
	protected boolean acceptChange(Document document) {
		
		// validity is never assigned, so this method returns true and leaves the document
		// unchanged.
		DocumentValidity validity = null;
		/////////////////////////
		// Validitystate setzen
		////////////////////////
		if( validity != null ) {
			document.setValidity( validity );
			return false;
		}
		
		return true;
		
	}
	
}
