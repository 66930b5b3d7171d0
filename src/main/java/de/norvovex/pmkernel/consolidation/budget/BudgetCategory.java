/*
 * Maps time trackings onto budget category values so that booked hours can be grouped by things
 * such as project, employee, cost center, unit, occupation, milestone or time period.
 * getCategoryInstance returns the category value for one time tracking, or for one of its time
 * bits. It caches values that depend only on the job in a map that the caller supplies.
 * getCategories returns the axis categories that a detail budget itself falls into.
 * getTimePeriodKeys and parseTimePeriodKey turn a time period into a "start-end" key and back, and
 * TIME_PERIOD matching relies on that pair.
 */
package de.norvovex.pmkernel.consolidation.budget;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.CostUnit;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.pmkernel.document.TimeTrackingDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class BudgetCategory {

    /**
     * The kind of grouping. Every branch in getCategoryInstance and getCategories is chosen by
     * comparing against this value.
     */
    private BudgetCategoryType type;
    /**
     * For TIME_PERIOD categories, getCategoryInstance reads this list as period key strings in the
     * format made by getTimePeriodKeys.
     */
    private List values;
    /**
     * When true, the caller must resolve the value per time bit rather than once per time
     * tracking, because the value is read from the bit itself.
     */
    private boolean requiresPeriods;

    public BudgetCategory(BudgetCategoryType type, List values) {

        this.type = type;
        this.values = values;

        // OCCUPATION_TT and COSTUNIT read the occupation or cost unit from the TimeBit argument.
        // Every other type ignores that argument, so ConsolidatedBudgets may pass null for it.
        if ((type == BudgetCategoryType.OCCUPATION_TT) || (type == BudgetCategoryType.COSTUNIT)) {
            this.requiresPeriods = true;
        } else {
            this.requiresPeriods = false;
        }

    }

    public BudgetCategoryType getType() {
        return type;
    }

    public List getValues() {
        return values;
    }

    public boolean getRequiresPeriods() {
        return requiresPeriods;
    }

    public void setRequiresPeriods(boolean requiresPeriods) {
        this.requiresPeriods = requiresPeriods;
    }

    /**
     * Uses the axis key as it is when the axis has no period or the period lacks a start or end.
     * Otherwise it builds "S-E" from the two date strings, which is the form that
     * parseTimePeriodKey splits.
     */
    public static String getTimePeriodKeys(AxisCategory axis) {
        String key = axis.getKey();
        TimePeriod timePeriod = axis.getTimePeriod();
        if (timePeriod == null) {
            return key;
        } else {
            if (timePeriod.getStart() != null && timePeriod.getEnd() != null) {
                DateTime localStart = timePeriod.getStart();
                DateTime localEnd = timePeriod.getEnd();
                String start = localStart.getDateString();
                String end = localEnd.getDateString();
                key = start + "-" + end;
            }
            return key;
        }
    }

    /**
     * Returns null for a null key, for a key without a hyphen, or when either date fails to parse,
     * because the exception is swallowed and leaves a date null. The split happens at the first
     * hyphen, so "S-E" gives the start "S" and the end "E".
     */
    public TimePeriod parseTimePeriodKey(String key) {
        TimePeriod timePeriod = null;

        if (key != null) {
            DateTime startDate = null;
            DateTime endDate = null;

            int hyphenIndex = key.indexOf("-");
            if (hyphenIndex > -1) {
                String start = key.substring(0, hyphenIndex);
                String end = key.substring(hyphenIndex + 1);

                try {
                    startDate = new DateTime(start, false);
                    endDate = new DateTime(end, false);

                    // end of the day: midnight minus one second
                    endDate.setMidnight(true);
                    // Subtracting one second after setting midnight keeps the end inside the
                    // closing day, so a tracking dated on the end day still falls inside the
                    // period.
                    endDate.add(java.util.Calendar.SECOND, -1);

                } catch (Exception ex) {
                }

                if (startDate != null && endDate != null) {
                    timePeriod = new TimePeriod(startDate, endDate);
                }
            }
        }

        return timePeriod;
    }

    /**
     * The cache key is (job id, type name). Any value that depends only on the job is looked up
     * once per job and category type for as long as the caller keeps the same cacheMap. It also
     * returns null when no value is found, and for PORTFOLIO, whose branch is empty.
     */
    public String getCategoryInstance(TimeBit timeBit, TimeTracking timeTracking, BudgetCategory localCategory, Map cacheMap) {
        String jobId = timeTracking.getJob().getId();
        String typeString = type.toString();
        SimpleCompoundKey compoundKey = new SimpleCompoundKey(jobId, typeString);

        if (type == BudgetCategoryType.TIME_PERIOD) {
            // The values are taken from localCategory, not from this instance, so the category
            // passed in decides which periods are tested.
            List values = localCategory.getValues();

            String periodKey = null;

            if (values.size() > 0) {
                Date date = timeTracking.getDate();
                // Returns the first key, in list order, whose parsed period contains the
                // tracking's date. Keys that do not parse are skipped. If no key matches, the
                // result is null.
                for (int i = 0; i < values.size(); i++) {
                    periodKey = (String) values.get(i);
                    TimePeriod timePeriod = this.parseTimePeriodKey(periodKey);

                    if (timePeriod != null && timePeriod.isInside(new DateTime(date))) {
                        return periodKey;
                    }

                }

            }

            return null;

        } else if (type == BudgetCategoryType.COSTCENTER_EMPLOYEE) {
            // containsKey is used rather than checking get for null, so that a cached null (for
            // example no cost center) is reused instead of being looked up again.
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String costCenterId = job.getEmployee().getCostCenter();
                cacheMap.put(compoundKey, costCenterId);
                return costCenterId;
            }

        } else if (type == BudgetCategoryType.COSTCENTER_PROJECT) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String costCenterId = job.getProject().getCostCenter();
                cacheMap.put(compoundKey, costCenterId);
                return costCenterId;
            }

        } else if (type == BudgetCategoryType.COSTUNIT) {
            //CostUnit
            CostUnit costUnit = timeBit.getCostUnit();
            // Not cached, because two bits of the same job can carry different cost units. A null
            // bit here would throw, which is why requiresPeriods is set for this type.
            if (costUnit != null) {
                return costUnit.getId();
            }

        } else if (type == BudgetCategoryType.EMPLOYEE) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String employeeId = job.getEmployee().getId();
                cacheMap.put(compoundKey, employeeId);
                return employeeId;
            }

        } else if (type == BudgetCategoryType.OCCUPATION_JOB) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String occupationId = job.getOccupation().getId();
                cacheMap.put(compoundKey, occupationId);
                return occupationId;
            }

        } else if (type == BudgetCategoryType.OCCUPATION_TT) {
            //occupation of the time bit
            Occupation occupation = timeBit.getOccupation();
            if (occupation != null) {
                return occupation.getId();
            }

        } else if (type == BudgetCategoryType.PORTFOLIO) {

        } else if (type == BudgetCategoryType.PROJECT) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String projectId = job.getProject().getId();
                cacheMap.put(compoundKey, projectId);
                return projectId;
            }

        } else if (type == BudgetCategoryType.PROJECT_CATEGORY) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String category = job.getProject().getCategory();
                cacheMap.put(compoundKey, category);
                return category;
            }

        } else if (type == BudgetCategoryType.PROJECT_CATEGORY3) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String category = job.getProject().getCategory3();
                cacheMap.put(compoundKey, category);
                return category;
            }

        } else if (type == BudgetCategoryType.PROJECT_CATEGORY4) {
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();
                String category = job.getProject().getCategory4();
                cacheMap.put(compoundKey, category);
                return category;
            }

        } else if (type == BudgetCategoryType.UNIT_EMPLOYEE) {
            //time by unit of employee
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();

                String unitId = null;

                EntityList unitList = job.getEmployee().getUnits();
                // Only the employee's first unit is used. An employee with no units is cached as
                // null.
                if (unitList.size() > 0) {
                    unitId = ((Unit) unitList.get(0)).getId();
                }

                cacheMap.put(compoundKey, unitId);
                return unitId;
            }

        } else if (type == BudgetCategoryType.UNIT_PROJECT) {
            //time by unit of project
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                Job job = timeTracking.getJob();

                String unitId = null;
                Unit unit = job.getProject().getUnit();
                if (unit != null) {
                    unitId = unit.getId();
                }

                cacheMap.put(compoundKey, unitId);
                return unitId;
            }

        } else if (type == BudgetCategoryType.MILESTONE) {
            //projecttiming
            if (cacheMap.containsKey(compoundKey)) {
                return (String) cacheMap.get(compoundKey);
            } else {
                //query project timings of the job
                DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value(jobId));
                // Looks up ProjectTiming documents whose JobA links to this job. The first one
                // whose JobB link points to a Milestone supplies the milestone key.
                Query timingQuery = new Query();
                timingQuery.setDocumentType("ProjectTiming");
                timingQuery.add(Query.exp("JobA", "=", new Value(jobLink)));

                // The cast assumes the tracking is a TimeTrackingDocument. The application is
                // needed to run the query.
                Application application = ((TimeTrackingDocument) timeTracking).getDocument().getApplication();

                CollectionDocument result = application.performQuery(timingQuery);
                for (int resIndex = 0; resIndex < result.getDocumentCount(); resIndex++) {
                    Document timingDoc = result.getDocument(resIndex);
                    DocumentLink linkB = timingDoc.documentLinkValue("JobB");
                    if (linkB.getType().equals("Milestone")) {
                        String key = linkB.getKey(0);
                        cacheMap.put(compoundKey, key);
                        return key;
                    }
                }

                // Caches the miss as well, so later trackings of the same job skip the query.
                cacheMap.put(compoundKey, null);

                return null;

            }
        }

        return null;

    }

    /**
     * Returns the axis categories a detail budget belongs to for one category type. Types not
     * listed in any branch also get an empty list.
     */
    public static List getCategories(Application application, DetailBudget detailBudget, BudgetCategoryType type, SortedSet axisCategories) {

        if (type == BudgetCategoryType.TIME_PERIOD) {
            List result = new ArrayList();

            Iterator i = axisCategories.iterator();

            while (i.hasNext()) {
                AxisCategory axisCategory = (AxisCategory) i.next();

                // Keeps each axis period that overlaps the budget's begin–end range. A budget that
                // overlaps none is put under OTHER.
                if (axisCategory.getTimePeriod().overlaps(new TimePeriod(detailBudget.getBegin(), detailBudget.getEnd()))) {
                    result.add(axisCategory);
                }

            }

            if (result.size() == 0) {
                return Collections.singletonList(AxisCategory.OTHER);
            } else {
                return result;
            }
        } else if (type == BudgetCategoryType.COSTCENTER_EMPLOYEE || type == BudgetCategoryType.COSTCENTER_PROJECT || type == BudgetCategoryType.COSTUNIT || type == BudgetCategoryType.EMPLOYEE || type == BudgetCategoryType.OCCUPATION_JOB || type == BudgetCategoryType.OCCUPATION_TT || type == BudgetCategoryType.PORTFOLIO || type == BudgetCategoryType.PROJECT || type == BudgetCategoryType.UNIT_EMPLOYEE || type == BudgetCategoryType.UNIT_PROJECT) {
            // The budget document is expected to hold a field named after the category type. An
            // empty field means the budget has no value for this type and so gets no category.
            Document document = ((DetailBudgetDocument) detailBudget).getDocument();
            if (!document.getValue(type.getName()).isNull()) {
                Value value = document.getValue(type.getName());

                // By default the key and caption are both the field's string value. For a document
                // link they are replaced by the link's first key and the caption the application
                // gives for it.
                AxisCategory axisCategory = new AxisCategory(value.stringValue(), value.stringValue());

                // value type 8: document link
                if (value.getType() == 8) {
                    String caption = application.getCaption(value.documentLinkValue(), false);
                    axisCategory = new AxisCategory(value.documentLinkValue().getKey(0), caption);
                }

                // Only values that already exist as axis categories are returned as they are. Any
                // other value is folded into OTHER, so the result always has exactly one entry
                // here.
                if (axisCategories.contains(axisCategory)) {
                    return Collections.singletonList(axisCategory);
                } else {
                    return Collections.singletonList(AxisCategory.OTHER);
                }

            } else {
                return Collections.EMPTY_LIST;
            }
        } else if (type == BudgetCategoryType.MILESTONE || type == BudgetCategoryType.PROJECT_CATEGORY || type == BudgetCategoryType.PROJECT_CATEGORY3 || type == BudgetCategoryType.PROJECT_CATEGORY4) {
            return Collections.EMPTY_LIST;
        }

        return Collections.EMPTY_LIST;
    }

}
