/*
 * Builds an editable grid of one project's DetailBudget documents and writes the edits back.
 * setProject queries the budgets, copies each budget's four fields into the view's own document
 * under cell names such as "TargetTime_2", and places one component per cell below a header row,
 * with Save and Close buttons underneath. Save copies those cell values back into the same queried
 * budgets and saves each one. setProject must run before save, because save reads the budgets
 * field that setProject fills.
 */
package de.norvovex.tracking.budget;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;

/**
 * Matrix of a project's detail budgets: one row per budget with its description, period and target
 * time. Save writes the edited values back into the budgets; Close closes the dialog.
 */
public class BudgetMatrixDialog extends BasicView implements ApplicationComponent {

    /**
     * This order fixes each field's column and its cell names; save relies on the same order to
     * find the values.
     */
    private static final String[] FIELDS = { "Description", "DateBegin", "DateEnd", "TargetTime" };

    private DocumentLink project;

    private CollectionDocument budgets;

    public BudgetMatrixDialog( Application application ) {
        super( application );
        setActionListener( new ExtendedActionListener() {
            public void actionPerformed( ActionEvent event ) throws Exception {
                // Only "Save" writes; every command then closes the view, but an exception thrown
                // by save skips the close.
                if ( event.getActionCommand().equals( "Save" ) ) {
                    save();
                }
                getApplication().close( BudgetMatrixDialog.this );
            }
        } );
    }

    /**
     * Shows the matrix of the given project's detail budgets.
     */
    public void setProject( DocumentLink project ) {
        this.project = project;

        Query query = new Query();
        query.setDocumentType( "DetailBudget" );
        query.add( Query.exp( "Project", "=", new Value( project ) ) );
        budgets = application.performQuery( query );

        clear();
        Document document = getDocument( true );
        // Clearing drops cell values left by an earlier project, which may have had more rows.
        document.clear();
        setCaption( application.getCaption( "Document", "DetailBudget" ) + ": "
            + application.getCaption( project, false ) );

        for ( int f = 0; f < FIELDS.length; f++ ) {
            // Row 0 holds the headers; column f matches FIELDS[f].
            ViewComponent header = createViewComponent( (byte) 1, "Header_" + FIELDS[ f ], f, 0, 1, 1 );
            ( (LabelComponent) header ).setCaption( application.getCaption( "Document", FIELDS[ f ] ) );
        }
        for ( int i = 0; i < budgets.getDocumentCount(); i++ ) {
            Document budget = budgets.getDocument( i );
            for ( int f = 0; f < FIELDS.length; f++ ) {
                String name = FIELDS[ f ] + "_" + i;
                document.setValue( name, new Value( budget.getValue( FIELDS[ f ] ) ) );
                // Budget i goes in grid row i + 1, just below the headers.
                createViewComponent( (byte) 3, name, f, i + 1, 1, 1 );
            }
        }

        // With 3 budgets, the cells fill rows 1 to 3, row 4 stays empty and the buttons sit in row
        // 5.
        int y = budgets.getDocumentCount() + 2;
        ViewComponent c = createViewComponent( (byte) 2, "Save", 0, y, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Button", "Save" ) );
        ( (ButtonComponent) c ).setOnAction( "actionEvent:Save" );
        c = createViewComponent( (byte) 2, "Close", 1, y, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Button", "Close" ) );
        ( (ButtonComponent) c ).setOnAction( "actionEvent:Close" );

        application.showView( this );
    }

    /**
     * Writes the matrix back into the budgets it was built from.
     */
    protected void save() {
        Document document = getDocument();
        // Row i's cells map back to budgets.getDocument(i), so the query result must not change
        // between setProject and save.
        for ( int i = 0; i < budgets.getDocumentCount(); i++ ) {
            Document budget = budgets.getDocument( i );
            for ( int f = 0; f < FIELDS.length; f++ ) {
                budget.setValue( FIELDS[ f ], document.getValue( FIELDS[ f ] + "_" + i ) );
            }
            budget.save( true );
        }
    }

}
