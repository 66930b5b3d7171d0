/*
 * Builds and refreshes a ticket overview screen. The constructor registers filter fields and list
 * settings in the view's document, adds the module navigation buttons and installs the layout from
 * a RapidView file. Every command then goes through actionPerformed: it copies the document's
 * filter values and statistics flag into the builder, either switches module or hands the command
 * to a helper, and finally reloads the ticket list and rebuilds the screen. The builder holds the
 * shared state (filters, module navigator, ticket list, statistics) that the handlers change and
 * updateView reads.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Map;

public class ViewTicketsView extends BasicView implements ExtendedActionListener {

    /**
     * Refreshed from getDocument at the start of each actionPerformed; the filters and the
     * statistics flag are read from it.
     */
    Document viewDoc;
    /**
     * Built with this view as its target; receives every command that is not a module selection.
     */
    private ActionListenerHelper actionDelegator = new ActionListenerHelper(this);

    /**
     * Layout file installed by getRapidView in both buildView and updateView, each time after the
     * dynamic buttons and tables have been added.
     */
    private static final String RAV_FILENAME = "ViewTickets.rav";


    /**
     * Holds the navigation, filter, ticket list and statistics state that the handlers change and
     * updateView reads.
     */
    ViewTicketsViewBuilder viewBuilder;


    public ViewTicketsView(Application application) {
        super(application);

        // Runs before buildView, which writes its fields into document.
        getDocument(true);

        // Routes the view's commands to actionPerformed below.
        setActionListener(this);

        // Must exist before buildView, because showModuleList reads its module navigator.
        viewBuilder = new ViewTicketsViewBuilder(application);

        buildView();
    }


    public void actionPerformed(ActionEvent e) throws Exception {

        // Runs on every command, before any builder member is used here.
        viewBuilder.lazyInit();

        viewDoc = getDocument();
        // Filters are copied before the command runs, so values that clearFilter writes into the
        // document are not read until the next command; clearFilter clears the builder's filters
        // itself for that reason.
        viewBuilder.filters.setFilters(viewDoc);
        viewBuilder.ticketStatistics.setShowStatistics
            (viewDoc.booleanValue("ShowStats"));


        // Module buttons carry their module id in the command, as in SelectModule_42, so they are
        // matched by prefix rather than passed to actionDelegator.
        if (e.getActionCommand().startsWith("SelectModule_")) {
            selectModule(e);
        }
        else {
            actionDelegator.handle(e);
        }

        // Reloading after the command means the list reflects the module or filters just chosen.
        viewBuilder.ticketListManager.reload();

        updateView();
    }


    private void buildView() {

        document.addValue("KeyStub", new Value("1"), true);

        // Fields are registered with their initial values; clearFilter writes the same values
        // back, so the two places must be kept in step.
        document.addValue("QueryValue", new Value(""), false);
        document.setProperty("QueryValue","Size", new Value(20));
        document.addValue("UseFulltextQuery", new Value(true), false);

        document.addValue("EmployeeValue", new Value((byte)8),false);
        document.setProperty("EmployeeValue","Query",new Value("Employees"));
        // Each ShowX property set to 0 switches that action off for the field; the same pattern
        // repeats for the fields below.
        document.setProperty("EmployeeValue","ShowRemove",new Value("0"));
        document.setProperty("EmployeeValue","ShowInsert",new Value("0"));
        document.setProperty("EmployeeValue","ShowPaste",new Value("0"));
        document.addValue("IncludeDeveloperValue", new Value(true), false);
        document.addValue("IncludeTesterValue", new Value(true), false);

        document.addValue("FixedVersionStartValue", new Value((byte)8),false);
        document.setProperty("FixedVersionStartValue","Query",new Value("ModuleVersions"));
        document.setProperty("FixedVersionStartValue","ShowRemove",new Value("0"));
        document.setProperty("FixedVersionStartValue","ShowInsert",new Value("0"));
        document.setProperty("FixedVersionStartValue","ShowAdd",new Value("0"));
        document.setProperty("FixedVersionStartValue","ShowPaste",new Value("0"));
        document.setProperty("FixedVersionStartValue","ShowGoto",new Value("0"));

        document.addValue("FixedVersionEndValue", new Value((byte)8),false);
        document.setProperty("FixedVersionEndValue","Query",new Value("ModuleVersions"));
        document.setProperty("FixedVersionEndValue","ShowRemove",new Value("0"));
        document.setProperty("FixedVersionEndValue","ShowInsert",new Value("0"));
        document.setProperty("FixedVersionEndValue","ShowAdd",new Value("0"));
        document.setProperty("FixedVersionEndValue","ShowPaste",new Value("0"));
        document.setProperty("FixedVersionEndValue","ShowGoto",new Value("0"));

        document.addValue("StatusValue",new Value((byte)7),false);
        document.setProperty("StatusValue","Collection",new Value("ProductManagement_Ticket_State"));
        document.setProperty("StatusValue","ShowRemove",new Value("0"));
        document.setProperty("StatusValue","ShowPaste",new Value("0"));
        document.setProperty("StatusValue","ShowInsert",new Value("0"));
        document.setProperty("StatusValue","ShowAdd",new Value("0"));
        document.setProperty("StatusValue","CaptionsCategory",new Value("Value.Status"));

        document.addValue("TypeValue",new Value((byte)7),false);
        document.setProperty("TypeValue","Collection",new Value("Ticket_Type"));
        document.setProperty("TypeValue","ShowRemove",new Value("0"));
        document.setProperty("TypeValue","ShowPaste",new Value("0"));
        document.setProperty("TypeValue","ShowInsert",new Value("0"));
        document.setProperty("TypeValue","ShowAdd",new Value("0"));

        document.addValue("SeverityValue",new Value((byte)7),false);
        document.setProperty("SeverityValue","Collection",new Value("ProductManagement_Ticket_Severity"));
        document.setProperty("SeverityValue","ShowRemove",new Value("0"));
        document.setProperty("SeverityValue","ShowPaste",new Value("0"));
        document.setProperty("SeverityValue","ShowInsert",new Value("0"));
        document.setProperty("SeverityValue","ShowAdd",new Value("0"));
        document.setProperty("SeverityValue","CaptionsCategory",new Value("Value.Severity"));

        document.addValue("TicketList",new Value((byte)7),false);
        document.setProperty("TicketList","Type",new Value("COLLECTION"));
        // The list's column layout is taken from the ModuleHead template's Tickets ColumnConfig
        // property.
        document.setProperty("TicketList","ColumnConfig",application.getTemplate("ModuleHead").getProperty("Tickets","ColumnConfig"));
        document.setProperty("TicketList","ShowSort",new Value("1"));
        document.setProperty("TicketList","ShowListTag",new Value("1"));
        document.setProperty("TicketList","AllowedDocumentType",new Value("Ticket"));
        document.setProperty("TicketList","ShowCut",new Value("0"));
        document.setProperty("TicketList","ShowRemove",new Value("0"));
        document.setProperty("TicketList","ShowDelete",new Value("0"));
        document.setProperty("TicketList","ShowCopy",new Value("0"));
        document.setProperty("TicketList","ShowPaste",new Value("0"));
        document.setProperty("TicketList","ShowNew",new Value("0"));
        document.setProperty("TicketList","ShowFind",new Value("0"));
        document.setProperty("TicketList","ShowInvert",new Value("0"));

        document.addValue("StdVersionValue", new Value(false), false);

        document.addValue("CustomersValue",new Value((byte)7),false);
        document.setProperty("CustomersValue","Type",new Value("COLLECTION"));
        document.setProperty("CustomersValue","Query",new Value("ProjectCustomers"));
        document.setProperty("CustomersValue","ShowPaste",new Value("0"));
        document.setProperty("CustomersValue","ShowInsert",new Value("0"));
        document.setProperty("CustomersValue","Null",new Value("0"));
        document.setProperty("CustomersValue","ShowSort",new Value("1"));
        document.setProperty("CustomersValue","DefaultType",new Value("DOCUMENT_LINK"));
        document.setProperty("CustomersValue","IsSelectBox",new Value("1"));
        document.setProperty("CustomersValue","AllowDuplicates",new Value("0"));

        document.addValue("DateStartValue",new Value((byte)4),false);
        document.addValue("DateEndValue",new Value((byte)4),false);
        // Not reset by clearFilter; actionPerformed copies it into the statistics builder on every
        // command.
        document.addValue("ShowStats", new Value(false), false);

        document.addValue("ModuleLink", new Value((byte)8), false);
        document.setProperty("ModuleLink","ShowPaste",new Value("0"));
        document.setProperty("ModuleLink","ShowRemove",new Value("0"));

        // Buttons are added before the layout is installed, the same order updateView uses.
        showModuleList();

        RapidView rapidView = getRapidView(this,RAV_FILENAME,null);
        rapidView.install(this);

        get("StatisticContentTable").setVisible(false);
        get("ModuleLink").setVisible(false);
    }


    private void updateView() {

        // Runs first; the rest of the method adds the module buttons, statistic tables and layout
        // afresh.
        clear();

        // Builder errors, if any, are shown in a log view ahead of the rest.
        if (viewBuilder.getErrors().size() > 0)
            createLogView(viewBuilder.getErrors());

        showModuleList();

        CollectionDocument tickets = viewBuilder.ticketListManager.
            getTickets();
        // When the manager has no collection, TicketList keeps whatever value it had.
        if (tickets.getCollection() != null)
            document.setValue("TicketList",new Value(tickets.getCollection()));


        boolean show = viewBuilder.ticketStatistics.showStatistics();
        // Statistics are only computed when ShowStats was on for this command; otherwise the
        // container is hidden below.
        if (show) {
            viewBuilder.ticketStatistics.buildStatistics();
            addStatisticTable("StatusTable",             viewBuilder.ticketStatistics.getStatusStatistic());
            addStatisticTable("TypeTable",               viewBuilder.ticketStatistics.getTypeStatistic());
            addStatisticTable("SeverityTable",           viewBuilder.ticketStatistics.getSeverityStatistic());
            addStatisticTable("DevelopersTable",         viewBuilder.ticketStatistics.getDeveloperStatistic());
            addStatisticTable("TestersTable",            viewBuilder.ticketStatistics.getTesterStatistic());
        }

        // The layout is installed again after the dynamic components, then the statistics
        // container's visibility follows show.
        RapidView rapidView = getRapidView(this,RAV_FILENAME,null);
        rapidView.install(this);
        get("StatisticContentTable").setVisible(show);

        viewBuilder.setModuleOnDisplayDescription(this);

        // The module count caption is only set while viewNonassignedTickets is false.
        if (! viewBuilder.moduleNavigator.viewNonassignedTickets)
            get("ModuleCount").setCaption
                (new LocalizedString("ViewTicket", "ModuleCount $0",viewBuilder.moduleNavigator.
                                     getModulesConsideredCount()+"").toString(application));

        redisplay();
    }

    
    private void showModuleList() {

        // Modules are reloaded on each call, so the buttons follow the navigator's current module.
        viewBuilder.moduleNavigator.reloadModulesOnDisplay();
        CollectionDocument modules = viewBuilder.moduleNavigator.getModulesOnDisplay();

        // actRow, the last Geometry argument, is 2 for the unassigned button, 5 for the tree
        // button, 7 for the parent button when present, then one per module; with a selected
        // module and three modules those get 9, 10 and 11, without one 7, 8 and 9.
        int actRow = 2;
        addButton(new Geometry(1, 1, 1, actRow),application.getCaption("ViewTicket", "Unassigned tickets"),
                  "scroll_next_b1_lightgray_16.gif",application.getCaption("ViewTicket", "Unassigned tickets"),
                  "actionEvent:SelectUnassignedTickets","ModuleListTable");

        actRow = actRow + 3;
        addButton(new Geometry(1, 1, 1, actRow),application.getCaption("ViewTicket", "Wood level"),
                  "tree_b1_lightgray_16.gif",application.getCaption("ViewTicket", "Wood level"),
                  "actionEvent:SelectWoodLevel","ModuleListTable");

        actRow = actRow + 2;
        // The parent button appears only when a module is selected, and then moves the module
        // buttons down by two.
        if (viewBuilder.moduleNavigator.getSelectedModule() != null) {
            addButton(new Geometry(1, 1, 1, actRow),null,
                      "more_b1_lightgray_16.gif",
                      "Go to upper level",
                      "actionEvent:SelectParentModule","ModuleListTable");
            actRow = actRow + 2;
        }

        // A null module collection adds no module buttons; the fixed buttons above still appear.
        for (int i=0; (modules!=null) && (i < modules.getDocumentCount()); i++) {
            Document mod = modules.getDocument(i);
            // Each command ends with the module Id, which selectModule turns back into a link.
            addButton(new Geometry(1,1,1,actRow), mod.get("Name").toString(),
                      "scroll_next_b1_lightgray_16.gif", "Select this ModuleHead",
                      "actionEvent:SelectModule_" + mod.get("Id"),"ModuleListTable");
            actRow++;
        }
    }


    private void addStatisticTable(String tablename, Map map) {

        // Starts at 1 and grows by one per map entry.
        int rowBorder = 1;

        // placeholder when there are no statistics
        if (map.size() == 0) {
            // The placeholder uses the first row the entries would have used; the loop below adds
            // nothing for an empty map.
            ViewComponent vc = addLabel(new Geometry(2, 1, 1, rowBorder),application.getCaption("ViewTicket", "no statistics"),tablename);
            vc.setFontSize(1);
        }

        // add fields
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            // Keys are turned into strings for both the label and the lookup; values must be
            // Integer, or the cast below throws ClassCastException.
            String key = "" + i.next();
            ViewComponent vc = addLabel(new Geometry(1,1,1,rowBorder), key, tablename);
            vc.setFontSize(1); vc.setWidth("90%");
            // The count label shares rowBorder with its key label and is 10% wide against the
            // key's 90%.
            vc = addLabel(new Geometry(1,1,2,rowBorder), "" + (Integer) map.get(key), tablename);
            vc.setFontSize(1); vc.setWidth("10%");
            rowBorder++;
        }
    }



    public void selectModule(ActionEvent e) throws Exception {
        // The id is everything after the first underscore: SelectModule_42 yields 42, and an id
        // that itself contains underscores is kept whole.
        int itidx = e.getActionCommand().indexOf("_");
        String id=e.getActionCommand().substring(itidx + 1);
        // The module is addressed as a ModuleHead document link built from the parsed id.
        viewBuilder.moduleNavigator.setModule(new DocumentLink(".", "Default", "ModuleHead",Value.create(id))); 
    }

    public void selectWoodLevel(ActionEvent e, View view) throws Exception {
        // The module list and tickets follow through actionPerformed's reload and updateView.
        viewBuilder.moduleNavigator.setWoodLevel();
    }

    public void selectUnassignedTickets(ActionEvent e, View view) throws Exception {
        // As with the other navigation handlers, the new selection shows up through the reload and
        // updateView that follow.
        viewBuilder.setUnassignedTickets();
    }

    public void selectParentModule(ActionEvent e, View view) throws Exception {
        viewBuilder.moduleNavigator.setUpperModule();
    }

    /**
     * Needs no body: actionPerformed copies the filters before and reloads the ticket list after
     * every command.
     */
    public void doFilter(ActionEvent e, View view) throws Exception {
    }

    public void reloadCache(ActionEvent e, View view) throws Exception {
        // Refreshes the builder's cache; actionPerformed then reloads the ticket list as for every
        // command.
        viewBuilder.loadCache(true);
    }

    /**
     * Resets each filter field to the value buildView registered; ShowStats, ModuleLink and
     * KeyStub are left as they are.
     */
    public void clearFilter(ActionEvent e, View view) throws Exception {
        document.setValue("QueryValue", new Value(""));
        document.setValue("UseFulltextQuery", new Value(true));
            document.setValue("EmployeeValue", new Value((byte)8));
            document.setValue("IncludeDeveloperValue", new Value(true));
            document.setValue("IncludeTesterValue", new Value(true));
        document.setValue("FixedVersionStartValue", new Value((byte)8));
        document.setValue("FixedVersionEndValue", new Value((byte)8));
        document.setValue("StatusValue", new Value((byte)7));
        document.setValue("TypeValue", new Value((byte)7));
        document.setValue("SeverityValue", new Value((byte)7));
        document.setValue("TicketList", new Value((byte)7));
        document.setValue("CustomersValue", new Value((byte)7));
        document.setValue("DateStartValue", new Value((byte)4));
        document.setValue("DateEndValue", new Value((byte)4));
        document.setValue("StdVersionValue", new Value(false));
        // Needed because actionPerformed copied the old document values into the builder's filters
        // before this handler ran.
        viewBuilder.filters.clear();
    }

    public void showModule(ActionEvent e, View view) throws Exception {
        // Opens the module the navigator currently has selected.
        application.show(viewBuilder.moduleNavigator.getSelectedModule());
    }
}
