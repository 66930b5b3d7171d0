/*
 * Provides tree-wide queries and calculations for a project and its subprojects. The SAP lookups
 * climb the parent chain to find an inherited value, while the find and flatten methods walk down
 * through subprojects and gather processes, jobs, milestones, deadlines and budgets. calculate
 * flattens the tree, splits jobs and milestones into fixed and plannable sets, runs a
 * ProjectPlannerImpl over them and writes the resulting timepoints back onto processes, milestones
 * and projects. calculateAndAddProjectStates recursively sums tracked and remaining job time and
 * saves one State per project holding the percentage done.
 */
package de.norvovex.pmkernel.model;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.log.Log;
import com.infodesire.v20.util.ComparableUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.collections.StrictHashMap;
import com.infodesire.v20.util.collections.StrictHashSet;
import com.infodesire.v20.util.collections.StrictMap;
import com.infodesire.v20.util.collections.StrictSet;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Budget;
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
import de.norvovex.pmkernel.util.EntityUtils;

import java.util.ArrayList;
import java.util.Collections;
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
 * Abstract base whose methods cast this and each subproject to Project or ProjectModel, so every
 * concrete subclass and every subproject returned by getSubprojects must be both, or a
 * ClassCastException follows.
 */
public abstract class ProjectModel extends ProjectData implements Container{
   
    /**
     * Shared, static flatten setup for the tracking searches: it registers jobs and projects in
     * the order but leaves project entities out, so flattening descends into subprojects while
     * returning only their jobs.
     */
    private static FlatListConfiguration allJobsConfiguration = new FlatListConfiguration(); 
    
    static {
        allJobsConfiguration.addJobs();
        allJobsConfiguration.addProjects();
        allJobsConfiguration.setIncludeProjects( false );
    }
    
    /**
     * Intentionally empty callback; adding an entity to a list changes nothing in this model.
     */
    @Override
    public void notifyAdd(EntityList entityList, int index, Entity entity) {
    }

    /**
     * Intentionally empty callback, matching notifyAdd.
     */
    @Override
    public void notifyRemove(EntityList entityList, int index, Entity entity) {
    }
    
    /**
     * Walks from this project up through getParentProject until a non-null commission type turns
     * up. For example, if this project and its parent have none but the grandparent has one, the
     * grandparent's value is returned; if the root is reached without a value, the pointer becomes
     * null and null is returned. The five methods that follow use the same walk for other fields.
     */
    public String findSapCommissionType() {
        Project pointer = (Project) this;
        String value = pointer.getSapCommissionType();
        while( pointer != null && value == null ) {
            pointer = pointer.getParentProject();
            if( pointer != null ) {
                value = pointer.getSapCommissionType();
            }
        } 
        return value;
    }
    
    /**
     * Returns the nearest cost center set on this project or an ancestor, or null if none is set
     * along the chain.
     */
    public CostCenter findSapCostCenter0010() {
        Project pointer = (Project) this;
        CostCenter value = pointer.getSapCostCenter0010();
        while( pointer != null && value == null ) {
            pointer = pointer.getParentProject();
            if( pointer != null ) {
                value = pointer.getSapCostCenter0010();
            }
        } 
        return value;
    }
    
    /**
     * Same upward inheritance as findSapCostCenter0010, for the second cost center field.
     */
    public CostCenter findSapCostCenter0050() {
        Project pointer = (Project) this;
        CostCenter value = pointer.getSapCostCenter0050();
        while( pointer != null && value == null ) {
            pointer = pointer.getParentProject();
            if( pointer != null ) {
                value = pointer.getSapCostCenter0050();
            }
        } 
        return value;
    }
    
    /**
     * Returns the nearest order number set on this project or an ancestor, or null when none is
     * set.
     */
    public String findSapOrderNo0010() {
        Project pointer = (Project) this;
        String value = pointer.getSapOrderNo0010();
        while( pointer != null && value == null ) {
            pointer = pointer.getParentProject();
            if( pointer != null ) {
                value = pointer.getSapOrderNo0010();
            }
        } 
        return value;
    }
    
    /**
     * Same upward inheritance as findSapOrderNo0010, for the second order number field.
     */
    public String findSapOrderNo0050() {
        Project pointer = (Project) this;
        String value = pointer.getSapOrderNo0050();
        while( pointer != null && value == null ) {
            pointer = pointer.getParentProject();
            if( pointer != null ) {
                value = pointer.getSapOrderNo0050();
            }
        } 
        return value;
    }
    
    /**
     * Returns the nearest company value set on this project or an ancestor, or null when none is
     * set.
     */
    public String findSapCompany() {
        Project pointer = (Project) this;
        String value = pointer.getSapCompany();
        while( pointer != null && value == null ) {
            pointer = pointer.getParentProject();
            if( pointer != null ) {
                value = pointer.getSapCompany();
            }
        } 
        return value;
    }
    
    /**
     * Collects the distinct processes of this project's direct jobs only, without subprojects, in
     * order of first appearance; two jobs sharing a process add it once.
     */
    public EntityList<Process> findProcesses() {
        EntityList<Process> result = new EntityListImpl<Process>();
        Iterator<Job> jobs = getJobs().iterator();
        while( jobs.hasNext() ) {
            Job job  = jobs.next();
            Process process = job.getProcess();
            // The duplicate test compares entity addresses, not object identity, so two objects
            // standing for the same stored process count as one.
            if( EntityUtils.find(result,new EntityAddress(process))== -1 ) {
                result.add(process);
            }
        }
        return result;
    }

    /**
     * Entry point that allocates the result list and fills it depth-first through the recursive
     * overload below.
     */
    public EntityList<Process> findAllProcesses() {
        EntityList<Process> result = new EntityListImpl<Process>();
        findAllProcesses(result);
        return result;
    }
    
    /**
     * Appends this project's distinct processes and then recurses into each subproject.
     * Deduplication applies within one project only, so a process whose jobs lie in two projects
     * of the tree appears once per project.
     */
    public void findAllProcesses( EntityList<Process> result ) {
        EntityList<Process> currentResult = findProcesses();
        result.addAll(currentResult);
        Iterator<Project> subs = getSubprojects().iterator();
        while( subs.hasNext() ) {
            ProjectModel subProject = (ProjectModel) subs.next();
            subProject.findAllProcesses(result);
        }
    }

    /**
     * Returns every milestone of this project and all subprojects, gathered depth-first with this
     * project's milestones first.
     */
    public EntityList<Milestone> findAllMilestones() {
        EntityList<Milestone> result = new EntityListImpl<Milestone>();
        findAllMilestones(result);
        return result;
    }
    
    /**
     * Appends this project's milestones and then those of each subproject in turn, so the caller's
     * list grows in pre-order.
     */
    public void findAllMilestones( EntityList<Milestone> result ) {
        EntityList<Milestone> currentResult = getMilestones();
        result.addAll(currentResult);
        Iterator<Project> subs = getSubprojects().iterator();
        while( subs.hasNext() ) {
            ProjectModel subProject = (ProjectModel) subs.next();
            subProject.findAllMilestones(result);
        }
    }
    
    /**
     * Returns every job in the subtree, gathered depth-first with this project's jobs ahead of
     * those of its subprojects.
     */
    public EntityList<Job> findAllJobs() {
        EntityList<Job> result = new EntityListImpl<Job>();
        findAllJobs(result);
        return result;
    }
    
    /**
     * Appends this project's jobs to the shared result before recursing, so a parent's jobs always
     * come before its children's.
     */
    public void findAllJobs( EntityList<Job> result ) {
        EntityList<Job> currentResult = getJobs();
        result.addAll(currentResult);
        Iterator<Project> subs = getSubprojects().iterator();
        while( subs.hasNext() ) {
            ProjectModel subProject = (ProjectModel) subs.next();
            subProject.findAllJobs(result);
        }
    }
    
    /**
     * Returns every budget in the subtree, gathered depth-first with this project's budgets first.
     */
    public EntityList<Budget> findAllBudgets() {
        EntityList<Budget> result = new EntityListImpl<Budget>();
        findAllBudgets(result);
        return result;
    }
    
    /**
     * Appends this project's budgets, then recurses into each subproject with the same list.
     */
    public void findAllBudgets( EntityList<Budget> result ) {
        EntityList<Budget> currentResult = getBudgets();
        result.addAll(currentResult);
        Iterator<Project> subs = getSubprojects().iterator();
        while( subs.hasNext() ) {
            ProjectModel subProject = (ProjectModel) subs.next();
            subProject.findAllBudgets(result);
        }
    }

    /**
     * Builds a flat list of the subtree according to the configuration. This project itself heads
     * the list only when both root and project inclusion are switched on; everything below it
     * comes from flattenImpl.
     */
    public List<Entity> flatten( FlatListConfiguration configuration ) {
        List<Entity> result = new ArrayList<Entity>();
        
        if( configuration.getIncludeRoot() && configuration.getIncludeProjects() ) {
            result.add(this);
        }
        
        flattenImpl(configuration,result);
        return result;
    }
    
    /**
     * Appends this project's children to result in the configured type order and recurses into
     * subprojects, which are listed either before or after this project's own entities depending
     * on getShowProjectAbove.
     */
    public void flattenImpl( FlatListConfiguration configuration, List<Entity> result ) {
        
        List<EntityType> order = configuration.getOrder();
        
        // With depth sorting on, this project's own entities are first gathered into a fresh local
        // list and only later appended to totalResult in sorted order. Subprojects are always
        // written straight to totalResult, so they are never mixed into that sort.
        List<Entity> totalResult = result;
        if( configuration.getSortDepth() ) {
            result = new ArrayList<Entity>();
        }
        
        // Subprojects come first here when shown above. Each subproject is listed and then fully
        // expanded before the next one, giving a pre-order walk.
        if( order.contains( EntityType.PROJECT ) && configuration.getShowProjectAbove() ) {
            List<Project> subs = getSubprojects();
            
            Comparator<Entity> projectComparator = configuration.getProjectComparator();
            if( projectComparator != null ) {
                // Sorting happens on a copy so the project's own subproject list keeps its stored
                // order.
                subs = new ArrayList<Project>(subs);
                Collections.sort(subs,projectComparator);
            }
            
            Iterator<Project> subIterator = subs.iterator();
            while( subIterator.hasNext() ) {
                Project sub = subIterator.next();

                if( configuration.getIncludeProjects() ) {
                    totalResult.add(sub);
                }
                ProjectModel subModel = (ProjectModel) sub;
                subModel.flattenImpl(configuration,totalResult);
            }
        }
        
        Iterator<EntityType> entityTypes = order.iterator();
        while( entityTypes.hasNext() ) {
            EntityType type = entityTypes.next();
            if( type == EntityType.PROCESS ) {
                // Processes are the distinct processes of this project's own jobs; those used only
                // in subprojects are listed under those subprojects.
                List<Process> subs = findProcesses();
                
                Comparator<Entity> processComparator = configuration.getProcessComparator();
                if( processComparator != null ) {
                    subs = new ArrayList<Process>(subs);
                    Collections.sort(subs,processComparator);
                }
                
                Iterator<Process> subIterator = subs.iterator();
                while( subIterator.hasNext() ) {
                    Process sub = subIterator.next();
                    result.add(sub);
                }
            } else if( type == EntityType.JOB ) {
                // group jobs by process, keeping their current order within a process
                SortedMap<Comparable,Job> jobsInProcessOrder = new TreeMap<Comparable, Job>();
                
                // The job comparator, if any, sets the sequence fed into the map below, and
                // therefore the order of jobs inside each process group.
                List<Job> subs = getJobs();
                
                Comparator<Entity> jobComparator = configuration.getJobComparator();
                if( jobComparator != null ) {
                    subs = new ArrayList<Job>(subs);
                    Collections.sort(subs,jobComparator);
                }

                Iterator<Job> subIterator = subs.iterator();
                while( subIterator.hasNext() ) {
                    Job sub = subIterator.next();
                    // The key sorts first by process number, then process id, then insertion
                    // count. For example, jobs A (process 2), B (process 1) and C (process 2) get
                    // counts 0, 1 and 2 and come out as B, A, C. The count keeps every key unique,
                    // so no job overwrites another in the map.
                    Comparable key = new SimpleCompoundComparable( 
                            sub.getProcessNumber(),
                            sub.getProcessId(),
                            new Integer(jobsInProcessOrder.size()) );
                    jobsInProcessOrder.put(key, sub);
                }
                
                result.addAll(jobsInProcessOrder.values());
            } else if( type == EntityType.MILESTONE ) {
                // Milestones are sorted on a copy, and each one is followed directly by its own
                // deadlines when deadlines are included.
                List<Milestone> subs = getMilestones();
 
                Comparator<Entity> milestoneComparator = configuration.getMilestoneComparator();
                if( milestoneComparator != null ) {
                    subs = new ArrayList<Milestone>(subs);
                    Collections.sort(subs,milestoneComparator);
                }

                Iterator<Milestone> subIterator = subs.iterator();
                while( subIterator.hasNext() ) {
                    Milestone sub = subIterator.next();
                    result.add(sub);
                    if( configuration.getIncludeDeadlines() ) {
                        List<Deadline> deadlines = sub.getDeadlines();

                        // The deadline comparator sorts only within one milestone's deadlines;
                        // deadlines never move across milestones.
                        Comparator<Entity> deadlineComparator = configuration.getDeadlineCompator();
                        if( deadlineComparator != null ) {
                            deadlines = new ArrayList<Deadline>(deadlines);
                            Collections.sort(deadlines,deadlineComparator);
                        }

                        Iterator<Deadline> deadlineIterator = deadlines.iterator();
                        while( deadlineIterator.hasNext() ) {
                            result.add(deadlineIterator.next() );
                        }

                    }
                }
            }
        }

        
        // Orders this project's own entities by gantt depth, then by date, then by their position
        // in the unsorted list. The position term makes keys unique and keeps the earlier order
        // for ties. For example, two jobs of the same depth, both dated 3 May, stay in the order
        // they were gathered.
        if( configuration.getSortDepth() ) {
            SortedMap<Comparable,Entity> sorted = new TreeMap<Comparable, Entity>();
            
            // Shared by every getGanttDepth call in this pass so depths already worked out are
            // reused rather than recomputed.
            Map depthCache = new HashMap();
            for( int i = 0 ; i < result.size(); i++ ) {
                Entity entity = result.get(i);
                int ganttDepth = 0;          

                Date date = null;
                try {
                    if( entity.getEntityType() == EntityType.PROCESS ) {
                        ganttDepth = ((Process)entity).getGanttDepth(depthCache,null);
                        date = ((Process)entity).getBeginDatePlanning();
                    }
                    else if( entity.getEntityType() == EntityType.JOB ) {
                        // Jobs and deadlines take the depth of their process or milestone, so they
                        // sort alongside their parent entity's level.
                        ganttDepth = ((Job)entity).getProcess().getGanttDepth(depthCache,null);
                        date = ((Job)entity).getBeginDatePlanning();
                    }
                    else if( entity.getEntityType() == EntityType.MILESTONE ) {
                        ganttDepth = ((Milestone)entity).getGanttDepth(depthCache,null);
                        date = ((Milestone)entity).getDate();
                    }
                    else if( entity.getEntityType() == EntityType.DEADLINE ) {
                        ganttDepth = ((Deadline)entity).getMilestone().getGanttDepth(depthCache,null);
                        date = ((Deadline)entity).getMilestoneDate();
                    }
                } catch( CircleException ex ) {
                    //ignore
                }
                
                // Undated entities, including those hit by a circle, are placed at the current
                // time within their depth.
                if( date == null ) {
                    date = new Date();
                }
                
                
                Comparable key = new SimpleCompoundComparable(
                        new Integer(ganttDepth),
                        date,
                        new Integer(i));
                
                sorted.put(key, entity);
            }
            
            totalResult.addAll( sorted.values() );
        }

        // Subprojects come after this project's own entities when not shown above. The walk
        // matches the earlier branch except for its position in the output.
        if( order.contains( EntityType.PROJECT ) && !configuration.getShowProjectAbove() ) {
            List<Project> subs = getSubprojects();
            
            Comparator<Entity> projectComparator = configuration.getProjectComparator();
            if( projectComparator != null ) {
                subs = new ArrayList<Project>(subs);
                Collections.sort(subs,projectComparator);
            }
            
            Iterator<Project> subIterator = subs.iterator();
            while( subIterator.hasNext() ) {
                Project sub = subIterator.next();

                if( configuration.getIncludeProjects() ) {
                    totalResult.add(sub);
                }
                ProjectModel subModel = (ProjectModel) sub;
                subModel.flattenImpl(configuration,totalResult);
            }
        }

    }

    /**
     * Plans all jobs and milestones in this subtree and writes the results back. It collects and
     * splits the entities, optionally pins other jobs of the same employees, runs the planner from
     * startPoint, and then derives process, milestone and project timepoints from its output. Each
     * of these stages depends on the one before it.
     */
    public void calculate( Date startPoint, ProjectPlanningStrategy strategy, boolean forward, Log log, boolean usePassiveEmployees, double workingDayHours ) {
        
        // First hand over all jobs and milestones below this project
        
        StrictSet<Employee> employees = (StrictSet) new StrictHashSet();
        
        StrictSet<Job> plannableJobs = (StrictSet) new StrictHashSet();
        StrictSet<Milestone> plannableMilestones = (StrictSet) new StrictHashSet();
        
        StrictSet<Milestone> fixedMilestones = (StrictSet) new StrictHashSet();
        StrictSet<Job> fixedJobs = (StrictSet) new StrictHashSet();
        
        // Flattening with jobs, milestones and projects in the order but projects excluded returns
        // every job and milestone of the whole subtree without the projects themselves.
        FlatListConfiguration flatConfig = new FlatListConfiguration();
        flatConfig.addJobs();
        flatConfig.addMilestones();
        flatConfig.setIncludeDeadlines(false);
        flatConfig.addProjects();
        flatConfig.setIncludeProjects(false);
        
        
        List<Entity> all = flatten(flatConfig);
        Iterator<Entity> iterator = all.iterator();
        while( iterator.hasNext() ) {
            Entity entity = iterator.next();
            if( entity.getEntityType() == EntityType.JOB ) {
                Job job = (Job) entity;
                if( job.getFixed() ) {
                    fixedJobs.add(job);
                } else {
                    plannableJobs.add(job);
                }
                // Gathers each employee who owns a job in the subtree, for the optional
                // restriction step below.
                employees.add( job.getEmployee() );
            }
            else if( entity.getEntityType() == EntityType.MILESTONE ) {
                Milestone milestone = (Milestone) entity;
                if( milestone.getFixed() ) {
                    fixedMilestones.add(milestone);
                } else {
                    plannableMilestones.add(milestone);
                }
            }
        }

        // With employee restrictions on, every other job of those employees that is not plannable
        // here is given to the planner as fixed, so the employees' existing workload is respected.
        // This can bring in jobs from outside this subtree.
        if( strategy.getApplyEmployeeRestrictions() ) {

            Iterator<Employee> employeesIterator = employees.iterator();
            while( employeesIterator.hasNext() ) {
                Employee employee = employeesIterator.next();
                
                Set<Job> jobs = employee.getJobs();
                Iterator<Job> jobIterator = jobs.iterator();
                while( jobIterator.hasNext() ) {
                    Job job = jobIterator.next();
                    if( !plannableJobs.contains(job) ) {
                        fixedJobs.add(job);
                    }
                }
            }
        }
        
        ProjectPlanner plan = new ProjectPlannerImpl(workingDayHours);
        plan.setStrategy( strategy );
        
        Set<Process> processes = new HashSet<Process>();
        
        Iterator<Job> fixedJobIterator = fixedJobs.iterator();
        while( fixedJobIterator.hasNext() ) {
            Job job = fixedJobIterator.next();
            plan.addFixedJob(job);
            
            Process process = job.getProcess();
            // A fixed job widens its process's planning range: the process begins no later than
            // the job's begin date and ends no earlier than its end date.
            process.setBeginDatePlanning( DateUtils.getMin( job.getBeginDatePlanning(), process.getBeginDatePlanning() ) );
            process.setEndDatePlanning( DateUtils.getMax( job.getEndDatePlanning(), process.getEndDatePlanning() ) );
            processes.add( process );
        }
        
        Iterator<Job> plannableJobIterator = plannableJobs.iterator();
        while( plannableJobIterator.hasNext() ) {
            Job job = plannableJobIterator.next();
            // Each plannable job starts from its estimated time as its planned time before the
            // planner schedules it.
            job.setPlannedTime( job.getEstimatedTime() );
            plan.addPlannableJob(job);
            processes.add( job.getProcess() );
        }
        
        Iterator<Milestone> plannableMilestoneIterator = plannableMilestones.iterator();
        while( plannableMilestoneIterator.hasNext() ) {
            Milestone milestone = plannableMilestoneIterator.next();
            plan.addPlannableMilestone(milestone);
        }

        Iterator<Milestone> fixedMilestoneIterator = fixedMilestones.iterator();
        while( fixedMilestoneIterator.hasNext() ) {
            Milestone milestone = fixedMilestoneIterator.next();
            plan.addFixedMilestone(milestone);
        }
        
        Iterator<Process> processIterator = processes.iterator();
        while( processIterator.hasNext() ) {
            Process process = processIterator.next();
            boolean hasStart = false;
            boolean hasEnd = false;
            EntityList jobs = process.getJobs();
            for( int i = 0 ; (!hasStart || !hasEnd) && i < jobs.size() ; i++ ) {
                Job job = (Job) jobs.getEntity(i);
                if( job.getBeginDatePlanning() != null ) {
                    hasStart = true;
                }
                if( job.getEndDatePlanning() != null ) {
                    hasEnd = true;
                }
            }
        }
        
        
        // Runs the actual scheduling with a fresh MultiCache and the application-wide computation
        // cache. Planner results are read back only after this call returns.
        plan.calculatePlan( startPoint, forward, new MultiCache(), log, ComputationCache.getInstance( EntityUtils.getApplication(this) ), usePassiveEmployees );
        
        StrictMap<Process,PersonDayTime> processMins = (StrictMap) new StrictHashMap();
        StrictMap<Process,PersonDayTime> processMaxs = (StrictMap) new StrictHashMap();
        
        plannableJobIterator = plannableJobs.iterator();
        while( plannableJobIterator.hasNext() ) {
            Job job = plannableJobIterator.next();
            Process process = job.getProcess();
            
            PersonDayTime jobStart = plan.getFirst( job ); 
            PersonDayTime jobEnd = plan.getLast(job);
            
            // A plannable job the planner produced no bounds for is pinned to startPoint with a
            // zero offset, so its process still gets a span.
            if( jobStart == null ) {
                jobStart = new PersonDayTime( startPoint, 0.0 );
            }
            if( jobEnd == null ) {
                jobEnd = new PersonDayTime( startPoint, 0.0 );
            }
            
            // The process minimum combines the job start and the minimum from earlier jobs, so a
            // process spans all its jobs as now planned.
            processMins.put( process, ComparableUtils.getMin( jobStart, (Comparable) processMins.get(process) ));
            // The maximum is built the same way as the minimum. For example, jobs of one process
            // planned from the 3rd to the 5th and from the 4th to the 8th give the process a span
            // from the 3rd to the 8th.
            processMaxs.put( process, ComparableUtils.getMax( jobEnd, (Comparable) processMaxs.get(process) ));
        }
        
        fixedJobIterator = fixedJobs.iterator();
        while( fixedJobIterator.hasNext() ) {
            Job job = fixedJobIterator.next();
            Process process = job.getProcess();
            
            // Fixed jobs enter the process span with their stored timepoints rather than planner
            // output, so a process mixing both kinds spans all of them.
            PersonDayTime jobStart = job.getStartTimepoint();
            PersonDayTime jobEnd = job.getEndTimepoint();
            
            processMins.put( process, ComparableUtils.getMin( jobStart, (Comparable) processMins.get(process) ));
            processMaxs.put( process, ComparableUtils.getMax( jobEnd, (Comparable) processMaxs.get(process) ));

        }
        
        // Writes the derived start onto every process that had at least one job in either set.
        Iterator<Process> fromMins = processMins.keySet().iterator();
        while( fromMins.hasNext() ) {
            Process process = fromMins.next();
            process.setStartTimepoint( processMins.get(process) );
        }
        
        Iterator<Process> fromMaxs = processMaxs.keySet().iterator();
        while( fromMaxs.hasNext() ) {
            Process process = fromMaxs.next();
            process.setEndTimepoint( processMaxs.get(process) );
        }
        
        // A milestone the planner gave no date to keeps its previous timepoint.
        plannableMilestoneIterator = plannableMilestones.iterator();
        while( plannableMilestoneIterator.hasNext() ) {
            Milestone milestone = plannableMilestoneIterator.next();
            
            PersonDayTime milestoneDate = plan.getMilestoneDate( milestone );
            if( milestoneDate != null ) {
                milestone.setTimepoint( milestoneDate );
            }
        }

        
        // This second flatten lists this project and its subprojects only, so each of them has its
        // span recomputed.
        flatConfig = new FlatListConfiguration();
        flatConfig.addProjects();
        flatConfig.setIncludeProjects(true);
        
        all = flatten(flatConfig);
        iterator = all.iterator();
        while( iterator.hasNext() ) {
            Project project = (Project) iterator.next();
            
            PersonDayTime min = null;
            PersonDayTime max = null;
            
            // For each project, flattening processes and milestones across its whole subtree means
            // a parent's span covers all of its descendants.
            flatConfig = new FlatListConfiguration();
            flatConfig.addProcesses();
            flatConfig.addMilestones();
            flatConfig.setIncludeDeadlines(false);
            flatConfig.addProjects();
            flatConfig.setIncludeProjects(false);
            
            List<Entity> entities = project.flatten(flatConfig);
            Iterator<Entity> entityIterator = entities.iterator();
            while( entityIterator.hasNext() ) {
                Entity entity = entityIterator.next();
                
                if( entity.getEntityType() == EntityType.PROCESS ) {
                    Process process = (Process) entity;
                    // The min and max start out null and are narrowed by each process's start and
                    // end and each milestone's timepoint.
                    min = (PersonDayTime) ComparableUtils.getMin(min, process.getStartTimepoint() );
                    max = (PersonDayTime) ComparableUtils.getMax(max, process.getEndTimepoint() );
                } else {
                    Milestone milestone = (Milestone) entity;
                    min = (PersonDayTime) ComparableUtils.getMin(min, milestone.getTimepoint() );
                    max = (PersonDayTime) ComparableUtils.getMax(max, milestone.getTimepoint() );
                }
            }
            
            // A project with no dated processes or milestones keeps its existing start and end.
            if( min != null ) {
                project.setStartTimepoint( min );
            }
            if( max != null ) {
                project.setEndTimepoint( max );
            }
        }
    }
    
    /**
     * Scans every job in the subtree and returns the earliest tracking date. A job reporting null
     * never displaces a date already found, and the result is null when no job has any tracking.
     */
    public Date findFirstTracking() {
        Date result = null;
        
        List<Entity> jobs = flatten(allJobsConfiguration);
        Iterator<Entity> iterator = jobs.iterator();
        while( iterator.hasNext() ) {
            Job currentJob = (Job) iterator.next();
            Date date = currentJob.findFirstTracking();
            if( result == null || ( date != null && date.before(result) ) ) {
                result = date;
            }
        }
        
        return result;
    }
    
    /**
     * Mirror of findFirstTracking that keeps the latest date instead.
     */
    public Date findLastTracking() {
        Date result = null;
        
        List<Entity> jobs = flatten(allJobsConfiguration);
        Iterator<Entity> iterator = jobs.iterator();
        while( iterator.hasNext() ) {
            Job currentJob = (Job) iterator.next();
            Date date = currentJob.findLastTracking();
            if( result == null || ( date != null && date.after(result) ) ) {
                result = date;
            }
        }
        
        return result;
    }
    
    /**
     * Starts the recursive state calculation at this project. It stores one State for this project
     * and one for each subproject, and discards the totals that the recursion returns.
     */
    public void calculateAndAddProjectStates(EntityFactory factory,TimeTrackingCache timeTrackingCache) throws ApplicationException, DatastoreException {
        calculateStates( (Project) this, factory, timeTrackingCache);
    }
    
    /**
     * Sums tracked and remaining time for the project's own jobs, adds the totals returned by each
     * subproject, and saves a State holding the share of tracked time. The totals are returned so
     * that each parent covers its whole subtree.
     */
    private Result calculateStates(Project project, EntityFactory factory, TimeTrackingCache timeTrackingCache) 
            throws ApplicationException, DatastoreException {
        Result result = new Result(0,0);
        
        // Setting the time to midnight makes tracked and remaining time both measured at the start
        // of the current day.
        DateTime now = new DateTime();
        now.setMidnight(true);
        
        List<Job> jobs = project.getJobs();
        Iterator<Job> jobIterator = jobs.iterator();
        while( jobIterator.hasNext() ) {
            Job job = jobIterator.next();
            
            double trackedTime = job.findTrackedTime(null, now.getTime(),timeTrackingCache);
            double remainingTime = job.findRemainingTime(now.getTime(),timeTrackingCache);
            
            result.setTrackedTime(result.getTrackedTime()+trackedTime);
            result.setRemainingTime(result.getRemainingTime()+remainingTime);
        }
        
        Iterator<Project> subIterator = project.getSubprojects().iterator();
        while( subIterator.hasNext() ) {
            Project subProject = subIterator.next();
                        
            // Subprojects are processed first, so their States are saved before the parent's and
            // their totals are already folded in when the parent computes its percentage.
            result.add( calculateStates(subProject, factory, timeTrackingCache) );
        }
        
        double estimatedCompletion = 0;
        double full = result.getRemainingTime() + result.getTrackedTime();
        // With no tracked or remaining time the completion stays 0, avoiding a division by zero.
        // For example, 30 tracked hours and 10 remaining give 30 / 40 * 100 = 75.
        if( full > 0 ) {
            estimatedCompletion = ( result.getTrackedTime() / full ) * 100;
        }
        
        // A new State is created and saved on every call, one per project visited.
        State state = (State) factory.create( EntityType.STATE );
        state.setProject( project );
        state.setState(estimatedCompletion);
        state.save();
        
        return result;
    }


    /**
     * Mutable accumulator for tracked and remaining hours, passed back up the project recursion.
     */
    private class Result {
        private double trackedTime;
        private double remainingTime;
        private Result( double trackedTime, double remainingTime ) {
            this.trackedTime = trackedTime;
            this.remainingTime = remainingTime;
        }
        /**
         * Folds a subproject's totals into this one, field by field.
         */
        public void add( Result result ) {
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
