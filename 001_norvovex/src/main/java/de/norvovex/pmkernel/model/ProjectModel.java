/*
 * Gives every project kind shared behaviour over its tree of subprojects: inheriting SAP fields
 * from parent projects, collecting processes and milestones recursively, and flattening the tree
 * into one typed list driven by a FlatListConfiguration. That flattening is the hub of the class.
 * calculate uses it to gather jobs and milestones for a ProjectPlannerImpl, runs the plan, and
 * then writes the planned dates back into processes, milestones and projects in that order.
 * findFirstTracking and findLastTracking flatten the tree to reach every job.
 * calculateAndAddProjectStates walks the tree bottom-up, summing tracked and remaining hours into
 * a Result, and saves one completion State per project.
 */
package de.norvovex.pmkernel.model;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanner;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.State;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.computation.ProjectPlannerImpl;
import de.norvovex.pmkernel.data.ProjectData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Diese Klasse enthält Methoden, die auf verschiedene Projekt Arten anwendbar sind.
 */
public abstract class ProjectModel
    extends
    ProjectData
    implements
    // Defining the Container interface here means that all subclasses will implement
    // all the stuff that comes with this interface.
    Container
{

    /*
     * Die Konfiguration für "alle Arbeitspakete".
     * statisch, damit sie in verschiedenen Instanzen verwendet werden kann.
     */
    private static FlatListConfiguration allJobsConfiguration =
        new FlatListConfiguration();
    static {
        // Shared by findFirstTracking and findLastTracking. Jobs give the entries, and projects
        // make flattenImpl descend into subprojects.
        allJobsConfiguration.addJobs();
        allJobsConfiguration.addProjects();
        // With projects left out of the result, the list holds only jobs, so callers can cast
        // every entry to Job.
        allJobsConfiguration.setIncludeProjects(false);
    }


    /**
     * Container callback left empty, so adding to a list owned by this project triggers no
     * reaction here.
     */
    public void notifyAdd(EntityList list, int index, Entity object) {

    }

    /**
     * Container callback left empty, so removing from a list owned by this project triggers no
     * reaction here.
     */
    public void notifyRemove(EntityList list, int index, Entity object) {

    }

    /**
     * Returns the first non-null commission type found while walking from this project up the
     * parent chain. Example: this and its parent have null and the grandparent has "A", so the
     * result is "A". If no ancestor has a value, the result is null.
     */
    public String findSapCommissionType() {
        Project pointer = this;
        String value = pointer.getSapCommissionType();
        // The loop ends when a value is found or when getParentProject returns null above the
        // root. The null check inside stops the last step from calling a getter on null.
        while (pointer != null && value == null) {
            pointer = pointer.getParentProject();
            if (pointer != null) {
                value = pointer.getSapCommissionType();
            }
        }
        return value;
    }


    /**
     * Same upward search as findSapCommissionType, applied to the 0010 cost center.
     */
    public CostCenter findSapCostCenter0010() {
        Project pointer = this;
        CostCenter value = pointer.getSapCostCenter0010();
        while (pointer != null && value == null) {
            pointer = pointer.getParentProject();
            if (pointer != null) {
                value = pointer.getSapCostCenter0010();
            }
        }
        return value;
    }


    /**
     * Same upward search as findSapCommissionType, applied to the 0050 cost center.
     */
    public CostCenter findSapCostCenter0050() {
        Project pointer = this;
        CostCenter value = pointer.getSapCostCenter0050();
        while (pointer != null && value == null) {
            pointer = pointer.getParentProject();
            if (pointer != null) {
                value = pointer.getSapCostCenter0050();
            }
        }
        return value;
    }


    /**
     * Same upward search as findSapCommissionType, applied to the 0010 order number.
     */
    public String findSapOrderNo0010() {
        Project pointer = this;
        String value = pointer.getSapOrderNo0010();
        while (pointer != null && value == null) {
            pointer = pointer.getParentProject();
            if (pointer != null) {
                value = pointer.getSapOrderNo0010();
            }
        }
        return value;
    }


    /**
     * Same upward search as findSapCommissionType, applied to the 0050 order number.
     */
    public String findSapOrderNo0050() {
        Project pointer = this;
        String value = pointer.getSapOrderNo0050();
        while (pointer != null && value == null) {
            pointer = pointer.getParentProject();
            if (pointer != null) {
                value = pointer.getSapOrderNo0050();
            }
        }
        return value;
    }


    /**
     * Same upward search as findSapCommissionType, applied to the company value.
     */
    public String findSapCompany() {
        Project pointer = this;
        String value = pointer.getSapCompany();
        while (pointer != null && value == null) {
            pointer = pointer.getParentProject();
            if (pointer != null) {
                value = pointer.getSapCompany();
            }
        }
        return value;
    }


    /**
     * Collects the distinct processes of this project's own jobs, ignoring subprojects, in the
     * order their first job appears.
     */
    public EntityList findProcesses() {
        EntityList result = new EntityListImpl(this);
        EntityList jobs = getJobs();
        for (int i = 0; i < jobs.size(); ++i) {
            Job job = (Job) jobs.get(i);
            Process process = job.getProcess();
            // Duplicates are detected by address lookup in the result list. Two jobs of one
            // process therefore add that process once.
            if (result.find(new EntityAddress(process)) == -1) {
                result.add(process);
            }
        }
        return result;
    }


    public EntityList findAllProcesses() {
        EntityList result = new EntityListImpl(this);
        findAllProcesses(result);
        return result;
    }


    /**
     * Depth-first and pre-order: this project's processes come before those of each subproject.
     * Deduplication happens only within each project, because addAll appends.
     */
    public void findAllProcesses(EntityList result) {
        EntityList currentResult = findProcesses();
        result.addAll(currentResult);
        for (int i = 0; i < getSubprojects().size(); ++i) {
            ProjectModel subProject = (ProjectModel) getSubprojects().get(i);
            subProject.findAllProcesses(result);
        }
    }


    public EntityList findAllMilestones() {
        EntityList result = new EntityListImpl(this);
        findAllMilestones(result);
        return result;
    }



    /**
     * Appends this project's milestones and then recurses into the subprojects in list order. The
     * list passed in accumulates the whole subtree.
     */
    public void findAllMilestones(EntityList result) {
        EntityList currentResult = getMilestones();
        result.addAll(currentResult);
        for (int i = 0; i < getSubprojects().size(); ++i) {
            ProjectModel subProject = (ProjectModel) getSubprojects().get(i);
            subProject.findAllMilestones(result);
        }
    }


    /**
     * Die Items des Projektes, rekursiv als flache Liste. Achtung: alles Elemente
     * werden nicht geklont, d.h. Änderungen an den items sind Änderungen in der Ursprungsliste.
     * Aber: wenn auf neuen positionen in der Liste etwas angefügt oder entfernt wird, bleibt
     * das Original unberührt.
     */
    public List flatten(FlatListConfiguration configuration) {
        // The root project itself is included only when the configuration asks for both the root
        // and projects.
        List result = new ArrayList<>();
        if (configuration.getIncludeRoot() && configuration.getIncludeProjects()) {
            result.add(this);
        }
        flattenImpl(configuration, result);
        return result;
    }


    /**
     * Appends entities to the list passed in, as a side effect and not as a return value.
     * Subprojects are emitted before or after this project's own entries, depending on
     * getShowProjectAbove.
     */
    public void flattenImpl(FlatListConfiguration configuration, List result) {
        List order = configuration.getOrder();
        // totalResult always refers to the caller's list. When depth sorting is on, result is
        // redirected to a temporary list, so this project's own entries can be sorted before they
        // are appended. Subprojects always go straight to totalResult.
        List totalResult = result;
        if (configuration.getSortDepth()) {
            result = new ArrayList<>();
        }
        if (order.contains(EntityType.PROJECT) && configuration.getShowProjectAbove()) {
            EntityList subs = getSubprojects();
            Comparator projectComparator = configuration.getProjectComparator();
            if (projectComparator != null) {
                // The comparator is applied through a sorted EntityListImpl view, so the project's
                // own subproject list keeps its order.
                subs = new EntityListImpl(subs, projectComparator);
            }
            for (int i = 0; i < subs.size(); i++) {
                Project sub = (Project) subs.get(i);
                if (configuration.getIncludeProjects()) {
                    totalResult.add(sub);
                }
                ((ProjectModel) sub).flattenImpl(configuration, totalResult);
            }
        }

        // The order list decides which entity kinds appear and in what sequence, for example all
        // processes before all jobs.
        for (int o = 0; o < order.size(); o++) {
            EntityType type = (EntityType) order.get(o);
            if (type == EntityType.PROCESS) {
                // Only processes referenced by this project's own jobs are listed, via
                // findProcesses.
                EntityList subs = findProcesses();
                Comparator processComparator = configuration.getProcessComparator();
                if (processComparator != null) {
                    subs = new EntityListImpl(subs, processComparator);
                }
                for (int i = 0; i < subs.size(); i++) {
                    Process sub = (Process) subs.get(i);
                    result.add(sub);
                }
            } else if (type == EntityType.JOB) {
                // Achtung - hier bauen wir eine synthetische reihenfolge der jobs,
                // nach Prozessreihenfolge mit tie breaker.
                SortedMap jobsInProcessOrder = new TreeMap();
                EntityList subs = getJobs();
                Comparator jobComparator = configuration.getJobComparator();
                if (jobComparator != null) {
                    subs = new EntityListImpl(subs, jobComparator);
                }

                for (int i = 0; i < subs.size(); i++) {
                    Job sub = (Job) subs.get(i);
                    // Key of process number, process id, then a running count. The count keeps
                    // keys unique, so jobs of the same process do not overwrite each other in the
                    // TreeMap. Example: two jobs of process 3 get counts 0 and 1 and stay in
                    // comparator order.
                    Comparable key = new SimpleCompoundComparable(
                            sub.getProcessNumber(),
                            sub.getProcessId(),
                            new Integer(jobsInProcessOrder.size()));
                    jobsInProcessOrder.put(key, sub);
                }
                // The values come out in key order, which groups jobs by process. The job
                // comparator matters only within a process.
                result.addAll(jobsInProcessOrder.values());
            } else if (type == EntityType.MILESTONE) {
                EntityList subs = getMilestones();
                Comparator milestoneComparator = configuration.getMilestoneComparator();
                if (milestoneComparator != null) {
                    subs = new EntityListImpl(subs, milestoneComparator);
                }
                for (int i = 0; i < subs.size(); i++) {
                    Milestone sub = (Milestone) subs.get(i);

                    result.add(sub);

                    // When enabled, each milestone's deadlines are placed directly after that
                    // milestone.
                    if (configuration.getIncludeDeadlines()) {
                        // deadlines anhängen
                        EntityList deadlines = sub.getDeadlines();
                        Comparator deadlineComparator = configuration.getDeadlineCompator();
                        if (deadlineComparator != null) {
                            deadlines = new EntityListImpl(deadlines, deadlineComparator);
                        }
                        for (int j = 0; j < deadlines.size(); j++) {
                            Deadline deadline = (Deadline) deadlines.get(j);
                            result.add(deadline);
                        } // deadlines
                    }
                } // milestones
            }
        } // für die liste der verlangten typen

        // wenn die reihen folge geforderte war nach depth, dann wird die ergebnisliste
        // jetzt sortiert und angehängt
        if (configuration.getSortDepth()) {
            // Keyed by gantt depth, then date, then list position. The position keeps keys unique,
            // so equal depth and date never drop an entity.
            SortedMap sorted = new TreeMap();
            // das ist ein Cache für effizienz
            Map depthCache = new HashMap();
            for (int i=0; i<result.size(); i++) {
                Entity entity = (Entity) result.get(i);
                int ganttDepth = 0;
                Date date = null;
                try {
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        // Jobs and deadlines take the depth of their process or milestone, so they
                        // sort together with it.
                        ganttDepth = ((Process) entity).getGanttDepth(depthCache, null);
                        date = ((Process) entity).getBeginDatePlanning();
                    } else if (entity.getEntityType() == EntityType.JOB) {
                        ganttDepth = ((Job) entity).getProcess().getGanttDepth(depthCache, null);
                        date = ((Job) entity).getBeginDatePlanning();
                    } else if (entity.getEntityType() == EntityType.MILESTONE) {
                        ganttDepth = ((Milestone) entity).getGanttDepth(depthCache, null);
                        date = ((Milestone) entity).getDate();
                    } else if (entity.getEntityType() == EntityType.DEADLINE) {
                        ganttDepth = ((Deadline) entity).getMilestone().getGanttDepth(depthCache, null);
                        date = ((Deadline) entity).getMilestoneDate();
                    }
                } catch (CircleException ex) {
                    // Dieses exception halten wir jetzt mal ab, und verwenden ganttdepth=0
                    // für den knoten mit Kreis
                }
                // Entities without a date sort as if dated at the current moment.
                if (date == null) {
                    date = new Date();
                }
                Comparable key = new SimpleCompoundComparable(
                    new Integer(ganttDepth),
                    date,
                    new Integer(i));
                sorted.put(key, entity);
            }
            // Only reached with sorting on. Without sorting, result and totalResult are the same
            // list and the entries are already in place.
            totalResult.addAll(sorted.values());
        }

        // The placement that mirrors the block above: subprojects follow this project's own
        // entries.
        if (order.contains(EntityType.PROJECT) && !configuration.getShowProjectAbove()) {
            EntityList subs = getSubprojects();
            Comparator projectComparator = configuration.getProjectComparator();
            if (projectComparator != null) {
                subs = new EntityListImpl(subs, projectComparator);
            }
            for (int i = 0; i < subs.size(); i++) {
                Project sub = (Project) subs.get(i);
                if (configuration.getIncludeProjects()) {
                    totalResult.add(sub);
                }
                ((ProjectModel) sub).flattenImpl(configuration, totalResult);
            }
        }
    }


    /**
     * Convenience overload that does not use passive employees.
     */
    public void calculate(Date startPoint, ProjectPlanningStrategy strategy, boolean forward, Log log) {
        calculate(startPoint, strategy, forward, log, false);
    }

    /**
     * Achtung: calculate setzt plannedTime in den jobs!
     */
    public void calculate(Date startPoint, ProjectPlanningStrategy strategy, boolean forward, Log log,
        boolean usePassiveEmployees) {

        // ----- Sammeln: Welche Jobs sind zu planen, welche nicht? -----
        Set employees = new HashSet();
        // Jobs and milestones are split by their fixed flag. Fixed ones stay as they are, and
        // plannable ones get new dates from the planner.
        Set plannableJobs = new HashSet();
        Set plannableMilestones = new HashSet();

        Set fixedJobs = new HashSet();
        Set fixedMilestones = new HashSet();

        // The whole tree's jobs and milestones, without deadlines and without project entities.
        FlatListConfiguration flatConfig = new FlatListConfiguration();
        flatConfig.addJobs();
        flatConfig.addMilestones();
        flatConfig.setIncludeDeadlines(false);
        flatConfig.addProjects();
        flatConfig.setIncludeProjects(false);
        List entities = flatten(flatConfig);
        for (Iterator entityIterator = entities.iterator(); entityIterator.hasNext();) {
            Entity entity = (Entity) entityIterator.next();

            if (entity.getEntityType() == EntityType.JOB) {

                Job job = (Job) entity;

                if (job.getFixed()) {
                    fixedJobs.add(job);
                } else {
                    plannableJobs.add(job);
                }

                // Employees of all collected jobs are remembered for the restriction step below.
                employees.add(job.getEmployee());

            } else if (entity.getEntityType() == EntityType.MILESTONE) {

                Milestone milestone = (Milestone) entity;

                if (milestone.getFixed()) {
                    fixedMilestones.add(entity);
                } else {
                    plannableMilestones.add(entity);
                }

            }
        }

        // ----- Bei Strategie mit Employee Restriktion: fixjobs fehlen und müssen aus allen jobs der mitarbeiter ergänzt werden -----
        if (strategy.getApplyEmployeeRestrictions()) {
            for (Iterator employeeIterator = employees.iterator();
                employeeIterator.hasNext();) {
                Employee employee = (Employee) employeeIterator.next();
                Set jobs = employee.getJobs();
                for (Iterator employeeJobIterator = jobs.iterator();
                    employeeJobIterator.hasNext();) {
                    Job job = (Job) employeeJobIterator.next();
                    if (!plannableJobs.contains(job)) {
                        fixedJobs.add(job);
                    }
                }
            }
        }

        // ----- Planer befüllen -----
        ProjectPlanner plan = new ProjectPlannerImpl();
        plan.setStrategy(strategy);

        // Hier landen die Prozesse aller fixen und planbaren Jobs
        Set processes = new HashSet();

        for (Iterator fixedJobIterator = fixedJobs.iterator();
            fixedJobIterator.hasNext();) {
            Job job = (Job) fixedJobIterator.next();
            plan.addFixedJob(job);
            // Von Fixjobs übernehmen wir den Prozess auch in das Ergebnis.
            Process process = job.getProcess();
            // Prozessgrenzen um die Daten des fixen Jobs erweitern
            process.setBeginDatePlanning(DateUtils.getMin(job.getBeginDatePlanning(), process.getBeginDatePlanning()));
            process.setEndDatePlanning(DateUtils.getMax(job.getEndDatePlanning(), process.getEndDatePlanning()));
            processes.add(process);
        }

        for (Iterator plannableJobIterator = plannableJobs.iterator();
            plannableJobIterator.hasNext();) {
            Job job = (Job) plannableJobIterator.next();
            // Als geplante Zeit wird die geschätzte Zeit verwendet.
            job.setPlannedTime(job.getEstimatedTime());
            plan.addPlannableJob(job);
            processes.add(job.getProcess());
        }

        for (Iterator plannableMilestoneIterator = plannableMilestones.iterator();
            plannableMilestoneIterator.hasNext();) {
            Milestone milestone = (Milestone) plannableMilestoneIterator.next();
            plan.addPlannableMilestone(milestone);
        }

        for (Iterator fixedMilestoneIterator = fixedMilestones.iterator();
            fixedMilestoneIterator.hasNext();) {
            Milestone milestone = (Milestone) fixedMilestoneIterator.next();
            plan.addFixedMilestone(milestone);
        }

        // Prüfen, ob die jobs eines Prozesses mindestens einmal ein start und ein ende
        // besitzen (das Ergebnis wird nicht weiter verwendet)
        for (Iterator processIterator = processes.iterator();
            processIterator.hasNext();) {
            Process process = (Process) processIterator.next();

            boolean hasStart = false;
            boolean hasEnd = false;
            EntityList jobs = process.getJobs();
            for (int jobIndex = 0; (!hasStart || !hasEnd) && jobIndex < jobs.size();
                jobIndex++) {
                Job job = (Job) jobs.get(jobIndex);

                if (job.getBeginDatePlanning() != null) {
                    hasStart = true;
                }

                if (job.getEndDatePlanning() != null) {
                    hasEnd = true;
                }
            }

        }

        // ----- Planen -----
        plan.calculatePlan(
            startPoint,
            forward,
            new MultiCache(),
            log,
            new ComputationCache(),
            usePassiveEmployees);


        // Process dates auslesen:
        // Wir sammeln die Grenzen aus den geplanten jobs, und mischen das mit den
        // fixen Werten der fixen jobs.

        Map processMins = new HashMap();
        Map processMaxs = new HashMap();

        for (Iterator plannableJobIterator = plannableJobs.iterator();
            plannableJobIterator.hasNext();) {
            Job job = (Job) plannableJobIterator.next();

            Process process = job.getProcess();

            Date jobStart = plan.getFirst(job);
            Date jobEnd = plan.getLast(job);
            // Jobs the planner gave no first or last date count as starting and ending at
            // startPoint.
            if (jobStart == null)
                jobStart = startPoint;
            if (jobEnd == null)
                jobEnd = startPoint;

            processMins.put(
                process,
                DateUtils.getMin(jobStart, (Date) processMins.get(process)));
            processMaxs.put(
                process,
                DateUtils.getMax(jobEnd, (Date) processMaxs.get(process)));
        }

        // Fixed jobs contribute their stored dates. Example: a planned job from day 4 to day 6 and
        // a fixed job from day 2 to day 3 in one process give day 2 to day 6.
        for (Iterator fixedJobIterator2 = fixedJobs.iterator();
            fixedJobIterator2.hasNext();) {
            Job job = (Job) fixedJobIterator2.next();
            Process process = job.getProcess();

            Date jobStart = job.getBeginDatePlanning();
            Date jobEnd = job.getEndDatePlanning();

            processMins.put(
                process,
                DateUtils.getMin(jobStart, (Date) processMins.get(process)));
            processMaxs.put(
                process,
                DateUtils.getMax(jobEnd, (Date) processMaxs.get(process)));
        }

        for (Iterator processMinIterator = processMins.keySet().iterator();
            processMinIterator.hasNext();) {
            Process process = (Process) processMinIterator.next();
            process.setBeginDatePlanning((Date) processMins.get(process));
        }

        for (Iterator processMaxIterator = processMaxs.keySet().iterator();
            processMaxIterator.hasNext();) {
            Process process = (Process) processMaxIterator.next();
            process.setEndDatePlanning((Date) processMaxs.get(process));
        }

        // Milestone Dates auslesen:
        // Die gefixten milestones bleiben wie sie sind, die plannable bekommen
        // errechnetes datum
        for (Iterator plannableMilestoneIterator2 = plannableMilestones.iterator();
            plannableMilestoneIterator2.hasNext();) {
            Milestone milestone = (Milestone) plannableMilestoneIterator2.next();

            Date milestoneDate = plan.getMilestoneDate(milestone);
            if (milestoneDate != null) {
                milestone.setDate(milestoneDate);
            }
        }

        // Projekt Dates/zeiten lesen:
        // Die Projektgrenzen leiten wir für jedes Projekt rekursiv aus den geplanten
        // Prozessgrenzen und Meilensteinen ab; ohne solche gelten die Grenzen dieses Projektes.

        flatConfig = new FlatListConfiguration();
        flatConfig.addProjects();
        flatConfig.setIncludeProjects(true);
        List projects = flatten(flatConfig);
        for (Iterator projectIterator = projects.iterator(); projectIterator.hasNext();) {
            Project project = (Project) projectIterator.next();

            Date min = null;
            Date max = null;

            flatConfig = new FlatListConfiguration();
            flatConfig.addProcesses();
            flatConfig.addMilestones();
            flatConfig.setIncludeDeadlines(false);
            flatConfig.addProjects();
            flatConfig.setIncludeProjects(false);
            // Covers the project's whole subtree, so a parent's bounds enclose those of its
            // subprojects.
            List processesAndMilestones = project.flatten(flatConfig);



            for (Iterator processOrMilestoneIterator = processesAndMilestones.iterator();
                processOrMilestoneIterator.hasNext();) {
                Entity entity = (Entity) processOrMilestoneIterator.next();

                // The configuration yields only processes and milestones, so every entity that is
                // not a process is treated as a milestone.
                if (entity.getEntityType() == EntityType.PROCESS) {

                    Process process = (Process) entity;

                    min = DateUtils.getMin(min, process.getBeginDatePlanning());
                    max = DateUtils.getMax(max, process.getEndDatePlanning());

                } else {

                    Milestone milestone = (Milestone) entity;

                    min = DateUtils.getMin(min, milestone.getDate());
                    max = DateUtils.getMax(max, milestone.getDate());

                }
            }

            // Without any dated process or milestone, the project takes the bounds of the project
            // calculate was called on, not its own earlier values.
            if (min != null) {
                project.setProjectBeginDatePlanning(min);
            } else {
                project.setProjectBeginDatePlanning(getProjectBeginDatePlanning());
            }

            if (max != null) {
                project.setProjectEndDatePlanning(max);
            } else {
                project.setProjectEndDatePlanning(getProjectEndDatePlanning());
            }

        }

    }


    /**
     * Earliest first-tracking date over all jobs in the tree. When result is still null, the job's
     * date replaces it even if that date is null. Example: jobs giving day 5, null and day 2
     * result in day 2. Null comes back if no job has tracking.
     */
    public Date findFirstTracking() {
        List allJobs = flatten(allJobsConfiguration);
        Date result = null;
        for (int i=0; i<allJobs.size(); ++i) {
            Job job = (Job) allJobs.get(i);
            Date date = job.findFirstTracking();
            if (result == null ||
                result != null && date != null && date.before(result)) {
                result = date;
            }
        }
        return result;
    }


    /**
     * Latest last-tracking date over all jobs in the tree, by the same rule as findFirstTracking
     * with after instead of before.
     */
    public Date findLastTracking() {
        List allJobs = flatten(allJobsConfiguration);
        Date result = null;
        for (int i=0; i<allJobs.size(); ++i) {
            Job job = (Job) allJobs.get(i);
            Date date = job.findLastTracking();
            if (result == null ||
                result != null && date != null && date.after(result)) {
                result = date;
            }
        }
        return result;
    }


    /**
     * Creates and saves one State for this project and for every subproject below it.
     */
    public void calculateAndAddProjectStates(
        EntityFactory factory,
        TimeTrackingCache timeTrackingCache)
    	throws
    	ApplicationException,
    	DatastoreException {
        calculateStates(this, factory, timeTrackingCache);
    }


    /**
     * Post-order recursion: a project's totals include its own jobs and all subprojects. Its
     * completion percentage is therefore taken over the whole subtree, and the totals are returned
     * to the parent.
     */
    private Result calculateStates(
        Project project,
        EntityFactory factory,
        TimeTrackingCache timeTrackingCache)
    	throws
    	ApplicationException,
    	DatastoreException {
        // Setzt alle Projekte unterhalb des gegebenen Projektes rekursiv den Status, so wie er
        // aufgrund zeit bis zur uhrzeit zu ermitteln ist.
        // Die Gesamtstunden werden von unten nach oben zusammengerechnet, der Status dann
        // prozentual errechnet.
        Result result = new Result(0.0, 0.0);
        // erst alle jobs dieses projektes:
        EntityList jobs = project.getJobs();
        DateTime now = new DateTime();
        // The midnight-adjusted time is the cutoff for both tracked and remaining time, so both
        // sums refer to the same instant.
        now.setMidnight(true);
        for (int jobIndex=0; jobIndex<jobs.size(); ++jobIndex) {
            Job job = (Job) jobs.get(jobIndex);
            double trackedTime = job.findTrackedTime(
                null,
                now.getTime(),
                timeTrackingCache);
            double remainingTime = job.findRemainingTime(
                now.getTime(), timeTrackingCache);
            result.setTrackedTime(result.getTrackedTime() + trackedTime);
            result.setRemainingTime(result.getRemainingTime() + remainingTime);
        }
        // Dann alle teilprojekte und im ergebnis aufaddieren
	    EntityList subProjects = project.getSubprojects();
	    for (int i = 0; i < subProjects.size(); i++) {
	        Project subProject = (Project) subProjects.get(i);
	        // Subproject states are saved before this project's state, because each recursive call
	        // saves its own.
	        result.add(calculateStates(subProject, factory, timeTrackingCache));
	    }
	    double estimatedCompletion = 0.0;
	    double trackedAndRest =
	    	result.getRemainingTime() + result.getTrackedTime();
	    // Guards against division by zero. A subtree with no tracked or remaining time gets 0.0.
	    // Example: 30 tracked and 10 remaining hours give 30 / 40 * 100 = 75.0.
	    if (trackedAndRest > 0.0) {
	    	estimatedCompletion = result.getTrackedTime() / trackedAndRest * 100.0;
	    }
	    // A new State entity is saved at once per project. If a later save throws, states saved
	    // earlier in the walk remain saved.
	    State state = (State) (factory.create(EntityType.STATE));
	    state.setProject(project);
	    state.setState(estimatedCompletion);
	    state.save();
	    return result;
    }


    /**
     * Liste von gebuchter zeit und errechneter restarbeitszeit.
     */
    private class Result {

        /**
         * Hours summed so far, combined across subtrees through add.
         */
        private double trackedTime;

        private double remainingTime;

        private Result(
            double trackedTime,
            double remainingTime) {
            this.trackedTime = trackedTime;
            this.remainingTime = remainingTime;
        }

        /**
         * Adds another subtree's totals into this one. calculateStates uses it to fold subproject
         * results into the parent.
         */
        public void add(Result result) {
            trackedTime += result.getTrackedTime();
            remainingTime += result.getRemainingTime();
        }

        public double getTrackedTime() {
            return trackedTime;
        }

        public void setTrackedTime(double trackedTime) {
            this.trackedTime = trackedTime;
        }

        public double getRemainingTime() {
            return remainingTime;
        }

        public void setRemainingTime(double remainingTime) {
            this.remainingTime = remainingTime;
        }

    }


}
