/*
 * Builds a spreadsheet matrix of time booked on jobs within an optional start/end range, with one
 * row per project and one column per occupation. evaluate picks root projects (given or queried)
 * and runs three consolidations through the Manager. For each root, the two addProjectData
 * overloads walk its own jobs and its subprojects, assign sheet rows, and fill two shared maps:
 * projectTable (project link to ProjectData) and occupationTable (occupation link to overall
 * time). Only after all rows are known are occupation columns numbered and cells written, followed
 * by a grand total row. format renders the filled sheet.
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
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimeoutException;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.consolidation.jobHierarchy.ConsolidatorJOBHIR;
import de.norvovex.pmkernel.consolidation.jobHierarchy.ResultJOBHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DurationFormat;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The <tt>ProjectChart_SkillMatrix</tt> class generates an occupation/project/time range chart.
 * 
 */
public class ProjectChart_SkillMatrix extends AbstractProjectileChart {

	/**
	 * Cache for the Manager class, filled on first use in evaluate by classForName and reused
	 * afterwards.
	 */
	static Class managerClass;

	/**
	 * Row bookkeeping for one spreadsheet row. Each occupation table maps an occupation
	 * DocumentLink to a Double with the summed time.
	 */
	private class ProjectData {

		/**
		 * Stays -1 unless this is a root's aggregate entry and the root itself has booked time, in
		 * which case it is the row of the root's own jobs.
		 */
		private int rowSelf = -1;
		private Hashtable occupationTableSelf;
		private double totalSelf;
		/**
		 * Sheet row of this entry, assigned only when its total is above zero.
		 */
		private int row;
		private Hashtable occupationTable;
		private double total;
		/**
		 * Null marks a root's aggregate "Total" row; per-project entries always set it.
		 */
		private String projectName;
		private String topProjectName;
	}

	/**
	 * Constructs a new <tt>ProjectChart_SkillMatrix</tt>.
	 */
	public ProjectChart_SkillMatrix() {
		super();
	}

	/**
	 * Constructs a new <tt>ProjectChart_SkillMatrix</tt>.
	 */
	public ProjectChart_SkillMatrix(Application app) {
		super(app, "ProjectChart_SkillMatrix");
	}

	/**
	 * Adds the column definitions to the spread sheet.
	 */
	private void addColumns() {
		int x = 0;
		// Fixed columns take indices 0 and 1, which is why occupation columns start at index 2 in
		// evaluate.
		addColumn("default", x++, "TopProject", new TemplateBasedValueFormat());
		addColumn("default", x++, "Project", new TemplateBasedValueFormat());
	}

	/**
	 * Executes the chart
	 */
	public boolean evaluate(Document parameters, ChartResult result) throws TimeoutException {
		// Keyed by project DocumentLink; filled by addProjectData and read back when writing
		// cells.
		Map projectTable = new HashMap();
		// Overall time per occupation across every processed job; its keys decide which occupation
		// columns exist.
		Map occupationTable = new HashMap();
		DurationFormat durationFormat = new DurationFormat(application);
		ChartInputDataFilter f;
		CollectionDocument projects;
		CollectionDocument allOccupations;
		Iterator occupations;
		int occupationIndex;
		Hashtable occupationFieldname;
		Hashtable occupationIndices;
		String xName;
		// initialize SpreadSheetDefinition
		addColumns();

		// filter all parameter data
		f = new ChartInputDataFilter(application, new ProjectChart_SkillMatrix_Filter(
			application), application.fullname("./config/charts/ProjectChart.xml"));

		Hashtable parameterData = f.getSourceData(parameters);

		SpreadSheet s = spreadSheet;
		// Draws cell borders on the worksheet.
		s.setWorksheetProperty("BORDER", "1");

		// get data.
		projects = (CollectionDocument) parameterData.get("Project");

		// With no project parameter, root projects are loaded from the datastore instead, sorted
		// descriptively.
		if (projects == null) {
			// no projects given: query them
			Query q = new Query();
			q.setDocumentType("Project");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.add(Query.exp("ParentProject", "=", new Value((byte) 8)));
			q.setSorting(application.getDescriptiveSorting());
			projects = application.performQuery(q);

		} else {
			// take only root projects, sorted by display name
			Projectile projectile = (Projectile) application.getData("Projectile");
			CollectionDocument temp = projectile.getTopProjects(projects);
			// The parameter collection is refilled with the root projects in sorted order.
			projects.clear();
			TreeMap m = new TreeMap();
			for (int i = 0; i < temp.getDocumentCount(); i++) {
				Document d = temp.getDocument(i);
				// Key is display name followed by the project id, so roots with equal names both
				// survive and sort by id. For example, "Alpha"+"P2" follows "Alpha"+"P1".
				String key =
					new StringBuffer().append(d.getDisplayName(false)).append(d.stringValue("Project")).toString();
				m.put(key, d);
			}
			Iterator it = m.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Document d = (Document) m.get(key);
				projects.addDocument(d);
			}
		}

		// Either bound may be null; it is then passed on as a null Date to the time consolidation.
		DateTime start = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");

		// The Manager component is looked up by class, with the class resolved once and cached in
		// managerClass.
		Manager manager =
			(Manager) application.getComponentOfType((managerClass == null ? (managerClass = classForName("com.infodesire.v20.consolidator.Manager"))
					: managerClass));

		SimpleRequest request;
		// 60 × 60 × 1000 = 3,600,000 ms, the upper wait for each of the three consolidations.
		long timeout = 60L * 60L * 1000L; // 1 hour
		Date startDate = null;
		if (start != null) {
			startDate = start.getTime();
		}
		Date endDate = null;
		if (end != null) {
			endDate = end.getTime();
		}
		// Time-tracking totals restricted to the date range; getTimeSubrange later reads per-job
		// time from this result.
		ConsolidatorTTT consolidatorTTT = new ConsolidatorTTT(application.getDefaultDatastore(), startDate, endDate);
		request = new SimpleRequest(consolidatorTTT);
		ResultTTT consolidatedTimes = (ResultTTT) manager.waitForResult(request, 0L, timeout);

		// Project hierarchy, used to find each root's subprojects.
		ConsolidatorPROHIR consolidatorPH = new ConsolidatorPROHIR(application.getDefaultDatastore(), null);
		request = new SimpleRequest(consolidatorPH);
		ResultPROHIR consolidatedProjects = (ResultPROHIR) manager.waitForResult(request, 0L, timeout);

		Set fields = new HashSet();
		fields.add("Occupation");
		// Job hierarchy loaded with the Occupation field, which gives the column key for each
		// job's time.
		ConsolidatorJOBHIR consolidatorJH = new ConsolidatorJOBHIR(application.getDefaultDatastore(), fields);
		request = new SimpleRequest(consolidatorJH);
		ResultJOBHIR consolidatedJobs = (ResultJOBHIR) manager.waitForResult(request, 0L, timeout);

		// Rows are counted from 1; each addProjectData call returns the last row it used, and the
		// next call continues from there.
		int row = 1;
		for (int i = 0; i < projects.getDocumentCount(); i++) {

			try {
				row =
					addProjectData(
						application.getDocument(projects.getDocumentLink(i)),
						s,
						start,
						end,
						row,
						projectTable,
						occupationTable,
						consolidatedTimes,
						consolidatedProjects,
						consolidatedJobs);
			} catch (AccessException ex) {
				// A root that cannot be read is logged and skipped, so the remaining roots still
				// appear.
				application.log(ex);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}
		}
		// All occupations sorted by Description, so used occupations get column indices in that
		// order.
		Query q = Query.create(false, "Occupation");
		q.setSpecialProperty("SQL_FieldRequired", new Value("Description"));
		q.sort("Description", true);
		allOccupations = application.performQuery(q);
		occupations = occupationTable.keySet().iterator();

		occupationFieldname = new Hashtable();
		occupationIndices = new Hashtable();
		new Hashtable();

		 // First occupation column, right after TopProject (0) and Project (1).
		 occupationIndex = 2;
		for (int i = 0; i < allOccupations.getDocumentCount(); i++) {
			Document d = allOccupations.getDocument(i);
			DocumentLink documentLink = allOccupations.getDocumentLink(i);
			// Only occupations that actually received time get a column.
			if (occupationTable.get(documentLink) != null) {
				// Header falls back to the Occupation field when there is no Description.
				if (d.stringValue("Description") == null) {
					occupationFieldname.put(
						documentLink,
						d.stringValue("Occupation"));
				} else {
					occupationFieldname.put(
						documentLink,
						d.stringValue("Description"));
				}
				occupationIndices.put(
					documentLink,
					new Integer(occupationIndex++));
			}
		}

		// occupations not found in the query are named by their key
		while (occupations.hasNext()) {
			// Occupations booked on jobs but absent from the query get trailing columns headed by
			// their first key part.
			DocumentLink o = (DocumentLink) occupations.next();
			if (occupationFieldname.get(o) == null) {
				occupationFieldname.put(o, o.getKey(0));
				occupationIndices.put(o, new Integer(occupationIndex++));

			}
		}

		// By now every key of occupationTable has both a header and an index, so the lookups below
		// cannot miss.
		occupations = occupationTable.keySet().iterator();
		while (occupations.hasNext()) {
			DocumentLink o = (DocumentLink) occupations.next();
			int xO = ((Integer) occupationIndices.get(o)).intValue();
			xName = (String) occupationFieldname.get(o);
			addColumn("default", xO, xName, new DurationFormat(application));
		}
		// occupationIndex already points one past the last occupation column. With two queried and
		// one unqueried occupation, they take 2, 3 and 4, and Total takes 5.
		addColumn("default", occupationIndex, "Total", new DurationFormat(application));
		Iterator projectList = projectTable.keySet().iterator();
		while (projectList.hasNext()) {
			ProjectData data = (ProjectData) projectTable.get(projectList.next());
			// Aggregate entries get "Total <root name>" in the TopProject column and nothing in
			// Project.
			if (data.projectName == null) {
				setFieldValue(
					"TopProject",
					data.row,
					new StringBuffer().append(application.getCaption("Chart", "Total")).append(" ").append(
						data.topProjectName).toString());
			} else {
				setFieldValue("TopProject", data.row, data.topProjectName);
				setFieldValue("Project", data.row, data.projectName);
			}
			// The Total column is addressed by its index here, not by name.
			s.set(occupationIndex, data.row, new Cell(data.total));

			s.get(occupationIndex, data.row).setFormat(durationFormat);
			// Every key here was also added to occupationTable, so occupationIndices always has an
			// index for it.
			Enumeration e = data.occupationTable.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				int index = ((Integer) occupationIndices.get(key)).intValue();
				s.set(index, data.row, new Cell(((Double) data.occupationTable.get(key)).doubleValue()));

				s.get(index, data.row).setFormat(durationFormat);
			}
			// The root's own-jobs entry was replaced in projectTable by the aggregate under the
			// same key, so its row is written from the copied self fields.
			if (data.rowSelf != -1) {
				setFieldValue("TopProject", data.rowSelf, data.topProjectName);
				s.set(occupationIndex, data.rowSelf, new Cell(data.totalSelf));

				s.get(occupationIndex, data.rowSelf).setFormat(durationFormat);
				e = data.occupationTableSelf.keys();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					int index = ((Integer) occupationIndices.get(key)).intValue();
					s.set(index, data.rowSelf, new Cell(((Double) data.occupationTableSelf.get(key)).doubleValue()));

					s.get(index, data.rowSelf).setFormat(durationFormat);
				}
			}
		}

		// Grand total row: it lands on the row left blank after the last root's aggregate, or on
		// row 1 if nothing had time.
		occupations = occupationTable.keySet().iterator();
		double totalAmount = 0;
		while (occupations.hasNext()) {
			DocumentLink o = (DocumentLink) occupations.next();
			xName = (String) occupationFieldname.get(o);
			((Integer) occupationIndices.get(o)).intValue();
			double amount = ((Double) occupationTable.get(o)).doubleValue();
			totalAmount += amount;
			// Occupation columns are addressed by header name here, unlike the index-based writes
			// above.
			setFieldValue(xName, row, amount);
		}
		setFieldValue("Total", row, totalAmount);
		setFieldValue("TopProject", row, application.getCaption("Chart", "Total"));
		generateColumnHeaders();
		return true;
	}

	/**
	 * Formats the chart.
	 */
	public void format(DocumentWriter output) {
		// Output is a bold title, a spacer, the "default" worksheet, then the parameter summary.
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		ChartUtils.addWorksheet(this, output, null, "default");
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Adds data for a project.
	 */
	private int addProjectData(
		Document project,
		SpreadSheet sheet,
		DateTime begin,
		DateTime end,
		int row,
		Map projectTable,
		Map occupationTable,
		ResultTTT consolidatedTimes,
		ResultPROHIR consolidatedProjects,
		ResultJOBHIR consolidatedJobs) {

		// collect the data of the project itself and of all its sub projects
		// and add them up to the project totals
		long t0 = System.currentTimeMillis();

		// Elapsed milliseconds of the subproject lookup and of the document conversion go to
		// standard output.
		System.out.println("start getSubprojects");
		Collection subProjectsCollection =
			consolidatedProjects.getSubProjects(new ProjectDocument(project), false, false);
		t0 = System.currentTimeMillis() - t0;
		System.out.println(new StringBuffer().append("end getSubprojects ").append(t0).toString());

		t0 = System.currentTimeMillis();

		CollectionDocument subProjects = new CollectionDocumentImpl(application);
		Iterator i = subProjectsCollection.iterator();
		while (i.hasNext()) {
			subProjects.addDocument(((ProjectDocument) i.next()).getDocument());
		}
		t0 = System.currentTimeMillis() - t0;
		System.out.println(new StringBuffer().append("end add document ").append(t0).toString());

		// Subproject rows follow descriptive sorting, the order in which they take rows below.
		subProjects.sort(application.getDescriptiveSorting());

		// projectData is the root's aggregate; it sums occupation times from subprojects and from
		// the root's own jobs.
		ProjectData projectData = new ProjectData(), projectDataSelf;
		projectData.total = 0;
		projectData.topProjectName = project.getDisplayName(false);
		projectData.occupationTable = new Hashtable();
		// The root's own jobs come first, so their row precedes its subprojects' rows.
		row =
			addProjectData(
				project,
				project,
				sheet,
				begin,
				end,
				row,
				projectTable,
				occupationTable,
				consolidatedTimes,
				consolidatedJobs);
		// Read back right away, because the put at the end of this method uses the same key and
		// replaces this entry.
		projectDataSelf = (ProjectData) projectTable.get(new DocumentLink(project));

		Enumeration e;
		Object key;
		Double time, totalTime;

		// Each subproject takes the next row if it has time, and its occupation times are added
		// into the root's aggregate.
		for (int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++) {
			Document subProject = subProjects.getDocument(subIndex);
			row =
				addProjectData(
					project,
					subProject,
					sheet,
					begin,
					end,
					row,
					projectTable,
					occupationTable,
					consolidatedTimes,
					consolidatedJobs);
			ProjectData subProjectData = (ProjectData) projectTable.get(new DocumentLink(subProject));
			// Subprojects with no time in range were never stored and are skipped.
			if (subProjectData != null) {
				e = subProjectData.occupationTable.keys();
				while (e.hasMoreElements()) {
					key = e.nextElement();
					time = (Double) subProjectData.occupationTable.get(key);
					totalTime = (Double) projectData.occupationTable.get(key);
					// Total grows by each occupation amount, so it equals the sum of the
					// occupation table.
					projectData.total += time.doubleValue();
					if (totalTime == null) {
						projectData.occupationTable.put(key, new Double(time.doubleValue()));
					} else {
						projectData.occupationTable.put(
							key,
							new Double(time.doubleValue() + totalTime.doubleValue()));
					}
				}
			}
		}
		// The root's own figures are copied into the self fields and also added into the
		// aggregate.
		if (projectDataSelf != null) {
			projectData.rowSelf = projectDataSelf.row;
			projectData.totalSelf = projectDataSelf.total;
			projectData.occupationTableSelf = projectDataSelf.occupationTable;
			e = projectDataSelf.occupationTable.keys();
			while (e.hasMoreElements()) {
				key = e.nextElement();
				time = (Double) projectDataSelf.occupationTable.get(key);
				totalTime = (Double) projectData.occupationTable.get(key);
				projectData.total += time.doubleValue();
				if (totalTime == null) {
					projectData.occupationTable.put(key, new Double(time.doubleValue()));
				} else {
					projectData.occupationTable.put(
						key,
						new Double(time.doubleValue() + totalTime.doubleValue()));
				}
			}
		}
		// One row for the aggregate, then one more increment leaves a blank row before the next
		// root. Example: from row 1, root jobs take 2, subproject A takes 3, the aggregate takes
		// 4, and 5 is returned.
		if (projectData.total > 0) {
			row++;
			projectData.row = row;
			row++;
			projectTable.put(new DocumentLink(project), projectData);
		}

		return row;
	}

	/** 
	 * Loops through the jobs of the project.
	 */
	private int addProjectData(
		Document topProject,
		Document project,
		SpreadSheet sheet,
		DateTime start,
		DateTime end,
		int row,
		Map projectTable,
		Map occupationTable,
		ResultTTT consolidatedTimes,
		ResultJOBHIR consolidatedJobs) {

		new Project(project);
		String projectId = project.stringValue("Project");

		// Jobs of this single project, looked up by its project id; null means no jobs.
		Collection jobs = consolidatedJobs.getJobs(projectId);

		ProjectData projectData = new ProjectData();
		double time;
		projectData.total = 0;
		projectData.projectName = project.getDisplayName(false);
		projectData.topProjectName = topProject.getDisplayName(false);
		projectData.occupationTable = new Hashtable();

		if (jobs != null) {
			Iterator i = jobs.iterator();
			while (i.hasNext()) {
				Job job = (Job) i.next();

				// Time of this job within the range given to the time consolidation.
				time = consolidatedTimes.getTimeSubrange(job.getId());
				// Jobs without positive time add nothing to either table.
				if (time > 0) {
					DocumentLink occupation =
						((JobDocument) job).getDocument().documentLinkValue("Occupation");

					// The same amount goes into this project's occupation table and into the
					// shared overall table.
					projectData.total += time;
					Double occupationTime = (Double) projectData.occupationTable.get(occupation);
					if (occupationTime == null) {
						projectData.occupationTable.put(occupation, new Double(time));
					} else {
						projectData.occupationTable.put(
							occupation,
							new Double(occupationTime.doubleValue() + time));
					}

					Double overallOccupationTime = (Double) occupationTable.get(occupation);
					if (overallOccupationTime == null) {
						occupationTable.put(occupation, new Double(time));
					} else {
						occupationTable.put(
							occupation,
							new Double(overallOccupationTime.doubleValue() + time));
					}
				}
			}
		}
		// Rows and map entries exist only for projects with time. Otherwise row is returned
		// unchanged and nothing is stored.
		if (projectData.total > 0) {
			row++;
			projectData.row = row;
			projectTable.put(new DocumentLink(project), projectData);
		}
		return row;
	}

	/**
	 * Registers the chart.
	 */
	public void registerChart() {
		// Registered under the "ProjectChart" group as "PerformSkillMatrix".
		ChartRegistry.registerChart(
			"ProjectChart",
			"PerformSkillMatrix",
			getClass());
	}

	/** Loads a class by name. */
	static Class classForName(String type) {
		try {
			return Class.forName(type);
		} catch (ClassNotFoundException ex) {
			// The checked exception becomes an Error, so callers need no throws clause.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
