/*
 * Builds a dialog that turns records of a semicolon-separated CSV matrix into project template
 * text and passes it to the project creation flow. The constructor reads the CSV once to fill the
 * ProjectType collection and shows a type chooser. The choose button rereads the CSV, lays out one
 * editable line per relevant record and stores, per line, a vector of Package durations from the
 * occupation columns. Ok checks the descriptions, then createTemplates reads the line fields back
 * from dialogData and appends a sub-project block and job blocks per line. The packages vector and
 * the Line<n> field names share one index, n being the vector index plus one.
 */
package de.norvovex.modules.aventis;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectCreation.ProjectCreationView;
import de.norvovex.projectCreation.ProjectTemplatesCreator;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The listener and createTemplates communicate only through dialogData, the packages vector and
 * the counter fields.
 */
public class AventisMatrix extends com.infodesire.v20.gui.BasicView {
  protected com.infodesire.v20.application.Application application;
  protected String matrixCsv;
  /**
   * One Vector of Package objects per displayed line, appended in display order, so element i
   * belongs to the fields prefixed Line<i+1>.
   */
  protected Vector packages;
  protected com.infodesire.v20.document.Document dialogData;
  /**
   * Grid row for the next component; the constructor leaves it at 3 and the listener keeps
   * advancing it without resetting it when the view is cleared.
   */
  protected int row;
  protected Datastore csvDatastore;
  /**
   * First CSV column index read as an occupation column; every column from here to the end of a
   * record may yield a Package.
   */
  final protected int occupationOffset = 7;
  /**
   * subProjectNumber starts at 1 because P001 is the root project and createSubProject increments
   * before use, so the first sub-project is P002; neither counter is reset in this class.
   */
  int jobNumber = 0;
  int subProjectNumber = 1;

    public AventisMatrix(com.infodesire.v20.application.Application application, String csvPath) {
      super (application);
      this.application = application;
      Projectile projectile = (Projectile)application.getData("Projectile");
      setProperty ("Caption", new Value ("Projektschablonen"));
      setActionListener ();

      String name = "AventisJobs";
      String path = application.fullname (csvPath);
      String itemSeperator = ";";
      String stringDelimeter = "\"";
      boolean headerLine = true;
      boolean encoded = false;
      boolean encodedHeaderLine = false;
      boolean stringForced = false;

      // The header line flag is set, and the occupation loop later reads column names through
      // record.getName.
      csvDatastore = new CSVDatastore (name, application, path, stringDelimeter, itemSeperator, headerLine, encoded, stringForced, encodedHeaderLine, null, true);
      dialogData = getDocument (true);
      int xStart = 0;
      int yStart = 0;
      int y = yStart;
      Collection typesCollection = application.getCollectionManager().getCollection ("ProjectType");
      // Emptied first so the chooser lists only the types found in this CSV.
      typesCollection.clear();

      Query query = new Query();
      query.setDocumentType ("AventisMatrix");
      com.infodesire.v20.document.CollectionDocument records = csvDatastore.query (query);
      packages = new Vector ();
      Vector line = new Vector ();
      String defaultType = "";

      // First pass: a record whose column 1 starts with "Projektschablone " contributes the rest
      // of that text as a type. defaultType is set only when such a record is record 0; otherwise
      // the chooser starts with an empty value.
      for (int i = 0; i < records.getDocumentCount(); i++) {
        com.infodesire.v20.document.Document record = records.getDocument(i);
        String recordName = record.getValue (1).stringValue();
        String identifier = "Projektschablone ";
        if (recordName != null) {
          if (recordName.startsWith(identifier)) {
            String type = recordName.substring (identifier.length());
            if (i==0)
              defaultType = type;
            typesCollection.add (new Value(type), (byte) 1);
          }
        }
      }

      ViewComponent component = null;

      row = 1;
      component = new ViewComponent (this, (byte) 1, "Projektschablone  ", 2, row, 1,1);
      component.setCaption("Projektschablone  ");
      install (component);
    try {
        dialogData.addValue ("Type", new Value((byte) 0), false);
        dialogData.setProperty ("Type", "Collection", new Value("ProjectType"));
        dialogData.setValue ("Type", new Value(defaultType));
        component = new ViewComponent (this, (byte) 3, "Type", 4, row, 1,1);
        install (component);
    } catch (com.infodesire.v20.document.DuplicateValueException del) {}

      component = new ViewComponent (this, (byte) 2, "Schablone wählen", 6, row, 1,1);
      component.setCaption("Schablone wählen");
      // The listener compares its action command against this text to start building the lines.
      component.setOnAction ("actionEvent:Schablone wählen");

      install (component);
      row += 2;
      redisplay();
    }

    protected void setActionListener () {
      setActionListener (new ExtendedActionListener() {
        public void actionPerformed (ActionEvent actionEvent) {
          // Rebuilds the view for the chosen type: a caption row, one row per relevant record,
          // then an Ok button.
          if (actionEvent.getActionCommand().equals ("Schablone wählen")) {
            View view = (View)actionEvent.getSource();
            view.clear();
            String type = dialogData.getValue ("Type").stringValue();

            ViewComponent component = null;
            component = new ViewComponent (view, (byte) 1, "Faktor ", 2, row, 1,1);
            component.setCaption("Faktor ");
            view.install (component);
            component = new ViewComponent (view, (byte) 1, "Gewichtung ", 3, row, 1,1);
            component.setCaption("Gewichtung ");
            view.install (component);
            component = new ViewComponent (view, (byte) 1, "Bezeichnung ", 4, row, 1,1);
            component.setCaption("Bezeichnung ");
            view.install (component);
            component = new ViewComponent (view, (byte) 1, "Beginn", 5, row, 1,1);
            component.setCaption("Beginn");
            view.install (component);
            component = new ViewComponent (view, (byte) 1, "Ende", 6, row, 1,1);
            component.setCaption("Ende");
            view.install (component);
            row += 2;

            Query query = new Query();
            query.setDocumentType ("AventisMatrix");
            com.infodesire.v20.document.CollectionDocument records = csvDatastore.query (query);
            Vector setOfPackages = new Vector ();
            boolean hasComplexity = false;
            // Declared outside the loop so its value carries from one header record to the data
            // records after it.
            boolean recordIsRelevant = false;
            int viewLine = 1;

            for (int i = 0; i < records.getDocumentCount(); i++) {
              com.infodesire.v20.document.Document record = records.getDocument(i);
              String recordShortName = record.getValue (1).stringValue();
              String recordName = record.getValue (2).stringValue();
              String aventisCostCenter = record.getValue (3).stringValue();
              String costCategory = record.getValue (4).stringValue();
              String itemName = record.getValue (5).stringValue();
              // Only records whose column 1 starts with "Projektschablone" change relevance: the
              // header for the chosen type switches it on, any other header switches it off, and
              // all other records keep the last state. With headers A then B and type B chosen,
              // only records after header B are used.
              if (recordShortName != null)
                if (recordShortName.startsWith ("Projektschablone"))
                  if (recordShortName.equals ("Projektschablone " + type))
                    recordIsRelevant = true;
                  else
                    recordIsRelevant = false;


              if ((record.getValue(1) != null)  && recordName != null && recordIsRelevant ) {
                String currentRecord = "";
                String currentRecord2 = "";
                String currentRecord3 = "";

                // a "Low" record is followed by its medium and high records
                if (recordName.indexOf (" - Low") > 0) {
                  currentRecord = recordName;
                  // The next two records supply the medium and high variants; the test is indexOf
                  // > 0, so a name beginning with " - Low" counts as a plain record.
                  com.infodesire.v20.document.Document record2 = records.getDocument(i + 1);
                  currentRecord2 = record2.getValue(2).stringValue();
                  String recordShortName2 = record2.getValue (1).stringValue();
                  com.infodesire.v20.document.Document record3 = records.getDocument(i + 2);
                  currentRecord3 = record3.getValue(2).stringValue();
                  String recordShortName3 = record3.getValue (1).stringValue();
                  if (recordShortName != null) {
                    currentRecord = recordShortName + " " + currentRecord;
                    currentRecord2 = recordShortName2 + " " + currentRecord2;
                    currentRecord3 = recordShortName3 + " " + currentRecord3;
                  }
                  hasComplexity = true;
                } else {
                  currentRecord =  recordName;
                  hasComplexity = false;
                }
                // Field prefix for this row, e.g. the third shown record uses Line3.Factor1 and
                // Line3.Description; viewLine counts only shown records, so it matches the
                // packages index.
                String line = "Line" + new Value(viewLine).stringValue() + ".";
                viewLine ++;

                try {
                  // Both factors default to 1; createTemplates multiplies them into each job
                  // duration and writes no jobs for a line whose product is 0.
                  dialogData.addValue (line + "Factor1", new Value ((byte) 2), false);
                  dialogData.setValue (line + "Factor1", new Value("1"));
                  component = new ViewComponent (view, (byte) 3, line + "Factor1", 2, row, 1,1);
                  component.setTextColumns(5);
                  view.install (component);
                  dialogData.addValue (line + "Factor2", new Value ((byte) 2), false);
                  dialogData.setValue (line + "Factor2", new Value("1"));
                  component = new ViewComponent (view, (byte) 3, line + "Factor2", 3, row, 1,1);
                  component.setTextColumns(5);
                  view.install (component);

                  // For a low/medium/high triple the description is a chooser over entries
                  // prefixed "1 - ", "2 - " and "3 - ", whose leading digit later selects the
                  // Package duration. Each line gets its own collection named after its prefix.
                  if (hasComplexity) {
                    Collection complexitiesCollection = application.getCollectionManager().getCollection (line + "ComplexitiesCollection");
                    complexitiesCollection.clear();
                    complexitiesCollection.add (new Value("1 - " + currentRecord));
                    complexitiesCollection.add (new Value("2 - " + currentRecord2));
                    complexitiesCollection.add (new Value("3 - " + currentRecord3));
                    dialogData.addValue (line + "Description", new Value((byte) 0), false);
                    dialogData.setProperty (line + "Description","Collection", new Value(line +"ComplexitiesCollection"));
                    dialogData.setValue (line + "Description", new Value("1 - " + currentRecord));
                    component = new ViewComponent (view, (byte) 3, line + "Description", 4, row, 1,1);
                    view.install (component);
                  } else {
                     // A single record gets a fixed, disabled description whose first character is
                     // not 1, 2 or 3, so getDuration returns high, which equals low here because
                     // all three values come from the same record.
                     dialogData.addValue (line + "Description", new Value((byte) 0), false);
                     if (recordShortName != null)
                       dialogData.setValue (line + "Description", new Value(recordShortName + " " + currentRecord));
                     else
                       dialogData.setValue (line + "Description", new Value(currentRecord));
                     component = new ViewComponent (view, (byte) 3, line + "Description", 4, row, 1,1);
                     dialogData.setProperty (line + "Description","Enabled", new Value(false));
                     view.install (component);
                  }
                  // Empty dates become references to the root project dates in the template text.
                  dialogData.addValue (line + "Start", new Value ((byte) 4), false);
                  component = new ViewComponent (view, (byte) 3, line + "Start", 5, row, 1,1);
                  view.install (component);
                  dialogData.addValue (line + "End", new Value ((byte) 4), false);
                  component = new ViewComponent (view, (byte) 3, line + "End", 6, row, 1,1);
                  view.install (component);
                  // Cost center, cost category and item are copied from the CSV into fields set
                  // invisible and disabled, so createTemplates can read them back by line prefix.
                  dialogData.addValue (line + "AventisCostCenter", new Value ((byte) 0), false);
                  component = new ViewComponent (view, (byte) 3, line + "AventisCostCenter", 7, row, 1,1);
                  dialogData.setValue (line + "AventisCostCenter", new Value(aventisCostCenter));
                  dialogData.setProperty (line + "AventisCostCenter", "Visible", new Value(false));
                  dialogData.setProperty (line + "AventisCostCenter", "Enabled", new Value(false));
                  dialogData.addValue (line + "CostCategory", new Value ((byte) 0), false);
                  component = new ViewComponent (view, (byte) 3, line + "CostCategory", 8, row, 1,1);
                  dialogData.setValue (line + "CostCategory", new Value(costCategory));
                  dialogData.setProperty (line + "CostCategory", "Visible", new Value(false));
                  dialogData.setProperty (line + "CostCategory", "Enabled", new Value(false));
                  dialogData.addValue (line + "Item", new Value ((byte) 0), false);
                  component = new ViewComponent (view, (byte) 3, line + "Item", 8, row, 1,1);
                  dialogData.setValue (line + "Item", new Value(itemName));
                  dialogData.setProperty (line + "Item", "Visible", new Value(false));
                  dialogData.setProperty (line + "Item", "Enabled", new Value(false));
                } catch ( com.infodesire.v20.document.DuplicateValueException deve) {
                }

                // Each non-empty occupation cell becomes one Package named by its column header.
                // low comes from this record; for a triple, medium and high come from the two
                // following records in the same column, e.g. cells 2, 3 and 5 give Package(name,
                // 2, 3, 5).
                for (int j = occupationOffset; j < record.size(); j++) {
                  String recordDesc = record.getName(j);
                  if (!record.getValue(j).isNull()) {
                    double low = record.doubleValue(j);
                    double medium = record.doubleValue(j);
                    double high = record.doubleValue(j);
                    if (hasComplexity) {
                      com.infodesire.v20.document.Document record2 = records.getDocument(i + 1);
                      com.infodesire.v20.document.Document record3 = records.getDocument(i + 2);
                      medium = record2.doubleValue(j);
                      high = record3.doubleValue(j);
                    }
                    Package p = new Package (recordDesc, low, medium, high);
                    setOfPackages.addElement (p);
                  }
                }
                // Appended even when empty, so packages stays aligned with viewLine.
                packages.addElement (setOfPackages);
                setOfPackages = new Vector ();
                row ++;
                // skip the medium and high records already consumed
                if (hasComplexity)
                  i = i + 2;
              }
            } // for
            component = new ViewComponent (view, (byte) 2, "Ok", 2, row + 2,1,1);
            component.setCaption("Ok");
            component.setOnAction ("actionEvent:Ok");
            view.install (component);
            view.redisplay();
          }
          // Refuses to build while a shown line has a null Description, for instance a complexity
          // chooser left without a selection; otherwise builds the template text and closes this
          // view.
          if (actionEvent.getActionCommand().equals ("Ok")) {
            for (int j = 0; j < packages.size(); j++) {
              // An absent field passes; only a present but null value stops the build.
              Value v = dialogData.getValue ("Line" + new Value(j+1).stringValue() + "." + "Description");
              if (v!= null && v.isNull()) {
                showDialog (new ViewDialog ((byte) 1, application.getCaption ("Alle Dokumentfelder zur Komplexität müssen gefüllt werden!"), null ));
                return;
              }
            }
            createTemplates ();
            View view = (View)actionEvent.getSource();
            application.close(view);
          }
        }
      });
    }

  /**
   * Durations of one occupation for the three complexity levels; createJob multiplies the chosen
   * one by the calendar's working hours per day.
   */
  public class Package {
    protected String name;
    protected double low;
    protected double medium;
    protected double high;

    public Package (String name, double low, double medium, double high) {
      this.name = name;
      this.low = low;
      this.medium = medium;
      this.high = high;
    }

    /**
     * null or "1" give low, "2" gives medium, "3" gives high, and any other text also gives high.
     */
    public double getDuration (String complexity) {
      if (complexity == null)
        return low;
      else if (complexity.equals("1"))
        return low;
      else if (complexity.equals("2"))
        return medium;
      else if (complexity.equals("3"))
        return high;
      else
        return high;
    }

    public String getName () {
      return name;
    }
  }

    /**
     * Order matters: the root project P001 first, then for each line its sub-project followed by
     * its jobs, because each job takes the current subProjectNumber as its parent.
     */
    protected void createTemplates () {
      String completeTemplate = "";
      completeTemplate = "[Project]:P001\n"
                       + "ParentProject:\n"
                       + "Name:$Name\n"
                       + "Start:$Start\n"
                       + "End:$Ende\n"
                       + "\n";
      for ( int i = 0; i < packages.size(); i++) {
        String linePrefix = "Line" + new Value(i + 1).stringValue() + ".";
        Value fakt1 = dialogData.getValue (linePrefix + "Factor1");
        Value fakt2 = dialogData.getValue (linePrefix + "Factor2");
        Value description = dialogData.getValue (linePrefix + "Description");
        Value start = dialogData.getValue (linePrefix + "Start");
        Value end = dialogData.getValue (linePrefix + "End");
        Value aventisCostCenter = dialogData.getValue (linePrefix + "AventisCostCenter");
        Value costCategory = dialogData.getValue (linePrefix + "CostCategory");
        Value itemName = dialogData.getValue (linePrefix + "Item");
        completeTemplate += createSubProject (description, start, end, aventisCostCenter, costCategory, fakt1, fakt2, itemName);
        Vector line = (Vector)packages.elementAt(i);
        if (line != null) {
          Enumeration en = line.elements();
          while (en.hasMoreElements()) {
            Package item = (Package)en.nextElement();
            // A factor product of 0 suppresses every job of the line while its sub-project is
            // still written.
            if ((fakt1.doubleValue() * fakt2.doubleValue()) != 0)
              completeTemplate += createJob (item, fakt1, fakt2, start, end, description);
          }
        }
      }
      // The finished text is handed over as a line reader to the creator and the creation view.
      BufferedReader bf = new BufferedReader (new StringReader (completeTemplate));
      ProjectTemplatesCreator ptc = new ProjectTemplatesCreator (application, application.getCurrentDatastore(), null, null, bf);
      ProjectCreationView.continueProjectCreation (application, ptc, 2, (byte) 0, false);
    }

    /**
     * Returns one [Job] block, or empty text when the duration is 0 or less; jobNumber is advanced
     * only after that check, so written job numbers stay consecutive.
     */
    protected String createJob (Package jobValues, Value fakt1, Value fakt2, Value start, Value end, Value description) {
      String complexityStr = "";
      if (description != null) {
        // For chooser lines the first character is the complexity digit, e.g. "2 - ..." selects
        // medium.
        complexityStr =description.toString().substring(0,1);
      }
      Projectile projectile = (Projectile)application.getData ("Projectile");
      com.infodesire.v20.document.Document config = projectile.getConfig ();
      com.infodesire.v20.document.Value branch = config.getValue ("Filiale");
      // Hours per day come from the calendar of the configured Filiale; without a calendar they
      // stay 0, every duration is 0 and no job is written.
      de.norvovex.calendar.Calendar calendar = projectile.getCalendar (branch.stringValue());
      double workingHoursDay = 0;
      if (calendar != null)
        workingHoursDay = calendar.getWorkingHoursDay ();
      double duration = jobValues.getDuration (complexityStr) * workingHoursDay;
      if (duration <= 0.0d)
        return "";
      // Example: medium 3, 8 hours per day, factors 1 and 1.5 give duration 24 and durationC 36.
      double durationC = fakt1.doubleValue() * fakt2.doubleValue() * duration;
      String durationStr = (new Value (durationC)).stringValue();
      durationStr = StringUtils.change (".", "", durationStr);

      // Pre-increment, then keep the last three characters: 1 gives "001", 42 gives "042", and
      // from 1000 on only the last three digits remain, e.g. 1234 gives "234".
      String jobNumberStr = "00" + ++jobNumber;
      int len = jobNumberStr.length();
      jobNumberStr = jobNumberStr.substring (len - 3, len);
      // Not incremented here: the job belongs to the sub-project most recently written by
      // createSubProject.
      String subProjectNumberStr = "00" + subProjectNumber;
      len = subProjectNumberStr.length();
      subProjectNumberStr = subProjectNumberStr.substring (len - 3, len);
      String jobString = "[Job]:J" + jobNumberStr + "\n";
      // The job name joins the occupation with the description minus its complexity prefix; the
      // occupation name also fills Occupation and the employee line.
      jobString += "Project:P" + subProjectNumberStr + "\n"
                 + "Name:" + jobValues.name + " " + stripComplexityPrefix (description.toString()) + "\n"
                 + "Occupation:" + jobValues.name + "\n"
                 + "Duration:" + durationStr  + "\n";

      if (!start.isNull())
        jobString += "Start:" + start.dateValue().getDateString() + "\n";
      else
        jobString += "Start:$P001.Start\n";
      if (!end.isNull())
        jobString += "End:" + end.dateValue().getDateString() + "\n";
      else
        jobString += "End:$P001.End\n";
      jobString += "Employee:" + "N.N. " + jobValues.name + "\n";
     jobString += "\n";
      return jobString;
    }


    /**
     * Returns one [Project] block under P001 for a dialog line, advancing subProjectNumber first.
     */
    protected String createSubProject (Value description, Value start, Value end, Value aventisCostCenter, Value costCategory, Value fakt1, Value fakt2, Value item) {
      String subProjectNumberStr = "00" + ++subProjectNumber;
      int len = subProjectNumberStr.length();
      subProjectNumberStr = subProjectNumberStr.substring (len - 3, len);
      String subProjectString = "[Project]:P" + subProjectNumberStr + "\n";
      subProjectString += "ParentProject:P001\n"
                        + "Name:" + stripComplexityPrefix (description.stringValue()) + "\n";
      if (!start.isNull())
        subProjectString += "Start:" + start.dateValue().getDateString() + "\n";
      else
        subProjectString += "Start:$P001.Start\n";
      if (!end.isNull())
        subProjectString += "End:" + end.dateValue().getDateString() + "\n";
      else
        subProjectString += "End:$P001.End\n";
      // Category3, Category4 and Text10 are written only when their values are present, while
      // Number01 and Number02 with the two factors are written for every sub-project.
      if (!aventisCostCenter.isNull())
        subProjectString += "Category3:" + aventisCostCenter.stringValue() + "\n";
      if (!costCategory.isNull())
        subProjectString += "Category4:" + costCategory.stringValue() + "\n";
      if (item.stringValue() != null)
        subProjectString += "AdditionalInformation.Text10:" + item.stringValue() + "\n";      subProjectString += "AdditionalInformation.Number01:" + fakt1.stringValue() + "\n";
      subProjectString += "AdditionalInformation.Number02:" + fakt2.stringValue() + "\n";
      subProjectString += "\n";
      return subProjectString;
    }

    /**
     * Removes a leading complexity marker of digit 1 to 3 followed by " - ", e.g. "2 - Build High"
     * becomes "Build High"; any other text, including null, is returned unchanged.
     */
    private String stripComplexityPrefix (String text) {
      if (text != null && text.length() >= 4 && "123".indexOf (text.charAt (0)) >= 0 && text.startsWith (" - ", 1))
        return text.substring (4);
      return text;
    }
  }
