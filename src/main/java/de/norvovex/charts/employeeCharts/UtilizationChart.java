package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.format.ValueBasedFormat;
import com.infodesire.v20.document.format.ValueBasedFormats;
import com.infodesire.v20.document.format.ValueFormatContainer;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.util.DocumentUtils;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.CompoundKey;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityIdComparator;
import de.norvovex.project.LegacyTimeAccountingSystem;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.ComparatorUtils;

/**
 * Image-only chart with one row per employee showing the daily utilization band, holidays in the
 * same row, then one row per displayed job and an extra row for jobs with time entries.
 */
public class UtilizationChart extends AbstractProjectileChart implements
ImageOnlyChart {

  private double lowerLimit = 95;
  private double upperLimit = 115;

  private boolean takeEmployeesWithoutJob = false;
  private Container container;
  private Map<Job, Color> jobColorCache;
  private String jobStateField;
  private ValueBasedFormats jobStateFormats;
  private DocumentTemplate jobTemplate;

  private VisualConfig visual;

  public UtilizationChart() {
  }

  public UtilizationChart(Application application) {
    super(application, "UtilizationChart");
  }

  @SuppressWarnings("unchecked")
  public boolean evaluate(Document parameters, ChartResult result) {
    ChartInputDataFilter filter = new ChartInputDataFilter(application,
        new ProducingChartFilter(application), Fullname.fullname("./config/charts/EmployeeChart.xml"));
    // Container and color cache are rebuilt on every evaluate, so a repeated evaluation never
    // mixes in rows from the previous one.
    container = new Container();
    jobColorCache = new HashMap<Job, Color>();
    if (parameters.hasValue("TakeEmployeesWithoutJob")) {
      takeEmployeesWithoutJob = parameters.booleanValue("TakeEmployeesWithoutJob");
    }
    jobTemplate = application.getTemplate("Default", "Job");
    jobStateField = DocumentUtils.getStateField(jobTemplate);
    if (jobStateField != null) {
      ValueFormatContainer valueFormatContainer = (ValueFormatContainer)application.getComponentOfType(ValueFormatContainer.class);
      jobStateFormats = valueFormatContainer.getVisualFormat(jobTemplate, jobStateField);
    }
    visual = (VisualConfig)application.getComponentOfType(VisualConfig.class);
    Map data = filter.getSourceData(parameters);
    Date start = parameters.dateValue("Start").getTime();
    DateTime temp = parameters.dateValue("End");
    temp.setMidnight(true);
    Date end = temp.getTime();
    container.setStart(new DateTime(start));
    container.setEnd(new DateTime(end));

    // CollectionDocument and then sort
    CollectionDocument employeeDocuments = (CollectionDocument)data.get("Employee");
    // Caption first, then id, so two employees with the same caption stay separate keys instead of
    // one replacing the other.
    SortedMap<Employee, SortedSet<Job>> employees = new TreeMap<Employee, SortedSet<Job>>(ComparatorUtils.chainedComparator(
        new EntityCaptionComparator(false), new EntityIdComparator()));

    // read parameters
    Value lowerLimitValue = parameters.getValue("LowerLimit");
    if (lowerLimitValue != null && !lowerLimitValue.isNull()) {
      lowerLimit = lowerLimitValue.doubleValue();
    }

    Value upperLimitValue = parameters.getValue("UpperLimit");
    if (upperLimitValue != null && !upperLimitValue.isNull()) {
      upperLimit = upperLimitValue.doubleValue();
    }
    // Keeps the bands ordered. With LowerLimit 100 and UpperLimit 90 both become 100, so the
    // warning band is empty: 100 % is normal and 100.5 % is overloaded.
    if (upperLimit < lowerLimit) {
      upperLimit = lowerLimit;
    }

    // prepare employees
    for (int i = 0; employeeDocuments != null && i < employeeDocuments.getDocumentCount(); i++) {
      try {
        Employee employee = (Employee) DocumentEntityFactory.load(employeeDocuments,
            "Entries", i);
        // Inactive employees are left out entirely.
        if (employee.getActive()) {
          // Same chained order as for employees, so jobs with equal captions are both kept.
          SortedSet<Job> jobs = new TreeSet<Job>(
              ComparatorUtils.chainedComparator(new EntityCaptionComparator(false),
                  new EntityIdComparator()));
          jobs.addAll(employee.getJobs());
          employees.put(employee, jobs);
        }
      } catch (BrokenLinkException ex) {
        application.log(ex);
      }
    }

    UtilizationChartModel model = new UtilizationChartModel(start, end);
    ComputationCache cache = ComputationCache.getInstance(application);
    TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();

    for (Iterator it = employees.keySet().iterator(); it.hasNext();) {
      Employee employee = (Employee) it.next();
      SortedSet<Job> jobs = employees.get(employee);
      addToSheet(model, timeAccountingSystem, cache, employee, jobs, container, start, end);
    }
    return true;
  }

  private void addToSheet(UtilizationChartModel model, TimeAccountingSystem timeAccountingSystem,
      ComputationCache cache, Employee employee, Set<Job> jobs, Container container,
      Date start, Date end) {

    // addEmployee must run before getDisplayedJobs and getLoad are asked for this employee.
    model.addEmployee(employee, jobs, timeAccountingSystem, cache, takeEmployeesWithoutJob);
    // Only employees with at least one displayed job reach the container, and only those get rows
    // in the image.
    for (Job job : model.getDisplayedJobs(employee)) {
      container.addJob(employee, job);
    }

    int column = 1;
    for (Date date : DateUtils.dates(start, end)) {
      int row = 1;
      for (Iterator it = model.getDisplayedJobs(employee).iterator(); it.hasNext();) {
        Job job = (Job) it.next();
        Double load = model.getLoad(employee, job, date);
        // Loads up to 0.00001 count as zero, so rounding residue does not mark a job day.
        if (load != null && load > 0.00001) {
          container.setShowDay(employee, job, date);
        }
        row++;
      }
      // The model load is a fraction and the limits are percentages. For example, 1.1 becomes 110,
      // which is the warning color with the defaults 95 and 115.
      container.setDayLoad(employee, date, 100 * model.getLoad(employee, date));
      column++;
    }
  }


  public void format(DocumentWriter output) {
    Text title = new Text(getTitle());
    title.setBold(true);
    output.add(title);
    output.add(new DocumentWriter.Space());
    String filename = ChartUtils.getDefaultImageFileName(application, chartParameters);
    setImage(createImage(filename));
    output.add(new Image(filename));
    ChartUtils.addDefaultParameterInfo(this, output);
  }

  /**
   * Needs a prior evaluate, which fills the container this method reads.
   */
  public File createImage(final String filename) {
    int width = parameters().intValue("Width");
    int textHeight = parameters().intValue("LineHeight");
    ImageMaker imageMaker = new ImageMaker();
    int lineCount = 0;
    DateTime begin = container.getStart();
    DateTime end = container.getEnd();
    for (Iterator eit = container.getEmployees().iterator(); eit.hasNext();) {
      Employee employee = (Employee) eit.next();
      List<Job> jobs = container.getJobs(employee);
      int jobCount = jobs.size();
      int timeEntryCount = 0;
      for (Job job : jobs) {
        Map timeEntries = UtilizationChartModel.getTimeEntries(employee, job, begin
            .getTime(), end.getTime());
        if (timeEntries.size() > 0) {
          timeEntryCount++;
        }
      }
      // Rows per employee are one for the employee, one per job and one more per job with time
      // entries. For example, 2 employees with 3 jobs, one of them with entries, give 6 rows. The
      // legend and data passes below must add rows in exactly this order.
      lineCount += 1 + jobCount + timeEntryCount;
    }
    // The time scale takes four text lines above the rows.
    int timeScaleHeight = 4 * textHeight;
    // A call with a null ImageMaker only counts legend entries. Each entry takes 2 text heights
    // after a 2-text-height offset, so 7 entries need (7 + 1) * 2 * 20 = 320 px at LineHeight 20.
    int legendHeight = 1 + drawLegend(null, 0, 0, 0);
    legendHeight *= 2 * textHeight;
    imageMaker.createImage(width, timeScaleHeight + legendHeight + lineCount * textHeight,
        filename);
    TimeLegend employeeList = new TimeLegend(imageMaker, 0, timeScaleHeight, lineCount
        * textHeight);
    int legendLine = 0;
    for (Iterator eit = container.getEmployees().iterator(); eit.hasNext();) {
      legendLine++;
      Employee employee = (Employee) eit.next();
      employeeList.add(legendLine, employee.getCaption(false), -1, 1);

      for (Iterator jit = container.getJobs(employee).iterator(); jit.hasNext();) {
        Job job = (Job) jit.next();
        legendLine++;
        // Job labels are indented under their employee label.
        String jobName = "   " + job.getCaption(false);
        employeeList.add(legendLine, jobName, -1, 0);
        Map timeEntries = UtilizationChartModel.getTimeEntries(employee, job, begin
            .getTime(), end.getTime());
        if (timeEntries.size() > 0) {
          legendLine++;
          String caption = application.getCaption("Document", "TimeEntries");
          employeeList.add(legendLine, caption, -1, 0);
        }
      }
    }
    int employeeListWidth = employeeList.calculateWidth();
    // 9:00 to 17:00 is the working day passed to both the scale and the data lines.
    Time morning = new Time(9, 0);
    Time evening = new Time(17, 0);
    new TimeScale(application, imageMaker, begin, end, employeeListWidth,
        -1, width - employeeListWidth, timeScaleHeight, morning, evening);
    TimeLines dataLines = new TimeLines(imageMaker, begin, end, employeeListWidth,
        timeScaleHeight, width - employeeListWidth, lineCount * textHeight, false, new Time(9,
            0), new Time(17, 0));
    // Red marker at the current local time.
    dataLines.addMarkerLine(application.getLocalTime().now(), Color.RED);
    int line = 0;
    for (Iterator eit = container.getEmployees().iterator(); eit.hasNext();) {
      line++;
      Employee employee = (Employee) eit.next();
      DateList holidays = employee.findAbsences(begin.getTime(), end.getTime(), WorkingTimeType.HOLIDAY);
      for (Iterator dit = DateUtils.iterator(begin.getTime(), end.getTime()); dit.hasNext();) {
        Date date = (Date) dit.next();
        DateTime endDate = new DateTime(date);
        endDate.add(Calendar.DATE, 1);
        double dayLoad = container.getDayLoad(employee, date);
        Color utilizationColor = getUtilizationColor(dayLoad);
        // Days with zero or negative load get no utilization band.
        if (utilizationColor != null) {
          dataLines.add(new TimeLines.Line(null, line, new DateTime(date), endDate, utilizationColor,
              0, utilizationColor));
        }
        WorkingTime appliedAbsence = (WorkingTime) holidays.get(date);
        if (appliedAbsence != null) {
          dataLines.add(new TimeLines.Line(null, line, new DateTime(date), endDate, holidayColor,
              0, holidayColor));
        }
      }

      for (Iterator jit = container.getJobs(employee).iterator(); jit.hasNext();) {
        Job job = (Job) jit.next();
        line++;
        dataLines.add(new TimeLines.Symbol(null, line, begin, 0, 0));
        for (Iterator it = DateUtils.iterator(begin.getTime(), end.getTime()); it.hasNext();) {
          Date date = (Date) it.next();
          if (container.getShowDay(employee, job, date)) {
            DateTime endDate = new DateTime(date);
            endDate.add(Calendar.DATE, 1);
            Color color = getJobColor(job);
            dataLines.add(new TimeLines.Line(null, line, new DateTime(date),
                endDate, color, 0, color));
          }
        }
        Map timeEntries = UtilizationChartModel.getTimeEntries(employee, job, begin
            .getTime(), end.getTime());
        if (timeEntries.size() > 0) {
          line++;
          dataLines.add(new TimeLines.Symbol(null, line, begin, 0, 0));
          for (Iterator it = DateUtils.iterator(begin.getTime(), end.getTime()); it
          .hasNext();) {
            Date date = (Date) it.next();
            // Time entries are looked up by a date plus job-id key, so only entries stored under
            // that key form are drawn.
            SimpleCompoundKey sck = new SimpleCompoundKey(date, job.getId());
            if (timeEntries.containsKey(sck)) {
              DateTime endDate = new DateTime(date);
              endDate.add(Calendar.DATE, 1);
              dataLines.add(new TimeLines.Line(null, line, new DateTime(date),
                  endDate, timeEntryColor, 0, timeEntryColor));
            }
          }
        }
      }
    }
    dataLines.draw();
    employeeList.draw();
    // The legend starts directly below the last data row, at the height reserved before
    // createImage was called.
    drawLegend(imageMaker, employeeListWidth, timeScaleHeight + lineCount * textHeight,
            textHeight);

    // A failed save is only logged; the file object is returned even if nothing was written.
    try {
      imageMaker.save();
    } catch (IOException ex) {
      application.log(ex);
    }
    return new File(filename);
  }


  private Color getJobColor(Job job) {
    final boolean ACTIVATED = false;
    Color result = GanttColors.PLANNED_JOB;
    // colors by job state are switched off; all jobs use the planned job color
    if (ACTIVATED) {
      if (jobColorCache.containsKey(job)) {
        result = jobColorCache.get(job);
      } else if (jobStateField != null) {
        Document jobDocument = ((JobDocument)job).getDocument();
        ValueBasedFormat format = jobStateFormats.evaluate(jobDocument.getValue(jobStateField));
        if (format != null) {
          result = format.getBackgroundColor();
        }
        jobColorCache.put(job, result);
      }
    }
    return result;
  }

  /**
   * Serves both for sizing (null imageMaker, nothing drawn) and for drawing. Returns the number of
   * entries. Both calls must produce the same entries, so nothing that decides the entries may
   * change between them.
   */
  protected int drawLegend(ImageMaker imageMaker, int x, int y, int textHeight) {
    y += 2 * textHeight;
    int index = 0;
    drawLegendEntry(imageMaker, index++, textHeight, application.getCaption("Chart",
        "OverLoaded") + " ( >" + upperLimit + " % )", x, y, visual.getErrorColor());
    drawLegendEntry(imageMaker, index++, textHeight, application.getCaption("Chart",
        "FullCapacity") + " ( >" + lowerLimit + " % )", x, y, visual.getWarningColor());
    drawLegendEntry(imageMaker, index++, textHeight, application.getCaption("Chart",
        "Normal"), x, y, visual.getInfoColor());

    // iterate over job states
    if (jobStateField != null && jobStateFormats != null) {
      DocumentField field = jobTemplate.getField(jobStateField);
      ValueList availableValues = field.getAvailableValues(application);
      // Job-state entries and the trailing "none" entry appear only when the state field has
      // available values.
      if (availableValues != null && availableValues.size() > 0) {
        availableValues.sort(application);
        for (int i = 0; i < availableValues.size(); i++) {
          Value value = availableValues.get(i);
          ValueBasedFormat format = jobStateFormats.evaluate(value);
          if (format != null) {
            Color color = format.getBackgroundColor();
            if (color != null) {
              // States whose format has no background color get no legend entry.
              String text = field.formatAndLocalize(application, value);
              drawLegendEntry(imageMaker, index++, textHeight, text, x, y,
                  color);
            }
          }
        }
        String text = application.getCaption("Application", "none");
        drawLegendEntry(imageMaker, index++, textHeight, text, x, y,
            GanttColors.PLANNED_JOB);
      }
    }

    drawLegendEntry(imageMaker, index++, textHeight, application.getCaption("Chart",
        "Vacation taken"), x, y, holidayColor);
    drawLegendEntry(imageMaker, index++, textHeight, application.getCaption("Chart",
        "Time entries for job"), x, y, timeEntryColor);
    return index;
  }

  private void drawLegendEntry(ImageMaker imageMaker, int index, int textHeight,
      String text, int legendX, int legendY, Color color) {
    // A null imageMaker means count only.
    if (imageMaker != null) {
      imageMaker.setColor(Color.black);
      // Text starts two text heights to the right. The square swatch sits one text height above
      // the text line of the same entry.
      imageMaker.drawString(text, legendX + 2 * textHeight, legendY + 2 * index * textHeight);
      imageMaker.setColor(color);
      imageMaker.fillRect(legendX, legendY + 2 * index * textHeight - textHeight, textHeight,
          textHeight);
    }
  }

  @Override
  public void registerChart() {
    ChartRegistry.registerChart("CapacityChart", "PerformUtilizationChart", getClass());
  }

  static final Color holidayColor = Color.green;
  static final Color timeEntryColor = Color.DARK_GRAY;

  /**
   * Bands: (0, lower] is normal, (lower, upper] is warning, above upper is error. Zero, negative
   * or missing load returns null, meaning nothing is drawn. The legend's ">" labels match these
   * open lower bounds.
   */
  public Color getUtilizationColor(double utilization) {
    if (utilization > 0 && utilization <= lowerLimit) {
      return visual.getInfoColor();
    } else if (utilization > lowerLimit && utilization <= upperLimit) {
      return visual.getWarningColor();
    } else if (utilization > upperLimit) {
      return visual.getErrorColor();
    } else {
      return null;
    }
  }

  /**
   * Data collected in evaluate and read in createImage: displayed jobs per employee, job days to
   * draw, daily load in percent and the date range.
   */
  private class Container {
    private Map<Employee, List<Job>> jobsByEmployee;
    private SortedMap<String, Employee> employeesByCaption;
    // employee/job/date keys of the days on which a job is drawn
    private Set<CompoundKey> jobDays;
    private Map<CompoundKey, Double> workloads;

    private DateTime start;
    private DateTime end;

    public Container() {
      jobsByEmployee = new HashMap<Employee, List<Job>>();
      employeesByCaption = new TreeMap<String, Employee>();
      jobDays = new HashSet<CompoundKey>();
      workloads = new HashMap<CompoundKey, Double>();
    }

    public void setStart(DateTime start) {
      this.start = start;
    }

    public void setShowDay(Employee employee, Job job, Date date) {
      jobDays.add(new SimpleCompoundKey(employee, job, date));
    }

    public boolean getShowDay(Employee employee, Job job, Date date) {
      return jobDays.contains(new SimpleCompoundKey(employee, job, date));
    }

    /**
     * A day without a stored load reads as 0, which gets no color.
     */
    public double getDayLoad(Employee employee, Date date) {
      Double load = workloads.get(new SimpleCompoundKey(employee, date));
      if (load == null) {
        return 0;
      } else {
        return load.doubleValue();
      }
    }

    public void setDayLoad(Employee employee, Date date, double load) {
      workloads.put(new SimpleCompoundKey(employee, date), load);
    }

    @SuppressWarnings("unchecked")
    public List getJobs(Employee employee) {
      List jobs = jobsByEmployee.get(employee);
      if (jobs == null) {
        // The shared empty list is immutable; callers only iterate it.
        return Collections.EMPTY_LIST;
      } else {
        return jobs;
      }
    }

    public Collection getEmployees() {
      return employeesByCaption.values();
    }

    public void addJob(Employee employee, Job job) {
      // Employees are listed in caption order and registered on their first job; the id keeps
      // two employees with the same caption apart.
      employeesByCaption.put(employee.getCaption(false) + "\u0000" + employee.getId(), employee);
      List<Job> jobs = jobsByEmployee.get(employee);
      if (jobs == null) {
        jobs = new ArrayList<Job>();
        jobsByEmployee.put(employee, jobs);
      }
      jobs.add(job);
      // re-sort the employee's jobs by display name; the id keeps two jobs with the same name apart
      SortedMap<String, Job> sortMap = new TreeMap<String, Job>();
      for (Job jobToSort : jobs) {
        Document jobDoc = ((JobDocument) jobToSort).getDocument();
        sortMap.put(jobDoc.getDisplayName() + "\u0000" + jobToSort.getId(), jobToSort);
      }
      jobs = new ArrayList<Job>();
      for (Job sortedJob : sortMap.values()) {
        jobs.add(sortedJob);
      }
      jobsByEmployee.put(employee, jobs);
    }

    public DateTime getEnd() {
      return end;
    }

    public DateTime getStart() {
      return start;
    }

    public void setEnd(DateTime end) {
      this.end = end;
    }
  }
}
