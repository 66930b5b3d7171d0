/*
 * Builds a new Job document for an employee and opens it in a transient view, and offers small
 * helpers for time-tracking settings. createJob sets field values and which fields are visible or
 * editable from the TimeTracker settings, picks a default occupation, and fills the shared project
 * and occupation choice lists or registers a named project query. It calls getTopProject to prefix
 * sub-project captions with the name of their top project. The parse helpers turn option strings
 * into UseAssessableTimeOptions or AssessableTimeMode values and yield null for unknown names.
 * getCustomerPlausiCheck creates the configured check class by reflection and yields null when
 * none is set or loading fails.
 */
package de.norvovex.tracking_2.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.template.TemplateContainer;
import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.CustomerPlausiCheck;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.UseAssessableTimeOptions;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class TTUtils
{

    /**
     * Shared by the parse helpers and getCustomerPlausiCheck, which log their failures at fatal
     * level.
     */
    private static final Logger logger = Logger.getLogger("bsm");


    /**
     * Functionality
     * - Sets some properties
     * - assign Occupation to job
     * - show job document
     */
    public static void createJob(Application application, TimeTracker config, Document employee) throws ApplicationException
    {
        // Used only to supply the default occupation when CreateJob_DefaultOccupation is set.
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
        // Both collections hold Value elements, which the loops below cast. They feed the same
        // Active filter in three places: the restricted project list, the unrestricted project
        // list and the named query.
        final Collection closedStates = projectWorkflowConfig.getClosedStates();
        final Collection activeStates = projectWorkflowConfig.getActiveStates();

        // New Job
        Document job = application.createDocument("Job");

        // BeginDatePlanning starts at the current date and time.
        job.setValue("BeginDatePlanning", new DateTime());
        job.setValue("Employee", new DocumentLink(employee));
        // The employee is fixed from the caller and locked, so the user cannot reassign the job.
        job.setProperty(job.getIndex("Employee"), "Enabled", new Value(false));
        // Project starts with the byte value 8, the same value the queries below compare
        // ParentProject against.
        job.setValue("Project", new Value((byte) 8));
        // set onconfirm action
        job.setProperty(job.getIndex("Project"), "OnConfirm",
                        new Value("actionEvent:OnConfirm_Project"));
        // Copy, paste and goto actions on the Project field are hidden together.
        job.setProperty(job.getIndex("Project"), "ShowCopy", new Value(false));
        job.setProperty(job.getIndex("Project"), "ShowPaste", new Value(false));
        job.setProperty(job.getIndex("Project"), "ShowGoto", new Value(false));

        // set priority according to call
        if (config.getCreateJob_JobPriority0())
        {
            // Priority:0 when CreateJob_JobPriority0 is set, otherwise Priority:3.
            job.setValue("Priority", "Priority:0");
        }
        else
        {
            job.setValue("Priority", "Priority:3");
        }

        // CreateJob_ShowAllFields is checked three times. When it is false, Priority,
        // EstimatedTime and the block of fields further down are hidden or locked.
        if (!config.getCreateJob_ShowAllFields())
        {
            job.setProperty(job.getIndex("Priority"), "Visible", new Value(false));
        }

        // Estimated time 0
        job.setValue("EstimatedTime", 0.0d);

        if (!config.getCreateJob_ShowAllFields())
        {
            job.setProperty(job.getIndex("EstimatedTime"), "Visible", new Value(false));
        }

        // BilledTime and Closed are hidden whatever the configuration says.
        job.setProperty(job.getIndex("BilledTime"), "Visible", new Value(false));
        job.setProperty(job.getIndex("Closed"), "Visible", new Value(false));

        if (!config.getCreateJob_ShowAllFields())
        {
            job.setProperty(job.getIndex("Free"), "Visible", new Value(false));
            job.setProperty(job.getIndex("Link"), "Visible", new Value(false));
            job.setProperty(job.getIndex("Note"), "Visible", new Value(false));
            job.setProperty(job.getIndex("Description"), "Enabled", new Value(false));
            job.setProperty(job.getIndex("Job"), "Enabled", new Value(false));
            job.setProperty(job.getIndex("ActualTime"), "Visible", new Value(false));
            job.setProperty(job.getIndex("State"), "Visible", new Value(false));
            // This field is touched only when the document has it.
            if (job.hasValue("AutomatedReleaseForTimeTracker"))
                job.setProperty(job.getIndex("AutomatedReleaseForTimeTracker"), "Visible", new Value(false));
        }

        if (config.getCreateJob_HideOccupation())
        {
            job.setProperty(job.getIndex("Occupation"), "Visible", new Value(false));
        }

        // Set default occupation/skill if requested
        if (config.getCreateJob_DefaultOccupation())
        {
            // The default occupation overrides any occupation the query branch would pick.
            DocumentLink defaultOccupation = projectile.getDefaultOccupation();
            job.setValue("Occupation", defaultOccupation);
        }
        else
        {
            // Otherwise the first active occupation is used. The query skips access control and
            // sets no sorting, so the first result depends on the order the datastore returns.
            Query q = new Query();
            q.setDocumentType("Occupation");
            q.add(Query.exp("ActiveOccupation", "=", new Value(true)));
            q.setAccessControl(false);

            CollectionDocument occupations = application.performQuery(q);
            // With no active occupation the job keeps an empty Occupation. If that field is also
            // hidden, the method returns here and the job is never shown, since the user could not
            // fill it.
            if (occupations.getDocumentCount() != 0)
            {
                job.setValue("Occupation", occupations.getDocumentLink(0));
            }
            else if (config.getCreateJob_HideOccupation())
                return;
        }

        // A property on the job as a whole, not on one field.
        job.setProperty("TimeTrackerJobCreation", new Value(true));

        // Set projects
        if (job.getProperty(job.getIndex("Project"), "Hierarchy2") == null)
        {
            // Reached only when the Project field has no Hierarchy2 property. Both branches then
            // feed the Project picker from the TimeTrackerNewJobProjects collection. With
            // Hierarchy2 set, the else branch below points the field at a named query instead.
            if (config.getCreateJob_ProjectRestriction())
            {
                // Project restriction
                job.setProperty("Project", "Collection", new Value("TimeTrackerNewJobProjects"));
                // The field's Query is removed so that the collection alone supplies the choices.
                job.removeProperty(job.getIndex("Project"), "Query");

                Query q = new Query();

                q.setSpecialProperty("SQL_FieldRequired_1", new Value("Description"));
                q.setDocumentType("Project");
                q.setAccessControl(false);
                // The restriction keeps only projects whose ProjectTeam contains this employee.
                q.add(Query.exp("ProjectTeam", "contains", new Value(new DocumentLink(employee))));

                // When not limited to active projects, one Active != state expression is added per
                // closed state. These are combined with the flag true, while the active-state list
                // uses false.
                if (!config.getCreateJob_OnlyActiveProjects())
                {
                    // The array is sized from the collection and filled in iteration order through
                    // expIndex. For example, two closed states give two expressions, and an empty
                    // collection gives an empty array.
                    QueryExpression[] closedExp = new QueryExpression[closedStates.size()];
                    int expIndex = 0;
                    for (Iterator iterator = closedStates.iterator(); iterator.hasNext();)
                    {
                        Value value = (Value) iterator.next();
                        closedExp[expIndex] = new QueryExpression(Query.exp("Active", "!=", value));
                        expIndex++;
                    }
                    q.add(new QueryExpression(true, closedExp));
                }
                else
                {
                    final QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
                    int expIndex = 0;
                    for (Iterator iterator = activeStates.iterator(); iterator.hasNext();)
                    {
                        Value value = (Value) iterator.next();
                        activeExp[expIndex] = new QueryExpression(Query.exp("Active", "=", value));
                        expIndex++;

                    }
                    q.add(new QueryExpression(false, activeExp));
                }


                // Top projects
                if (config.getCreateJob_SubProjectsOnly())
                {
                    // SubProjectsOnly drops projects whose ParentProject equals the byte value 8.
                    // The top-project query further down matches that same value with =.
                    q.add(Query.exp("ParentProject", "!=", new Value((byte) 8)));
                }

                // Sorting
                Sorting sorting = new Sorting(application);
                // The restricted list is sorted on the Project field. The unrestricted list uses
                // DescriptiveSorting instead.
                sorting.sort("Project", true);
                q.setSorting(sorting);

                CollectionDocument projects = application.performQuery(q);

                ValueList projectsCollection = application.getCollectionManager()
                                                          .getCollection("TimeTrackerNewJobProjects");
                // The named collection is shared, so it is cleared before refilling. Otherwise
                // projects from an earlier call would stay in the picker.
                projectsCollection.clear();
                projectsCollection.add(projects.getCollection(), false);
            }
            else
            {
                // Same setup as the restricted branch, except there is no ProjectTeam filter and
                // the sorting differs.
                job.setProperty("Project", "Collection", new Value("TimeTrackerNewJobProjects"));
                job.removeProperty(job.getIndex("Project"), "Query");

                Query q = new Query();

                q.setSpecialProperty("SQL_FieldRequired_1", new Value("Description"));
                q.setDocumentType("Project");
                q.setAccessControl(false);

                if (!config.getCreateJob_OnlyActiveProjects())
                {
                    QueryExpression[] closedExp = new QueryExpression[closedStates.size()];
                    int expIndex = 0;
                    for (Iterator iterator = closedStates.iterator(); iterator.hasNext();)
                    {
                        Value value = (Value) iterator.next();
                        closedExp[expIndex] = new QueryExpression(Query.exp("Active", "!=", value));
                        expIndex++;
                    }

                    q.add(new QueryExpression(true, closedExp));
                }
                else
                {
                    final QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
                    int expIndex = 0;
                    for (Iterator iterator = activeStates.iterator(); iterator.hasNext();)
                    {
                        Value value = (Value) iterator.next();
                        activeExp[expIndex] = new QueryExpression(Query.exp("Active", "=", value));
                        expIndex++;
                    }
                    q.add(new QueryExpression(false, activeExp));
                }

                // Top projects
                if (config.getCreateJob_SubProjectsOnly())
                {
                    q.add(Query.exp("ParentProject", "!=", new Value((byte) 8)));
                }

                // Sorting
                q.setSorting(new DescriptiveSorting(application));

                CollectionDocument projects = application.performQuery(q);

                ValueList projectsCollection = application.getCollectionManager()
                                                          .getCollection("TimeTrackerNewJobProjects");
                projectsCollection.clear();
                projectsCollection.add(projects.getCollection(), false);

            }

            // Rebuilds the same collection so that each sub-project is captioned "Top - Project".
            if (config.getCreateJob_ProjectCaptionIncludeTopProject())
            {
                // load top projects
                Query q = new Query();
                q.setSpecialProperty("SQL_FieldRequired_1", new Value("Description"));
                q.setSpecialProperty("SQL_FieldRequired_2", new Value("ParentProject"));
                q.setDocumentType("Project");
                q.setAccessControl(false);

                // Only top projects
                q.add(Query.exp("ParentProject", "=", new Value((byte) 8)));
                application.performQuery(q);

                // Collect the results
                final ValueList projectsCollection = new ValueListImpl(application.getCollectionManager()
                                                                                  .getCollection("TimeTrackerNewJobProjects"));

                // projectsCollection and then temp are built from the registry list before it is
                // cleared. The loop reads temp while the registry list is refilled.
                final ValueList projectsCollectionWithCaption = application.getCollectionManager()
                                                                          .getCollection("TimeTrackerNewJobProjects");
                // clear captions now
                projectsCollectionWithCaption.clear();
                // Sorting
                projectsCollectionWithCaption.sort(new Sorting(application));

                // Iterate over project list
                ValueList temp = new ValueListImpl(projectsCollection);
                // Example: a project "Design" whose ParentProject chain ends at "Website" is added
                // with the temporary caption "Website - Design". A project that is its own top
                // project is added unchanged.
                for (int i = 0; i < temp.size(); i++)
                {
                    final Value projectValue = temp.get(i);
                    final DocumentLink projectLink = projectValue.documentLinkValue();

                    Document topProject = TTUtils.getTopProject(application, projectLink);
                    // getTopProject returns the last project it reached. When that is the project
                    // itself, the project has no parent.
                    if (projectLink.equals(new DocumentLink(topProject)))
                    {
                        projectsCollectionWithCaption.add(projectValue);
                    }
                    else
                    {
                        projectLink.setTempCaption(topProject.getDisplayName(false) + " - "
                                                   + application.getCaption(projectLink, false));
                        projectsCollectionWithCaption.add(new Value(projectLink));
                    }
                }
            }
        }
        else
        {
            // Taken when Project has Hierarchy2. The named query is registered once per client and
            // reused afterwards, so its Active filter follows the CreateJob_OnlyActiveProjects
            // setting in force at the first registration.
            if (application.getQueryManager().getQuery(application.getClientId(),
                                                       "System_NoAccess_ProjectActiveOrPassive") == null)
            {
                Query noAccessQuery = new Query(
                        "System_NoAccess_ProjectActiveOrPassive");
                noAccessQuery.setAccessControl(false);
                // The query is registered with document type NoSuchDocument, and access control is
                // switched off.
                noAccessQuery.setDocumentType("NoSuchDocument");
                if (!config.getCreateJob_OnlyActiveProjects())
                {
                    QueryExpression[] closedExp = new QueryExpression[closedStates.size()];
                    int expIndex = 0;
                    for (Iterator iterator = closedStates.iterator(); iterator.hasNext();)
                    {
                        Value value = (Value) iterator.next();
                        closedExp[expIndex] = new QueryExpression(Query.exp("Active", "!=", value));
                        expIndex++;
                    }
                    noAccessQuery.add(new QueryExpression(true, closedExp));

                }
                else
                {
                    final QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
                    int expIndex = 0;
                    for (Iterator iterator = activeStates.iterator(); iterator.hasNext();)
                    {
                        Value value = (Value) iterator.next();
                        activeExp[expIndex] = new QueryExpression(Query.exp("Active", "=", value));
                        expIndex++;
                    }

                    noAccessQuery.add(new QueryExpression(false, activeExp));
                }
                application.getQueryManager()
                           .addQuery(application.getClientId(), noAccessQuery);
            }

            // The Project field's choices now come from the named query instead of a collection.
            job.setProperty("Project", "Query",
                            new Value("System_NoAccess_ProjectActiveOrPassive"));
        }

        // Set sub-projects only if option enabled
        if (config.getCreateJob_SubProjectsOnly())
        {
            // Marks the Project field so that its choices are limited to sub-projects.
            job.setProperty("Project", "TT_SubProjectOnly", new Value(true));
        }

        // Set occupations
        if (config.getCreateJob_EmployeeOccupations())
        {
            // For employee occupations, the job gets its own template without the Occupation Query
            // and Hierarchy2 properties. The choices then come only from the employee's Skills.
            TemplateContainer templateContainer = application.getDefaultDatastore()
                                                             .getTemplateContainer();
            Document templateDocument = ((DocumentBasedTemplate) templateContainer.get("Job")).getDocument();
            // Changes go to modifiedTemplateDocument, which is built from the stored Job template
            // document. The job is then switched to a template that wraps it.
            Document modifiedTemplateDocument = new DocumentImpl(templateDocument, true, false);
            DocumentTemplate modifiedTemplate = new DocumentBasedTemplate(modifiedTemplateDocument,
                                                                          "Default", false);

            // The application's current Job template properties are copied over. The template link
            // is then cleared before the Occupation properties are removed.
            modifiedTemplateDocument.setProperties(application.getTemplate("Job").getProperties());
            modifiedTemplateDocument.setTemplate(null);
            modifiedTemplateDocument.removeProperty(modifiedTemplateDocument.getIndex("Occupation"), "Query");
            modifiedTemplateDocument.removeProperty(modifiedTemplateDocument.getIndex("Occupation"), "Hierarchy2");

            job.setTemplate(modifiedTemplate);

            // The job was created with the original properties, so they are removed from the job
            // as well, not only from the new template.
            job.removeProperty(job.getIndex("Occupation"), "Query");
            job.removeProperty(job.getIndex("Occupation"), "Hierarchy2");

            job.setProperty("Occupation", "Collection", new Value("TimeTracker_Job_Occupations"));

            ValueList occupations = application.getCollectionManager()
                                               .getCollection("TimeTracker_Job_Occupations");
            // The shared occupation collection is cleared, then filled with the employee's Skills.
            occupations.clear();
            occupations.add(employee.collectionValue("Skills"), true);
        }

        // After showing the job, the view is unregistered for the job's link and marked transient.
        application.showDocument(job);
        application.getViewManager().unregisterViewForDocument(application.getCurrentView(),
                                                               new DocumentLink(job));
        application.getCurrentView().setTransient(true);

    }

    /**
     * Follows ParentProject links upward and returns the last project loaded. For example, Design
     * → Website → no parent returns Website. If a load fails, the walk stops and returns the
     * deepest ancestor loaded so far, or null when the first load fails.
     */
    public static Document getTopProject(Application application, DocumentLink projectLink)
    {
        Document project = null;
        boolean cont = true;
        // The loop ends when a ParentProject link is null or after any exception, which cont
        // records.
        while (projectLink != null && cont)
        {
            // Access control is switched off on every link, so parents outside the user's rights
            // still resolve.
            projectLink.setAccessControl(false);
            try
            {
                project = application.getDocument(projectLink);
                projectLink = project.documentLinkValue("ParentProject");
            }
            catch (DataNotFoundException dnfe)
            {
                ApplicationException apEx = new ApplicationException(
                        new LocalizedString("Error", "Could not load ParentProject:",
                                            projectLink.toString()));
                application.log(apEx);
                cont = false;
            }
            catch (Exception ex)
            {
                application.log(ex);
                cont = false;
            }
        }

        return project;
    }

    /**
     * Unknown names make forName throw ClassNotFoundException, which becomes null and is logged
     * only when logOnError is set. Null or blank input goes straight to forName here, unlike
     * parseAssessableTimeMode.
     */
    public static UseAssessableTimeOptions parseUseAssessableTimeOptions(final String option, boolean logOnError)
    {
        try
        {
            return UseAssessableTimeOptions.forName(option);
        }
        catch (ClassNotFoundException ex)
        {
            if (logOnError) logger.fatal("Parse error", ex);
            return null;
        }
    }

    public static AssessableTimeMode parseAssessableTimeMode(final String option, boolean logOnError)
    {
        // Null or blank input returns null without calling forName, so nothing is logged.
        if (option == null || option.trim().length() == 0) return null;
        try
        {
            return AssessableTimeMode.forName(option);
        }
        catch (ClassNotFoundException ex)
        {
            if (logOnError) logger.fatal("Parse error", ex);
            return null;
        }
    }

    /**
     * Compares by identity after parsing. An unparseable option parses to null, so equals("bogus",
     * null, false) is true.
     */
    public static boolean equals(String option, UseAssessableTimeOptions enumerated,
                                 boolean logOnError)
    {
        return parseUseAssessableTimeOptions(option, logOnError) == enumerated;
    }

    /**
     * Reads a class name from the TimeTracker settings and creates an instance through its
     * no-argument constructor. The result is null when no name is set or on any of the three
     * caught failures. A class that does not implement CustomerPlausiCheck fails the cast with
     * ClassCastException, which is not caught.
     */
    public static CustomerPlausiCheck getCustomerPlausiCheck(TimeTracker timeTracker)
    {
        String customerPlausiCheckClassName = timeTracker.getCustomerPlausiCheck();
        if (customerPlausiCheckClassName != null)
        {
            try
            {
                Class customerPlausiCheckClass = Class.forName(customerPlausiCheckClassName);
                return (CustomerPlausiCheck) customerPlausiCheckClass.newInstance();
            }
            catch (ClassNotFoundException ex)
            {
                logger.fatal("Cannot load customer plausi check", ex);
                return null;
            }
            catch (InstantiationException ex)
            {
                logger.fatal("Cannot load customer plausi check", ex);
                return null;
            }
            catch (IllegalAccessException ex)
            {
                logger.fatal("Cannot load customer plausi check", ex);
                return null;
            }

        }
        return null;
    }



}
