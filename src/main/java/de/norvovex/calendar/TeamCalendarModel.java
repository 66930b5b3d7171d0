package de.norvovex.calendar;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.calendar.impl.AbstractCalendarModel;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.format.ValueBasedFormat;
import com.infodesire.v20.document.format.ValueBasedFormats;
import com.infodesire.v20.document.format.ValueFormatContainer;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.time.Time;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Milestone;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.modules.appointments.CalendarHourMode;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calendar model with one column per employee, filled with time entries, working times, actions,
 * holidays and milestones of the configured range.
 */
public class TeamCalendarModel extends AbstractCalendarModel {
    
    
    private static final Color TIME_ENTRY_COLOR = new Color( 0xAAD1FF );
    private static final Color TIME_ENTRY_EXTERNAL_COLOR = new Color( 0xC4AAFF );
    private static final Color WORKING_TIME_COLOR = new Color( 0xFFA595 );
    private static final Color ACTION_COLOR = new Color( 0xFFDD6A );
    private static final Color HOLIDAY_COLOR = new Color( 0xCEFF80 );
    private static final Color MILESTONE_COLOR = new Color( 0xFF95D6 );
    
    private Application application;
    private Map<DocumentLink, String> modelNameMapping = new Hashtable<DocumentLink, String>();
    private Projectile projectile;
    private TeamCalendarConfig config;
    private List<Time> times;
    private CalendarHourMode hourMode;
    
    
    
    public TeamCalendarModel( final Projectile _projectile, TeamCalendarConfig _config ) {
	super( _config );
	this.application = _projectile.getApplication();
	this.projectile = _projectile;
	this.config = _config;
	// Called last, because reload reads application, projectile and config.
	reload();
    }
    



    public void reload() {
	clear();
	
	// Clear all caches:
	modelNameMapping.clear();
	
	DateTime start = new DateTime( getStartDay() );
	start.setMidnight( false );
	DateTime end = new DateTime( getEndDay() );
	// The end is moved to the latest time of the last day, so entries on that whole day fall
	// inside the range.
	end.setTime( Time.MAX_TIME );
	
	
	ValueList employees = new ValueListImpl( config.getEmployees() );
	if ( config.getEmployee() != null ) {
	    employees.add( new Value( config.getEmployee() ), (byte) 1 );
	}
	// units:
	ValueList units = config.getUnits();
	Iterator itUnits = units.iterator();
	while ( itUnits.hasNext() ) {
	    Value unit = (Value) itUnits.next();
	    // A unit that cannot be read or resolved is skipped silently; its members then get no
	    // column.
	    try {
		Document unitDocument = application.getDocument( unit.documentLinkValue() );
		CollectionDocument members = new Unit( unitDocument ).getMembers( true, true );
		Iterator itMembers = members.iterator();
		while ( itMembers.hasNext() ) {
		    Document member = (Document) itMembers.next();
		    employees.add( new Value( new DocumentLink( member ) ), (byte) 1 );
		}
	    } catch ( Exception ex ) {
		// do nothing
	    }
	}
	
	// Falls back to the current user, so employees is never empty and every query below is always
	// filtered by at least one employee.
	if ( employees.size() == 0 ) {
	    employees.add( new Value( new DocumentLink( projectile.getUser() ) ) );
	}
	
	// Empty default, so the time-entry loops below run zero times when this type is not selected.
	CollectionDocument timeEntries = new CollectionDocumentImpl( application, "" );
	
	ValueList calendarEntryTypes = config.getEntryTypes();
	if ( calendarEntryTypes.contains( new Value( "TimeEntry" ) ) ) {
	    Query query = new Query();
	    QueryExpression[] or1 = new QueryExpression[2];
	    QueryExpression[] or2 = new QueryExpression[2];
	    QueryExpression[] or3 = new QueryExpression[2];
	    QueryExpression[] or = new QueryExpression[3];     
	    query.setDocumentType( "TimeEntry" );
	    query.setAccessControl( false ); 

	    // time span:
	    or1[0] = new QueryExpression( "DateEnd", (byte) 5, new Value( start ) );
	    or1[1] = new QueryExpression( "Date", (byte) 3, new Value( start ) ); 
	    or[0] = new QueryExpression(true, or1 );          
	    or2[0] = new QueryExpression("DateEnd", (byte) 5, new Value( end ));
	    or2[1] = new QueryExpression("Date", (byte) 3, new Value( end ));
	    or[1] = new QueryExpression(true, or2 );
	    or3[0] = new QueryExpression("DateEnd", (byte) 3, new Value( end ));
	    or3[1] = new QueryExpression("Date", (byte) 5, new Value( start ));
	    or[2] = new QueryExpression(true, or3);			
	    query.addQueryExpression( new QueryExpression( false, or ) );
	    query.ascend( "Date" );
	    // employees:
	    QueryExpression[] or4 = new QueryExpression[ employees.size() ];
	    if ( employees.size() >= 1 ) {
		// With exactly one employee the group still gets two expressions, both the same condition,
		// so it never holds a single element.
		if( employees.size() < 2 ) {
		    Value user = employees.get( 0 );
		    or4 = new QueryExpression[2];
		    or4[0] = new QueryExpression( "Users", (byte) 8, user );
		    or4[1] = new QueryExpression( "Users", (byte) 8, user );
		    query.addQueryExpression( new QueryExpression( false, or4 ) );
		} else {
		    for ( int i = 0; i < employees.size(); i++ ) {
			Value user = employees.get( i );
			or4[i] = new QueryExpression( "Users", (byte) 8, user );
		    }
		    query.addQueryExpression( new QueryExpression( false, or4 ) );
		}
	    }
	    timeEntries = application.performQuery( query );            
	}
	
	// working times:
	CollectionDocument workingTimes = new CollectionDocumentImpl( application, "" );
	if ( calendarEntryTypes.contains( new Value( "Absence" ) ) ) {
	    Query query = new Query();
	    query.setDocumentType( "WorkingTime" );
	    query.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start ) ) );
	    query.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end ) ) );
	    query.addQueryExpression( new QueryExpression( "Presence", (byte) 1,
		 new Value( WorkingTimeType.PRESENT.toString() ) ) );
	    query.addQueryExpression( new QueryExpression( "Presence", (byte) 1,
		 new Value( "OverTime" ) ) );
	    query.addQueryExpression( new QueryExpression( "Presence", (byte) 1,
		 new Value( "SpecialTime" ) ) );
	    // employees:
	    QueryExpression[] or = new QueryExpression[ employees.size() ];
	    if ( employees.size() >= 1 ) {
		if( employees.size() < 2 ) {
		    Value user = employees.get( 0 );
		    or = new QueryExpression[2];
		    or[0] = new QueryExpression( "Employee", (byte) 0, user );
		    or[1] = new QueryExpression( "Employee", (byte) 0, user );
		    query.addQueryExpression( new QueryExpression( false, or ) );
		} else {
		    for ( int i = 0; i < employees.size(); i++ ) {
			Value user = employees.get( i );
			or[i] = new QueryExpression( "Employee", (byte) 0, user );
		    }
		    query.addQueryExpression( new QueryExpression( false, or ) );
		}
	    }
	    workingTimes = application.performQuery( query );
	    Sorting sorting = new Sorting( application );
	    sorting.sort( "Date", false );
	    workingTimes.sort( sorting );
	}

	// collect employees sorted by caption:
	TreeMap<String, DocumentLink> sortMap = new TreeMap<String, DocumentLink>();
	for ( int i = 0; i < employees.size(); i++ ) {
	    Document employeeDoc = null;
	    try {
		employeeDoc = application.getDocument( employees.get( i ).documentLinkValue() );
	    } catch ( AccessException ex ) {
		application.log( ex );
    	
	    } catch ( DataNotFoundException ex ) {
		application.log( ex );
	
	    }
	    if ( employeeDoc != null ) {
		DocumentLink empLink = new DocumentLink( employeeDoc );
		String caption = employeeDoc.getDisplayName( false );
		empLink.setTempCaption( caption );
		sortMap.put( caption + "\u0000" + empLink.getKey( 0 ), empLink );

	    }
	}
	// Adds every user found on the fetched time entries as an extra column; when "TimeEntry" is
	// not a selected type, timeEntries stays empty and nothing is added.
	if ( config.getAddInvited() ) {
	    int timeEntriesIndex = 0;
	    while ( timeEntriesIndex < timeEntries.getDocumentCount() ) {
		Document document = timeEntries.getDocument( timeEntriesIndex );
		ValueList users = document.collectionValue( "Users" );
		int userIndex = 0;
		while ( userIndex < users.size() ) {
		    Value v = users.get( userIndex );
		    Document employeeDoc = null;
		    try {
			employeeDoc = application.getDocument( v.documentLinkValue() );
			DocumentLink empLink = new DocumentLink( employeeDoc );
			String caption = employeeDoc.getDisplayName( false );
			// Invited users only add a column when they are not listed yet, so configured employees
			// keep their place and link.
			String sortKey = caption + "\u0000" + empLink.getKey( 0 );
			if ( !sortMap.containsKey( sortKey ) ) {
			    empLink.setTempCaption( caption );   
			    sortMap.put( sortKey, empLink );
			}
		    } catch ( AccessException ex ) {
		    } catch ( DataNotFoundException ex ) {
		    }
		    userIndex++;
		}
		timeEntriesIndex++;
	    }
	}
	ValueList relevantUsers = new ValueListImpl();
	DocumentLink mainUser = config.getEmployee();
	if ( mainUser != null ) {
	    relevantUsers.add( new Value( mainUser ) );	   
	}
	// The main user was already added first, so it is skipped here; the rest follow in caption
	// order from the TreeMap.
	Iterator iterator = sortMap.keySet().iterator();
	while ( iterator.hasNext() ) {
	    String caption = (String) iterator.next();
	    DocumentLink empLink = sortMap.get( caption );
	    if ( mainUser != null && mainUser.equals( empLink ) ) {
	    } else {
		relevantUsers.add( new Value( empLink ), (byte) 1 );
	    }
	}
	
	for ( int i = 0; i < relevantUsers.size(); i++ ) {
	    // Each relevant user gets one column, and modelNameMapping records the caption used as its
	    // column name.
	    Value v = relevantUsers.get( i );
	    if ( v != null && !v.isNull() ) {
		addColumn( application.getCaption( v.documentLinkValue(), false ),
			v.documentLinkValue().getKey( 0 ) );
		modelNameMapping.put( v.documentLinkValue(), 
			application.getCaption( v.documentLinkValue(), false ) );
	    }
	}
	
	// Add time entries:
	int timeEntriesIndex = 0;
	// Time entries are added only after the columns exist, because addEntry finds each entry's
	// column name through modelNameMapping, which is filled just above; moving this earlier would
	// leave every entry with a null column name.
	while ( timeEntriesIndex < timeEntries.getDocumentCount() ) {
	    Document timeEntry = timeEntries.getDocument( timeEntriesIndex );
	    String icon = timeEntry.getTemplate().getIcon( );
	    Color color = TIME_ENTRY_COLOR;
	    if ( StringUtils.equal( timeEntry.stringValue( "Category" ), "Extern", true, true, true ) ) {
		icon = "travel";
		color = TIME_ENTRY_EXTERNAL_COLOR;
	    } else if ( StringUtils.equal( timeEntry.stringValue( "Category" ), "Intern", true, true, true ) ) {
		icon = "home";
	    }
	    addEntry( timeEntry, null, icon, color );
	    timeEntriesIndex++;
	}
	
	// Add working times:
	int workingTimeIndex = 0;
	while ( workingTimeIndex < workingTimes.getDocumentCount() ) {
	    Document workingTime = workingTimes.getDocument( workingTimeIndex );
	    Value icon = workingTime.getProperty( "Icon" );
	    addEntry( workingTime, null, ( icon == null )
		? ( null )
		: ( icon.stringValue() ), WORKING_TIME_COLOR );
	    workingTimeIndex++;
	}
	
	
	for ( int employeeIndex = 0; employeeIndex < relevantUsers.size(); employeeIndex++ ) {
	    Document employeeDoc = null;
            // Declared inside the loop so a branch from a previous employee never carries over to
            // the next one.
            Value filiale = null;
	    try {
		// employeeDoc stays null when the lookup fails; actions are still queried by link, but
		// holidays are skipped for that user.
		employeeDoc = application.getDocument( relevantUsers.get( employeeIndex ).documentLinkValue() );
	    } catch ( DataNotFoundException ex ) {
		application.log( ex );
		
	    } catch ( AccessException ex ) {
		application.log( ex );
		
	    }
	    
	    if ( calendarEntryTypes.contains( new Value( "Action" ) ) ) {
		// search appointments for the user:
		Query actionQuery = new Query();
		actionQuery.setDocumentType( "Action" );
		actionQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start ) ) );
		actionQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end ) ) );
		actionQuery.addQueryExpression( new QueryExpression( "Employee", (byte) 0,
			relevantUsers.get( employeeIndex ) ) );
		actionQuery.addQueryExpression( new QueryExpression( "Checked", (byte) 0, new Value( false ) ) );
		actionQuery.ascend( "Date" );
		CollectionDocument actions = application.performQuery( actionQuery );

		for ( int actionIndex = 0; actionIndex < actions.getDocumentCount(); actionIndex++ ) {
		    Document actionDoc = actions.getDocument( actionIndex );
		    Value icon = actionDoc.getProperty( "Icon" );
		    addEntry( actionDoc, null, ( icon == null )
			? ( null )
			: ( icon.stringValue() ), ACTION_COLOR );
		}
	    }
	    
	    // public holidays of the employee's branch:
	    
	    if ( calendarEntryTypes.contains( new Value( "Holiday" ) ) && employeeDoc != null ) {
                if ( !( employeeDoc.getValue( "Filiale" ) == null ||
                        employeeDoc.getValue( "Filiale" ).isNull() ) ) {
                    filiale = employeeDoc.getValue( "Filiale" );
                }
                Query holidayQuery = new Query();
                // This spelling must match the type string tested in addEntry, or holidays are
                // fetched but never shown.
                holidayQuery.setDocumentType( "Holyday" );
                holidayQuery.setAccessControl( false );
                holidayQuery.addQueryExpression( new QueryExpression( "DateBegin", (byte) 5, new Value( start ) ) );
                holidayQuery.addQueryExpression( new QueryExpression( "DateBegin", (byte) 3, new Value( end ) ) );
                holidayQuery.addQueryExpression( new QueryExpression( "Filiale", (byte) 0, filiale ) );
                // The same holiday is added once per employee of the branch, with that employee
                // passed so it lands in that column.
                CollectionDocument localHolidays = application.performQuery( holidayQuery );
                for ( int holidayIndex = 0; holidayIndex < localHolidays.getDocumentCount(); holidayIndex++ ) {
                    Document holidayDoc = localHolidays.getDocument( holidayIndex );
                    Value icon = holidayDoc.getProperty( "Icon" );
                    addEntry( holidayDoc, employeeDoc, ( icon == null )
                    ? ( null )
                    : ( icon.stringValue() ), HOLIDAY_COLOR );
                } 
            } 
        }
	
	if ( calendarEntryTypes.contains( new Value( "Milestone" ) ) ) {
	CollectionDocument milestones = new CollectionDocumentImpl( application, "" );
	   
	    Query query = new Query();
	    query.setDocumentType( "Milestone" );
	    query.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start ) ) );
	    query.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end ) ) );
	    milestones = application.performQuery( query );
            
        // For all Milestones:
	    for ( int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++ ) {
		Document milestone = milestones.getDocument( msIndex );
                Milestone msUtil = new Milestone( milestone );
		Document project = null;
		project = msUtil.getProjectDocument();
                ValueList projectManagers = project.collectionValue( "ProjectManagers" );
                // Project Managers:
		    for ( int managerIndex = 0; managerIndex < projectManagers.size(); managerIndex++ ) {
			Value manager = ( Value ) projectManagers.get( managerIndex );
			if ( manager != null && ! manager.isNull() && relevantUsers.contains( manager ) ) {
			    Document employeeDoc = null;
			    try {
				employeeDoc = application.getDocument( manager.documentLinkValue() );   
			    } catch ( DataNotFoundException ex ) {
				application.log( ex );				
			    } catch ( AccessException ex ) {
				application.log( ex );				
			    }
			     if ( employeeDoc != null ) {
                                Value icon = milestone.getProperty( "Icon" );
                                addEntry( milestone, employeeDoc, ( icon == null )
                                ? ( null )
                                : ( icon.stringValue() ), MILESTONE_COLOR);
			    }		 
			}
		    }
                // Project Team:
		ValueList projectTeam = project.collectionValue( "ProjectTeam" );
		for ( int teamMemberIndex = 0; teamMemberIndex < projectTeam.size(); teamMemberIndex++ ) {
		    Value teamMember = ( Value ) projectTeam.get( teamMemberIndex );
		    if ( teamMember != null && ! teamMember.isNull() && relevantUsers.contains( teamMember )
			    && !( projectManagers.contains( teamMember ) ) ) {
			Document employeeDoc = null;
			try {
			    employeeDoc = application.getDocument( teamMember.documentLinkValue() );   
			} catch ( DataNotFoundException ex ) {
			    application.log( ex );
			} catch ( AccessException ex ) {
			    application.log( ex );			    
			}
			if ( employeeDoc != null ) {
			    Value icon = milestone.getProperty( "Icon" );
			    addEntry( milestone, employeeDoc, ( icon == null )
			    ? ( null )
			    : ( icon.stringValue() ), MILESTONE_COLOR);
			}    	       
		    }                    
		} 
            }
        }          
    }
    
    
    
   
    /**
     * Dispatches on the document type; employee is read only for holidays and milestones, whose
     * documents carry no user of their own.
     */
    private void addEntry( Document document, Document employee, String icon, Color color ) {
	if ( document.getType().equals( "TimeEntry" ) ) {
	    // insert into all column documents, which are connected:
	    ValueList currentUsers = document.collectionValue( "Users" );
	    // A time entry produces one calendar entry per user on it; a user without a column gets a
	    // null name from modelNameMapping.
	    for ( int u = 0; u < currentUsers.size(); u++ ) {
	    String userName = "";
	    Value v = currentUsers.get( u );
	    if ( v != null && !v.isNull() ) {
		userName = modelNameMapping.get( v.documentLinkValue() );
	    }	
	    String entryName = document.stringValue( "Name" );
	    // Falls back to the category when the entry has no name.
	    if ( entryName == null ) { 
		entryName = document.stringValue( "Category" );
	    }
	    DocumentLink entryLink = new DocumentLink( document );
	    addEntry( userName, document.dateTimeValue( "Date" ), document.dateTimeValue( "DateEnd" ), entryName, color,
		entryLink, icon );
	    }
	} else if ( document.getType().equals( "WorkingTime" ) ){
	    String userName = "";
	    Value v = document.getValue( "Employee" );
	    if ( v != null && !v.isNull() ) {
		userName = modelNameMapping.get( v.documentLinkValue() );
	    }
	    String presence = document.stringValue( "Presence" ); 
	    WorkingTimeType workingTimeType = null;
	    try { workingTimeType = WorkingTimeType.forName( presence );
	    } catch ( ClassNotFoundException ex ) {}
	    // Begin and end both come from "Date"; only a recognised shift subtype gives them
	    // different times.
	    DateTime beginDate = document.dateTimeValue( "Date" );
	    DateTime endDate = document.dateTimeValue( "Date" );
	    DateTime shiftBegin = null;
	    DateTime shiftEnd = null;
	    String subType = null;
	    if ( !( document.getValue( "SubType" ).isNull() ) ) {
		subType = document.stringValue( "SubType" );
		ValueFormatContainer valueFormatContainer
			 = (ValueFormatContainer) application.getComponentOfType( ValueFormatContainer.class );
		DocumentTemplate wtTemplate = application.getTemplate( "Default", "WorkingTime" );
		ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat( wtTemplate, "SubType" );
		ValueBasedFormat format = shiftFormats.evaluate( new Value( subType ) );
		if ( format != null ) {
		    // A visual format defined for the subtype overrides the color passed in.
		    color = format.getBackgroundColor();
		}
		// set shift times:
		if ( StringUtils.compare( subType, "earlyShift", true, true, true ) == 0 ) {
		    shiftBegin = projectile.getSettings().getBeginEarlyShift();
		    shiftEnd = projectile.getSettings().getEndEarlyShift();
		} else if ( StringUtils.compare( subType, "dayShift", true, true, true ) == 0 ) {
		    shiftBegin = projectile.getSettings().getBeginDayShift();
		    shiftEnd = projectile.getSettings().getEndDayShift();
		} else if ( StringUtils.compare( subType, "lateShift", true, true, true ) == 0 ) {
		    shiftBegin = projectile.getSettings().getBeginLateShift();
		    shiftEnd = projectile.getSettings().getEndLateShift();
		} else if ( StringUtils.compare( subType, "nightShift", true, true, true ) == 0 ) {
		    shiftBegin = projectile.getSettings().getBeginNightShift();
		    shiftEnd = projectile.getSettings().getEndNightShift();
		}
	    }
	    // Copies only hour, minute and second from the shift settings, keeping the working time's
	    // own date.
	    if ( shiftBegin != null && shiftEnd != null ) {
		beginDate.set( Calendar.HOUR_OF_DAY, shiftBegin.get( Calendar.HOUR_OF_DAY ) );
		beginDate.set( Calendar.MINUTE, shiftBegin.get( Calendar.MINUTE ) );
		beginDate.set( Calendar.SECOND, shiftBegin.get( Calendar.SECOND ) );
		endDate.set( Calendar.HOUR_OF_DAY, shiftEnd.get( Calendar.HOUR_OF_DAY ) );
		endDate.set( Calendar.MINUTE, shiftEnd.get( Calendar.MINUTE ) );
		endDate.set( Calendar.SECOND, shiftEnd.get( Calendar.SECOND ) );
	    }
	    // Preliminary and scheduled working times are not shown; a presence that WorkingTimeType
	    // cannot resolve leaves the type null, and the entry is shown.
	    if ( workingTimeType == null
		    ||
		 ! ( workingTimeType.isPreliminary() || workingTimeType.isScheduled() ) ) {
		
		String entryName = application.getCaption( "Value.Presence", presence );
		
		if ( subType != null ) {
		    entryName += " " + application.getCaption( "Value.SubType", subType );
		}
		addEntry( userName, beginDate, endDate, entryName, color, null, icon );
	    }
	} else if ( document.getType().equals( "Action" ) ) {
	    String userName = "";
	    Value v = document.getValue( "Employee" );
	    if ( v != null && !v.isNull() ) {
		userName = modelNameMapping.get( v.documentLinkValue() );
	    }
	    String entryName = application.getCaption( "Value.Action", document.stringValue( "ToDo" ) );
	    // The "Replay" caption is replaced with the short chart caption.
	    if ( entryName.equals( application.getCaption( "Value.Action" , "Replay" ) ) ) {
		entryName = application.getCaption( "Chart", "R" );
	    }
	    String contact = "";
	    if ( !document.getValue( "Contact" ).isNull() ) {
		contact = application.getCaption( document.documentLinkValue( "Contact" ), false );
		// Long contact captions are cut in the middle, so an 80-character name shrinks to 50
		// characters with "..." inside.
		if ( contact.length() > 50 ) {
		    contact = StringUtils.cutToFit( contact , 50, StringUtils.CUT_MIDDLE, "..." );
		}
	    }
	    // The separator is appended even without a contact, giving for example "Call: ".
	    entryName += ": " + contact;
	    addEntry( userName, document.dateTimeValue( "Date" ), document.dateTimeValue( "Date" ), entryName, color,
		new DocumentLink( document ), icon );
        } else if ( document.getType().equals( "Holyday" ) ) {
            String userName = "";
            userName = modelNameMapping.get( new DocumentLink( employee ) );
            String entryName = document.stringValue( "Description" );       
            addEntry( userName, document.dateTimeValue( "DateBegin" ), document.dateTimeValue( "DateBegin" ), entryName,
            color, new DocumentLink( document ), icon );
        } else if ( document.getType().equals( "Milestone" ) ) {
            String userName = modelNameMapping.get( new DocumentLink( employee ) );
            String entryName = document.stringValue( "Description" );       
            addEntry( userName, document.dateTimeValue( "Date" ), document.dateTimeValue( "Date" ), entryName,
            color, new DocumentLink( document ), icon );
        }
        
    }
				       
    public TeamCalendarConfig getConfig() {
	return config;
    }

    public List<Time> getTimes() {
	// The list is cached and rebuilt only on first use or when the configured hour mode has
	// changed since it was built.
	if ( times == null || ( hourMode != config.getHourMode() ) ) {
	    times = new ArrayList<Time>();
	    Time halfHour = new Time ( 0, 30 );
	    Time time = new Time ( getMinHour() );
	    // When the day starts later than midnight, 00:00 and 00:30 are kept as the first two rows.
	    // For DAY_9_19 the rows are 00:00, 00:30, 09:00 to 18:30 in half-hour steps, then 19:00:
	    // 23 rows.
	    if ( time.getMilliSinceMidnight() > 0 ) {
		Time beginTime = new Time( Time.MIN_TIME );
		times.add( new Time( beginTime ) );
		beginTime.add( halfHour );
		times.add( new Time( beginTime ) );
	    }
	    while ( time.compareTo( getMaxHour() ) < 0 ) {
		times.add( new Time( time ) );
		time.add( halfHour );
	    }
	    // Adds the closing slot, 19:00 for DAY_9_19.
	    if ( time.compareTo( Time.MAX_TIME ) < 0 ) {
		times.add( new Time( time ) );
	    }
	    hourMode = config.getHourMode();
	}
	return times;
    }




    private Time getMinHour() {
	if ( config.getHourMode() == CalendarHourMode.DAY_9_19 ) {
	    return new Time( 9, 0 );
	} else if ( config.getHourMode() == CalendarHourMode.DAY_7_21 ) {
	    return new Time( 7, 0 );
	} else {
	    return Time.MIN_TIME;
	}
    }




    private Time getMaxHour() {
	if ( config.getHourMode() == CalendarHourMode.DAY_9_19 ) {
	    return new Time( 19, 0 );
	} else if ( config.getHourMode() == CalendarHourMode.DAY_7_21 ) {
	    return new Time( 21, 0 );
	} else {
	    return Time.MAX_TIME;
	}
    }
    
    
    
    /* public DateTime getStartDay()
     * In WEEK_VIEW and MONTH_VIEW the day is set to the begin of the 
     * corresponding week ( monday ). In MONTH_VIEW the calendar
     * range is increased to the first day of the first shown month.
     */
    
    public DateTime getStartDay() {
	// For MONTH_VIEW, a start of 17 March first becomes 1 March and is then moved to the Monday of
	// that week.
	DateTime result = new DateTime( config.getStart() );
	if ( config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
	    result.set( Calendar.DAY_OF_MONTH, 1 );	      
	} if ( config.getViewMode() == CalendarViewMode.WEEK_VIEW 
		|| config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
	    // in week calendar: Start week with monday!	
	    result.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY  );
	}
	return result;
    }
    
    
    
    /* public DateTime getEndDay()
     * In WEEK_VIEW and MONTH_VIEW the day is set
     * to the end of the corresponding week ( sunday ).
     * In MONTH_VIEW the calendar range is increased to the last day of the last showed month.
     */
    
    public DateTime getEndDay() {
	DateTime result = new DateTime( config.getEnd() );	
	if ( config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
	    // Steps to the first of the next month and back one day, giving the last day of the end's
	    // month: 14 February becomes 14 March, then 1 March, then 28 or 29 February.
	    result.add( Calendar.MONTH, 1 );
	    result.set( Calendar.DAY_OF_MONTH, 1 );
	    result.add( Calendar.DAY_OF_MONTH , -1 );
	}
	// Applies to month view as well, so the last day of the month is moved to the Sunday of its
	// week.
	if ( config.getViewMode() == CalendarViewMode.WEEK_VIEW 
		|| config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
	    // in week calendar: End week with sunday!	
	    result.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY  );
	}
	return result;
    }
    
}
