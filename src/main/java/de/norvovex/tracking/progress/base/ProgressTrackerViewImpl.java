/*
 * Builds and maintains a progress-estimation table with one header row and one row per model
 * entry, where each cell is backed by an indexed value in the view's document (for example
 * "State_3"). setup rebuilds the document and components from the model and config. confirm reads
 * the edited values back into the model under the same indexed names, commits them, and rebuilds.
 * save runs confirm, then model.save, then reload, which refetches the model and rebuilds. The
 * duration format the user picks is written back to the config on confirm, and the next setup
 * renders every duration cell in that format.
 */
package de.norvovex.tracking.progress.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.HAlign;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.tracking.progress.ProgressTrackerConfig;
import de.norvovex.tracking.progress.ProgressTrackerModel;
import de.norvovex.tracking.progress.ProgressTrackerView;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Default progress tracker view implementation.
 */
public class ProgressTrackerViewImpl implements ProgressTrackerView {

  /**
   * Used only for the read-only last-state label: a last state of 0.4567 is multiplied to 45.67
   * and printed as "45.67".
   */
  private NumberFormat percentFormat = new DecimalFormat( "0.00" );
  private ProgressTrackerModel model;
  private View view;
  private ProgressTrackerConfig config;
  private VisualConfig visualConfig;
  /**
   * Loaded once in the constructor and installed into the view again on every setup.
   */
  private RapidView rapidView;

  /**
   * Create the view.
   */
  public ProgressTrackerViewImpl( ProgressTrackerModel model,
                                  View view,
                                  ProgressTrackerConfig config,
                                  VisualConfig visualConfig ) {
    this.model = model;
    this.config = config;
    this.visualConfig = visualConfig;
    // Registers the action listener before the layout is loaded, so the view is wired to this
    // object from construction on.
    setView( view );
    Application application = view.getApplication();
    try {
      rapidView = new RapidView( application, this, "ProgressTracker.rav" );
    }
    catch( IOException ex ) {
      // A layout file that cannot be read makes construction fail with an unchecked exception that
      // carries only the IO message.
      throw new RuntimeException( "Cannot load rav file: ProgressTracker.rav"
                                    + ". Reason: " + ex.getMessage() );
    }
  }

  /**
   * Setup the view based on model and config.
   */
  public void setup() {

    // Clearing both the components and the document values lets a rebuild after reload or confirm
    // start from nothing, so fields of rows that no longer exist do not remain.
    view.clear();

    view.getDocument( true ).clear();
    Document doc = view.getDocument();
    // Stored as an int so the user can choose it from the DurationFormats collection; confirm
    // narrows it back to a byte for the config.
    doc.addValue(  "DurationFormat", new Value( (int)config.getDurationFormat()), false );
    doc.setProperty( "DurationFormat", "Collection", Value.create( "DurationFormats" ) );

    // The layout is installed after the DurationFormat value exists and before any table cells are
    // added.
    rapidView.install( view );

    Geometry geo = new Geometry( 1, 1, 0, 0 );

    // Cells move right with next() and rows move down with newLine(), so header and row cells
    // share columns only as long as both methods add cells in the same order.
    createHeader( geo, "RowsTable" );

    geo = geo.newLine();
    // Row index i becomes the suffix of every field name in that row, and confirm relies on the
    // same suffixes to read the values back.
    for( int i = 0; i < model.size(); i++ ) {
      createRow(  i, geo, "RowsTable" );
      geo = geo.newLine();
    }

    // Marks the freshly displayed model state as the unchanged baseline.
    model.setUnchanged();
  }

  /**
   * Create header row.
   * @param geo Geometry for first row cell.
   * @param table Table name
   */
  private void createHeader( Geometry geo, String table ) {

    Color shaded2 = visualConfig.getListHeaderColor();

    ViewComponent comp;

    // JOB tables get two leading columns (Job, Employee) and all other entity types get one
    // (Process), giving 11 or 10 header cells, which matches the cells createRow adds.
    if ( model.getEntityType() == EntityType.JOB ) {

      comp = view.addLabel(  geo, "Job", table );
      comp.setBackgroundColor( shaded2 );

      geo = geo.next();
      comp = view.addLabel(  geo, "Employee", table );
      comp.setBackgroundColor( shaded2 );
      geo = geo.next();
    }
    else {

      comp = view.addLabel(  geo, "Process", table );
      comp.setBackgroundColor( shaded2 );
      geo = geo.next();
    }

    comp = view.addLabel(  geo, "State of completion", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Time-To-Completion", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Planned time", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Tracked time", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Remove estimation", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Last estimation", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Last State of completion", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Last Time-To-Completion", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();

    comp = view.addLabel(  geo, "Estimation date", table );
    comp.setBackgroundColor( shaded2 );
    geo = geo.next();
  }

  /**
   * Create row of index i with values from model.
   * @param i Row index.
   * @param geo Left top geometry of row.
   * @param table Table id
   */
  private void createRow( int i, Geometry geo, String table ) {

    Document doc = view.getDocument( true );

    // Even rows use the first shade and odd rows the second, so rows 0, 1, 2 alternate shade 1, 2,
    // 1.
    Color backColor = i%2 == 0 ? visualConfig.getShaded1Color() :
                                 visualConfig.getShaded2Color();

    Entity entity = model.getEntity( i );

    double plannedTime = 0.0;
    double trackedTime = 0.0;

    String fieldName;
    ViewComponent vComp;

    if ( model.getEntityType() == EntityType.JOB ) {

      fieldName = "Job_" + i;
      // In a JOB model each entity is cast both to JobDocument and to Job, so it must implement
      // both or a ClassCastException follows.
      JobDocument jobDoc = (JobDocument)entity;
      Document jDoc = jobDoc.getDocument();

      // The link cell is disabled: it shows the job but cannot be edited.
      doc.addValue(  fieldName, Value.create( jDoc.createDocumentLink() ), false  );
      doc.setProperty( fieldName, "Enabled", Value.create( false ) );
      vComp = view.addField(  geo, fieldName, table );
      vComp.setBackgroundColor( backColor );
      geo = geo.next();

      Employee empl = ( (Job)entity ).getEmployee();
      vComp = view.addLabel( geo, empl.getCaption( false ), table );
      vComp.setBackgroundColor( backColor );
      geo = geo.next();

      plannedTime = ( (Job)entity ).getEstimatedTime();
      trackedTime = ( (Job)entity ).getActualTime();

    }
    else {

      fieldName = "Process_" + i;
      // Process rows have no document object, so the link is built from the entity id.
      DocumentLink dlink = new DocumentLink( "Default", "Process", new Value( entity.getId() ) );

      doc.addValue(  fieldName, Value.create( dlink ), false  );
      doc.setProperty( fieldName, "Enabled", Value.create( false ) );
      vComp = view.addField(  geo, fieldName, table );
      vComp.setBackgroundColor( backColor );
      geo = geo.next();

      // Any non-JOB entity is cast to Process, so other entity types fail here.
      plannedTime = ( (de.norvovex.pmkernel.Process)entity ).getEstimatedTime();
      trackedTime = ( (de.norvovex.pmkernel.Process)entity ).getActualTime();
    }

    // Read once and reused to disable the state and time-to-completion cells and to fill the
    // last-state label.
    Double lastState = model.getLastState( i );

    fieldName = "State_" + i;
    Double state = model.getState( i );
    // The model keeps the state as a fraction and the field shows a percentage, so 0.25 is stored
    // as 25.0. A null state stores Value.create((byte)2), and confirm maps a null field value back
    // to a null state.
    doc.addValue(  fieldName, state == null ? Value.create( (byte)2 ) : Value.create( state *100.0 ), false  );
    doc.setProperty( fieldName, "Unit", Value.create( "%" ) );
    doc.setProperty( fieldName, "Precision", Value.create( 2 ) );
    doc.setProperty( fieldName, "TextColumns", Value.create( 5 ) );
    // Once the last recorded state reached 100 percent the state can no longer be edited: a last
    // state of 1.0 disables the field, while 0.99 leaves it enabled.
    if ( lastState != null && lastState >= 1.0 ) {
      doc.setProperty( fieldName, "Enabled", Value.create( "0" ) );
    }
    vComp = view.addField(  geo, fieldName, table );
    vComp.setBackgroundColor( backColor );
    vComp.setListMode( true );
    geo = geo.next();


    fieldName = "TimeToCompletion_" + i;
    Double ttc = model.getTimeToCompletion( i );
    // This is the only duration cell created editable. The Enabled property set just below
    // overrides that for rows whose last state is complete.
    makeDurationField( fieldName, ttc, true, backColor, table, geo );
    if ( lastState != null && lastState >= 1.0 ) {
      doc.setProperty( fieldName, "Enabled", Value.create( "0" ) );
    }
    geo = geo.next();

    // Planned and tracked times come from the entity and are shown read-only.
    makeDurationField( "PlannedTime_" + i, new Double( plannedTime ), false, backColor, table, geo );
    geo = geo.next();

    makeDurationField( "TrackedTime_" + i, new Double( trackedTime ), false, backColor, table, geo );
    geo = geo.next();


    // The Remove checkbox exists only for rows with a previous estimation. Otherwise a blank cell
    // keeps the following columns aligned, and confirm resets remove to false for such rows.
    if ( model.getLastEstimationDate( i ) != null ) {
      fieldName = "Remove_" + i;

      doc.addValue( fieldName, Value.create( model.getRemove( i ) ), false );
      vComp = view.addField(  geo, fieldName, table );
    }
    else {

      // Empty cell
      vComp = view.addSpace( geo, table );
    }
    vComp.setBackgroundColor( backColor );
    vComp.setListMode( true );
    geo = geo.next();


    Date date = model.getLastEstimationDate( i );
    // Rows without a previous estimation show an empty date label.
    String dateFormatted = date == null ? "" : new DateTime( date ).getDateString();
    vComp = view.addLabel(  geo, dateFormatted, table );
    ( (LabelComponent)vComp ).setHAlign( HAlign.RIGHT );
    vComp.setBackgroundColor( backColor );
    geo = geo.next();


    // For example, a last state of 0.5 is labelled "50.00 %".
    String percent = lastState == null ? "" : percentFormat.format( lastState * 100.0 );
    vComp = view.addLabel(  geo, percent + " %", table );
    ( (LabelComponent)vComp ).setHAlign( HAlign.RIGHT );
    vComp.setBackgroundColor( backColor );
    geo = geo.next();


    Double ttcLast = model.getLastTimeToCompletion( i );
    // The previous time-to-completion is displayed read-only.
    makeDurationField( "LastTimeToCompletion_" + i, ttcLast, false, backColor, table, geo );
    geo = geo.next();


    fieldName = "Date_" + i;
    Date estimationDate = model.getDate( i );
    // A missing date stores Value.create((byte)4); an existing date is wrapped with the same type
    // byte, and confirm reads it back through dateValue.
    doc.addValue(  fieldName, estimationDate == null ? Value.create( (byte)4 ) :
                          new Value( new DateTime( estimationDate ), (byte)4 ), false  );
    vComp = view.addField(  geo, fieldName, table );
    vComp.setBackgroundColor( backColor );
    vComp.setListMode( true );
    geo = geo.next();

  }

  /**
   * The underlying view.
   * @return View shown by this object.
   */
  public View getView() {
    return view;
  }

  /**
   * Set the underlying view. This object will be notified of user interactions.
   */
  public void setView( View view ) {
    // Called by the constructor; replacing the view also moves the listener registration to the
    // new view.
    this.view = view;
    view.setActionListener( new ActionListenerHelper( this ) );
  }

  /**
   * The save action.
   */
  public void save( ActionEvent actionEvent, View view ) {

    // confirm all changes.
    confirm(  actionEvent, view );

    // Save errors are shown to the user, and the confirmed edits are kept without a reload.
    try {
      // Runs only after confirm has copied the document's values into the model, committed them,
      // and rebuilt the view.
      model.save();
    }
    catch( DatastoreException ex ) {
      view.show( ex );
      return;
    }
    catch( ApplicationException ex ) {
      view.show( ex );
      return;
    }

    // Reload data and setup view again
    reload( actionEvent, view );
  }

  /**
   * Reload the data and redisplay window.
   */
  public void reload( ActionEvent actionEvent, View view ) {
    model.reload();
    // setup needs the reloaded model because both the row count and the cell values come from it;
    // redisplay then shows the rebuilt components.
    setup();
    view.redisplay();
  }

  /**
   * Commit
   */
  public void confirm( ActionEvent actionEvent, View view ) {

    // Reads from the view passed in by the action rather than from the stored field.
    Document doc = view.getDocument();
    // Written back first, so the setup at the end of this method renders durations in the newly
    // chosen format.
    config.setDurationFormat( (byte) doc.intValue( "DurationFormat" ) );

    for( int i = 0; i < model.size(); i++ ) {

      // Rows without a previous estimation have no Remove field, so their remove flag is reset to
      // false.
      if ( doc.hasValue( "Remove_" + i ) ) {
        model.setRemove( i, doc.booleanValue( "Remove_" + i ) );
      }
      else {
        model.setRemove( i, false );
      }

      DateTime dvalue = doc.dateValue( "Date_" + i );
      model.setDate( i, dvalue == null ? null : dvalue.getTime() );

      // Converts the percentage back to a fraction: 25 becomes 0.25. The value passes through
      // float, so some double precision is lost.
      if ( doc.getValue( "State_" + i).isNull() ) {

        model.setState( i, null );
      }
      else {
        model.setState(  i, new Double( doc.floatValue( "State_" + i) / 100.0 ) );
      }

      if ( doc.getValue(  "TimeToCompletion_" + i ).isNull() ) {
        model.setTimeToCompletion( i, null );
      }
      else {
        model.setTimeToCompletion( i, new Double( doc.floatValue( "TimeToCompletion_" + i) ) );
      }
    }

    // Commits only after every row has been copied into the model.
    model.confirm();

    // Rebuilding applies the new values to enabled states and formats; for example, a state just
    // confirmed at 100 percent disables the row's fields.
    setup();
    view.redisplay();
  }

  /**
   * Create a duration field.
   */
  private void makeDurationField( String field,
                                  Double duration,
                                  boolean editable,
                                  Color backColor,
                                  String table,
                                  Geometry geo ) {

    Document doc = view.getDocument();
    // A null duration stores Value.create((byte)2), the same as an empty state, and confirm maps
    // it back to null.
    doc.addValue( field, duration == null ?
                  Value.create( (byte)2 ) : Value.create( duration.doubleValue() ), false );

    doc.setProperty( field, "Enabled", Value.create( editable ) );
    // Format 0 shows plain hours, 1 hours, 2 days, 3 hours and days
    if ( config.getDurationFormat() == 0 ) {
      doc.setProperty( field, "Precision", Value.create( 2 ) );
      doc.setProperty( field, "Unit", new Value( "h" ) );
      doc.setProperty( field, "TextColumns", Value.create( 5 ) );
    }
    else {
      // Format 3 sets both ShowHours and ShowDays. A format outside 0 to 3 takes this branch with
      // both flags false.
      doc.setProperty( field, "SubType", Value.create( "DURATION" ) );
      doc.setProperty( field, "ShowUnit", Value.create( true ) );
      doc.setProperty( field, "ShowHours", Value.create(
                        config.getDurationFormat() == 1 ||
                        config.getDurationFormat() == 3 ) );
      doc.setProperty( field, "ShowDays", Value.create(
                        config.getDurationFormat() == 2 ||
                        config.getDurationFormat() == 3 ) );
    }

    // The field is added only after all of its properties are set on the document.
    ViewComponent vc = view.addField(  geo, field, table );
    vc.setBackgroundColor( backColor );
    vc.setListMode( true );
  }
}
