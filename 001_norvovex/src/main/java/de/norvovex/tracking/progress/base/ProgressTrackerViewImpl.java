/*
 * Builds an editable progress table in a View's document from a ProgressTrackerModel, one row per
 * model entry, and writes the user's edits back into the model. The constructor loads the
 * "ProgressTracker.rav" layout. setup() clears the view, adds the DurationFormat choice, installs
 * that layout, then lays out a header line and one line per row. Each row stores its values under
 * names suffixed with the row index, and confirm() reads them back by the same names, so the two
 * must agree. save() and reload() both go through setup() to rebuild the whole table.
 */
package de.norvovex.tracking.progress.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.HAlign;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProcessDocument;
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
 * View backed by document.
 */

public class ProgressTrackerViewImpl implements ProgressTrackerView {


  private ProgressTrackerModel model;
  private View view;
  private ProgressTrackerConfig config;
  private VisualConfig visualConfig;
  private RapidView rapidView;
  /**
   * Used for the read-only last state: a stored fraction of 0.1234 is multiplied by 100 and shown
   * as "12.34".
   */
  private NumberFormat percentFormat = new DecimalFormat( "0.00" );
  private NumberFormat hoursFormat = new DecimalFormat("0.00 h");

  public ProgressTrackerViewImpl( ProgressTrackerModel model, View view, 
        ProgressTrackerConfig config, VisualConfig visualConfig ) {
    this.model = model;
    this.config = config;
    this.visualConfig = visualConfig;
    // Runs before the layout is loaded, so the view must be non-null and gets its action listener
    // first; the application for the layout also comes from this view.
    setView( view );

    Application application = view.getApplication();
    try {
      rapidView = new RapidView( application, this, "ProgressTracker.rav" );
    }
    catch ( IOException ex ) {
      // The checked IOException is rethrown unchecked, so the constructor declares no exceptions.
      throw new RuntimeException( "Cannot load rav file: ProgressTracker.rav. Reason: " + ex.getMessage() );
    }

  }

  /**
   * Set up GUI with data. Note that unsaved changes will be lost by this method!
   */
  public void setup() {
    view.clear();
    // Removing both the components and the document values is why unsaved edits are lost.
    view.getDocument( true ).clear();

    Document doc = view.getDocument();

    // resources
    doc.addValue( "DurationFormat", new Value( (int) config.getDurationFormat() ), false );
    // confirm() reads this value into the config, and makeDurationField() picks its field settings
    // from the config, so a changed format shows after the rebuild.
    doc.setProperty( "DurationFormat", "Collection", Value.create( "DurationFormats" ));

    // install rapid view
    rapidView.install( view );

    // headers
    Geometry pos = new Geometry( 1, 1, 0, 0 );
    // A single group name is shared by the header and every row, so all the cells belong to one
    // table.
    String rowsTable = "RowsTable";
    createHeader( pos, rowsTable );
    // Geometry is reassigned inside createHeader, not changed in place, so setup's pos still
    // points at the header line and must move down itself.
    pos = pos.newLine();

    // data rows

    for (int i=0; i<model.size(); i++ ) {
      // The loop index becomes the suffix of every value name in the row, e.g. "State_3" for i=3.
      createRow( i, pos, rowsTable );
      pos = pos.newLine();
    }


    // Marks the freshly displayed data as the model's unchanged baseline.
    model.setUnchanged();
  }


  /**
   * Create column captions.
   */
  private void createHeader( Geometry pos, String group ) {
    Color headerColor = visualConfig.getListHeaderColor();

    ViewComponent comp;

    // The header columns must follow createRow's cell order: jobs get Job and Employee columns,
    // processes only a Process column.
    if (model.getEntityType() == EntityType.JOB ) {
      comp = view.addLabel( pos, "Job", group );
      comp.setBackgroundColor( headerColor );
      pos = pos.next();
      comp = view.addLabel( pos, "Employee", group );
      comp.setBackgroundColor( headerColor );
      pos = pos.next();
    } else {
      comp = view.addLabel( pos, "Process", group );
      comp.setBackgroundColor( headerColor );
      pos = pos.next();
    }

    comp = view.addLabel( pos, "Planned time", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Tracked time", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Remove estimation", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Last estimation", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Last State", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Last Time-To-Completion", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Estimation date", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "State", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();

    comp = view.addLabel( pos, "Time-To-Completion", group );
    comp.setBackgroundColor( headerColor );
    pos = pos.next();
  }


  /**
   * Create one row.
   */
  private void createRow( int row, Geometry firstGeometry, String group ) {
    Geometry pos = firstGeometry;

    Document doc = view.getDocument( true );

    // Rows alternate colours: row 0 uses Shaded1, row 1 Shaded2, row 2 Shaded1 again.
    Color shadedColor = (row % 2 == 0 ? 
      visualConfig.getShaded1Color() :
      visualConfig.getShaded2Color());

    // Entity
    Entity entity = model.getEntity(row);

    // estimated time
    double estimatedTime = 0, actualTime = 0;

    ViewComponent comp;

    String name;

    if ( model.getEntityType() == EntityType.JOB ) {
      name = "Job_" + row;
      // The entity is cast both to JobDocument and to Job, so a job entity must implement both;
      // the process branch works the same way.
      Document jobDoc = ((JobDocument)entity).getDocument();
      doc.addValue( name, Value.create( jobDoc.createDocumentLink() ), false );

      // The document link is shown in a disabled field, so it cannot be edited.
      doc.setProperty( name, "Enabled", Value.create( false ));
      comp = view.addField( pos, name, group );
      comp.setBackgroundColor( shadedColor );
      pos = pos.next();

      Employee employee = ((Job)entity).getEmployee();
      comp = view.addLabel( pos, employee.getCaption( false ), group );
      comp.setBackgroundColor( shadedColor );
      pos = pos.next();


      estimatedTime = ((Job)entity).getEstimatedTime();
      actualTime = ((Job)entity).getActualTime();
    } else {
      name = "Process_" + row;
      Document processDoc = ((ProcessDocument)entity).getDocument();
      doc.addValue( name, Value.create( processDoc.createDocumentLink() ), false );
      doc.setProperty( name, "Enabled", Value.create( false ));
      comp = view.addField( pos, name, group );
      comp.setBackgroundColor( shadedColor );
      pos = pos.next();

      estimatedTime = ((de.norvovex.pmkernel.Process)entity).getEstimatedTime();
      actualTime = ((de.norvovex.pmkernel.Process)entity).getActualTime();
    }


    // estimated-time
    name = "PlannedTime_" + row;
    // Planned and tracked times are passed with enabled=false and are read-only.
    makeDurationField( name, new Double( estimatedTime ), false, shadedColor, group, pos );
    pos = pos.next();

    // actual-time
    name = "TrackedTime_" + row;
    makeDurationField( name, new Double( actualTime ), false, shadedColor, group, pos );
    pos = pos.next();

    // remove
    if ( model.getLastEstimationDate( row ) != null) {
      name = "Remove_" + row;
      doc.addValue( name, Value.create(model.getRemove( row )), false );
      comp = view.addField( pos, name, group );
    } else {
      comp = view.addSpace( pos, group );
    }
    comp.setBackgroundColor( shadedColor );
    comp.setListMode( true );
    pos = pos.next();

    // last-estimation-date
    String text;
    Date d = model.getLastEstimationDate( row );
    if ( d == null ) {
      text = "";
    }
    else {
      DateTime dt = new DateTime( d );
      text = dt.getDateString();
    }
    comp = view.addLabel( pos, text, group );
    comp.setHAlign( HAlign.RIGHT );
    comp.setBackgroundColor( shadedColor );
    pos = pos.next();

    // last-state
    Double state = model.getLastState( row );
    // A null state shows only " %"; a state of 0.5 shows "50.00 %".
    text = state == null ? "" :
      percentFormat.format( state.doubleValue() * 100 );
    comp = view.addLabel( pos, text + " %", group );
    comp.setHAlign( HAlign.RIGHT );
    comp.setBackgroundColor( shadedColor );
    pos = pos.next();

    // last-time-to-completion
    Double lastTimeToCompletion = model.getLastTimeToCompletion( row );
    name = "LastTimeToCompletion_" + row;
    makeDurationField( name, lastTimeToCompletion, false, shadedColor, group, pos );
    pos = pos.next();

    // estimation-date
    name = "Date_" + row;
    d = model.getDate( row );
    // Even with no date, the row gets a typed value under "Date_" + row, so confirm() can always
    // read it.
    doc.addValue( name, ( d == null ? Value.create( (byte) 4 ) :
    new Value( new DateTime( d ), (byte) 4 )), false );
    comp = view.addField( pos, name, group );
    comp.setBackgroundColor( shadedColor );
    comp.setListMode( true );
    pos = pos.next();

    // state
    name = "State_" + row;
    Double stateNEW = model.getState( row );
    // The state is stored as a percentage, e.g. 0.25 becomes 25, and confirm() divides it by 100
    // again.
    doc.addValue( name, stateNEW == null ? Value.create( (byte) 2 ) :
      Value.create( stateNEW.doubleValue() * 100 ), false );
    doc.setProperty( name, "Unit", Value.create( "%" ));
    doc.setProperty( name, "Precision", Value.create( 2 ));
    doc.setProperty( name, "TextColumns", Value.create( 5 ));
    comp = view.addField( pos, name, group );
    comp.setBackgroundColor( shadedColor );
    comp.setListMode( true );
    pos = pos.next();

    // time-to-completion
    Double ttc = model.getTimeToCompletion( row );
    name = "TimeToCompletion_" + row;
    // Time-to-completion is the only duration field created enabled, so it is the only editable
    // one.
    makeDurationField( name, ttc, true, shadedColor, group, pos );
    pos = pos.next();
  }

  public View getView() {
    return view;
  }

  public void setView( View view ) {
    this.view = view;
    // Registers a helper built on this object as the view's action listener.
    view.setActionListener( new ActionListenerHelper( this ));
  }

  public void save( ActionEvent actionEvent, View caller ) {
    // Puts the edits into the model and rebuilds the table before model.save() runs.
    confirm( actionEvent, caller );

    try {
      model.save();
    } catch( DatastoreException ex ) {
      // Errors are shown to the caller, and the confirmed edits are kept without a reload.
      caller.show( ex );
      return;
    } catch( ApplicationException ex ) {
      caller.show( ex );
      return;
    }

    // Runs only after a successful save, so the table shows the stored data.
    reload( actionEvent, caller );
  }

  public void reload( ActionEvent actionEvent, View caller ) {
    // Reloads the model, then rebuilds, so any edit not yet saved is dropped.
    model.reload();
    setup();
    caller.redisplay();
  }

  /**
   * Update model (no save!).
   */
  public void confirm( ActionEvent actionEvent, View caller ) {
    // Reads the caller's document, so the caller must be showing this view's document.
    Document doc = caller.getDocument();

    config.setDurationFormat( (byte) doc.intValue( "DurationFormat" ) );

    for (int i=0; i<model.size(); i++ ) {
      // "Remove_" values exist only for rows that had a last estimation date.
      if ( doc.hasValue( "Remove_" + i ) ) {
        model.setRemove( i, doc.booleanValue( "Remove_" + i ));
      } else {
        model.setRemove( i, false );
      }

      DateTime dt = doc.dateValue( "Date_" + i );
      model.setDate( i, dt == null ? null : dt.getTime() );


      // The "State_" and "TimeToCompletion_" values are looked up without a check because
      // createRow adds them for every row, null or not.
      if ( doc.getValue( "State_" + i ).isNull() ) {
        model.setState( i, null );
      } else {
        // Undoes the display scaling: 25 becomes 0.25, passing through float precision.
        model.setState( i, new Double( doc.floatValue( "State_" + i ) / 100.0)  );
      }

      if ( doc.getValue( "TimeToCompletion_" + i ).isNull() ) {
        model.setTimeToCompletion( i, null );
      } else {
        model.setTimeToCompletion( i, new Double( doc.floatValue( "TimeToCompletion_" + i ) ) );
      }
    }

    model.confirm();
    // Rebuilds the table so the new values and any changed DurationFormat are shown.
    setup();
    caller.redisplay();
  }






  /**
   * Display a duration field. May by formatted either as ordinary float value or as duration, according
   * to config.
   */
  private void makeDurationField( String name, Double value, boolean enabled, Color bgColor, String group, Geometry pos ) {
    Document doc = view.getDocument();

    // A null duration becomes a typed empty value with the same code used for an empty state.
    doc.addValue( name, value == null ? Value.create( (byte) 2 ) :
      Value.create( value.doubleValue() ), false );
    doc.setProperty( name, "Enabled", Value.create( enabled ));

    // Format 0 shows a plain number with two decimals and unit "h". Any other value uses the
    // DURATION subtype: 1 shows hours, 2 shows days, 3 shows both.
    if ( config.getDurationFormat() == 0 ) {
      doc.setProperty( name, "Precision", Value.create( 2 ));
      doc.setProperty( name, "Unit", new Value( "h" ));
      doc.setProperty( name, "TextColumns", Value.create( 5 ));
    } else {
      doc.setProperty( name, "SubType", Value.create( "DURATION" ));
      doc.setProperty( name, "ShowUnit", Value.create( true ));
      doc.setProperty( name, "ShowHours", Value.create(
        config.getDurationFormat() == 1 ||
        config.getDurationFormat() == 3));
      doc.setProperty( name, "ShowDays", Value.create(
        config.getDurationFormat() == 2 ||
        config.getDurationFormat() == 3));
    }
    
    // The field is added only after its value properties are set.
    ViewComponent comp = view.addField( pos, name, group );
    comp.setBackgroundColor( bgColor );
    comp.setListMode( true );
  }


}
