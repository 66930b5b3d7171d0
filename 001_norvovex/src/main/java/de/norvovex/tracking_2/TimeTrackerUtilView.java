/*
 * Builds and rebuilds a one-row toolbar view for the time tracker, made of a day selector, a field
 * for the "most recent" count and an optional filter for customer, project and sub project. Each
 * button action reads the view's document, passes the value on to the shared TimeTrackerBase, and
 * then calls install again. install clears the document and all components, so choices that must
 * survive a rebuild are kept in fields or in the base and written back during install. Every
 * handled action is also reported to the base's time tracker view. A static probe decides once,
 * for the whole class, whether the date field draws its own previous and next buttons.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class TimeTrackerUtilView extends BasicView implements ExtendedActionListener {

    /**
     * Set by the static probe below and read by every install; while true, the view does not draw
     * its own Previous and Next buttons and registers itself as document action listener instead.
     */
    private static boolean supportsPrevNextButtons = false;
    private ActionListenerHelper actionHelper;
    private TimeTrackerBase base;

    private boolean showFilter;
    /**
     * Filter fields and their values are only created while this is true; it starts false, so a
     * new view shows only the toggle button.
     */
    private boolean filterExpanded = false;
    /**
     * Once true it stays true for the life of this view, so the customer filter query is created
     * at most once per view.
     */
    private boolean hasFilteredCustomers = false;
    private boolean showDaySelection;

    /* If this is not null, this is the last Filter project
     * that the user has explicitly chosen.
     */
    private DocumentLink filterProjectLink;

    /* If this is not null, this is the last Filter subproject
     * that the user has explicitly chosen.
     */
    private DocumentLink filterSubProjectLink;

    /**
     * install runs before setActionListener, so the first layout is built before this view is its
     * own action listener.
     */
    public TimeTrackerUtilView( TimeTrackerBase base, boolean showFilter, boolean showDaySelection ) {
        super( base.getApplication() );
        this.base = base;
        this.showFilter = showFilter;
        this.showDaySelection = showDaySelection;
        actionHelper = new ActionListenerHelper( this );
        install();

        setActionListener( this );
    }

    /**
     * Must be safe to call repeatedly, because every action handler ends with it; all values are
     * rebuilt from fields and from base, so anything only stored in the document is lost.
     */
    protected void install() {
        clear();
        getDocument( true ).clear();

        document.setType( "TimeTrackerUtilView" );

        try {

            // The date field starts at the base's start day, and "actionEvent:DateChange" is the
            // action that leads to dateChange.
            document.addValue( "Begin", new Value( base.getStartDay(), ( byte ) 4 ), false );
            document.setProperty( "Begin", "OnChange", Value.create( "actionEvent:DateChange" ) );
            if ( supportsPrevNextButtons ) {
                application.registerDocumentActionListener( "TimeTrackerUtilView", this );
            }

            // A count of zero or less is shown as 1; for example, a stored value of -3 appears in
            // the field as 1.
            if ( base.getMostRecent() <= 0 ) {
                document.addValue( "MostRecent", new Value( 1 ), false );
            } else {
                document.addValue( "MostRecent", new Value( base.getMostRecent() ), false );
            }
            document.setProperty( "MostRecent", "TextColumns", new Value( 5 ) );

            if ( filterExpanded ) {
                if ( base.useFilterCustomers() ) {
                    if ( !hasFilteredCustomers ) {
                        hasFilteredCustomers = true;

                        // We currently only create this query just before the first
                        // customer filter field ever is shown or held by value.
                        // Otherwise we get no rights to access CustomerF_yyy stuff.
                        base.createFilterCustomerQuery();
                    }

                    document.addValue( "FilterCustomer", new Value( ( byte ) 8 ), false );
                    // The customer choice is restored from base.filterCustomer, while project and
                    // sub project are restored from this view's own fields.
                    if ( base.filterCustomer != null ) {
                        document.setValue( "FilterCustomer", new Value( new DocumentLink( base.filterCustomer ) ) );
                    }
                    document.setProperty( "FilterCustomer", "AllowedDocumentType", new Value( "Customer" ) );
                    document.setProperty( "FilterCustomer", "Collection", new Value( "TimeTracker_FilterCustomers" ) );
                    document.setProperty( "FilterCustomer", "ShowNew", new Value( false ) );
                    document.setProperty( "FilterCustomer", "ShowCopy", new Value( false ) );
                    document.setProperty( "FilterCustomer", "ShowPaste", new Value( false ) );
                    document.setProperty( "FilterCustomer", "ShowGoto", new Value( false ) );
                    document.setProperty( "FilterCustomer", "ShowRemove", new Value( false ) );
                }

                document.addValue( "FilterProject", new Value( ( byte ) 8 ), false );
                if ( filterProjectLink != null ) {
                    document.setValue( "FilterProject", filterProjectLink );
                }
                document.setProperty( "FilterProject", "AllowedDocumentType", new Value( "Project" ) );
                document.setProperty( "FilterProject", "Collection", new Value( "TimeTracker_FilterProjects" ) );
                document.setProperty( "FilterProject", "ShowNew", new Value( false ) );
                document.setProperty( "FilterProject", "ShowCopy", new Value( false ) );
                document.setProperty( "FilterProject", "ShowPaste", new Value( false ) );
                document.setProperty( "FilterProject", "ShowGoto", new Value( false ) );
                document.setProperty( "FilterProject", "ShowRemove", new Value( false ) );

                // Hierarchy 2 adds a separate sub project field filled by getSubProjects;
                // otherwise hierarchy 1, if enabled, is only passed as a property of the single
                // project field.
                if ( base.useFilterProjectHierarchy2() ) {
                    document.addValue( "FilterSubProject", new Value( ( byte ) 8 ), false );
                    document.setProperty( "FilterSubProject", "Collection", new Value( "TimeTracker_FilterSubProjects" ) );
                    document.setProperty( "FilterSubProject", "ShowNew", new Value( false ) );
                    document.setProperty( "FilterSubProject", "ShowCopy", new Value( false ) );
                    document.setProperty( "FilterSubProject", "ShowPaste", new Value( false ) );
                    document.setProperty( "FilterSubProject", "ShowGoto", new Value( false ) );
                    document.setProperty( "FilterSubProject", "ShowRemove", new Value( false ) );

                    if ( filterSubProjectLink != null ) {
                        document.setValue( "FilterSubProject", filterSubProjectLink );
                    }

                } else if ( base.useFilterProjectHierarchy1() ) {
                    document.setProperty( "FilterProject", "Hierarchy", new Value( base.getFilterProjectHierarchy1() ) );
                }

            }

        } catch ( DuplicateValueException ex ) {
        }

        // Components are placed left to right in row 0, and each one advances this counter. With
        // day selection and no built-in prev/next support: Previous 0, Next 1, Begin 2, gap 3,
        // Apply 4, Empty_Space 5, and the most recent table lands in column 6.
        int column = 0;

        ViewComponent component = null;

        if ( showDaySelection ) {

            // The view draws its own one-day buttons only when the date field cannot.
            if ( !supportsPrevNextButtons ) {
                component = new ViewComponent( this, ( byte ) 2, "Button_Previous", column, 0, 1, 1 );
                component.setImage( "scroll_prev_b1_lightgray_22.gif" );
                component.setOnAction( "actionEvent:Previous" );
                component.setToolTip( application.getCaption( "TimeTracker", "Previous" ) );
                install( component );
                column++;

                component = new ViewComponent( this, ( byte ) 2, "Button_Next", column, 0, 1, 1 );
                component.setImage( "scroll_next_b1_lightgray_22.gif" );
                component.setOnAction( "actionEvent:Next" );
                component.setToolTip( application.getCaption( "TimeTracker", "Next" ) );
                install( component );
                column++;
            }

            component = new ViewComponent( this, ( byte ) 3, "Begin", column, 0, 1, 1 );
            install( component );
            column++;

            column++; // some space

            component = new ViewComponent( this, ( byte ) 2, "Button_Apply", column, 0, 1, 1 );
            component.setImage( "ok_b1_green_22.gif" );
            component.setOnAction( "actionEvent:Apply" );
            component.setToolTip( application.getCaption( "TimeTracker", "Apply" ) );
            install( component );
            column++;

            component = new ViewComponent( this, ( byte ) 1, "Empty_Space", column, 0, 1, 1 );
            component.setWidth( "50" );
            install( component );
            column++;
        }

        if ( base.getConfig().hasMostRecent() ) {

            // The table takes one column of the outer row, and its label, field and confirm button
            // are placed inside it via successive next() geometries.
            ViewComponent mostRecentTable = addTable( "MostRecentTable", new Geometry( 1, 1, column++, 0 ), null );
            mostRecentTable.setComponentSpacing( 3 );

            Geometry mostRecentNext = new Geometry( 1, 1, -1, 0 );
            addLabel( mostRecentNext = mostRecentNext.next(), "MostRecent", "MostRecentTable" );
            addField( mostRecentNext = mostRecentNext.next(), "MostRecent", "MostRecentTable" );
            addButton( mostRecentNext = mostRecentNext.next(),
                null, "ok_b1_green_22.gif", "Confirm", "actionEvent:ConfirmMostRecent", "MostRecentTable" );

        }

        // The toggle button is always shown when filtering is enabled; its image and tooltip
        // reflect the current expanded state.
        if ( showFilter ) {

            if ( filterExpanded ) {
                component = new ViewComponent( this, ( byte ) 2, "Button_ToggleFilter", column, 0, 1, 1 );
                component.setImage( "reduce_b1_lightgray_22.gif" );
                component.setOnAction( "actionEvent:ToggleFilter" );
                component.setToolTip( application.getCaption( "TimeTracker", "Collapse Filter" ) );
                install( component );
                column++;
            } else {
                component = new ViewComponent( this, ( byte ) 2, "Button_ToggleFilter", column, 0, 1, 1 );
                component.setImage( "expand_b1_lightgray_22.gif" );
                component.setOnAction( "actionEvent:ToggleFilter" );
                component.setToolTip( application.getCaption( "TimeTracker", "Expand Filter" ) );
                install( component );
                column++;
            }

            if ( filterExpanded ) {

                if ( base.useFilterCustomers() ) {
                    component = new ViewComponent( this, ( byte ) 3, "FilterCustomer", column, 0, 1, 1 );
                    install( component );
                    column++;

                    component = new ViewComponent( this, ( byte ) 2, "Button_SetCustomer", column, 0, 1, 1 );
                    component.setImage( "ok_b1_green_22.gif" );
                    component.setOnAction( "actionEvent:SetCustomer" );
                    component.setToolTip( application.getCaption( "TimeTracker", "SetCustomer" ) );
                    install( component );
                    column++;
                }

                component = new ViewComponent( this, ( byte ) 3, "FilterProject", column, 0, 1, 1 );
                install( component );
                column++;

                if ( base.useFilterProjectHierarchy2() ) {
                    // show next "button"
                    component = new ViewComponent( this, ( byte ) 2, "Button_SetSubProjects", column, 0, 1, 1 );
                    component.setImage( "ok_b1_green_22.gif" );
                    component.setOnAction( "actionEvent:GetSubProjects" );
                    component.setToolTip( application.getCaption( "TimeTracker", "GetSubProjects" ) );
                    install( component );
                    column++;

                    // show next level project menu
                    component = new ViewComponent( this, ( byte ) 3, "FilterSubProject", column, 0, 1, 1 );
                    install( component );
                    column++;
                }

                component = new ViewComponent( this, ( byte ) 2, "Button_SetProject", column, 0, 1, 1 );
                component.setImage( "ok_b1_green_22.gif" );
                component.setOnAction( "actionEvent:SetProject" );
                component.setToolTip( application.getCaption( "TimeTracker", "SetProject" ) );
                install( component );
                column++;
            }

        }

        redisplay();
    }

    /**
     * Commands whose name starts with "SubEvent" are not passed on, so a sub event is not reported
     * back to the time tracker view again.
     */
    public void actionPerformed( ActionEvent ae ) throws Exception {
        actionHelper.handle( ae );
        if ( !ae.getActionCommand().startsWith( "SubEvent" ) ) {
            application.performViewAction( base.getTimeTrackerView(), "actionEvent:SubEvent_TimeTrackerUtilView" );
        }
    }

    /**
     * Matches the "actionEvent:Apply" action of Button_Apply. The time tracker view is notified
     * first; then the range is set to the single day in Begin. When Begin is empty nothing changes
     * and the view is not rebuilt.
     */
    public void apply( ActionEvent ae, View v ) throws Exception {

        application.performViewAction( base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView" );

        if ( document.dateTimeValue( "Begin" ) != null ) {
            base.setTime(
                document.dateTimeValue( "Begin" ),
                document.dateTimeValue( "Begin" ) );
            install();
        }
    }

    /**
     * Same as apply, but reads Begin from the document passed with the event rather than from this
     * view's own document.
     */
    public void dateChange( ActionEvent ae, Document d ) throws Exception {

        application.performViewAction( base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView" );

        if ( d.dateTimeValue( "Begin" ) != null ) {
            base.setTime(
                d.dateTimeValue( "Begin" ),
                d.dateTimeValue( "Begin" ) );
            install();
        }
    }

    /**
     * Moves the selected single day back by one: Begin on the 10th gives a range from the 9th to
     * the 9th. Nothing happens while Begin is empty.
     */
    public void previous( ActionEvent ae, View v ) throws Exception {

        application.performViewAction( base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView" );

        if ( document.dateTimeValue( "Begin" ) != null ) {
            DateTime newStart = new DateTime( document.dateTimeValue( "Begin" ) );

            newStart.add( Calendar.DATE, -1 );

            base.setTime( newStart, newStart );
            install();
        }
    }

    /**
     * Mirror of previous: moves the single-day range forward by one day.
     */
    public void next( ActionEvent ae, View v ) throws Exception {

        application.performViewAction( base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView" );

        if ( document.dateTimeValue( "Begin" ) != null ) {
            DateTime newStart = new DateTime( document.dateTimeValue( "Begin" ) );
            newStart.add( Calendar.DATE, 1 );
            base.setTime( newStart, newStart );
            install();
        }
    }

    /**
     * Fills the sub project list for the chosen top project. A job contributes its project only
     * when the job is released for the tracker (flag missing or true) and not closed, and the
     * project is "Active" or "Advance" and lies under the top project. After that the current
     * selection is applied through setProject.
     */
    public void getSubProjects( ActionEvent ae, View v ) throws BaseException {

        // if we have a Topproject
        if ( !document.getValue( "FilterProject" ).isNull() ) {

            DocumentLink topProjectLink = document.documentLinkValue( "FilterProject" );
            topProjectLink.setAccessControl( false );

            Collection relevantSubProjects = new Collection( application );
            // Holds key 0 of each project already examined, so a project shared by several jobs is
            // loaded and tested only once.
            Set seenProjectKeys = new HashSet();

            // Iterate over all internal jobs.
            for ( int i = 0; i < base.jobCountInternal(); i++ ) {

                // Get the i-th job
                Document job = base.getJobInternal( i );

                // Shall we allow it?
                if (   !job.hasValue( "AutomatedReleaseForTimeTracker" )
					|| job.booleanValue( "AutomatedReleaseForTimeTracker" ) ) {

                    // Only non-closed jobs.
                    DateTime closed = job.dateTimeValue( "Closed" );
                    if ( closed == null ) {
                        if ( !job.getValue( "Project" ).isNull() ) {

                            // Get the project that belongs to this job.
                            DocumentLink projectLink = job.documentLinkValue( "Project" );
                            projectLink.setAccessControl( false );

                            // Each project is looked at only once.
                            if ( !seenProjectKeys.add( projectLink.getKey( 0 ) ) ) {
                                continue;
                            }

                            // An inaccessible project is skipped silently, while a datastore
                            // failure is logged; in both cases the loop goes on with the next job.
                            try {
                            	Document projectDocument = application.getDocument( projectLink );
 
                                // Only non completed projects
                                String active = projectDocument.stringValue( "Active" );
								if ( active != null && ( active.equals( "Active" ) || active.equals( "Advance" ) ) ) {

									Project project = new Project( projectDocument );

									if ( project.isSubProjectOf( topProjectLink ) ) {
										relevantSubProjects.add( new Value( projectLink ) );
									}
								}
                            } catch ( AccessException ex ) {
                                // Silently skip projects that cannot be accessed.
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                        }
                    }
                }
            }

            // The sorted list replaces the shared "TimeTracker_FilterSubProjects" collection, and
            // the field is bound to it again.
            relevantSubProjects.sort( application );

            application.getCollectionManager().setCollection( "TimeTracker_FilterSubProjects", relevantSubProjects );
            document.setProperty( "FilterSubProject", "Collection", new Value( "TimeTracker_FilterSubProjects" ) );

            // The sub project choice is reset only when a top project was set before and its key
            // differs from the current one; on the first choice, when filterProjectLink is null,
            // any existing sub project is kept.
            if ( filterProjectLink != null ) {
                if ( !filterProjectLink.getKey( 0 ).equals( topProjectLink.getKey( 0 ) ) ) {
                    filterSubProjectLink = null;
                    document.setValue( "FilterSubProject", new Value( ( byte ) 8 ) );
                }
            }
        }

        // This runs even when no top project is chosen, and setProject rebuilds the view on its
        // own, so install runs twice on this path.
        setProject( ae, v );

        install();
    }

    /**
     * A chosen sub project takes precedence as the filter; otherwise the top project is used and
     * the stored sub project is dropped. Both links are kept in fields so the next install can
     * show them again.
     */
    public void setProject( ActionEvent ae, View v ) throws BaseException {

        if ( document.hasValue( "FilterSubProject" ) && !document.getValue( "FilterSubProject" ).isNull() ) {
            base.setFilterProject( document.documentLinkValue( "FilterSubProject" ) );
            filterSubProjectLink = document.documentLinkValue( "FilterSubProject" );
        } else {
            base.setFilterProject( document.documentLinkValue( "FilterProject" ) );
            filterSubProjectLink = null;
        }

        filterProjectLink = document.documentLinkValue( "FilterProject" );

        install();
    }

    public void setCustomer( ActionEvent ae, View v ) throws BaseException {
        base.setFilterCustomer( document.documentLinkValue( "FilterCustomer" ) );
        install();
    }

    /**
     * The base stores the raw number; the next install shows any value of zero or less as 1.
     */
    public void confirmMostRecent( ActionEvent ae, View v ) throws BaseException {
        base.setMostRecent( document.intValue( "MostRecent" ) );
        install();
    }

    /**
     * The project filter query is created only on the collapsed-to-expanded transition, before
     * install builds the project field that uses it.
     */
    public void toggleFilter( ActionEvent ae, View v ) throws BaseException {

        if ( filterExpanded == false ) {
            base.createFilterProjectQuery();
        }

        filterExpanded = filterExpanded != true;

        install();
    }

    /**
     * Cached class found by the static probe; it stays null when the class cannot be loaded.
     */
    static Class dateTimeFieldClass;

    static {
        // The class is loaded and checked for a no-argument hasPrevNextButtons method. A missing
        // method raises an Exception, and a missing class surfaces as NoClassDefFoundError, which
        // needs its own catch because it is an Error. In both cases the flag stays false.
        try {
            Class cls = dateTimeFieldClass;
            if ( cls == null ) {
                cls = dateTimeFieldClass = classForName( "com.infodesire.v20.gui.cgi.impl.DateTimeField" );
            }
            cls.getMethod( "hasPrevNextButtons", null );

            supportsPrevNextButtons = true;
        } catch ( Exception e ) {
            // OK - this simply means a version that does not support prev/next buttons for date fields.
        } catch ( NoClassDefFoundError e ) {
            // OK - this simply means a version without the date time field class.
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer can catch a missing class as an Error.
     */
    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch ( ClassNotFoundException cnfe ) {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }
}
