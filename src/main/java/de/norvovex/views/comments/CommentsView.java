/*
 * Wraps an existing document view and takes over its action listener. It rebuilds the view, and
 * when the document's state is nonzero and a tab named Comments exists, it fills that tab's Grid
 * with the comments linked to the document. Each comment gets info cells in column 0 and its
 * escaped title and text in column 1, with the text label spanning the same rows. Every action
 * except ReloadComments is first passed to the previous listener, and then the whole view is
 * installed again. CommentView calls install on it after a save or delete.
 */
package de.norvovex.views.comments;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.view.TableComponent;

import de.norvovex.project.Customer;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Decorator for document views. Shows comment contents
 * 
 */
public class CommentsView implements ExtendedActionListener {

    private Application application;

    private Projectile projectile;

    private View view;

    /**
     * The listener the view had before this one; actions other than ReloadComments are passed on
     * to it.
     */
    private ExtendedActionListener actionListener;

    /**
     * Name of the tab that receives the comment list.
     */
    public static final String TAB = "Comments";

    /**
     * Captures the view's existing listener before putting itself in its place, then builds the
     * view.
     */
    public CommentsView(Application application, View view) throws ApplicationException {

        this.application = application;
        this.view = view;

        projectile = (Projectile) application.getComponentOfType(Projectile.class);

        view.findActionListener();
        actionListener = view.getActionListener();

        view.setActionListener(this);

        install();
    }

    /**
     * Remembers the selected tab, clears and reinstalls the view, fills the Comments tab if it
     * applies, then restores that selection.
     */
    protected void install() throws ApplicationException {

        int currentTab = 0;
        if (view.getTabs() != null) {
            currentTab = view.getTabs().getSelectedTabIndex();
        }

        view.clear();

        Document document = view.getDocument();

        view.setComponentSpacing(0);

        view.setName(document.getType());

        view.setOnInit("actionEvent:OnInit");

        view.install((byte) 0, true);

        // Index of the first tab named TAB, or -1 when the view has none.
        int commentTab = -1;
        for (int i = 0; i < view.getTabs().getTabCount(); i++) {
            if (view.getTabs().getTabName(i).equals(TAB)) {
                commentTab = i;
                break;
            }
        }

        if (document.getState() != 0 && commentTab != -1) {
            // The Comments tab is selected while installComments runs. The tab that was selected
            // before clear() is restored afterwards.
            view.getTabs().select(commentTab);
            installComments();
        }

        view.getTabs().select(currentTab);

        // Contacts are loaded only for Ticket and ReleaseHead documents that have both Customer
        // and Contact values.
        if ((document.getType().equals("Ticket") || document.getType().equals("ReleaseHead"))
            && document.hasValue("Customer")
            && document.hasValue("Contact")) {
            Customer.loadContacts(view);
        }

        view.redisplay();

    }

    /**
     * Adds the Add Comment and Reload Comments buttons and a white spacer, then queries the linked
     * comments. Each comment gets a block of info rows, an optional edit button, its text label
     * and a white separator row.
     */
    private void installComments() {

        Document document = view.getDocument();

        // shaded flips before each comment, so comments alternate: the first uses Shaded1, the
        // second Shaded2, and so on.
        boolean shaded = false;
        Value shaded1 = application.getSystemProperty("Shaded1");
        Value shaded2 = application.getSystemProperty("Shaded2");
        Value white = new Value(0xFFFFFF);

        // load comments from DB:

        Query q = new Query();
        q.setType("Comment");
        // Only comments linked to this document that the user may read are listed. Editing is
        // still gated per comment by getAccess() below.
        q.setAccessControl(true);
        q.add(Query.exp("Document", "=", new Value(new DocumentLink(document))));
        q.setSpecialProperty("SQL_LoadAll", new Value(true));
        Sorting sorting = new Sorting(application);
        // Comments are sorted by CreationDate, then by Id.
        sorting.sort("CreationDate", false);
        sorting.sort("Id", false);
        q.setSorting(sorting);

        // two columns: column 0: info; column 1: comment

        int row = 0;

        ((TableComponent) view.get("Grid")).setComponentSpacing(0);

        // The script creates a Comment whose CreatedBy is the current user's link string and whose
        // Document is this document's link string, then shows it.
        String actionScript =
            "commentDocument = application.createDocument( \"Comment\" );"
                + "commentDocument.setValue( \"CreatedBy\", \""
                + new DocumentLink(projectile.getUser()).toString()
                + "\" );"
                + "commentDocument.setValue( \"Document\", \""
                + new DocumentLink(document).toString()
                + "\" );"
                + "application.show( commentDocument );";

        view.addButton(
            new Geometry(1, 1, 0, row),
            application.getCaption("CommentsView", "Add Comment"),
            null,
            null,
            actionScript,
            "Grid");

        view.addButton(
            new Geometry(1, 1, 1, row),
            application.getCaption("CommentsView", "Reload Comments"),
            null,
            null,
            "actionEvent:ReloadComments",
            "Grid");

        row++;

        view.addSpace(new Geometry(2, 1, 0, row), "Grid").setBackgroundColor(white);

        row++;

        CollectionDocument comments = application.perform(q);

        for (int i = 0; i < comments.getDocumentCount(); i++) {
            shaded = !shaded;
            Value bgColor = shaded2;
            if (shaded) {
                bgColor = shaded1;
            }

            int rowStart = row;

            Document comment = comments.getDocument(i);

            // type:
            if (comment.stringValue("Type") != null) {
                // A comment without Type still gets a filler cell, so every block starts with the
                // same row.
                addInfoRow(row, "Type", shaded, comment);
            } else {
                view.addSpace(new Geometry(1, 1, 0, row), "Grid").setBackgroundColor(bgColor);
            }

            // A block has three info rows, plus two when LastChangedDate is set and one more for
            // the edit button. A changed comment the user may edit therefore takes six rows.
            row++;

            // created by:
            addInfoRow(row, "CreatedBy", shaded, comment);

            row++;

            // creation date:
            addInfoRow(row, "CreationDate", shaded, comment);
            row++;

            if (!comment.getValue("LastChangedDate").isNull()) {
                // last changed by:
                addInfoRow(row, "LastChangedBy", shaded, comment);
                row++;

                // last changed date:
                addInfoRow(row, "LastChangedDate", shaded, comment);
                row++;
            }

            // edit button:

            if (comment.getAccess() > 2) {
                String editScript =
                    "application.showDocument( application.getDocument( factory.newDocumentLink( \""
                        + new DocumentLink(comment).toString()
                        + "\" ) ) );";

                view.addButton(
                    new Geometry(1, 1, 0, row++),
                    null,
                    "editmode_b1_lightgray_22.gif",
                    application.getCaption("CommentsView", "Edit"),
                    editScript,
                    "Grid").setBackgroundColor(bgColor);
            }

            // rowEnd minus rowStart gives the height of the text label, matching the info rows on
            // its left.
            int rowEnd = row;

            // comment content:
            String msg = "";
            // Unlike CommentView.install, null Text fields are skipped here rather than ending the
            // loop.
            for (int commentPart = 1; commentPart <= CommentView.NOTE_FIELDS; commentPart++) {
                if (comment.stringValue("Text" + commentPart) != null) {
                    msg += comment.stringValue("Text" + commentPart);
                }
            }
            // The text is escaped before the bold and line-break tags are added, so those tags are
            // the only markup in the label.
            msg = escapeHtml(msg);
            if (comment.stringValue("Title") != null) {
                msg = "<b>" + escapeHtml(comment.stringValue("Title")) + "</b><br>" + msg;
            }
            view
                .addLabel(new Geometry(1, rowEnd - rowStart, 1, rowStart), msg, "Grid")
                .setBackgroundColor(bgColor);

            // separator:

            view.addSpace(new Geometry(2, 1, 0, row), "Grid").setBackgroundColor(white);

            row++;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {

        // Actions are passed to the previous listener first, so its work is done before the view
        // is rebuilt.
        if (!e.getActionCommand().equals("ReloadComments")) {
            if (actionListener != null) {
                actionListener.actionPerformed(e);
            }
        }

        // Every action, including forwarded ones, ends in a full rebuild of the view.
        install();
    }

    /**
     * Requires non-null text. Example: a<b becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Replaces the five characters &, <, >, " and ' with entities and copies all others
            // unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds one column-0 label for a field, shaded to match the comment's block. A value of type 8
     * is read as a document link and captioned, and type 5 is read as a date-time string. Any
     * other value goes through its CaptionsCategory property when present, or is used as raw text.
     */
    private void addInfoRow(int row, String field, boolean shaded, Document comment) {

        Value shade = null;

        if (shaded) {
            shade = application.getSystemProperty("Shaded1");
        } else {
            shade = application.getSystemProperty("Shaded2");
        }

        String caption = "";

        // A null value leaves the caption empty, but the label is still added so the row keeps its
        // background.
        if (!comment.getValue(field).isNull()) {
            if (comment.getValue(field).getType() == 8) {
                caption = application.getCaption(comment.documentLinkValue(field), false);
            } else if (comment.getValue(field).getType() == 5) {
                caption = comment.dateTimeValue(field).getDateTimeString();
            } else {
                if (comment.getProperty(field, "CaptionsCategory") != null) {
                    caption =
                        application
                            .getCaption(
                                comment.getProperty(field, "CaptionsCategory").stringValue(),
                                comment.stringValue(field));
                } else {
                    caption = comment.stringValue(field);
                }
            }
        }

        view
            .addLabel(new Geometry(1, 1, 0, row), caption, "Grid")
            .setBackgroundColor(shade);
    }

}
