/*
 * Holds a project-planning view configuration inside a Document. createConfigurationDocument
 * builds a new document with default values. setDocument attaches a document and rebuilds the
 * column list from its numbered Column fields. The Gantt, view and strategy getters and setters
 * read and write named values of that document directly. autoUpdate brings stored documents whose
 * Version property is below the version constant up to date against a freshly built template.
 * Every instance method reads the document field, so setDocument must be called before any getter,
 * setter or column use.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectPlanning.FieldColumn;
import de.norvovex.projectPlanning.PlanViewColumn;
import de.norvovex.projectPlanning.TimingColorMode;
import de.norvovex.projectPlanning.TimingEditMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Configuration class for the Gantt Planer that reads and writes to a document.
 */
public class DocumentBasedConfiguration extends SimpleConfiguration implements
        GanttConfiguration,
        ProjectPlanningStrategy {
    
    /**
     * Structure version of configuration documents. autoUpdate rebuilds any document whose stored
     * Version property is lower, so raising this number makes the next autoUpdate run rework every
     * stored configuration.
     */
    private static final int version = 23;

    /**
     * Backing document shared by all instance accessors. It is null until setDocument runs, and
     * any accessor called before then throws NullPointerException.
     */
    private Document document;

    /**
     * Returns the document that partly holds this configuration.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Sets the document that will hold part of this configuration.
     */
    public void setDocument(Document document) {
        // The document is stored before fetch runs, because fetch reads columns from this field.
        this.document = document;
        // Rebuilds the inherited column list at once, so attaching a different document also
        // replaces the columns.
        fetch();
    }

    /**
     * Fetches columns from the document.
     */
    private void fetch() {
        // Maps each column's sort key to the column, so the map's values come out ordered by the
        // Sort text rather than by column index.
        SortedMap columnsSorted = new TreeMap();

        // The loop runs through every index from 0 to 999 even when some are missing, so gaps such
        // as an absent Column10 do not stop the scan. Past 999 it continues only while consecutive
        // ColumnN_Name values exist.
        for (int columnIndex = 0; document.hasValue("Column" + columnIndex + "_Name") || columnIndex < 1000; columnIndex++) {

            // Indices with no Name value are skipped completely; their Sort, Visible, ReadOnly and
            // Size values are never read.
            if (document.hasValue("Column" + columnIndex + "_Name")) {
                PlanViewColumn column = null;
                // All five settings of one column share this prefix, for example "Column3_" for
                // Column3_Name, Column3_Sort and so on.
                String pre = "Column" + columnIndex + "_";
                String name = document.stringValue(pre+"Name");
                String sort = document.stringValue(pre+"Sort");
                boolean visible = document.booleanValue(pre+"Visible");
                boolean readOnly = document.booleanValue(pre+"ReadOnly");
                int size = document.intValue(pre+"Size");
                
                // The Name is matched against fixed strings with exact, case-sensitive equals. A
                // name that matches none of them leaves column null, and that slot is then left
                // out of the list.
                if (name.equals("EntityTypeIcon")) {
                    column = new EntityTypeColumnImpl();
                } else
                if (name.equals("DeleteButton")) {
                    // createConfigurationDocument writes no DeleteButton or SplitButton name, so
                    // these button columns appear only when a document's Column name holds one of
                    // these strings.
                    column = ConfigurationUtils.createButtonColumn("Delete",
                            "remove_b1_lightgray_22.gif");
                } else
                    // button for splitting a job
                    if (name.equals("SplitButton")) {
                        column = ConfigurationUtils.createButtonColumn("SplitJob",
                            "documents_b1_lightgray_22.gif");
                    } else
                if (name.equals("FixedField")) {
                    // Each field name below maps to its own column class, except NumberField,
                    // which is built through ConfigurationUtils for the Number field.
                    column = new FixedColumn();
                } else if (name.equals("NumberField")) {
                    column = ConfigurationUtils.createFieldColumn("Number", 10);
                } else if (name.equals("DescriptionField")) {
                    column = new DescriptionColumn();
                } else if (name.equals("EstimatedTimeField")) {
                    column = new EstimatedTimeColumn();
                } else if (name.equals("BeginDatePlanningField")) {
                    column = new BeginDatePlanningColumn();
                } else if (name.equals("EndDatePlanningField")) {
                    column = new EndDatePlanningColumn();
                } else if (name.equals("ProjectField")) {
                    column = new ProjectColumn();
                } else if (name.equals("EmployeeField")) {
                    column = new EmployeeColumn();
                } else if (name.equals("OccupationField")) {
                    column = new OccupationColumn();
                } else if (name.equals("PhaseField")) {
                    column = new PhaseColumn();
                } else if (name.equals("PriorityField")) {
                    column = new PriorityColumn();
                }
                else if (name.equals("ExternalField")) {
                    column = new ExternalColumn();
                }
                else if (name.equals("AutoReleaseForTTField")) {
                    column = new AutoReleaseForTTColumn();
                }
                else if (name.equals("ResourceField")) {
                    column = new ResourceColumn();
                }
                else if (name.equals("ProbabilityField")) {
                    column = new ProbabilityColumn();
                }
                // Visibility applies to every recognised column. ReadOnly and Size reach only
                // columns that are FieldColumn instances; other column kinds ignore those two
                // settings.
                if (column != null) {
                    column.setVisible(visible);
                    if (column instanceof FieldColumn) {
                        ((FieldColumn)column).setReadOnly(readOnly);
                        ((FieldColumn)column).setTextColumns(size);
                    }
                    // The second part is the number of columns already added: 0 for the first
                    // column, 1 for the next, and so on. Two columns with the same Sort text
                    // therefore still differ in that part of the key.
                    Comparable sortKey = new SimpleCompoundComparable(
                            sort, new Integer(columnsSorted.size()));
                    // With the default Sort letters, ExternalField (Column12, "O") is placed after
                    // AutoReleaseForTTField (Column13, "M"), because the order comes from the
                    // letters and not from the indices.
                    columnsSorted.put(sortKey, column);
                }
                // The list is rebuilt and handed to setColumns after each named slot, so the last
                // call holds the full sorted set. A name that matches no column still triggers
                // this call. When no ColumnN_Name exists at all, setColumns is never called and
                // the previous columns stay.
                List columns = new java.util.ArrayList();
                columns.addAll(columnsSorted.values());
                setColumns(columns);
            }
        }
    }

    /**
     * Creates a new configuration document.
     */
    public static Document createConfigurationDocument(Application application) {

        // Stays null unless every put succeeds, so the method returns null when
        // DuplicateValueException is thrown.
        Document document = null;

        try {
            DocumentHelper dh = new DocumentHelper();

            // Document-level settings: the document type, access-right values, this class as the
            // DefaultView, and the four tabs that the Tab= entries of the fields below refer to.
            dh.put("DocumentType=ProjectPlanningConfiguration UseAccessRights=1"
                +" CreateAccessRights=5000 DefaultView=rav:de.norvovex.projectPlanning.config.DocumentBasedConfiguration "
                + "Tabs=View,Columns,Strategy,Gantt");

            // View
            dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=" + application.getCaption("System", "new") + " Tab=View");
            // The Value, Collection and CaptionsCategory entries tie a field to a named selection
            // list and its captions. DetailLevel starts at 3, NewEntityRows at 10 and ProjectOrder
            // at "EndStart".
            dh.put("FieldName=ViewMode CaptionsCategory=Value.ProjectPlanningViewMode Type=INTEGER IsKey=0 Collection=ProjectPlanningViewModes FieldValue=0 Tab=View");
            dh.put("FieldName=JobMode Type=BOOLEAN IsKey=0 FieldValue=0 Tab=View");
            dh.put("FieldName=DurationFormat CaptionsCategory=Value.DurationFormat Collection=DurationFormats Type=INTEGER IsKey=0 FieldValue=0 Tab=View");
            dh.put("FieldName=ProjectOrder Collection=ProjectOrder Type=STRING IsKey=0 FieldValue=EndStart Tab=View");
            dh.put("FieldName=DetailLevel CaptionsCategory=DateIntervals Collection=DateDetailLevels Type=INTEGER IsKey=0 FieldValue=3 Tab=View");
            dh.put("FieldName=NewEntityRows Type=INTEGER IsKey=0 FieldValue=10 Tab=View");
            // These defaults, CHECKBOXES and NONE, are the same values that getTimingEditMode and
            // getTimingColorMode return when the stored text cannot be resolved.
            dh.put("FieldName=TimingEditMode Type=STRING IsKey=0 Collection=TimingEditModes FieldValue=CHECKBOXES AutoTranslate=1 Tab=View");
            dh.put("FieldName=TimingColorMode Type=STRING IsKey=0 Collection=TimingColorModes FieldValue=NONE AutoTranslate=1 Tab=View");
            dh.put("FieldName=SortDescriptive Type=BOOLEAN IsKey=0 FieldValue=0 AutoTranslate=1 Tab=View");

            // Columns
            dh.put("FieldName=Column0_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=EntityTypeIcon Tab=Columns CaptionsCategory=ProjectPlanning");
            // Each column slot has five fields: Name, Sort, Visible, ReadOnly and Size. Name is
            // disabled so the slot's column kind cannot be edited, while the Sort letter (A for
            // this slot) sets its place in fetch.
            dh.put("FieldName=Column0_Sort Size=10 Type=STRING IsKey=0 FieldValue=A Tab=Columns CaptionsCategory=ProjectPlanning");
            // Visible is disabled only for slot 0, so the EntityTypeIcon column stays shown. In
            // the other slots the user can switch visibility.
            dh.put("FieldName=Column0_Visible Enabled=0 Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column0_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            // Slots 0 and 1 have no default Size, unlike slots 2 to 9, which get widths from 5 to
            // 20.
            dh.put("FieldName=Column0_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column1_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=FixedField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column1_Sort Size=10 Type=STRING IsKey=0 FieldValue=B Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column1_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column1_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column1_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column2_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=NumberField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column2_Sort Size=10 Type=STRING IsKey=0 FieldValue=C Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column2_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column2_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column2_Size Size=5 Type=INTEGER IsKey=0 FieldValue=10 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column3_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=DescriptionField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column3_Sort Size=10 Type=STRING IsKey=0 FieldValue=D Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column3_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column3_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column3_Size Size=5 Type=INTEGER IsKey=0 FieldValue=20 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column4_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=EstimatedTimeField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column4_Sort Size=10 Type=STRING IsKey=0 FieldValue=E Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column4_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column4_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column4_Size Size=5 Type=INTEGER IsKey=0 FieldValue=8 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column5_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=BeginDatePlanningField" +
                " Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column5_Sort Size=10 Type=STRING IsKey=0 FieldValue=F Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column5_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column5_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column5_Size Size=5 Type=INTEGER IsKey=0 FieldValue=5 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column6_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=EndDatePlanningField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column6_Sort Size=10 Type=STRING IsKey=0 FieldValue=G Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column6_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column6_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column6_Size Size=5 Type=INTEGER IsKey=0 FieldValue=5 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column7_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=ProjectField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column7_Sort Size=10 Type=STRING IsKey=0 FieldValue=H Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column7_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column7_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column7_Size Size=5 Type=INTEGER IsKey=0 FieldValue=20 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column8_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=EmployeeField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column8_Sort Size=10 Type=STRING IsKey=0 FieldValue=I Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column8_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column8_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column8_Size Size=5 Type=INTEGER IsKey=0 FieldValue=20 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column9_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=OccupationField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column9_Sort Size=10 Type=STRING IsKey=0 FieldValue=J Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column9_Visible Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column9_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column9_Size Size=5 Type=INTEGER IsKey=0 FieldValue=20 Tab=Columns CaptionsCategory=ProjectPlanning");

            // The Job template decides which optional columns exist. Phase and ResourceItem
            // columns are added only when that template has the matching field.
            Document jobTemplate = application.getTemplate("Job");

            if (jobTemplate.hasValue("Phase")) {
                // A hidden, disabled flag that records that the Phase column was created.
                dh.put("FieldName=HasPhase Enabled=0 Visible=0 Type=BOOLEAN IsKey=0 FieldValue=1");

                // When the Job template has no Phase field, index 10 stays empty, and fetch skips
                // it because its scan runs on to index 999.
                dh.put("FieldName=Column10_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=PhaseField Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column10_Sort Size=10 Type=STRING IsKey=0 FieldValue=K Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column10_Visible Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column10_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column10_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            }

            dh.put("FieldName=Column11_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=PriorityField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column11_Sort Size=10 Type=STRING IsKey=0 FieldValue=L Tab=Columns CaptionsCategory=ProjectPlanning");
            // Slots 10 to 15 start hidden (Visible=0) and have no default Size, so they appear
            // only after a user enables them.
            dh.put("FieldName=Column11_Visible Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column11_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column11_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column12_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=ExternalField Tab=Columns CaptionsCategory=ProjectPlanning");
            // This slot's letter is O, not N, so ExternalField sorts after AutoReleaseForTTField
            // (M) although its index is lower.
            dh.put("FieldName=Column12_Sort Size=10 Type=STRING IsKey=0 FieldValue=O Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column12_Visible Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column12_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column12_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");

            dh.put("FieldName=Column13_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=AutoReleaseForTTField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column13_Sort Size=10 Type=STRING IsKey=0 FieldValue=M Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column13_Visible Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column13_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column13_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");


            // Same pattern as Phase: slot 14 and its HasResourceItem flag exist only when the Job
            // template has ResourceItem.
            if (jobTemplate.hasValue("ResourceItem")) {
                dh.put("FieldName=HasResourceItem Enabled=0 Visible=0 Type=BOOLEAN IsKey=0 FieldValue=1");

                dh.put("FieldName=Column14_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=ResourceField Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column14_Sort Size=10 Type=STRING IsKey=0 FieldValue=P Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column14_Visible Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column14_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
                dh.put("FieldName=Column14_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            }
            // probability of job completion
            dh.put("FieldName=Column15_Name Enabled=0 Type=STRING IsKey=0 Collection=ProjectPlanningColumns FieldValue=ProbabilityField Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column15_Sort Size=10 Type=STRING IsKey=0 FieldValue=Q Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column15_Visible Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column15_ReadOnly Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
            dh.put("FieldName=Column15_Size Size=5 Type=INTEGER IsKey=0 Tab=Columns CaptionsCategory=ProjectPlanning");


            // Gantt
            dh.put("FieldName=ShowMilestones Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowProjects Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowProcesses Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowJobs Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowPlanned Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowTracked Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowDates Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowEmployees Type=BOOLEAN IsKey=0 FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowLinks Type=BOOLEAN IsKey=0 FieldValue=1 Tab=Gantt");
            
            // Strategy Tab
            dh.put("FieldName=PriorityModes Type=COLLECTION Collection=ProjectPlanningPriorityModes IsKey=0 Tab=Strategy CaptionsCategory=ProjectPlanning AutoTranslate=1");
            // ConsumptionMode starts as GREEDY, which is also the fallback in getConsumptionMode.
            // PriorityModes starts with no value, so getPriorityModes returns an empty list for a
            // new document.
            dh.put("FieldName=ConsumptionMode Type=STRING Collection=ProjectPlanningConsumptionModes IsKey=0 Tab=Strategy FieldValue=GREEDY CaptionsCategory=ProjectPlanning AutoTranslate=1");
            // MaxJobsPerDay and MinHoursPerJob get no FieldValue, so their getters return whatever
            // the document yields for an unset value.
            dh.put("FieldName=MaxJobsPerDay Type=INTEGER IsKey=0 Tab=Strategy");
            dh.put("FieldName=MinHoursPerJob Type=FLOAT IsKey=0 Tab=Strategy");
            // Default written as "0,75" with a decimal comma, and limited to values strictly
            // between 0 and 1 by MinExclusive and MaxExclusive.
            dh.put("FieldName=CooperativeDecreaseFactor Type=FLOAT IsKey=0 Tab=Strategy FieldValue=0,75 MinExclusive=0 MaxExclusive=1");
            dh.put("FieldName=ApplyEmployeeRestrictions Type=BOOLEAN IsKey=0 Tab=Strategy FieldValue=0");

            // The document is assigned only after all puts have succeeded. It is then bound to the
            // application's "Settings" datastore.
            document = dh.getDocument(application);
            document.setDatastore(application.getDatastore("Settings"));

        }

        catch (DuplicateValueException ex) {
            // Only DuplicateValueException is caught here. It is logged and not rethrown, and the
            // caller receives null.
            application.log(ex);
        }

        return document;
    }

    // INTERFACE GanttConfiguration

    public byte getDetailLevel() {
        // Stored as an integer and narrowed to byte, which keeps only the low 8 bits. The default
        // 3 stays 3, but a stored 300 would read as 44.
        return (byte) document.intValue("DetailLevel");
    }

    public void setDetailLevel(byte detailLevel) {
        document.setValue("DetailLevel", detailLevel);
    }

    public String getOrder() {
        // The Gantt "order" is kept under the field name ProjectOrder, not Order.
        return document.stringValue("ProjectOrder");
    }

    public void setOrder(String order) {
        document.setValue("ProjectOrder", order);
    }

    public int getNewEntityRowsCount() {
        // The getter's name ends in Count while the setter below is setNewEntityRows; both use the
        // NewEntityRows field.
        return document.intValue("NewEntityRows");
    }

    public void setNewEntityRows(int newEntityRows) {
        document.setValue("NewEntityRows", newEntityRows);
    }

    public byte getDurationFormat() {
        // Narrowed to byte like getDetailLevel. The value is an index into the DurationFormats
        // selection list and starts at 0.
        return (byte) document.intValue("DurationFormat");
    }

    public void setDurationFormat(byte durationFormat) {
        document.setValue("DurationFormat", durationFormat);
    }

    public byte getViewMode() {
        // Narrowed to byte; the default 0 comes from the ProjectPlanningViewModes selection list.
        return (byte) document.intValue("ViewMode");
    }

    public void setViewMode(byte viewMode) {
        document.setValue("ViewMode", viewMode);
    }

    public boolean getJobMode() {
        // Read as a boolean; the new-document default is off.
        return document.booleanValue("JobMode");
    }

    public void setJobMode(boolean jobMode) {
        document.setValue("JobMode", jobMode);
    }

    /**
     * Updates all configuration documents in a collection, as necessary.
     */
    public static void autoUpdate(CollectionDocument documents) {
        // The application comes from the collection and is used to build the template once.
        Application application = documents.getApplication();

        // One template serves every document in the collection instead of one template per
        // document. It comes from ConfigurationUtils, not from this class's own factory.
        Document template = ConfigurationUtils.createConfigurationDocument(application);

        // Each document is checked on its own; those already at the current version are left
        // untouched.
        for (int i = 0; i < documents.getDocumentCount(); i++) {
            Document document = documents.getDocument(i);
            autoUpdate(document, template);
        }
    }

    /**
     * Updates one configuration document, as necessary.
     */
    public static void autoUpdate(Document document) {
        Application application = document.getApplication();
        // Builds a new template on each call. The collection overload avoids that cost when many
        // documents are updated.
        Document template = ConfigurationUtils.createConfigurationDocument(application);
        autoUpdate(document, template);
    }

    /**
     * Updates one configuration document, as necessary.
     */
    private static void autoUpdate(Document document, Document template) {
        // A document with no Version property counts as version 0, so it is always updated.
        int documentVersion = 0;
        if (document.getProperty("Version") != null)
            documentVersion = document.getProperty("Version").intValue();
        if (documentVersion < version) {
            // The template is attached only for the checkStructure call, with both flags set, and
            // detached right after, so the document keeps no reference to it.
            document.setTemplate(template);
            document.checkStructure(true, true);
            document.setTemplate(null);
            // Replaces the document-level properties with a copy of the template's, so later
            // changes to the template do not reach this document.
            document.setProperties(new Hashtable(template.getProperties()));
            // Copies every field property of the template onto the document field of the same
            // name. Properties missing from the template are left as they were.
            for (int i = 0; i < document.size(); i++) {
                String name = document.getName(i);
                Hashtable properties = template.getProperties(name);
                for (Iterator p = properties.keySet().iterator(); p.hasNext(); ) {
                    String property = (String)p.next();
                    document.setProperty(i, property, (Value)properties.get(property));
                }
                // Only the _Name values are reset from the template, so each slot again holds the
                // template's column kind. Sort, Visible, ReadOnly and Size keep the user's values.
                if (name.endsWith("_Name"))
                    document.setValue(i, template.getValue(name));
            }
            try {
                // Version is set after setProperties, which replaced the whole property table.
                // Setting it last marks the document as current only after all field updates.
                document.setProperty("Version", new Value(version));
                document.save(true);
            }
            catch (BaseException ex) {
                // A failed save is logged and not rethrown. The Version property has already been
                // set on the document in memory by then.
                document.getApplication().log(ex);
            }
        }
    }

    public boolean getShowMilestones() {
        // Gantt toggle read from the document; the new-document default is on.
        return document.booleanValue("ShowMilestones");
    }

    public void setShowMilestones(boolean showMilestones) {
        document.setValue("ShowMilestones", showMilestones);
    }

    public boolean getShowProjects() {
        return document.booleanValue("ShowProjects");
    }

    public void setShowProjects(boolean showProjects) {
        document.setValue("ShowProjects", showProjects);
    }

    public boolean getShowProcesses() {
        // Gantt toggle read from the document; the new-document default is on.
        return document.booleanValue("ShowProcesses");
    }

    public void setShowProcesses(boolean showProcesses) {
        document.setValue("ShowProcesses", showProcesses);
    }

    public boolean getShowJobs() {
        // Gantt toggle read from the document; the new-document default is off.
        return document.booleanValue("ShowJobs");
    }

    public void setShowJobs(boolean showJobs) {
        document.setValue("ShowJobs", showJobs);
    }

    public boolean getShowPlanned() {
        return document.booleanValue("ShowPlanned");
    }

    public void setShowPlanned(boolean showPlanned) {
        document.setValue("ShowPlanned", showPlanned);
    }

    public boolean getShowTracked() {
        // Gantt toggle read from the document; the new-document default is off.
        return document.booleanValue("ShowTracked");
    }

    public void setShowTracked(boolean showTracked) {
        document.setValue("ShowTracked", showTracked);
    }

    public boolean getShowDates() {
        return document.booleanValue("ShowDates");
    }

    public void setShowDates(boolean showDates) {
        document.setValue("ShowDates", showDates);
    }

    public boolean getShowEmployees() {
        // Gantt toggle read from the document; the new-document default is off.
        return document.booleanValue("ShowEmployees");
    }

    public void setShowEmployees(boolean showEmployees) {
        document.setValue("ShowEmployees", showEmployees);
    }

    public boolean getShowLinks() {
        // Gantt toggle read from the document; the new-document default is on.
        return document.booleanValue("ShowLinks");
    }

    public void setShowLinks(boolean showLinks) {
        document.setValue("ShowLinks", showLinks);
    }

    public void clearPriorityModes() {
        document.collectionValue("PriorityModes").clear();
    }

    public Collection getPriorityModes() {
        // Builds a new list on each call, so changing the returned list does not change the
        // document.
        List result = new ArrayList();
        com.infodesire.v20.document.Collection priorityModes = document.collectionValue("PriorityModes");
        for (int i = 0; i < priorityModes.size(); i++) {
            try {
                // Each stored string is turned into a PriorityMode by name, in stored order.
                result.add(PriorityMode.forName(priorityModes.get(i).stringValue()));
            }
            catch (ClassNotFoundException ex) {
                // An entry whose name cannot be resolved is logged and skipped, so the result can
                // be shorter than the stored collection.
                document.getApplication().log(ex);
            }
        }
        return result;
    }

    public void addPriorityMode(PriorityMode priorityMode) {
        // Stores the mode's toString text, which getPriorityModes later passes back through
        // PriorityMode.forName.
        document.collectionValue("PriorityModes").add(new Value(priorityMode.toString()));
    }

    public ConsumptionMode getConsumptionMode() {
        try {
            // Resolves the stored text by name. The new-document default is GREEDY.
            return ConsumptionMode.forName(document.stringValue("ConsumptionMode"));
        }
        catch (ClassNotFoundException ex) {
            document.getApplication().log(ex);
            // An unknown name is logged, and GREEDY, the new-document default, is returned
            // instead.
            return ConsumptionMode.GREEDY;
        }
    }

    public int getMaxJobsPerDay() {
        // No default exists in a new document, so the result depends on how intValue treats an
        // unset field.
        return document.intValue("MaxJobsPerDay");
    }

    public double getMinHoursPerJob() {
        // No default exists in a new document, so the result depends on how doubleValue treats an
        // unset field.
        return document.doubleValue("MinHoursPerJob");
    }

    public double getCooperativeDecreaseFactor() {
        // A new document holds 0,75. The field limits the value to the range between 0 and 1,
        // excluding both ends.
        return document.doubleValue("CooperativeDecreaseFactor");
    }

    public void setApplyEmployeeRestrictions(boolean applyEmployeeRestrictions) {
        document.setValue("ApplyEmployeeRestrictions", applyEmployeeRestrictions);
    }

    public boolean getApplyEmployeeRestrictions() {
        // Read as a boolean; the new-document default is off.
        return document.booleanValue("ApplyEmployeeRestrictions");
    }

    public TimingEditMode getTimingEditMode() {
        try {
            // The stored text is resolved by name; the matching setter stores toString output.
            return TimingEditMode.forName(document.stringValue("TimingEditMode"));
        }
        catch (ClassNotFoundException ex) {
            // Unlike getConsumptionMode, this fallback to CHECKBOXES is silent, with nothing
            // logged.
            return TimingEditMode.CHECKBOXES;
        }
    }

    public void setTimingEditMode(TimingEditMode timingEditMode) {
        document.setValue("TimingEditMode", timingEditMode.toString());
    }

    public TimingColorMode getTimingColorMode() {
        try {
            // The stored text is resolved by name; the matching setter stores toString output.
            return TimingColorMode.forName(document.stringValue("TimingColorMode"));
        }
        catch (ClassNotFoundException ex) {
            // Falls back silently to NONE, the same value a new document starts with.
            return TimingColorMode.NONE;
        }
    }

    public void setTimingColorMode(TimingColorMode timingColorMode) {
        document.setValue("TimingColorMode", timingColorMode.toString());
    }

    public boolean getSortDescriptive() {
        // Read as a boolean; the new-document default is off.
        return document.booleanValue("SortDescriptive");
    }

    public void setSortDescriptive(boolean sortDescriptive) {
        document.setValue("SortDescriptive", sortDescriptive);
    }

}
