/*
 * Builds an absence chart image for employees over a chosen period. evaluate takes the Employee
 * documents from a ChartInputDataFilter, and addToSheet runs once per active employee. It loads
 * that employee's WorkingTime entries and branch holidays, stores non-present entries in
 * absentDays, and writes holiday, weekend and non-working-day cells into a worksheet named after
 * the employee. format then calls createImage, which reads the worksheets, absentDays, colors,
 * employeeCaptions, begin and end that evaluate filled, so evaluate has to run first. createImage
 * draws an employee column, a representative column, a time scale, bars, text codes and a legend.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

 public class Chart_EmployeeAbsentTimes extends AbstractProjectileChart
      implements ImageOnlyChart
{

  /**
   * Legend captions in first-seen order; a caption's index here is the color number used for its
   * bars and its legend swatch.
   */
  protected Vector colors;
  protected Projectile projectile;
  /**
   * Filled by addToSheet and read by createImage; entries are never removed, so a second evaluate
   * on the same instance adds to the old ones.
   */
  protected Vector absentDays; 
  // Abwesenheitstage als Dokumente mit xdate, dayFormat und employeeName
  protected Document parameters;
  // Mitarbeiter mit Eintraegen im Zeitraum
  protected Collection sortedEmployees;
  /**
   * Maps an employee DocumentLink to the caption used as that employee's worksheet name, letting
   * createImage find the employee's line.
   */
  protected Map employeeCaptions;
  
  // Zeitraum
  protected DateTime begin, end;

  /**
   * Leaves every field null; only the Application constructor allocates the collections.
   */
  public Chart_EmployeeAbsentTimes ()
  {
  }
  
  public Chart_EmployeeAbsentTimes (Application application)
  {
    super (application, "Chart_EmployeeAbsentTimes");
    colors = new Vector ();
    absentDays = new Vector(); 
    sortedEmployees = new Collection (application);  
    employeeCaptions = new HashMap();
  }

  /**
   * Always returns true. Employees that fail to load or have no entries are skipped rather than
   * reported.
   */
  public boolean evaluate (Document parameters, 
                           ChartResult result)
  {
    this.parameters = parameters;
    ChartInputDataFilter filter = new ChartInputDataFilter (
                                        application,
                                        new ProducingChartFilter (application),
                                        application.fullname ("./config/charts/ProducingChart.xml"));
    Hashtable data = filter.getSourceData (parameters);
    colors.removeAllElements ();
    begin = parameters.dateTimeValue ("Start");
    // Begin is moved one day earlier, so a Start on the 10th makes the day loop and the queries
    // start on the 9th.
    begin.setMidnight (false);
    begin.add (java.util.Calendar.DAY_OF_MONTH, -1);
    end = parameters.dateTimeValue ("End");
    end.setMidnight (true);
    
    CollectionDocument employees = (CollectionDocument) data.get ("Employee");

    // A missing Employee key yields an empty collection, so the loop does nothing and no worksheet
    // is created.
    if (employees == null)
    {
      employees = new CollectionDocumentImpl (application);
    }
    for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount (); ++ employeeIndex)
    {
      Document employeeDoc = employees.getDocument (employeeIndex);

      // Only documents whose Active flag is true reach addToSheet; the link is taken from the
      // collection by the same index.
      if (employeeDoc.booleanValue ("Active"))
      {
        DocumentLink employee = employees.getDocumentLink (employeeIndex);
        addToSheet (employee, begin, end);
      }
    }
    return true;
  }
  
  /**
   * Linear search that appends unknown names. Starting empty, getColor("A") gives 0, getColor("B")
   * gives 1, and getColor("A") again gives 0.
   */
  protected int getColor (String name)
  {
    for (int i = 0; i < colors.size (); ++ i)
    {
      if (((String)colors.elementAt (i)).equals (name))
      {
        return i;
      }
    }
    colors.addElement (name);
    return colors.size () - 1;
  }

  class Helper
  {
    public boolean lastDay;
    public DateTime date;
    
    public Helper (boolean lastDay, DateTime date)
    {
      this.date = date;
      this.lastDay = lastDay;
    }
  };
  
  /**
   * Returns the link unchanged when the employee cannot be loaded and null when the period has
   * neither working times nor holidays. In both cases no worksheet is created and the employee is
   * left out of the chart.
   */
  protected DocumentLink addToSheet (DocumentLink employeeLink,
                                   DateTime begin,
                                   DateTime end)
  {
    boolean hasEntries = false;
    Document employee = null;

    // Access control is off only for loading the employee document and is switched back on after a
    // successful load.
    employeeLink.setAccessControl (false);
    try
    {
      employee = application.getDocument (employeeLink);
    }
    catch (AccessException ex)
    {
      application.handleException (ex);
      return employeeLink;
    }
    catch (DataNotFoundException ex)
    {
      application.handleException (ex);
      return employeeLink;
    }
    employeeLink.setAccessControl (true);
    String filiale = employee.stringValue ("Filiale");
    // Holidays are looked up in the calendar of the employee's Filiale, so employees of different
    // branches can get different holiday cells.
    Calendar calendar = ((Projectile)application.getData ("Projectile")).getCalendar (filiale);
    Query q = new Query ();

    q.setAccessControl (false);
    q.setDocumentType ("WorkingTime");
    // Selects this employee's WorkingTime documents whose Date lies within the range bounded by
    // begin and end.
    q.addQueryExpression (new QueryExpression ("Employee",
                                                (byte) 0,
                                                new Value (employeeLink)));
    q.addQueryExpression (new QueryExpression ("Date",
                                                 (byte) 5,
                                                 new Value (begin)));
    q.addQueryExpression (new QueryExpression ("Date",
                                                 (byte) 3,
                                                 new Value (end)));
    CollectionDocument allWorkingTimes = application.performQuery (q);

    if (allWorkingTimes.getDocumentCount () > 0)
    {
      hasEntries = true;
    }
    // Grouping once by day string lets the day loop fetch each day's entries with one table
    // lookup.
    Hashtable allWorkingTimesSorted = sortDocuments (allWorkingTimes);

    // A holiday of the branch in the period is enough to give the employee a worksheet, even
    // without any working time.
    if (holidayInTimeSpan (begin, end, filiale))
    {
      hasEntries = true;
    }
    if (hasEntries)
    {
      String employeeCaption;
      employeeCaption = 
      application.getCaption (employeeLink, false);
      // Sub-Sheet fuer Mitarbeiter aufsetzen
      spreadSheet.selectWorksheet (employeeCaption);
      employeeCaptions.put (employeeLink, employeeCaption);
      sortedEmployees.add (new Value (employeeLink));
      
      DateTime actual = null;
      int day = 0;
      Document actualJob = null;
      double remainingTime = 0.0;
      DocumentLink stopped = null;
      boolean allPlanned = false;
      // The first pass copies begin and uses column pair 0; each later pass moves one day forward.
      // With begin on the 9th and end on the 12th, days 9 to 12 map to day 0 to 3, so captions go
      // to columns 0, 2, 4, 6 and hours to 1, 3, 5, 7.
      do
      {
        if (actual != null)
        {
          actual.add (java.util.Calendar.DAY_OF_MONTH, 1);
          ++day;
        }
        else
        {
          actual = new DateTime (begin);
        }

        CollectionDocument selectedWorkingTimes =
        getAllEntries (actual, allWorkingTimesSorted );
        int dayOfWeek = actual.get (java.util.Calendar.DAY_OF_WEEK);
        // Row is reset for each day, and each branch below writes at most one row, so every cell
        // of a day is written to row 0.
        int row = 0;
        byte holidayType = calendar.isHoliday (actual);
        // Days with working entries take precedence: holiday and weekend cells are written only
        // when the day has no entries at all.
        if (selectedWorkingTimes.getDocumentCount () > 0)
        {
          for (int i = 0; i < selectedWorkingTimes.getDocumentCount (); ++ i)
          {
            Document work = selectedWorkingTimes.getDocument (i);
            String dayFormat = "";
            String workingTimeTypeName = 
              application.getCaption ("Value.Presence", work.stringValue ("Presence"));
            double workingDuration = work.doubleValue ("Duration");
            Document absentDay = new DocumentImpl (application);
                
            // Only non-Present entries are recorded. A Duration of 4 or less counts as half a day
            // and more than 4 as a full day: 3.5 hours of "Holyday" gives HU, and 7.5 hours of
            // another type gives SA.
            if (!work.stringValue ("Presence").equals("Present"))
            {
              // A negative Duration skips the code choice, but the absent day is still recorded
              // with dayFormat at its initial value.
              if (workingDuration >= 0)
              {
              	if (workingDuration <= 4)
                {
                	if (work.stringValue ("Presence").equals("Holyday"))
                  {
                  	dayFormat = "HU";
                  }
                  else
                  {
                  	dayFormat = "HSA";
                  }
              	}
                else
                {
                  if (work.stringValue ("Presence").equals("Holyday"))
                  {
                    dayFormat = "U";
                  }
                  else
                  {
                    dayFormat = "SA";
                  }
                }
            	}
              try
              {
                absentDay.addValue ("xdate", new Value (actual), true);
                absentDay.addValue ("dayFormat", new Value (dayFormat), false);
                absentDay.addValue ("employeeName", work.getValue ("Employee"), false);
              }
              catch (DuplicateValueException ex)
              {
                application.handleException (ex);
              }
              // One document per entry, so two non-present entries on the same day put two codes
              // at the same position in the chart.
              absentDays.add (absentDay);
            }
          }
        }  
        else if (holidayType == 2)
        {
          // Feiertag oder Wochenende
          int color = getColor (application.getCaption ("Chart", "Holiday and Weekend"));

          spreadSheet.set (2 * day, row, new Cell (application.getCaption ("Chart", "Holiday and Weekend")));
          // The hours cell next to each caption holds 8 for full-day holidays and weekends and 4
          // for half holidays.
          spreadSheet.set (2 * day + 1, row, new Cell (8d));
          ++row;
        }
        else if (holidayType == 1)
        {
          // halber Feiertag
          int color = getColor (application.getCaption ("Chart", "Half Holiday"));
          spreadSheet.set (2 * day, row, new Cell (application.getCaption ("Chart", "Half Holiday")));
          spreadSheet.set (2 * day + 1, row, new Cell (4d));
          ++row;
        }
        else if ((actual.get (java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) ||
                 (actual.get (java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY))
        {
          int color = getColor (application.getCaption ("Chart", "Holiday and Weekend"));
          spreadSheet.set (2 * day, row, new Cell (application.getCaption ("Chart", "Holiday and Weekend")));
          spreadSheet.set (2 * day + 1, row, new Cell (8d));
          ++row;
        }
        else
        {
          // Arbeitstag...
          try
          {
            Employee employeeInstance = new Employee (employee);
            // A working day becomes a NoWorkingDay cell only when the employee's estimated working
            // time for that date is exactly 0.0.
            if (employeeInstance.getEstimatedWorkingTime (actual) == 0.0)
            {
              int color = getColor (application.getCaption ("Chart", "NoWorkingDay"));
              spreadSheet.set (2 * day, row, new Cell (application.getCaption ("Chart", "NoWorkingDay")));
              spreadSheet.set (2 * day + 1, row, new Cell (8d));
              ++row;
            }
          }
          catch (DatastoreException ex)
          {
            application.handleException (ex);
          }
        }
      } while (actual.compare (end) <= 0);
      return stopped;
    }
    return null;
  }

  // Eintraege nach Tag gruppieren
  protected Hashtable sortDocuments (CollectionDocument allDocuments)
  {
  	Hashtable retV = new Hashtable ();
  	for (int i=0;i< allDocuments.getDocumentCount();++i)
  	{
  		Document actual = allDocuments.getDocument(i);
  		DateTime dat = actual.dateTimeValue("Date");
  		CollectionDocument archiv = 
      (CollectionDocument)retV.get(dat.getDateString());
      if (archiv == null)
      {
      	archiv =  
        new CollectionDocumentImpl (application, "");
      	retV.put(dat.getDateString(),archiv);
      }
      archiv.addDocument(actual);  		
  	}
  	return retV;
  }
  
  /**
   * Returns an empty collection instead of null for days without entries, so callers can check the
   * count directly.
   */
  protected CollectionDocument getAllEntries (DateTime day, Hashtable all)
  {
  	CollectionDocument retV = (CollectionDocument)all.get(day.getDateString());
  	if (retV == null)
    {
    	return new CollectionDocumentImpl (application, "");
    }
    else
    {
    	return retV;
    }
	}

  /**
   * The image is added only when createImage returns a file; a failed save still leaves the title
   * and the parameter info in the output.
   */
  public void format (DocumentWriter output)
  {
    Text title = new Text (getTitle ());
    
    title.setBold (true);
    output.add (title);
    output.add (new DocumentWriter.Space ());

    String filename = ChartUtils.getDefaultImageFileName (parameters);
    File imageFile = createImage (filename);
    if (imageFile != null)
    {
      setImage (imageFile);
      output.add (new Image (filename));
    }
    ChartUtils.addDefaultParameterInfo (this, output);
  }  

  public File createImage (String filename) 
  {
    int width = parameters.intValue ("Width");
    int rowHeight = 2 * parameters.intValue ("LineHeight");
    // Each worksheet row takes one text height in the image.
    int textHeight = parameters.intValue ("LineHeight");
    ImageMaker imageMaker = new ImageMaker ();

    // Zunaechst Platz ermitteln, der benoetigt wird
    int lineCount = 0;
    Collection sortedList = new Collection (application);

    for (int i = 0; i < spreadSheet.getWorksheetCount (); ++ i)
    {
      String name = spreadSheet.getWorksheetName (i);

      // The worksheet named "default" has no employee and is left out of both layout and drawing.
      if (!name.equals ("default"))
      {
        sortedList.add (new Value (name));
      }
    }
    Sorting s = new Sorting (application);

    sortedList.sort (s);
    for (int i = 0; i < sortedList.size (); ++ i)
    {
      String name = sortedList.get (i).stringValue ();
      spreadSheet.selectWorksheet (name);
      spreadSheet.setWorksheetProperty ("BORDER", "1");
      // Each sheet needs getMaxY() + 1 lines. Three sheets with only row 0 give 3, and the extra
      // line for the header row makes 4.
      lineCount += spreadSheet.getMaxY () + 1;
    }
    ++ lineCount;
    
    /* Pruefen, ob eine Zeit gesetzt ist */
    if (begin == null)
    {
      begin = application.now ();
    }
    if (end == null)
    {
      end = application.now ();
    }
    else
    {
      // End is moved one day later so that the bar of the last day, which reaches the following
      // day, stays inside the scale.
      end.add (java.util.Calendar.DAY_OF_YEAR, 1);
    }
    int top = 4 * textHeight;
    // Height is 4 text heights for the scale plus one per chart line, 7 per color and 1 more. With
    // textHeight 10, lineCount 4 and two colors: 40 + (4 + 14 + 1) * 10 = 230.
    imageMaker.createImage (
        width,
        top + (lineCount + 7 * colors.size () + 1) * textHeight,
        filename);
    
    TimeLegend employeeList = new TimeLegend (
        imageMaker,
        0,
        top,
        lineCount * textHeight);

    // Mitarbeiter ermitteln
    int lineCount2 = 0;
    Map linesByName = new HashMap ();

    for (int i = 0; i < sortedList.size (); ++ i)
    {
      String name = sortedList.get (i).stringValue ();
      if (!name.equals ("default"))
      {
        spreadSheet.selectWorksheet (name);
        if (i == 0)
        {
          ++ lineCount2;
          String valueString =
              application.getCaption ("Document", "Employee");
          employeeList.add (lineCount2, valueString, -1, 1);
        }
        ++ lineCount2;
        employeeList.add (lineCount2, name, -1, 0);
        // Records each employee's first line so that representatives and absence codes can be
        // placed on the same line.
        linesByName.put (name, new Integer (lineCount2));
        for (int j = 1; j <= spreadSheet.getMaxY (); ++ j)
        {
          ++ lineCount2;
          employeeList.add (lineCount2, "", -1, 0);        
        }
      }
    }
    int employeeListWidth = employeeList.calculateWidth ();

    // jetzt Represantative ermitteln
    TimeLegend representativeList = new TimeLegend (
        imageMaker,
        employeeListWidth,
        top,
        lineCount * textHeight);

    for (int empIndex = 0; empIndex < sortedEmployees.size (); ++ empIndex)
    {
      if (empIndex == 0)
      {
        String valueString =
            application.getCaption ("Document", "Representative");
        representativeList.add (1, valueString, -1, 1);
      }
      DocumentLink empLink = sortedEmployees.get (empIndex).documentLinkValue ();
      empLink.setAccessControl (false);
      Document employeeDoc = null;
      try
      {
        employeeDoc = application.getDocument (empLink);
      }
      catch (AccessException ex)
      {
        // A failed load is only logged; the representative caption then stays a single space.
        application.log (ex);
      }
      catch (DatastoreException ex)
      {
        application.log (ex);
      }
      String representativeCaption = " ";
      if (employeeDoc != null && employeeDoc.hasValue ("Representative") &&
          !employeeDoc.getValue ("Representative").isNull ())
      {
        DocumentLink repLink = employeeDoc.documentLinkValue ("Representative");
        repLink.setAccessControl (false);
        representativeCaption = application.getCaption (repLink, false);
      }
      String employeeSheetName = "";
      if (employeeCaptions.containsKey (empLink))
      {
        employeeSheetName = (String)employeeCaptions.get (empLink);
      }
      // Employees without a worksheet line are skipped, so the representative column lines up with
      // the names.
      if (linesByName.containsKey (employeeSheetName))
      {
        int line = ((Integer)linesByName.get (employeeSheetName)).intValue ();
        representativeList.add (line, representativeCaption, -1, 0);
      }
    }
    int representativeListWidth = representativeList.calculateWidth ();

    // The scale and the bars use the width left after both legend columns.
    TimeScale timeScale = new TimeScale (
        application,
        imageMaker,
        begin,
        end,
        employeeListWidth + representativeListWidth,
        -1,
        width - employeeListWidth - representativeListWidth,
        top);
    TimeLines dataLines = new TimeLines (
      imageMaker,
      begin,
      end,
      employeeListWidth + representativeListWidth,
      top,
      width - employeeListWidth - representativeListWidth,
      lineCount * textHeight,
        false);

    /* und jetzt die Abwesenheitstage dazupacken*/
    for (int absentDaysIndex = 0; absentDaysIndex < absentDays.size (); ++ absentDaysIndex)
    {
      Document absentDay = (Document) absentDays.get (absentDaysIndex);
      DateTime xdate = absentDay.getValue ("xdate").dateTimeValue ();
      String dayFormat = absentDay.getValue ("dayFormat").stringValue ();
      DocumentLink empLink = absentDay.documentLinkValue ("employeeName");
      String employeeSheetName = "";
      if (employeeCaptions.containsKey (empLink))
      {
        employeeSheetName = (String)employeeCaptions.get (empLink);
      }
      // Codes are placed on the employee's first line at the recorded date, and are skipped when
      // no line is known.
      if (linesByName.containsKey (employeeSheetName))
      {
        int line = ((Integer)linesByName.get (employeeSheetName)).intValue ();
        dataLines.add (new TimeLines.Text (null, line, xdate, Color.black, dayFormat));
      }
    }
    
    // Daten uebertragen
    int line = 1;

    for (int i = 0; i < sortedList.size (); ++ i)
    {
      String name = sortedList.get (i).stringValue ();
      spreadSheet.selectWorksheet (name);
      for (int y = 0; y <= spreadSheet.getMaxY (); ++ y) 
      {
        ++ line;
      	DateTime date = new DateTime (begin);
        dataLines.add (new TimeLines.Symbol (null, line, date, 0, 0));
        // Only even columns are read because they hold the captions. Column x stands for begin
        // plus x/2 days: x = 4 draws a bar from begin + 2 days to begin + 3 days.
        for (int x = 0; x <= spreadSheet.getMaxX (); x += 2)
        {
          if (x != 0)
          {
            date.add (java.util.Calendar.DAY_OF_MONTH,
                      1);
          }
          DateTime date2 = new DateTime (date);
          date2.add (java.util.Calendar.DAY_OF_MONTH,
                     1);
          Cell cell = spreadSheet.get (x, y);
          if (cell != null)
          {
            // The bar color is the caption's index in colors; a caption not seen before is
            // appended here and also gets a legend entry.
            dataLines.add (
                new TimeLines.Line (
                    null,
                    line,
                    new DateTime (date),
                    date2,
                    getColor (cell.getString ()),
                    0));
          }
        }
      }
    }
    // Bars are drawn before the legend columns, and the color legend goes below the chart area at
    // top + lineCount * textHeight.
    dataLines.draw ();
    employeeList.draw ();
    representativeList.draw ();

    drawLegend (imageMaker, employeeListWidth, top + lineCount * textHeight, textHeight);

    try
    {
      // An IOException is logged and gives null, and format then leaves the image out.
      imageMaker.save ();
    }
    catch (IOException ex)
    {
      application.log (ex);
      return null;
    }

    return new File (filename);
  }
  
  /**
   * Draws each color as a swatch of index i, the number getColor returned for that caption, with
   * its caption, two text heights apart. Below these come fixed rows explaining the codes U, HU,
   * SA and HSA.
   */
  protected void drawLegend (ImageMaker imageMaker, int x, int y, int textHeight)
  {
    NiceColors niceColors = new NiceColors ();

    for (int i = 0; i < colors.size (); ++ i)
    {
      y += (2 * textHeight);
      imageMaker.setColor (Color.black);
      imageMaker.drawString ((String)colors.elementAt (i), x + 3 * textHeight, y);
      imageMaker.setColor (niceColors.getColor (i));
      imageMaker.fillRect (x, y - textHeight, textHeight, textHeight);
    }
    imageMaker.setColor (Color.black);
    imageMaker.drawString ("U", x, y + 2 * textHeight);
    imageMaker.drawString ("ganzer Urlaubstag", x + 3 * textHeight, y + 2 * textHeight);
    imageMaker.drawString ("HU", x, y + 3 * textHeight);
    imageMaker.drawString ("halber Urlaubstag", x + 3 * textHeight, y + 3 * textHeight);
    imageMaker.drawString ("SA", x, y + 4 * textHeight);
    imageMaker.drawString ("ganzer sonstiger Abwesenheitstag", x + 3 * textHeight, y + 4 * textHeight);
    imageMaker.drawString ("HSA", x, y + 5 * textHeight);
    imageMaker.drawString ("halber sonstiger Abwesenheitstag", x + 3 * textHeight, y + 5 * textHeight);
  }



  /**
   * Returns true when at least one Holyday document matches: DateBegin is compared against start
   * and end, and Filiale against branch.
   */
  protected boolean holidayInTimeSpan(DateTime start,
                                       DateTime end,
                                       String branch)
	{
    boolean holidayFound = false;
    Query q = new Query ();
    q.setAccessControl (false);
    q.setDocumentType ("Holyday");
    q.addQueryExpression (new QueryExpression ("DateBegin",
                                                 (byte) 5,
                                                 new Value (start)));
    q.addQueryExpression (new QueryExpression ("DateBegin",
                                               (byte) 3,
                                                 new Value (end)));
    q.addQueryExpression (new QueryExpression ("Filiale",
                                               (byte) 0,
                                                 new Value (branch)));
    CollectionDocument result = application.performQuery (q);
    if (result.getDocumentCount () > 0)
    	holidayFound = true;
		return holidayFound;
	}
  
  /**
   * Registers this class under the chart group and action names, so the chart can be found through
   * ChartRegistry.
   */
  public void registerChart ()
  {
    ChartRegistry.registerChart (
        "EmployeeChart",
        "PerformEmployeeAbsentTimes",
        getClass ());
  }  
}
