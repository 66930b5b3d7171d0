/*
 * Edits one Comment document attached to a source document. The form works on a separate view
 * document that holds Comment, Title and, optionally, Type. The stored text is spread across the
 * comment's Text1 to Text10 fields. Either constructor sets up source, comment and that form
 * document, then calls install, which rebuilds the form from the comment. actionPerformed turns
 * the edited text back into Text fields on save, stamps and saves the comment or deletes it, and
 * reinstalls any CommentsView open on the source.
 */
package de.norvovex.views.comments;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.Ticket;
import de.norvovex.pmkernel.document.TicketDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * View to enter comments for a document / Ticket / ReleaseHead ...
 */
public class CommentView implements ExtendedActionListener {

    /**
     * Prefix of the document action run on the source after each save; null skips that step. Only
     * the first constructor sets it, so the view-based constructor leaves it null.
     */
    private String onInsert_actionEvent;

    /**
     * Document the comment is attached to. It stays null when the view-based constructor fails to
     * load it, and install then shows an error caption in the Document row.
     */
    private Document source;

    /**
     * The Comment document that is saved or deleted. It is kept apart from the view's own
     * document, which only carries the form values.
     */
    private Document comment;

    private View view;

    private Application application;

    /**
     * When non-null, install shows an editable Type field. Save sets it to null once a type is
     * stored, so the next install shows Type as a read-only caption instead.
     */
    private String typeCollection;

    /**
     * Number of Text fields, Text1 to Text10, that a comment body is split across.
     */
    public static final int NOTE_FIELDS = 10;

    /**
     * Each Text field takes at most 255 characters, so 10 fields give 2550. Longer input is cut to
     * this length on save.
     */
    public static final int MAX_NOTE_LENGTH = 255 * NOTE_FIELDS;

    /**
     * Creates a fresh Comment linked to source, builds a form document for it, installs the form
     * and shows it. A non-null message is shown as an error in the new view.
     */
    public CommentView(Document source, String onInsert_actionEvent, String typeCollection, String message) {

        this.onInsert_actionEvent = onInsert_actionEvent;

        this.source = source;
        this.application = source.getApplication();
        this.typeCollection = typeCollection;

        this.comment = application.createDocument("Comment");

        // CommentsView finds a document's comments by querying this Document link.
        comment.setValue("Document", new DocumentLink(source));

        view = application.getViewManager().createView();

        // Any exception while adding the form values is swallowed, so the view is still installed
        // and shown.
        try {
            view.getDocument(true).addValue("Comment", new Value(""), false);
            view.getDocument(true).addValue("Title", new Value(""), false);
            if (typeCollection != null) {
                view.getDocument(true).addValue("Type", new Value(""), false);
                // The Collection and CaptionsCategory properties are attached to the Type value of
                // the form document.
                view.getDocument(true).setProperty("Type", "Collection", new Value(typeCollection));
                view.getDocument(true).setProperty("Type", "CaptionsCategory", new Value("Value.CommentType"));
            }
        } catch (Exception ex) {}

        // Button actions of this view are delivered to actionPerformed.
        view.setActionListener(this);

        if (message != null) {
            view.showError(message);
        }

        // install writes into the Comment, Title and Type values, so it must run after they were
        // added above.
        install();

        try {
            application.show(view);
        } catch (Exception ex) {}
    }

    /**
     * Takes over an existing view whose document is a Comment. It detaches the view from that
     * document, resolves the comment to edit, loads its source and swaps in a fresh form document
     * before installing.
     */
    public CommentView(View view) {

        this.view = view;

        application = view.getApplication();

        // The view is unregistered from the comment's link because its document is replaced
        // further down.
        application.getViewManager().unregisterViewForDocument(
            view,
            view.getDocument().createDocumentLink());

        view.setActionListener(this);

        // For comments on a Ticket, a state-0 comment is copied into a new DocumentImpl, and any
        // other state is reloaded from the application by link. A failure is logged and falls back
        // to the view's own document. Comments on other types always use the view document as it
        // is.
        if (view.getDocument().documentLinkValue("Document").getType().equals("Ticket")) {
            try {
                if (view.getDocument().getState() == 0) {
                    comment = new DocumentImpl(view.getDocument());
                }
                else {
                    comment = application.getDocument(view.getDocument().createDocumentLink());
                }
            } catch (Exception ex) {
                application.log(ex);
                comment = view.getDocument();
            }
        } else {
            comment = view.getDocument();
        }

        DocumentLink sourceLink = comment.documentLinkValue("Document");
        // The link's access-control flag is cleared before the source is loaded through it.
        sourceLink.setAccessControl(false);

        // On failure the error is logged and source stays null.
        try {
            source = application.getDocument(sourceLink);
        } catch (Exception ex) {
            application.log(ex);
        }

        // The new form document gets Comment and Title but no Type, and typeCollection is null
        // here, so install takes the caption path for Type.
        view.setDocument(new DocumentImpl(application));

        try {
            view.getDocument(true).addValue("Comment", new Value(""), false);
            view.getDocument(true).addValue("Title", new Value(""), false);
        } catch (Exception ex) {}

        install();

    }

    /**
     * Rebuilds the whole form from comment. It clears the view, copies the text and title into the
     * form document, then lays out the button bar, an optional Type row, the hint label, the Title
     * and Document rows and the text editor. It runs after construction and again after every
     * save.
     */
    public void install() {

        view.clear();

        // load data to view:

        view.setCaption(comment.getDisplayName());

        String commentString = "";

        // Reading stops at the first null Text field. For example, Text1 and Text2 set with Text3
        // null yields Text1+Text2, and later fields are ignored.
        for (int i = 1; i <= NOTE_FIELDS; i++) {
            String commentField = "Text" + i;
            if (comment.stringValue(commentField) == null) {
                break;
            }
            commentString += comment.stringValue(commentField);
        }

        view.getDocument().setValue("Comment", commentString);
        // A null Title is shown as an empty string.
        view
            .getDocument()
            .setValue("Title", comment.stringValue("Title") == null ? "" : comment.stringValue("Title"));

        // display data:

        int row = 2;

        // The button bar is a 20-column table on row 0. x moves one column for each button or
        // spacer added to it.
        view
            .addTable("ButtonTable", new Geometry(20, 1, 0, 0), null)
            .setBackgroundColor(application.getSystemProperty("Shaded2"));

        int x = 0;

        view.addButton(
            new Geometry(1, 1, x++, 0),
            null,
            "save_b1_lightgray_22.gif",
            "Save",
            "actionEvent:Save",
            "ButtonTable").setBackgroundColor(application.getSystemProperty("Shaded2"));

        view
            .addSpace(new Geometry(1, 1, x++, 0), null)
            .setBackgroundColor(application.getSystemProperty("Shaded2"));

        // Delete and its spacer are added only when the comment's state is not 0.
        if (comment.getState() != 0) {
            view.addButton(
                new Geometry(1, 1, x++, 0),
                null,
                "delete_b1_lightgray_22.gif",
                "Delete",
                "actionEvent:Delete",
                "ButtonTable").setBackgroundColor(application.getSystemProperty("Shaded2"));

            view
                .addSpace(new Geometry(1, 1, x++, 0), null)
                .setBackgroundColor(application.getSystemProperty("Shaded2"));
        }

        view.addButton(
            new Geometry(1, 1, x++, 0),
            application.getCaption(
                "CommentView", "SaveAndClose"),
            null,
            "SaveAndClose",
            "actionEvent:SaveAndClose",
            "ButtonTable").setBackgroundColor(
            application.getSystemProperty("Shaded2"));

        view.addSpace(new Geometry(1, 1, x++, 0), null).setBackgroundColor(
            application.getSystemProperty("Shaded2"));

        // With a collection, Type is an editable field prefilled from the comment. Without one, an
        // existing Type is shown as a caption looked up through its CaptionsCategory property.
        // With neither, no row is added and row stays the same.
        if (typeCollection != null) {
            view.getDocument().setValue("Type", comment.stringValue("Type"));
            ((LabelComponent) view.createViewComponent((byte) 1, "Type_Label", 0, row, 1, 1))
                .setCaption(application.getCaption("CommentView", "Type"));
            view.createViewComponent((byte) 3, "Type", 2, row, 1, 1);
            row++;
        } else if (comment.stringValue("Type") != null) {
            ((LabelComponent) view.createViewComponent((byte) 1, "Type_Label", 0, row, 1, 1))
                .setCaption(application.getCaption("CommentView", "Type"));
            ((LabelComponent) view.createViewComponent((byte) 1, "Type", 2, row, 1, 1))
                .setCaption(
                    application.getCaption(
                        comment.getProperty("Type", "CaptionsCategory").stringValue(),
                        comment.stringValue("Type")));
            row++;
        }

        // The hint label is two rows high and shows MAX_NOTE_LENGTH, 2550, in its text.
        view
            .addLabel(
                new Geometry(20, 2, 0, row++),
                new LocalizedString(
                    "CommentView",
                    "Please write your comment below. Maximum characters allowed: $0",
                    "" + MAX_NOTE_LENGTH).toString(application),
                null)
            .setBackgroundColor(application.getSystemProperty("Shaded1"));

        // Together with the post-increment on the label, this passes the label's two rows and
        // leaves one blank row. Without a Type row, the label covers rows 2–3, row 4 stays empty
        // and Title lands on row 5.
        row++;

        row++;
        ((LabelComponent) view.createViewComponent((byte) 1, "Title_Label", 0, row, 1, 1))
            .setCaption(application.getCaption("CommentView", "Title"));
        view.createViewComponent((byte) 3, "Title", 2, row, 1, 1);

        // The Document row shows the source's display name, or an error caption when source is
        // null.
        row++;
        ((LabelComponent) view.createViewComponent((byte) 1, "Document_Label", 0, row, 1, 1))
            .setCaption(application.getCaption("CommentView", "Document"));
        ((LabelComponent) view.createViewComponent((byte) 1, "Document", 2, row, 1, 1))
            .setCaption(
                source == null
                    ? application.getCaption("Error", "Could not load Document")
                    : source.getDisplayName());

        row++;

        // The text editor spans three columns and is sized to 100 text columns by 30 text rows.
        ViewComponent commentComponent =
            view.createViewComponent((byte) 3, "Comment", 0, row, 3, 1);
        ((FieldComponent) commentComponent).setTextColumns(100);
        ((FieldComponent) commentComponent).setTextRows(30);

        row++;

        view.redisplay();
    }

    /**
     * Dispatches on the action command. Every command starting with Save validates, splits and
     * saves the form. SaveAndClose also closes the view at the end, unless the release check
     * cleared closeAfterAction.
     */
    @Override
    public void actionPerformed(ActionEvent e) throws Exception {

        // Read only for SaveAndClose; a plain Save leaves the view open either way.
        boolean closeAfterAction = true;

        if (e.getActionCommand().startsWith("Save")) {

            Document viewDoc = view.getDocument();

            // The Type value exists only when the form was built with a collection. A missing
            // selection shows a dialog and aborts before anything is stored.
            if (viewDoc.hasValue("Type")) {
                if (viewDoc.stringValue("Type") == null) {
                    ((View) e.getSource()).showDialog(new ViewDialog(
                        (byte) 2,
                        application.getCaption("ProductManagement", "Please select type"),
                        null));
                    return;
                }
                // The chosen type goes onto the comment itself.
                comment.setValue("Type", viewDoc.stringValue("Type"));
                // kein Typ anzeigen!
                typeCollection = null;
            }

            String commentString = viewDoc.stringValue("Comment");

            // emptyCommentAllowed returns true for every type, so a null text is stored as an
            // empty string.
            if (commentString == null) {
                if (emptyCommentAllowed(comment.stringValue("Type"))) {
                    commentString = "";
                }
                else {
                    ((View) e.getSource()).showDialog(new ViewDialog(
                        (byte) 2,
                        application.getCaption("Leere Kommentare können nicht gespeichert werden"),
                        null));
                    return;
                }
            }

            // Länge des Kommentare auf maximal 255 * NOTE_FIELDS Zeichen begrenzen:
            if (commentString.length() > MAX_NOTE_LENGTH) {
                // For example, 3000 characters keep the first 2550.
                commentString = commentString.substring(0, MAX_NOTE_LENGTH);
            }
            // ... und in 255 char-Fields aufteilen:
            for (int i = 0; i < NOTE_FIELDS; i++) {
                // Chunk i starts at i*255 and takes at most 255 characters. Fields past the end of
                // the text are set to empty strings, so text left over from a longer earlier
                // version is cleared. For example, 600 characters fill Text1 with 0–254, Text2
                // with 255–509 and Text3 with 510–599, and Text4 to Text10 become empty.
                if (commentString.length() > i * 255) {
                    String commentPart = commentString.substring(i * 255);
                    if (commentPart.length() > 255) {
                        commentPart = commentPart.substring(0, 255);
                    }
                    comment.setValue("Text" + (i + 1), commentPart);
                } else {
                    comment.setValue("Text" + (i + 1), "");
                }
            }
            comment.setValue("Title", viewDoc.stringValue("Title"));

            // The current user from Projectile is used for the creator or last-changed stamps.
            Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

            // A state-0 comment gets creation stamps; any other state gets last-changed stamps.
            if (comment.getState() == 0) {
                comment.setValue("CreationDate", Server.getServer().now());
                comment.setValue("CreatedBy", new DocumentLink(projectile.getUser()));
            } else {
                comment.setValue("LastChangedBy", new DocumentLink(projectile.getUser()));
                comment.setValue("LastChangedDate", Server.getServer().now());
            }

            ProductManagementModule productManagementModule = (ProductManagementModule) application
                .getModule("ProductManagement");

            // The check runs only when module version control is enabled, the source is a Ticket
            // and the form has a Type value.
            if (!productManagementModule.getDisableModuleVersionControl()) {
                if (source != null && source.getType().equals("Ticket") && viewDoc.hasValue("Type")) {

                    // Only the type codes 06, 05 and 03 trigger the version check.
                    boolean isReleaseType = viewDoc.stringValue("Type").equals("06")
                        || viewDoc.stringValue("Type").equals("05")
                        || viewDoc.stringValue("Type").equals("03");

                    if (isReleaseType) {
                        Ticket ticket = new TicketDocument(source);
                        ModuleHead head = ticket.getModuleHead();

                        ModuleVersion currentDevVersion = null;
                        if (head != null) {
                            currentDevVersion = head.findCurrentDeveloperVersion();
                        }

                        // The check fails when the ticket has no module head, no fixed version or
                        // no current developer version. It also fails when the fixed version
                        // differs from the head's current developer version.
                        boolean isCurrentDeveloperVersion =
                            head != null && ticket.getFixedVersion() != null && currentDevVersion != null;

                        if (isCurrentDeveloperVersion) {
                            isCurrentDeveloperVersion &= currentDevVersion.equals(ticket.getFixedVersion());
                        }

                        if (!isCurrentDeveloperVersion) {
                            application.getCurrentView().showWarning(
                                new LocalizedString(
                                    "Validity",
                                    "You have marked the ticket as finished although it is not assigned to the next release version"));
                            closeAfterAction = false; // dont close the view
                        }
                    }
                }
            }

            // The comment is saved even after the warning; only the closing of the view is
            // suppressed.
            comment.save(false);

            // The action name joins the prefix and the form's Type with an underscore. For
            // example, prefix X with type 05 becomes actionEvent:X_05.
            if (onInsert_actionEvent != null) {
                application.performDocumentAction(source,
                    "actionEvent:" + onInsert_actionEvent + "_" + view.getDocument().stringValue("Type"));
            }

            // Reinstalling reloads the form from the saved comment. Since typeCollection was
            // cleared above, Type now shows as a caption.
            install();

            // if the comment is inserted in a comments view refresh the comments
            View sourceView = source == null ? null
                : application.getViewManager().getViewForDocument(new DocumentLink(source));
            // The source's view is reinstalled only when its listener is a CommentsView, so its
            // list shows the saved comment.
            if (sourceView != null && sourceView.getActionListener() != null
                && (sourceView.getActionListener() instanceof CommentsView)) {
                ((CommentsView) sourceView.getActionListener()).install();
            }

        } else if (e.getActionCommand().equals("Cancel")) {

            application.close(view);

        } else if (e.getActionCommand().equals("Delete")) {

            // A Yes answer comes back to actionPerformed as the Delete_Yes command.
            String[] options = new String[2];
            options[0] = "actionEvent:Delete_Yes";
            options[1] = "actionEvent:Delete_No";

            view.showDialog(new ViewDialog(
                (byte) 4,
                application.getCaption("Question", "REALLY_DELETE"),
                null,
                options,
                ViewDialog.yesNoCaptions(application)));

        } else if (e.getActionCommand().equals("Delete_Yes")) {

            // The comment is deleted through the default archive manager.
            comment.delete(true, true, ArchiveManagerContainer.DEFAULT);

            // The source's CommentsView is refreshed before this view closes, so the deleted
            // comment drops out of the list.
            View sourceView =
                application.getViewManager().getViewForDocument(new DocumentLink(source));
            if (sourceView != null && sourceView.getActionListener() != null
                && (sourceView.getActionListener() instanceof CommentsView)) {
                ((CommentsView) sourceView.getActionListener()).install();
            }

            application.close(view);

        }

        // Only SaveAndClose reaches this close. A plain Save keeps the view open, and Cancel and
        // Delete_Yes have already closed it above.
        if (e.getActionCommand().equals("SaveAndClose") && closeAfterAction) {

            application.close(view);

        }
    }

    /**
     * Returns true for every type, so a null comment text always becomes an empty string on save.
     */
    private boolean emptyCommentAllowed(String type) {
        return true;
    }

}
