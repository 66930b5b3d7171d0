/*
 * Screen for choosing billing documents to export or cancel through the Billex module. The
 * constructor adds two date fields and six collection fields to the view's document and installs
 * the layout. find then queries each configured export type within the Start and End dates and
 * sorts each hit into Exported, Cancelled, AvailableForExport or AvailableForCancel. The user
 * moves entries into ToBeExported and ToBeCancelled with the four arrow handlers, and export hands
 * both lists to the module before running find again. All state lives in the view's document, so
 * every handler reads the collections by name and calls redisplay afterwards.
 */
package de.norvovex.modules.billex;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillexView extends BasicView implements ExtendedActionListener, BillexConstants
{
    /**
     * Looked up by name in the constructor; find reads its configuration for the export types, and
     * export calls its archive and export methods.
     */
    private BillexModule module;
    
    /**
     * Dispatcher bound to this view; actionPerformed forwards every event to it.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this);
    
    
    
    public BillexView(Application a)
    {
        super (a);

        // Routes this view's actions to actionPerformed.
        setActionListener(this);

        module = (BillexModule)a.getModule("Billex");
        // Without the module the constructor shows an error and returns before any field is added
        // or the layout is installed.
        if (module == null)
        {
            showError("Billex", "Billex module is not installed. Please inform your system administrator.");
            return;
        }            
        
        Document d = getDocument(true);
        // A DuplicateValueException from any addValue ends the block, so the values after it and
        // all six property settings are skipped; the exception is otherwise ignored.
        try
        {
            // type 4: date values
            d.addValue("Start", Value.create((byte) 4), false);
            d.addValue("End", Value.create((byte) 4), false);

            // type 7: collection values
            d.addValue("Exported", Value.create((byte) 7), false);
            d.addValue("Cancelled", Value.create((byte) 7), false);
            d.addValue("AvailableForExport", Value.create((byte) 7), false);
            d.addValue("AvailableForCancel", Value.create((byte) 7), false);
            d.addValue("ToBeExported", Value.create((byte) 7), false);
            d.addValue("ToBeCancelled", Value.create((byte) 7), false);
            
            setDefaultProperties(d, "Exported");
            setDefaultProperties(d, "Cancelled");
            setDefaultProperties(d, "AvailableForExport");
            setDefaultProperties(d, "AvailableForCancel");
            setDefaultProperties(d, "ToBeExported");
            setDefaultProperties(d, "ToBeCancelled");
        }
        catch (DuplicateValueException ex)
        {
        }
        
        update();
    }

    
    
    /**
     * Loads the BillexView.rav layout, installs it into this view and redraws; an IOException is
     * only logged, which leaves the view without that layout.
     */
    private void update()
    {
        try
        {
            RapidView rv = new RapidView(application, this, "BillexView.rav");
            rv.install(this);
            redisplay();
        }
        catch (IOException ex)
        {
            application.log(ex);
        }        
    }

    
    
    public void actionPerformed(ActionEvent e) throws Exception
    {
        actionListenerHelper.handle(e);
    }



    /**
     * Rebuilds all six collections from scratch, so any entries the user had moved into
     * ToBeExported or ToBeCancelled are dropped on every search.
     */
    public void find(ActionEvent e, View source)
    {
        Collection cExported = document.collectionValue("Exported");
        Collection cAvailableForExport = document.collectionValue("AvailableForExport");
        Collection cToBeExported = document.collectionValue("ToBeExported");
        Collection cCancelled = document.collectionValue("Cancelled");
        Collection cAvailableForCancel = document.collectionValue("AvailableForCancel");
        Collection cToBeCancelled = document.collectionValue("ToBeCancelled");
        cExported.clear();
        cAvailableForExport.clear();
        cToBeExported.clear();
        cCancelled.clear();
        cAvailableForCancel.clear();
        cToBeCancelled.clear();
        
        // The export types come from the ExportedTypes collection of the module's configuration
        // document; the cast requires the module to hold a DocumentBasedBillexConfig.
        Collection exportTypes = ((DocumentBasedBillexConfig) module.getConfig()).getDocument().collectionValue("ExportedTypes");
        for (int i = 0; i < exportTypes.size(); i++)
        {
            String exportType = exportTypes.get(i).stringValue();
            // Line types are skipped; only the other types are queried and sorted.
            if (exportType.equals("InvoiceLine") ||
                exportType.equals("ForeignInvoiceLine"))
            {
                continue;
            }
            CollectionDocument cd = find(exportType);
            for (int j = 0; j < cd.getDocumentCount(); j++)
            {
                Document doc = cd.getDocument(j);
                boolean exported = false;
                boolean availableForExport = false;
                boolean cancelled = false;
                boolean availableForCancel = false;
                // A set BillexExportDate marks the document exported; a set BillexCancelDate marks
                // it both exported and cancelled, whatever the export date holds.
                if (!doc.getValue("BillexExportDate").isNull())
                {
                    exported = true;
                }
                if (!doc.getValue("BillexCancelDate").isNull())
                {
                    exported = true;
                    cancelled = true;
                }
                else
                {
                    // Not yet exported: invoice types qualify for export only with InvoiceStatus
                    // Billed, and every other type always qualifies; an unexported invoice in any
                    // other status lands in no list.
                    if (!exported)
                    {
                        if (doc.getType().equals("InvoiceHeader") ||
                            doc.getType().equals("ForeignInvoice"))
                        {
                            if (doc.stringValue("InvoiceStatus").equals("Billed"))
                            {
                                availableForExport = true;
                            }
                        }
                        else
                        {
                            availableForExport = true;
                        }
                    }
                    else
                    {
                        // Exported but not cancelled: invoice types become cancellable only with
                        // InvoiceStatus Cancelled, and every other type always does. For example,
                        // an exported InvoiceHeader with status Billed goes to Exported, while an
                        // exported Receipt goes to AvailableForCancel.
                        if (doc.getType().equals("InvoiceHeader") ||
                            doc.getType().equals("ForeignInvoice"))
                        {
                            if (doc.stringValue("InvoiceStatus").equals("Cancelled"))
                            {
                                availableForCancel = true;
                            }
                        }
                        else
                        {
                            availableForCancel = true;
                        }
                    }
                }

                // Entries are stored as links to the found document, which export resolves again
                // later.
                Value v = new Value(new DocumentLink(doc));
                // Cancelled takes precedence over cancellable, which takes precedence over plain
                // exported.
                if (exported)
                {
                    if (cancelled)
                    {
                        cCancelled.add(v);
                    }
                    else if (availableForCancel)
                    {
                        cAvailableForCancel.add(v);
                    }
                    else
                    {
                        cExported.add(v);
                    }
                }
                else if (availableForExport)
                {
                    cAvailableForExport.add(v);
                }
            }
        }
        redisplay();
    }

    
    
    /**
     * Builds a query for type t, limited by the Start and End fields where the type has known date
     * fields. Any other type is queried with no date limit, and an empty Start or End leaves that
     * side open.
     */
    private CollectionDocument find(String t)
    {        
        Query q = Query.create(true, t);
        Value vStart = document.getValue("Start");
        Value vEnd = document.getValue("End");
        if (t.equals("InvoiceHeader") ||
            t.equals("ForeignInvoice"))
        {
            if (!vStart.isNull())
            {
                q.add(Query.exp("InvoiceDate", ">=", vStart));
            }
            if (!vEnd.isNull())
            {
                q.add(Query.exp("InvoiceDate", "<=", vEnd));
            }
        }
        else if (t.equals("Receipt")||
                 t.equals("ItemSheet"))
        {
            if (!vStart.isNull())
            {
                q.add(Query.exp("Date", ">=", vStart));
            }
            if (!vEnd.isNull())
            {
                q.add(Query.exp("Date", "<=", vEnd));
            }
        }
        else if (t.equals("Travel"))
        {
            if (!vStart.isNull())
            {
                // For Travel and Drive an entry meets a bound if either its begin or its end does;
                // with Start set, a trip that begins before Start but ends after it still passes.
                q.add(Query.or(
                        Query.exp("TimeBegin", ">=", vStart),
                        Query.exp("TimeEnd", ">=", vStart)));
            }
            if (!vEnd.isNull())
            {
                q.add(Query.or(
                        Query.exp("TimeBegin", "<=", vEnd),
                        Query.exp("TimeEnd", "<=", vEnd)));
            }
        }            
        else if (t.equals("Drive"))
        {
            if (!vStart.isNull())
            {
                q.add(Query.or(
                        Query.exp("DriveBegin", ">=", vStart),
                        Query.exp("DriveEnd", ">=", vStart)));
            }
            if (!vEnd.isNull())
            {
                q.add(Query.or(
                        Query.exp("DriveBegin", "<=", vEnd),
                        Query.exp("DriveEnd", "<=", vEnd)));
            }
        }            
        
        CollectionDocument cd = application.perform(q);
        return cd;        
    }
    
    
    
    /**
     * Closes the view; nothing is exported.
     */
    public void cancel(ActionEvent e, View source)
    {        
        application.close(this);        
    }
    
    
    
    public void export(ActionEvent e, View source)
    {
        try
        {
            // Archiving runs first; a BaseException at any point skips the remaining exports and
            // the refresh, and is shown to the user.
            module.archive();
                
            Collection c = document.collectionValue("ToBeExported");
            List docs = new ArrayList();
            for (int i = 0; i < c.size(); i++)
            {
                try
                {
                    // Links that cannot be resolved because of an AccessException or
                    // DataNotFoundException are left out without notice.
                    docs.add(application.getDocument(c.get(i).documentLinkValue()));
                }
                catch (AccessException ex)
                {
                }
                catch (DataNotFoundException ex)
                {
                }
            }
            // The flag true is passed for the ToBeExported documents; the second call passes false
            // for the ToBeCancelled ones.
            module.export(docs, true);
            
            c = document.collectionValue("ToBeCancelled");
            docs = new ArrayList();
            for (int i = 0; i < c.size(); i++)
            {
                try
                {
                    docs.add(application.getDocument(c.get(i).documentLinkValue()));
                }
                catch (AccessException ex)
                {
                }
                catch (DataNotFoundException ex)
                {
                }
            }
            module.export(docs, false);
            
            // Searching again with the same dates rebuilds every list, which also empties both
            // to-be lists.
            find(null, null);
        }
        catch (BaseException ex)
        {
            application.show(ex);
        }        
    }
    
    
    
    /**
     * Adds the entries selected in ToBeExported to AvailableForExport; exportRight does the
     * reverse, and the cancel pair does the same for the cancel lists.
     */
    public void exportLeft(ActionEvent e, View source)
    {
        Collection aExport = document.collectionValue("AvailableForExport");
        Collection cExport = document.collectionValue("ToBeExported");
        aExport.add(cExport.getSelected(true), false);
        redisplay();
    }
    
    
    
    public void exportRight(ActionEvent e, View source)
    {
        Collection aExport = document.collectionValue("AvailableForExport");
        Collection cExport = document.collectionValue("ToBeExported");
        cExport.add(aExport.getSelected(true), false);
        redisplay();
    }
    
    

    public void cancelLeft(ActionEvent e, View source)
    {
        Collection aCancel = document.collectionValue("AvailableForCancel");
        Collection cCancel = document.collectionValue("ToBeCancelled");
        aCancel.add(cCancel.getSelected(true), false);
        redisplay();
    }
    
    
    
    public void cancelRight(ActionEvent e, View source)
    {
        Collection aCancel = document.collectionValue("AvailableForCancel");
        Collection cCancel = document.collectionValue("ToBeCancelled");
        cCancel.add(aCancel.getSelected(true), false);
        redisplay();
    }
    
    
    
    /**
     * Sets the same flags on a collection field: disabled, with no paste, cut or remove actions,
     * entries typed as document links, and document types shown and expanded by default.
     */
    private void setDefaultProperties(Document d, String prop)
    {
        d.setProperty(prop, "Enabled", new Value(false));
        d.setProperty(prop, "ShowPaste", new Value(false));
        d.setProperty(prop, "ShowCut", new Value(false));
        d.setProperty(prop, "ShowRemove", new Value(false));
        d.setProperty(prop, "DefaultType", new Value("DOCUMENT_LINK"));
        d.setProperty(prop, "ShowDocumentTypes", new Value(true));
        d.setProperty(prop, "DefaultExpanded", new Value(true));        
    }
    
    
                
    /**
     * Toggles the DOCUMENTS1 component and switches the Expand button's image and tooltip to match
     * the new state. When the panel becomes hidden the button offers Expand; when it is shown the
     * button offers Reduce.
     */
    public void expand(ActionEvent e, View source)
    {
        ViewComponent c = get("DOCUMENTS1");
        c.setVisible(!c.getVisible());
        ViewComponent b = get("Expand");
        b.setImage(c.getVisible() ? "reduce_b1_lightgray_22.gif" : "expand_b1_lightgray_22.gif");
        b.setToolTip(c.getVisible() ? "Reduce" : "Expand");
        redisplay();
    }
}
