/*
 * Builds a per-employee report of hours and percentages from time trackings and, optionally, from
 * working-time records for absences. evaluate works out which projects, jobs and employees to
 * cover: it takes filtered input, or queries every document of a type when the filter gives none.
 * It then queries time trackings in packages of job expressions and hands each result to
 * classifyTimeTracking. That method sorts the hours into employeesMap by employee, by productive
 * or unproductive occupation, and by project, while adding to employeeHours and totalTime.
 * fetchWorkingTimes then adds absences and other non-present times, and calculate writes the
 * sorted sums and percentages into the default worksheet. The caches and sums are instance fields
 * that each call adds to and that evaluate does not clear.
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
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This Chart considers the employee and summarizes the tracking Documents
 * depending on the employee. The splitting in unproductive and productive
 * times is predefined in the customization.
 */
public class ProjectControlling_Percentage_Employee extends
		AbstractProjectileChart {

	/**
	 * Maximal number of queries in a package
	 */
	protected int maxPackageSize;

	/**
	 * Contains the occupation, defined in Customization, which is looked on as
	 * unproductive
	 */
	protected Collection unproductiveOccupationsCollection;

	/**
	 * Store time tracking to the assigned job documents
	 */
	protected Hashtable jobForTimeTracking;

	/**
	 * Store time tracking to assigned occupation
	 */
	protected Hashtable occupationForTimeTracking;

	/**
	 * Store time tracking Document to the assigned employee Documents
	 */
	protected Hashtable employeeForTimeTracking;

	/**
	 * Store job Document to the assigned project Documents
	 */
	protected Hashtable projectLookUp;

	/**
	 * Store employee and his tracking times
	 * 
	 * Each entry is an array of four TreeMaps: productive occupations,
	 * unproductive occupations, absences and other working times.
	 */
	protected TreeMap employeesMap;

	/**
	 * Store the time-sum for employees
	 */
	protected Hashtable employeeHours;

	/**
	 * Store total sum
	 */
	protected double totalTime = 0;

	/**
	 * Start Date of Query
	 */
	protected DateTime start = null;

	/**
	 * End Date of Query
	 */
	protected DateTime end = null;

	/**
	 * If set, no working times are read
	 */
	protected boolean ignoreWorkingTimes;

	/**
	 * Constructor of {@link ProjectControlling_Percentage_Employee}.
	 */
	public ProjectControlling_Percentage_Employee() {
	}

	/**
	 * Constructor of {@link ProjectControlling_Percentage_Employee}.
	 * 
	 * @param application
	 *            application to work with.
	 */
	public ProjectControlling_Percentage_Employee(Application application) {
		super(application, "ProjectControlling_Percentage_Employee");

		// The Projectile instance is read from the application data under "Projectile". If its
		// customization or the value is missing, the unproductive collection stays null and
		// classifyTimeTracking files every occupation as productive.
		Projectile projectile = (Projectile) application.getData("Projectile");
		Document config = projectile.getCustomization("ProjectControlling");
		// read the unproductive occupations from the customization, if present
		if (config != null && config.hasValue("UnproductiveOccupations")) {
			unproductiveOccupationsCollection = config
					.collectionValue("UnproductiveOccupations");
		}

		// Caches and accumulators start empty here and are filled by later calls. evaluate
		// replaces projectLookUp but keeps adding to the others.
		jobForTimeTracking = new Hashtable();
		occupationForTimeTracking = new Hashtable();
		employeeForTimeTracking = new Hashtable();
		projectLookUp = new Hashtable();
		employeeHours = new Hashtable();
		employeesMap = new TreeMap();
		// Upper bound on how many job expressions evaluate puts into one time-tracking query.
		maxPackageSize = projectile.getMaxQueryExpressions();
		ignoreWorkingTimes = false;

	}

	/**
	 * Formatting DocumentWriter element.
	 * 
	 * @param output
	 *            document writer to place result.
	 */
	@Override
	public void format(DocumentWriter output) {

		// The output is, in this order, a bold title, a spacer, the default worksheet filled by
		// evaluate, and the parameter summary.
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());
		ChartUtils.addWorksheet(this, output, null, "default");
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Fill spreadsheet with the tracked times of the employees.
	 * 
	 * @param parameters
	 *            parameters document to use.
	 * @param result
	 *            chart result.
	 * @return {@code true}
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		// The filter pairs the project filter class with its XML configuration. It returns the
		// selected source data keyed by document type ("Project", "Job", "Employee"), and a type
		// missing from the map means that type is not restricted.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProjectControlling_Percentage_Project_Filter(application),
				application
						.fullname("./config/charts/ProjectControlling_Percentage_Project.xml"));

		spreadSheet.setWorksheetProperty("BORDER", "1");

		Hashtable data = filter.getSourceData(parameters);
		Collection inputData = parameters.collectionValue("Inputdata");

		// Either date may be null. Each one that is set becomes a bound on both the tracking and
		// the working-time queries.
		start = parameters.dateTimeValue("Start");
		end = parameters.dateTimeValue("End");

		Hashtable documents = new Hashtable();
		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink link = inputData.get(i).documentLinkValue();
			CollectionDocument typeCollection = (CollectionDocument) documents
					.get(link.getType());
			if (typeCollection == null) {
				typeCollection = new CollectionDocumentImpl(application, "");
				documents.put(link.getType(), typeCollection);
			}
			typeCollection.addDocumentLink(link);

		}

		// Without filtered projects, every Project is queried. A filtered project set turns
		// working times off.
		CollectionDocument projects = (CollectionDocument) data.get("Project");
		if (projects == null) {
			Query q;
			q = new Query();
			q.setDocumentType("Project");
			projects = application.performQuery(q);
		} else {
			ignoreWorkingTimes = true;
		}
		// The same rule applies to jobs. The job set also decides which trackings are read,
		// because the tracking queries are built only from these jobs.
		CollectionDocument jobs = (CollectionDocument) data.get("Job");
		if (jobs == null) {
			Query q;
			q = new Query();
			q.setDocumentType("Job");
			jobs = application.performQuery(q);
		} else {
			ignoreWorkingTimes = true;
		}
		// Maps each job's "Job" string to its project document. classifyTimeTracking drops
		// trackings whose job has no entry here.
		projectLookUp = getProjectsForJobs(jobs);

		CollectionDocument employees = (CollectionDocument) data
				.get("Employee");
		// Explicitly filtered employees turn working times back on, even after a project or job
		// filter turned them off above. So with all three filters set, absences are still read.
		if (employees == null) {
			Query q;
			q = new Query();
			q.setDocumentType("Employee");
			employees = application.performQuery(q);
		} else {
			ignoreWorkingTimes = false;
		}

		int jobID = 0;

		// Jobs are grouped into packages of at most maxPackageSize equality expressions, and each
		// package is bound into one QueryExpression so one tracking query covers several jobs.
		// Example: with a limit of 3 and 7 jobs, the loop builds two full packages of 3, and the
		// single remaining job is added after the loop.
		Vector queryPackages = new Vector();
		Vector actualQueryPackage = new Vector();
		int i;
		for (jobID = 0; jobID < jobs.getDocumentCount(); jobID++) {
			Document job = jobs.getDocument(jobID);
			actualQueryPackage.addElement(Query.exp("Job", "=", job
					.getValue("Job")));

			// A package is closed as soon as it reaches the limit. With a limit of 0 or below this
			// test never matches, because the size is at least 1 after each add, so all jobs end
			// up in the remainder handled below.
			if (actualQueryPackage.size() == maxPackageSize) {
				QueryExpression[] expressions2;
				expressions2 = new QueryExpression[maxPackageSize];
				for (i = 0; i < maxPackageSize; i++) {
					expressions2[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}
				queryPackages.addElement(new QueryExpression(false,
						expressions2));
				actualQueryPackage = new Vector();
			}
		}
		// A leftover package holding one job is added as its plain expression, and a larger one is
		// wrapped like the full packages. With no jobs at all there is no package, so no tracking
		// query runs.
		if (actualQueryPackage.size() != 0) {
			if (actualQueryPackage.size() == 1) {
				queryPackages.addElement(actualQueryPackage.elementAt(0));
			} else {
				QueryExpression[] expressions2;
				expressions2 = new QueryExpression[actualQueryPackage.size()];
				for (i = 0; i < actualQueryPackage.size(); i++) {
					expressions2[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}
				queryPackages.addElement(new QueryExpression(false,
						expressions2));
			}
		}

		// One TimeTracking query runs per package, narrowed by the optional date range. Each
		// result is classified at once, so the sums build up across packages.
		for (int ii = 0; ii < queryPackages.size(); ii++) {
			Query q;
			q = new Query();
			q.setDocumentType("TimeTracking");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			if (start != null) {
				q.add(Query.exp("Date", ">=", new Value(start)));
			}
			if (end != null) {
				q.add(Query.exp("Date", "<=", new Value(end)));
			}
			q.add((QueryExpression) (queryPackages.elementAt(ii)));
			classifyTimeTracking(application.performQuery(q));

		}

		// Read the WorkingTimes and complete the data
		if (!ignoreWorkingTimes) {
			// This runs after all trackings are classified, so absences join the existing employee
			// entries. Employees with no trackings but with non-present times get an entry of
			// their own.
			fetchWorkingTimes(employees);
		}

		// Each column takes its value format from a field of the Job template. The order here
		// gives the columns indexes 0 to 5, and the columns must exist before headers are
		// generated and before calculate writes rows by column name.
		Document jobTemplate = application.getTemplate("Job");

		int column = 0;
		String worksheetName = "default";
		addColumn(worksheetName, column++, "Employee", new TemplateBasedValueFormat(
				jobTemplate, "Employee"));
		addColumn(worksheetName, column++, "TypeTime", new TemplateBasedValueFormat());
		addColumn(worksheetName, column++, "Occupation", new TemplateBasedValueFormat(
				jobTemplate, "Occupation"));
		addColumn(worksheetName, column++, "Project", new TemplateBasedValueFormat(
				jobTemplate, "Project"));
		addColumn(worksheetName, column++, "Duration", new TemplateBasedValueFormat(
				jobTemplate, "EstimatedTime"));
		addColumn(worksheetName, column++, "%", new TemplateBasedValueFormat(jobTemplate,
				"State"));

		// calculate starts one row below the worksheet's current maximum row, so the headers have
		// to be written first.
		generateColumnHeaders();
		calculate();

		return true;
	}

	/**
	 * Calculates the tracked hours for each employee and occupation.
	 */
	protected void calculate() {

		// Writes a grand-total row, then for each employee a bold employee row followed by up to
		// four groups: productive (TypeTime 1), unproductive (2), absences (3) and other working
		// times (4). Each group has a header row, nested occupation and project rows, and one
		// empty row after it. Header and occupation sums are written only after their child rows
		// are laid out.
		spreadSheet.selectWorksheet("default");
		int row = spreadSheet.getMaxY() + 1;
		Cell c = null;
		// The total row is written only when more than one employee appears.
		if (employeesMap.size() > 1) {
			super.setFieldValue("Employee", row, application.getCaption("Document",
					"Total"));
			c = new Cell(Value.create(totalTime));
			c.setProperty("FONT.STYLE", "BOLD");
			super.setFieldValue("Duration", row, c);
			row++;

		}

		// TreeMap keys iterate in ascending String order, so employees, occupations and projects
		// appear alphabetically.
		for (Iterator iteratorTop = employeesMap.keySet().iterator(); iteratorTop.hasNext();) {
			String employeeName = (String) iteratorTop.next();
			TreeMap[] map = (TreeMap[]) employeesMap.get(employeeName);
			TreeMap productiveOccupations = map[0];
			TreeMap unproductiveOccupations = map[1];
			TreeMap workingTimesAbsMap = map[2];
			TreeMap workingTimesMiscMap = map[3];

			c = new Cell(employeeName);
			c.setProperty("PAGEBREAK", "1");
			super.setFieldValue("Employee", row, c);
			// The row index is kept so the employee's sum and percentage can be written after the
			// groups below are laid out.
			int employeeRow = row;
			double employeeSum = 0;
			row++;

			// employeeSum comes from employeeHours, which holds tracked hours plus holiday and
			// sickness hours but not other working times. For an employee without such hours it
			// stays 0, and every percentage below then falls back to 100.
			if (employeeHours.containsKey(employeeName)) {
				employeeSum = ((Value) employeeHours.get(employeeName)).doubleValue();
			}

			// Rows for projects in productive occupations
			if (productiveOccupations != null && productiveOccupations.size() > 0) {
				super.setFieldValue("TypeTime", row, "1");
				int productiveRow = row;
				double productiveSum = 0;
				row++;

				for (Iterator iterator = productiveOccupations.keySet().iterator(); iterator.hasNext();) {
					String occupationName = (String) iterator.next();
					super.setFieldValue("Occupation", row, occupationName);
					int occupationRow = row;
					double occupationSum = 0;
					row++;

					TreeMap projectsMap = (TreeMap) productiveOccupations.get(occupationName);

					for (Iterator iteratorProject = projectsMap.keySet().iterator(); iteratorProject.hasNext();) {

						String projectName = (String) iteratorProject.next();
						super.setFieldValue("Project", row, projectName);
						double time = ((Value) projectsMap.get(projectName)).doubleValue();

						productiveSum += time;
						occupationSum += time;
						super.setFieldValue("Project", row, projectName);
						super.setFieldValue("Duration", row, Value.create(time));
						// Share of the employee total: 10 hours out of an employeeSum of 40 gives
						// 10 * 100 / 40 = 25.
						double percent = 100;
						if (employeeSum > 0) {
							percent = (time * 100) / employeeSum;
						}
						super.setFieldValue("%", row, Value.create(percent));
						row++;
					}

					// The occupation row was written before its projects. It now receives their
					// summed duration and share in bold.
					c = new Cell(Value.create(occupationSum));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("Duration", occupationRow, c);

					double percentOccupation = 100;
					if (employeeSum > 0) {
						percentOccupation = (occupationSum * 100) / employeeSum;
					}
					c = new Cell(Value.create(percentOccupation));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("%", occupationRow, c);

				}
				// The group total and its share go into the header row, and the extra increment
				// leaves one empty row before the next group.
				c = new Cell(Value.create(productiveSum));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("Duration", productiveRow, c);

				double percentProductive = 100;
				if (employeeSum > 0) {
					percentProductive = (productiveSum * 100) / employeeSum;
				}
				c = new Cell(Value.create(percentProductive));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("%", productiveRow, c);
				row++;
			}
			// Rows for projects in unproductive occupations
			if (unproductiveOccupations != null && unproductiveOccupations.size() > 0) {
				// Same layout as the productive group, with type code 2, for the occupations found
				// in the customization's unproductive collection.
				super.setFieldValue("TypeTime", row, "2");
				int unproductiveRow = row;
				double unproductiveSum = 0;
				row++;

				for (Iterator iterator = unproductiveOccupations.keySet().iterator(); iterator.hasNext();) {
					String occupationName = (String) iterator.next();
					super.setFieldValue("Occupation", row, occupationName);
					int occupationRow = row;
					double occupationSum = 0;
					row++;

					TreeMap projectsMap = (TreeMap) unproductiveOccupations.get(occupationName);

					for (Iterator iteratorProject = projectsMap.keySet().iterator(); iteratorProject.hasNext();) {

						String projectName = (String) iteratorProject.next();
						super.setFieldValue("Project", row, projectName);
						double time = ((Value) projectsMap.get(projectName)).doubleValue();
						unproductiveSum += time;
						occupationSum += time;
						super.setFieldValue("Project", row, projectName);
						super.setFieldValue("Duration", row, Value.create(time));
						double percent = 100;
						if (employeeSum > 0) {
							percent = (time * 100) / employeeSum;
						}
						super.setFieldValue("%", row, Value.create(percent));
						row++;
					}

					c = new Cell(Value.create(occupationSum));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("Duration", occupationRow, c);

					double percentOccupation = 100;
					if (employeeSum > 0) {
						percentOccupation = (occupationSum * 100) / employeeSum;
					}
					c = new Cell(Value.create(percentOccupation));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("%", occupationRow, c);

				}
				c = new Cell(Value.create(unproductiveSum));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("Duration", unproductiveRow, c);

				double percentUnproductive = 100;
				if (employeeSum > 0) {
					percentUnproductive = (unproductiveSum * 100) / employeeSum;
				}
				c = new Cell(Value.create(percentUnproductive));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("%", unproductiveRow, c);
				row++;
			}
			// Rows for absences
			if (workingTimesAbsMap != null && workingTimesAbsMap.size() > 0) {
				// Absence entries come from working times, which have no project. Each entry
				// therefore uses two rows: a bold occupation row with the caption, hours and
				// share, and a plain project row repeating them.
				super.setFieldValue("TypeTime", row, "3");
				int absenceRow = row;
				double absenceSum = 0;
				row++;

				for (Iterator iterator = workingTimesAbsMap.keySet().iterator(); iterator.hasNext();) {
					String absenceName = (String) iterator.next();
					double time = ((Value) workingTimesAbsMap.get(absenceName)).doubleValue();
					absenceSum += time;
					super.setFieldValue("Occupation", row, absenceName);
					c = new Cell(Value.create(time));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("Duration", row, c);

					double percent = 100;
					if (employeeSum > 0) {
						percent = (time * 100) / employeeSum;
					}
					c = new Cell(Value.create(percent));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("%", row, c);
					row++;

					super.setFieldValue("Project", row, absenceName);
					super.setFieldValue("Duration", row, Value.create(time));
					super.setFieldValue("%", row, Value.create(percent));
					row++;

				}
				c = new Cell(Value.create(absenceSum));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("Duration", absenceRow, c);

				double percentAbsence = 100;
				if (employeeSum > 0) {
					percentAbsence = (absenceSum * 100) / employeeSum;
				}
				c = new Cell(Value.create(percentAbsence));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("%", absenceRow, c);
				row++;
			}
			// Rows for other working times, shown with 0 %
			if (workingTimesMiscMap != null && workingTimesMiscMap.size() > 0) {
				// Other non-present times use the same two-row layout as absences but always show
				// 0 %, and their hours are not part of employeeSum. Example: 40 tracked hours, 8
				// holiday hours and 4 hours of another kind give an employee total of 48. The
				// holiday share is 8 * 100 / 48, about 16.7, while the 4 hours show 0.
				super.setFieldValue("TypeTime", row, "4");
				int absenceRow = row;
				double absenceSum = 0;
				row++;

				for (Iterator iterator = workingTimesMiscMap.keySet().iterator(); iterator.hasNext();) {
					String absenceName = (String) iterator.next();
					double time = ((Value) workingTimesMiscMap.get(absenceName)).doubleValue();
					absenceSum += time;
					super.setFieldValue("Occupation", row, absenceName);
					c = new Cell(Value.create(time));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("Duration", row, c);

					double percent = 100;
					if (employeeSum > 0) {
						percent = (time * 100) / employeeSum;
					}
					c = new Cell(Value.create(0.0));
					c.setProperty("FONT.STYLE", "BOLD");
					super.setFieldValue("%", row, c);
					row++;

					super.setFieldValue("Project", row, absenceName);
					super.setFieldValue("Duration", row, Value.create(time));
					super.setFieldValue("%", row, Value.create(0.0));
					row++;

				}
				c = new Cell(Value.create(absenceSum));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("Duration", absenceRow, c);

				double percentAbsence = 100;
				if (employeeSum > 0) {
					percentAbsence = (absenceSum * 100) / employeeSum;
				}
				c = new Cell(Value.create(0.0));
				c.setProperty("FONT.STYLE", "BOLD");
				super.setFieldValue("%", absenceRow, c);
				row++;
			}
			// The employee total goes back into the row remembered before the groups.
			c = new Cell(Value.create(employeeSum));
			c.setProperty("FONT.STYLE", "BOLD");
			super.setFieldValue("Duration", employeeRow, c);

			// Both branches give 100, so the employee row always shows 100 %.
			double percentEmployee = 100;
			if (employeeSum > 0) {
				percentEmployee = (employeeSum * 100) / employeeSum;
			}
			c = new Cell(Value.create(percentEmployee));
			c.setProperty("FONT.STYLE", "BOLD");
			super.setFieldValue("%", employeeRow, c);

		}
	}

	/**
	 * Returns hours tracking for a tracking object.
	 * 
	 * @param timeTracking
	 *            Document type TimeTracking
	 * @return double hours
	 */
	protected double getTime(Document timeTracking) {
		// Reads the tracked hours from the "Time" field. classifyTimeTracking skips results of 0
		// or less.
		Value temp = timeTracking.getValue("Time");
		return temp.doubleValue();
	}

	/**
	 * Returns the Occupation of a time tracking
	 * 
	 * @param timeTracking
	 *            time tracking Document
	 * @return Occupation object
	 */
	protected Document getOccupation(Document timeTracking) {
		Document occupation = null;

		// Results are cached by the tracking's "Job" string, so all trackings of one job resolve
		// their occupation only once. A null result is not cached and is looked up again on the
		// next call.
		String jobKey = timeTracking.stringValue("Job");
		if (occupationForTimeTracking.containsKey(jobKey)) {
			occupation = (Document) occupationForTimeTracking.get(jobKey);
		} else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking(timeTracking);
			Document job = null;

			// take the occupation from the job
			job = getJob(timeTracking);
			if (job != null) {
				temp = job.getValue("Occupation");
			}

			// Without a job, or with an empty Occupation link, the method returns null at once.
			if (temp == null || temp.isNull()) {
				return null;
			}
			// Access and not-found errors are reported to the application and leave occupation
			// null, so classifyTimeTracking later skips the tracking.
			try {
				occupation = application.getDocument(temp.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (occupation != null) occupationForTimeTracking.put(jobKey, occupation);
		}

		return occupation;
	}

	/**
	 * Returns the Job of a time tracking
	 * 
	 * @param timeTracking
	 *            time tracking Document
	 * @return Job document
	 */
	protected Document getJob(Document timeTracking) {
		Document job = null;

		// Cached per "Job" string like the other lookups. The job is resolved through the
		// TimeTracking helper, and a null result is returned without being cached.
		String jobKey = timeTracking.stringValue("Job");

		if (jobForTimeTracking.containsKey(jobKey)) {
			job = (Document) jobForTimeTracking.get(jobKey);
		} else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking(timeTracking);
			job = ttUtil.getJob();
			if (job != null) jobForTimeTracking.put(jobKey, job);
		}
		return job;
	}

	/**
	 * Returns the Employee of a time tracking
	 * 
	 * @param timeTracking
	 *            time tracking Document
	 * @return Employee document
	 */
	protected Document getEmployee(Document timeTracking) {
		Document employee = null;

		// Uses its own cache keyed by the tracking's "Job" string, so all trackings of one job
		// share one employee. The job is resolved directly through the helper, not through the
		// getJob cache.
		String jobKey = timeTracking.stringValue("Job");
		if (employeeForTimeTracking.containsKey(jobKey)) {
			employee = (Document) employeeForTimeTracking.get(jobKey);
		} else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking(timeTracking);
			Document job = null;

			job = ttUtil.getJob();

			if (job != null) {
				temp = job.getValue("Employee");
			}
			// A missing job or an empty Employee field yields null, which makes
			// classifyTimeTracking drop the tracking.
			if (temp == null || temp.isNull()) {
				return null;
			}
			try {
				employee = application.getDocument(temp.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (employee != null) employeeForTimeTracking.put(jobKey, employee);

		}

		return employee;
	}

	/**
	 * Looks up the Projects of the Jobs
	 * 
	 * @param jobs
	 *            CollectionDocument of Jobs for witch projects should be found
	 * @return Hashtable of the projects, keyed by job
	 */
	private Hashtable getProjectsForJobs(CollectionDocument jobs) {
		// Jobs without a Project link are left out. For the others, access control is switched off
		// on the link before loading. Any load error is passed to the application and that job is
		// left out, so a later lookup for it returns null.
		Hashtable projects = new Hashtable();
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);
			DocumentLink projectLink = job.documentLinkValue("Project");
			if (projectLink != null) {
				projectLink.setAccessControl(false);
				try {
					Document project = application.getDocument(projectLink);
					// Keyed by the job's "Job" string, the same key classifyTimeTracking uses for
					// its lookups.
					projects.put(job.stringValue("Job"), project);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}
		}
		return projects;
	}

	/**
	 * Adds a TimeTracking data list to a classified structure
	 * 
	 * @param timeTrackings
	 *            CollectionDocument of TimeTrackings which should be added
	 */
	protected void classifyTimeTracking(CollectionDocument timeTrackings) {
		int ttIndex;
		// Each entry of the query result is loaded as a full document from its link. Entries that
		// cannot be loaded are reported and skipped.
		for (ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
			Value ttValue = timeTrackings.getCollection().get(ttIndex);
			Document timeTracking = null;
			try {
				timeTracking = application.getDocument(ttValue.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (timeTracking != null) {

				Document occupation = null;
				Document employee = null;
				Document job = null;
				Document project = null;
				// Occupation, employee and job are resolved through the per-job caches. The
				// project comes from projectLookUp, which evaluate built from the same job set.
				occupation = getOccupation(timeTracking);
				employee = getEmployee(timeTracking);
				job = getJob(timeTracking);
				if (job != null) {
					project = (Document) projectLookUp.get(job.stringValue("Job"));
				}
				// The project label is the project's "Project" value and its "Description" joined
				// by a space. Together with the employee display name and the occupation name it
				// forms the map keys, so entries with equal names are merged.
				String projectName = "";
				if (project != null) {
					projectName = project.stringValue("Project") + " "
							+ project.stringValue("Description");
				}
				String employeeName = "";
				if (employee != null) {
					employeeName = employee.getDisplayName(false);
				}
				String occupationName = "";
				if (occupation != null) {
					occupationName = occupation.stringValue("Occupation");
				}
				double time = getTime(timeTracking);

				// Trackings without positive hours, or with any of the four documents missing, add
				// nothing to the sums or maps.
				if (time <= 0 || occupation == null || employee == null
						|| job == null || project == null) {
					continue;
				}

				// add hours for employee
				if (!employeeHours.containsKey(employeeName)) {
					employeeHours.put(employeeName, new Value(time));
				} else {
					double employeeTimeSum = ((Value) employeeHours.get(employeeName)).doubleValue();
					employeeTimeSum += time;
					employeeHours.put(employeeName, new Value(employeeTimeSum));
				}
				// add hours to total Sum
				totalTime += time;

				TreeMap productiveOccupations;
				TreeMap unproductiveOccupations;
				// An employee's first tracking creates the four-slot array: the productive and
				// unproductive occupation maps, plus the absence and other-time maps that
				// fetchWorkingTimes fills later.
				if (!employeesMap.containsKey(employeeName)) {
					productiveOccupations = new TreeMap();
					unproductiveOccupations = new TreeMap();
					TreeMap[] map = new TreeMap[4];
					map[0] = productiveOccupations;
					map[1] = unproductiveOccupations;
					map[2] = new TreeMap();
					map[3] = new TreeMap();

					employeesMap.put(employeeName, map);
				} else {
					TreeMap[] map = (TreeMap[]) employeesMap.get(employeeName);
					productiveOccupations = map[0];
					unproductiveOccupations = map[1];
				}

				// check if occupation is in unproductive collection
				int index = -1;
				if (unproductiveOccupationsCollection != null) {
					// The occupation is searched for as a document link value. A result of -1, or
					// no configured collection at all, files the hours as productive.
					index = unproductiveOccupationsCollection.find(new Value(new DocumentLink(occupation)));
				}

				if (index != -1) {
					// add time tracking to unproductiv occupation
					if (!unproductiveOccupations.containsKey(occupationName)) {
						TreeMap projects = new TreeMap();
						projects.put(projectName, new Value(time));
						unproductiveOccupations.put(occupationName, projects);
					} else {
						TreeMap projects = (TreeMap) unproductiveOccupations.get(occupationName);

						if (!projects.containsKey(projectName)) {
							projects.put(projectName, new Value(time));
							unproductiveOccupations.put(occupationName, projects);

						} else {
							// An existing project sum is replaced by a new Value holding the old
							// sum plus the current hours. Example: 2.5 hours already stored plus
							// 1.5 added leaves 4.0.
							double sum = ((Value) projects.get(projectName)).doubleValue();
							sum += time;
							projects.remove(projectName);
							projects.put(projectName, new Value(sum));
						}
					}

				} else// if not follow with productiv occupations
				{
					// The productive side uses the same nesting: each occupation name maps to a
					// TreeMap of project label to summed hours.
					if (!productiveOccupations.containsKey(occupationName)) {
						TreeMap projects = new TreeMap();
						projects.put(projectName, new Value(time));
						productiveOccupations.put(occupationName, projects);
					} else {
						TreeMap projects = (TreeMap) productiveOccupations.get(occupationName);
						if (!projects.containsKey(projectName)) {
							projects.put(projectName, new Value(time));
							productiveOccupations.put(occupationName, projects);

						} else {
							double sum = ((Value) projects.get(projectName)).doubleValue();
							sum += time;
							projects.remove(projectName);
							projects.put(projectName, new Value(sum));
						}
					}
				}

			}
		}

	}

	/**
	 * Fetches all working times intervals for the given employees.
	 * Holidays and sickness count as absences, other non-present times are
	 * collected separately.
	 * 
	 * @param employees
	 *            Collection of employees.
	 */
	protected void fetchWorkingTimes(CollectionDocument employees) {
		// For each employee, the WorkingTime records in the date range are read with access
		// control off. They are sorted by their Presence value into two maps keyed by that value's
		// caption.
		for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
			Document employee = employees.getDocument(employeeIndex);
			String employeeName = employee.getDisplayName(false);
			TreeMap absences = new TreeMap();
			TreeMap miscWorkingTimes = new TreeMap();

			// Read the WorkingTime list
			Query query;
			query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("WorkingTime");
			// Restricts the query to records linking this employee. The date bounds are added only
			// when start or end is set.
			query.addQueryExpression(new QueryExpression("Employee",
					(byte) 0, new Value(new DocumentLink(employee))));

			if (start != null) {
				query.addQueryExpression(new QueryExpression("Date",
						(byte) 5, new Value(start)));
			}
			if (end != null) {
				query.addQueryExpression(new QueryExpression("Date",
						(byte) 3, new Value(end)));
			}

			CollectionDocument workingTimes = application.performQuery(query);
			if (workingTimes.getDocumentCount() > 0) {
				for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {

					Document workingTime = workingTimes.getDocument(wtIndex);
					String presence = null;
					double time = 0;
					// Presence and Duration are taken only when set. A missing one leaves null or
					// 0, and the check below then ignores the record.
					if (workingTime.getValue("Presence") != null && !workingTime.getValue("Presence").isNull()) {
						presence = workingTime.stringValue("Presence");
					}
					if (workingTime.getValue("Duration") != null && !workingTime.getValue("Duration").isNull()) {
						time = workingTime.doubleValue("Duration");
					}

					// Only non-present records with positive hours count. The presence is trimmed
					// before it is compared with "Present".
					if (presence != null && time > 0 && !presence.trim().equals("Present")) {
						// Map keys are the caption of the presence value, so two presence values
						// sharing a caption add into one entry.
						String presenceTrans = application.getCaption("Value.Presence", presence);
						boolean isAbsent = true;
						// Only the exact values "Holyday" and "Sickness" count as absences.
						// Absences add to totalTime and employeeHours, and so to every percentage
						// base, while all other values go only into the separate map.
						if (presence != null && !presence.equals("Holyday") && !presence.equals("Sickness")) {
							isAbsent = false;
						}
						if (isAbsent) {
							totalTime += time;

							if (!employeeHours.containsKey(employeeName)) {
								employeeHours.put(employeeName, new Value(time));
							} else {
								double employeeTimeSum = ((Value) employeeHours.get(employeeName)).doubleValue();

								employeeTimeSum += time;
								employeeHours.put(employeeName, new Value(employeeTimeSum));
							}

							if (!absences.containsKey(presenceTrans)) {
								absences.put(presenceTrans, new Value(time));
							} else {
								Value oldTime = (Value) absences.get(presenceTrans);
								double sum = oldTime.doubleValue();
								sum += time;
								absences.remove(presenceTrans);
								absences.put(presenceTrans, new Value(sum));
							}

						} else {

							if (!miscWorkingTimes.containsKey(presenceTrans)) {
								miscWorkingTimes.put(presenceTrans, new Value(time));
							} else {
								Value oldTime = (Value) miscWorkingTimes.get(presenceTrans);
								double sum = oldTime.doubleValue();
								sum += time;
								miscWorkingTimes.remove(presenceTrans);
								miscWorkingTimes.put(presenceTrans, new Value(sum));
							}

						}

					}

				}
			}
			// An employee gets an entry only if some record was collected. An existing entry keeps
			// its tracking maps, and its slots 2 and 3 are set to the new maps, replacing any
			// earlier ones.
			if (absences.size() > 0 || miscWorkingTimes.size() > 0) {
				TreeMap[] map = null;
				if (!employeesMap.containsKey(employeeName)) {
					map = new TreeMap[4];
					map[0] = new TreeMap();
					map[1] = new TreeMap();
					map[2] = absences;
					map[3] = miscWorkingTimes;
					employeesMap.put(employeeName, map);
				} else {
					map = (TreeMap[]) employeesMap.get(employeeName);

					map[2] = absences;
					map[3] = miscWorkingTimes;

					employeesMap.put(employeeName, map);
				}
			}
		}
	}

	/**
	 * Register this {@link ProjectControlling_Percentage_Employee} chart.
	 */
	public void registerChart() {
		// Registers this class under the "ProjectChart" group with its chart id.
		ChartRegistry.registerChart("ProjectChart",
				"PerformPersonnelPercentageChart_Employee",
				getClass());
	}

}
