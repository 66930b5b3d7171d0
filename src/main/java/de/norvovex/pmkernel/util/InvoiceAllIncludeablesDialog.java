package de.norvovex.pmkernel.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.StringList;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class shows a dialog with the includeable resources, jobs and budgets.
 * <p/>
 * You can include them directly by selecting them by a checkbox.
 *
 */
public class InvoiceAllIncludeablesDialog {

    public static final String JOB = "Job";
    public static final String RESOURCE = "ResourceItem";
    public static final String BUDGET = "Budget";
    public static final String PROJECT = "Project";
    public static final String DRIVE = "Drive";
    public static final String TRAVEL = "Travel";
    public static final String RECEIPT = "Receipt";
    public static final String ITEMSHEET = "ItemSheet";
    public static final String FOREIGN_INVOICELINE = "ForeignInvoiceLine";
    public static final String ANTICIPATED_INVOICE = "AnticipatedInvoice";
    /**
     * Both static fields are rebuilt by every call of the first show method and are read again by
     * the action listener only when a button is pressed, so an open dialog always works with the
     * values of the most recent call.
     */
    public static Map<String, Byte> positionTypMap;
    public static List<String> infoFields;

    public static void show(Application application, View callerView, Document invoiceHeader, boolean select) {

        // get projectile component
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        ProjectileSettings settings = projectile.getSettings();

        double projectBudget = InvoiceHeader.getProjectBudget(invoiceHeader);

        // This is always false here, so findInvoiceableJobs never receives the include-all option
        // from this dialog.
        boolean includeallJobs = false;

        boolean includeOnlyExpenseJobs = settings.getIncludeOnlyExpenseProjectJobs();

        boolean includeResources = settings.getIncludeResourcesIntoInvoice();
        boolean includeBudgets = settings.getIncludeBudgetsIntoInvoice();
        boolean includeFixPriceProjects = settings.getIncludeFixPriceProjectsIntoInvoice();

        boolean includeJobsAsPlannedIntoInvoice = settings.getIncludeJobsAsPlannedIntoInvoice();

        boolean includeAnticipatedInvoices = false;
        // determine if AnticipatedInvoice template is installed so that the column can be shown
        DocumentTemplate antInvTemplate = application.getTemplate(ANTICIPATED_INVOICE);
        // The anticipated invoice list is offered whenever this template is installed, independent
        // of any setting.
        if ( antInvTemplate != null )
            includeAnticipatedInvoices = true;

        //find 'actual' jobs
        CollectionDocument jobs = new CollectionDocumentImpl(application, false);
        // With jobs as planned configured, planned jobs replace the actual invoiceable jobs and
        // the expense-only setting is not used.
        if ( !includeJobsAsPlannedIntoInvoice ) {
            jobs = InvoiceHeader.findInvoiceableJobs(invoiceHeader, includeallJobs, includeOnlyExpenseJobs, callerView, null);
        } else {
            jobs = InvoiceHeader.showJobsAsPlanned(invoiceHeader, callerView);
        }

        CollectionDocument resources = new CollectionDocumentImpl(application, false);
        if ( includeResources )
            resources = InvoiceHeader.showInvoiceableResources(invoiceHeader);

        CollectionDocument budgets = new CollectionDocumentImpl(application, false);
        if ( includeBudgets )
            budgets = InvoiceHeader.showInvoiceableBudgets(invoiceHeader);

        CollectionDocument projects = new CollectionDocumentImpl(application, false);
        if ( includeFixPriceProjects )
            projects = InvoiceHeader.showFixPriceProjects(invoiceHeader);

        // find all Drives that are reported by the project team and not already included on the invoice
        CollectionDocument drives = InvoiceHeader.showInvoiceableDrives(invoiceHeader);

        // find all ForeignInvoiceLines for the project and not already included on the invoice
        CollectionDocument foreignInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines(invoiceHeader);

        // find all ItemSheets for the project and not already included on the invoice
        CollectionDocument items = InvoiceHeader.showInvoiceableItemSheets(invoiceHeader);

        // find all Receipts for the project and not already included on the invoice
        CollectionDocument receipts = InvoiceHeader.showInvoiceableReceipts(invoiceHeader);

        // find all travels for the project and not already included on the invoice
        CollectionDocument travels = InvoiceHeader.showInvoiceableTravels(invoiceHeader);

        // find all anticipated invoices for the project and not already included on the invoice
        CollectionDocument anticipatedInvoices = InvoiceHeader.showInvoiceableAnticipatedInvoices(invoiceHeader);

        // map holding all includeables with their type name (e.g. Job, ResourceItem, Budget) as key and the collection as value
        Map<String, CollectionDocument> includeablesForType = new HashMap<String, CollectionDocument>();

        // map holding the type name as key and the name of the sum field as value
        Map<String, String> sumFieldMap = new HashMap<String, String>();
        sumFieldMap.put(JOB, "CurrentAssessableCost");
        sumFieldMap.put(RESOURCE, "CurrentAssessableCost");
        sumFieldMap.put(BUDGET, "BudgetExtern");
        sumFieldMap.put(PROJECT, "Budget");
        sumFieldMap.put(DRIVE, "BillingAmount");
        sumFieldMap.put(FOREIGN_INVOICELINE, "AmountInternal");
        sumFieldMap.put(ITEMSHEET, "AmountTotal");
        sumFieldMap.put(RECEIPT, "Amount");
        sumFieldMap.put(TRAVEL, "BillingAmount");
        sumFieldMap.put(ANTICIPATED_INVOICE, "Amount");

        // sum already billed
        double billedSum = 0.0;

        // sum of all to be billed includeables
        double toBeBilledSum = 0.0;

        //add job collection to document if it has entries
        if ( jobs.getDocumentCount() > 0 ) {
            includeablesForType.put(JOB, jobs);
            toBeBilledSum += getSum(jobs, JOB, sumFieldMap);
        }

        //add resource collection to document if it has entries
        if ( resources.getDocumentCount() > 0 ) {
            includeablesForType.put(RESOURCE, resources);
            toBeBilledSum += getSum(resources, RESOURCE, sumFieldMap);
        }

        //add budget collection to document if it has entries
        if ( budgets.getDocumentCount() > 0 ) {
            includeablesForType.put(BUDGET, budgets);
            toBeBilledSum += getSum(budgets, BUDGET, sumFieldMap);
        }

        //add project collection to document if it has entries
        if ( projects.getDocumentCount() > 0 ) {
            includeablesForType.put(PROJECT, projects);
            toBeBilledSum += getSum(projects, PROJECT, sumFieldMap);
        }

        //add drives collection to document if it has entries
        if ( drives.getDocumentCount() > 0 ) {
            includeablesForType.put(DRIVE, drives);
            toBeBilledSum += getSum(drives, DRIVE, sumFieldMap);
        }

        //add foreignInvoiceLines collection to document if it has entries
        if ( foreignInvoiceLines.getDocumentCount() > 0 ) {
            includeablesForType.put(FOREIGN_INVOICELINE, foreignInvoiceLines);
            toBeBilledSum += getSum(foreignInvoiceLines, FOREIGN_INVOICELINE, sumFieldMap);
        }

        //add items collection to document if it has entries
        if ( items.getDocumentCount() > 0 ) {
            includeablesForType.put(ITEMSHEET, items);
            toBeBilledSum += getSum(items, ITEMSHEET, sumFieldMap);
        }

        //add receipts collection to document if it has entries
        if ( receipts.getDocumentCount() > 0 ) {
            includeablesForType.put(RECEIPT, receipts);
            toBeBilledSum += getSum(receipts, RECEIPT, sumFieldMap);
        }

        //add travels collection to document if it has entries
        if ( travels.getDocumentCount() > 0 ) {
            includeablesForType.put(TRAVEL, travels);
            toBeBilledSum += getSum(travels, TRAVEL, sumFieldMap);
        }

        //add anticipatedInvoices collection to document if it has entries or the template is installed
        if ( anticipatedInvoices.getDocumentCount() > 0 || includeAnticipatedInvoices ) {
            // Unlike the other types, this list is added even when it is empty as long as the
            // template exists, so the dialog can offer the column and a new anticipated invoice
            // can be included after a Refresh.
            includeablesForType.put(ANTICIPATED_INVOICE, anticipatedInvoices);
            toBeBilledSum += getSum(anticipatedInvoices, ANTICIPATED_INVOICE, sumFieldMap);
        }

        // array of different item types shown in order of occurence
        String[] types = {JOB, RESOURCE, BUDGET, PROJECT, DRIVE, RECEIPT, TRAVEL, ITEMSHEET, FOREIGN_INVOICELINE, ANTICIPATED_INVOICE};


        // map holding the ids for the types
        positionTypMap = new HashMap<String, Byte>();
        // The job position type must follow the same setting that chose between actual and planned
        // jobs above, so both branches have to change together.
        if ( !includeJobsAsPlannedIntoInvoice ) {
            positionTypMap.put(JOB, new Byte((byte) 0));
        } else {
            positionTypMap.put(JOB, new Byte((byte) 12));
        }
        positionTypMap.put(RESOURCE, new Byte((byte) 10));
        positionTypMap.put(BUDGET, new Byte((byte) 7));
        positionTypMap.put(PROJECT, new Byte((byte) 11));
        positionTypMap.put(DRIVE, new Byte((byte) 2));
        positionTypMap.put(RECEIPT, new Byte((byte) 1));
        positionTypMap.put(TRAVEL, new Byte((byte) 3));
        positionTypMap.put(ITEMSHEET, new Byte((byte) 4));
        positionTypMap.put(FOREIGN_INVOICELINE, new Byte((byte) 5));
        positionTypMap.put(ANTICIPATED_INVOICE, new Byte((byte) 13));

        // this map holds list properties an can be used to hand AllowedDocumentType or ColumnConfig properties to the lists
        Map<String, Value> listProperties = new HashMap<String, Value>();

        // document showing e.g. the project budget, the budget already billed and to be billed
        Document c = new DocumentImpl(application);
        c.addValue("ProjectBudget", new Value(projectBudget), false);
        c.setProperty("ProjectBudget", "SubType", new Value("MONEY"));
        c.setProperty("ProjectBudget", "Enabled", new Value("0"));

        // The dialog keeps its invoice only through this link; the action listener follows it to
        // find the invoice header.
        c.addValue("Invoice", new Value(invoiceHeader.createDocumentLink()), false);

        // At this point billedSum is still 0. The real total is only computed and set after the
        // per-type loop, but the field is added here so that it already exists for setValue.
        c.addValue("BilledSum", new Value(billedSum), false);
        c.setProperty("BilledSum", "SubType", new Value("MONEY"));
        c.setProperty("BilledSum", "Enabled", new Value("0"));

        c.addValue("BillingSum", new Value(toBeBilledSum), false);
        c.setProperty("BillingSum", "SubType", new Value("MONEY"));
        c.setProperty("BillingSum", "Enabled", new Value("0"));

        // fields that are used for information and not selection
        infoFields = new ArrayList<String>();
        infoFields.add("Invoice");
        infoFields.add("ProjectBudget");
        infoFields.add("BilledSum");
        infoFields.add("BillingSum");
        // RemainingSum is registered as an info field before the field itself is added at the end
        // of the first show method.
        infoFields.add("RemainingSum");

        // Fields are added in the order of the types array, which fixes the order in which the
        // lists appear and are processed on Include.
        for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
            String type = types[typeIndex];
            if ( includeablesForType.containsKey(type) ) {
                // add a field to the art document showing the sum of already billed position of this type

                double billedTypeSum = getBilledSum(invoiceHeader, type);

                // Field names are derived from the type: for Job this gives "BilledJobs" here, the
                // list field "Jobs" further down, and the header property
                // "ColumnConfig_IncludeJobs" that is handed on under the key "ColumnConfig_Jobs"
                // to match the list field name.
                String billedTypes = "Billed" + type + "s";
                c.addValue(billedTypes, new Value(billedTypeSum), false);
                c.setProperty(billedTypes, "Enabled", new Value("0"));
                c.setProperty(billedTypes, "SubType", new Value("MONEY"));
                infoFields.add(billedTypes);

                // add properties of the included collection to the map to be handed to the list of the combined art document
                // if a column configuration was set on the invoice header for this type, using the keys
                // AllowedDocumentType_<documentType>s and ColumnConfig_<documentType>s

                Value columnConfig = invoiceHeader.getProperty("ColumnConfig_Include" + type + "s");
                if ( columnConfig != null ) {
                    // filter for documents by allowed types
                    listProperties.put("AllowedDocumentType_" + type + "s", new Value(type));
                    listProperties.put("ColumnConfig_" + type + "s", columnConfig);
                }

                // copy collections of includeables to the art document
                CollectionDocument includeables = includeablesForType.get(type);
                // The collection is copied into a field named after the type plus "s", which is
                // the same name used for list properties and actions.
                c.addValue(type + "s", new Value(includeables.getCollection()), false);
            }
        }

        // sum of all billed invoices of the project
        billedSum = getBilledSum(invoiceHeader, null);
        c.setValue("BilledSum", new Value(billedSum));

        // sum of budget minus already billed minus sum of all includable sums
        c.addValue("RemainingSum", new Value(projectBudget - billedSum - toBeBilledSum), false);
        c.setProperty("RemainingSum", "SubType", new Value("MONEY"));
        c.setProperty("RemainingSum", "Enabled", new Value("0"));

        show(application, c, listProperties, select);
    }

    /**
     * @param artDocument           the document with all the includeables
     * @param listFieldProperties   a map holding the properties of the includeable lists (allowed types and column configurations)
     * @param select                select all includeables (of one type)
     */
    public static void show(Application application, Document artDocument, Map listFieldProperties, boolean select) {

        try {
            // prepare rav settings, for each collection we allow showing a list
            HashSet<String> ravDefinitions = new HashSet<String>();

            // Every field that is not listed in infoFields is treated as a list of includeables,
            // so any other field added to the art document must hold a collection.
            for (int fieldIndex = 0; fieldIndex < artDocument.size(); fieldIndex++) {
                String fieldName = artDocument.getName(fieldIndex);

                // skip all fields that are "info" fields and not intended for selection
                if ( infoFields.contains(fieldName) ) {
                    continue;
                }

                // enable action buttons
                artDocument.setProperty(fieldName, "Action_Include" + fieldName, new Value("actionEvent:Include" + fieldName));
                // The toolbar of each list is reduced to selection; entries cannot be created,
                // pasted, cut or searched from here.
                artDocument.setProperty(fieldName, "ShowQuickSearch", new Value(false));
                artDocument.setProperty(fieldName, "ShowListTag", new Value(true));
                artDocument.setProperty(fieldName, "ShowFind", new Value(false));
                artDocument.setProperty(fieldName, "ShowPaste", new Value(false));
                artDocument.setProperty(fieldName, "ShowCut", new Value(false));
                artDocument.setProperty(fieldName, "ShowNew", new Value(false));
                ravDefinitions.add("SHOW_LIST_" + fieldName);

                if ( listFieldProperties != null ) {
                    // create key value pairs from the map to be added to the properties of the list fields of the document
                    // this is used to e.g. restrict the document types of the selected entries but shows only one list
                    Iterator i = listFieldProperties.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry entry = (Map.Entry) i.next();
                        String propertyName = (String) entry.getKey();
                        Value propertyValue = (Value) entry.getValue();

                        //set column config
                        if ( propertyName.equals("ColumnConfig_" + fieldName) ) {
                            artDocument.setProperty(fieldName, "ColumnConfig", propertyValue);
                        }

                        // the property AllowedDocumentType (without underscore) holds instructions to the list field for filtering the documents
                        // set type
                        if ( propertyName.equals("AllowedDocumentType_" + fieldName) ) {
                            // map the Resource type to ResourceItem
                            if ( propertyValue.stringValue().equals("Resource") ) {
                                // Maps the type "Resource" to "ResourceItem" so the value matches
                                // the RESOURCE key of positionTypMap when lines are created.
                                propertyValue = new Value("ResourceItem");
                            }
                            artDocument.setProperty(fieldName, "AllowedDocumentType", propertyValue);
                        }
                    }
                }

                // mark entries as selected
                if ( select ) {
                    // Preselection marks every entry of every list, because select applies to all
                    // lists.
                    artDocument.collectionValue(fieldName).selectAll(true);
                }
            }

            try {
                View view = new BasicView(application);

                view.setDocument(artDocument);

                try {
                    RapidView rapidView = new RapidView(application, Fullname.fullname("config/views/CombinedSelectAndInclude.rav"), ravDefinitions);
                    rapidView.install(view);
                } catch (IOException ex) {
                    // If the view definition cannot be read, the error is only logged and the view
                    // is still shown.
                    application.log(ex);
                }

                application.show(view);

                // The listener is attached after the view is shown and handles the Include,
                // SelectAll, CreateNewAnticipatedInvoice and Refresh commands. Other commands,
                // including the per-list Include<field> actions, are not handled here.
                view.setActionListener(new ExtendedActionListener() {

                    public void actionPerformed(ActionEvent e) throws Exception {

                        View view = (View) e.getSource();

                        Document containerDocument = view.getDocument();
                        Application application = containerDocument.getApplication();
                        
                        // Follows the link stored in the Invoice info field when the art document
                        // was built.
                        Document invoiceDocument = containerDocument.followLink("Invoice", false);

                        StringList errorMsg;

                        //this button includes all selected entries of all lists and creates the corresponding InvoiceLines
                        if ( e.getActionCommand().equals("Include") ) {
                            // check for entries in the lists
                            errorMsg = new StringList("\n");
                            for (int fieldIndex = 0; fieldIndex < containerDocument.size(); fieldIndex++) {
                                String fieldName = containerDocument.getName(fieldIndex);

                                // skip all fields that are "info" fields and not intended for selection
                                if ( infoFields.contains(fieldName) ) {
                                    continue;
                                }

                                // get the type (name of collection) to set the position typ
                                Value type = containerDocument.getProperty(fieldName, "AllowedDocumentType");
                                if ( type == null ) {
                                    // without a list property the type is the list field name minus the trailing "s"
                                    type = new Value(fieldName.substring(0, fieldName.length() - 1));
                                }

                                // The type comes from the AllowedDocumentType list property, which
                                // the second show method sets only for lists whose name has a
                                // matching AllowedDocumentType_ entry. The first show method
                                // creates that entry only when the invoice header carries a
                                // ColumnConfig_Include<type>s property.
                                if ( positionTypMap.containsKey(type.stringValue()) ) {
                                    ValueList includeables = containerDocument.collectionValue(fieldName);

                                    for (int includeIndex = 0; includeIndex < includeables.size(); includeIndex++) {

                                        if ( includeables.isSelected(includeIndex) ) {

                                            Value selectedValue = includeables.get(includeIndex);

                                            // check if this entry already exists
                                            if ( !checkExistingLines(selectedValue, invoiceDocument, errorMsg) ) {
                                                byte positionType = positionTypMap.get(type.stringValue()).byteValue();
                                                Document sourceDoc = application.getDocument(selectedValue.documentLinkValue());
                                                
                                                Position newLine = new InvoiceLine(invoiceDocument, sourceDoc, positionType);
                                                // Each new line is saved on its own as soon as it is
                                                // created. The header is reloaded afterwards so that
                                                // its line collection includes them.
                                                newLine.getDocument().save(true);
                                            }
                                        }

                                    }

                                }

                            }

                            // The reload has to come before showing and saving the invoice,
                            // otherwise the header would still hold its lines from before the
                            // include.
                            invoiceDocument.reload();
                            application.show(invoiceDocument);
                            application.show(view);

                            invoiceDocument.save(true);

                            // If any duplicate was reported, the dialog stays open to show the
                            // messages; otherwise it is closed.
                            if ( errorMsg.size() > 0 ) {
                                view.showDialog(new ViewDialog((byte) 1, errorMsg.toString(), ""));
                            } else
                                application.close(view);
                        }

                        else

                        // dialog window is reloaded with all entries selected
                        if ( e.getActionCommand().equals("SelectAll") ) {

                            application.close(view);
                            // Select all closes the dialog and builds it again from scratch, so
                            // all collections and sums are recomputed and every entry is marked
                            // selected.
                            InvoiceAllIncludeablesDialog.show(application, view, invoiceDocument, true);
                        }

                        else

                        if ( e.getActionCommand().equals("CreateNewAnticipatedInvoice") ) {

                            Document newAntInvoice = application.create(ANTICIPATED_INVOICE);
                            // The new anticipated invoice is linked to the invoice's project. It
                            // is only listed here after Refresh rebuilds the dialog.
                            newAntInvoice.setValue("Project", invoiceDocument.getValue("Project"));
                            application.show(newAntInvoice);
                        }

                        else

                        // dialog window is reloaded, this is needed if a new anticipated invoice was created and should be included now
                        if ( e.getActionCommand().equals("Refresh") ) {

                            application.close(view);
                            // Rebuilds the dialog without preselection so that includeables
                            // created in the meantime are picked up.
                            InvoiceAllIncludeablesDialog.show(application, view, invoiceDocument, false);
                        }

                    }
                });

            } catch (ApplicationException ex) {
                application.show(ex);
            }
        }
        catch (Throwable throwable) {
            // Checked exceptions pass through unchanged even though this method declares none.
            throw sneakyThrow(throwable);
        }

    }

    /**
     * Check if there are existing InvoiceLines for the selected object, add the Title to the StringList error message if a line already exists.
     *
     * @return true if a line already exists, else false
     */
    public static boolean checkExistingLines(Value sourceLink, Document headerDocument, StringList errorMsg) {

        boolean doesExist = false;

        Application application = headerDocument.getApplication();

        // check each line of the invoice
        ValueList lines = headerDocument.collectionValue("InvoiceLines");

        for (int positionIndex = 0; positionIndex < lines.size(); positionIndex++) {
            DocumentLink oldLineLink = (lines.get(positionIndex)).documentLinkValue();
            // Access control is switched off on the link so that lines the current user cannot
            // open still count as existing.
            oldLineLink.setAccessControl(false);
            try {
                Document oldLine = application.getDocument(oldLineLink);

                Value oldSource = oldLine.getValue("Source");

                // The comparison stops at the first match, so each source produces at most one
                // message.
                if ( oldSource != null && oldSource.equals(sourceLink) ) {
                    // add an error message depending on the document type (InvoiceLine or DeliveryNoteLine)
                    if ( oldLine.getType().equals("InvoiceLine") ) {
                        errorMsg.add(new String(application.getCaption("An InvoiceLine with this source already exists") + ": " + application.getCaption(sourceLink.documentLinkValue())));
                    } else {
                        errorMsg.add(new String(application.getCaption("A delivery note line with this source already exists") + ": " + application.getCaption(sourceLink.documentLinkValue())));
                    }

                    doesExist = true;
                    return doesExist;
                }

            } catch (Exception ex) {
                // A line that cannot be loaded is reported to the application and treated as no
                // match, so the check goes on with the next line.
                application.handleException(ex);
            }
        }

        return doesExist;
    }

    /**
     * @param cd        a CollectionDocument with the objects
     * @param type      the type of the collection
     * @param sumFieldMap   the map with the corresponding sum field name for every type
     * @return the sum of the collection
     */
    private static double getSum(CollectionDocument cd, String type, Map sumFieldMap) {
        // Sums the configured amount field over every document of one includeable collection.
        double sum = 0;
        for (int i = 0; i < cd.getDocumentCount(); i++) {
            Document doc = cd.getDocument(i);
            if ( sumFieldMap.containsKey(type) ) {
                String sumField = (String) sumFieldMap.get(type);
                // Documents without the sum field add nothing, and a type without an entry in the
                // map sums to 0. Each value is rounded to two decimals before adding, so 12.344
                // and 7.331 give 12.34 + 7.33 = 19.67.
                if ( doc.hasValue(sumField) )
                    sum += Value.round(doc.doubleValue(sumField), 2);
            }
        }
        return sum;
    }

    /**
     * @param invoiceHeaderDoc  the invoice header document
     * @param type              the type of the position source (e.g. Job, ItemSheet)
     * @return the sum of all positions with specified or without (=null) type
     */
    private static double getBilledSum(Document invoiceHeaderDoc, String type) {
        // Sums over the project's invoice headers whose InvoiceStatus is BILLED. With a null type
        // it adds each invoice's InvoiceAmount; otherwise it adds the AmountExternal of lines
        // whose Source link has exactly that type. Because of this, the per-type sums need not add
        // up to the total.
        double sumBilled = 0;

        InvoiceHeader invUtil = new InvoiceHeader(invoiceHeaderDoc);
        Project projectUtil = invUtil.getProject();

        // get all invoice header documents and sum up positions for the type
        Vector<QueryExpression> invoiceExpressions = new Vector<QueryExpression>();
        QueryExpression exp = Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString()));
        invoiceExpressions.add(exp);
        CollectionDocument invoices = projectUtil.getActualOfType(true, true, "InvoiceHeader", new Vector<QueryExpression>(), invoiceExpressions);

        // for each invoice, add the line to the sum if the type corresponds
        for (int invoiceIndex = 0; invoiceIndex < invoices.getDocumentCount(); invoiceIndex++) {
            Document currentInvoice = invoices.getDocument(invoiceIndex);
            if ( type == null ) {
                sumBilled += currentInvoice.doubleValue("InvoiceAmount");
            } else {
                InvoiceHeader currInvUtil = new InvoiceHeader(currentInvoice);

                // get the invoice lines
                CollectionDocument lines = currInvUtil.getLines();

                // go through all lines that have a source
                for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
                    Document lineDoc = lines.getDocument(lineIndex);
                    // Lines without a source cannot be matched to a type and are skipped.
                    if ( !lineDoc.getValue("Source").isNull() ) {
                        DocumentLink sourceLink = lineDoc.documentLinkValue("Source");

                        // test if type matches
                        if ( sourceLink.getType().equals(type) ) {
                            // add value of line
                            sumBilled += lineDoc.doubleValue("AmountExternal");
                        }
                    }
                }
            }

        }
        return sumBilled;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast lets any throwable be thrown as an unchecked one. The declared return
        // type only allows callers to write "throw sneakyThrow(...)", and the method never
        // actually returns.
        throw (T) thrown;
    }

}
