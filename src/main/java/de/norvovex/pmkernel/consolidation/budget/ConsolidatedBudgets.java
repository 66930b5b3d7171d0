/*
 * Holds the result grid for a budget consolidation, with each cell keyed by an x and y category
 * instance that sums the time booked to it. iterate takes one time tracking document, drops it
 * when its job or date is outside the filters, and resolves each category value per time bit
 * through BudgetCategory. It then calls add for each bit that passes the cost unit filter. add
 * keeps only values found in the chosen x and y axis key sets, and getResult reads a cell back by
 * the same pair of instances. A cache of job-based values lives for the whole object, so it is
 * shared by every document passed to iterate.
 */
package de.norvovex.pmkernel.consolidation.budget;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.document.TimeTrackingDocument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConsolidatedBudgets extends AbstractResult {

    private BudgetCategory[] category;
    /**
     * Maps a SimpleCompoundKey of (x instance, y instance) to the ConsolidatedBudget that totals
     * that cell.
     */
    private Map cells = new HashMap();
    /**
     * Passed to every getCategoryInstance call, so values that depend only on the job are resolved
     * once per job and type across all documents.
     */
    private Map cacheMap = new HashMap();
    private Datastore secondaryDatastore;
    private Set relevantJobIds;

    private DateTime start;
    private DateTime end;
    private Set xCategories;
    private Set yCategories;
    private Set filteredCostUnits;

    /**
     * Used only to read each bit's cost unit when a cost unit filter is set, independently of the
     * configured categories.
     */
    private static final BudgetCategory COST_UNIT_CATEGORY = new BudgetCategory(BudgetCategoryType.COSTUNIT, null);

    public ConsolidatedBudgets(BudgetCategory[] categories, Datastore secondaryDatastore, Set relevantJobIds, DateTime begin, DateTime end, Set xCategories, Set yCategories, Set filteredCostUnits) {
        this.category = categories;
        this.secondaryDatastore = secondaryDatastore;
        this.relevantJobIds = relevantJobIds;
        this.start = begin;
        this.end = end;
        this.filteredCostUnits = filteredCostUnits;

        // Stores the axis categories' keys as strings, because add compares them with the string
        // instances that getCategoryInstance returns.
        this.xCategories = new HashSet();
        Iterator iteratorX = xCategories.iterator();

        while (iteratorX.hasNext()) {
            AxisCategory acX = (AxisCategory) iteratorX.next();
            this.xCategories.add(acX.getKey());

        }

        this.yCategories = new HashSet();
        Iterator iteratorY = yCategories.iterator();

        while (iteratorY.hasNext()) {
            AxisCategory acY = (AxisCategory) iteratorY.next();
            this.yCategories.add(acY.getKey());

        }

    }

    /**
     * Only the first two instances are used, as x and y. A value not among the axis keys becomes
     * null. For example, ("P1","E9") with only P1 on the x axis is stored under (P1, null), and
     * when neither value is on an axis the entry is dropped.
     */
    public void add(String[] categoryInstances, double time, double cost) {

        //check selected categories
        String xCategory = categoryInstances[0];
        String yCategory = categoryInstances[1];

        if (!this.xCategories.contains(xCategory)) {
            xCategory = null;
        }

        if (!this.yCategories.contains(yCategory)) {
            yCategory = null;
        }

        if (xCategory == null && yCategory == null) {
            return;
        }

        categoryInstances = new String[2];
        categoryInstances[0] = xCategory;
        categoryInstances[1] = yCategory;

        SimpleCompoundKey key = new SimpleCompoundKey(categoryInstances);
        ConsolidatedBudget budget = (ConsolidatedBudget) cells.get(key);

        if (budget == null) {

            budget = new ConsolidatedBudget(time, cost);
            cells.put(key, budget);

        } else {
            budget.add(time, cost);
        }
    }

    /**
     * Adds the periods of a time tracking to the cells, skipping periods
     * whose cost unit is not in the cost unit filter.
     */
    public void iterate(Document document) {

        try {
            // The datastore is set before the document is wrapped, so the lookups done by
            // TimeTrackingDocument and the category lookups use the secondary datastore.
            document.setDatastore(secondaryDatastore);
            TimeTracking timeTracking = new TimeTrackingDocument(document);

            //is job relevant?
            String jobId = document.stringValue("Job");

            if (relevantJobIds != null && relevantJobIds.contains(jobId) == false) {
                return;
            }

            // Keeps only trackings dated from start to end inclusive. A null bound leaves that
            // side open.
            if (start != null && document.dateValue("Date").compare(start) < 0) {
                return;
            }

            if (end != null && end.compare(document.dateValue("Date")) < 0) {
                return;
            }

            EntityList periods = timeTracking.getPeriods();
            int periodCount = periods.size();
            double[] sum = new double[periodCount];
            boolean allFit[] = new boolean[periodCount];

            for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
                sum[periodIndex] = 0;
                allFit[periodIndex] = true;
            }


            // One row per time bit and one column per category, so each bit becomes its own row
            // before it is added to a cell.
            String[][] localInstances = new String[periodCount][category.length];

            for (int c = 0; c < category.length; c++) {

                BudgetCategory localCategory = category[c];

                // When the value does not depend on the bit and there is no cost unit filter, it
                // is resolved once and copied to every bit, with a null bit passed to
                // getCategoryInstance.
                if (localCategory.getRequiresPeriods() == false && filteredCostUnits == null) {
                    String categoryInstance = localCategory.getCategoryInstance(null, timeTracking, localCategory, cacheMap);

                    for (int p = 0; p < periods.size(); p++) {
                        localInstances[p][c] = categoryInstance;
                        TimeBit period = (TimeBit) periods.get(p);

                        if (period != null) {
                            // sum holds the bit's duration. It is assigned, not added, for each
                            // category, so it ends as that one duration.
                            sum[p] = period.getDuration();
                        }
                    }

                } else {

                    for (int p = 0; p < periods.size(); p++) {
                        TimeBit period = (TimeBit) periods.get(p);

                        String categoryInstance = localCategory.getCategoryInstance(period, timeTracking, localCategory, cacheMap);

                        if (filteredCostUnits != null) {
                            String costUnit = COST_UNIT_CATEGORY.getCategoryInstance(period, timeTracking, COST_UNIT_CATEGORY, cacheMap);
                            // One bit whose cost unit is missing from the filter excludes that bit
                            // from every cell, whatever its other categories are.
                            if (!filteredCostUnits.contains(costUnit)) {
                                allFit[p] = false;
                            }
                        }

                        localInstances[p][c] = categoryInstance;
                        sum[p] = period.getDuration();
                    }
                }

            }

            for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {

                if (allFit[periodIndex]) {

                    double cost = 0;

                    double time = sum[periodIndex];
                    add(localInstances[periodIndex], time, cost);
                }

            }

        } catch (Throwable ex) {
            // Any failure is logged and the document is skipped instead of stopping the
            // consolidation.
            document.getApplication().log(ex);

        }

    }

    /**
     * Returns the cell for the exact instance pair, with null standing for an axis value that add
     * did not keep. A pair that was never added gives null.
     */
    public ConsolidatedBudget getResult(String[] categoryInstances) {
        return (ConsolidatedBudget) cells.get(new SimpleCompoundKey(categoryInstances));
    }

}
