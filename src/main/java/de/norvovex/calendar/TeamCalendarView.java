/*
 * Builds the form document behind the team calendar screen and wires it to a controller. prepare
 * must run first: it creates the document, registers the controller as action listener and
 * installs the layout from a .rav resource. It then adds one value per filter, most with
 * OnChange/OnConfirm properties naming controller action events, and registers a chart renderer
 * that shares the same model, config, controller and view. Initial values come from the config,
 * and redisplayCalendar copies the config's start and end into the Start and End values.
 */
package de.norvovex.calendar;

import com.infodesire.v20.chart.calendar.impl.VelocityCalendarRenderer;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.velocity.engine.TemplateManager;
import com.infodesire.v20.util.NumberUtils;

import de.norvovex.projectile.Projectile;

import java.io.IOException;

/**
 * View of the team calendar.
 */
public class TeamCalendarView
                extends BasicView {
    
    
    /**
     * Layout resource handed to RapidView in prepare; renaming it means renaming the resource as
     * well.
     */
    private static final String RAV_FILE = "TeamCalendarView.rav";
    
    
    /**
     * Model and config go to the chart renderer as they are; config also supplies every initial
     * filter value and the dates shown by redisplayCalendar.
     */
    private TeamCalendarModel model;
    private TeamCalendarConfig config;
    /**
     * Kept to default the Employee field to the logged-in user; the constructor also takes the
     * base view's application from it, so it must not be null.
     */
    private Projectile projectile;


    public TeamCalendarView( Projectile projectile, TeamCalendarModel model,
                            TeamCalendarConfig config ) {
        super( projectile.getApplication() );
        this.model = model;
        this.config = config;
        this.projectile = projectile;
    }
    
    
    /**
     * Prepare view.
     */
    public void prepare( final TeamCalendarController controller ) {


        // Init document
        getDocument( true );
        // The document is created by the getDocument(true) call just above; registering the
        // controller here gives the actionEvent names set on the values below a listener.
        setActionListener( controller );
        
        // Secondary values
        document.addValue( "Start", new Value( (byte) 4 ) );
        // Start and End are added before the layout is installed, but they get their values only
        // when redisplayCalendar runs at the end of prepare.
        document.setProperty( "Start", "ViewDetails", -2 );
        document.addValue( "End", new Value( (byte) 4 ) );
        document.setProperty( "End", "ViewDetails", -2 );
                
        
        // RAV
        try {
            // A failure to load the layout is only logged; prepare carries on, so the values below
            // are still added and the chart is still registered.
            RapidView rapidView = new RapidView( application, this, RAV_FILE );
            rapidView.install( this );
            redisplay();
        }
        catch( IOException ex ) {
            application.log( ex );
        }
        
        
        // View mode
        document.addValue( "ViewMode", new Value( config.getViewMode().getName() ) );
        // OnChange and OnConfirm fire the same event here and for the fields below, so selecting
        // and confirming a value take the same controller path.
        document.setProperty( "ViewMode", "OnChange", "actionEvent:OnChange_ViewMode" );
        document.setProperty( "ViewMode", "OnConfirm", "actionEvent:OnChange_ViewMode" );

        // HourMode
        document.addValue( "HourMode", new Value( config.getHourMode().getName() ) );
        document.setProperty( "HourMode", "OnChange", "actionEvent:OnChange_HourMode" );
        document.setProperty( "HourMode", "OnConfirm", "actionEvent:OnChange_HourMode" );
        
        // Display period
        document.addValue( "Period", new Value( config.getPeriod().getName() ) );
        document.setProperty( "Period", "OnChange", "actionEvent:OnChange_Period" );
        document.setProperty( "Period", "OnConfirm", "actionEvent:OnChange_Period" );

        // QuickPeriod starts at byte 0 rather than at a config value; findQuickPeriod is called
        // with this view only after every value exists.
        document.addValue( "QuickPeriod", new Value( (byte) 0 ) );
        document.setProperty( "QuickPeriod", "OnChange", "actionEvent:OnChange_QuickPeriod" );
        document.setProperty( "QuickPeriod", "OnConfirm", "actionEvent:OnChange_QuickPeriod" );

        // Year defaults to the current year in the application's local time, stored as a formatted
        // string, and uses the QuickPeriod event, so changing either field reaches the same
        // handler.
        document.addValue( "Year", new Value( NumberUtils.formatInt( application.getLocalTime().today().get( java.util.Calendar.YEAR ) ) ) );
        document.setProperty( "Year", "OnChange", "actionEvent:OnChange_QuickPeriod" );
        document.setProperty( "Year", "OnConfirm", "actionEvent:OnChange_QuickPeriod" );
                
        
        // Employee
        DocumentLink employee = config.getEmployee();
        // With no employee in the config the field shows the logged-in user; this fallback is only
        // placed in the document, not written back to the config.
        if( employee == null ) {
            employee = new DocumentLink( projectile.getUser() );
        }
        document.addValue( "Employee", new Value( employee ) );
        
        // A single link limited to Employee documents, chosen through the Employees query with the
        // New, Remove, Goto, Paste and Find buttons turned off.
        document.setProperty( "Employee", "Query", "Employees" );
        document.setProperty( "Employee", "AllowedDocumentType", "Employee" );
        document.setProperty( "Employee", "ShowNew", false );
        document.setProperty( "Employee", "ShowRemove", false );
        document.setProperty( "Employee", "ShowGoto", false );
        document.setProperty( "Employee", "ShowPaste", false );
        document.setProperty( "Employee", "ShowFind", false );
        document.setProperty( "Employee", "OnChange", "actionEvent:OnChange_Employee" );
        document.setProperty( "Employee", "OnConfirm", "actionEvent:OnChange_Employee" );
        
        
        // Employees
        document.addValue( "Employees", new Value( config.getEmployees() ) );

        // Unlike the single Employee field, the Employees and Units lists set no OnChange or
        // OnConfirm event.
        document.setProperty( "Employees", "ShowListTag", true );
        document.setProperty( "Employees", "Query", "Employees" );
        document.setProperty( "Employees", "AllowedDocumentType", "Employee" );
        document.setProperty( "Employees", "ShowNew", false );
        document.setProperty( "Employees", "ShowQuicksearch", false );


        // Units
        document.addValue( "Units", new Value( config.getUnits() ) );

        document.setProperty( "Units", "ShowListTag", true );
        document.setProperty( "Units", "Query", "Units" );
        document.setProperty( "Units", "AllowedDocumentType", "Unit" );
        document.setProperty( "Units", "ShowNew", false );
        document.setProperty( "Units", "ShowQuicksearch", false );

        
        // Entry types
        document.addValue( "EntryTypes", new Value( config.getEntryTypes() ) );
        // Entry types are picked from a fixed collection rather than a query and start expanded.
        document.setProperty( "EntryTypes", "Collection", "AppointmentChartEntryTypes" );
        document.setProperty( "EntryTypes", "DefaultExpanded", true );
        document.setProperty( "EntryTypes", "ShowCut", false );
        document.setProperty( "EntryTypes", "ShowReport", false );
        document.setProperty( "EntryTypes", "ShowQuicksearch", false );
        document.setProperty( "EntryTypes", "ShowNew", false );

        
        // Additional invited employees
        document.addValue( "AddInvited", new Value( config.getAddInvited() ) );

        // The renderer needs the template manager registered with the application, and the cast to
        // ServletApplication throws ClassCastException for any other application type.
        TemplateManager templateManager =
                    (TemplateManager) application.getComponentOfType( TemplateManager.class );
        
        // Chart
        VelocityCalendarRenderer renderer =
                    new VelocityCalendarRenderer( templateManager, (ServletApplication) application,
                                                    model, config, controller, this );

        // The renderer holds the controller and this view, so the chart placed under the name
        // Chart works on the same state the filter values above drive.
        addRenderable( "Chart", new Geometry( 1, 1, 0, 0 ), "DataTable", null, renderer );

        // Called after all values exist and before the first redisplayCalendar, so Start and End
        // show whatever the config holds once this returns.
        controller.findQuickPeriod( this );        
        
        // Update
        redisplayCalendar();

    }


    /**
     * Call again after the config's period changes so the displayed dates follow it.
     */
    public void redisplayCalendar() {
        document.setValue( "Start", config.getStart() );
        document.setValue( "End", config.getEnd() );
    }
    

}
