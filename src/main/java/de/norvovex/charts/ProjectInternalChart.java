/*
 * Builds a per-job performance table for internal projects, with one spreadsheet row per job and a
 * totals row at the end. evaluate resets the spreadsheet and the running sums, declares the
 * columns, and gathers projects, either from the filtered source data plus their subprojects or by
 * a query. It passes each project to the per-project evaluate, which skips external and passive
 * projects, writes one row per job and adds to the shared sums. The row field carries the next
 * free row from those passes to the totals row, and format renders the default worksheet under the
 * title.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;

/**
 * Internal performance evaluation of projects. The following values are
 * exposed per job:
 * <ul>
 * <li>Planned time (hours)</li>
 * <li>Actual time (hours)</li>
 * <li>State of completion based on the job's reported state (QL, in percent)</li>
 * <li>State of completion based on actual time against planned time (QN, in percent)</li>
 * <li>Overall costs</li>
 * </ul>
 */
public class ProjectInternalChart extends AbstractProjectileChart {

	/**
	 * Caption of the cost column, built in addColumns from the default currency symbol; values for
	 * that column must be written under this same string.
	 */
	protected String overallCaption;
	/**
	 * Running totals over all job rows, reset at the start of evaluate and written into the totals
	 * row.
	 */
	protected double plannedHoursSum, actualHoursSum, overallSum;
	/**
	 * Next row to write; after the last project it points just past the last job row, which is
	 * where the totals go.
	 */
	protected int row;

	/**
	 * Creates a new project internal chart.
	 */

	public ProjectInternalChart() {
		super();
	}

	public ProjectInternalChart(Application application) {
		super(application, "ProjectInternalChart");
	}

	public void format(DocumentWriter output) {
		Text title = new Text(getTitle());
		format(title, (byte) 3);
		output.add(title);
		output.add(new DocumentWriter.Space());

		spreadSheet.selectWorksheet("default");
		spreadSheet.setWorksheetProperty("BORDER", "1");

		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);

		ChartUtils.addDefaultParameterInfo(this, output);
	}

	protected void addColumns() {
		Projectile projectile = (Projectile) application.getData("Projectile");
		String symbol =
			projectile.getDefaultCurrency().stringValue("PrintConstant");
		overallCaption =
			application.getCaption("Chart", "Overall") + " [" + symbol + "]";

		// Columns 0 to 7 follow declaration order, and the setFieldValue calls pass these same
		// caption strings, so renaming a caption here means renaming it there as well.
		int columns = 0;

		addColumn("default", columns++, "Job of Project", new TemplateBasedValueFormat());
		addColumn("default", columns++, "Project Timespan",  new TemplateBasedValueFormat());
		addColumn("default", columns++, "Planned Hours",    new DurationFormat(application));
		addColumn("default", columns++, "Actual Hours Internal",      new DurationFormat(application));
		addColumn("default", columns++, "State of Completion QL [%]",    new DoubleFormat());
		addColumn("default", columns++, "State of Completion QN [%]",    new DoubleFormat());
		addColumn("default", columns++, overallCaption, new DoubleFormat());
		addColumn("default", columns++, "Excess [%]",                  new DoubleFormat());
	}

	public boolean evaluate(Document parameters, ChartResult result) {
		ChartInputDataFilter filter =
				new ChartInputDataFilter(
					application,
					new ProjectChartFilter(application),
					application.fullname("./config/charts/ChartCost.xml"));

		// A fresh spreadsheet per run keeps rows from an earlier evaluation out of this result;
		// columns and headers have to exist before any value is written.
		spreadSheet = new SpreadSheet();
		spreadSheet.setWorksheetProperty("BORDER", "1");

		addColumns();
		generateColumnHeaders();

		// Sums and row restart at zero so repeated evaluations on the same instance do not
		// accumulate.
		plannedHoursSum = 0;
		actualHoursSum = 0;
		overallSum = 0;
		row = 0;

		Projectile projectile = (Projectile) application.getData("Projectile");

		Hashtable data = filter.getSourceData(parameters);
		CollectionDocument projects =
			(CollectionDocument) data.get("Project");

		// A query fills projects only when the source data has none: Project documents with an
		// Active expression against "Passive". Passive projects that still come back are dropped
		// in the per-project evaluate.
		if (projects == null) {
			// parameters are without source data

			Query q = new Query();
			q.setDocumentType("Project");
			q.addQueryExpression(
				new QueryExpression("Active", (byte) 1, new Value("Passive")));
			projects = application.performQuery(q);
		} else {
			// parameters contain source data
			for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
				// The loop bound is re-read on every pass, so subprojects appended to projects are
				// visited by this loop as well, and their own subprojects are appended in turn. A
				// link that cannot be loaded is reported and skipped.
				Document project = null;
				try {
					project =
						application.getDocument(
							projects.getDocumentLink(projectIndex));
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (project == null)
					continue;
				Project projectUtil = projectile.createProject(project);
				CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
				// add subprojects
				for (int subprojectIndex = 0;
					subprojectIndex < subprojects.getDocumentCount();
					subprojectIndex++) {
					Document subproject = subprojects.getDocument(subprojectIndex);
					projects.addDocument(subproject, (byte) 1/*project*/);
				}
			}
		}

		for (int i = 0; i < projects.getDocumentCount(); i++) {
			try {
				// Start and End bound the actual-hours lookup for every job; a project that fails
				// to load is reported and skipped without stopping the chart.
				evaluate(
					application.getDocument(projects.getDocumentLink(i)),
					data,
					parameters.dateTimeValue("Start"),
					parameters.dateTimeValue("End"));

			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
		}

		// Print summary row
		setFieldValue("Job of Project", row,
			application.getCaption("Chart", "Total"));
		// The totals row sits at row, just below the last written job row; timespan, QL, QN and
		// excess get no total.
		setFieldValue("Planned Hours", row, plannedHoursSum);
		setFieldValue("Actual Hours Internal", row, actualHoursSum);
		setFieldValue(overallCaption, row, overallSum);

		return true;
	}

	protected void evaluate(
		Document project,
		Hashtable data,
		DateTime start,
		DateTime end) {
		// Starting one past the sheet's current last row appends this project's jobs below earlier
		// ones. Because this happens before the skip checks, row still points at the next free row
		// when the last project is skipped.
		row = spreadSheet.getMaxY() + 1;

		// External projects and projects whose Active value is "Passive" produce no rows; a
		// missing value counts as neither.
		if (project.getValue("External") != null)
			if (project.booleanValue("External") == true)
				return;

		if (project.getValue("Active") != null)
			if (project.stringValue("Active").equals("Passive"))
				return;

		Projectile projectile = (Projectile) application.getData("Projectile");
		Project projectUtil = projectile.createProject(project);
		CollectionDocument jobs = projectUtil.getJobs(false);

		double completionQL = 0, completionQN = 0, plannedHours = 0, actualHours = 0, perHour = 0;

		for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {

			Document job = (Document) jobs.getDocument(jobIndex);
			Job jobUtil = new Job(job);

			// The project itself gets no row of its own; its planning span is repeated on each of
			// its job rows.
			setFieldValue("Job of Project", row, job.stringValue("Job") + " - "
			+ " " + job.stringValue("Description"));

			// With both dates set, span reads "begin -  end"; with only the end it reads " -
			// end"; with neither it stays empty.
			String span = "";

			if (project.getValue("ProjectBeginDatePlanning") != null && !project.getValue("ProjectBeginDatePlanning").isNull()) {
				span = project.dateValue("ProjectBeginDatePlanning").getDateString();
			}

			if (project.getValue("ProjectEndDatePlanning") != null && !project.getValue("ProjectEndDatePlanning").isNull()) {
				span += " -  " + project.dateValue("ProjectEndDatePlanning").getDateString();
			}

			setFieldValue("Project Timespan", row, span);

			// A missing or null estimate counts as zero planned hours.
			if (job.getValue("EstimatedTime") != null && !job.getValue("EstimatedTime").isNull())
				plannedHours = job.doubleValue("EstimatedTime");
			else
				plannedHours = 0;

			actualHours = jobUtil.getWorkingTime(start, true,end, true, null, false);
			completionQL = getCompletionQL(job);

			// perHour lives outside the loop, so when the price lookup fails it is reset to 0
			// rather than keeping the previous job's rate.
			try {
				perHour = jobUtil.getHourlyPriceProduction();
		    }
			catch (DatastoreException ex) {
			  application.handleException(ex);
			  perHour = 0;
			}


			// QN is actual over planned hours as a percentage. For example, 30 actual of 40
			// planned gives 75. Zero planned hours gives 0 instead of a division by zero.
			if (plannedHours > 0) {
				completionQN = actualHours / plannedHours * 100.0;
			} else {
				completionQN = 0;
			}

			setFieldValue("Planned Hours", row, plannedHours);
			setFieldValue("Actual Hours Internal", row, actualHours);
			setFieldValue("State of Completion QL [%]", row, completionQL);
			setFieldValue("State of Completion QN [%]", row, completionQN);
			// Cost is actual hours times the hourly production price, so 30 h at 80 gives 2400.
			// Excess is QN minus QL, so QL 60 and QN 75 give 15, which is positive when time used
			// runs ahead of reported progress.
			setFieldValue(overallCaption, row, actualHours * perHour);
			setFieldValue("Excess [%]", row, completionQN - completionQL);

			plannedHoursSum += plannedHours;
			actualHoursSum += actualHours;
			overallSum += actualHours * perHour;
			// Advancing after each job puts the next job, and finally the totals row, on the
			// following line.
			row++;

		}
	}

	/** Returns the completion state reported by the job's actual time status. */

	public double getCompletionQL(Document job) {
		// QL is the state value of the job's actual-time status, taken as is without rescaling.
		double completion = 0;
		Job jobUtil = new Job(job);
		Status status = jobUtil.getActualTime();
		Value state = status.getState();
		completion = state.doubleValue();
		return completion;
	}

    public void registerChart() {
      ChartRegistry.registerChart("AssessmentChart", "PerformProjectInternalChart",
                                  getClass());
    }



}
