/*
 * Static helpers that link detail budgets to their time periods and categories. getShare computes
 * the time-proportional part of a budget. getAxisCategories collects selectable category entries,
 * either from a named value collection or from a document query. setCategory writes a chosen
 * category key back into the budget's document, as a document link or as a plain string depending
 * on the category type. checkModifier derives a project's external budget from its internal budget
 * and a configured percentage.
 */
package de.norvovex.pmkernel.budget;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.projectCharts.AxisCategory;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.projectile.Projectile;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Some utility operations concerning budgets.
 */
public class BudgetUtils {

    /**
     * Determine the portion of a budget for a date range. Uses linear
     * conversion to determine the portion.
     * @param budget
     * @param startNew Start of date range
     * @param endNew End of date range
     * @return Value fraction between 0 and 1
     */
    public static double getShare(DetailBudget budget, Date startNew,
            Date endNew) {
        // The result is the overlap's duration divided by the whole budget period's duration, so
        // the share is relative to the budget, not to the requested range.
        TimePeriod budgetPeriod = new TimePeriod(budget.getBegin(), budget.getEnd());
        TimePeriod testPeriod = new TimePeriod(startNew, endNew);
        TimePeriod overlap = budgetPeriod.cut(testPeriod);

        // A null cut stands for no overlap, which counts as a share of 0.
        if (overlap == null) {
            return 0d;
        }
        return overlap.getMsecs() / budgetPeriod.getMsecs();
    }

    /**
     * Retrieve all axis categories for a budget category type.
     * @param application
     * @param type
     */
    public static SortedSet getAxisCategories(Application application, BudgetCategoryType type) {
        // A TreeSet keeps the categories sorted by their own ordering and drops entries that
        // compare equal, so the order of the source does not carry through.
        SortedSet result = new TreeSet();

        // Types that match no branch, including null, leave the set empty.
        if (type == BudgetCategoryType.COST) {
            addDocuments(application, "Cost", "Cost", result);
        }
        else if (type == BudgetCategoryType.COSTCENTER_EMPLOYEE ||
                type == BudgetCategoryType.COSTCENTER_PROJECT) {
            addCollection(application, "CostCenter", result);
        }
        else if (type == BudgetCategoryType.COSTUNIT) {
            addDocuments(application, "CostUnit", "CostUnit", result);
        }
        else if (type == BudgetCategoryType.EMPLOYEE) {
            addDocuments(application, "Employee", "Employee", result);
        }
        else if (type == BudgetCategoryType.OCCUPATION_JOB || type ==
                BudgetCategoryType.OCCUPATION_TT) {
            addDocuments(application, "Occupation", "Occupation", result);
        }
        else if (type == BudgetCategoryType.PORTFOLIO) {
            // Portfolio, project, milestone and time period types have no category list and throw
            // RuntimeException instead of returning an empty set.
            throw new RuntimeException("Portfolio period not supported");
        }
        else if (type == BudgetCategoryType.PROJECT) {
            throw new RuntimeException("Project period not supported");
        }
        else if (type == BudgetCategoryType.PROJECT_CATEGORY) {
            // The Project template property names the value collection to read; when the property
            // is absent, no categories are added. The Category3 and Category4 branches below work
            // the same way.
            Value collectionName = application.getTemplate("Project").getProperty("Category");
         
            if (collectionName != null) {
                addCollection(application, collectionName.stringValue(), result);
            }
        }
        else if (type == BudgetCategoryType.PROJECT_CATEGORY3) {
            Value collectionName = application.getTemplate("Project").getProperty("Category3");
         
            if (collectionName != null) {
                addCollection(application, collectionName.stringValue(), result);
            }
        }
        else if (type == BudgetCategoryType.PROJECT_CATEGORY4) {
            Value collectionName = application.getTemplate("Project").getProperty("Category4");
         
            if (collectionName != null) {
                addCollection(application, collectionName.stringValue(), result);
            }
        }
        else if (type == BudgetCategoryType.UNIT_EMPLOYEE || 
                type == BudgetCategoryType.UNIT_PROJECT) {
            addDocuments(application, "Unit", "Unit", result);
        }
        else if (type == BudgetCategoryType.MILESTONE) {
            throw new RuntimeException("Milestone period not supported");
        }
        else if (type == BudgetCategoryType.TIME_PERIOD) {
            throw new RuntimeException("Time period not supported");
        }
        return result;
    }

    private static void addCollection(Application application,
            String collectionName, SortedSet result) {
        // Each collection entry serves as both the key and the label of its AxisCategory.
        ValueList collection = application.getCollectionManager().getCollection(collectionName);

        for (int i = 0; i < collection.size(); i++) {
            String entry = collection.get(i).stringValue();
            result.add(new AxisCategory(entry, entry));
        }
    }

    private static void addDocuments(Application application,
            String documentType, String idField, SortedSet result) {
        Query query = Query.create(true, documentType);
        CollectionDocument documents = application.perform(query);

        // Each document found becomes one category, keyed by its idField value and labelled by its
        // display name.
        for (int i = 0; i < documents.getDocumentCount(); i++) {
            Document document = documents.getDocument(i);
            result.add(new AxisCategory(
                    document.stringValue(idField),
                    document.getDisplayName(false)));
        }
    }

    /**
     * Set the category for a budget.
     * @param budget Budget
     * @param categoryType Category type id
     * @param category Category key
     */
    public static void setCategory(DetailBudget budget,
            BudgetCategoryType categoryType, String category) {
        // The cast requires the budget to be a DetailBudgetDocument; any other DetailBudget
        // implementation throws ClassCastException.
        Document document = ((DetailBudgetDocument)budget).getDocument();

        // The field written is named after the category type. Employee, cost unit and cost links
        // use the type's name as the template, while the unit and occupation variants use the
        // fixed Unit and Occupation templates. Cost centers are stored as the plain key, matching
        // how getAxisCategories reads them from a collection, and every other type leaves the
        // document unchanged.
        if (categoryType == BudgetCategoryType.EMPLOYEE) {
            document.setValue(categoryType.getName(),
                    createDocumentLink(categoryType.getName(), category));
        }
        else if (categoryType == BudgetCategoryType.UNIT_EMPLOYEE ||
                categoryType == BudgetCategoryType.UNIT_PROJECT) {
            document.setValue(categoryType.getName(),
                    createDocumentLink("Unit", category));
        }
        else if (categoryType == BudgetCategoryType.OCCUPATION_JOB ||
                categoryType == BudgetCategoryType.OCCUPATION_TT) {
            document.setValue(categoryType.getName(), 
                    createDocumentLink("Occupation", category));
        }
        else if (categoryType == BudgetCategoryType.COSTUNIT) {
            document.setValue(categoryType.getName(), 
                    createDocumentLink(categoryType.getName(), category));
        }
        else if (categoryType == BudgetCategoryType.COSTCENTER_PROJECT ||
                categoryType == BudgetCategoryType.COSTCENTER_EMPLOYEE) {
            document.setValue(categoryType.getName(), category);
        }
        else if (categoryType == BudgetCategoryType.COST) {
            document.setValue(categoryType.getName(), 
                    createDocumentLink(categoryType.getName(), category));
        }
    }

    private static DocumentLink createDocumentLink(String template, String id) {
        // The category key is wrapped in a Value and becomes the link's id.
        return new DocumentLink(".", "Default", template, new Value(id));
    }

    /**
     * If requested and applicable, update the external budget as fraction of
     * the internal one.
     * @param projectile
     * @param project Project to be updated
     */
    public static void checkModifier(Projectile projectile, Document project) {
        // A null config skips the whole update; the condition below checks it before any read, and
        // checks Cost for null before documentLinkValue takes its first key.
        Document config = projectile.getCustomization("Projectile");

        // Modifier defined and the cost is external services
        if (config != null &&
                config.hasValue("BudgetModifier") &&
                !config.getValue("BudgetModifier").isNull() &&
                !project.getValue("Cost").isNull() &&
                project.documentLinkValue("Cost").getKey(0).equals("Fremdleistungen")) {
            // BudgetModifier is a percentage: with BudgetIntern 10000 and a modifier of 80,
            // external becomes 10000 * 80 / 100 = 8000.
            double modifier = config.doubleValue("BudgetModifier");
            double internal = project.doubleValue("BudgetIntern");
            double externalOld = project.doubleValue("BudgetExtern");
            double external = internal * modifier / 100.0d;

            // Only if the value actually changes
            if (Math.abs(externalOld - external) > .0001) {
                // The 0.0001 tolerance stops floating-point noise from rewriting the field and
                // flagging it again on every check.
                project.setValue("BudgetExtern", external);

                NumberFormat numberFormat = new DecimalFormat("0.00");
                // The message shows the factor rather than the percentage, in two-decimal format,
                // for example 10000.00 x 0.80 = 8000.00.
                LocalizedString message = new LocalizedString("Document",
                        "External budget was changed to $0 x $1 = $2",
                        numberFormat.format(internal),
                        numberFormat.format(modifier / 100.0d),
                        numberFormat.format(external));

                // The message is attached to the BudgetExtern field through invalidateField, so
                // the automatic change is reported along with that field.
                DocumentValidity validity = project.getValidity(true);
                validity.invalidateField("BudgetExtern", (byte) 0,
                        message);
            }
        }
    }
}
