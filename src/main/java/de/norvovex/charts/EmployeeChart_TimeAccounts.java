/*
 * Builds a chart with one row per employee showing time-account balances: overtime, special time,
 * flexible time, vacation and time storage. The public evaluate first lays out the columns through
 * addColumns, then picks a cutoff date and gets its employees either from the Inputdata parameter
 * or, failing that, from a query for active employees. The protected evaluate then fills one new
 * row for each employee. Optional column pairs appear only when the Presence collection, the
 * Employee template or the Projectile customization enable them. format renders the filled sheet
 * after evaluate has run.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;
import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Vector;

public class EmployeeChart_TimeAccounts extends AbstractProjectileChart {

  /**
   * Turned on inside addColumns when the customization asks for it, and never turned off again
   * there, so it stays on for later calls on the same instance.
   */
  protected boolean showTimeAccountStates;
  /**
   * When true, the per-employee evaluate skips any employee whose access value is below 2, so that
   * employee gets no row at all.
   */
  protected boolean requireReadAccess = false;

  public EmployeeChart_TimeAccounts () {
  }

  public EmployeeChart_TimeAccounts (Application application) {
    super (application, "EmployeeChart_TimeAccounts");
    this.showTimeAccountStates = false;

    Projectile projectile = (Projectile) application.getData ("Projectile");
  }

  public void setRequireReadAccess (boolean requireReadAccess) {
    this.requireReadAccess = requireReadAccess;
  }


  /**
   * Column indexes come from one counter, so the columns are always contiguous whatever optional
   * ones are left out. For example, with no OverTime or SpecialTime entries in Presence, state
   * columns off and TimeStorage visible, the layout is Employee 0, FlexibleTime 1, Vacation 2,
   * TimeStorage 3.
   */
  protected void addColumns () {

    Collection presence = new Collection (application);
    presence = application.getCollectionManager ().getCollection ("Presence");
    boolean hasOverTime = false;
    boolean hasSpecialTime = false;

    // If there is no Presence collection, both flags stay false and the overtime and special-time
    // columns are left out.
    if (presence != null) {
      if (presence.contains (new Value ("OverTime")))
        hasOverTime = true;
      if (presence.contains (new Value ("SpecialTime")))
        hasSpecialTime = true;
    }

    Document employee = application.getTemplate ("Employee");
    // The Visible property is checked for null before it is unboxed, so a template without that
    // property just hides the column and does not fail.
    boolean hasTimeStorage = employee.hasValue ("TimeStorage")
      && employee.getProperty ("TimeStorage","Visible") != null
      && employee.getProperty ("TimeStorage","Visible").booleanValue ();

    int x = 0;
    addColumn ("default", x++, "Employee", new TemplateBasedValueFormat ());

    Projectile projectile = (Projectile) application.getData("Projectile");
    Document config = projectile.getCustomization("Projectile");
    // hasValue is checked first so that a customization without the key leaves the state columns
    // off.
    if (config != null && config.hasValue("ShowTimeAccountStates")
        && config.booleanValue("ShowTimeAccountStates")) {
      this.showTimeAccountStates = true;
    }

    if (this.showTimeAccountStates) {

      // Each state column is followed by the date of its last entry, so the stored balance and the
      // booking date it belongs to sit side by side.
      if (hasOverTime) {
        addColumn ("default", x++, "OverTimeState", new DurationFormat (application));
        addColumn ("default", x++, "DateEntryOvertime", new TemplateBasedValueFormat ());
      }
      if (hasSpecialTime) {
        addColumn ("default", x++, "SpecialTimeState", new DurationFormat (application));
        addColumn ("default", x++, "DateEntrySpecialTime", new TemplateBasedValueFormat ());
      }
      addColumn ("default", x++, "FlexibleTimeState", new DurationFormat (application));
      addColumn ("default", x++, "DateEntryFlexibleTime", new TemplateBasedValueFormat ());
      addColumn ("default", x++, "VacationState", new DoubleFormat ());
      addColumn ("default", x++, "DateEntryHoliday", new TemplateBasedValueFormat ());
    }
    if (hasOverTime) {
      addColumn ("default", x++, "OverTime", new DurationFormat (application));
    }
    if (hasSpecialTime) {
      addColumn ("default", x++, "SpecialTime", new DurationFormat (application));
    }
    addColumn ("default", x++, "FlexibleTime", new DurationFormat (application));
    addColumn ("default", x++, "Vacation", new DoubleFormat ());
    if (hasTimeStorage) {
      addColumn ("default", x++, "TimeStorage", new DurationFormat (application));
    }
  }

  /**
   * Always returns true; a failure for one employee is handled inside the per-employee evaluate
   * and does not end the loop.
   */
  public boolean evaluate (Document parameters, ChartResult result) {

    addColumns ();

    SpreadSheet s = spreadSheet;
    Collection inputData = parameters.collectionValue ("Inputdata");
    boolean hasEmployee = false;
    DateTime date = parameters.dateTimeValue ("End");
    parameters.setValue("Start", new Value((byte)4));

    // Without an End parameter, the cutoff is today's date taken from the application clock.
    if (date == null) {
      date = new Value (application.now ()).dateValue ();
    }
    // Moves the cutoff one day past End so that End itself is included. For example, an End on the
    // last day of a month gives the first day of the next month as the date passed to the
    // calculations.
    date.add (Calendar.DATE, 1);

    for (int i=0; i<inputData.size (); i++) {

      DocumentLink employeeLink = inputData.get (i).documentLinkValue ();
      // Links of other document types are skipped. Only an Employee link marks that input was
      // given, so Inputdata holding only other types still falls back to the query below.
      if (employeeLink.getType ().equals ("Employee")) {
        hasEmployee = true;
        evaluate (s, employeeLink, date);
      }
    }
    if (!hasEmployee) {
      // Loads all active employees in descriptive-sort order, so the fallback rows appear in that
      // order.
      Query q = new Query ();
      q.setDocumentType ("Employee");
      q.setSpecialProperty ("SQL_LoadAll", new Value (true));
      q.add (Query.exp("Active", "=", new Value(true)));
      q.setSorting (application.getDescriptiveSorting ());
      CollectionDocument employees = application.performQuery (q);
      for (int i=0; i<employees.getDocumentCount (); i++) {
        evaluate (s, employees.getDocumentLink (i), date);
      }
    }

    // Runs after every row has been written, so the headers match the columns that addColumns set
    // up.
    generateColumnHeaders ();

    return true;
  }

  /**
   * Appends one row after the sheet's current last row. The Employee name is written first, so a
   * later exception, which is passed to handleException, can leave a row with only some of its
   * cells filled.
   */
  protected void evaluate (SpreadSheet sheet, DocumentLink employeeLink, DateTime date) {
    try {
      Document employee = application.getDocument (employeeLink);

      if (requireReadAccess && employee.getAccess () < 2)
        return;

      Projectile projectile =
        (Projectile) application.getData ("Projectile");

      Employee employeeUtil = projectile.createEmployee (employee);

      int row = sheet.getMaxY () + 1;
      setFieldValue ("Employee", row, employee.getDisplayName (false));

      // Employees without contracts go to the else branch, which shows a caption in every account
      // column and the raw stored TimeStorage value.
      if (employeeUtil.useContracts ()) {

        if (employee.hasValue("OvertimeTopical")) {

          // The stored overtime balance is the starting value. It is shown as OverTimeState and
          // then increased by the calculated changes to give OverTime.
          double time = employee.doubleValue("OvertimeTopical");

          Cell cell = new Cell(time);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("PRECISION", "2");
          this.setFieldValue("OverTimeState", row, cell);
          // The union-contract check uses the last entry date when there is one and the cutoff
          // otherwise. Without a union contract, the state cell is replaced by a caption.
          if (employee.hasValue ("DateEntryOvertime") && employee.dateTimeValue ("DateEntryOvertime") != null) {
            this.setFieldValue ("DateEntryOvertime", row, employee.dateTimeValue ("DateEntryOvertime").getDateString());
            if (!employeeUtil.isUnionContract(employee.dateTimeValue ("DateEntryOvertime")))
              this.setFieldValue("OverTimeState", row, application.getCaption ("Chart", "No union contract"));
          } else {
            if (!employeeUtil.isUnionContract(date))
              this.setFieldValue("OverTimeState", row, application.getCaption ("Chart", "No union contract"));
          }
          if (employee.dateTimeValue("DateEntryOvertime") != null) {
            DateTime lastBooking = employee.dateTimeValue("DateEntryOvertime");
            // If the last booking is on or after the cutoff, the sum starts at zero and not at the
            // stored balance. For example, a balance of 12.5 with changes of 1.0 and -0.5 gives
            // 13.0 when the booking is before the cutoff, and 0.5 when it is not.
            if (lastBooking.compare(date) >= 0) {
              // Last booking already reaches the date: start from zero
              time=0;
            }
          }
          if (!employeeUtil.isUnionContract(date))
            this.setFieldValue("OverTime", row, application.getCaption ("Chart", "No union contract"));
          else {
            try {

              // Each returned element is a Document whose Amount is added to the running total.
              Vector taChanges = employeeUtil.calculateOvertime (date, true);
              for (int i=0; i<taChanges.size(); i++) {
                time += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
              }

              cell = new Cell(time);
              cell.setProperty("ALIGN", "RIGHT");
              cell.setProperty("PRECISION", "2");
              this.setFieldValue("OverTime", row, cell);
            } catch (InvalidDateException ex) {
              this.setFieldValue("OverTime", row, cell);
            }
          }
        } else {
          this.setFieldValue("OverTime", row, application.getCaption ("N/A"));
        }

        // Sums the time-storage changes up to the cutoff, starting from zero.
        if (employee.hasValue("TimeStorage")) {
          double time = 0;
          if (employee.dateTimeValue("DateEntryOvertime") != null) {
            DateTime lastBooking = employee.dateTimeValue("DateEntryOvertime");
            if (lastBooking.compare(date) >= 0) {
              time=0;
            }
          }

          try {
            Vector taChanges = employeeUtil.calculateTimeStorage (date, true);
            for (int i=0; i<taChanges.size(); i++) {
              time += ((Document)taChanges.elementAt(i)).doubleValue ("Amount");
            }
          } catch (InvalidDateException ex) {
            this.setFieldValue ("TimeStorage", row, ex.getMessage ());
          }
          Cell cell = new Cell(time);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("PRECISION", "2");
          this.setFieldValue("TimeStorage", row, cell);
        } else {
          this.setFieldValue ("TimeStorage", row, application.getCaption ("N/A"));
        }

        // VacationState shows the stored holiday balance with one decimal place, unlike the two
        // used for the time accounts.
        if (employee.hasValue("HolidayTopical")) {
          double time = employee.doubleValue("HolidayTopical");
          Cell cell = new Cell(time);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("PRECISION", "1");
          this.setFieldValue("VacationState", row, cell);
          if (employee.hasValue("DateEntryHoliday") && employee.dateTimeValue ("DateEntryHoliday") != null) {
            this.setFieldValue ("DateEntryHoliday", row, employee.dateTimeValue ("DateEntryHoliday").getDateString());
          }

          try {
            // The total is reset before summing, so Vacation holds only the sum of the calculated
            // holiday changes and does not include the stored balance.
            time=0.0;
            Vector taChanges = employeeUtil.calculateHoliday (date, true);
            for (int i=0; i<taChanges.size(); i++) {
              time += ((Document)taChanges.elementAt(i)).doubleValue ("Amount");
            }

            cell = new Cell(time);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("PRECISION", "1");
            this.setFieldValue("Vacation", row, cell);
          } catch (InvalidDateException ex) {
            this.setFieldValue("Vacation", row, ex.getMessage ());
          }
        } else {
          this.setFieldValue ("Vacation", row, application.getCaption ("N/A"));
        }

        if (employee.hasValue("FlexibleTime")) {
          double time = employee.doubleValue("FlexibleTime");
          Cell cell = new Cell(time);
          // Only a non-null stored value is written as FlexibleTimeState. A null value leaves that
          // cell unset unless the union-contract check below writes a caption into it.
          if (!employee.getValue("FlexibleTime").isNull()) {
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("PRECISION", "2");
            this.setFieldValue("FlexibleTimeState", row, cell);
          }
          if (employee.hasValue ("DateEntryFlexibleTime") && employee.dateTimeValue ("DateEntryFlexibleTime") != null) {
            this.setFieldValue ("DateEntryFlexibleTime", row, employee.dateTimeValue ("DateEntryFlexibleTime").getDateString());
            if (!employeeUtil.isUnionContract(employee.dateTimeValue ("DateEntryFlexibleTime")))
              this.setFieldValue("FlexibleTimeState", row, application.getCaption ("Chart", "No union contract"));
          } else {
            if (!employeeUtil.isUnionContract(date))
              this.setFieldValue("FlexibleTimeState", row, application.getCaption ("Chart", "No union contract"));
          }
          // Same rule as for overtime: a last booking on or after the cutoff makes the sum start
          // at zero.
          if (employee.dateTimeValue("DateEntryFlexibleTime") != null) {
            DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
            if (lastBooking.compare(date) >= 0) {
              // Last booking already reaches the date: start from zero
              time=0;
            }
          }
          // Without a union contract on the cutoff date, no flexible-time calculation is done and
          // a caption is shown.
          if (!employeeUtil.isUnionContract(date))
            this.setFieldValue("FlexibleTime", row, application.getCaption ("Chart", "No union contract"));
          else {
            try {
              Vector taChanges = employeeUtil.calculateFlexibleTime (date, true);
              for (int i=0; i<taChanges.size(); i++) {
                time += ((Document)taChanges.elementAt(i)).doubleValue ("Amount");
              }

              cell = new Cell(time);
              cell.setProperty("ALIGN", "RIGHT");
              cell.setProperty("PRECISION", "2");
              this.setFieldValue("FlexibleTime", row, cell);
            } catch (InvalidDateException ex) {
              this.setFieldValue("FlexibleTime", row, ex.getMessage ());
            }
          }
        } else {
          this.setFieldValue ("FlexibleTime", row, application.getCaption ("N/A"));
        }

        // Special time does not check for a union contract. The stored value is shown as the
        // state, and the calculated changes are added to it unless the last entry reaches the
        // cutoff.
        if (employee.hasValue("SpecialTime")) {
          double time = employee.doubleValue("SpecialTime");
          Cell cell = new Cell(time);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("PRECISION", "2");
          this.setFieldValue("SpecialTimeState", row, cell);
          if (employee.hasValue ("DateEntrySpecialTime") && employee.dateTimeValue ("DateEntrySpecialTime") != null) {
            this.setFieldValue ("DateEntrySpecialTime", row, employee.dateTimeValue ("DateEntrySpecialTime").getDateString());
          }
          if (employee.dateTimeValue("DateEntrySpecialTime") != null) {
            DateTime lastBooking = employee.dateTimeValue("DateEntrySpecialTime");
            if (lastBooking.compare(date) >= 0) {
              // Last booking already reaches the date: start from zero
              time=0;
            }
          }
          try {
            Vector taChanges = employeeUtil.calculateSpecialTime (date, true);
            for (int i=0; i<taChanges.size(); i++) {
              time += ((Document)taChanges.elementAt(i)).doubleValue ("Amount");
            }

            cell = new Cell(time);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("PRECISION", "2");
            this.setFieldValue("SpecialTime", row, cell);
          } catch (InvalidDateException ex) {
            this.setFieldValue("SpecialTime", row, cell);
          }
        } else {
          this.setFieldValue ("SpecialTime", row, application.getCaption ("N/A"));
        }
      } else {
        // Every account column gets the same caption, so the row stays aligned whichever of these
        // columns addColumns actually created.
        this.setFieldValue ("FlexibleTimeState", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("SpecialTimeState", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("VacationState", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("OverTimeState", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("FlexibleTime", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("SpecialTime", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("Vacation", row, application.getCaption ("Does not use Contracts"));
        this.setFieldValue ("OverTime", row, application.getCaption ("Does not use Contracts"));

        // With no contract, no changes are calculated; the stored TimeStorage value is shown as it
        // is.
        if (employee.hasValue("TimeStorage")) {
          double time = employee.doubleValue("TimeStorage");
          Cell cell = new Cell(time);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("PRECISION", "2");
          this.setFieldValue("TimeStorage", row, cell);
        }  else {
          this.setFieldValue ("TimeStorage", row, application.getCaption ("N/A"));
        }
      }
    } catch (Exception ex) {
      application.handleException (ex);
    }
  }

   /**
    * Must run after evaluate. It selects the default worksheet, writes the title, applies separate
    * formatting to the first column and the header row, and ends with the chart's parameter
    * information.
    */
   public void format(DocumentWriter output) {
    spreadSheet.selectWorksheet ("default");
    Text title = new Text (getTitle ());
    format (title, (byte) 3);
    output.add (title);
    output.add (new DocumentWriter.Space ());
    spreadSheet.setWorksheetProperty
      ("BORDER", "1");
    format (spreadSheet.selectColumn(0), (byte) 2);
    format (spreadSheet.selectRow(0), (byte) 1);
    output.add (spreadSheet);
    output.add (new DocumentWriter.Space ());
    ChartUtils.addDefaultParameterInfo (this, output);
  }

  /**
   * Registers this class as the PerformTimeAccountsOverview entry in the EmployeeChart group.
   */
  public void registerChart () {
    ChartRegistry.registerChart
        ("EmployeeChart", "PerformTimeAccountsOverview", this.getClass());
 }

}
