/*
 * Builds an editable day-by-day time sheet from a TimeTrackerBase model and writes the user's
 * edits back into that model. install first rebuilds the job captions and the per-day selection
 * lists through createSelections. It then draws a header and, for each day, the existing entries,
 * a sum row, blank new-entry rows and a more/fewer bar. All values go into one shared document
 * whose field names carry the day and a row key. storeFieldValues later walks the same period
 * lists in the same order, rebuilds the same keys with createKey, and turns changed fields into
 * removePeriod, updatePeriod and addPeriod calls, then optionally renormalises job hours. jobNames
 * and jobIds, filled during install, are what storeFieldValues uses to turn a shown caption back
 * into a job id.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.LocalizeableComponent;
import com.infodesire.v20.gui.view.TableComponent;
import com.infodesire.v20.locale.Captions;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.base.SimpleLogMessage;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.ComparableUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.DurationDisplayStyle;
import com.infodesire.v20.util.MathUtils;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.simple.TimeBitSimple;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking.access.TTEditActionKey;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.UseAssessableTimeOptions;
import de.norvovex.tracking_2.overwrite.Overwrites;
import de.norvovex.tracking_2.util.TTUtils;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grid view of a range of days. Each day lists its time entries as fields or labels, followed by
 * empty rows for new entries. storeFieldValues reads the fields back into the model. Field names
 * encode the day and a row key, or a new-row number.
 */
public class DayListView extends BasicView implements TimeTrackerConstants {

    /**
     * Source of every day, period, job, access level and config value used while drawing and
     * saving. changeModel replaces it without redrawing, so the grid and this reference can
     * disagree until install runs again.
     */
    protected TimeTrackerBase model;

    /**
     * jobNames maps a job id to its caption. jobIds maps a caption back to the job id, and ""
     * marks a caption shared by several jobs. Both maps are rebuilt by createSelections.
     */
    protected Map<String, String> jobNames = new HashMap<String, String>();
    /**
     * Besides plain captions, the keys include suffixed forms such as "Design (A)" and truncated
     * forms ending in a counter. isJob tests membership here, so typed text counts as a job only
     * after getJobCaption or createSelections has registered that exact caption.
     */
    protected Map<String, String> jobIds = new HashMap<String, String>();

    /**
     * NEW_FIELD_COUNT is the target number of rows per day, counting existing entries.
     * ADD_NEW_FIELD_COUNT is the step used by the more and fewer buttons. Both are replaced from
     * the config in the constructor.
     */
    private int NEW_FIELD_COUNT = 6;
    private int ADD_NEW_FIELD_COUNT = 4;
    /**
     * Taken from the UsePerDiem customization value. When true, createSelections fills the
     * JobsForEmployee collection, install draws a per diem selector in the current day's title
     * row, and storeFieldValues passes each PerDiem_ field to model.setPerDiem.
     */
    private boolean usePerDiems = false;
    /**
     * Adds the Pd columns: a two-cell header, a value and unit cell on entry rows, two skipped
     * cells on new rows, and a Pd total on each sum row.
     */
    private boolean showDays = false;
    /**
     * Changes how Pd is worked out. Rows are divided by the day total instead of the working hours
     * of a day, the day total also counts presence other than PRESENT, and the sum row shows a
     * fixed 1.
     */
    private boolean timeSumEqualsDay = false;
    /**
     * Defaults to true. Vacation choices and the other presence and working time names are added
     * to the selection lists only when this is false.
     */
    private boolean noWorkingTimes = true;
    /**
     * Decides how vacation is offered. When false, the HalfVacation and FullVacation choices
     * appear and Holyday is kept out of the other names. When true, Holyday is listed like any
     * other presence name.
     */
    private boolean hourlyVacation = true;
    /**
     * When set, createJobCaption adds the project's descriptive fields to each job caption,
     * separated from the job text by " - ".
     */
    private boolean withProjectNames = false;
    /**
     * Puts the project text in front of the job text instead of after it. It has an effect only
     * together with withProjectNames.
     */
    private boolean projectNamesFirst = false;
    /**
     * Makes createJobCaption use model.getTopProject for the job instead of the job's own Project
     * link. A missing top project gives the "No Project" caption.
     */
    private boolean useNameOfTopProject = false;

    /**
     * When false, the What field of every existing row is swapped for a label, so the job of a
     * saved entry cannot be changed in the grid.
     */
    private boolean allowChangeJobs = false;
    /**
     * The five expanded flags start from the config's startup values and are changed only by the
     * expand setters. A collapsed column still takes one cell in the header, in every entry row
     * and in every new row, but holds no field.
     */
    private boolean customerExpanded = false;
    private boolean locationExpanded = false;
    private boolean occupationExpanded = false;
    /**
     * When set together with the Occupations config, new job entries without a chosen occupation
     * take the Occupation link of the job document, both for duration-only pieces and for timed
     * entries.
     */
    private boolean presetOccupation = false;
    private boolean contractExpanded = false;
    private boolean costUnitExpanded = false;
    /**
     * Longest job caption before createJobCaption cuts it. The constructor raises values below 20
     * to 20.
     */
    private int maxDescriptionLength = 50;
    /**
     * Selects the SubOccupations query instead of Occupations for occupation fields, and keeps
     * occupationsCalculated across redraws instead of clearing it in createSelections.
     */
    private boolean allSubOccupations = false;
    /**
     * Leaves the job's Employee field out of job captions.
     */
    private boolean jobDescriptionWithoutEmployee = false;
    /**
     * Leaves the Number and Job fields out of job captions, and the Number and Project fields out
     * of the project part.
     */
    private boolean jobDescriptionWithoutNumbers = false;
    /**
     * With showInternalNoteFirst unset, this moves the note column to directly after the What
     * column. Otherwise it has no effect on the layout.
     */
    private boolean showNoteFirst = false;
    /**
     * Adds the internal note column in the header, in entry rows and in new rows. When unset, no
     * Field_InternalNote value is written, so storeFieldValues keeps nothing from it.
     */
    private boolean showInternalNoteField = false;
    /**
     * Moves the note column to the end of every row, after the internal note column. The header,
     * entry rows and new rows all test this flag in the same way.
     */
    private boolean showInternalNoteFirst = false;
    /**
     * Parses and reformats internal notes on save and parses the configured minimum and maximum.
     * It stays null without a configured format, and then normalisation and range warnings are
     * skipped.
     */
    private Format internalNoteFormat;
    /**
     * Pattern text after the first ':' of the format setting. Its length sets the width of
     * internal note fields.
     */
    private String internalNoteFormatString;
    /**
     * Lower limit parsed with internalNoteFormat. Values below it only produce a warning and are
     * still saved.
     */
    private Comparable internalNoteMin;
    /**
     * Upper limit parsed with internalNoteFormat. As with the minimum, a larger value only warns.
     */
    private Comparable internalNoteMax;

    /**
     * A DocumentEntityFactory over the "Default" datastore. During normalisation it creates a
     * TimeTracking object per job period.
     */
    private EntityFactory entityFactory;
    private EntityFinder entityFinder;

    /**
     * Occupations whose sub-occupation collection is already filled. Kept across redraws only when
     * allSubOccupations is set.
     */
    private HashSet<DocumentLink> occupationsCalculated = new HashSet<DocumentLink>();
    /**
     * Ordering applied to each sub-occupation list in setOccupations.
     */
    private Sorting descriptiveSorting;

    /**
     * Reads flags from the "Projectile" customization, but only where a value is present, so the
     * defaults above apply otherwise. It then reads the time tracker config and draws the grid. An
     * invalid internal note format or limit throws a RuntimeException here.
     */
    public DayListView ( TimeTrackerBase model ) {

        // The application is taken from the model and passed up before anything else, because
        // every later step reads captions, collections or the datastore through application.
        super( model.getApplication() );

        this.model = model;

        // Most display options come from this config object. The five customization flags below
        // come from the Projectile customization document instead.
        TimeTracker config = model.getConfig();

        descriptiveSorting = new DescriptiveSorting( application );

        Projectile projectile = model.getProjectile();

        // The same object is cast to EntityFinder on the next line. The cast throws a
        // ClassCastException at construction if it does not implement both roles.
        entityFactory = new DocumentEntityFactory( application.getDatastore( "Default" ) );
        // The same factory object also serves as the finder used for normalisation.
        entityFinder = (EntityFinder) entityFactory;

        // A missing value keeps the field default: usePerDiems false, showDays false,
        // timeSumEqualsDay false, noWorkingTimes true and hourlyVacation true.
        Document projectileConfig = projectile.getCustomization( "Projectile" );
        if( projectileConfig.hasValue( "UsePerDiem" ) ) {
            usePerDiems = projectileConfig.booleanValue( "UsePerDiem" );
        }

        if( projectileConfig.hasValue( "TimeTracker_ShowDays" ) ) {
            showDays = projectileConfig.booleanValue( "TimeTracker_ShowDays" );
        }

        if( projectileConfig.hasValue( "TimeTracker_TimeSumEqualsDay" ) ) {
            timeSumEqualsDay = projectileConfig.booleanValue( "TimeTracker_TimeSumEqualsDay" );
        }

        if( projectileConfig.hasValue( "TimeTracker_NoWorkingTimes" ) ) {
            noWorkingTimes = projectileConfig.booleanValue( "TimeTracker_NoWorkingTimes" );
        }

        if( projectileConfig.hasValue( "HourlyVacations" ) ) {
            hourlyVacation = projectileConfig.booleanValue( "HourlyVacations" );
        }

        // Unlike the customization flags, these config values are applied unconditionally and
        // always replace the field defaults.
        withProjectNames = config.getWithProjectNames();
        projectNamesFirst = config.getProjectNamesFirst();
        useNameOfTopProject = config.getUseNameOfTopProject();

        allowChangeJobs = config.getAllowChangeJobs();
        maxDescriptionLength = config.getMaxDescriptionLength();
        // The floor of 20 keeps the cut in createJobCaption at 15 or more characters and its
        // substring end from going negative.
        if( maxDescriptionLength < 20 ) {
            maxDescriptionLength = 20;
        }

        // Startup states for the five collapsible link columns. Only the expand setters change
        // them afterwards.
        customerExpanded = config.getStartupCustomerExpanded();
        locationExpanded = config.getStartupLocationExpanded();
        occupationExpanded = config.getStartupOccupationExpanded();
        presetOccupation = config.getPresetOccupation();
        contractExpanded = config.getStartupContractExpanded();
        costUnitExpanded = config.getStartupCostUnitExpanded();
        allSubOccupations = config.getAllSubOccupations();
        jobDescriptionWithoutEmployee = config.getJobDescriptionWithoutEmployee();
        jobDescriptionWithoutNumbers = config.getJobDescriptionWithoutNumbers();
        showNoteFirst = config.getShowNoteFirst();
        showInternalNoteField = config.getShowInternalNoteField();
        showInternalNoteFirst = config.getShowInternalNoteFirst();

        // The setting is "FormatClass:FormatString", split at the first ':'. The class needs a
        // public constructor taking one String and must be a java.text.Format. Example:
        // "java.text.DecimalFormat:#####0" gives the pattern "#####0".
        if( config.getInternalNoteFormat() != null ) {
            String s = config.getInternalNoteFormat();
            int p = s.indexOf( ':' );
            // Without a ':' there is no class part, so the setting is rejected before any class is
            // loaded.
            if( p == -1 ) {
                throw new RuntimeException(
                        new LocalizedString(
                                "TimeTracker",
                                "Misconfiguration of time tracker: '$0' is not a valid format description. Syntax: 'FormatClass:FormatString'. Example: 'java.text.DecimalFormat:#####0'", s ).
                        toString( application ) );
            }
            // Everything after the first ':' is the pattern, so the pattern may itself contain
            // colons. For example, "a.B:x:y" gives class a.B and pattern "x:y".
            internalNoteFormatString = s.substring( p + 1 );
            try {
                String formatClassName = s.substring( 0, p );
                // Failures in Class.forName, getConstructor or newInstance all end in the catch
                // below, as does the cast when the class is no Format. Each gives the same
                // misconfiguration message.
                Class formatClass = Class.forName( formatClassName );
                Constructor constructor = formatClass.getConstructor( new Class[] {
                    new String().getClass() } );
                internalNoteFormat = (Format) constructor.newInstance(
                        (Object[]) new String[] {
                    internalNoteFormatString } );
            } catch( Exception ex ) {
                throw new RuntimeException(
                        new LocalizedString(
                                "TimeTracker",
                                "Misconfiguration of time tracker: '$0' is not a valid format description. Syntax: 'FormatClass:FormatString'. Example: 'java.text.DecimalFormat:#####0'", s ).
                        toString( application ) );
            }
        }

        // The limits are parsed with the configured format and are ignored when no format is set.
        // Both must come out Comparable, or the cast throws and is reported as misconfiguration.
        if( internalNoteFormat != null ) {
            // A configured minimum is parsed only when a format exists. Without a format, a
            // minimum is ignored silently.
            if( config.getInternalNoteMin() != null ) {
                try {
                    internalNoteMin = (Comparable) internalNoteFormat.parseObject( config.getInternalNoteMin() );
                } catch( Exception ex ) {
                    throw new RuntimeException(
                            new LocalizedString(
                                    "TimeTracker",
                                    "Misconfiguration of time tracker: Minimum or Maxmimun value of '$0' is not a valid.",
                                    config.getInternalNoteMin() ).
                            toString( application ) );
                }
            }
        }
        // Copies the config flag into internalNoteNull. storeFieldValues reads it to decide
        // whether an empty internal note is refused.
        setInternalNoteNull( config.getInternalNoteNull() );

        if( internalNoteFormat != null ) {
            if( config.getInternalNoteMax() != null ) {
                try {
                    internalNoteMax = (Comparable) internalNoteFormat.parseObject( config.getInternalNoteMax() );
                } catch( Exception ex ) {
                    throw new RuntimeException(
                            new LocalizedString(
                                    "TimeTracker",
                                    "Misconfiguration of time tracker: Minimum or Maxmimun value of '$0' is not a valid.",
                                    config.getInternalNoteMax() ).
                            toString( application ) );
                }
            }
        }

        // Only a non-null name replaces the field. Otherwise internalNoteCollection stays null and
        // no Collection property is set on internal note fields.
        if( config.getInternalNoteCollection() != null ) {
            setInternalNoteCollection( config.getInternalNoteCollection() );
        }

        // Both counts replace the defaults of 6 and 4 unchecked. A zero or negative
        // NEW_FIELD_COUNT still gives one new row per day, because install raises the per-day
        // count to at least 1.
        ADD_NEW_FIELD_COUNT = config.getAddNewFieldCount();
        NEW_FIELD_COUNT = config.getNewFieldCount();

        // install below draws the grid at once, so the constructor returns a fully built view.
        setActionListener( new DayListActions( model, this ) );

        // This runs last, because install reads every flag and format field set above. The view is
        // fully drawn when the constructor returns.
        install();

    }

    /**
     * Only swaps the model. The grid keeps showing the old data until reinstall.
     */
    public void changeModel ( TimeTrackerBase model ) {

        this.model = model;

    }

    /**
     * Draws the whole grid from scratch: a header row, then for each day a title row, one row per
     * entry, a sum row, the empty new-entry rows, the more/fewer bar and a spacer.
     */
    private void install () {

        // Selections come first, because rows read job captions from jobNames and the What fields
        // point to each day's collection.
        createSelections();

        // clear runs before any component is added, so the grid is rebuilt from nothing on every
        // call.
        clear();
        TimeTracker config = model.getConfig();

        // The document is reset and fetched again before any Field_ value is written. Every value
        // below, and everything storeFieldValues reads, lives in this document.
        setDocument( null );

        getDocument( true );

        // Shaded1 fills the more/fewer bar, Shaded2 the title row of ordinary days, and Selected
        // the title row of the current day. Header cells use plain white.
        Value shaded1 = application.getSystemProperty( "Shaded1" );
        Value shaded2 = application.getSystemProperty( "Shaded2" );
        Value selected = application.getSystemProperty( "Selected" );
        Value white = new Value( Color.white );

        // x is set back to 0 at the start of each row, so column always restarts at the left edge.
        // y grows by one for every row drawn.
        int x = 0;
        int y = 0;

        String fieldName = "";
        String key;

        // Header
        int column = x;
        // The header cells must line up with the row cells. There is one cell for delete, and two
        // each for From, To and Time (field plus separator or unit). The optional columns follow
        // in the same order as in the rows.
        addLabel( column++, y, 1, 1, " ", white, null );
        addLabel( column++, y, 2, 1, application.getCaption( "From" ) + " ", white, null );
        column++;
        addLabel( column++, y, 2, 1, application.getCaption( "To" ) + " ", white, null );
        column++;
        addLabel( column++, y, 2, 1, application.getCaption( "Time" ) + " ", white, null );
        column++;
        // The assessable and normalized headers each take a caption cell plus an empty cell. This
        // matches the field cell and the "h" unit cell that entry rows put in the same two
        // columns.
        if( model.showAssessableTimeField() ) {
            addLabel( column++, y, 1, 1, application.getCaption( "TimeTracker", "Assessable Time" ) + " ", white, null );
            addLabel( column++, y, 1, 1, "", white, null );
        }
        if( model.getConfig().getNormalizeTimes() ) {
            addLabel( column++, y, 1, 1, application.getCaption( "TimeTracker", "Normalized Time" ) + " ", white, null );
            addLabel( column++, y, 1, 1, "", white, null );
        }
        // The Pd header spans two cells, and column is advanced once more to step past the second.
        if( showDays ) {
            addLabel( column++, y, 2, 1, application.getCaption( "TimeTracker", "Time Pd" ) + " ", white, null );
            column++;
        }
        // JobShort heads the What column, which holds the job or presence choice of each row.
        addLabel( column++, y, 1, 1, application.getCaption( "TimeTracker", "JobShort" ) + " ", white, null );

        // Note and internal note headers have three possible positions. The conditions here must
        // match the ones used for entry rows and new rows, or the columns shift.
        if( showNoteFirst && !showInternalNoteFirst ) {
            addLabel( column++, y, 1, 1, application.getCaption( "TimeTracker", "Note" ) + " ", white, null );
        }

        // Each link column header is a button. Its image, caption, tooltip and action string
        // depend on the expanded flag: collapse image and caption when expanded, expand image and
        // blank caption when collapsed. The customer column needs both the CustomerwiseTimeEntries
        // config and model.showCustomer().
        if( model.getConfig().getCustomerwiseTimeEntries() && model.showCustomer() ) {
            if( customerExpanded ) {
                ViewComponent c = createViewComponent( (byte) 2, "Button_CustomerCollapse", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "reduce_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( application.getCaption( "Customer" ) + " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip(
                        application.getCaption( "TimeTracker",
                        "Collapse Customer Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:CustomerCollapse" );
            } else {
                ViewComponent c = createViewComponent( (byte) 2, "Button_CustomerExpand", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "expand_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Expand Customer Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:CustomerExpand" );
            }
            column++;
        }

        // The occupation header follows the same pattern. Link columns are always laid out as
        // customer, occupation, location, contract, cost unit, and entry and new rows keep that
        // order.
        if( model.getConfig().getOccupations() && model.showOccupation() ) {
            if( occupationExpanded ) {
                ViewComponent c = createViewComponent( (byte) 2, "Button_OccupationCollapse", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "reduce_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( application.getCaption( "Occupation" ) + " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip(
                        application.getCaption( "TimeTracker",
                        "Collapse Occupation Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:OccupationCollapse" );
            } else {
                ViewComponent c = createViewComponent( (byte) 2, "Button_OccupationExpand", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "expand_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip(
                        application.getCaption( "TimeTracker",
                        "Expand Occupation Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:OccupationExpand" );
            }
            column++;
        }

        // The location header is shown when the config has LocationOnTimeEntries and the model
        // agrees through showLocation.
        if( model.getConfig().getLocationOnTimeEntries() && model.showLocation() ) {
            if( locationExpanded ) {
                ViewComponent c = createViewComponent( (byte) 2, "Button_LocationCollapse", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "reduce_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( application.getCaption( "Location" ) + " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Collapse Location Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:LocationCollapse" );
            } else {
                ViewComponent c = createViewComponent( (byte) 2, "Button_LocationExpand", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "expand_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Expand Location Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:LocationExpand" );
            }
            column++;
        }

        // The contract caption comes from the Document captions, unlike customer, occupation and
        // location.
        if( model.getConfig().getExtraContract() && model.showContract() ) {
            if( contractExpanded ) {
                ViewComponent c = createViewComponent( (byte) 2, "Button_ContractCollapse", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "reduce_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( application.getCaption( "Document", "Contract" ) + " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Collapse Contract Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:ContractCollapse" );
            } else {
                ViewComponent c = createViewComponent( (byte) 2, "Button_ContractExpand", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "expand_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Expand Contract Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:ContractExpand" );
            }
            column++;
        }

        // The cost unit header needs the CostUnits config and model.showCostUnit().
        if( model.getConfig().getCostUnits() && model.showCostUnit() ) {
            if( costUnitExpanded ) {
                ViewComponent c = createViewComponent( (byte) 2, "Button_CostUnitCollapse", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "reduce_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( application.getCaption( "Document", "CostUnit" ) + " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Collapse Cost unit Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:CostUnitCollapse" );
            } else {
                ViewComponent c = createViewComponent( (byte) 2, "Button_CostUnitExpand", column, y, 1, 1 );
                ((LabelComponent) c).setImage( "expand_b1_lightgray_22.gif" );
                ((LabelComponent) c).setCaption( " " );
                c.setBackgroundColor( Color.white );
                ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Expand Cost unit Column" ) );
                ((ButtonComponent) c).setOnAction( "actionEvent:CostUnitExpand" );

            }
            column++;
        }

        // With showInternalNoteFirst the internal note header comes directly after the link
        // columns and the note header follows it. Otherwise the order is reversed by the check two
        // steps below.
        if( showInternalNoteFirst && showInternalNoteField ) {
            addLabel( column++, y, 1, 1, application.getCaption( "InternalNote" ) + " ", white, null );
        }

        // The note header is placed here unless it was already placed after JobShort. With
        // showInternalNoteFirst set, it appears here even when showNoteFirst is also set.
        if( !showNoteFirst || (showNoteFirst && showInternalNoteFirst) ) {
            addLabel( column++, y, 1, 1, application.getCaption( "Note" ) + " ", white, null );
        }

        if( !showInternalNoteFirst && showInternalNoteField ) {
            addLabel( column++, y, 1, 1, application.getCaption( "InternalNote" ) + " ", white, null );
        }

        // The header takes one row, so the first day's title row is row 1.
        y++;

        // Each day takes at least four rows (title, sum, more/fewer bar and spacer), plus one per
        // shown entry and one per new row.
        for( int day = 0; day < model.getDayCount(); day++ ) {

            x = 0;

            DateTime date = model.getDate( day );
            String dayNote = "";
            // On holidays, the first matching Holyday document for the employee's Filiale adds its
            // description to the date. A document matches when it starts on the date and its end
            // equals the date or the (byte) 4 Value, or when its range contains the date.
            if( model.getCalendar().isHoliday( date ) != 0 ) {
                Query q = new Query();
                q.setAccessControl( false );
                q.setDocumentType( "Holyday" );
                q.add(
                        Query.or(
                        Query.and(
                        Query.exp( "DateBegin", "=", new Value( date ) ),
                        Query.or(
                        Query.exp( "DateEnd", "=", new Value( date ) ),
                        Query.exp( "DateEnd", "=", new Value( (byte) 4 ) ) ) ),
                        Query.and(
                        Query.exp( "DateBegin", "<=", new Value( date ) ),
                        Query.exp( "DateEnd", ">=", new Value( date ) ) ) ) );
                // Only holidays whose Filiale matches the employee's Filiale value are considered.
                // The employee value is passed into the query unchanged.
                q.add( Query.exp( "Filiale", "=", model.getEmployee().getValue( "Filiale" ) ) );

                CollectionDocument holidays = application.perform( q );

                // When several documents match, only the first one returned is used, and its
                // Description follows " - " in the title.
                if( holidays.getDocumentCount() > 0 ) {
                    dayNote = " - " + holidays.getDocument( 0 ).stringValue( "Description" );
                }

            }

            // Ordinary days use Shaded2, the Active Day tooltip, the red image and the CurrentDay_
            // action with the day number. For the current day, all four are replaced below.
            Value bgColor = shaded2;

            String toolTip = application.getCaption( "TimeTracker", "Active Day" );
            String selectCommand = "actionEvent:CurrentDay_" + day;
            String button = "perform_b1_red_22.gif";
            // The current day is highlighted. Its button sends Button_Select_, while the other
            // days send CurrentDay_.
            if( day == model.getCurrentDay() ) {
                toolTip = application.getCaption( "TimeTracker", "Set" ) + " " + date.getDateString() + " " +
                        application.getCaption( "TimeTracker", "as active Day" );
                bgColor = selected;
                selectCommand = "actionEvent:Button_Select_" + day;
                button = "perform_b1_green_22.gif";
            }

            // The day buttons sit in a nested table named DayButtonTable followed by the day
            // number, with component spacing 3, in the first columns of the title row.
            ViewComponent c = addTable(
                    "DayButtonTable" + day,
                    new Geometry( 2, 1, 0, y ),
                    null );
            ((TableComponent) c).setComponentSpacing( 3 );
            c.setOpaque( false );
            c.setBackgroundColor( bgColor );

            // The select button takes cell 0,0 of that table, and the optional copy button takes
            // cell 1,0.
            addButton( new Geometry( 0, 0, 0, 0 ), "", button, toolTip, selectCommand, "DayButtonTable" + day ).
                    setBackgroundColor( bgColor );
            column = 1;
            // The copy button appears only when more than one day is shown and the config allows
            // it.
            if( model.getDayCount() > 1 && model.getConfig().getShowCopyButton() ) {
                addButton( new Geometry( 0, 0, 1, 0 ), "", "copy_b1_lightgray_22.gif",
                        application.getCaption( "TimeTracker", "Copy Day" ),
                        "actionEvent:CopyDay_" + day, "DayButtonTable" + day ).
                        setBackgroundColor( bgColor );
            }

            // cols and cols2 are also used together as the width of the more/fewer bar and the
            // spacer at the end of the day.
            int cols = 4;
            // cols adds 2 for each two-cell column and 1 for each single-cell column, starting at
            // 4. Example: showDays and NormalizeTimes with nothing else give 4 + 2 + 2 = 8.
            if( showDays ) {
                cols += 2;
            }
            if( model.showAssessableTimeField() ) {
                cols += 2;
            }
            if( model.getConfig().getNormalizeTimes() ) {
                cols += 2;
            }
            if( model.getConfig().getCustomerwiseTimeEntries() && model.showCustomer() ) {
                cols += 2;
            }
            if( model.getConfig().getOccupations() && model.showOccupation() ) {
                cols += 1;
            }
            if( model.getConfig().getLocationOnTimeEntries() && model.showLocation() ) {
                cols += 1;
            }
            if( model.getConfig().getExtraContract() && model.showContract() ) {
                cols += 2;
            }
            if( model.getConfig().getCostUnits() && model.showCostUnit() ) {
                cols += 2;
            }
            if( showInternalNoteField ) {
                cols += 1;
            }
            // The title label spans cols cells and shows the weekday, the date string and any
            // holiday note.
            addLabel( column, y, cols, 1, getWeekDay( date ) + ", " + date.getDateString() + dayNote, bgColor, null );
            column += cols;

            // cols2 is the width of the blank part at the right end of the title row.
            int cols2 = 4;

            // The per diem selector appears only on the current day. Its label and field take
            // cells of the title row, so cols2 is reduced to leave room for them.
            if( usePerDiems && day == model.getCurrentDay() ) {
                // With the customer column shown, the per diem label takes one cell. Otherwise it
                // spans two cells, and column skips one more.
                if( model.getConfig().getCustomerwiseTimeEntries() && model.showCustomer() ) {
                    addLabel( column++, y, 1, 1,
                            application.getCaption( "TimeTracker", "PerDiem:" ), bgColor, null );
                } else {
                    addLabel( column++, y, 2, 1,
                            application.getCaption( "TimeTracker", "PerDiem:" ), bgColor, null );
                    column++;
                }

                // PerDiem_ plus the day number holds the job link from model.getPerDiemJob. An
                // existing field is overwritten, so the current model value is always shown after
                // a redraw.
                fieldName = "PerDiem_" + day;
                if( document.hasValue( fieldName ) ) {
                    document.setValue( fieldName, model.getPerDiemJob( day ) );
                } else {
                    document.addValue( fieldName, new Value( model.getPerDiemJob( day ) ), false );
                }
                // A fixed per diem stays visible but cannot be changed.
                if( model.isPerDiemFixed( day ) ) {
                    document.setProperty( fieldName, "Enabled", new Value( false ) );
                }
                document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                document.setProperty( fieldName, "ShowRemove", new Value( false ) );

                // The choices come from the JobsForEmployee collection that createSelections fills
                // when usePerDiems is set.
                document.setProperty( fieldName, "Collection", new Value( "JobsForEmployee" ) );

                // cols2 goes from 4 to 1, or to 2 with the occupation column shown. Example:
                // without occupations, the blank part after the per diem field spans 1 cell.
                cols2 -= 3;
                if( model.getConfig().getOccupations() && model.showOccupation() ) {
                    cols2++;
                }
                ViewComponent c2 = createViewComponent( (byte) 3, fieldName, column++, y, 1, 1 );
                c2.setBackgroundColor( bgColor );

            }
            // The blank label keeps the title row coloured across its full width.
            addLabel( column, y, cols2, 1, "", bgColor, null );
            y++;

            double totalTimeDay = 0;

            // The day total used for Pd counts all jobs, and also presence other than PRESENT when
            // timeSumEqualsDay is set. It is summed before the rows are drawn because each row's
            // Pd share needs it.
            int count = model.periodCount( day, 0, true, true );
            // storeFieldValues calls periodCount and getPeriod with the same arguments (0, true,
            // true). The two lists must match position by position, or the keys stop linking
            // fields to periods.
            List<DependentTimePeriod> entries = new ArrayList<DependentTimePeriod>( count );
            for( int i = 0; i < count; i++ ) {
                DependentTimePeriod dep = model.getPeriod( day, i, 0, true, true );
                entries.add( dep );
                if( dep.getType() == TTType.JOB ||
                        (timeSumEqualsDay && dep.getType() == TTType.PRESENCE &&
                        !dep.getName().equals( WorkingTimeType.PRESENT.toString() )) ) {
                    totalTimeDay += dep.getHours();
                }
            }

            for( int i = 0; i < entries.size(); i++ ) {

                x = 0;

                // The row's own period gives the key, the start and end fields, the type and the
                // name shown in the What field.
                DependentTimePeriod dependentTimePeriod = entries.get( i );

                // Scheduled working time types get no row but keep their position i. This keeps
                // keys and Delete_ numbers in step with storeFieldValues, which walks the same
                // list. Names that are not working time types throw ClassNotFoundException and are
                // shown.
                if( dependentTimePeriod.getType() == TTType.PRESENCE ) {
                    WorkingTimeType wtType = null;
                    try {
                        wtType = WorkingTimeType.forName( dependentTimePeriod.getName() );
                        if( wtType.isScheduled() ) {
                            continue;
                        }
                    } catch( ClassNotFoundException ex ) {
                        // not a known working time type
                    }
                }

                // wholePeriod, not the row's own period, gives colours, the shown duration,
                // assessable and normalized time and the Pd share. storeFieldValues maps rows with
                // a non-zero time mode to the same whole period.
                DependentTimePeriod wholePeriod = model.getWholePeriod( day, dependentTimePeriod );

                // isModifyAble and isDeleteAble return 0 when the action is allowed.
                boolean modifyAble = model.isModifyAble( dependentTimePeriod ) == 0;
                boolean deleteAble = model.isDeleteAble( dependentTimePeriod ) == 0;
                // True for every non-job row, presence and custom alike. It selects the first
                // branch of the Pd calculation below.
                boolean workingTime = dependentTimePeriod.getType() != TTType.JOB;
                boolean excludedPresenceDeleteable = config.getExcludedPresenceDeleteable();
                // Presence types listed in ExcludePresenceFromTracking cannot be deleted here
                // unless ExcludedPresenceDeleteable is set.
                if( workingTime && !excludedPresenceDeleteable ) {
                    Collection excluded = config.getExcludePresenceFromTracking();
                    // The excluded collection holds Values, so the name is wrapped in a Value
                    // before contains is called.
                    if( excluded.contains( new Value( dependentTimePeriod.getName() ) ) ) {
                        deleteAble = false;
                    }
                }

                column = x;
                // For hours-only entries the key includes the position i. For others it uses start
                // and end times, so a timed row keeps its key when earlier rows are removed.
                key = createKey( dependentTimePeriod, i );

                TimePeriod period = new TimePeriod( dependentTimePeriod.getStart(), dependentTimePeriod.getEnd() );
                String timeFrom = period.toString();
                // The period text is split at its first "-". The part before it is the from time,
                // the part after it the to time.
                String timeTo = timeFrom.substring( timeFrom.indexOf( "-" ) + 1 );
                timeFrom = timeFrom.substring( 0, timeFrom.indexOf( "-" ) );

                // The duration shown comes from the whole period, not from this row's own period.
                String timeString = wholePeriod.getDuration().hoursString();

                // Rows with time mode 1 never get a delete button, a start field, link columns or
                // note fields. They show an empty cell instead.
                if( isFieldUserEnabled( "Delete" ) && deleteAble && dependentTimePeriod.getTimeMode() != 1 ) {
                    // The button name and its Delete_ action use the position i, not the key.
                    // storeFieldValues compares that number with the row's position in its own
                    // list.
                    c = createViewComponent( (byte) 2, "Button_Delete_" + day + "_" + i, column, y, 1, 1 );
                    // Every cell of an entry row is coloured the same way. It is transparent by
                    // default, turns opaque with the whole period's background when one is set,
                    // and takes its foreground colour when set.
                    c.setOpaque( false );
                    ((LabelComponent) c).setToolTip( application.getCaption( "TimeTracker", "Delete entry" ) );
                    if( wholePeriod.getBGColor() != null ) {
                        c.setOpaque( true );
                        c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                    }
                    if( wholePeriod.getColor() != null ) {
                        c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                    }
                    ((LabelComponent) c).setImage( "remove_b1_lightgray_22.gif" );
                    ((ButtonComponent) c).setOnAction( "actionEvent:Delete_" + day + "_" + i );
                } else {
                    // Without delete permission the cell is still filled, with an empty label, so
                    // later cells keep their columns.
                    addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                }
                column++;

                // Hours-only entries and time mode 1 rows get no Field_Start value in this draw,
                // so storeFieldValues reads no start for them.
                if( !dependentTimePeriod.isHoursOnly() && dependentTimePeriod.getTimeMode() != 1 ) {
                    fieldName = "Field_Start_" + day + "_" + key;
                    if( document.hasValue( fieldName ) ) {
                        document.setValue( fieldName, timeFrom );
                    } else {
                        document.addValue( fieldName, new Value( timeFrom ), false );
                    }
                    // Without the Time right or modify permission, the start is shown as a label.
                    // Its value is still in the document and is read back on save.
                    if( isFieldUserEnabled( "Time" ) && modifyAble ) {
                        c = createViewComponent( (byte) 3, fieldName, column, y, 1, 1 );
                        ((FieldComponent) c).setTextColumns( 5 );
                        c.setOpaque( false );
                        if( wholePeriod.getBGColor() != null ) {
                            c.setOpaque( true );
                            c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                        }
                        if( wholePeriod.getColor() != null ) {
                            c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                        }
                    } else {
                        addLabel( column, y, 1, 1, timeFrom, wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                }
                // column moves on even when no start cell was drawn, keeping the To column in
                // place.
                column++;

                // The " - " and " = " separators appear only on time mode 0 rows that are not
                // hours-only.
                if( dependentTimePeriod.isHoursOnly() || dependentTimePeriod.getTimeMode() != 0 ) {
                    addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                } else {
                    addLabel( column, y, 1, 1, " - ", wholePeriod.getBGColor(), wholePeriod.getColor() );
                }
                column++;

                // Rows with time mode 2 show no end, no duration and no unit.
                if( dependentTimePeriod.isHoursOnly() || dependentTimePeriod.getTimeMode() == 2 ) {
                    addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                } else {
                    // The end field is written like the start field. storeFieldValues compares it
                    // with the stored end to decide whether the end was edited.
                    fieldName = "Field_End_" + day + "_" + key;
                    if( document.hasValue( fieldName ) ) {
                        document.setValue( fieldName, timeTo );
                    } else {
                        document.addValue( fieldName, new Value( timeTo ), false );
                    }
                    if( isFieldUserEnabled( "Time" ) && modifyAble ) {
                        c = createViewComponent( (byte) 3, fieldName, column, y, 1, 1 );
                        ((FieldComponent) c).setTextColumns( 5 );
                        c.setOpaque( false );
                        if( wholePeriod.getBGColor() != null ) {
                            c.setOpaque( true );
                            c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                        }
                        if( wholePeriod.getColor() != null ) {
                            c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                        }
                    } else {
                        addLabel( column, y, 1, 1, timeTo, wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                }
                column++;

                if( dependentTimePeriod.isHoursOnly() || dependentTimePeriod.getTimeMode() != 0 ) {
                    addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                } else {
                    addLabel( column, y, 1, 1, " = ", wholePeriod.getBGColor(), wholePeriod.getColor() );
                }
                column++;

                if( dependentTimePeriod.getTimeMode() != 2 ) {
                    fieldName = "Field_Time_" + day + "_" + key;
                    // Mode 0 shows the hours as text, editable when allowed. Mode 1 shows "1/2",
                    // and any other mode shows "1", with the day unit after it.
                    if( dependentTimePeriod.getMode() == 0 ) {
                        // The text comes from the whole period's duration as an hours string.
                        // storeFieldValues compares it with oldPeriod's hours string to detect a
                        // typed duration.
                        if( document.hasValue( fieldName ) ) {
                            document.setValue( fieldName, timeString );
                        } else {
                            document.addValue( fieldName, new Value( timeString ), false );
                        }
                        if( isFieldUserEnabled( "Time" ) && modifyAble ) {
                            c = createViewComponent( (byte) 3, fieldName, column, y, 1, 1 );
                            c.setOpaque( false );
                            if( wholePeriod.getBGColor() != null ) {
                                c.setOpaque( true );
                                c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                            }
                            if( wholePeriod.getColor() != null ) {
                                c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                            }
                            ((FieldComponent) c).setTextColumns( 5 );
                        } else {
                            addLabel( column, y, 1, 1, timeString, wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    } else if( dependentTimePeriod.getMode() == 1 ) {
                        addLabel( column, y, 1, 1, "1/2", wholePeriod.getBGColor(), wholePeriod.getColor() );
                    } else {
                        addLabel( column, y, 1, 1, "1", wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                } else {
                    addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                }
                column++;

                // The unit cell shows the "h" caption for mode 0 and the "d" caption for other
                // modes, matching the "1/2" and "1" day values.
                if( dependentTimePeriod.getTimeMode() != 2 ) {
                    if( dependentTimePeriod.getMode() == 0 ) {
                        addLabel( column, y, 1, 1, " " + application.getCaption( "System", "h" ) + " ",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    } else {
                        addLabel( column, y, 1, 1, " " + application.getCaption( "System", "d" ) +
                                " ", wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                } else {
                    addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                }
                column++;

                // Assessable time exists only for job rows in mode 0 whose time mode is not 2. It
                // stays empty when no value is stored.
                if( dependentTimePeriod.getMode() == 0 && dependentTimePeriod.getTimeMode() != 2 &&
                        dependentTimePeriod.getType() == TTType.JOB ) {
                    String assessableTime = "";
                    Value assessableTimeValue = new Value( (byte) 2 );
                    assessableTimeValue = wholePeriod.getAssessableTime();
                    if( assessableTimeValue.isNull() ) {
                    }
                    if( assessableTimeValue.isNull() == false ) {
                        // The stored hours are turned into text through a TimePeriod, so they
                        // appear in the same hoursString form as the Time column.
                        TimePeriod temp = new TimePeriod();
                        temp.setTimeInHours( assessableTimeValue.doubleValue() );
                        assessableTime = temp.getDuration().hoursString();
                    }

                    // Like the other fields, the name ends in the row key, which storeFieldValues
                    // rebuilds with createKey to find this value.
                    fieldName = "Field_AssessableTime_" + day + "_" + key;
                    if( document.hasValue( fieldName ) ) {
                        document.setValue( fieldName, assessableTime );
                    } else {
                        document.addValue( fieldName,
                                new Value( assessableTime ), false );
                    }

                    // With the assessable column hidden, no cell is drawn, but the value is still
                    // in the document. storeFieldValues therefore still reads and checks it.
                    if( isFieldUserEnabled( "AssessableTime" ) && modifyAble ) {
                        if( model.showAssessableTimeField() ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName,
                                    column,
                                    y, 1, 1 );
                            c.setOpaque( false );
                            if( wholePeriod.getBGColor() != null ) {
                                c.setOpaque( true );
                                c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                            }
                            if( wholePeriod.getColor() != null ) {
                                c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                            }
                            ((FieldComponent) c).setTextColumns( 5 );
                        }
                    } else {
                        if( model.showAssessableTimeField() ) {
                            addLabel( column, y, 1, 1, assessableTime,
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    }
                } else {
                    if( model.showAssessableTimeField() ) {
                        addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                }
                // The assessable column pair always takes two cells when shown, so rows without
                // the field still line up.
                if( model.showAssessableTimeField() ) {
                    column++;
                    if( dependentTimePeriod.getTimeMode() != 2 &&
                            dependentTimePeriod.getType() == TTType.JOB ) {
                        addLabel( column, y, 1, 1, " " + application.getCaption( "System", "h" ) + " ",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    } else {
                        addLabel( column, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                    column++;
                }

                // Job rows in mode 0 outside time mode 2 get a normalized value and unit. Every
                // other row gets two empty cells, so both branches take two columns.
                if( model.getConfig().getNormalizeTimes() ) {
                    if( dependentTimePeriod.getMode() == 0 && dependentTimePeriod.getTimeMode() != 2 &&
                            dependentTimePeriod.getType() == TTType.JOB ) {
                        Value normalizedTimeValue = wholePeriod.getNormalizedTime();
                        String normalizedTime = "";
                        // A missing normalized time defaults to the period's hours, so job rows
                        // never start with an empty field.
                        if( normalizedTimeValue.isNull() ) {
                            normalizedTimeValue = new Value( wholePeriod.getHours() );
                        }
                        if( normalizedTimeValue.isNull() == false ) {
                            TimePeriod temp = new TimePeriod();
                            temp.setTimeInHours( normalizedTimeValue.doubleValue() );
                            normalizedTime = temp.getDuration().hoursString();
                        }
                        fieldName = "Field_NormalizedTime_" + day + "_" + key;

                        document.addValue( fieldName,
                                new Value( normalizedTime ), false );
                        // Here column is advanced inside the create calls, so each branch moves on
                        // two cells together with the unit label.
                        if( isFieldUserEnabled( "NormalizedTime" ) && modifyAble ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName,
                                    column++,
                                    y, 1, 1 );
                            c.setOpaque( false );
                            if( wholePeriod.getBGColor() != null ) {
                                c.setOpaque( true );
                                c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                            }
                            if( wholePeriod.getColor() != null ) {
                                c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                            }
                            ((FieldComponent) c).setTextColumns( 5 );
                        } else {
                            addLabel( column++, y, 1, 1, normalizedTime, wholePeriod.getBGColor(),
                                    wholePeriod.getColor() );
                        }
                        addLabel( column++, y, 1, 1, " " + application.getCaption( "System", "h" ) + " ",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    } else {
                        addLabel( column++, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                        addLabel( column++, y, 1, 1, "", wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                }

                if( showDays ) {
                    if( workingTime &&
                            dependentTimePeriod.getMode() == 0 ) {
                        // Pd values are named with the position i rather than the key, and
                        // storeFieldValues does not read them. They only hold what the label
                        // shows.
                        fieldName = "Field_TimePd_" + day + "_" + i;
                        double durationPd = wholePeriod.getHours();
                        // With timeSumEqualsDay set, non-job mode 0 rows leave both Pd cells
                        // empty. Otherwise Pd is hours divided by the working hours of a day,
                        // rounded to 2 decimals, so 4 h of 8 gives 0.5. It is -1 when the working
                        // hours are 0.
                        if( !timeSumEqualsDay ) {
                            if( model.getWorkingHoursDay() != 0 ) {
                                durationPd = durationPd / model.getWorkingHoursDay();
                            } else {
                                durationPd = -1;
                            }
                            durationPd = Value.round( durationPd, 2 );
                            if( document.hasValue( fieldName ) ) {
                                document.setValue( fieldName, durationPd );
                            } else {
                                document.addValue( fieldName, new Value( durationPd ), false );
                            }
                            addLabel( column, y, 1, 1,
                                    " " + new Value( durationPd ).stringValue() + " ",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                            column++;
                            addLabel( column, y, 1, 1,
                                    " " + application.getCaption( "System", "Pd" ) + " ",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        } else {
                            column++;
                        }
                        column++;
                    } else {
                        // PRESENT rows leave the Pd cells empty. With timeSumEqualsDay, other rows
                        // are divided by the day total, so 6 h of an 8 h total gives 0.75. A total
                        // of 0 gives 1.
                        if( dependentTimePeriod.getType() == TTType.PRESENCE &&
                                dependentTimePeriod.getName().equals( WorkingTimeType.PRESENT.toString() ) ) {
                            column += 2;
                        } else {
                            fieldName = "Field_TimePd_" + day + "_" + i;
                            double durationPd = wholePeriod.getHours();
                            if( !timeSumEqualsDay ) {
                                if( model.getWorkingHoursDay() != 0 ) {
                                    durationPd = durationPd / model.getWorkingHoursDay();
                                } else {
                                    durationPd = -1;
                                }
                            } else {
                                if( totalTimeDay != 0 ) {
                                    durationPd = durationPd / totalTimeDay;
                                } else {
                                    durationPd = 1;
                                }
                            }
                            durationPd = Value.round( durationPd, 2 );
                            if( document.hasValue( fieldName ) ) {
                                document.setValue( fieldName, durationPd );
                            } else {
                                document.addValue( fieldName, new Value( durationPd ), false );
                            }
                            addLabel( column, y, 1, 1,
                                    " " + new Value( durationPd ).stringValue() + " ",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                            column++;
                            addLabel( column, y, 1, 1,
                                    " " + application.getCaption( "System", "Pd" ) + " ",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                            column++;
                        }
                    }
                }

                // The What field is created first and may be swapped for a label further down,
                // once its value is known.
                fieldName = "Field_What_" + day + "_" + key;
                c = createViewComponent(
                        (byte) 3,
                        fieldName,
                        column, y, 1, 1 );
                c.setWidth( "400" );
                // The What field is always set from the period, overwriting any earlier value, so
                // a redraw never keeps an old selection.
                if( !document.hasValue( fieldName ) ) {
                    document.addValue( fieldName,
                            new Value( "" ), false );
                }

                // The choices come from the day's JobsToDo_ collection for its date string, which
                // createSelections cleared and refilled just before drawing.
                document.setProperty( fieldName, "Collection", getSelectionName( day ) );
                document.setProperty( fieldName, "AutoTranslate", false );

                document.setValue( fieldName,
                        application.getCaption( "TimeTracker", dependentTimePeriod.getName() ) );
                // Hidden CUSTOM "Existence..." entries show "Hidden", and PRESENT shows the
                // ComeAndLeave caption that the selection list offers. Jobs replace this with
                // their caption, which getJobCaption also registers in jobIds for the way back.
                if( dependentTimePeriod.getType() == TTType.CUSTOM &&
                        dependentTimePeriod.getName().startsWith( "Existence" ) ) {
                    document.setValue( fieldName, application.getCaption( "TimeTracker", "Hidden" ) );
                } else if( dependentTimePeriod.getType() == TTType.PRESENCE &&
                        dependentTimePeriod.getName().equals( "Present" ) ) {
                    document.setValue( fieldName, application.getCaption( "TimeTracker", "ComeAndLeave" ) );
                }

                // If two jobs share a caption, the shown text is the suffixed "caption (id)" form,
                // which jobIds maps back to the right job on save.
                if( dependentTimePeriod.getType() == TTType.JOB ) {
                    document.setValue( fieldName,
                            getJobCaption( dependentTimePeriod.getName() ) );
                }

                c.setOpaque( false );
                if( wholePeriod.getBGColor() != null ) {
                    c.setOpaque( true );
                    c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                }
                if( wholePeriod.getColor() != null ) {
                    c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                }
                // Rows in mode 1 and mode 2, shown with the "1/2" and "1" day values, keep their
                // job fixed.
                boolean allowChangeOfJob = dependentTimePeriod.getMode() != 1 &&
                        dependentTimePeriod.getMode() != 2;
                // The value stays in the document when the field is swapped for a label, so
                // storeFieldValues still reads it.
                if( !isFieldUserEnabled( "Job" ) || !modifyAble || !allowChangeJobs || dependentTimePeriod.isOpen() ||
                        !allowChangeOfJob ) {
                    // job not changeable here: show it as plain text
                    remove( c );
                    addLabel( column, y, 1, 1,
                            document.stringValue( fieldName ),
                            wholePeriod.getBGColor(), wholePeriod.getColor() );
                }
                column++;

                // With showNoteFirst and without showInternalNoteFirst, the note cell comes
                // directly after the What cell, matching the header.
                if( showNoteFirst && !showInternalNoteFirst ) {
                    addNoteField( dependentTimePeriod, wholePeriod, day, key, modifyAble, column, y );
                    column++;
                }

                // A collapsed column or a row without the value still takes one empty cell,
                // keeping the row in line with the header.
                if( model.getConfig().getCustomerwiseTimeEntries() && model.showCustomer() ) {
                    if( customerExpanded ) {
                        // Only job rows outside time mode 1 have a customer value. All others get
                        // an empty cell in the same column.
                        if( dependentTimePeriod.getType() == TTType.JOB
                                && dependentTimePeriod.getTimeMode() != 1 ) {
                            // Written from getCustomer on every draw, so a redraw shows the stored
                            // customer, not an unsaved choice.
                            fieldName = "Field_Customer_" + day + "_" + key;
                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        dependentTimePeriod.getCustomer() );
                            } else {
                                document.addValue(
                                        fieldName,
                                        new Value( dependentTimePeriod.getCustomer() ),
                                        false );
                            }
                            document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                            document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                            document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                            // With the Customer right and modify permission, the field is editable
                            // and its lookup uses the CustomersWithProjects query. Otherwise the
                            // customer's display name is shown as text.
                            if( isFieldUserEnabled( "Customer" ) && modifyAble ) {
                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName,
                                        column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                ((FieldComponent) c).setQuery( "CustomersWithProjects" );
                                if( wholePeriod.getBGColor() != null ) {
                                    c.setOpaque( true );
                                    c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                                }
                                if( wholePeriod.getColor() != null ) {
                                    c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                                }
                            } else {
                                String customer = "";
                                // The name is read with access control off. On failure, the
                                // exception message appears in the cell and the exception is
                                // logged.
                                DocumentLink cLink = dependentTimePeriod.getCustomer();
                                if( cLink != null ) {
                                    cLink.setAccessControl( false );
                                    try {
                                        customer = application.getDocument( cLink ).getDisplayName( false );
                                    } catch( Exception ex ) {
                                        application.log( ex );
                                        customer = ex.getMessage();
                                    }
                                }
                                addLabel( column, y, 1, 1,
                                        customer,
                                        wholePeriod.getBGColor(), wholePeriod.getColor() );
                            }
                        } else {
                            addLabel( column, y, 1, 1,
                                    "",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    } else {
                        addLabel( column, y, 1, 1,
                                "",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                    column++;
                }

                if( model.getConfig().getOccupations() && model.showOccupation() ) {
                    if( occupationExpanded ) {
                        if( dependentTimePeriod.getType() == TTType.JOB
                                && dependentTimePeriod.getTimeMode() != 1 ) {

                            // The occupation value follows the customer pattern: written from the
                            // period every time, with goto, paste and remove controls hidden.
                            fieldName = "Field_Occupation_" + day + "_" + key;

                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        dependentTimePeriod.getOccupation() );
                            } else {
                                document.addValue(
                                        fieldName,
                                        new Value( dependentTimePeriod.getOccupation() ),
                                        false );
                            }
                            document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                            document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                            document.setProperty( fieldName, "ShowGoto", new Value( false ) );

                            // The lookup query is SubOccupations when allSubOccupations is set,
                            // and Occupations otherwise.
                            if( isFieldUserEnabled( "Occupation" ) && modifyAble ) {

                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName,
                                        column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                if( allSubOccupations ) {
                                    ((FieldComponent) c).setQuery( "SubOccupations" );
                                } else {
                                    ((FieldComponent) c).setQuery( "Occupations" );
                                }
                                if( wholePeriod.getBGColor() != null ) {
                                    c.setOpaque( true );
                                    c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                                }
                                if( wholePeriod.getColor() != null ) {
                                    c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                                }
                            } else {
                                // The read-only text is the occupation's display name, read with
                                // access control off. A read error puts the exception message in
                                // the cell.
                                String occupation = "";
                                DocumentLink oLink = dependentTimePeriod.getOccupation();
                                if( oLink != null ) {
                                    oLink.setAccessControl( false );
                                    try {
                                        occupation = application.getDocument( oLink ).getDisplayName( false );
                                    } catch( Exception ex ) {
                                        application.log( ex );
                                        occupation = ex.getMessage();
                                    }
                                }
                                addLabel( column, y, 1, 1,
                                        occupation,
                                        wholePeriod.getBGColor(), wholePeriod.getColor() );
                            }
                        } else {
                            addLabel( column, y, 1, 1,
                                    "",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    } else {
                        addLabel( column, y, 1, 1,
                                "",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                    column++;
                }

                if( model.getConfig().getLocationOnTimeEntries() && model.showLocation() ) {
                    if( locationExpanded ) {
                        if( dependentTimePeriod.getType() == TTType.JOB
                                && dependentTimePeriod.getTimeMode() != 1 ) {
                            fieldName = "Field_Location_" + day + "_" + key;
                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        dependentTimePeriod.getLocation() );
                            } else {
                                // The TimeTracker_Locations collection is attached only when the
                                // field is first added. A field that already exists keeps the
                                // property it got then.
                                document.addValue(
                                        fieldName,
                                        new Value( dependentTimePeriod.getLocation() ),
                                        false );
                                document.setProperty( fieldName, "Collection",
                                        new Value( "TimeTracker_Locations" ) );
                            }

                            if( isFieldUserEnabled( "Location" ) && modifyAble ) {
                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName,
                                        column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                if( wholePeriod.getBGColor() != null ) {
                                    c.setOpaque( true );
                                    c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                                }
                                if( wholePeriod.getColor() != null ) {
                                    c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                                }
                            } else {
                                // Location is a plain string, so the label needs no document read.
                                String location = dependentTimePeriod.getLocation();
                                addLabel( column, y, 1, 1,
                                        location,
                                        wholePeriod.getBGColor(), wholePeriod.getColor() );
                            }
                        } else {
                            addLabel( column, y, 1, 1,
                                    "",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    } else {
                        addLabel( column, y, 1, 1,
                                "",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                    column++;
                }

                if( model.getConfig().getExtraContract() && model.showContract() ) {
                    if( contractExpanded ) {
                        if( dependentTimePeriod.getType() == TTType.JOB
                                && dependentTimePeriod.getTimeMode() != 1 ) {
                            fieldName = "Field_Contract_" + day + "_" + key;
                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        dependentTimePeriod.getContract() );
                            } else {
                                document.addValue(
                                        fieldName,
                                        new Value( dependentTimePeriod.getContract() ),
                                        false );
                                // The Contracts query is set only when the field is first added,
                                // like the location collection.
                                document.setProperty( fieldName, "Query",
                                        new Value( "Contracts" ) );
                            }
                            document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                            document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                            document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                            if( isFieldUserEnabled( "Contract" ) && modifyAble ) {
                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName,
                                        column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                if( wholePeriod.getBGColor() != null ) {
                                    c.setOpaque( true );
                                    c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                                }
                                if( wholePeriod.getColor() != null ) {
                                    c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                                }
                            } else {
                                // The label text comes from application.getCaption for the link,
                                // not from a document read, so no access-control change is made
                                // here.
                                DocumentLink contractLink = dependentTimePeriod.getContract();
                                String contract = "";
                                if( contractLink != null ) {
                                    contract = application.getCaption( contractLink, false );
                                }
                                addLabel( column, y, 1, 1,
                                        contract,
                                        wholePeriod.getBGColor(), wholePeriod.getColor() );
                            }
                        } else {
                            addLabel( column, y, 1, 1,
                                    "",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    } else {
                        addLabel( column, y, 1, 1,
                                "",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                    column++;
                }

                if( model.getConfig().getCostUnits() && model.showCostUnit() ) {
                    if( costUnitExpanded ) {
                        if( dependentTimePeriod.getType() == TTType.JOB
                                && dependentTimePeriod.getTimeMode() != 1 ) {
                            fieldName = "Field_CostUnit_" + day + "_" + key;
                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        dependentTimePeriod.getCostUnit() );
                            } else {
                                document.addValue(
                                        fieldName,
                                        new Value( dependentTimePeriod.getCostUnit() ),
                                        false );

                                // The CostUnits query is likewise set only on the first add.
                                document.setProperty( fieldName, "Query",
                                        new Value( "CostUnits" ) );

                            }
                            document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                            document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                            document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                            if( isFieldUserEnabled( "CostUnit" ) && modifyAble ) {
                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName,
                                        column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                if( wholePeriod.getBGColor() != null ) {
                                    c.setOpaque( true );
                                    c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                                }
                                if( wholePeriod.getColor() != null ) {
                                    c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                                }
                            } else {
                                DocumentLink costUnitLink = dependentTimePeriod.getCostUnit();
                                String costUnit =
                                        "";
                                if( costUnitLink != null ) {
                                    costUnit = application.getCaption( costUnitLink, false );
                                }

                                addLabel( column, y, 1, 1,
                                        costUnit,
                                        wholePeriod.getBGColor(), wholePeriod.getColor() );
                            }
                        } else {
                            addLabel( column, y, 1, 1,
                                    "",
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    } else {
                        addLabel( column, y, 1, 1,
                                "",
                                wholePeriod.getBGColor(), wholePeriod.getColor() );
                    }
                    column++;
                }

                // With neither note flag set, the note follows the link columns and comes before
                // the internal note.
                if( !showNoteFirst && !showInternalNoteFirst ) {
                    addNoteField( dependentTimePeriod, wholePeriod, day, key, modifyAble, column, y );
                    column++;
                }

                if( dependentTimePeriod.getType() != TTType.CUSTOM &&
                        dependentTimePeriod.getTimeMode() != 1 ) {
                    if( showInternalNoteField ) {
                        fieldName = "Field_InternalNote_" + day + "_" + key;
                        if( document.hasValue( fieldName ) ) {
                            document.setValue( fieldName,
                                    dependentTimePeriod.getInternalNote() );
                        } else {
                            document.addValue(
                                    fieldName,
                                    new Value( dependentTimePeriod.getInternalNote() ),
                                    false );
                        }
                        // A configured collection name becomes the field's Collection property.
                        // Without one, no choice list is attached.
                        if( internalNoteCollection != null ) {
                            document.setProperty( fieldName,
                                    "Collection", new Value( internalNoteCollection ) );
                        }
                        if( isFieldUserEnabled( "InternalNote" ) && modifyAble ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName,
                                    column++, y, 1, 1 );
                            // The field is as wide as the format pattern, so "#####0" gives 6
                            // columns. It is 40 when no pattern is configured.
                            int columns = 0;
                            if( internalNoteFormatString != null ) {
                                columns = internalNoteFormatString.length();
                            }
                            if( columns <= 0 ) {
                                columns = 40;
                            }
                            ((FieldComponent) c).setTextColumns( columns );
                            c.setOpaque( false );
                            if( wholePeriod.getBGColor() != null ) {
                                c.setOpaque( true );
                                c.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                            }
                            if( wholePeriod.getColor() != null ) {
                                c.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                            }
                        } else {
                            addLabel( column++, y, 1, 1,
                                    dependentTimePeriod.getInternalNote(),
                                    wholePeriod.getBGColor(), wholePeriod.getColor() );
                        }
                    }

                } else {

                    addLabel( column++, y, 1, 1,
                            "",
                            wholePeriod.getBGColor(), wholePeriod.getColor() );

                }

                // With showInternalNoteFirst the note takes the last cell of the row, after the
                // internal note.
                if( showInternalNoteFirst ) {
                    addNoteField( dependentTimePeriod, wholePeriod, day, key, modifyAble, column, y );
                    column++;
                }

                y++;

            }

            column = x;
            // The sum row starts with a sum image in column 0, named Label_DaySum_ plus the day
            // number.
            c = createViewComponent(
                    (byte) 1,
                    "Label_DaySum_" + day, column, y, 1, 1 );
            ((LabelComponent) c).setImage( "sum_i1_22.gif" );
            c.setOpaque( false );
            column++;

            // The presence sum is shown when work time is tracked or any presence was recorded.
            // The project sum always follows 4 cells further on.
            double sumPresence = model.getDay( day ).getTotalPresenceTime();
            if( model.trackWorktime() || sumPresence > 0 ) {
                // The presence total is shown in green, formatted by StringUtils.formatDuration
                // with 0 and the CLASSIC style, followed by the "h" caption.
                String totalPresenceFormatted = StringUtils.formatDuration(
                        sumPresence, 0, DurationDisplayStyle.CLASSIC );
                addLabel( column, y, 1, 1,
                        totalPresenceFormatted +
                        " " + application.getCaption( "System", "h" ) + " ",
                        (Value) null, new Value( "#008800" ) );
            }
            // The presence sum sits in column 1 under From. Adding 4 gives column 5, the Time
            // column, where the project total is placed.
            column += 4;

            String totalProjectTimeFormatted = StringUtils.formatDuration(
                    model.getDay( day ).getTotalProjectTime(),
                    0, DurationDisplayStyle.CLASSIC );
            addLabel( column, y, 1, 1,
                    totalProjectTimeFormatted +
                    " " + application.getCaption( "System", "h" ) + " ",
                    (Value) null, null );
            // Starting at column 5, each shown assessable or normalized pair adds 2, and showDays
            // adds 2 more. With neither pair, the Pd total lands in column 7, the first Pd cell.
            if( model.showAssessableTimeField() ) {
                column += 2;
            }
            if( model.getConfig().getNormalizeTimes() ) {
                column += 2;
            }

            // The Pd sum is 1 under timeSumEqualsDay, the "infinite" caption when the working
            // hours of a day are 0, and otherwise the day total divided by those hours, rounded to
            // 2 decimals.
            if( showDays ) {
                column += 2;
                if( timeSumEqualsDay ) {
                    addLabel( column, y, 1, 1, " 1 ", (Value) null, null );
                } else {
                    if( model.getWorkingHoursDay() == 0 ) {
                        addLabel( column, y, 1, 1, " " + application.getCaption( "infinite" ) +
                                " ", (Value) null, null );
                    } else {
                        // In this branch timeSumEqualsDay is false, so totalTimeDay holds job
                        // hours only. Example: 10 hours with an 8-hour day gives 1.25.
                        double pd = totalTimeDay / model.getWorkingHoursDay();
                        pd = Value.round( pd, 2 );
                        addLabel(
                                column,
                                y, 1, 1, " " + pd + " ", (Value) null, null );
                    }
                }
                column++;
                addLabel( column, y, 1, 1, " " + application.getCaption( "System", "Pd" ) +
                        " ", (Value) null, null );
            }

            y++;

            // Empty rows offered are NEW_FIELD_COUNT minus the existing entries, with at least 1,
            // or 0 without the NewEntries right. With 6 and 4 entries there are 2 rows, and with 6
            // and 8 entries there is 1.
            int newFieldCount = NEW_FIELD_COUNT;

            // entries also holds scheduled presence periods that got no row, so they reduce the
            // number of new rows too.
            newFieldCount -= entries.size();

            if( newFieldCount < 1 ) {
                newFieldCount = 1;
            }
            // Without the NewEntries right, no new rows are drawn at all, not even the minimum of
            // one.
            if( !isFieldUserEnabled( "NewEntries" ) ) {
                newFieldCount = 0;
            }

            for( int i = 0; i < newFieldCount; i++ ) {

                x = 0;

                column = x;
                // Each new row starts with a " * " label named Label_ plus the day number, New_
                // and the row number.
                c = createViewComponent(
                        (byte) 1,
                        "Label_" + day + "_New_" + i, column, y, 1, 1 );
                ((LabelComponent) c).setCaption( " * " );
                c.setOpaque( false );
                column++;

                // New-row fields are added only when missing, so an existing value is not
                // overwritten here.
                fieldName = "Field_NewFrom_" + day + "_" + i;
                if( !document.hasValue( fieldName ) ) {
                    document.addValue( fieldName, new Value( (byte) '\0' ), false );
                }
                c = createViewComponent(
                        (byte) 3,
                        fieldName, column, y, 1, 1 );
                ((FieldComponent) c).setTextColumns( 5 );
                c.setOpaque( false );
                column++;

                // The separators are plain labels. New rows always show From, To and Time fields,
                // whatever the entry rows show.
                addLabel( column, y, 1, 1, " - ", (Value) null, null );
                column++;

                fieldName = "Field_NewTo_" + day + "_" + i;
                if( !document.hasValue( fieldName ) ) {
                    document.addValue( fieldName, new Value( (byte) '\0' ), false );
                }
                c = createViewComponent(
                        (byte) 3,
                        fieldName, column, y, 1, 1 );
                ((FieldComponent) c).setTextColumns( 5 );
                c.setOpaque( false );
                column++;

                addLabel( column, y, 1, 1, " = ", (Value) null, null );
                column++;

                fieldName = "Field_NewTime_" + day + "_" + i;

                if( !document.hasValue( fieldName ) ) {
                    document.addValue( fieldName, new Value( (byte) '\0' ), false );
                }

                c = createViewComponent(
                        (byte) 3,
                        fieldName, column, y, 1, 1 );
                ((FieldComponent) c).setTextColumns( 5 );
                c.setOpaque( false );
                column++;

                addLabel( column, y, 1, 1, " " + application.getCaption( "System", "h" ) +
                        " ", (Value) null, null );
                column++;

                // Skipped cells keep the new row in line with the entry rows.
                if( model.showAssessableTimeField() ) {
                    column++;
                    column++;
                }
                if( model.getConfig().getNormalizeTimes() ) {
                    column++;
                    column++;
                }

                if( showDays ) {
                    column++;
                    column++;
                }

                // The NewWhat field is what storeFieldValues uses to find new rows and decide
                // whether a row holds input.
                fieldName = "Field_NewWhat_" + day + "_" + i;

                // Collection and AutoTranslate are set only when the field is first created.
                if( !document.hasValue( fieldName ) ) {
                    document.addValue( fieldName, new Value( (byte) '\0' ), false );

                    document.setProperty( fieldName, "Collection",
                            Value.create( getSelectionName( day ) ) );
                    document.setProperty( fieldName, "AutoTranslate",
                            new Value( false ) );
                }

                c = createViewComponent(
                        (byte) 3,
                        fieldName, column, y, 1, 1 );
                // Same width as the What field of entry rows, so both columns line up.
                c.setWidth( "400" );
                c.setOpaque( false );
                column++;

                // New rows place their note cell with the same three conditions as entry rows.
                if( showNoteFirst && !showInternalNoteFirst ) {
                    addNewNoteField( day, i, column, y );
                    column++;
                }

                if( model.getConfig().getCustomerwiseTimeEntries() && model.showCustomer() ) {
                    if( customerExpanded ) {
                        fieldName = "Field_NewCustomer_" + day + "_" + i;
                        // The link fields of new rows are set back to a fresh Value on every
                        // redraw. From, To, Time and What keep their typed values.
                        if( document.hasValue( fieldName ) ) {
                            document.setValue(
                                    fieldName,
                                    new Value( (byte) 8 ) );
                        } else {
                            document.addValue(
                                    fieldName,
                                    new Value( (byte) 8 ),
                                    false );
                        }
                        document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                        document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                        document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                        // Without the Customer right no component is drawn, but the cell is still
                        // skipped and the reset value stays in the document for storeFieldValues.
                        if( isFieldUserEnabled( "Customer" ) ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName, column, y, 1, 1 );
                            ((FieldComponent) c).setTextColumns( 40 );
                            c.setOpaque( false );
                            ((FieldComponent) c).setQuery( "CustomersWithProjects" );
                        }
                    }
                    column++;
                }

                // The two branches differ only in their lookup query, SubOccupations or
                // Occupations. Both reset the value on every draw.
                if( model.getConfig().getOccupations() && model.showOccupation() ) {
                    if( allSubOccupations ) {
                        if( occupationExpanded ) {
                            fieldName = "Field_NewOccupation_" + day + "_" + i;
                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        new Value( (byte) 8 ) );
                            } else {
                                document.addValue(
                                        fieldName,
                                        new Value( (byte) 8 ),
                                        false );
                            }
                            document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                            document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                            document.setProperty( fieldName, "ShowGoto", new Value( false ) );

                            if( isFieldUserEnabled( "Occupation" ) ) {
                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName, column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                ((FieldComponent) c).setQuery( "SubOccupations" );
                            }
                        }
                    } else {
                        if( occupationExpanded ) {
                            fieldName = "Field_NewOccupation_" + day + "_" + i;
                            if( document.hasValue( fieldName ) ) {
                                document.setValue(
                                        fieldName,
                                        new Value( (byte) 8 ) );
                            } else {
                                document.addValue(
                                        fieldName,
                                        new Value( (byte) 8 ),
                                        false );
                            }
                            document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                            document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                            document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                            if( isFieldUserEnabled( "Occupation" ) ) {
                                c = createViewComponent(
                                        (byte) 3,
                                        fieldName,
                                        column, y, 1, 1 );
                                ((FieldComponent) c).setTextColumns( 40 );
                                c.setOpaque( false );
                                ((FieldComponent) c).setQuery( "Occupations" );
                            }
                        }
                    }
                    column++;
                }

                // Unlike entry rows, the new location field gets its Collection property on every
                // draw.
                if( model.getConfig().getLocationOnTimeEntries() && model.showLocation() ) {
                    if( locationExpanded ) {
                        fieldName = "Field_NewLocation_" + day + "_" + i;
                        if( document.hasValue( fieldName ) ) {
                            document.setValue(
                                    fieldName,
                                    new Value( (byte) 0 ) );
                        } else {
                            document.addValue(
                                    fieldName,
                                    new Value( (byte) 0 ),
                                    false );
                        }
                        document.setProperty( fieldName, "Collection",
                                new Value( "TimeTracker_Locations" ) );
                        if( isFieldUserEnabled( "Location" ) ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName,
                                    column, y, 1, 1 );
                            ((FieldComponent) c).setTextColumns( 40 );
                            c.setOpaque( false );
                        }
                    }
                    column++;
                }
                if( model.getConfig().getExtraContract() && model.showContract() ) {
                    if( contractExpanded ) {
                        fieldName = "Field_NewContract_" + day + "_" + i;
                        if( document.hasValue( fieldName ) ) {
                            document.setValue(
                                    fieldName,
                                    new Value( (byte) 8 ) );
                        } else {
                            document.addValue(
                                    fieldName,
                                    new Value( (byte) 8 ),
                                    false );
                        }
                        document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                        document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                        document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                        // New contract and cost unit fields also get their Query property on every
                        // draw.
                        document.setProperty( fieldName, "Query", new Value( "Contracts" ) );

                        if( isFieldUserEnabled( "Contract" ) ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName,
                                    column, y, 1, 1 );
                            ((FieldComponent) c).setTextColumns( 40 );
                            c.setOpaque( false );
                        }
                    }
                    column++;
                }

                if( model.getConfig().getCostUnits() && model.showCostUnit() ) {
                    if( costUnitExpanded ) {
                        fieldName = "Field_NewCostUnit_" + day + "_" + i;
                        if( document.hasValue( fieldName ) ) {
                            document.setValue(
                                    fieldName,
                                    new Value( (byte) 8 ) );
                        } else {
                            document.addValue(
                                    fieldName,
                                    new Value( (byte) 8 ),
                                    false );
                        }
                        document.setProperty( fieldName, "ShowPaste", new Value( false ) );
                        document.setProperty( fieldName, "ShowRemove", new Value( false ) );
                        document.setProperty( fieldName, "ShowGoto", new Value( false ) );
                        document.setProperty( fieldName, "Query", new Value( "CostUnits" ) );
                        if( isFieldUserEnabled( "CostUnit" ) ) {
                            c = createViewComponent(
                                    (byte) 3,
                                    fieldName,
                                    column, y, 1, 1 );
                            ((FieldComponent) c).setTextColumns( 40 );
                            c.setOpaque( false );
                        }
                    }
                    column++;
                }

                // The note comes after the link columns under the same condition as in entry rows.
                if( !showNoteFirst && !showInternalNoteFirst ) {
                    addNewNoteField( day, i, column, y );
                    column++;
                }

                if( showInternalNoteField ) {
                    fieldName = "Field_NewInternalNote_" + day + "_" + i;
                    // The field is created once with AutoTranslate off, so a typed internal note
                    // stays in the document.
                    if( !document.hasValue( fieldName ) ) {
                        document.addValue(
                                fieldName,
                                new Value( (byte) 0 ),
                                false );
                        document.setProperty( fieldName, "AutoTranslate",
                                new Value( false ) );
                    }
                    if( internalNoteCollection != null ) {
                        document.setProperty( fieldName,
                                "Collection", new Value( internalNoteCollection ) );
                    }

                    // New internal note fields are drawn without an InternalNote right check, and
                    // their width follows the same pattern length rule as entry rows.
                    c = createViewComponent(
                            (byte) 3,
                            fieldName, column, y, 1, 1 );
                    int columns = 0;
                    if( internalNoteFormatString != null ) {
                        columns = internalNoteFormatString.length();
                    }
                    if( columns <= 0 ) {
                        columns = 40;
                    }
                    ((FieldComponent) c).setTextColumns( columns );
                    c.setOpaque( false );
                    column++;
                }

                // The condition holds exactly when showInternalNoteFirst is set, matching the
                // note-last placement of entry rows.
                if( (!showNoteFirst && showInternalNoteFirst) ||
                        (showNoteFirst && showInternalNoteFirst) ) {
                    addNewNoteField( day, i, column, y );
                    column++;
                }

                y++;

            }

            // The bar spans the full day width, cols + cols2.
            c = addTable( "MoreOrLessTable" + day, new Geometry( cols + cols2, 1,
                    0, y ), null );
            ((TableComponent) c).setComponentSpacing( 3 );
            // The table holding the Fewer and More buttons stretches across the view's width with
            // the Shaded1 colour.
            c.setWidth( "100%" );
            c.setBackgroundColor( shaded1 );

            // The same two action strings are used on every day's bar. The day number is not part
            // of them.
            c = addButton( new Geometry( 1, 1, 0, 0 ), "",
                    "scroll_less_b1_lightgray_16.gif",
                    application.getCaption( "Tooltip", "Fewer" ),
                    "actionEvent:FewerNewRows",
                    "MoreOrLessTable" + day );

            c.setOpaque( false );

            c = addButton( new Geometry( 1, 1, 1, 0 ), "",
                    "scroll_more_b1_lightgray_16.gif",
                    application.getCaption( "Tooltip", "More" ),
                    "actionEvent:MoreNewRows",
                    "MoreOrLessTable" + day );

            c.setOpaque( false );

            // A space in the third cell takes up the remaining width, so the two buttons stay at
            // the left.
            c = addSpace( new Geometry( 1, 1, 2, 0 ), "MoreOrLessTable" + day );
            c.setWidth( "100%" );
            c.setOpaque( false );

            y++;

            // A transparent spacer row across the full day width separates this day from the next.
            c = addSpace( new Geometry( cols + cols2, 1, 0, y ), null );
            c.setOpaque( false );
            y++;

        }

        // redisplay is called after every component of every day has been added.
        redisplay();

    }

    /**
     * Passes the date to model.getProjectile().getWeekDay. The result starts each day's title row.
     */
    public String getWeekDay( DateTime date ) {

        return model.getProjectile().getWeekDay( date );

    }

    /**
     * Editing a field requires access level 3 or higher on the TTEditActionKey for that field.
     */
    protected boolean isFieldUserEnabled( String field ) {

        // Every per-field decision in install (Delete, Time, Job, the link columns, notes and
        // NewEntries) goes through this check. Below level 3 the value is still stored, but it is
        // shown as a label.
        return application.getAcl().get( new TTEditActionKey( field ),
                true ).getAccess() >= 3;
    }

    /**
     * Fills the collection named "SubOccupations_" plus the occupation's first key with all of its
     * descendants, depth first, sorted descriptively. The occupation itself is not added. Each
     * occupation is computed once until createSelections clears the cache.
     */
    protected void setOccupations( DocumentLink occupationLink ) {

        // The cache is keyed by DocumentLink, so equal links to one occupation are computed once.
        if( !occupationsCalculated.contains( occupationLink ) ) {

            // The collection name uses the link's first key only. Occupations sharing that key
            // share one collection.
            ValueList subOccupations =
                    application.getCollectionManager().getCollection(
                    "SubOccupations_" + occupationLink.getKey( 0 ) );
            // The shared collection is emptied first, so it never holds entries from an earlier
            // run.
            subOccupations.clear();

            occupationLink.setAccessControl( false );
            try {
                Document occupation = application.getDocument( occupationLink );
                // The direct children are walked through addSubOccupation, which adds each one
                // before its own children, so the list is depth first until the sort below.
                ValueList localSub = occupation.collectionValue(
                        "SubOccupations" );
                for( int i = 0; i < localSub.size(); i++ ) {
                    addSubOccupation( subOccupations,
                            localSub.get( i ).documentLinkValue() );
                }
            } catch( Exception ex ) {
                // Read errors are logged, and the list keeps whatever was gathered before the
                // failure.
                application.log( ex );
            }

            subOccupations.sort( descriptiveSorting );

            // The link is marked even after a read error, so a failed lookup is not repeated until
            // createSelections clears the cache.
            occupationsCalculated.add( occupationLink );
        }

    }

    /**
     * Adds the link, then all of its sub-occupations, recursively. Each document is read with
     * access control off, and errors are logged without stopping the walk.
     */
    private void addSubOccupation( ValueList subOccupations,
            DocumentLink occupationLink ) {

        // The link is added before its document is read, so an occupation whose document cannot be
        // read still appears, without its children.
        subOccupations.add( new Value( occupationLink ) );

        occupationLink.setAccessControl( false );
        try {
            Document occupation = application.getDocument( occupationLink );
            ValueList localSub = occupation.collectionValue( "SubOccupations" );
            for( int i = 0; i < localSub.size(); i++ ) {
                addSubOccupation( subOccupations,
                        localSub.get( i ).documentLinkValue() );
            }
        } catch( Exception ex ) {
            application.log( ex );
        }

    }

    /**
     * Reads every entry and new-entry field of every day back into the model. deleteDay and
     * deleteEntry name at most one row to delete. Use -1 for none, since day numbers start at 0.
     */
    protected void storeFieldValues( int deleteDay, int deleteEntry ) {

        removeLog();

        // A null check object means no customer plausibility check is configured. Every use below
        // tests for null first.
        CustomerPlausiCheck customerPlausi = TTUtils.getCustomerPlausiCheck(
                model.getConfig() );

        for( int day = 0; day < model.getDayCount(); day++ ) {

            // deleted counts row positions removed so far on this day. i - deleted is the current
            // row's position in the model after those removals. Example: after one time mode 0
            // removal, row 3 is looked up at position 2.
            int deleted = 0;

            // The row's date gives dayOfYear and year for every time parsed on this day, including
            // new rows.
            DateTime currentDate = model.getDate( day );
            // Typed times carry no date of their own. These two fields are copied from the row's
            // date onto every start and end parsed below.
            int dayOfYear = currentDate.get( Calendar.DAY_OF_YEAR );
            int year = currentDate.get( Calendar.YEAR );

            // The per diem is saved before the entries. A BaseException from the model is only
            // logged, and the remaining entries are still processed.
            if( usePerDiems && document.hasValue( "PerDiem_" + day ) ) {
                String fieldName = "PerDiem_" + day;
                // The per diem link is read from the document as it stands, and model.setPerDiem
                // decides what to do with it.
                DocumentLink job = document.documentLinkValue( fieldName );
                try {
                    model.setPerDiem( day, job );
                } catch( BaseException ex ) {
                    application.log( ex );
                }
            }

            // The list of periods and their model indices is built in full before anything is
            // changed. The save loop below then works on the state the view was drawn from, not on
            // a list that removals and adds are altering.
            List<DependentTimePeriod> oldPeriods = new ArrayList<DependentTimePeriod>();
            int periodCount = model.periodCount( day, 0, true, true );
            Map<Integer, Integer> indexesForPeriods = new HashMap<Integer, Integer>();
            for( int i = 0; i < periodCount; i++ ) {
                DependentTimePeriod period = model.getPeriod(
                        day, i, 0, true, true );
                oldPeriods.add( period );
                int index = -1;
                // A row with a non-zero time mode is mapped to its whole period, so edits land on
                // the stored period. Rows with time mode 1 get no index at all and are skipped by
                // the save loop.
                if( period.getTimeMode() != 0 ) {
                    DependentTimePeriod period2 = model.getWholePeriod( day, period );

                    if( period.getTimeMode() == 1 ) {
                        continue;
                    }
                    period = period2;
                    // A row whose whole period cannot be found keeps no entry in
                    // indexesForPeriods. The save loop then skips it, and its fields are never
                    // read.
                    if( period == null ) {
                        continue;
                    }
                    index = model.getPeriodIndex( day, period );
                } else {
                    index = model.getPeriodIndex( day, period );

                }
                // Positions skipped above have no entry. Others map i to the model index, which
                // may be -1 and is then skipped by the save loop.
                indexesForPeriods.put( new Integer( i ), new Integer( index ) );
            }

            // latestEndJobs holds the latest job end seen so far on this day. Jobs that are
            // entered with only a duration are placed directly after it.
            DateTime latestEndJobs = null;

            for( int i = 0; i < oldPeriods.size(); i++ ) {
                DependentTimePeriod oldPeriod = oldPeriods.get( i );
                // Built from the same period and position as in install, so it names the fields
                // drawn for this row.
                String key = createKey( oldPeriod, i );
                Integer storedIndex = indexesForPeriods.get(
                        new Integer( i ) );
                // Only rows with a stored index are handled. All field lookups below use the same
                // key that install built for this row from the same period and position.
                if( storedIndex == null || storedIndex == -1 ) {
                    continue;
                }
                int index = storedIndex.intValue();
                // The requested row number is compared with i, the row's position in the list the
                // view was drawn from, whatever rows were already removed in this pass (a cleared
                // job field, a period that could not be built).
                if( deleteDay == day && deleteEntry == i ) {
                    // Deletion permission is checked on the period at the stored index, fetched
                    // with -2. A requested row that may not be deleted is left alone and is not
                    // saved either.
                    if( model.isDeleteAble(
                            model.getPeriod( day, index, -2, true, true ) ) ==
                            0 ) {
                        // Removing an entry whose row has a non-zero time mode counts as two rows,
                        // and a time mode 0 row counts as one. The amount goes into deleted and
                        // changes every later row-number comparison in this day.
                        int deleteAmount = 2;
                        if( model.getPeriod( day, i - deleted,
                                0, true, true ).getTimeMode() == 0 ) {
                            deleteAmount = 1;
                        }
                        model.removePeriod( day, index );
                        deleted += deleteAmount;
                        // Both markers are reset after the first successful delete. At most one
                        // requested deletion happens per call.
                        deleteDay = -1;
                        deleteEntry = -1;
                    }
                } else {

                    // Returning ends the whole save: later rows and days and all new rows are not
                    // processed.
                    if( oldPeriod == null ) {
                        showError( "Error", "Unable to get TimeTrackerEntry" );
                        return;
                    }

                    // read the entered values
                    if( model.isModifyAble( oldPeriod ) == 0 ) {

                        // localChange decides whether anything is written for this row. endChange
                        // and timeChange only decide how start, end and duration are combined.
                        boolean localChange = false;
                        boolean endChange = false;
                        boolean timeChange = false;

                        String what = null;
                        // A row whose What value is missing from the document is neither saved nor
                        // removed.
                        if( document.hasValue( "Field_What_" + day + "_" + key ) ) {
                            what = document.getValue( "Field_What_" + day + "_" + key ).stringValue();

                            // what has been entered?
                            String whatEnglish = null;

                            // A cleared job field removes the entry instead of saving it. The same
                            // row arithmetic as an explicit delete is applied.
                            if( what == null ) {
                                int deleteAmount = 2;
                                // If the lookup throws, deleteAmount stays 2.
                                try {
                                    if( model.getPeriod( day,
                                            i - deleted, 0, true,
                                            true ).getTimeMode() == 0 ) {
                                        deleteAmount = 1;
                                    }
                                } catch( Exception ex ) {
                                }
                                model.removePeriod( day, index );
                                deleted += deleteAmount;
                                continue;

                            }

                            // Job captions are used as typed. Any other text is mapped back to its
                            // internal name through the TimeTracker captions, and whatEnglish
                            // stays null for jobs.
                            if( !isJob( what ) ) {
                                whatEnglish = model.getApplication().getCaptionBack(
                                        "TimeTracker", what );
                            }

                            // type is what the model reports for the internal name. For jobs,
                            // whatEnglish is null here and type is replaced below.
                            TTType type = model.getModel().getType( whatEnglish );

                            String name = whatEnglish;
                            // No internal name means a job, and its id comes from jobIds. Text
                            // that is neither a known job caption nor a known caption is kept as a
                            // presence, with the raw text as its name.
                            if( whatEnglish == null ) {
                                type = TTType.JOB;
                                // The typed caption is turned back into a job id through jobIds,
                                // which install filled for the same captions.
                                name = jobIds.get( what );

                                if( name == null ) {
                                    type = TTType.PRESENCE;
                                    name = what;
                                }
                            } else {
                                // The three come and leave choices are all stored as the PRESENT
                                // working time type.
                                if( whatEnglish.equals( "ComeAndLeave" ) || whatEnglish.equals(
                                        "Come" ) || whatEnglish.equals( "Leave" ) ) {
                                    type = TTType.PRESENCE;
                                    name = WorkingTimeType.PRESENT.toString();
                                }
                            }

                            // A null type or name ends in the removal branch at the end of this
                            // block, so the stored entry is deleted.
                            if( type != null && name != null ) {
                                // A different type or name sets localChange, and further down the
                                // stored period is removed and added again instead of updated.
                                if( type != oldPeriod.getType() ||
                                        !name.equals( oldPeriod.getName() ) ) {
                                    localChange = true;
                                }

                                Value value = null;

                                if( document.hasValue( "Field_Start_" + day + "_" + key ) ) {
                                    value = document.getValue( "Field_Start_" + day + "_" + key );
                                }

                                String start = null;
                                if( value != null ) {
                                    start = value.stringValue();
                                }

                                String end = null;
                                if( document.hasValue( "Field_End_" + day + "_" + key ) ) {
                                    end = document.getValue( "Field_End_" + day + "_" + key ).
                                            stringValue();
                                    // The stored end and the typed end are both wrapped as type 6
                                    // Values and compared as Values, not as raw strings. A real
                                    // change also sets endChange, which lets start and end win
                                    // over a typed duration.
                                    if( end != null || oldPeriod.getEnd() != null ) {
                                        if( !new Value( oldPeriod.getEnd(),
                                                (byte) 6 ).equals( new Value( end,
                                                (byte) 6 ) ) ) {
                                            localChange = true;
                                            endChange = true;
                                        }
                                    }
                                }

                                String time = null;
                                if( document.hasValue( "Field_Time_" + day + "_" + key ) ) {
                                    time = document.getValue( "Field_Time_" + day + "_" + key ).
                                            stringValue();
                                    // A duration text that differs from the stored one sets
                                    // timeChange. Unless the end was also edited, the period is
                                    // then built from the start and the typed duration.
                                    if( !oldPeriod.getDuration().hoursString().equals(
                                            time ) ) {
                                        localChange = true;
                                        timeChange = true;
                                    }
                                }

                                String note = null;
                                if( document.hasValue( "Field_Note_" + day + "_" + key ) ) {
                                    note = document.getValue( "Field_Note_" + day + "_" + key ).stringValue();
                                    // A note counts as changed when exactly one side is null or
                                    // the two texts differ.
                                    if( note != null || oldPeriod.getNote() != null ) {
                                        if( note == null ) {
                                            if( oldPeriod.getNote() != null ) {
                                                localChange = true;
                                            }
                                        } else {
                                            if( !note.equals( oldPeriod.getNote() ) ) {
                                                localChange = true;
                                            }
                                        }
                                    }
                                }

                                String internalNote = null;
                                if( document.hasValue( "Field_InternalNote_" + day + "_" + key ) ) {
                                    internalNote = document.getValue( "Field_InternalNote_" + day + "_" + key ).stringValue();
                                    // When empty internal notes are not allowed, an emptied field
                                    // falls back to the stored note and an error is shown. The
                                    // entry itself is still processed.
                                    if( getInternalNoteNull() == false &&
                                            (internalNote == null ||
                                            internalNote.trim().length() == 0) ) {
                                        internalNote = oldPeriod.getInternalNote();
                                        showError(
                                                application.getCaption( "Error",
                                                "Field may not be null:" ) + " " + application.getCaption(
                                                "Document", "InternalNote" ) );
                                    }

                                    boolean changedInternalNote = !StringUtils.equal(
                                            internalNote,
                                            oldPeriod.getInternalNote(),
                                            true, false, false );

                                    if( changedInternalNote ) {
                                        localChange = true;
                                    }
                                    // Parsing and formatting again normalises the text. With the
                                    // format "#####0", the input "007" becomes "7". The change
                                    // test is repeated below on the normalised text, so a note
                                    // that only differed in formatting counts as unchanged.
                                    if( internalNoteFormat != null ) {
                                        Object parsed = null;
                                        if( internalNote != null ) {
                                            try {
                                                parsed = internalNoteFormat.parseObject(
                                                        internalNote );
                                                internalNote =
                                                        internalNoteFormat.format(
                                                        parsed );
                                            } catch( Exception ex ) {
                                                // A note that does not parse is kept exactly as
                                                // typed and only a warning is shown. parsed stays
                                                // null, so the range checks below are skipped.
                                                showWarning(
                                                        new LocalizedString(
                                                        "TimeTracker",
                                                        "Illegal format: '$0'. Format syntax: '$1'.",
                                                        internalNote,
                                                        internalNoteFormatString ).
                                                        toString( application ) );
                                            }
                                        }

                                        try {
                                            // Minimum and maximum violations only warn, and the
                                            // value is saved anyway. A ClassCastException from
                                            // comparing unlike types turns the check off for this
                                            // value.
                                            if( internalNoteMin != null &&
                                                    parsed != null ) {
                                                if( ComparableUtils.compare(
                                                        (Comparable) parsed,
                                                        internalNoteMin ) < 0 ) {
                                                    showWarning(
                                                            new LocalizedString(
                                                            "TimeTracker",
                                                            "Illegal input: '$0'. Minimum is: '$1'.",
                                                            internalNote,
                                                            internalNoteMin ).
                                                            toString( application ) );
                                                }
                                            }
                                        } catch( ClassCastException ex ) {
                                            // values not comparable, no range check
                                        }

                                        try {
                                            if( internalNoteMax != null &&
                                                    parsed != null ) {
                                                if( ComparableUtils.compare(
                                                        (Comparable) parsed,
                                                        internalNoteMax ) > 0 ) {
                                                    showWarning(
                                                            new LocalizedString(
                                                            "TimeTracker",
                                                            "Illegal input: '$0'. Maximum is: '$1'.",
                                                            internalNote,
                                                            internalNoteMax ).
                                                            toString( application ) );
                                                }
                                            }
                                        } catch( ClassCastException ex ) {
                                            // values not comparable, no range check
                                        }

                                        changedInternalNote =
                                                !StringUtils.equal(
                                                internalNote,
                                                oldPeriod.getInternalNote(),
                                                true, false, false );

                                        if( changedInternalNote ) {
                                            localChange = true;
                                        }

                                    }
                                }

                                Value assessableTime = null;
                                if( document.hasValue( "Field_AssessableTime_" + day + "_" + key ) ) {
                                    String assessableTimeString =
                                            document.
                                            stringValue(
                                            "Field_AssessableTime_" +
                                            day + "_" + key );
                                    if( assessableTimeString != null ) {
                                        // The text is read as a Duration with the 24.0 argument. A
                                        // negative result is stored as its positive amount.
                                        double hours = new Duration( 24.0,
                                                assessableTimeString ).getHours();
                                        if( hours < 0 ) {
                                            hours = -1 * hours;
                                        }
                                        assessableTime = new Value( hours );
                                    }
                                    if( assessableTime != null &&
                                            assessableTime.isNull() == false ) {
                                        // Under the external job or external project modes,
                                        // assessable time is dropped with a warning when the
                                        // entry's job or project is not marked External. In any
                                        // other mode the value is kept.
                                        if( !TTUtils.equals(
                                                model.getConfig().
                                                getUseAssessableTime(),
                                                UseAssessableTimeOptions.NONE,
                                                true ) &&
                                                model.getAssessableTimeMode() !=
                                                AssessableTimeMode.NONE ) {
                                            // The job id comes from jobIds with the caption in the
                                            // What field, the same lookup as for the name.
                                            String jobId = jobIds.get( what );
                                            if( model.
                                                    getAssessableTimeMode() ==
                                                    AssessableTimeMode.EXTERNAL_JOB ) {
                                                Document jobDoc =
                                                        model.
                                                        getJobInternal(
                                                        model.getJobIndexInternal(
                                                        jobId ) );
                                                if( jobDoc.booleanValue(
                                                        "External" ) == false ) {
                                                    assessableTime = null;

                                                    LocalizedString reason = new LocalizedString(
                                                            "TimeTracker",
                                                            "Reason: No external job" );
                                                    LocalizedString message =
                                                            new LocalizedString(
                                                            "TimeTracker",
                                                            "Cannot track assessable time for entry $0.",
                                                            "'" +
                                                            oldPeriod.
                                                            toString(
                                                            (byte) 0 ) +
                                                            "' '" +
                                                            what + "'" );
                                                    message.append(
                                                            reason );
                                                    addLogMessage(
                                                            new SimpleLogMessage(
                                                            LogLevel.WARNING,
                                                            message ), false, true );
                                                }
                                            } else {
                                                // For modes other than EXTERNAL_JOB the project is
                                                // fetched. Only EXTERNAL_PROJECT checks its External
                                                // flag, and a missing project keeps the value.
                                                Document project = model.
                                                        getProject( jobId );
                                                if( project != null ) {
                                                    if( model.
                                                            getAssessableTimeMode() ==
                                                            AssessableTimeMode.EXTERNAL_PROJECT ) {
                                                        if( project.
                                                                booleanValue(
                                                                "External" ) ==
                                                                false ) {
                                                            assessableTime =
                                                                    null;

                                                            LocalizedString reason = new LocalizedString(
                                                                    "TimeTracker",
                                                                    "Reason: No external project" );
                                                            LocalizedString message =
                                                                    new LocalizedString(
                                                                    "TimeTracker",
                                                                    "Cannot track assessable time for entry $0.",
                                                                    "'" +
                                                                    oldPeriod.
                                                                    toString(
                                                                    (byte) 0 ) +
                                                                    "' '" +
                                                                    what + "'" );
                                                            message.append(
                                                                    reason );
                                                            addLogMessage(
                                                                    new SimpleLogMessage(
                                                                    LogLevel.WARNING,
                                                                    message ), false, true );
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if( assessableTime != null ) {
                                            // The value is rounded to 6 decimals and written back
                                            // in the hours display format, so after saving the
                                            // field shows the normalised text.
                                            double roundAss = Value.round(
                                                    assessableTime.doubleValue(),
                                                    6 );
                                            TimePeriod temp = new TimePeriod();
                                            temp.
                                                    setTimeInHours(
                                                    roundAss );

                                            document.
                                                    setValue(
                                                    "Field_AssessableTime_" +
                                                    day +
                                                    "_" +
                                                    key,
                                                    temp.
                                                    getDuration().
                                                    hoursString() );
                                        } else {
                                            if( !oldPeriod.
                                                    getAssessableTime().isNull() ) {
                                                localChange = true;
                                            }
                                        }
                                    }
                                    // A missing or dropped assessable time is saved as 0.0. The
                                    // change flag is raised only if a value was stored before.
                                    if( assessableTime == null ) {
                                        if( !oldPeriod.getAssessableTime().isNull() ) {
                                            localChange = true;
                                        }
                                        assessableTime = new Value( 0.0 );
                                    } else {
                                        // Differences below 0.009 hours (0.009 × 3600 = 32.4
                                        // seconds) count as unchanged. This absorbs rounding from
                                        // the hours-string round trip.
                                        if( !MathUtils.equal(
                                                oldPeriod.
                                                getAssessableTime().doubleValue(),
                                                assessableTime.
                                                doubleValue(),
                                                0.009 ) ) {
                                            localChange = true;
                                        }
                                    }
                                } else {
                                    // Without this field in the document, the stored assessable
                                    // time is kept unchanged.
                                    assessableTime = oldPeriod.getAssessableTime();
                                }

                                Value normalizedTime = null;
                                String fieldName = "Field_NormalizedTime_" + day + "_" + key;
                                // Normalized time takes the same round trip as assessable time,
                                // but it is compared with equals, not with a tolerance. It is only
                                // read when normalisation is switched on in the config.
                                if( model.getConfig().getNormalizeTimes() &&
                                        document.hasValue( fieldName ) ) {
                                    String normalizedTimeString =
                                            document.
                                            stringValue(
                                            fieldName );
                                    if( normalizedTimeString != null ) {
                                        // Unlike assessable time, a negative normalized value is
                                        // kept with its sign.
                                        normalizedTime = new Value( new Duration( 24.0,
                                                normalizedTimeString ).
                                                getHours() );
                                    }
                                    if( normalizedTime != null &&
                                            normalizedTime.isNull() == false ) {
                                        TimePeriod temp = new TimePeriod();
                                        temp.setTimeInHours( normalizedTime.doubleValue() );
                                        document.setValue( fieldName, temp.getDuration().hoursString() );
                                    }
                                    if( normalizedTime == null ) {
                                        if( !oldPeriod.getNormalizedTime().isNull() ) {
                                            localChange = true;
                                        }
                                    } else {
                                        // Exact Value equality is used here, so any rounding
                                        // difference after the hours-string round trip counts as a
                                        // change.
                                        if( !oldPeriod.getNormalizedTime().equals( normalizedTime ) ) {
                                            localChange = true;
                                        }
                                    }

                                }

                                // Each optional link or text falls back to the stored value when
                                // the document has no such field. A column that was never drawn
                                // therefore never clears data.
                                DocumentLink customer = null;
                                if( document.hasValue( "Field_Customer_" + day + "_" + key ) ) {
                                    customer = document.documentLinkValue( "Field_Customer_" + day + "_" + key );
                                } else {
                                    customer = oldPeriod.getCustomer();
                                }

                                // Two nulls count as equal, one null as a change, and otherwise
                                // DocumentLink equals decides. Occupation, location, contract and
                                // cost unit below follow the same pattern.
                                if( customer == null ) {
                                    if( oldPeriod.getCustomer() != null ) {
                                        localChange = true;
                                    }
                                } else {
                                    if( !customer.equals( oldPeriod.getCustomer() ) ) {
                                        localChange = true;
                                    }
                                }

                                DocumentLink occupation = null;
                                if( document.hasValue( "Field_Occupation_" + day + "_" + key ) ) {
                                    occupation = document.documentLinkValue( "Field_Occupation_" + day + "_" + key );
                                } else {
                                    occupation = oldPeriod.getOccupation();
                                }

                                if( occupation == null ) {
                                    if( oldPeriod.getOccupation() != null ) {
                                        localChange = true;
                                    }
                                } else {
                                    if( !occupation.equals( oldPeriod.getOccupation() ) ) {
                                        localChange = true;
                                    }
                                }

                                String location = null;
                                if( document.hasValue( "Field_Location_" + day + "_" + key ) ) {
                                    location = document.stringValue( "Field_Location_" + day + "_" + key );
                                } else {
                                    location = oldPeriod.getLocation();
                                }

                                if( location == null ) {
                                    if( oldPeriod.getLocation() != null ) {
                                        localChange = true;
                                    }
                                } else {
                                    if( !location.equals( oldPeriod.getLocation() ) ) {
                                        localChange = true;
                                    }
                                }

                                DocumentLink contract = null;
                                if( document.hasValue( "Field_Contract_" + day + "_" + key ) ) {
                                    contract = document.documentLinkValue( "Field_Contract_" + day + "_" + key );
                                } else {
                                    contract = oldPeriod.getContract();
                                }

                                if( contract == null ) {
                                    if( oldPeriod.getContract() != null ) {
                                        localChange = true;
                                    }
                                } else {
                                    if( !contract.equals( oldPeriod.getContract() ) ) {
                                        localChange = true;
                                    }
                                }

                                DocumentLink costUnit = null;
                                if( document.hasValue( "Field_CostUnit_" + day + "_" + key ) ) {
                                    costUnit = document.documentLinkValue( "Field_CostUnit_" + day + "_" + key );
                                } else {
                                    costUnit = oldPeriod.getCostUnit();
                                }

                                if( costUnit == null ) {
                                    if( oldPeriod.getCostUnit() != null ) {
                                        localChange = true;
                                    }
                                } else {
                                    if( !costUnit.equals( oldPeriod.getCostUnit() ) ) {
                                        localChange = true;
                                    }
                                }

                                // The start counts as changed when exactly one of the typed and
                                // stored starts is present. When both exist, it counts as changed
                                // if the typed text differs from the stored start's manual time
                                // string.
                                if( (start != null) ^
                                        (oldPeriod.getStart() != null) ) {
                                    localChange = true;
                                } else {
                                    if( oldPeriod.getStart() != null ) {
                                        if( !oldPeriod.getStart().getManualDateTimeString( false, true, false ).equals(
                                                start ) ) {
                                            localChange = true;
                                        }
                                    }
                                }

                                DateTime startTime = null;
                                // An empty start text is treated like no start. The parsed time
                                // gets the day and year fields of the row's date.
                                if( start != null && !start.equals( "" ) ) {
                                    startTime = new Value( start, (byte) 6 ).dateTimeValue();
                                    startTime.set( Calendar.DAY_OF_YEAR,
                                            dayOfYear );
                                    startTime.set( Calendar.YEAR,
                                            year );
                                }

                                DateTime endTime = null;
                                if( end != null &&
                                        !end.equals( "" ) ) {
                                    endTime = new Value( end, (byte) 6 ).dateTimeValue();

                                    endTime.set( Calendar.DAY_OF_YEAR, dayOfYear );
                                    endTime.set( Calendar.YEAR, year );

                                    // An end typed with a leading "24" is moved one step on field
                                    // 6, the field that holds dayOfYear, so that it lies after the
                                    // start. The same happens to an end whose fields 11 and 12 are
                                    // both zero while the start's are not.
                                    if( end.startsWith( "24" ) ||
                                            (endTime.get( Calendar.HOUR_OF_DAY ) == 0 &&
                                            endTime.get( Calendar.MINUTE ) == 0 &&
                                            startTime != null &&
                                            (startTime.get( Calendar.HOUR_OF_DAY ) != 0 ||
                                            startTime.get( Calendar.MINUTE ) != 0)) ) {
                                        // Example: start 22:00 and end 00:00 move the end to the
                                        // next day, so the period lasts 2 hours instead of being
                                        // rejected as reversed.
                                        endTime.add( Calendar.DAY_OF_YEAR, 1 );
                                    }

                                    // Only job ends advance latestEndJobs. It only moves forward:
                                    // an earlier end never replaces a later one.
                                    if( oldPeriod.getType() == TTType.JOB ) {
                                        if( latestEndJobs == null ) {
                                            latestEndJobs = new DateTime( endTime );
                                        } else {
                                            if( latestEndJobs.compare( endTime ) < 0 ) {
                                                latestEndJobs = new DateTime( endTime );
                                            }
                                        }
                                    }

                                }

                                // Unchanged rows skip the rebuild entirely. They have already
                                // advanced latestEndJobs above, so later duration-only jobs still
                                // follow them.
                                if( localChange ) {

                                    // minutes comes from the typed duration when there is one,
                                    // otherwise from start and end. Both are rounded to whole
                                    // minutes, so 1.5 hours gives 90.
                                    int minutes = 0;
                                    // A typed duration is preferred even when start and end exist.
                                    // Whether it wins over the times is decided by endChange and
                                    // timeChange below.
                                    if( time != null ) {
                                        double input = new Duration( 24.0,
                                                time ).getHours();
                                        minutes = (int) Value.round( ( input) * 60, 0 );
                                    } else {
                                        if( startTime != null && endTime != null ) {
                                            TimePeriod temp = new TimePeriod(
                                                    startTime,
                                                    endTime );
                                            double input = new Duration( 24.0,
                                                    temp.getHours() ).getHours();
                                            minutes = (int) Value.round( ( input ) * 60, 0 );
                                        }
                                    }

                                    TimePeriod timePeriod = null;
                                    if( startTime != null && endTime != null ) {
                                        // Start and end decide the period when the end was edited
                                        // or the duration was not. If the start is not before the
                                        // end, the entry is left unsaved and unchanged.
                                        if( endChange || !timeChange ) {
                                            timePeriod = new TimePeriod( startTime, endTime );
                                            if( startTime.compare( endTime ) >= 0 ) {
                                                continue;
                                            }
                                        }
                                    }
                                    // Failing that, the typed duration runs forward from the
                                    // start, or back from the end when only the end is known.
                                    if( timePeriod == null ) {
                                        if( startTime != null ) {
                                            // Example: start 09:00 and 90 minutes give
                                            // 09:00-10:30.
                                            endTime = new DateTime( startTime );
                                            endTime.add( Calendar.MINUTE,
                                                    minutes );
                                            timePeriod = new TimePeriod( startTime, endTime );
                                        }
                                    }
                                    if( timePeriod == null ) {
                                        if( endTime != null ) {
                                            // Example: end 17:00 and 120 minutes give 15:00-17:00.
                                            startTime = new DateTime( endTime );
                                            startTime.add( Calendar.MINUTE, minutes * -1 );
                                            timePeriod = new TimePeriod( startTime, endTime );
                                        }
                                    }
                                    // With neither time given, a positive duration is placed after
                                    // latestEndJobs for jobs, or at the model's default start time
                                    // otherwise. A job placed this way moves latestEndJobs to its
                                    // own end.
                                    if( timePeriod == null ) {
                                        if( minutes > 0 ) {
                                            if( latestEndJobs != null && oldPeriod.getType() == TTType.JOB ) {
                                                // Example: with latestEndJobs at 11:00, 45 minutes
                                                // give 11:00-11:45, and latestEndJobs becomes 11:45.
                                                startTime = new DateTime( latestEndJobs );
                                            } else {
                                                startTime = model.getDefaultStartTime();
                                            }
                                            endTime = new DateTime( startTime );
                                            endTime.add( Calendar.MINUTE,
                                                    minutes );

                                            timePeriod = new TimePeriod( startTime, endTime );

                                            if( oldPeriod.getType() == TTType.JOB ) {
                                                latestEndJobs = new DateTime( endTime );
                                            }
                                        }
                                    }

                                    // An open entry is saved as a zero-length period at its start,
                                    // whatever end or duration was typed.
                                    if( oldPeriod.isOpen() ) {
                                        timePeriod = new TimePeriod(
                                                startTime,
                                                startTime );
                                    }

                                    // Plausibility errors skip saving this entry, and the stored
                                    // one stays as it was. Warnings are shown, and the save goes
                                    // on.
                                    if( customerPlausi != null ) {
                                        // A fresh log is made for each row, so messages from one
                                        // entry never mix with another's.
                                        SimpleMemoryLog log = new SimpleMemoryLog(
                                                application );
                                        // The plausibility check sees only the internal note and
                                        // the location.
                                        customerPlausi.check( internalNote, location, log );
                                        if( log.size() > 0 ) {
                                            showLog(
                                                    log );
                                            if( log.hasErrors() ) {
                                                continue;
                                            }
                                        }
                                    }

                                    // A built period is saved unless the entry is hours-only with
                                    // zero minutes. Any other case, including no period at all,
                                    // removes the entry in the else branch.
                                    if( timePeriod != null &&
                                            (!oldPeriod.isHoursOnly() ||
                                            minutes != 0) ) {

                                        boolean needReinsert = false;

                                        // Same type and name means an update in place. The only
                                        // exception is when the stored period at index is no
                                        // longer found, which forces an add.
                                        if( (type == oldPeriod.getType()) &&
                                                name.equals( oldPeriod.
                                                        getName() ) ) {
                                            DependentTimePeriod dependentPeriod = model.
                                                    getPeriod( day,
                                                    index,
                                                    -2,
                                                    true,
                                                    true );
                                            if( dependentPeriod == null ) {
                                                needReinsert =
                                                        true;
                                            }
                                        } else {
                                            // A different type or name removes the stored period
                                            // first. needReinsert then sends the edit through
                                            // addPeriod instead of updatePeriod.
                                            model.removePeriod(
                                                    day,
                                                    index );
                                            needReinsert =
                                                    true;
                                        }

                                        // This block applies when the assessable column is hidden
                                        // under USE_BUT_HIDE and a job qualifies for the current
                                        // mode. The assessable time then follows the tracked time:
                                        // the typed hours for hours-only entries, otherwise the
                                        // length of the built period.
                                        if( !model.
                                                showAssessableTimeField() &&
                                                TTUtils.
                                                equals(
                                                model.
                                                getConfig().
                                                getUseAssessableTime(),
                                                UseAssessableTimeOptions.
                                                USE_BUT_HIDE, true ) &&
                                                !TTUtils.
                                                equals(
                                                model.
                                                getConfig().
                                                getUseAssessableTime(),
                                                UseAssessableTimeOptions.
                                                NONE, true ) &&
                                                oldPeriod.getType() ==
                                                TTType.JOB &&
                                                model.
                                                getAssessableTimeMode() !=
                                                AssessableTimeMode.NONE ) {
                                            String jobId = jobIds.get(
                                                    what );
                                            boolean setAssessableTime =
                                                    false;
                                            // These checks follow the same mode rules as the
                                            // assessable read above: EXTERNAL_JOB needs an
                                            // External job, EXTERNAL_PROJECT an External project,
                                            // and any other mode only needs a project.
                                            if( model.
                                                    getAssessableTimeMode() ==
                                                    AssessableTimeMode.EXTERNAL_JOB ) {
                                                Document jobDoc =
                                                        model.getJobInternal(
                                                        model.getJobIndexInternal(
                                                        jobId ) );
                                                if( jobDoc.booleanValue( "External" ) ) {
                                                    setAssessableTime =
                                                            true;
                                                }
                                            } else {
                                                Document project =
                                                        model.getProject( jobId );
                                                if( project != null ) {
                                                    if( model.
                                                            getAssessableTimeMode() ==
                                                            AssessableTimeMode.EXTERNAL_PROJECT ) {
                                                        if( project.
                                                                booleanValue( "External" ) ) {
                                                            setAssessableTime =
                                                                    true;
                                                        }
                                                    } else {
                                                        setAssessableTime =
                                                                true;
                                                    }
                                                }
                                            }
                                            if( setAssessableTime ) {
                                                if( oldPeriod.isHoursOnly() ) {
                                                    assessableTime =
                                                            new Value(
                                                            new Duration(
                                                            24.0,
                                                            time ).
                                                            getHours() );
                                                } else {
                                                    assessableTime =
                                                            new Value(
                                                            timePeriod.
                                                            getHours() );
                                                }
                                            }
                                        }

                                        // The new period is cut around every overwritten period it
                                        // truly overlaps, and each remaining piece is saved on its
                                        // own. The stored period is cut the same way, and its
                                        // pieces are handed to updatePeriod.
                                        Set<TimePeriod> cutPieces = new HashSet<TimePeriod>();
                                        // Holds the stored period's pieces outside each
                                        // overwritten period it overlaps. It stays empty when
                                        // nothing overlaps, and only updatePeriod receives it.
                                        Set oldPeriodPieces =
                                                new HashSet();
                                        // getOverwrites(false) may return null, and then no
                                        // cutting happens.
                                        Overwrites overwrites =
                                                model.
                                                getOverwrites( false );
                                        if( overwrites != null ) {
                                            Set overwritten = overwrites.
                                                    getOverwritten();
                                            Iterator o =
                                                    overwritten.
                                                    iterator();
                                            while( o.
                                                    hasNext() ) {
                                                TimePeriod overwrittenPeriod =
                                                        (TimePeriod) o.
                                                        next();
                                                // Pieces from each overlapping overwritten period
                                                // are added to one set, each cut from the full new
                                                // period.
                                                if( timePeriod.
                                                        trueOverlap(
                                                        overwrittenPeriod ) ) {
                                                    CollectionUtils.
                                                            add(
                                                            cutPieces,
                                                            timePeriod.
                                                            cutOut(
                                                            overwrittenPeriod ).
                                                            iterator() );
                                                }
                                                if( oldPeriod.
                                                        trueOverlap(
                                                        overwrittenPeriod ) ) {
                                                    CollectionUtils.
                                                            add(
                                                            oldPeriodPieces,
                                                            oldPeriod.
                                                            cutOut(
                                                            overwrittenPeriod ).
                                                            iterator() );
                                                }
                                            }
                                        }
                                        // No overlap leaves no pieces, so the whole period is
                                        // saved as a single piece.
                                        if( cutPieces.size() == 0 ) {
                                            cutPieces.add(
                                                    timePeriod );
                                        }
                                        Iterator c =
                                                cutPieces.iterator();
                                        while( c.
                                                hasNext() ) {
                                            TimePeriod cutPiece =
                                                    (TimePeriod) c.
                                                    next();
                                            // The same timePeriod object is reset to each piece
                                            // before the add or update call, so every call sees
                                            // only the current piece.
                                            timePeriod.set(
                                                    cutPiece.
                                                    getStart(),
                                                    cutPiece.
                                                    getEnd() );
                                            // Hours-only entries pass their duration and no
                                            // period. All others pass the period and no duration.
                                            if( needReinsert ) {
                                                // needReinsert chooses addPeriod, and an in-place
                                                // edit chooses updatePeriod. Both get the same note,
                                                // internal note, assessable time, normalized time
                                                // and links read above.
                                                if( oldPeriod.
                                                        isHoursOnly() ) {

                                                    model.addPeriod(
                                                            day,
                                                            type,
                                                            name,
                                                            note,
                                                            internalNote,
                                                            assessableTime,
                                                            normalizedTime,
                                                            null,
                                                            new Double(
                                                            new Duration(
                                                            24.0,
                                                            time ).
                                                            getHours() ),
                                                            customer,
                                                            occupation,
                                                            location,
                                                            contract,
                                                            costUnit,
                                                            (byte) 0,
                                                            true );
                                                } else {
                                                    model.addPeriod(
                                                            day,
                                                            type,
                                                            name,
                                                            note,
                                                            internalNote,
                                                            assessableTime,
                                                            normalizedTime,
                                                            timePeriod,
                                                            null,
                                                            customer,
                                                            occupation,
                                                            location,
                                                            contract,
                                                            costUnit,
                                                            (byte) 0,
                                                            true );
                                                }
                                            } else {
                                                if( oldPeriod.
                                                        isHoursOnly() ) {
                                                    model.updatePeriod(
                                                            day,
                                                            note,
                                                            internalNote,
                                                            assessableTime,
                                                            normalizedTime,
                                                            null,
                                                            new Double(
                                                            new Duration(
                                                            24.0,
                                                            time ).
                                                            getHours() ),
                                                            customer,
                                                            occupation,
                                                            location,
                                                            contract,
                                                            costUnit,
                                                            oldPeriod,
                                                            oldPeriodPieces );
                                                } else {
                                                    model.updatePeriod(
                                                            day,
                                                            note,
                                                            internalNote,
                                                            assessableTime,
                                                            normalizedTime,
                                                            timePeriod,
                                                            null,
                                                            customer,
                                                            occupation,
                                                            location,
                                                            contract,
                                                            costUnit,
                                                            oldPeriod,
                                                            oldPeriodPieces );
                                                }
                                            }
                                        }
                                    } else {

                                        // No period could be built, or an hours-only entry has
                                        // zero minutes, so the entry is removed. Row counting is
                                        // the same as for a delete.
                                        int deleteAmount = 2;
                                        try {
                                            if( model.getPeriod( day,
                                                    i - deleted, 0, true,
                                                    true ).getTimeMode() == 0 ) {
                                                deleteAmount = 1;
                                            }
                                        } catch( Exception ex ) {
                                        }

                                        model.removePeriod(
                                                day, index );
                                        deleted += deleteAmount;

                                    }
                                }

                            } else {

                                // The typed text resolved to no type or name, so the entry is
                                // removed.
                                int deleteAmount = 2;
                                try {
                                    if( model.getPeriod( day, i - deleted,
                                            0, true,
                                            true ).getTimeMode() == 0 ) {
                                        deleteAmount = 1;
                                    }
                                } catch( Exception ex ) {
                                }
                                model.removePeriod( day, index );
                                deleted += deleteAmount;

                            }

                        }

                    }

                }
            }

            // New rows are read up to the count that install uses for drawing, and at least one.
            int newFields = NEW_FIELD_COUNT;

            // NEW_FIELD_COUNT may be 0 after fewerNewRows, so index 0, the one row install always
            // draws, is still checked.
            if( newFields < 1 ) {
                newFields = 1;
            }

            for( int i = 0; i < newFields; i++ ) {

                // Example: day 2, row 0 gives "_2_0", so the What field is Field_NewWhat_2_0.
                String fieldPrefix = "_" + day + "_" + i;

                // New rows are numbered from 0 without gaps. The first missing field means no
                // further new rows were drawn for this day.
                if( !document.hasValue( "Field_NewWhat" + fieldPrefix ) ) {
                    break;

                }
                String what = document.stringValue( "Field_NewWhat" + fieldPrefix );

                // A new row without a job or type is ignored, whatever else was typed into it.
                if( what == null || what.trim().length() <= 0 ) {

                    continue;
                }

                // From, To and Time are read without hasValue checks and may be null. They are
                // trimmed and tested for emptiness further down.
                String from = document.stringValue( "Field_NewFrom" + fieldPrefix );
                String to = document.stringValue( "Field_NewTo" + fieldPrefix );
                String time = document.stringValue( "Field_NewTime" + fieldPrefix );
                String note = document.stringValue( "Field_NewNote" + fieldPrefix );

                String internalNote = null;
                // An internal note is read only when that column was drawn for new rows.
                if( document.hasValue( "Field_NewInternalNote" + fieldPrefix ) ) {
                    internalNote = document.stringValue( "Field_NewInternalNote" + fieldPrefix );

                    // Unlike existing rows, an empty internal note makes the whole new row be
                    // skipped after the error.
                    if( getInternalNoteNull() == false &&
                            (internalNote == null ||
                            internalNote.trim().length() == 0) ) {
                        showError(
                                application.getCaption( "Error",
                                "Field may not be null:" ) + " " +
                                application.getCaption( "Document",
                                "InternalNote" ) );
                        continue;
                    }

                    if( internalNoteFormat != null ) {
                        Object parsed = null;
                        if( internalNote != null ) {
                            try {
                                parsed = internalNoteFormat.
                                        parseObject( internalNote == null
                                        ? ""
                                        : internalNote );
                                internalNote = internalNoteFormat.format(
                                        parsed );
                            } catch( Exception ex ) {
                                // A parse failure shows an error here, not the warning used for
                                // existing rows, but the row is still saved with the typed text.
                                showError(
                                        new LocalizedString(
                                        "TimeTracker",
                                        "Illegal format: '$0'. Format syntax: '$1'.",
                                        internalNote,
                                        internalNoteFormatString ).
                                        toString( application ) );
                            }
                        }

                        try {
                            if( internalNoteMin != null && parsed != null ) {
                                if( ComparableUtils.compare(
                                        (java.lang.Comparable) parsed,
                                        internalNoteMin ) < 0 ) {
                                    showWarning(
                                            new LocalizedString(
                                            "TimeTracker",
                                            "Illegal input: '$0'. Minimum is: '$1'.",
                                            internalNote,
                                            internalNoteMin ).
                                            toString( application ) );
                                }
                            }
                        } catch( ClassCastException ex ) {
                            // values not comparable, no range check
                        }

                        try {
                            if( internalNoteMax != null && parsed != null ) {
                                if( ComparableUtils.compare(
                                        (java.lang.Comparable) parsed,
                                        internalNoteMax ) > 0 ) {
                                    showWarning(
                                            new LocalizedString(
                                            "TimeTracker",
                                            "Illegal input: '$0'. Maximum is: '$1'.",
                                            internalNote,
                                            internalNoteMax ).
                                            toString( application ) );
                                }
                            }
                        } catch( ClassCastException ex ) {
                            // values not comparable, no range check
                        }
                    }
                }

                // Link columns that were not drawn leave these null, so the new entry gets no
                // customer, occupation, location, contract or cost unit.
                DocumentLink customer = null;
                if( document.hasValue( "Field_NewCustomer" + fieldPrefix ) ) {
                    customer = document.documentLinkValue( "Field_NewCustomer" + fieldPrefix );
                }

                DocumentLink occupation = null;
                if( document.hasValue( "Field_NewOccupation" + fieldPrefix ) ) {
                    occupation = document.documentLinkValue( "Field_NewOccupation" + fieldPrefix );
                }

                String location = null;
                if( document.hasValue( "Field_NewLocation" + fieldPrefix ) ) {
                    location = document.stringValue( "Field_NewLocation" + fieldPrefix );
                }

                DocumentLink contract = null;
                if( document.hasValue( "Field_NewContract" + fieldPrefix ) ) {
                    contract = document.documentLinkValue( "Field_NewContract" + fieldPrefix );
                }

                DocumentLink costUnit = null;
                if( document.hasValue( "Field_NewCostUnit" + fieldPrefix ) ) {
                    costUnit = document.documentLinkValue( "Field_NewCostUnit" + fieldPrefix );
                }

                String whatEnglish = null;
                // Same mapping as for existing rows: a registered job caption keeps whatEnglish
                // null, and any other text is mapped back through the TimeTracker captions.
                if( !isJob( what ) ) {
                    whatEnglish = model.getApplication().getCaptionBack(
                            "TimeTracker", what );
                }

                // Half and full vacation are refused with an error message when unfixed Holyday
                // time already exists for the day. Otherwise they are added as a Holyday presence
                // without times.
                if( whatEnglish != null &&
                        whatEnglish.equals( "HalfVacation" ) ) {
                    if( model.getUnfixedTime( day, TTType.PRESENCE,
                            "Holyday" ) != 0 ) {
                        model.addMessage(
                                day,
                                LogLevel.ERROR,
                                new LocalizedString(
                                "TimeTracker",
                                "Vacation for this day already tracked" ) );
                    } else {
                        model.addPresence( day, "Holyday", (byte) 1, null );
                    }
                } else if( whatEnglish != null && whatEnglish.equals( "FullVacation" ) ) {
                    if( model.getUnfixedTime( day, TTType.PRESENCE,
                            "Holyday" ) != 0 ) {
                        model.
                                addMessage(
                                day,
                                LogLevel.ERROR,
                                new LocalizedString(
                                "TimeTracker",
                                "Vacation for this day already tracked" ) );
                    } else {
                        model.addPresence( day, "Holyday", (byte) 2, null );
                    }
                } else {
                    // Trimming comes before the emptiness test, so a row holding only spaces is
                    // ignored.
                    if( from != null ) {
                        from = from.trim();
                    }
                    if( to != null ) {
                        to = to.trim();
                    }
                    if( time != null ) {
                        time = time.trim();
                    }

                    // A row with no from, to or time is ignored after trimming.
                    if( (from == null || from.equals( "" )) &&
                            (to == null || to.equals( "" )) &&
                            (time == null || time.equals( "" )) ) {
                        continue;
                    }

                    // jobId is null for presence choices and for text that is no registered
                    // caption. The closed-job check applies only to registered jobs.
                    String jobId = jobIds.get( what );
                    if( jobId != null ) {
                        // A job that was closed on the row's date is rejected with a dialog, and
                        // the row is skipped.
                        if( model.isJobClosed( jobId, model.getDate( day ) ) ) {
                            showDialog( new ViewDialog( (byte) 1,
                                    what + " " + model.getApplication().
                                    getCaption( "TimeTracker",
                                    "was closed on" ) + " " + model.getDate(
                                    day ).getDateString(), "" ) );
                            continue;

                        }
                    }

                    DateTime startTime = null;
                    DateTime endTime = null;

                    // Parsed as for existing rows: only the typed time of day is used, with day
                    // and year taken from the row's date.
                    if( from != null && !from.equals( "" ) ) {
                        startTime = new Value( from, (byte) 6 ).
                                dateTimeValue();

                        startTime.set( Calendar.DAY_OF_YEAR, dayOfYear );
                        startTime.set( Calendar.YEAR, year );

                    }

                    if( to != null && !to.equals( "" ) ) {

                        endTime = new Value( to, (byte) 6 ).dateTimeValue();

                        endTime.set( Calendar.DAY_OF_YEAR, dayOfYear );
                        endTime.set( Calendar.YEAR, year );

                        // Same next-day rule as for existing rows: a "24" prefix, or 00:00 after a
                        // start that is not midnight.
                        if( to.startsWith( "24" ) ||
                                (endTime.get( Calendar.HOUR_OF_DAY ) == 0 &&
                                endTime.get( Calendar.MINUTE ) == 0 &&
                                startTime != null &&
                                (startTime.get( Calendar.HOUR_OF_DAY ) != 0 ||
                                startTime.get( Calendar.MINUTE ) != 0)) ) {
                            endTime.add( Calendar.DAY_OF_YEAR, 1 );
                        }

                    }

                    // minutes stays 0 when no duration was typed, so a from time alone gives a
                    // zero-length period.
                    int minutes = 0;
                    if( time != null ) {
                        double input = new Duration( 24.0, time ).getHours();
                        minutes = (int) Value.round( ( input) * 60, 0 );

                    }

                    TimePeriod period = null;

                    if( startTime != null && endTime != null ) {
                        // A start later than the end skips the row. Equal start and end still give
                        // a zero-length period.
                        if( startTime.compare( endTime ) == 1 ) {
                            continue;
                        }
                        period = new TimePeriod( startTime, endTime );
                    }
                    if( period == null ) {
                        if( startTime != null ) {
                            // Example: from 23:00 with 120 minutes ends at 01:00 on the next date,
                            // which triggers the date test below.
                            endTime = new DateTime( startTime );
                            endTime.add( Calendar.MINUTE, minutes );

                            // When start and end differ on field 5 after the duration is added,
                            // setMidnight(false) is applied to the end.
                            if( startTime.get( Calendar.DATE ) != endTime.get(
                                    Calendar.DATE ) ) {
                                // spans at least one day boundary
                                endTime.setMidnight( false );

                            }

                            period = new TimePeriod( startTime, endTime );

                        }
                    }
                    if( period == null ) {
                        // An end with a positive duration derives the start. The same field 5 test
                        // applies setMidnight(true) to the start.
                        if( endTime != null && time != null ) {
                            // A zero or negative duration builds nothing here. An end alone is
                            // handled by the start-time fallback further down.
                            if( minutes > 0 ) {
                                startTime = new DateTime( endTime );
                                startTime.add( Calendar.MINUTE,
                                        minutes * -1 );
                                if( startTime.get( Calendar.DATE ) != endTime.get(
                                        Calendar.DATE ) ) {
                                    // spans at least one day boundary
                                    startTime.setMidnight(
                                            true );

                                }
                                period = new TimePeriod( startTime, endTime );
                            }
                        }
                    }

                    // As with existing rows, type comes from the model for the internal name and
                    // is replaced for jobs and come/leave choices.
                    TTType type = model.getModel().getType( whatEnglish );

                    String name = whatEnglish;

                    // With no internal name, the job id comes from the caption, or else from the
                    // raw text if the model knows it as a job. Only text the model does not know
                    // as a job becomes a presence named by that text.
                    if( whatEnglish == null ) {
                        type = TTType.JOB;
                        if( jobId != null ) {
                            name = jobId;
                        } else {
                            if( model.getJobIndexInternal( what ) ==
                                    -1 ) {
                                // not a regular job either
                                type = TTType.PRESENCE;
                                name = what;

                            }
                        }
                    } else {
                        if( whatEnglish.equals( "ComeAndLeave" ) || whatEnglish.equals(
                                "Come" ) || whatEnglish.equals( "Leave" ) ) {
                            type = TTType.PRESENCE;
                            name = WorkingTimeType.PRESENT.toString();
                        }
                    }

                    // A null type or name drops the new row without a message.
                    if( type != null &&
                            name != null ) {

                        // The plausibility check runs before anything is built or saved, so an
                        // error skips the row completely.
                        if( customerPlausi != null ) {
                            SimpleMemoryLog log = new SimpleMemoryLog(
                                    application );
                            customerPlausi.check( internalNote, location, log );
                            if( log.size() > 0 ) {
                                showLog( log );
                                if( log.hasErrors() ) {
                                    continue;
                                }
                            }
                        }

                        // A job given only a duration is spread over the day's PRESENT periods,
                        // minus time already held by the tables this job is tracked in. Example:
                        // 180 minutes and free presence 08:00-10:00 and 13:00-14:30. The first
                        // piece takes 120 minutes, leaving 60. The second piece of 90 minutes is
                        // shortened to 13:00-14:00, and the loop stops.
                        if( period == null &&
                                minutes > 0 ) {

                            if( type == TTType.JOB ) {
                                TimePeriods presenceTime =
                                        model.getPeriods(
                                        day, TTType.PRESENCE,
                                        WorkingTimeType.PRESENT.toString() );
                                // Time already recorded in each table this job is tracked in is
                                // cut out of the PRESENT periods, leaving only free presence time.
                                List affectedTables = model.
                                        getModel().
                                        findTables( type, name );
                                for( int t = 0; t < affectedTables.size(); t++ ) {
                                    presenceTime = presenceTime.cutOut( model.
                                            getDay(
                                            day ).getPeriodsOfTable(
                                            (String) affectedTables.
                                            get( t ) ) );
                                }
                                for( int p = 0; p < presenceTime.periodCount(); p++ ) {
                                    TimePeriod currentPeriod = new TimePeriod( presenceTime.getPeriod( p ) );

                                    int periodTime = (int) Value.round( (currentPeriod.getHours()) * 60, 0 );
                                    if( periodTime > minutes ) {
                                        // period longer than the remaining time: shorten it
                                        int exceededBy = periodTime - minutes;

                                        DateTime currentEnd = currentPeriod.getEnd();
                                        currentEnd.add( Calendar.MINUTE, exceededBy * -1 );
                                        currentPeriod.setEnd( currentEnd );

                                        // Setting minutes to zero makes this the last piece added
                                        // in this loop.
                                        minutes =
                                                0;
                                    } else {
                                        minutes -= periodTime;
                                    }
                                    // Each presence piece is added without assessable or
                                    // normalized time, and with the occupation as chosen. The
                                    // presetOccupation rule is applied only to the overflow period
                                    // below.
                                    model.addPeriod(
                                            day,
                                            type,
                                            name,
                                            note,
                                            internalNote,
                                            null,
                                            null,
                                            currentPeriod,
                                            null,
                                            customer,
                                            occupation,
                                            location,
                                            contract,
                                            costUnit,
                                            (byte) 0,
                                            true );
                                    if( minutes == 0 ) {
                                        break;

                                    }
                                }

                                // Minutes not covered by free presence go after the model's start
                                // time for this type and name. Assessable and normalized time are
                                // computed from that period alone.
                                if( minutes > 0 ) {
                                    startTime = model.getStartTime( day,
                                            type, name );

                                    endTime = new DateTime( startTime );
                                    endTime.add(
                                            Calendar.MINUTE, minutes );
                                    if( startTime.get(
                                            Calendar.DATE ) !=
                                            endTime.get(
                                            Calendar.DATE ) ) {
                                        // spans at least one day boundary
                                        endTime.setMidnight(
                                                false );
                                    }
                                    TimePeriod timePeriod;

                                    timePeriod = new TimePeriod(
                                            startTime,
                                            endTime );

                                    Value assessableTime = null;
                                    // The overflow period gets assessable time by the same mode
                                    // rules as elsewhere, computed from its own length.
                                    if( !TTUtils.equals(
                                            model.getConfig().
                                            getUseAssessableTime(),
                                            UseAssessableTimeOptions.NONE,
                                            true ) &&
                                            model.getAssessableTimeMode() !=
                                            AssessableTimeMode.NONE ) {
                                        if( model.
                                                getAssessableTimeMode() ==
                                                AssessableTimeMode.EXTERNAL_JOB ) {
                                            Document jobDoc = model.
                                                    getJobInternal(
                                                    model.getJobIndexInternal(
                                                    jobId ) );
                                            if( jobDoc.booleanValue( "External" ) ) {
                                                assessableTime = new Value(
                                                        timePeriod.getHours() );
                                            }
                                        } else {
                                            Document project = model.
                                                    getProject( jobId );
                                            if( project != null ) {
                                                if( model.
                                                        getAssessableTimeMode() ==
                                                        AssessableTimeMode.EXTERNAL_PROJECT ) {
                                                    if( project.
                                                            booleanValue( "External" ) ) {
                                                        assessableTime = new Value(
                                                                timePeriod.getHours() );
                                                    }
                                                } else {
                                                    assessableTime = new Value(
                                                            timePeriod.getHours() );
                                                }
                                            }
                                        }
                                    }

                                    Value normalizedTime = null;
                                    if( model.getConfig().getNormalizeTimes() ) {
                                        normalizedTime = new Value( timePeriod.getHours() );
                                    }

                                    // presetOccupation takes the occupation from the job document
                                    // only when the user chose none.
                                    if( presetOccupation && model.getConfig().getOccupations() && occupation == null ) {
                                        Document jobDoc = model.
                                                getJobInternal(
                                                model.getJobIndexInternal(
                                                jobId ) );
                                        if( jobDoc != null ) {
                                            occupation = jobDoc.documentLinkValue( "Occupation" );
                                        }

                                    }

                                    model.addPeriod(
                                            day,
                                            type,
                                            name,
                                            note,
                                            internalNote,
                                            assessableTime,
                                            normalizedTime,
                                            timePeriod,
                                            null,
                                            customer,
                                            occupation,
                                            location,
                                            contract,
                                            costUnit,
                                            (byte) 0,
                                            true );

                                }
                            } else {
                                // A non-job entry given only a duration starts at the model's
                                // start time for its type and name.
                                startTime = model.getStartTime( day,
                                        type, name );
                                endTime = new DateTime( startTime );
                                endTime.add(
                                        Calendar.MINUTE, minutes );
                                // The period built here is saved by the common code below, which
                                // also handles the Come and Leave choices.
                                period = new TimePeriod( startTime,
                                        endTime );
                            }
                        }

                        // An end with no usable start takes the model's start time, but only if
                        // that start lies before the end. Otherwise no period is built and nothing
                        // is saved.
                        if( period == null &&
                                endTime != null ) {
                            startTime = model.getStartTime( day,
                                    type, name );

                            // Only a start before the end builds a period. An equal or later model
                            // start time leaves the row unsaved.
                            if( startTime.compare( endTime ) == -1 ) {
                                period = new TimePeriod( startTime,
                                        endTime );
                            }
                        }

                        // Job rows spread over presence above leave period null, so they are not
                        // saved a second time.
                        if( period != null ) {

                            // Come only starts tracking, and only when a from time was typed.
                            // Leave stops tracking and adds the period. Neither stores notes or
                            // links.
                            if( whatEnglish != null && (whatEnglish.equals( "Come" ) ||
                                    whatEnglish.equals( "Leave" )) ) {
                                if( whatEnglish.equals( "Come" ) ) {
                                    if( startTime != null &&
                                            from != null ) {
                                        model.start( day, type, name, period.getStart() );
                                    }

                                } else {
                                    // Leave stops tracking at the period's end and saves the
                                    // period with no notes or links.
                                    model.stop( day, type, name, period.getEnd() );
                                    model.addPeriod(
                                            day,
                                            type,
                                            name,
                                            null,
                                            null,
                                            null,
                                            null,
                                            period,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            (byte) 0,
                                            true );
                                }

                            } else {
                                Value assessableTime = null;
                                Value normalizedTime = null;
                                // Customer and occupation are cleared for non-job entries, while
                                // location, contract and cost unit are kept.
                                if( type != TTType.JOB ) {
                                    // Customer and occupation are cleared for non-job entries, but
                                    // their assessable and normalized time stay null.
                                    customer = null;
                                    occupation = null;
                                } else {
                                    if( !TTUtils.equals(
                                            model.getConfig().
                                            getUseAssessableTime(),
                                            UseAssessableTimeOptions.NONE,
                                            true ) &&
                                            model.getAssessableTimeMode() !=
                                            AssessableTimeMode.NONE ) {
                                        if( model.
                                                getAssessableTimeMode() ==
                                                AssessableTimeMode.EXTERNAL_JOB ) {
                                            Document jobDoc = model.
                                                    getJobInternal(
                                                    model.getJobIndexInternal(
                                                    jobId ) );
                                            if( jobDoc.booleanValue( "External" ) ) {
                                                assessableTime = new Value(
                                                        period.getHours() );
                                            }
                                        } else {
                                            Document project = model.
                                                    getProject( jobId );
                                            if( project != null ) {
                                                if( model.
                                                        getAssessableTimeMode() ==
                                                        AssessableTimeMode.EXTERNAL_PROJECT ) {
                                                    if( project.
                                                            booleanValue( "External" ) ) {
                                                        assessableTime = new Value(
                                                                period.getHours() );
                                                    }
                                                } else {
                                                    assessableTime = new Value(
                                                            period.getHours() );
                                                }
                                            }
                                        }
                                    }

                                    if( model.getConfig().getNormalizeTimes() ) {
                                        normalizedTime = new Value( period.getHours() );
                                    }

                                    if( presetOccupation && model.getConfig().getOccupations() && occupation == null ) {
                                        Document jobDoc = model.
                                                getJobInternal(
                                                model.getJobIndexInternal(
                                                jobId ) );
                                        if( jobDoc != null ) {
                                            occupation = jobDoc.documentLinkValue( "Occupation" );
                                        }
                                    }
                                }

                                // The common add for timed entries and for non-job entries that
                                // were given only a duration.
                                model.addPeriod(
                                        day,
                                        type,
                                        name,
                                        note,
                                        internalNote,
                                        assessableTime,
                                        normalizedTime,
                                        period,
                                        null,
                                        customer,
                                        occupation,
                                        location,
                                        contract,
                                        costUnit,
                                        (byte) 0,
                                        true );
                            }
                        }

                    }

                }
            }
            // Normalisation runs after all rows of the day are saved. Only employees whose
            // contract for the day sets NoUnionContract get their job hours recalculated. The
            // result is capped at the working hours of a day and written as both normalized and
            // assessable time.
            if( model.getConfig().getNormalizeTimes() ) {
                boolean hasNoUnionContract = false;

                // Normalisation reads the employee and contract for each day separately, so days
                // within one view can differ.
                Document employee = model.getEmployee();

                DateTime dayDate = model.getDate( day );

                Employee empUtil = new Employee( employee );

                // Without contracts in use, hasNoUnionContract stays false and no recalculation
                // happens for the day.
                if( empUtil.useContracts() ) {
                    Document contract = empUtil.getContract( dayDate );
                    if( contract != null && contract.booleanValue( "NoUnionContract" ) ) {
                        hasNoUnionContract = true;
                    }

                }

                AssessableTimeRestrictions restrictions = null;
                if( hasNoUnionContract ) {
                    restrictions = new AssessableTimeRestrictions();
                    // The cap is the model's working hours of a day, and the mode and preferred
                    // occupations are passed as configured.
                    restrictions.setMaxHours( model.getWorkingHoursDay() );
                    restrictions.setMode( (byte) 2 );
                    restrictions.setPreferedOccupationsForNormalization( application.getCollectionManager().
                            getCollection( "PreferedOccupationsForNormalization" ) );

                    Day day2 = model.getDay( day );
                    // Both passes walk the same periods list. A TimeBit with the same job, date
                    // and id i is built in each pass, so the result for an entry is looked up with
                    // an equivalent bit to the one that was added.
                    List periods = day2.getPeriods( true, true, true );
                    for( int i = 0; i < periods.size(); i++ ) {

                        DependentTimePeriod period = (DependentTimePeriod) periods.get( i );
                        if( period.getType() == TTType.JOB ) {
                            // The job is found through entityFinder by its id, which is the
                            // period's name for job rows.
                            Job job = (Job) entityFinder.find( new EntityAddress( EntityType.JOB,
                                    period.getName() ) );
                            TimeTracking timeTracking = (TimeTracking) entityFactory.create( EntityType.TIME_TRACKING );
                            timeTracking.setJob( job );
                            // Both passes use the same row date, so the bits they build carry the
                            // same date.
                            timeTracking.setDate( currentDate.getTime() );
                            TimeBit timeBit = new TimeBitSimple();
                            timeBit.setTimeTracking( timeTracking );
                            // The id is the position i as text, for example "3". Together with job
                            // and date it identifies the bit in both passes.
                            timeBit.setId( i + "" );
                            timeTracking.getPeriods().add( timeBit );

                            double normalizedTime = period.getHours();

                            restrictions.add(
                                    timeBit,
                                    normalizedTime );
                        }

                    }

                    // calculate runs once after all job periods of the day were added, so the cap
                    // applies across the whole day.
                    restrictions.calculate();

                    for( int i = 0; i < periods.size(); i++ ) {

                        DependentTimePeriod period = (DependentTimePeriod) periods.get( i );
                        if( period.getType() == TTType.JOB ) {
                            Job job = (Job) entityFinder.find( new EntityAddress( EntityType.JOB,
                                    period.getName() ) );
                            TimeTracking timeTracking = (TimeTracking) entityFactory.create( EntityType.TIME_TRACKING );
                            timeTracking.setJob( job );
                            timeTracking.setDate( currentDate.getTime() );
                            TimeBit timeBit = new TimeBitSimple();
                            timeBit.setTimeTracking( timeTracking );
                            timeBit.setId( i + "" );
                            timeTracking.getPeriods().add( timeBit );

                            double normalizedTime = restrictions.getAssessableTime( timeBit );

                            double assTimeBefore = period.getAssessableTime().doubleValue();
                            double normTimeBefore = period.getNormalizedTime().doubleValue();

                            // A period is updated only when either stored value differs from the
                            // calculated one. After the update both values are equal.
                            if( assTimeBefore != normalizedTime || normTimeBefore != normalizedTime ) {
                                period.setNormalizedTime( Value.create( normalizedTime ) );
                                period.setAssessableTime( Value.create( normalizedTime ) );

                                // The changed period object is written back through the day that
                                // supplied it.
                                day2.updatePeriod( period );
                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * The expand setters only change the flag. The column changes at the next install.
     */
    public void expandCustomer( boolean expand ) {

        customerExpanded = expand;
    }

    /**
     * Like expandCustomer, for the contract column.
     */
    public void expandContract( boolean expand ) {

        contractExpanded = expand;
    }

    /**
     * Like expandCustomer, for the cost unit column.
     */
    public void expandCostUnit( boolean expand ) {

        costUnitExpanded = expand;
    }

    /**
     * Like expandCustomer, for the occupation column.
     */
    public void expandOccupation( boolean expand ) {

        occupationExpanded = expand;
    }

    /**
     * Like expandCustomer, for the location column.
     */
    public void expandLocation( boolean expand ) {

        locationExpanded = expand;
    }

    /**
     * Public entry to install: rebuilds captions, selection lists and the grid from the current
     * model and flags.
     */
    public void reinstall() {

        install();
    }

    /**
     * Grows the number of rows by ADD_NEW_FIELD_COUNT and redraws.
     */
    public void moreNewRows() {

        // Example: 6 + 4 = 10 target rows per day, so a day with 3 entries offers 7 new rows.
        NEW_FIELD_COUNT += ADD_NEW_FIELD_COUNT;
        install();

    }

    /**
     * Never goes below 0, and install still draws at least one row per day.
     */
    public void fewerNewRows() {

        // Example: 6 - 4 gives 2. From 2, the next step would give -2, so the count is set to 0.
        NEW_FIELD_COUNT -= ADD_NEW_FIELD_COUNT;
        if( NEW_FIELD_COUNT < 0 ) {
            NEW_FIELD_COUNT = 0;
        }
        install();

    }

    /**
     * Returns the cached caption, or builds and registers one. On a clash, the earlier job is
     * renamed to "caption (its id)", the plain caption maps to "", and the new job gets "caption
     * (its id)". Example: jobs A and B both called "Design" end up as "Design (A)" and "Design
     * (B)", and jobIds holds "Design" -> "".
     */
    protected String getJobCaption( String jobId ) {

        String caption = jobNames.get( jobId );

        if( caption == null ) {

            // The job document is fetched through the model's internal index, and createJobCaption
            // reads its descriptive fields.
            Document job = model.getJobInternal(
                    model.getJobIndexInternal( jobId ) );

            caption = createJobCaption( job );

            // An existing "" value means the plain caption is already shared. A third job with the
            // same caption only adds its own suffixed name and renames nothing.
            if( jobIds.get( caption ) != null ) {
                String otherJobId = jobIds.get( caption );
                if( !otherJobId.equals( "" ) ) {
                    jobIds.put( caption, "" );
                    String otherJobDescription = caption + " (" + otherJobId + ")";
                    jobNames.put( otherJobId, otherJobDescription );
                    jobIds.put( otherJobDescription, otherJobId );
                }
                caption = caption + " (" + jobId + ")";
            }

            // Both directions are registered, so isJob and storeFieldValues can map the caption
            // back to this job.
            jobNames.put( jobId, caption );
            jobIds.put( caption, jobId );

        }

        return caption;
    }

    /**
     * Joins the job's descriptive fields, separated by spaces. The Employee field is left out when
     * jobDescriptionWithoutEmployee is set, and the Number and Job fields when
     * jobDescriptionWithoutNumbers is set. The project name is added before or after the job
     * fields when configured.
     */
    private String createJobCaption( Document job ) {

        StringBuffer caption = new StringBuffer();
        for( int i = 0; i < job.size(); i++ ) {
            // Only descriptive fields contribute, in the order they appear in the document.
            if( job.isDescriptive( i ) ) {
                String name = job.getName( i );
                if( (!jobDescriptionWithoutEmployee || !name.equals( "Employee" )) &&
                        (!jobDescriptionWithoutNumbers ||
                        (!name.equals( "Number" ) && !name.equals( "Job" ))) ) {
                    // The separator depends on the field's position, not on whether text was added
                    // before. Every field after position 0 is preceded by a space.
                    caption.append( (i > 0 ? " " : "") + job.getLocalizedValue( i ) );
                }
            }
        }

        // The Job field value is the id passed to model.getTopProject.
        String jobId = job.stringValue( "Job" );

        if( withProjectNames ) {

            String projectName = "";

            DocumentLink projectLink = job.documentLinkValue( "Project" );

            // The top project replaces the job's own project link. If the model has no top
            // project, the caption shows "No Project".
            if( useNameOfTopProject ) {
                Document project = model.getTopProject( jobId );
                if( project == null ) {
                    projectLink = null;
                } else {
                    projectLink = new DocumentLink( project );
                }
            }

            if( projectLink == null ) {
                projectName += application.getCaption(
                        "TimeTracker", "No Project" );

            } else {

                projectLink.setAccessControl( false );

                // The project is read with access control off. A load failure puts an error
                // caption into the job caption instead of throwing.
                try {

                    Document project = application.getDocument( projectLink );

                    for( int i = 0; i < project.size(); i++ ) {
                        if( project.isDescriptive( i ) ) {
                            String name = project.getName( i );
                            // In the project part, jobDescriptionWithoutNumbers drops the Number
                            // and Project fields. jobDescriptionWithoutEmployee has no effect
                            // here.
                            if( !jobDescriptionWithoutNumbers ||
                                    (!name.equals( "Number" ) && !name.equals( "Project" )) ) {
                                projectName +=
                                        (i > 0 ? " " : "") + project.getLocalizedValue( i );
                            }
                        }
                    }
                } catch( Exception ex ) {

                    projectName += application.getCaption(
                            "Error", "Error while loading Project-Document" );
                }
            }
            // Example: job text "Design" and project text "Web" give "Web - Design" when
            // projectNamesFirst is set, and "Design - Web" otherwise.
            if( projectNamesFirst ) {
                caption.insert( 0, projectName + " - " );
            } else {
                caption.append( " - " + projectName );
            }
        }

        // Long captions are cut to maxDescriptionLength - 5 characters, followed by "... " and a
        // counter that is not yet in jobIds. With 20, the result is 15 characters + "... " + "1" =
        // 20 characters. A second job cut to the same text gets "2".
        if( caption.length() > maxDescriptionLength ) {
            caption = new StringBuffer(
                    caption.substring( 0, maxDescriptionLength - 5 ) + "... " );
            int captionIndex = 1;
            while( jobIds.get( caption.toString() + captionIndex ) != null ) {
                captionIndex++;
            }
            caption = caption.append( captionIndex );
        }

        return caption.toString();
    }

    /**
     * Fetches the day's shared collection by name. createSelections clears and refills it, and the
     * What fields point to it.
     */
    private ValueList getSelection( int day ) {

        ValueList selection = application.getCollectionManager().
                getCollection( getSelectionName( day ) );
        return selection;

    }

    /**
     * One selection collection per date string, shared through the collection manager.
     */
    private String getSelectionName( int day ) {

        return "JobsToDo_" + model.getDate( day ).getDateString();

    }

    /**
     * Rebuilds the job captions and, for each day, the selection list of the What fields. Captions
     * for every day are created in a first pass before any list is filled. A clash found later
     * renames earlier jobs, and filling lists in the same pass would keep their old captions.
     */
    private void createSelections() {

        // Both maps are emptied first, so captions from an earlier model or configuration do not
        // survive a redraw.
        jobNames.clear();
        jobIds.clear();

        ValueList jobsForEmployee = null;
        if( usePerDiems ) {

            jobsForEmployee = application.getCollectionManager().getCollection( "JobsForEmployee" );
            jobsForEmployee.clear();

            // Every job the model lists is offered for per diems, without the access and isAddAble
            // checks used for day selections.
            for( int j = 0; j < model.jobCount(); j++ ) {
                Document job = model.getJob( j );
                jobsForEmployee.add( new Value( new DocumentLink( job ) ) );
            }
            jobsForEmployee.sort( new Sorting( application ) );
        }

        // Only jobs with access 9 that the model lets this day add are captioned and offered.
        for( int day = 0; day < model.getDayCount(); day++ ) {
            for( int j = 0; j < model.jobCount(); j++ ) {
                Document job = model.getJob( j );
                String jobId = job.getValue( "Job" ).stringValue();
                // A probe period for the day's date, with type JOB and this job id, is passed to
                // isAddAble, and 0 means allowed. Access 9 from getJobAccess is required as well.
                if( model.getJobAccess( jobId ) == 9 &&
                        model.isAddAble( new DependentTimePeriod(
                        model.getDate( day ), model.getDate( day ),
                        model.getDate( day ), null,
                        TTType.JOB, jobId, null, null, null, null, null, null, null, null, null, (byte) 0, null ) ) == 0 ) {
                    getJobCaption( jobId );
                }
            }

        }

        for( int day = 0; day < model.getDayCount(); day++ ) {

            // The shared collection is emptied before it is filled again, so no choice is left
            // over from an earlier draw.
            ValueList selection = getSelection( day );

            selection.clear();

            // Job captions are gathered in a separate list so they can be sorted on their own
            // before being added to the selection.
            ValueList jobList = new ValueListImpl( application );

            for( int j = 0; j < model.jobCount(); j++ ) {
                Document job = model.getJob( j );
                String jobId = job.getValue( "Job" ).stringValue();
                if( model.getJobAccess( jobId ) == 9 &&
                        model.isAddAble( new DependentTimePeriod(
                        model.getDate( day ), model.getDate( day ),
                        model.getDate( day ), null,
                        TTType.JOB, jobId, null, null, null, null, null, null, null, null, null, (byte) 0, null ) ) == 0 ) {
                    jobList.add( new Value(
                            jobNames.get( jobId ) ) );
                }
            }

            // Jobs already tracked on the day are listed even when they are not offered for new
            // entries. A job without a caption yet is captioned here and registered in both maps.
            int count = model.periodCount( day, -2,
                    true, true );

            for( int i = 0; i < count; i++ ) {

                DependentTimePeriod period =
                        model.getPeriod( day, i, -2, true, true );

                // A job missing from jobNames is captioned directly with createJobCaption, without
                // the clash handling of getJobCaption.
                if( period.getType() == TTType.JOB ) {

                    if( jobNames.
                            get( period.getName() ) ==
                            null ) {
                        Document job = model.
                                getJobInternal(
                                model.getJobIndexInternal(
                                period.getName() ) );
                        String description =
                                createJobCaption( job );
                        jobNames.put( period.getName(),
                                description );
                        jobIds.put( description,
                                period.getName() );
                        jobList.
                                add( new Value( description ) );

                    } else {
                        jobList.add( new Value(
                                jobNames.
                                get( period.getName() ) ),
                                (byte) 1 );
                    }
                }

            }

            // Job captions are sorted first. Presence choices are appended after them in their
            // given order.
            jobList.sort( new Sorting( application ) );
            selection.add( jobList, false );

            // Come, Leave and ComeAndLeave are offered only when work time is tracked, PRESENT may
            // be tracked, and presence access is 9.
            if( model.trackWorktime() &&
                    model.checkAllowTrackingOfPresence(
                    WorkingTimeType.PRESENT.toString() ) == true &&
                    model.getPresenceAccess() == 9 ) {

                selection.add( new Value( application.getCaption( "TimeTracker",
                        "Come" ) ) );
                selection.add( new Value( application.getCaption( "TimeTracker",
                        "Leave" ) ) );
                selection.add( new Value( application.getCaption( "TimeTracker",
                        "ComeAndLeave" ) ) );
            }
            // Half and full vacation are offered only when vacations are not hourly. With hourly
            // vacations, Holyday is listed among the other names below.
            if( noWorkingTimes == false ) {
                if( model.checkAllowTrackingOfPresence( "Holyday" ) &&
                        hourlyVacation == false ) {
                    selection.add( new Value( application.getCaption( "TimeTracker",
                            "HalfVacation" ) ) );
                    selection.add( new Value( application.getCaption( "TimeTracker",
                            "FullVacation" ) ) );
                }

                // Starts from the config switch and is then narrowed by the employee's
                // TrackingRestriction date for this day.
                boolean restrictPresenceCollection = model.getConfig().getRestrictPresenceCollection();

                DateTime currentDate = model.getDate( day );

                Document employee = model.getEmployee();
                // With a TrackingRestriction date, days on or before that date get none of the
                // other presence types. An empty date lifts the restriction.
                if( restrictPresenceCollection ) {

                    if( employee.getValue( "TrackingRestriction" ).isNull() ) {
                        // no restriction date set
                        restrictPresenceCollection = false;
                    } else {
                        DateTime restrictionDate = employee.dateValue( "TrackingRestriction" );
                        // compare <= 0 means the restriction date itself is still restricted, and
                        // only later days are free.
                        if( currentDate.compare( restrictionDate ) <= 0 ) {
                            // day lies within the restriction
                            restrictPresenceCollection = true;
                        } else {
                            // day lies after the restriction
                            restrictPresenceCollection = false;
                        }
                    }
                }

                // Other names are filtered as follows. Presence types need access 9 and permission
                // to track them. PRESENT is already covered above, and Holyday is left out when
                // vacations are not hourly.
                ValueList workingTimeNames = model.getOtherNames();

                for( int i = 0; i < workingTimeNames.size(); i++ ) {
                    String name = workingTimeNames.get( i ).stringValue();
                    TTType type = model.getModel().getType( name );
                    if( type == TTType.PRESENCE &&
                            model.getPresenceAccess() != 9 ) {
                        continue;
                    }
                    if( type == TTType.PRESENCE &&
                            name.equals( WorkingTimeType.PRESENT.toString() ) ) {
                        continue;
                    }
                    if( hourlyVacation == false && type == TTType.PRESENCE &&
                            name.equals( "Holyday" ) ) {
                        continue;
                    }
                    if( type == TTType.PRESENCE &&
                            model.checkAllowTrackingOfPresence( name ) == false ) {
                        continue;

                    }
                    if( type == TTType.PRESENCE &&
                            restrictPresenceCollection ) {
                        continue;

                    }
                    // Names are offered as their TimeTracker captions. storeFieldValues maps them
                    // back with getCaptionBack.
                    selection.add( new Value( application.getCaption( "TimeTracker", name ) ) );
                }
            }

        }

        // The sub-occupation cache survives redraws only when allSubOccupations is set. Otherwise
        // each redraw recomputes the lists on demand.
        if( allSubOccupations == false ) {
            // With allSubOccupations set, computed lists are kept for the life of the view.
            occupationsCalculated.clear();
        }

    }

    private void addLabel( int x, int y, int w, int h, String caption, String background, String foreground ) {

        // String colours are wrapped in Values, and a null colour stays null.
        addLabel( x, y, w, h, caption, background == null ? null : new Value( background ),
                foreground == null ? null : new Value( foreground ) );

    }

    /**
     * Labels are named after their grid position, so each cell has one label name.
     */
    private void addLabel( int column, int y, int c, int r, String caption, Value background, Value foreground ) {

        ViewComponent component = createViewComponent(
                (byte) 1,
                "Label_" + column + "_" + y,
                column,
                y,
                c, r );
        ((LabelComponent) component).setCaption( caption );
        ((LocalizeableComponent) component).setAutoTranslate( false );
        if( foreground != null ) {
            component.setForegroundColor( foreground );
        }
        // A null background leaves the label transparent, so the cell shows whatever lies beneath
        // it.
        if( background != null ) {
            component.setOpaque( true );
            component.setBackgroundColor( background );
        } else {
            component.setOpaque( false );
        }
    }

    /**
     * The key links a row's fields to storeFieldValues, which rebuilds it from the same period and
     * the same position i. Hours-only entries use type, name and position. Others use type, name,
     * start and end, with ':' turned into '_', so 08:00 becomes 08_00 and the key holds no colon.
     */
    private String createKey( DependentTimePeriod period, int i ) {

        if( period.isHoursOnly() ) {

            // Including i keeps two hours-only entries with the same type and name apart.
            return period.getType() + "," + period.getName() + "," + i;

        } else {

            // Two timed entries with the same type, name, start and end get the same key, and
            // their fields share names.
            String startTime = period.getStart().getTimeString().replace( ':', '_' );
            String endTime = period.getEnd().getTimeString().replace( ':', '_' );

            return period.getType() + "," + period.getName() +
                    "," + startTime + "," + endTime;

        }

    }

    /**
     * True when the text is a caption registered in jobIds. Captions of the five fixed choices are
     * first mapped back to their internal names in the current language and never count as jobs.
     */
    private boolean isJob( String name ) {

        Captions captions = model.getApplication().getCaptions();
        String language = application.getLanguage();
        String internalName = name;
        // Without captions for the current language, the text is compared as typed.
        if( captions.hasLanguage( language ) ) {
            internalName = captions.getBack( "TimeTracker", name, language );
        }
        if( internalName != null && (internalName.equals(
                "HalfVacation" ) || internalName.equals(
                "FullVacation" ) || internalName.equals(
                "ComeAndLeave" ) || internalName.equals(
                "Come" ) || internalName.equals( "Leave" )) ) {
            return false;
        }

        // The answer depends on jobIds as createSelections and getJobCaption left it, so it
        // changes only when install rebuilds the maps.
        if( jobIds.containsKey( name ) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always takes exactly one cell: an editable field, a label, or an empty label for CUSTOM and
     * time mode 1 rows.
     */
    private void addNoteField( DependentTimePeriod dependentTimePeriod, DependentTimePeriod wholePeriod, int day, String key, boolean modifyAble, int column, int y ) {

        if( dependentTimePeriod.getType() != TTType.CUSTOM &&
                dependentTimePeriod.getTimeMode() != 1 ) {
            // The field name ends in the row key, which storeFieldValues rebuilds to read the note
            // back.
            String fieldName = "Field_Note_" + day + "_" + key;
            if( document.hasValue( fieldName ) ) {
                document.setValue( fieldName,
                        dependentTimePeriod.getNote() );
            } else {
                document.addValue( fieldName,
                        new Value( dependentTimePeriod.getNote() ), false );
            }
            // Without the Note right or modify permission the note is shown as text, but its value
            // is still written to the document.
            if( isFieldUserEnabled( "Note" ) && modifyAble ) {
                ViewComponent component = createViewComponent(
                        (byte) 3, fieldName,
                        column, y, 1, 1 );
                ((FieldComponent) component).setTextColumns( 40 );
                component.setOpaque( false );
                if( wholePeriod.getBGColor() != null ) {
                    component.setOpaque( true );
                    component.setBackgroundColor( Value.create( wholePeriod.getBGColor() ) );
                }
                if( wholePeriod.getColor() != null ) {
                    component.setForegroundColor( Value.create( wholePeriod.getColor() ) );
                }
            } else {
                addLabel( column, y, 1, 1, dependentTimePeriod.getNote(),
                        wholePeriod.getBGColor(), wholePeriod.getColor() );
            }
        } else {

            addLabel(
                    column, y, 1, 1, "",
                    wholePeriod.getBGColor(), wholePeriod.getColor() );
        }

    }

    /**
     * Creates the field once and keeps its value across redraws. The field is always editable.
     */
    private void addNewNoteField( int day, int i, int column, int y ) {

        // Numbered like the other new-row fields, so storeFieldValues reads Field_NewNote with the
        // same day and row prefix.
        String fieldName = "Field_NewNote_" + day + "_" + i;
        if( !document.hasValue( fieldName ) ) {
            document.addValue( fieldName, new Value( (byte) '\0' ), false );
            document.setProperty( fieldName, "AutoTranslate",
                    new Value( false ) );

        }
        ViewComponent component = createViewComponent(
                (byte) 3, fieldName, column, y, 1, 1 );
        ((FieldComponent) component).setTextColumns( 40 );
        component.setOpaque( false );

    }

    /**
     * Name of a collection set as the Collection property on internal note fields. null leaves the
     * property unset.
     */
    private String internalNoteCollection;

    public String getInternalNoteCollection() {

        return internalNoteCollection;
    }

    /**
     * Affects only fields drawn at the next install.
     */
    public void setInternalNoteCollection( String internalNoteCollection ) {

        this.internalNoteCollection = internalNoteCollection;
    }

    /**
     * true means an empty internal note is accepted when saving.
     */
    private boolean internalNoteNull = true;

    public boolean getInternalNoteNull() {

        return internalNoteNull;
    }

    /**
     * The constructor sets this from the config's InternalNoteNull value.
     */
    public void setInternalNoteNull( boolean internalNoteNull ) {

        this.internalNoteNull = internalNoteNull;
    }

    /**
     * Redraws through reinstall, which runs install.
     */
    public void reloadDayListView() {

        reinstall();
    }

}
