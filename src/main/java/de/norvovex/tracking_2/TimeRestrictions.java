package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;

/**
This class represents all restrictions for all time periods and encapsulate the corresponding information retrieval from the configuration documents.
*/
public class TimeRestrictions implements TimeTrackerConstants {

	/**
	To allow quick access to the configuration entries, we arrange them in a 
	hashtable: Type -> Item -> Entry
	*/
	private Hashtable attributes;
	
	/**
	The employee to whom the restrictions apply.
	*/
	private Document employee;
	
	private Application application;
	
	private JobAccessProvider jobAccessProvider;

	private PresenceAccessProvider presenceAccessProvider;
	
	private ValueList restrictions;

	private ValueList tables;

	private ValueList colors;
	
	/**
	Creates a new TimeRestriction class that is dedicated to handle all restictions for one
	employees.
	@param application Current application instance
	@param employee The employee, whom the restrictions belongs to.
	@param jobAccessProvider A JobAccessProvider is required to check the access to jobs.
	@param presenceAccessProvider A PresenceAccessProvider is required to check the access to days off.
	@param ttScriptConfig The configration of TimeTracker from which restictions and such can be read.
	*/
	public TimeRestrictions( Application application, Document employee, JobAccessProvider jobAccessProvider,
		PresenceAccessProvider presenceAccessProvider, TTScriptConfig ttScriptConfig ) throws Exception {
			
		this.application = application;
		this.employee = employee;
		this.jobAccessProvider = jobAccessProvider;
		this.presenceAccessProvider = presenceAccessProvider;
		
		// Fetch available components from the ScriptConfig
		Document configuration = ttScriptConfig.getConfiguration();

		tables = configuration.collectionValue( "Tables" );
		restrictions = configuration.collectionValue( "Restrictions" );	
		ValueList attributes = configuration.collectionValue( "Attributes" );
		colors = configuration.collectionValue( "Colors" );
		
		// Must run before any getAttribute call, because that method reads the attribute table
		// without a null check.
		createAttributes( attributes );	

	}
	
	/**
	This method traverses a collection of document links to time tracker constraint/entries and returns a 
	validity code.
	@param lookupDefinition A document link pointing to a collection of TTConstraints, which usually should validate the time period.
	If null is given, the period is valid (0) unless one of the general checks fails.
	@param timePeriod The time period to be checked.
	@param mode Defines if check should be performed in modify mode (1), delete mode (2), or add mode (0).
	@return A validity code according the current constraint definitions.
	*/	
	public byte entryLookUp( Value lookupDefinition, DependentTimePeriod timePeriod, byte mode ) {
		
		TTType type = timePeriod.getType();
		String name = timePeriod.getName();

		// The employee's tracking restriction comes before every other check, so code 2 wins over
		// all later codes. The restriction day itself is also rejected.
		if ( employee.hasValue( "TrackingRestriction" ) ) {
			DateTime restrictionDate = employee.dateTimeValue( "TrackingRestriction" );
			if ( restrictionDate != null ) {
				if ( timePeriod.getDay().compareTo( restrictionDate ) <= 0 ) {
					return 2;
				}
			}
		}
		
		// Custom periods pass only when named exactly "Break". Any other custom name returns 3,
		// whatever the lookup definition says.
		if (type == TTType.CUSTOM) {
			if (!name.equals("Break")) {
				return 3;
			}
		}
			
		// Job and presence access must be exactly level 9. Any other level returns 4 for jobs and
		// 6 for presence.
		if ( type == TTType.JOB &&
			jobAccessProvider.getJobAccess( name )
			!= 9 ) {
		
			// Could not access job-description
			return 4;
		
		}
		
		if ( type == TTType.PRESENCE &&
			 presenceAccessProvider.getPresenceAccess()
			 != 9 ) {
			// Could not access presence-description
			return 6;
		}
		
		// This is skipped in delete mode (2), so a presence whose tracking is not allowed can
		// still be deleted if the other checks pass.
		if (	type == TTType.PRESENCE &&
				!presenceAccessProvider.checkAllowTrackingOfPresence( name ) &&
				mode != 2) {
			// Not allowed to change existing documents
			return 5;
		}
		
		// Now check if job-document could really be accessed
		if (	type == TTType.JOB &&
			  	!jobAccessProvider.jobExists( name,
				"Denied access for $0: could not access job-document; timetracker restarted" )	) {
	
			return 7;
	
		}
				
		// If is an overtime entry, look if it is a valid date entry
		if (type == TTType.PRESENCE) {
			if (name.equals("OverTime")) {
				
				if (	employee.hasValue("DateEntryOvertime") &&
						employee.dateTimeValue("DateEntryOvertime") != null &&
						new Value (timePeriod.getDay()).dateValue()
						.compare(employee.dateTimeValue("DateEntryOvertime")) <= 0) {
	
					return 8;
				}
					
			} else if (name.equals("Holyday")) {
	
				if (	employee.hasValue("DateEntryHoliday") &&
						employee.dateTimeValue("DateEntryHoliday") != null &&
						new Value (timePeriod.getDay()).dateValue()
						.compare(employee.dateTimeValue("DateEntryHoliday")) <= 0) {
	
					return 9;
				}
					
			} else if (name.equals("SpecialTime")) {
	
				if (	employee.hasValue("DateEntrySpecialTime") &&
						employee.dateTimeValue("DateEntrySpecialTime") != null &&
						new Value (timePeriod.getDay()).dateValue()
						.compare(employee.dateTimeValue("DateEntrySpecialTime")) <= 0) {
	
					return 10;
				}
					
			} else {
	
				// Every other presence is checked against the flexible time entry date
				if (	employee.hasValue("DateEntryFlexibleTime") &&
						employee.dateTimeValue("DateEntryFlexibleTime") != null &&
						new Value (timePeriod.getDay()).dateValue()
						.compare(employee.dateTimeValue("DateEntryFlexibleTime")) <= 0) {
	
					return 11;
				}
					
			} 
				
		}
		
		// Tracking on Jobs is only allowed if AutomatedRelease for TimeTracker is set to true
		if (	employee.getApplication().getTemplate( "Job" )
				.hasValue( "AutomatedReleaseForTimeTracker" ) &&
				type == TTType.JOB ) {
	
			Document job = jobAccessProvider.getJobInternal(
					jobAccessProvider.getJobIndexInternal( name ) );
							
			if (!job.booleanValue( "AutomatedReleaseForTimeTracker" )) {
				return 12;
			}
		}
		
		
		// All general checks have passed, so a missing lookup or collection counts as valid.
		if ( lookupDefinition == null ) {
			return 0;
		}
		
		ValueList possibilities = lookupDefinition.collectionValue();
		if ( possibilities == null ) {
			return 0;
		}
		
		// Entries are checked in list order and the first non-zero status is returned. Null links
		// are skipped, and an empty list returns 0.
		for ( int i = 0; i < possibilities.size(); i++ ) {
			DocumentLink entryLink = possibilities.get( i ).documentLinkValue();
			if ( entryLink != null ) {
				entryLink.setAccessControl( false );
				Document entry = entryLink.getDocument();
				byte status = entryLookUp( entry, timePeriod );
				if ( status != 0 ) {
					return status;
				}
			}
		}
		
		return 0;
		
	}
	
	/**
	This method interprets a defintion of Projectile TimeTracker manual restrictions and returns a code depending on the given
	TimeTrackerBase and its input.
	@param definition A document definiton that explains how to check the restrction.
	@param timePeriod The time period to be checked.
	@return A validity code according the current constraint definitions.
	*/	
	private byte entryLookUp( Document definition, DependentTimePeriod timePeriod ) {

		String restrictionType = definition.stringValue( "Type" );
		// A missing Type or "ALWAYS" makes the entry valid.
		if ( restrictionType == null ) {
			return 0;
		}
		
	 	if ( restrictionType.equals( "ALWAYS" ) ) {
			return 0;
		} else if ( restrictionType.equals( "TIME" ) ) {
			// Examine time restriction

			String period = definition.stringValue( "Specification" );
			String comparator = definition.stringValue( "Bonus1" );
			String value = definition.stringValue( "Bonus2" );
			comparator = comparator.trim();
			value = value.trim();
			
			// Comparator codes: 0 equal, 2 less, 3 less or equal, 4 greater, 5 greater or equal
			byte comp = 0;
			if ( comparator.equals( "<" ) ) {
				comp = 2;
			} else if ( comparator.equals( ">" ) ) {
				comp = 4;
			} else if ( comparator.equals( "<=" ) ) {
				comp = 3;
			} else if ( comparator.equals( ">=" ) ) {
				comp = 5;
			} else if ( comparator.equals( "=" ) ) {
				comp = 0;
			}
					
			int duration = new Value( value ).intValue();
			
			// DAYS turns the duration into a boundary of today minus that many days, held as a
			// year and a day of year. For example, on day 10 of 2024 with a duration of 15, the
			// loop moves to 2023 and day 365, then to day 360, which is Dec 26. A duration of zero
			// or less keeps today as the boundary.
			if ( period.equals( "DAYS" ) ) {
				
				// Calculate current day and day of time tracker document
				int actualDay = new DateTime().get( Calendar.DAY_OF_YEAR );
				int actualYear = new DateTime().get( Calendar.YEAR );
				int day = new DateTime( timePeriod.getDay() ).get( Calendar.DAY_OF_YEAR );
				int year =new DateTime( timePeriod.getDay() ).get( Calendar.YEAR );
				
				// Calculate duration constraint
				while ( duration > 0 ) {
					if ( actualDay <= duration ) {
						duration -= actualDay;
						actualYear --;
						if ( actualYear % 4 == 0 ) {
							actualDay = 366;
						} else {
							actualDay = 365;
						}
					} else {
						actualDay -= duration;
						duration = 0;
					}
				}
				
				// The comparator reads as "boundary <op> period day". The year is compared first
				// and the day of year only when the years match. With "<", a duration of 7 accepts
				// only days later than seven days ago.
				if ( comp == 0 && ( actualYear != year || actualDay != day ) ) return 14;
				if ( actualYear < year ) {
					if ( comp == 2 ) return 0;
					if ( comp == 3 ) return 0;
					if ( comp == 4 ) return 14;
					if ( comp == 5 ) return 14;
				}
									
				if ( actualYear > year ) {
					if ( comp == 4 ) return 0;
					if ( comp == 5 ) return 0;
					if ( comp == 2 ) return 14;
					if ( comp == 3 ) return 14;
				}
				
				// Check if duration is surpassed
				if ( actualDay < day ) {
					if ( comp == 2 ) return 0;
					if ( comp == 3 ) return 0;
					if ( comp == 4 ) return 14;
					if ( comp == 5 ) return 14;
				}
					
				if ( actualDay > day ) {
					if ( comp == 4 ) return 0;
					if ( comp == 5 ) return 0;
					if ( comp == 2 ) return 14;
					if ( comp == 3 ) return 14;
				}
				
				// On the boundary day itself, "=", "<=" and ">=" pass and the strict comparators
				// return 14.
				if ( comp == 5 ||
					 comp == 3 ||
					 comp == 0 ) {
						 
					 return 0;
				} else {
					// Day is equal and entry is not allowed
					return 14;
				}					
			} else {
				
				// Unsupported periods, specifications and types all log fatally and return 18.
				application.logFatal( "Period '" + period + "' is not supported in time tracker configuration" );	

				// Return unknown type error
				return 18;
				
			}	
			
		} else if ( restrictionType.equals( "PROJECT" ) ) {
			// Examine project restriction

			String specification = definition.stringValue( "Specification" );
	
			if ( specification == null ) {
				// Definition is empty
				return 15;
			}
						
			// LIVE rejects with 15 in these cases: non-jobs, jobs whose index is -1, projects
			// without an Active value, and projects whose Active value is among the workflow's
			// closed states. A job with no project link is valid.
			if ( specification.equals( "LIVE" ) ) {
				
				if ( timePeriod.getType() != TTType.JOB ) {
					// Not a job, so declared invalid
					return 15;
				}
				
				// Is a job
				int jobIndex = jobAccessProvider.getJobIndexInternal( timePeriod.getName() );
				if ( jobIndex == -1 ) {
					// Could not determine job index, so declared invalid
					return 15;
				}
				
				Document job = jobAccessProvider.getJobInternal( jobIndex );
				DocumentLink projectLink = job.documentLinkValue( "Project" );
				if ( projectLink == null ) {
					// Projectlink is not set, so valid
					return 0;
				}
				
				// Load project
				projectLink.setAccessControl( false );
			
				try {
				
					Document project = application.getDocument( projectLink );
					
					Value active = project.getValue( "Active" );
					
					if ( active == null ) {
						// Project does not have state-entry
						return 15;
					}
					
					ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)
						application.getComponentOfType( ProjectWorkflowConfig.class );
			
					Collection closedStates = projectWorkflowConfig.getClosedStates();
					
					if ( closedStates.contains( active ) ) {
						return 15;
					}
					
					return 0;
					
				} catch ( DataNotFoundException ex ) {

					String[] args = new String[ 2 ];
					args[ 0 ] = new DocumentLink( job ).toString();
					args[ 1 ] = projectLink.toString();
				
					application.log( new ApplicationException(
						new LocalizedString( "Error",
							"Could not load Project for '$0': project: '$1'",
							args ) ) );
					return 16;

				} catch ( Exception ex ) {
					application.log( ex );
					return 17;
				}

			} else {
			
				application.logFatal( "Specification '" + specification +
					"' is not supported in time tracker configuration" );
					
				return 18;
			}
			
		} else {
			
			application.logFatal( "Type '" + restrictionType + "' is not supported in time tracker configuration" );	

			// Return unknown type error
			return 18;
				
		}
		
	}
	
	/**
	Returns a certain attribute for a given time period
	@param period The time period for which the attribute is searched	
	@param attributeName The name of the tracking attribute to be searched
	@return The attribute value or null, if the attribute does not exist.
	*/
	public Value getAttribute( DependentTimePeriod period, String attributeName ) {
	
		if ( period == null )
			return null;
	
		return getAttribute( period.getType(), period.getName(), attributeName );
	}
	
	/**
	Returns a certain attribute for a type/item combination
	@param type The type of the object for which the attribute is requested
	@param name The item of the object for which the attribute is requested
	@param attributeName The name of the tracking attribute to be searched
	@return The attribute value or null, if the attribute does not exist.
	*/
	public Value getAttribute( TTType type, String name, String attributeName ) {
	
		if ( type == null || name == null || attributeName == null )
			return null;

		// Lookup order is the given type and name, then the same type with "*", then ANY with "*".
		// A missing type table falls back to the ANY table. A Value that is null counts as not
		// found. Each retry sets the name to "*" or the type to ANY, so the recursion ends after
		// at most two steps.
		Value value = null;
			
		// Check for specific value
		Hashtable typeTable = (Hashtable) attributes.get( type );
		if ( typeTable == null ) {
			// check for any
			typeTable = (Hashtable) attributes.get( TTType.ANY );
		}
			
		if ( typeTable != null ) {
				
			Hashtable nameTable = (Hashtable) typeTable.get( name );
			if ( nameTable == null ) {
				nameTable = (Hashtable) typeTable.get( TTType.ANY );
			}
					
			if ( nameTable != null ) {
				value = (Value) nameTable.get( attributeName );
			}
		}
		
		if (value == null || value.isNull()) {

			// value not found or null - check for a default
	
			if (!name.equals("*")) {
				// For name is set, the entry does not relate to * -> try *
			
				return getAttribute( type, "*", attributeName );
		
			} else if (type != TTType.ANY) {
				// For name == * and type is set, the entry does not relate to any type -> try anyType
				
				return getAttribute( TTType.ANY, name, attributeName );
			}
		
		}
			
		// Return value
		return value;
	
	}

	/**
	 * Builds a table of type, then item, then attribute name, mapping to a Value. Every field
	 * except Type and Item is stored. Later documents with the same type and item overwrite equal
	 * attribute names. A Type that TTType.forName cannot resolve is logged and that document is
	 * skipped.
	 */
	private void createAttributes( ValueList allAttributes ) {
		attributes = new Hashtable();
	
		for ( int i = 0; i < allAttributes.size(); i ++ ) {
			DocumentLink attributeLink = allAttributes.get( i ).documentLinkValue();
			if ( attributeLink != null ) {
				attributeLink.setAccessControl( false );
				
				// Read attribute document
				Document attribute = attributeLink.getDocument();
			
				// Read primary keys
				String name = attribute.stringValue( "Item" );
				try {
					TTType type = TTType.forName( attribute.stringValue( "Type" ) );
				
					// Traverse item and parse all entries

					// Access hashtable
					Hashtable childTable = (Hashtable) attributes.get( type );
					// If type could not be found, create type table
					if ( childTable == null ) {
						// The type table is created before the fields are read, so a document
						// holding only Type and Item leaves an empty type table behind.
						childTable = new Hashtable();
						attributes.put( type, childTable );					
					}
					
					for ( int j = 0; j < attribute.size(); j ++ ) {
						String attributeName = attribute.getName( j );
						if ( !attributeName.equals( "Type" ) &&
							 !attributeName.equals( "Item" ) ) {
						
							// Fetch the value
							Value value = attribute.getValue( j );

							// Access hashtable
							Hashtable itemTable = (Hashtable) childTable.get( name );
							// If item could not be found, create item table
							if ( itemTable == null ) {
								itemTable = new Hashtable();
								childTable.put( name, itemTable );					
							}
						
							// An older entry for this named item is replaced
							itemTable.put( attributeName, value );
						}
					}
					
				} catch ( ClassNotFoundException ex ) {
					application.log( ex, "Problem in attribute definition: " + attribute.debug() );					
				}
			}
		}
	}
	
	public ValueList getRestrictions(){
		return restrictions;
	}
	
	public ValueList getTables(){
		return tables;
	}

	public ValueList getColors(){
		return colors;
	}
	
	/**
	Returns, if a given time period is deletable.
	*/
	public byte isDeleteAble( DependentTimePeriod period ) {
	
		// A period with no DeleteLookUp attribute, even after the wildcard fallbacks, returns 13.
		// The same holds for ModifyLookUp and AddLookUp.
		Value delete = getAttribute( period, "DeleteLookUp" );
		if ( delete != null ) {
			return entryLookUp( delete, period, (byte) 2 );
		} else {
			return 13;
		}
	}
	
	/**
	Returns, if a given time period is modifiable.
	*/
	public byte isModifyAble( DependentTimePeriod period ) {
	
		Value modify = getAttribute( period, "ModifyLookUp" );
		if ( modify != null ) {
			return entryLookUp( modify, period, (byte) 1 );
		} else {
			return 13;
		}
	}
	
	/**
	Returns, if a given time period could be added to given document period.
	*/
	public byte isAddAble( DependentTimePeriod period ) {

		// Jobs closed on the period's start date are rejected with 1 before any configured lookup
		// runs.
		if ( period.getType() == TTType.JOB ) {
			String jobName = period.getName();
			DateTime periodDay = new Value( period.getStart() ).dateValue();
			boolean closed = jobAccessProvider.isJobClosed( jobName, periodDay );
			if ( closed ) {
				return 1;
			}
		}
		
		Value add = getAttribute( period, "AddLookUp" );
		if ( add != null ) {
			return entryLookUp( add, period, (byte) 0 );
		} else {
			return 13;
		}
	}
}
