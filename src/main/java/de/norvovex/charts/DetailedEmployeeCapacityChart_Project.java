/*
 * Builds a capacity report that sums planned job hours per occupation over a sequence of time
 * periods, for the top-level projects chosen by the chart filter, and can render the same figures
 * as a JFreeChart image. The public evaluate resolves the parameters, the working hours per day
 * and the period intervals, then calls the per-project evaluate for each project. That method
 * filters the project's jobs by planning dates and adds each job's capacity to a per-occupation
 * array in occupationCapacities and to the shared capacitySum totals. Afterwards evaluate writes
 * one sheet row per occupation through addOccupationData, then a total row and the optional image;
 * format renders the result later.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.format.writer.itext.PdfWriter;
import com.infodesire.v20.format.writer.itext.RtfWriter;
import com.infodesire.v20.format.writer.poi.HSSFWriter;
import com.infodesire.v20.format.writer.view.CsvWriter;
import com.infodesire.v20.format.writer.view.HtmlWriter;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

public class DetailedEmployeeCapacityChart_Project extends AbstractProjectileChart {

	/**
	 * Column index where the period columns begin; addColumns leaves it at 1, because the
	 * Occupation column takes index 0 and the post-increment moves past it.
	 */
	private int startX;

	// We use a hashtable to store the occupations paired with their capacities
	private Hashtable occupationCapacities;

	private Hashtable employeeWorkTimesHT;

	/**
	 * Parameters of the last evaluate call; format reads Start, End and WithImage from it, so
	 * format must only run after evaluate has set it.
	 */
	private Document parameters;

	private Projectile projectile;

	/**
	 * Working hours in one person day, used to turn summed hours into days; evaluate forces it to
	 * a positive value (default 8) before any division.
	 */
	private double hoursPerDay;

	/**
	 * When true, every value shown is divided by hoursPerDay, so cells and chart show person days
	 * instead of hours; the Application constructor turns it on.
	 */
	private boolean showDays;

	/**
	 * Set when the filter input contains employees; this chart does not use them, and format only
	 * prints a notice.
	 */
	private boolean employeesSelected;

	boolean showPercentageValues;

	/**
	 * Running total of job hours per period interval across all projects, one slot per interval;
	 * the per-project evaluate adds into it and the total row reads it.
	 */
	double[] capacitySum;

	/**
	 * Empty constructor.
	 */
	public DetailedEmployeeCapacityChart_Project() {
		super();
	}

	/**
	 * Fetches the shared Projectile object from the application data; all later calendar,
	 * customization and project lookups go through it.
	 */
	public DetailedEmployeeCapacityChart_Project(Application app) {
		super(app, "DetailedEmployeeCapacityChart_Project");
		projectile = (Projectile)app.getData("Projectile");
		projectile.getCustomization("Projectile");
		showDays = true;
		employeesSelected = false;
	}

	protected void addColumns() {

		startX = 0;
		// Only the Occupation label column is declared; the period columns are written straight
		// into the sheet by index, starting at startX.
		addColumn("default", startX++, "Occupation", new TemplateBasedValueFormat());
	}

	/**
	 * Produces the sheet and the optional image for one chart request, and returns false only when
	 * an IOException occurs while writing output files.
	 */
	public boolean evaluate(Document parameters, ChartResult output) {

		// look for values for config file
	    Document config = projectile.getCustomization("Projectile");
	    // The percentage option defaults to true when the customization or its value is missing.
	    if ((config != null) && (config.hasValue("ChartsShowPercentageValues")))
	    	showPercentageValues = config.booleanValue("ChartsShowPercentageValues");
	    else
	    	showPercentageValues = true;

		try {
			this.parameters = parameters;

			// Ausgabe-Format ermitteln
			byte format = 0;

			String display = parameters.stringValue("Display");

			// Maps the Display parameter to the format code that names the output file and chooses
			// the writer; a missing value or an unknown string keeps code 0, the HTML branch.
			if (display == null || display.equals("HTML"))
				format = 0;
			else if (display.equals("PDF"))
				format = 3;
			else if (display.equals("RTF"))
				format = 4;
			else if (display.equals("CSV"))
				format = 2;
			else if (display.equals("XLS"))
				format = 7;

			String[] paths = application.getDownloadableDirectories("./charts", "$charts", true);

			File file = getOutputFile(paths[0], format);
			// image file for the chart (format code 8)
			File imageFile1 = getOutputFile(paths[0], "", (byte)8);

			FileOutputStream out = new FileOutputStream(file);

			// define a writer object that fits to the choosen output format:
			IOWriter writer = null;
			if (format == 0) {
				writer = new HtmlWriter(out);
				((HtmlWriter)writer).setServletApplication((ServletApplication)application);
			}
			else if (format == 3)
				writer = new PdfWriter(out);
			else if (format == 4)
				writer = new RtfWriter(out);
			else if (format == 2)
				writer = new CsvWriter(out);
			else if (format == 7)
				writer = new HSSFWriter(out);
			out.close();

			// Working hours per day come from the calendar of the configured branch ("Filiale"); a
			// missing calendar or a non-positive result falls back to 8 hours.
			hoursPerDay = 8.;
			Document configurationDoc = projectile.getConfig();
			if (configurationDoc != null) {
				Value branch = configurationDoc.getValue("Filiale");
				Calendar calendar = projectile.getCalendar(branch.stringValue());
				if (calendar != null) {
					hoursPerDay = calendar.getWorkingHoursDay();
				}
			}
			if (hoursPerDay <= 0.) hoursPerDay = 8.;

			DateTime begin = parameters.dateTimeValue("Start");
			DateTime end = parameters.dateTimeValue("End");
			String period = parameters.stringValue("Period");
			// Without a Period parameter, the report is split per "Quartal".
			if (period == null)
				period = "Quartal";


			occupationCapacities = new Hashtable();
			employeeWorkTimesHT = new Hashtable();

			addColumns();

			ChartInputDataFilter cr = new ChartInputDataFilter(
				application,
				new DetailedEmployeeCapacityChart_Project_Filter(application),
				application.fullname("./config/charts/EmployeeCapacityChart.xml"));
			// The source data is keyed by document type; only the "Project" and "Employee"
			// collections are read here.
			Hashtable data = cr.getSourceData(parameters, false);

			CollectionDocument projects = (CollectionDocument)data.get("Project");

			// If the filtered input holds no projects, all projects are loaded by query instead.
			if (projects == null) {
				// no projects found (as input) - recreate them preforming query
				Query q = new Query();
				q.setDocumentType("Project");
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
				projects = application.performQuery(q);
			}

			projects = projectile.getTopProjects(projects);

			// find out, if employees within 'data' have been selected
			CollectionDocument employees = (CollectionDocument)data.get("Employee");
			if (employees != null && employees.getDocumentCount() > 0)
				employeesSelected = true;

			SpreadSheet sheet = spreadSheet;
			sheet.setWorksheetProperty("BORDER", "1");

			// Should an image been created?
			boolean withImage = false;
			if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage")) {
				withImage = true;
			}

			// Splits the begin–end range into intervals according to the period; each interval
			// becomes one sheet column and one slot in every capacity array, so all these arrays
			// share its size.
			Vector periodIntervals =
				Projectile.createPeriodIntervals(
					begin,
					end,
					CapacityChart.periodString2Constant(period),
					CapacityChart.periodString2Factor(period));

			// create an array to hold the total capacities per periods
			int maxColumn = periodIntervals.size();
			capacitySum = new double[maxColumn];
			for (int i = 0; i < maxColumn; i++)
				capacitySum[i] = 0.;

			// Each call adds into occupationCapacities and capacitySum, so both must be reset, as
			// above, before this loop runs.
			for (int i = 0; i < projects.getDocumentCount(); i++) {
				Document project = projects.getDocument(i);
				// we ignore all roles at this point, so that we see the capacity as if you were adminstrator
				evaluate(project, sheet, begin, end, period, periodIntervals);
			}

			DefaultCategoryDataset dataset = null;
			if (withImage) dataset = new DefaultCategoryDataset();

			Enumeration occupationKeys = occupationCapacities.keys();

			// Now, we can fill the spreadsheet with the contents
			// from the occupationCapacities hashtable
			int row = sheet.getMaxY()+1;

			// We sort the occupations before filling into the sheet
			TreeMap occupationSortMap = new TreeMap();
			// Occupations are ordered by the first key of their link, so the row order does not
			// depend on the hashtable's iteration order.
			while (occupationKeys.hasMoreElements()) {
				DocumentLink occupationLink = (DocumentLink)occupationKeys.nextElement();
				// sort by the first key of the occupation link
				String sortKey = occupationLink.getKey(0);
				occupationSortMap.put(sortKey, occupationLink);
			}
			Iterator iterator = occupationSortMap.keySet().iterator();
			while (iterator.hasNext()) {
				String sortKey = (String)iterator.next();
				DocumentLink occupationLink = (DocumentLink)occupationSortMap.get(sortKey);

				// get the capacities of the occupation
				double[] occupationCapacity = (double[])occupationCapacities.get(occupationLink);

				// addOccupationData returns the next free row, which advances only when the
				// occupation has a non-zero value.
				row = addOccupationData(
					occupationCapacity,
					occupationLink,
					periodIntervals,
					row,
					sheet,
					period,
					dataset);
			}

			// Finally lets add a line showing the total capacity per period
			setFieldValue("Occupation", row, application.getCaption("Chart", "Total"));

            // Total row: for example, 120 summed hours in a period with 8 hours per day shows as
            // 15.00 person days.
            for (int capaIndex = 0; capaIndex < maxColumn; capaIndex++) {
				double time = capacitySum[capaIndex];
				if (showDays && (hoursPerDay > 0.0))
					time /= hoursPerDay;
				Cell temp = new Cell(time);
				temp.setProperty("PRECISION","2");
				sheet.set(capaIndex+startX, row, temp);
            }



			if (withImage) {
				String label =
					application.getCaption("System",
						showDays ? "Pd" : "h");

				// get width and height from parameters. If not available:
				// set to 800 x 600
				int width = parameters.intValue("Width");
				// Non-positive sizes fall back to 800 x 600 pixels.
				if (width <= 0)
					width = 800;
				int height = parameters.intValue("Height");
				if (height <= 0)
					height = 600;
            // default: horizontal bar chart
            int chartType = 2;

            // ChartType selects the kind of chart: 1 area, 2 horizontal bar, 3 horizontal 3D bar,
            // 4 vertical bar, 5 vertical 3D bar, 6 line, 7 and 8 multiple pies by row or by
            // column, 9 to 11 stacked bars, 12 stacked area; any other value gets the horizontal
            // bar chart.
            if ((parameters.hasValue("ChartType")) && (!parameters.getValue("ChartType").isNull())) {
                chartType = new Value(parameters.stringValue("ChartType")).intValue();
            }

				JFreeChart chart = null;
				if (chartType == 1) {
					chart =
						ChartFactory.createAreaChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else if (chartType == 2) {
					chart =
						ChartFactory.createBarChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.HORIZONTAL,
							true,
							false,
							false);
				} else if (chartType == 3) {
					chart =
						ChartFactory.createBarChart3D(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.HORIZONTAL,
							true,
							false,
							false);
				} else if (chartType == 4) {
					chart =
						ChartFactory.createBarChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else if (chartType == 5) {
					chart =
						ChartFactory.createBarChart3D(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else if (chartType == 6) {
					chart =
						ChartFactory.createLineChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else if (chartType == 7) {
					chart =
						ChartFactory.createMultiplePieChart(
								application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
								dataset,
								TableOrder.BY_ROW,
								true,
								false,
								false);
				} else if (chartType == 8) {
					chart =
						ChartFactory.createMultiplePieChart(
								application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
								dataset,
								TableOrder.BY_COLUMN,
								true,
								false,
								false);
				} else if (chartType == 9) {
					chart =
						ChartFactory.createStackedBarChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.HORIZONTAL,
							true,
							false,
							false);
				} else if (chartType == 10) {
					chart =
						ChartFactory.createStackedBarChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else if (chartType == 11) {
					chart =
						ChartFactory.createStackedBarChart3D(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else if (chartType == 12) {
					chart =
						ChartFactory.createStackedAreaChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.VERTICAL,
							true,
							false,
							false);
				} else {
					chart =
						ChartFactory.createBarChart(
							application.getCaption(
									"Chart",
									"DetailedEmployeeCapacityChart_Employee"),
							"",
							label,
							dataset, PlotOrientation.HORIZONTAL,
							true,
							false,
							false);
				}
				if (chart != null) {
					NiceColors niceColors = new NiceColors();
					// Pie charts colour their sections through the single template PiePlot, and
					// other types colour each series through the category renderer; in both cases
					// dataset row i, which is one occupation, gets NiceColors colour i.
					if ((chartType == 7) || (chartType == 8)) {
						PiePlot plot = (PiePlot)((MultiplePiePlot)chart.getPlot()).getPieChart().getPlot();
						for (int i=0; i<dataset.getRowCount(); ++i)
							plot.setSectionPaint(i, niceColors.getColor(i));
					} else {
						CategoryPlot plot = chart.getCategoryPlot();
						for (int i=0; i<dataset.getRowCount(); ++i)
							plot.getRenderer().setSeriesPaint(i, niceColors.getColor(i));
					}
				}
				// Writes the chart as a full-quality JPEG into the image file, which format later
				// embeds.
				ChartUtilities.saveChartAsJPEG(imageFile1, 1.0f, chart, width, height);
				setImage(imageFile1);
			}
			finish(sheet);
		} catch (BaseException ex) {
			application.show(ex);
		} catch (IOException ex) {
			application.log(ex);
			return false;
		}
		// Returns true even when an exception was shown above.
		return true;
	}

	/**
	 * Adds the capacities of one project's jobs into occupationCapacities and capacitySum; begin
	 * and end feed the date filter, and periodIntervals sizes and fills the capacity arrays.
	 */
	protected void evaluate(
		Document project,
		SpreadSheet sheet,
		DateTime begin,
		DateTime end,
		String period,
		Vector periodIntervals) {

		Project projectUtil = projectile.createProject(project);
		CollectionDocument allJobs = projectUtil.getJobs(true, false);

		// select the jobs whose planning dates relate to the begin or end of the chart period
		Query query = new Query();
		// Three groups are built, each pairing a condition on EndDatePlanning with one on
		// BeginDatePlanning against begin or end, and one outer expression combines the three
		// groups into the filter.
		QueryExpression[] qes1 = new QueryExpression[2];
		QueryExpression[] qes2 = new QueryExpression[2];
		QueryExpression[] qes3 = new QueryExpression[2];
		QueryExpression[] qesCompound = new QueryExpression[3];
		qes1[0] = new QueryExpression("EndDatePlanning", (byte)5, new Value(begin));
		qes1[1] = new QueryExpression("BeginDatePlanning", (byte)3, new Value(begin));
		qesCompound[0] = new QueryExpression(true, qes1);
		qes2[0] = new QueryExpression("EndDatePlanning", (byte)5, new Value(end));
		qes2[1] = new QueryExpression("BeginDatePlanning", (byte)3, new Value(end));
		qesCompound[1] = new QueryExpression(true, qes2);
		qes3[0] = new QueryExpression("EndDatePlanning", (byte)3, new Value(end));
		qes3[1] = new QueryExpression("BeginDatePlanning", (byte)5, new Value(begin));
		qesCompound[2] = new QueryExpression(true, qes3);
		query.addQueryExpression(new QueryExpression(false, qesCompound));

		CollectionDocument relevantJobs = allJobs.filterDocuments(query);

		for (int jobIndex = 0; jobIndex < relevantJobs.getDocumentCount(); jobIndex++) {
			Document job = relevantJobs.getDocument(jobIndex);
			Job jobUtil = new Job(job);
			jobUtil.getEmployee();

			// lets make sure jobCapacity will have some values:
			double[] jobCapacity = new double[periodIntervals.size()];;


			// If getCapacity throws, the zero-filled array stays, so the job still registers its
			// occupation without adding hours, and capacitySum is left unchanged for this job.
			try {
				jobCapacity = jobUtil.getCapacity(periodIntervals);

				// add value to total
				for (int i = 0; i < periodIntervals.size(); i++)
					capacitySum[i] += jobCapacity[i];

			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}

			Document occupation = jobUtil.getOccupation(false);
			DocumentLink occupationLink = new DocumentLink(occupation);

			// A new occupation stores the job's own array as its running total, so later jobs of
			// the same occupation add into that array in place; occupations match when their
			// DocumentLinks are equal keys.
			if (!occupationCapacities.containsKey(occupationLink)) {
				// Add a new value to the hashtable
				occupationCapacities.put(occupationLink, jobCapacity);
			} else {
				// Add job capacity values to existing occupation capacity
				double[] occupationCapacity = (double[])occupationCapacities.get(occupationLink);
				for (int i = 0; i < occupationCapacity.length; i++) {
					occupationCapacity[i] += jobCapacity[i];
				}
			}
		}
	}


	/**
	 * Writes one occupation row and its dataset entries, rewrites the period headers in row 0, and
	 * returns row + 1; an occupation whose values are all zero writes nothing and returns row
	 * unchanged.
	 */
	private int addOccupationData(
		double[] occupationCapacity,
		DocumentLink occupationLink,
		Vector periodIntervals,
		int row,
		SpreadSheet sheet,
		String period,
		DefaultCategoryDataset dataset) {

		// first, check, if a capacity other than 0. would be shown
		boolean capacityUsed = false;
		for (int capaIndex = 0; capaIndex < occupationCapacity.length; capaIndex++) {
			double factor = occupationCapacity[capaIndex];
			if (factor != 0.0)
				capacityUsed = true;
		}

		if (!capacityUsed)
			return row;

		String occupationName = application.getCaption(occupationLink, false);
		setFieldValue("Occupation", row, occupationName);

		// Now, do the columns
		for (int capaIndex = 0; capaIndex < occupationCapacity.length; capaIndex++) {
			String columnName = "";
			TimePeriod interval = (TimePeriod)periodIntervals.elementAt(capaIndex);
			DateTime start = interval.getStart();
			DateTime endd = interval.getEnd();
			columnName = CapacityChart.getPeriodStatement(period, start, endd);
			double time = occupationCapacity[capaIndex];
			// Unlike the total row, this divides without a positive check, relying on evaluate
			// having forced hoursPerDay above zero.
			if (showDays)
				time /= hoursPerDay;

			// The header cells in row 0 are rewritten for every occupation with the same labels;
			// with startX at 1, the first period lands in column 1, next to the Occupation column.
			Cell temp = new Cell(columnName);
			sheet.set(capaIndex+startX, 0, temp);

			temp = new Cell(time);
			temp.setProperty("PRECISION","2");
			sheet.set(capaIndex+startX, row, temp);
			if (dataset != null)
				dataset.addValue(new Double(time), occupationName, columnName);
		}
		row++;
		return row;
	}

	public void finish(SpreadSheet sheet) {
		// Called at the end of evaluate after all rows are written; it only generates the column
		// headers.
		generateColumnHeaders();
	}

	/**
	 * Renders a bold title with the Start and End dates, then the worksheet, the parameter info,
	 * the employee notice when needed, and the image when one was requested and written.
	 */
	public void format(DocumentWriter output) {
		String titleString = getTitle();
		titleString = titleString + ":  " + parameters.dateValue("Start").getDateString() + " - " + parameters.dateValue("End").getDateString();
		Text title = new Text(titleString);
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		// Lets first show the chart data
		ChartUtils.addWorksheet(this, output, "", "default");

		ChartUtils.addDefaultParameterInfo(this, output);

		output.add(new DocumentWriter.Space());

		if (employeesSelected)
			output.add(new Text(application.getCaption("Error", "The selection of employees is without effect in this chart")));

		if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage") && getImage() != null) {
			output.add(new Image(getImage().getPath()));
		}

	}

	/**
	 * Registers this class under the CapacityChart group with the key
	 * PerformDetailedCapacityChart_Project.
	 */
	public void registerChart() {
		ChartRegistry.registerChart(
			"CapacityChart",
			"PerformDetailedCapacityChart_Project",
			this.getClass());
	}
}
