/*
 * Shows a ticket browser: a filter form whose values live in the view's document, a column of
 * module navigation buttons, the filtered ticket list and optional statistics tables. The
 * constructor fills the document from stored user preferences, lays the view out from
 * ViewTickets.rav, and loads tickets at once only if a stored filter was found. Every user action
 * passes through actionPerformed. It copies the document's filter values into viewBuilder.filters,
 * runs the command, reloads the ticket list and rebuilds the components in updateView.
 * storeSettings and setPref persist the filter values under PREFIX, and getPref reads them back
 * under the same names.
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
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.userpref.util.UserPrefUtils;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.document.ModuleHeadDocument;
import de.norvovex.pmkernel.document.ModuleVersionDocument;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ViewTicketsView
extends BasicView
implements ExtendedActionListener {

  private ActionListenerHelper actionDelegator;
  /**
   * Layout file installed by both buildView and updateView, each time with the current
   * ravDefinitions.
   */
  private static final String RAV_FILENAME ="ViewTickets.rav";
  /**
   * Prepended to every preference name by getPref and setPref, so a value stored under
   * "StatusValue" is read back under the same full key.
   */
  private static final String PREFIX =
      "projectile.productManagement.ticketsFilter.";
  
  /**
   * Shared by all handlers: holds filters, ticketStatistics, ticketListManager and
   * moduleNavigator, whose state carries over between actions.
   */
  ViewTicketsViewBuilder viewBuilder;
  private ProductManagementModule productManagementModule;
  /**
   * Definition flags handed to getRapidView; the only flag added is "HAS_STANDARD_FLAG", when the
   * Ticket template has IsStandardFeature.
   */
  private HashSet ravDefinitions = new HashSet();
  private UserPreferences userPreferences;
  
  //true if user used any filter before
  private boolean hasAnyStoredFilters = false;


  /**
   * Order matters: the document must exist before buildView writes into it, and viewBuilder must
   * exist before buildView because showModuleList uses its moduleNavigator. hasAnyStoredFilters is
   * only set as a side effect of the getPref calls inside buildView.
   */
  public ViewTicketsView (Application application,
      UserPreferences userPreferences) {
    super (application);
    this.userPreferences= userPreferences;
    productManagementModule= (ProductManagementModule) application.getModule (
        "ProductManagement");

    this.actionDelegator= new ActionListenerHelper (this);

    // Must run before buildView, which adds every filter value to the inherited document.
    getDocument (true);

    setActionListener (this);
    viewBuilder= new ViewTicketsViewBuilder (application);
    this.setIcon ("blocks");
    buildView ();
    // With stored filters, tickets are loaded and shown immediately; otherwise the list stays
    // empty until the first action.
    if (hasAnyStoredFilters) {
      viewBuilder.filters.setFilters (document);
      viewBuilder.ticketStatistics.setShowStatistics (
          document.booleanValue ("ShowStats"));
      viewBuilder.loadCache (false);
      viewBuilder.ticketListManager.reload ();
      updateView ();
    }
  }


  /**
   * Filters are read from the document before the command runs, so a handler sees what the user
   * last entered; afterwards the list is reloaded and the view rebuilt for every command.
   */
  @Override
  public void actionPerformed (ActionEvent actionEvent)
  throws Exception {
    viewBuilder.lazyInit ();
    Document viewDoc= getDocument ();
    viewBuilder.filters.setFilters (viewDoc);
    viewBuilder.ticketStatistics.setShowStatistics (
        viewDoc.booleanValue ("ShowStats"));

    // Module buttons carry "SelectModule_" followed by the module Id, built in showModuleList, and
    // are routed here directly rather than through actionDelegator.
    if (actionEvent.getActionCommand ().startsWith ("SelectModule_")) {
      selectModule (actionEvent);
    } else {
      actionDelegator.handle (actionEvent);
    }
    viewBuilder.ticketListManager.reload ();

    updateView ();
  }


  /**
   * Each filter value starts from its stored preference or a default, and its properties configure
   * the editor; "0" turns a button off. Module buttons are added before the layout is installed.
   * The statistics table, ModuleLink and CreateTicket start hidden until updateView decides.
   */
  private void buildView () {
    document.addValue ("KeyStub", new Value ("1"), true);

    document.addValue ("QueryValue", getPref ("QueryValue", (byte) 0), false);
    document.setProperty ("QueryValue", "Size", new Value (20));
    document.addValue ("UseFulltextQuery", getPref ("UseFulltextQuery", new Value (true)),
        false);

    document.addValue ("EmployeeValue", getPref ("EmployeeValue", (byte) 8),
        false);
    document.setProperty ("EmployeeValue", "Query", new Value ("Employees"));
    document.setProperty ("EmployeeValue", "ShowRemove", new Value ("0"));
    document.setProperty ("EmployeeValue", "ShowInsert", new Value ("0"));
    document.setProperty ("EmployeeValue", "ShowPaste", new Value ("0"));

    document.addValue ("IncludeDeveloperValue",
        getPref ("IncludeDeveloperValue", new Value (true)), false);
    document.addValue ("IncludeTesterValue",
        getPref ("IncludeTesterValue", new Value (true)), false);

    document.addValue ("FixedVersionStartValue",
        getPref ("FixedVersionStartValue", (byte) 8), false);
    document.setProperty ("FixedVersionStartValue", "Query",
        new Value ("ModuleVersions"));
    document.setProperty ("FixedVersionStartValue", "ShowRemove", new Value ("0"));
    document.setProperty ("FixedVersionStartValue", "ShowInsert", new Value ("0"));
    document.setProperty ("FixedVersionStartValue", "ShowAdd", new Value ("0"));
    document.setProperty ("FixedVersionStartValue", "ShowPaste", new Value ("0"));
    document.setProperty ("FixedVersionStartValue", "ShowGoto", new Value ("0"));

    document.addValue ("FixedVersionEndValue", getPref ("FixedVersionEndValue",
        (byte) 8), false);
    document.setProperty ("FixedVersionEndValue", "Query", new Value ("ModuleVersions"));
    document.setProperty ("FixedVersionEndValue", "ShowRemove", new Value ("0"));
    document.setProperty ("FixedVersionEndValue", "ShowInsert", new Value ("0"));
    document.setProperty ("FixedVersionEndValue", "ShowAdd", new Value ("0"));
    document.setProperty ("FixedVersionEndValue", "ShowPaste", new Value ("0"));
    document.setProperty ("FixedVersionEndValue", "ShowGoto", new Value ("0"));

    document.addValue ("StatusValue", getPref ("StatusValue", (byte) 7), false);
    document.setProperty ("StatusValue", "Collection",
        new Value ("ProductManagement_Ticket_State"));
    document.setProperty ("StatusValue", "ShowPaste", new Value ("0"));
    document.setProperty ("StatusValue", "ShowInsert", new Value ("0"));
    document.setProperty ("StatusValue", "ShowAdd", new Value ("0"));
    document.setProperty ("StatusValue", "CaptionsCategory",
        new Value ("Value.Status"));

    document.addValue ("TypeValue", getPref ("TypeValue", (byte) 7), false);
    document.setProperty ("TypeValue", "Collection", new Value ("Ticket_Type"));
    document.setProperty ("TypeValue", "ShowPaste", new Value ("0"));
    document.setProperty ("TypeValue", "ShowInsert", new Value ("0"));
    document.setProperty ("TypeValue", "ShowAdd", new Value ("0"));
  

    document.addValue ("SeverityValue", getPref ("SeverityValue", (byte) 7), false);
    document.setProperty ("SeverityValue", "Collection",
        new Value ("ProductManagement_Ticket_Severity"));
    document.setProperty ("SeverityValue", "ShowPaste", new Value ("0"));
    document.setProperty ("SeverityValue", "ShowInsert", new Value ("0"));
    document.setProperty ("SeverityValue", "ShowAdd", new Value ("0"));
    document.setProperty ("SeverityValue", "CaptionsCategory",
        new Value ("Value.Severity"));

    // Not taken from preferences: the list always starts as an empty type-7 value. It borrows the
    // column setup of the ModuleHead template's Tickets field.
    document.addValue ("TicketList", new Value ((byte) 7), false);
    document.setProperty ("TicketList", "Type", new Value ("COLLECTION"));
    document.setProperty ("TicketList", "ColumnConfig",
        application.getTemplate ("ModuleHead").getField ("Tickets").getProperty (
            "ColumnConfig"));
    document.setProperty ("TicketList", "ShowSort", new Value ("1"));
    document.setProperty ("TicketList", "ShowListTag", new Value ("1"));
    document.setProperty ("TicketList", "AllowedDocumentType", new Value ("Ticket"));
    document.setProperty ("TicketList", "ShowCut", new Value ("0"));
    document.setProperty ("TicketList", "ShowRemove", new Value ("0"));
    document.setProperty ("TicketList", "ShowDelete", new Value ("0"));
    document.setProperty ("TicketList", "ShowCopy", new Value ("0"));
    document.setProperty ("TicketList", "ShowPaste", new Value ("0"));
    document.setProperty ("TicketList", "ShowNew", new Value ("0"));
    document.setProperty ("TicketList", "ShowFind", new Value ("0"));
    document.setProperty ("TicketList", "ShowInvert", new Value ("0"));

    // StdVersionValue exists only when the Ticket template has IsStandardFeature; storeSettings
    // repeats this check, and clearFilter tests document.hasValue instead.
    if (application.getTemplate ("Ticket").hasValue ("IsStandardFeature")) {
      document.addValue ("StdVersionValue",
          getPref ("StdVersionValue", new Value (false)), false);
    }
    
    document.addValue ("CustomersValue", getPref ("CustomersValue", (byte) 7),
        false);
    document.setProperty ("CustomersValue", "Type", new Value ("COLLECTION"));
    document.setProperty ("CustomersValue", "Query", new Value ("ProjectCustomers"));
    document.setProperty ("CustomersValue", "ShowPaste", new Value ("0"));
    document.setProperty ("CustomersValue", "ShowInsert", new Value ("0"));
    document.setProperty ("CustomersValue", "Null", new Value ("0"));
    document.setProperty ("CustomersValue", "ShowSort", new Value ("1"));
    document.setProperty ("CustomersValue", "DefaultType",
        new Value ("DOCUMENT_LINK"));
    document.setProperty ("CustomersValue", "IsSelectBox", new Value ("1"));
    document.setProperty ("CustomersValue", "AllowDuplicates", new Value ("0"));

    document.addValue ("DateStartValue", getPref ("DateStartValue", (byte) 4),
        false);
    document.addValue ("DateEndValue", getPref ("DateEndValue", (byte) 4),
        false);

    // Always starts true; it is not stored in preferences, and it is read into ticketStatistics by
    // the constructor and by actionPerformed.
    document.addValue ("ShowStats", new Value (true), false);

    document.addValue ("ModuleLink", new Value ((byte) 8), false);
    document.setProperty ("ModuleLink", "ShowPaste", new Value ("0"));
    document.setProperty ("ModuleLink", "ShowRemove", new Value ("0"));

    showModuleList ();

    if (application.getTemplate ("Ticket").hasValue ("IsStandardFeature")) {
      ravDefinitions.add ("HAS_STANDARD_FLAG");
    }
    RapidView rapidView= getRapidView (this, RAV_FILENAME, ravDefinitions);
    rapidView.install (this);

    get ("StatisticContentTable").setVisible (false);
    get ("ModuleLink").setVisible (false);
    get ("CreateTicket").setVisible (false);
  }


  /**
   * No default, so a missing preference yields an empty Value of the given type.
   */
  private Value getPref (String name, byte type) {
    return getPref (name, null, type);
  }


  /**
   * defValue must be non-null; its own type chooses how the preference is read.
   */
  private Value getPref (String name, Value defValue) {
    return getPref (name, defValue, defValue.getType ());
  }
  /**
   * Collections (type 7) are read as a list of stored values, and any entry counts as a stored
   * filter. For example, two stored StatusValue entries set hasAnyStoredFilters. Other types are
   * read as a single value.
   */
  private Value getPref (String name, Value defValue, byte type) {
    Value result= null;
    // type 7 is a collection, type 3 a boolean
    if (type == 7) {
      // Never null, so for collections defValue is never used and an empty collection is returned
      // when nothing is stored.
      result= new Value (UserPrefUtils.getValues (userPreferences, PREFIX + name));
      hasAnyStoredFilters |= result.collectionValue ().size () > 0;
    } else {
      result= userPreferences.get (PREFIX + name);
      // Booleans (type 3) never count, so checkbox settings alone don't trigger loading tickets in
      // the constructor.
      if (type != 3) {
        hasAnyStoredFilters |= result != null && !result.isNull ();
      }
    }
    // Reached with null only for non-collection types that have no stored value.
    if (result == null) {
      if (defValue == null) {
        return new Value (type);
      } else {
        return defValue;
      }
    } else {
      return result;
    }
  }


  /**
   * clear() removes the components, so the error log, module buttons, ticket list and statistics
   * are added again and the layout is reinstalled on each call.
   */
  private void updateView () {
    clear ();
    if (viewBuilder.getErrors ().size () > 0) {
      showLog (viewBuilder.getErrors ());
    }

    showModuleList ();

    CollectionDocument tickets= viewBuilder.ticketListManager.getTickets ();
    // When the manager has no collection, TicketList keeps its previous value.
    if (tickets.getCollection () != null) {
      document.setValue ("TicketList",
          new Value (tickets.getCollection ()));
    }

    boolean show= viewBuilder.ticketStatistics.showStatistics ();
    if (show) {
      // A failure while building statistics is only logged; the tables are still filled from
      // whatever the getters return.
      try {
        viewBuilder.ticketStatistics.buildStatistics ();
      } catch (Exception ex) {
        application.log (ex);
      }
      addStatisticTable ("StatusTable",
          viewBuilder.ticketStatistics.getStatusStatistic ());
      addStatisticTable ("TypeTable",
          viewBuilder.ticketStatistics.getTypeStatistic ());
      addStatisticTable ("SeverityTable",
          viewBuilder.ticketStatistics.getSeverityStatistic ());
      addStatisticTable ("DevelopersTable",
          viewBuilder.ticketStatistics.getDeveloperStatistic ());
      addStatisticTable ("TestersTable",
          viewBuilder.ticketStatistics.getTesterStatistic ());
    }
    // Reinstalled after all components were added, since clear() ran at the start.
    RapidView rapidView= getRapidView (this, RAV_FILENAME, ravDefinitions);
    rapidView.install (this);
    get ("StatisticContentTable").setVisible (show);
    viewBuilder.setModuleOnDisplayDescription (this);
    // The count caption is set only for module navigation, not when unassigned tickets are shown;
    // $0 takes the number of modules considered.
    if (!viewBuilder.moduleNavigator.viewNonassignedTickets) {
      ((LabelComponent) get ("ModuleCount")).setCaption (
          new LocalizedString ("ViewTicket", "ModuleCount $0",
              "" + viewBuilder.moduleNavigator.getModulesConsideredCount ())
          .toString (application));
    }
    // createTicket dereferences the selected module, so the button is shown only when one is
    // selected.
    boolean showCreateTicket=
        viewBuilder.moduleNavigator.getSelectedModule () != null;
    get ("CreateTicket").setVisible (showCreateTicket);
    redisplay ();
  }


  /**
   * Buttons are stacked in column 1 of ModuleListTable with a row counter. For example,
   * "Unassigned tickets" goes on row 2 and "Wood level" on row 5. The parent button goes on row 7
   * if a module is selected. Module buttons then follow on consecutive rows from 9, or from 7
   * without a selection.
   */
  private void showModuleList () {
    viewBuilder.moduleNavigator.reloadModulesOnDisplay ();
    CollectionDocument modules= viewBuilder.moduleNavigator.getModulesOnDisplay ();
    int line= 2;

    ViewComponent c=
        addButton (new Geometry (1, 1, 1, line),
            application.getCaption ("ViewTicket", "Unassigned tickets"),
            "scroll_next_b1_lightgray_16.gif",
            application.getCaption ("ViewTicket", "Unassigned tickets"),
            "actionEvent:SelectUnassignedTickets", "ModuleListTable");
    c.setOpaque (false);
    line+= 3;

    c= addButton (new Geometry (1, 1, 1, line),
            application.getCaption ("ViewTicket", "Wood level"),
            "tree_b1_lightgray_16.gif",
            application.getCaption ("ViewTicket", "Wood level"),
            "actionEvent:SelectWoodLevel", "ModuleListTable");
    c.setOpaque (false);
    line+= 2;
    
    if (viewBuilder.moduleNavigator.getSelectedModule () != null) {
      c= addButton (new Geometry (1, 1, 1, line), null,
          "uptree_b1_lightgray_16.gif",
          "Go to upper level",
          "actionEvent:SelectParentModule", "ModuleListTable");
      c.setOpaque (false);
      line+= 2;
    }

    // A null module collection yields no module buttons but keeps the fixed ones.
    for (int i= 0 ; modules != null && i < modules.getDocumentCount () ; ++i) {
      Document mod= modules.getDocument (i);

      // The Id in the command is parsed back by selectModule.
      c= addButton (new Geometry (1, 1, 1, line),
          mod.get ("Name").toString (), "scroll_next_b1_lightgray_16.gif",
          "Select this ModuleHead",
          "actionEvent:SelectModule_" + mod.get ("Id"), "ModuleListTable");
      c.setOpaque (false);

      ++line;
    }
  }


  /**
   * Adds one row per map entry: the key as text at 90% width and its count at 10%. An empty map
   * gives a single "no statistics" label. Values are cast to Integer, so any other value type
   * throws ClassCastException.
   */
  private void addStatisticTable (String tablename, Map map) {
    int line= 1;
    if (map.size () == 0) {
      addLabel (new Geometry (2, 1, 1, line),
          application.getCaption ("ViewTicket", "no statistics"), tablename).setFontSize (1);
    }

    Iterator i= map.keySet ().iterator ();
    while (i.hasNext ()) {
      String key= "" + i.next ();
      ViewComponent vc= addLabel (
          new Geometry (1, 1, 1, line), key, tablename);
      ((LabelComponent) vc).setFontSize (1);
      vc.setWidth ("90%");
      vc= addLabel (new Geometry (1, 1, 2, line), "" +
          ((Integer) map.get (key)), tablename);
      ((LabelComponent) vc).setFontSize (1);
      vc.setWidth ("10%");
      ++line;
    }
  }


  //========================================
  // Action handlers
  //========================================

  public void selectModule (ActionEvent e)
  throws Exception {
    // Takes everything after the first underscore: "SelectModule_42" gives "42", and later
    // underscores stay in the id.
    int startIndex= e.getActionCommand ().indexOf ("_");
    String id= e.getActionCommand ().substring (startIndex + 1);
    viewBuilder.moduleNavigator.setModule (
        new DocumentLink (".", "Default", "ModuleHead", Value.create (id)));
  }


  public void selectWoodLevel (ActionEvent e, View view)
  throws Exception {
    viewBuilder.moduleNavigator.setWoodLevel ();
  }


  public void selectUnassignedTickets (ActionEvent e, View view)
  throws Exception {
    viewBuilder.setUnassignedTickets ();
  }


  public void selectParentModule (ActionEvent e, View view)
  throws Exception {
    viewBuilder.moduleNavigator.setUpperModule ();
  }


  /**
   * Preferences are saved before the cache load so the applied filter is restored on the next
   * opening; actionPerformed then reloads the list.
   */
  public void doFilter (ActionEvent e, View view)
  throws Exception {
    storeSettings ();
    viewBuilder.loadCache (false);
  }


  /**
   * Writes the same names getPref reads in buildView; ShowStats, TicketList and ModuleLink are not
   * stored.
   */
  private void storeSettings () {
    setPref ("QueryValue", document.getValue ("QueryValue"));
    setPref ("EmployeeValue", document.getValue ("EmployeeValue"));
    setPref ("FixedVersionStartValue", document.getValue ("FixedVersionStartValue"));
    setPref ("FixedVersionEndValue", document.getValue ("FixedVersionEndValue"));
    setPref ("StatusValue", document.getValue ("StatusValue"));
    setPref ("TypeValue", document.getValue ("TypeValue"));
    setPref ("SeverityValue", document.getValue ("SeverityValue"));
    setPref ("CustomersValue", document.getValue ("CustomersValue"));
    setPref ("DateStartValue", document.getValue ("DateStartValue"));
    setPref ("DateEndValue", document.getValue ("DateEndValue"));
    setPref ("UseFulltextQuery", document.getValue ("UseFulltextQuery"));
    setPref ("IncludeDeveloperValue", document.getValue ("IncludeDeveloperValue"));
    setPref ("IncludeTesterValue", document.getValue ("IncludeTesterValue"));
    if (application.getTemplate ("Ticket").hasValue ("IsStandardFeature")) {
      setPref ("StdVersionValue", document.getValue ("StdVersionValue"));
    }

  }


  /**
   * Collections are stored as multiple values, matching getPref's type-7 branch; value must be
   * non-null because its type is read first.
   */
  private void setPref (String name, Value value) {
    if (value.getType () == 7) {
      UserPrefUtils.setValues (userPreferences, PREFIX + name,
          value.collectionValue ());
    } else {
      userPreferences.set (PREFIX + name, value);
    }
  }


  /**
   * The new ticket is linked to the selected module, dated now and given status "00". Unless
   * module version control is disabled, FoundVersion is taken from the module's current release
   * and FixedVersion from its current developer version, each only when found.
   */
  public void createTicket (ActionEvent e, View view)
  throws Exception {
    Document newTicket = application.create ("Ticket");
    Document currentModule=
        viewBuilder.moduleNavigator.getSelectedModule ();
    ModuleHead head= new ModuleHeadDocument (currentModule);
    newTicket.setValue ("ModuleHead", currentModule.createDocumentLink ());
    newTicket.setValue ("FoundDate", new DateTime ());
    newTicket.setValue ("Status", "00");
    if (newTicket.hasValue ("IsStandardFeature")) {
      newTicket.setValue ("IsStandardFeature", true);
    }
    ModuleVersionDocument currentRelease=
        (ModuleVersionDocument) head.findCurrentReleaseVersion ();
    ModuleVersionDocument nextRelease=
        (ModuleVersionDocument) head.findCurrentDeveloperVersion ();
    if (!productManagementModule.getDisableModuleVersionControl ()) {
      if (currentRelease != null) {
        newTicket.setValue ("FoundVersion",
            currentRelease.getDocument ().createDocumentLink ());
      }
      if (nextRelease != null) {
        newTicket.setValue ("FixedVersion",
            nextRelease.getDocument ().createDocumentLink ());
      }
    }
    application.show (newTicket);
  }


  /**
   * Each filter goes back to an empty or default value, and storeSettings then persists the
   * cleared state. Clearing viewBuilder.filters is needed because actionPerformed copied the old
   * filter values before this handler ran.
   */
  public void clearFilter (ActionEvent e, View view)
  throws Exception {
    document.setValue ("QueryValue", new Value (""));
    document.setValue ("UseFulltextQuery", new Value (true));
    document.setValue ("EmployeeValue", new Value ((byte) 8));
    document.setValue ("IncludeDeveloperValue", new Value (true));
    document.setValue ("IncludeTesterValue", new Value (true));
    document.setValue ("FixedVersionStartValue", new Value ((byte) 8));
    document.setValue ("FixedVersionEndValue", new Value ((byte) 8));
    document.setValue ("StatusValue", new Value ((byte) 7));
    document.setValue ("TypeValue", new Value ((byte) 7));
    document.setValue ("SeverityValue", new Value ((byte) 7));
    document.setValue ("TicketList", new Value ((byte) 7));
    document.setValue ("CustomersValue", new Value ((byte) 7));
    document.setValue ("DateStartValue", new Value ((byte) 4));
    document.setValue ("DateEndValue", new Value ((byte) 4));
    if (document.hasValue ("StdVersionValue")) {
      document.setValue ("StdVersionValue", new Value (false));
    }
    storeSettings ();
    viewBuilder.filters.clear ();
  }


  /**
   * Opens the currently selected module document.
   */
  public void showModule (ActionEvent e, View view)
  throws Exception {
    application.show (viewBuilder.moduleNavigator.getSelectedModule ());
  }
}
