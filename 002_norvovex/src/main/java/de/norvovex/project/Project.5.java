package de.norvovex.project;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

public class Project
extends BusinessObjectImpl {

	protected Document document;

	/**
	 * Applies the given manager and team groups to every document that hangs off this project. The
	 * project document itself is never touched here; with deep set, each subproject document gets
	 * the groups and then its own dependents.
	 */
	private void setDependendAccess(String managerGroup, String teamGroup,
			boolean deep) throws ApplicationException, DatastoreException {
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		CollectionDocument jobs = getJobs(false, false);
		DocumentLink link2document = new DocumentLink(document);

		// Setting group access for the jobs and their time trackings.
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);
			projectile.setGroups(job, managerGroup, teamGroup);

			Query q;

			q = new Query();
			// Every query in this method runs with access control off, so the result does not
			// depend on what the current user may read.
			q.setAccessControl(false);
			q.setDocumentType("TimeTracking");
			q.add(Query.exp("Job", "=", job.getValue("Job")));
			q.setSpecialProperty("SQL_LoadAll", Value.create(true));

			CollectionDocument tts = application.performQuery(q);
			for (int j = 0; j < tts.getDocumentCount(); j++) {
				projectile.setGroups(tts.getDocument(j), managerGroup, teamGroup);
			}
		}

		Query q;

		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("Budget");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument budgets = application.performQuery(q);
		for (int j = 0; j < budgets.getDocumentCount(); j++) {
			projectile.setGroups(budgets.getDocument(j), managerGroup, teamGroup);
		}


		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("State");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument states = application.performQuery(q);
		for (int j = 0; j < states.getDocumentCount(); j++) {
			projectile.setGroups(states.getDocument(j), managerGroup, teamGroup);
		}


		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument timings = application.performQuery(q);
		for (int j = 0; j < timings.getDocumentCount(); j++) {
			projectile.setGroups(timings.getDocument(j), managerGroup, teamGroup);
		}

		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("InvoiceRecipient");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument invoiceRecipients = application.performQuery(q);
		for (int j = 0; j < invoiceRecipients.getDocumentCount(); j++) {
			projectile.setGroups(invoiceRecipients.getDocument(j), managerGroup,
					teamGroup);
		}
		
		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("Milestone");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument milestones = application.performQuery(q);
		// Deadlines hang off milestones rather than the project, so they are looked up once per
		// milestone link.
		for (int j = 0; j < milestones.getDocumentCount(); j++) {
			projectile.setGroups(milestones.getDocument(j), managerGroup,
					teamGroup);

			q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("Deadline");
			q.add(Query.exp("Milestone", "=", new Value(milestones
					.getDocumentLink(j))));
			q.setSpecialProperty("SQL_LoadAll", Value.create(true));
			CollectionDocument deadlines = application.performQuery(q);
			for (int k = 0; k < deadlines.getDocumentCount(); k++) {
				projectile.setGroups(deadlines.getDocument(k), managerGroup,
						teamGroup);
			}
		}
		
		// BudgetLimit is queried only when that template exists in the application.
		if( application.hasTemplate( "BudgetLimit")) {
			q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("BudgetLimit");
			q.add(Query.exp("Project", "=", new Value(link2document)));
			q.setSpecialProperty("SQL_LoadAll", Value.create(true));
			CollectionDocument limits = application.performQuery(q);
			for (int j = 0; j < limits.getDocumentCount(); j++) {
				 projectile.setGroups(limits.getDocument(j), managerGroup, teamGroup);
			}
		}

		// The recursion keeps the same deep flag, so the whole subproject tree below this project
		// is covered.
		if (deep == true) {
			CollectionDocument subProjects = getSubprojects(false, false);
			for (int i = 0; i < subProjects.getDocumentCount(); i++) {
				projectile.setGroups(subProjects.getDocument(i), managerGroup,
						teamGroup);
				(new Project(subProjects.getDocument(i)))
						.setDependendAccess(managerGroup, teamGroup, deep);
			}
		}

	}

	/**
	 * returns the name of the manager group
	 */
	public String getProjectManagerGroupName() {
		// With project "P1" this gives "P1_ProjectManagers".
		String result = document.stringValue("Project") + "_ProjectManagers";

		// With flat project access, every project that has a parent uses the top project's group,
		// so the whole tree shares one manager group. A top project keeps its own name.
		if ((getFlatProjectAccess() == true)
				&& (!document.getValue("ParentProject").isNull())) {
			result = (new Project(getTopProject(false)))
					.getProjectManagerGroupName();
		}
		return result;
	}

	/**
	 * returns the name of the team group
	 */

	public String getProjectTeamGroupName() {
		String result = document.stringValue("Project") + "_ProjectTeam";
		// Same rule as for the manager group: with flat access, subprojects share the top
		// project's team group.
		if ((getFlatProjectAccess() == true)
				&& (!document.getValue("ParentProject").isNull())) {
			result = (new Project(getTopProject(false)))
					.getProjectTeamGroupName();
		}
		return result;
	}

	/**
	 * Recalculates the project and notifies its parent.
	 * 
	 * @param recalculateSubProjectsAlso
	 * @param recalculateCache
	 * @throws DatastoreException
	 */
	public void hasChanged(boolean recalculateSubProjectsAlso,
			ComputationCache recalculateCache, boolean setCosts,
			boolean setTimes) throws DatastoreException {
		// This overload always notifies the parent.
		hasChanged(recalculateSubProjectsAlso, true, recalculateCache,
				setCosts, setTimes);
	}

	public void hasChanged(boolean recalculateSubProjectsAlso,
			boolean notifyParent, ComputationCache recalculateCache,
			boolean setCosts, boolean setTimes) throws DatastoreException {
		// A project without a document does nothing.
		if (document == null)
			return;

		// While the cache buffers, the call is only recorded with its arguments and runs later.
		// Otherwise the recalculation runs at once.
		if (recalculateCache.getProjectHasChangedIsBuffered())
			recalculateCache.bufferProjectHasChanged(this.document,
					recalculateSubProjectsAlso, notifyParent, setCosts,
					setTimes);
		else
			hasChangedImpl(recalculateSubProjectsAlso, notifyParent,
					recalculateCache, setCosts, setTimes);
	}

	/**
	 * Rebuilds this project's sums from its direct jobs and subprojects, writes them, saves, and
	 * then walks up to the parent.
	 */
	public void hasChangedImpl(boolean recalculateSubProjectsAlso,
			boolean notifyParent, ComputationCache recalculateCache,
			boolean setCosts, boolean setTimes) throws DatastoreException {

		CollectionDocument jobs = getJobs(false, false);
		CollectionDocument subProjects = getSubprojects(false, false);

		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		double projectBudget = 0, projectWorkCost = 0, projectMiscCost = 0, projectCostPlanning = 0, projectTimePlanning = 0, targetTimeSum = 0, actualTimeSum = 0, billedTimeSum = 0, timeToCompletionSum = 0,
				estimatedCostSum = 0, estimatedTimeRestSum = 0, estimatedCostRestSum = 0, actualCostSum = 0, actualTimeRestSum = 0, 
				actualCostRestSum = 0, diffPlanActualTimeSum = 0, diffPlanActualCostSum = 0, diffPlanActualTimeRestSum = 0, diffPlanActualCostRestSum = 0, 
				modifiedTimeSum = 0, modifiedCostSum = 0, assessableTimeSum = 0, assessableCostSum = 0;

		if (setCosts) {
			CollectionDocument budgets = getActualBudgets(false, false);
			CollectionDocument resourceUsages = getResourceUsages(false, false);

			// Set costs according to Project-Costs
			for (int i = 0; i < budgets.getDocumentCount(); i++) {
				// BudgetExtern adds to the project budget and BudgetIntern to misc cost, for
				// example 1000 and 200.
				projectBudget += budgets.getDocument(i).doubleValue(
						"BudgetExtern");
				projectMiscCost += budgets.getDocument(i).doubleValue(
						"BudgetIntern");
			}

			/**
			 * adds the resource usage prices to the project budget and misc costs
			 */
			for (int i = 0; i < resourceUsages.getDocumentCount(); i++) {
				Document resourceUsage = null;
				resourceUsage = resourceUsages.getDocument(i);

				if (resourceUsage != null) {
					ResourceUsage resUtil = new ResourceUsage(resourceUsage);
					double prices[] = resUtil.getPrices(true);
					// The first resource usage price counts as budget and the second as misc cost.
					projectBudget += prices[0];
					projectMiscCost += prices[1];
				}
			}

		}

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);
			Job jobUtil = new Job(job);

			if (setCosts) {

				/**
				 * Get the Costs from the Jobs
				 */
				double estimatedTime = job.doubleValue("EstimatedTime");
				// Only jobs with a positive estimated time add to budget, work cost and time
				// planning. TargetTime is summed for every job.
				if (estimatedTime > 0) {
					projectBudget += jobUtil.getHourlyPriceExternal(recalculateCache) * estimatedTime;
					
					boolean takeSalary = jobUtil.compareProjectEmployeeSociety( recalculateCache);
					
					// The work cost uses either the estimated salary or the estimated full cost,
					// depending on compareProjectEmployeeSociety.
					if( takeSalary) {
						projectWorkCost += ( new JobPricing( job, recalculateCache, false, null, null)).getEstimatedSalary();
					} else {
						projectWorkCost += ( new JobPricing( job, recalculateCache, false, null, null)).getEstimatedFullCost();
					}

						 if(job.hasValue("ResourceItems")) {
						 double resourcePrice = Job.getResourcePrice(job, recalculateCache, false);
						                                                                  
						 // Resource items add their price per hour times the estimated time, for
						 // example 10 h * 5 = 50.
						 projectWorkCost += estimatedTime * resourcePrice;
						 }
					projectTimePlanning += estimatedTime;

				}

				if (!job.getValue("TargetTime").isNull())
					targetTimeSum += job.doubleValue("TargetTime");
			}

			if (setTimes) {
				if (!job.getValue("ActualTime").isNull())
					actualTimeSum += job.doubleValue("ActualTime");

				if (!job.getValue("BilledTime").isNull())
					billedTimeSum += job.doubleValue("BilledTime");

				// Only jobs that carry all twelve of these fields add to the detailed cost and
				// time sums.
				if (	(job.hasValue("EstimatedCost")) &&
						(job.hasValue("EstimatedTimeRest")) &&
						(job.hasValue("EstimatedCostRest")) &&
						(job.hasValue("ActualCost")) &&
						(job.hasValue("ActualTimeRest")) &&
						(job.hasValue("ActualCostRest")) &&
						(job.hasValue("DiffPlanActualTime")) &&
						(job.hasValue("DiffPlanActualCost")) &&
						(job.hasValue("DiffPlanActualTimeRest")) &&
						(job.hasValue("DiffPlanActualCostRest")) &&
						(job.hasValue("ModifiedTime")) &&
						(job.hasValue("ModifiedCost"))
					){
				
					if (!job.getValue("EstimatedCost").isNull())
						estimatedCostSum += job.doubleValue("EstimatedCost");

					if (!job.getValue("EstimatedTimeRest").isNull())
						estimatedTimeRestSum += job.doubleValue("EstimatedTimeRest");
					
					if (!job.getValue("EstimatedCostRest").isNull())
						estimatedCostRestSum += job.doubleValue("EstimatedCostRest");
	
					if (!job.getValue("ActualCost").isNull())
						actualCostSum += job.doubleValue("ActualCost");
	
					if (!job.getValue("ActualTimeRest").isNull())
						actualTimeRestSum += job.doubleValue("ActualTimeRest");
					
					if (!job.getValue("ActualCostRest").isNull())
						actualCostRestSum += job.doubleValue("ActualCostRest");
	
	
					if (!job.getValue("DiffPlanActualTime").isNull())
						diffPlanActualTimeSum += job.doubleValue("DiffPlanActualTime");
					
					if (!job.getValue("DiffPlanActualCost").isNull())
						diffPlanActualCostSum += job.doubleValue("DiffPlanActualCost");
	
					if (!job.getValue("DiffPlanActualTimeRest").isNull())
						diffPlanActualTimeRestSum += job.doubleValue("DiffPlanActualTimeRest");
					
					if (!job.getValue("DiffPlanActualCostRest").isNull())
						diffPlanActualCostRestSum += job.doubleValue("DiffPlanActualCostRest");
	
	
					if (!job.getValue("ModifiedTime").isNull())
						modifiedTimeSum += job.doubleValue("ModifiedTime");
					
					if (!job.getValue("ModifiedCost").isNull())
						modifiedCostSum += job.doubleValue("ModifiedCost");
					
					if (!job.getValue("AssessableTime").isNull())
						assessableTimeSum += job.doubleValue("AssessableTime");
	
					if (!job.getValue("AssessableCost").isNull())
						assessableCostSum += job.doubleValue("AssessableCost");
				}
			}

			// In negative mode the value is EstimatedTime minus ActualTime, so 10 - 12 gives -2.
			// Null fields are not skipped here. In the other mode, only a stored TimeToCompletion
			// is added.
			if (projectile.getSettings().getProjectTimeToCompletionNegative()) {
				// Time to completion negative
				timeToCompletionSum += job.doubleValue("EstimatedTime")
						- job.doubleValue("ActualTime");
			} else {
				// Time to Completion positive
				if (!job.getValue("TimeToCompletion").isNull())
					timeToCompletionSum += job.doubleValue("TimeToCompletion");
			}

		}

		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			Document subProject = subProjects.getDocument(i);
			// A subproject is recalculated before its stored values are read below, so the sums
			// use fresh figures. It gets notifyParent false so it does not call back into this
			// project, which is already recalculating.
			if (recalculateSubProjectsAlso == true) {
				Project subUtil = new Project(subProject);
				subUtil.hasChangedImpl(true, false, recalculateCache, setCosts,
						setTimes);
			}

			if (setCosts) {
				if (!subProject.getValue("ProjectBudget").isNull())
					projectBudget += subProject.doubleValue("ProjectBudget");

				if (!subProject.getValue("ProjectWorkCost").isNull())
					projectWorkCost += subProject
							.doubleValue("ProjectWorkCost");

				if (!subProject.getValue("ProjectMiscCost").isNull())
					projectMiscCost += subProject
							.doubleValue("ProjectMiscCost");

				if (!subProject.getValue("ProjectTimePlanning").isNull())
					projectTimePlanning += subProject
							.doubleValue("ProjectTimePlanning");

				if (!subProject.getValue("TargetTime").isNull())
					targetTimeSum += subProject.doubleValue("TargetTime");
			}

			if (setTimes) {
				if (!subProject.getValue("ActualTime").isNull())
					actualTimeSum += subProject.doubleValue("ActualTime");

				if (!subProject.getValue("BilledTime").isNull())
					billedTimeSum += subProject.doubleValue("BilledTime");

				if (	(subProject.hasValue("EstimatedCost")) &&
						(subProject.hasValue("EstimatedTimeRest")) &&
						(subProject.hasValue("EstimatedCostRest")) &&
						(subProject.hasValue("ActualCost")) &&
						(subProject.hasValue("ActualTimeRest")) &&
						(subProject.hasValue("ActualCostRest")) &&
						(subProject.hasValue("DiffPlanActualTime")) &&
						(subProject.hasValue("DiffPlanActualCost")) &&
						(subProject.hasValue("DiffPlanActualTimeRest")) &&
						(subProject.hasValue("DiffPlanActualCostRest")) &&
						(subProject.hasValue("ModifiedTime")) &&
						(subProject.hasValue("ModifiedCost"))
					){
					if (!subProject.getValue("EstimatedCost").isNull())
						estimatedCostSum += subProject.doubleValue("EstimatedCost");
	
					if (!subProject.getValue("EstimatedTimeRest").isNull())
						estimatedTimeRestSum += subProject.doubleValue("EstimatedTimeRest");
					
					if (!subProject.getValue("EstimatedCostRest").isNull())
						estimatedCostRestSum += subProject.doubleValue("EstimatedCostRest");
	
					if (!subProject.getValue("ActualCost").isNull())
						actualCostSum += subProject.doubleValue("ActualCost");
	
					if (!subProject.getValue("ActualTimeRest").isNull())
						actualTimeRestSum += subProject.doubleValue("ActualTimeRest");
					
					if (!subProject.getValue("ActualCostRest").isNull())
						actualCostRestSum += subProject.doubleValue("ActualCostRest");

					
					if (!subProject.getValue("DiffPlanActualTime").isNull())
						diffPlanActualTimeSum += subProject.doubleValue("DiffPlanActualTime");
					
					if (!subProject.getValue("DiffPlanActualCost").isNull())
						diffPlanActualCostSum += subProject.doubleValue("DiffPlanActualCost");
	
					if (!subProject.getValue("DiffPlanActualTimeRest").isNull())
						diffPlanActualTimeRestSum += subProject.doubleValue("DiffPlanActualTimeRest");
					
					if (!subProject.getValue("DiffPlanActualCostRest").isNull())
						diffPlanActualCostRestSum += subProject.doubleValue("DiffPlanActualCostRest");
					
					
					if (!subProject.getValue("ModifiedTime").isNull())
						modifiedTimeSum += subProject.doubleValue("ModifiedTime");
					
					if (!subProject.getValue("ModifiedCost").isNull())
						modifiedCostSum += subProject.doubleValue("ModifiedCost");
	
	
					if (!subProject.getValue("AssessableTime").isNull())
						assessableTimeSum += subProject.doubleValue("AssessableTime");
	
					if (!subProject.getValue("AssessableCost").isNull())
						assessableCostSum += subProject.doubleValue("AssessableCost");
				}
			}

			// Subprojects always add their stored TimeToCompletion, whatever the negative-mode
			// setting is.
			if (!subProject.getValue("TimeToCompletion").isNull()) {
				timeToCompletionSum += subProject
						.doubleValue("TimeToCompletion");
			}
		}

		// Work cost plus misc cost, for example 500 + 200 = 700. It is written only when setCosts
		// is true.
		projectCostPlanning = projectWorkCost + projectMiscCost;

		/** Setting the new values */
		

		if (setCosts) {
			document.getValue("ProjectBudget").setValue(projectBudget);
			document.getValue("ProjectWorkCost").setValue(projectWorkCost);
			document.getValue("ProjectMiscCost").setValue(projectMiscCost);
			document.getValue("ProjectCostPlanning").setValue(
					projectCostPlanning);
			document.getValue("ProjectTimePlanning")
					.setValue(projectTimePlanning);

			// Calculate profitability over all jobs, sub projects included
			double extPrice = 0;
			double intPrice = 0;
			

			// Profitability uses hourly prices times estimated time for every job in the tree, not
			// the sums built above.
			CollectionDocument allJobs = getJobs(true, false);
			for( int aji = 0; aji < allJobs.getDocumentCount(); aji++) {
				Document jobDoc = allJobs.getDocument( aji);
				double estTime = jobDoc.doubleValue( "EstimatedTime");
				Job jobUtil = new Job( jobDoc);
				DateTime jobBegin = jobDoc.dateValue("BeginDatePlanning");
					
				extPrice += estTime * jobUtil.getHourlyPriceExternal(recalculateCache);
					
				intPrice += estTime * JobPricing.getHourlySalary( application, jobDoc, jobBegin, recalculateCache, true)
						.doubleValue();
			}
			// A zero external price would divide by zero, so a fixed byte value is written
			// instead. Example: ext 1000 and int 700 give 30.
			if( extPrice != 0) {
				double profitability = ((extPrice - intPrice) / extPrice) * 100;
				// The percentage is written only when the field exists. The zero case writes
				// without that check.
				if( document.hasValue( "Profitability")) {
					document.setValue( "Profitability", profitability);
				}
			} else {
				document.setValue( "Profitability", new Value((byte)2));
			}
			
			
			document.setValue("TargetTime", new Value(targetTimeSum));
		}

		if (setTimes) {
			document.setValue("ActualTime", new Value(actualTimeSum));
			document.setValue("BilledTime", new Value(billedTimeSum));
			
			// The detailed sums are written only when the project document carries all twelve
			// guard fields, matching the rule used for jobs and subprojects.
			if (	(document.hasValue("EstimatedCost")) &&
					(document.hasValue("EstimatedTimeRest")) &&
					(document.hasValue("EstimatedCostRest")) &&
					(document.hasValue("ActualCost")) &&
					(document.hasValue("ActualTimeRest")) &&
					(document.hasValue("ActualCostRest")) &&
					(document.hasValue("DiffPlanActualTime")) &&
					(document.hasValue("DiffPlanActualCost")) &&
					(document.hasValue("DiffPlanActualTimeRest")) &&
					(document.hasValue("DiffPlanActualCostRest")) &&
					(document.hasValue("ModifiedTime")) &&
					(document.hasValue("ModifiedCost"))
				){
				document.setValue("EstimatedCost", new Value(estimatedCostSum));
				document.setValue("EstimatedTimeRest", new Value(estimatedTimeRestSum));
				document.setValue("EstimatedCostRest", new Value(estimatedCostRestSum));
	
				document.setValue("ActualCost", new Value(actualCostSum));
				document.setValue("ActualTimeRest", new Value(actualTimeRestSum));
				document.setValue("ActualCostRest", new Value(actualCostRestSum));
	
				document.setValue("DiffPlanActualTime", new Value(diffPlanActualTimeSum));
				document.setValue("DiffPlanActualCost", new Value(diffPlanActualCostSum));
				document.setValue("DiffPlanActualTimeRest", new Value(diffPlanActualTimeRestSum));
				document.setValue("DiffPlanActualCostRest", new Value(diffPlanActualCostRestSum));				
	
				document.setValue("ModifiedTime", new Value(modifiedTimeSum));
				document.setValue("ModifiedCost", new Value(modifiedCostSum));
	
				document.setValue("AssessableTime", new Value(assessableTimeSum));
				document.setValue("AssessableCost", new Value(assessableCostSum));
			
			}
		}

		// TimeToCompletion is written on every call, whatever setCosts and setTimes are.
		document.setValue("TimeToCompletion", new Value(timeToCompletionSum));

		try {
			// Actions and change notification are switched off only for this save and switched on
			// again right after it.
			document.getDatastore().activateActions(false);
			document.setNotifyOn(false);
			document.save(true);
			document.getDatastore().activateActions(true);
			document.setNotifyOn(true);
		} catch (DatastoreException e) {
		} catch (ApplicationException e) {
		}

		// The parent is recalculated without its other subprojects, but with notifyParent passed
		// on. This way the change climbs up to the top project.
		Document parent = getParent(false);
		if (notifyParent == true && parent != null) {
			Project parentUtil = new Project(parent);
			parentUtil.hasChangedImpl(false, notifyParent, recalculateCache,
					setCosts, setTimes);
		}
	}


}
