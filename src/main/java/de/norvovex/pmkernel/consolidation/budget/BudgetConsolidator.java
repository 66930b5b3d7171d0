/*
 * Collects the time trackings for a budget and feeds them into a ConsolidatedBudgets result, which
 * AbstractConsolidator receives through createResult. The single-budget constructor builds the
 * result, runs the query itself, calls init, and consolidates every returned document right away.
 * The other constructor only prepares the result and a Date-ordered SimpleRun over TimeTracking
 * with every template field marked to load, and leaves the documents to be fed in through the run
 * that getRun returns. performQuery splits the job list into query packages so that no single
 * query holds more expressions than Projectile allows.
 */
package de.norvovex.pmkernel.consolidation.budget;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.SimpleDocumentOrder;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimeoutException;

import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class BudgetConsolidator extends AbstractConsolidator {

    /**
     * Built in either constructor before anything else, because both the direct iteration and
     * createResult depend on it.
     */
    private ConsolidatedBudgets result;
    private Run run;

    /**
     * Queries the time trackings of the budget's jobs and consolidates them
     * right away.
     */
    public BudgetConsolidator(Datastore datastore, DetailBudget budget, Set filteredCostUnits) {

        BudgetCategory[] categories = budget.getCategories();

        // No job filter, date range or axis sets are passed. The budget's range is applied instead
        // in the query built by performQuery.
        result = new ConsolidatedBudgets(categories, datastore, null, null, null, null, null, filteredCostUnits);

        Application application = datastore.getApplication();

        SimpleDocumentOrder order = new SimpleDocumentOrder();
        order.addField("Date", true, false);
        run = new SimpleRun(datastore, "TimeTracking", order);

        CollectionDocument timeTrackings = performQuery(application, datastore, budget);

        // init runs only after the result and run are assigned, since createResult hands back this
        // field.
        init();

        for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
            result.iterate(timeTrackings.getDocument(i));
        }

    }

    /**
     * Does not query anything. Job ids, the date range and the axis category sets are given to the
     * result, which filters each document passed to iterate.
     */
    public BudgetConsolidator(Datastore datastore, Datastore secondaryDatastore, Manager manager, BudgetCategory[] categories, Set relevantJobIds, DateTime begin, DateTime end, Set xCategories, Set yCategories, Set filteredCostUnits) throws TimeoutException {

        result = new ConsolidatedBudgets(categories, secondaryDatastore, relevantJobIds, begin, end, xCategories, yCategories, filteredCostUnits);

        SimpleDocumentOrder order = new SimpleDocumentOrder();
        order.addField("Date", true, false);
        run = new SimpleRun(datastore, "TimeTracking", order);

        //set the loaded document fields
        Set fields = new HashSet();
        Application application = datastore.getApplication();
        //template
        DocumentTemplate template = application.getTemplate("TimeTracking");
        // Collects every field name from the TimeTracking template, so each document loaded by the
        // run carries all of its fields.
        for (int i = 0; i < template.size(); i++) {
            String field = template.getName(i);
            fields.add(field);
        }

        run.setLoadedFields(fields);

    }

    protected AbstractResult createResult() {
        return result;
    }

    public String getKey() {
        return "BudgetConsolidator";
    }

    public Run getRun() {
        return run;
    }

    /**
     * Uses the project's jobs if the budget has a project. Otherwise it gathers the jobs of every
     * project in the portfolio. A budget with neither gets no job ids.
     */
    private CollectionDocument performQuery(Application application, Datastore datastore, DetailBudget budget) {
        CollectionDocument timeTrackings = new CollectionDocumentImpl(application);

        //query
        Vector jobVector = new Vector();
        EntityList jobList = null;

        if (budget.getProject() != null) {
            Project project = budget.getProject();
            jobList = project.findAllJobs();
        } else if (budget.getPortfolio() != null) {
            Portfolio portfolio = budget.getPortfolio();
            EntityList projectList = portfolio.getProjects();
            for (int i = 0; i < projectList.size(); i++) {
                EntityList projectJobs = ((Project) projectList.get(i)).findAllJobs();
                for (int j = 0; j < projectJobs.size(); j++) {
                    jobVector.addElement(((Job) projectJobs.get(j)).getId());
                }
            }
        }

        Date begin = budget.getBegin();
        Date end = budget.getEnd();

        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        // The maximum number of expressions per package. Full packages are combined into one
        // QueryExpression each.
        int maxPackageSize = projectile.getMaxQueryExpressions();

        for (int jobIndex = 0; jobList != null && jobIndex < jobList.size(); jobIndex++) {
            jobVector.addElement(((Job) jobList.get(jobIndex)).getId());
        }
        List queryExpressions = projectile.getQueryPackagesString("Job", "=", jobVector);

        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();

        // For example, with a maximum of 3 and 7 expressions, two packages of 3 are flushed inside
        // the loop and the 1 expression left over is handled after it.
        for (int p = 0; p < queryExpressions.size(); p++) {
            QueryExpression exp = (QueryExpression) queryExpressions.get(p);
            actualQueryPackage.addElement(exp);
            if (actualQueryPackage.size() == maxPackageSize) {
                QueryExpression[] expressions2 = new QueryExpression[maxPackageSize];
                for (int i = 0; i < maxPackageSize; i++) {
                    expressions2[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                }
                queryPackages.addElement(new QueryExpression(false, expressions2));
                actualQueryPackage = new Vector();
            }
        }
        if (actualQueryPackage.size() != 0) //if size of the query package is 1 => only 1 expression in the querypackage
        {
            if (actualQueryPackage.size() == 1) {
                queryPackages.addElement(actualQueryPackage.elementAt(0));
            } else {
                QueryExpression[] expressions2 = new QueryExpression[actualQueryPackage.size()];
                for (int i = 0; i < actualQueryPackage.size(); i++) {
                    expressions2[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                }
                queryPackages.addElement(new QueryExpression(false, expressions2));
            }
        }

        // Runs one TimeTracking query per package, with the budget's date bounds, and appends each
        // result to one collection. If there are no packages, no query runs and the collection
        // stays empty.
        for (int i = 0; i < queryPackages.size(); i++) {
            Query ttQuery = new Query();
            // Access control is switched off, so the result depends on the budget's jobs and not
            // on who runs the query.
            ttQuery.setAccessControl(false);
            ttQuery.setDocumentType("TimeTracking");

            if (begin != null) {
                ttQuery.add(Query.exp("Date", ">=", new Value(new DateTime(begin))));
            }

            if (end != null) {
                ttQuery.add(Query.exp("Date", "<=", new Value(new DateTime(end))));
            }

            ttQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
            ttQuery.add((QueryExpression) queryPackages.elementAt(i));

            CollectionDocument tts = datastore.query(ttQuery);
            timeTrackings.add(tts, false, (byte) 1);
        }

        return timeTrackings;
    }


}
