/*
 * Shows a small dialog with three choice fields, Category, Reference and ContactType, and on OK
 * exports the matching Customer documents to a CSV file through CustomerExport, then offers a
 * download link. The view is its own action listener: the constructor creates the backing
 * document, builds the dialog into it and registers itself, and actionPerformed reads the three
 * values back from that document. The query result drives CustomerExport, which writes a header
 * from the first customer and then lines for each customer. The link points into the charts folder
 * where CustomerExport placed the file.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;

import java.awt.event.ActionEvent;

public class CustomerExportView extends BasicView implements ExtendedActionListener {

    protected Application application;

    protected Document dialogData;

    protected int row;

    public CustomerExportView(Application application) {
        super(application);

        this.application = application;

        setProperty("Caption", new Value("CustomerExportView"));

        // dialogData must be set before createDialog runs, because createDialog adds the Category,
        // Reference and ContactType values to it; swapping the two calls would dereference a null
        // field.
        dialogData = getDocument(true);

        createDialog();
        setActionListener(this);
    }

    private void createDialog() {

        ViewComponent component = null;

        // row starts at 1, so the three fields occupy rows 1 to 3, with captions at column 2 and
        // inputs at column 4; row is not advanced after ContactType, so the OK button at row+2
        // sits on row 5.
        row = 1;

        try {

            component = new ViewComponent(this, (byte) 1, "Category ", 2, row, 1, 1);
            component.setCaption("Category  ");
            install(component);
            // Each field is added with a byte value and a Collection property naming the list of
            // the same name, and the input component created next carries the field's name.
            dialogData.addValue("Category", new Value((byte) 0), false);
            dialogData.setProperty("Category", "Collection", new Value("Category"));
            component = new ViewComponent(this, (byte) 3, "Category", 4, row, 1, 1);
            install(component);

            row++;

            component = new ViewComponent(this, (byte) 1, "Reference ", 2, row, 1, 1);
            component.setCaption("Reference  ");
            install(component);
            dialogData.addValue("Reference", new Value((byte) 0), false);
            dialogData.setProperty("Reference", "Collection", new Value("Reference"));
            component = new ViewComponent(this, (byte) 3, "Reference", 4, row, 1, 1);
            install(component);

            row++;

            component = new ViewComponent(this, (byte) 1, "ContactType ", 2, row, 1, 1);
            component.setCaption("ContactType  ");
            install(component);
            dialogData.addValue("ContactType", new Value((byte) 0), false);
            dialogData.setProperty("ContactType", "Collection", new Value("ContactType"));
            component = new ViewComponent(this, (byte) 3, "ContactType", 4, row, 1, 1);
            install(component);

            component = new ViewComponent(this, (byte) 2, "OK", 2, row+2, 1, 1);
            component.setCaption("OK");
            // OK is the only command actionPerformed acts on; any other command does nothing.
            component.setOnAction("actionEvent:OK");
            install(component);

       } catch (DuplicateValueException exception) {
            // this should never happen
        }

    }

    public void actionPerformed(ActionEvent event) throws Exception {
        if (event.getActionCommand().equals("OK")) {
            String category = dialogData.getValue("Category").stringValue();
            String reference = dialogData.getValue("Reference").stringValue();
            String contactType = dialogData.getValue("ContactType").stringValue();

            Query q = new Query();
            q.setAccessControl(true);
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setDocumentType("Customer");
            // Filters are added only when all three fields hold a value; if any one is null, none
            // is added and the query matches on document type alone, under access control.
            if (category != null && reference != null && contactType != null) {
                q.addQueryExpression(new QueryExpression("Category", (byte) 0, new Value(category)));
                q.addQueryExpression(new QueryExpression("Reference", (byte) 0, new Value(reference)));
                q.addQueryExpression(new QueryExpression("ContactType", (byte) 0, new Value(contactType)));
            }



            Document customer;
            CollectionDocument customers;
            CustomerExport customerExport = null;
            customers = application.performQuery(q);


            // CustomerExport is created, and its file opened, only when the query found at least
            // one customer; the header is taken from the customer at index 0 before its data
            // lines.
            if (customers != null && customers.getDocumentCount() > 0) {
              customerExport = new CustomerExport(this.application);
              for (int i = 0; i < customers.getDocumentCount(); i++) {
                 customer = customers.getDocument(i);
                 if (i == 0) {
                  customerExport.writeFileHeader(customer);
                 }
                 customerExport.writeFileData(customer);
              }
            }

            // nothing was exported
            if (customerExport == null) {
                // With no customers, no file is created and no view is shown.
                return;
            }

            String printName = customerExport.filename;
            String userName = customerExport.userName;

            // The path charts/userName/filename mirrors the folder under ApplicationPath that
            // CustomerExport wrote into; the casts need the application to be both a
            // ServletApplication and a URLRewriter, otherwise a ClassCastException ends the
            // action.
            String url = ((ServletApplication) application).getServletURL() +
                         "File?f=$charts/" + userName + "/" + printName;

            url = ((URLRewriter) application).rewrite(url);

            String link = " <a href=\"" + url + "\" target=\"_new\">" +
                          application.getCaption("Download File") + "</a>";
            // The link goes as raw HTML into a fresh view, with target _new, so the file opens in
            // a browsing context of that name.
            View temp = application.getViewManager().createView();
            ViewComponent component = temp.createViewComponent((byte) 1, "printable", 0, 0, 1, 1);
            component.setRawHTML(link);
            application.showView(temp);
        }
    }
}
