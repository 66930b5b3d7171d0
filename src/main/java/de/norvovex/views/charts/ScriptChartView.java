/*
 * Builds and drives an editing form for a chart document whose behaviour comes from a JavaScript
 * file named Chart_<name>.js in the scripts directory. The constructor binds the view to the chart
 * document and calls install, which clears and rebuilds the whole form. Values reach the form's
 * own document through install, and applyData copies edits back. Nearly every toolbar action runs
 * applyData and then install so the two stay in step. install and the Perform action call named
 * functions of the selected script with this view passed as "scriptChartView", then read
 * collections such as ScriptChart_Parameters. The public getters and sort expose the chart
 * document's dates, grouped input links, parameter values and sorting.
 */
package de.norvovex.views.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.DefaultViewCreator;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.views.ActionListener_ChartBase;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import lombok.SneakyThrows;

/**
 * Acts both as the view and as its own creator: the public no-argument instance only answers
 * createView, createDocument and setTemplate, while createView returns a working view bound to a
 * chart document.
 */
public class ScriptChartView extends BasicView implements DefaultViewCreator {

    /**
     * The chart document being edited; the inherited document holds only the form's values, and
     * applyData moves them across.
     */
    private Document chartDocument;

    /**
     * Leaves chartDocument null, so install, applyData and the getters cannot be used on an
     * instance made this way.
     */
    public ScriptChartView() {
    }

    private ScriptChartView( Application application, Document chartDocument ) {

        super( application );

        // Must be assigned before install, which reads every initial value from it.
        this.chartDocument = chartDocument;

        getDocument( true );

        install();
        // Registered after the first install; later installs only rebuild widgets and do not
        // replace the listener.
        setActionListener();

    }

    /**
     * Rebuilds the form from scratch on every call, so it is safe to run after each action. Only
     * the toolbar, Name and Script sections are built until a script whose file exists is chosen.
     * A DuplicateValueException ends the layout early, but redisplay still shows what was built.
     */
    private void install() {

        try {

            // clean up
            document.clear();
            // Both the form values and the widgets are emptied, otherwise a repeated install would
            // add fields twice and hit duplicate values.
            clear();

            String scriptName = chartDocument.stringValue( "Script" );
            String name = chartDocument.stringValue( "Name" );
            setProperty( "Caption",
                    new Value( application.getCaption( "ScriptChart", "ScriptChart" ) + " " + name ) );

            // Widgets sit on a grid; x is post-incremented so each toolbar button takes the next
            // column of the 10-wide toolbar row.
            int x = 0, y = 0;
            addTable( "Toolbar", new Geometry( 10, 1, x, y ), null ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            addButton( new Geometry( 1, 1, x++, y ), "", "new_b1_lightgray_22.gif",
                    application.getCaption( "ScriptChart", "New" ), "actionEvent:New",
                    "Toolbar" ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            addButton( new Geometry( 1, 1, x++, y ), "", "save.gif",
                    application.getCaption( "ScriptChart", "Save" ), "actionEvent:Save",
                    "Toolbar" ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            // Delete is offered only when the chart document's state is non-zero; the same test
            // disables the Name field below and stops applyData writing Name back.
            if ( chartDocument.getState() != 0 ) {
                addButton( new Geometry( 1, 1, x++, y ), "", "delete_b1_lightgray_22.gif",
                        application.getCaption( "ScriptChart", "Delete" ), "actionEvent:Delete",
                        "Toolbar" ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            }
            addButton( new Geometry( 1, 1, x++, y ), "", "to_clipboard_b1_lightgray_22.gif",
                    application.getCaption( "ScriptChart", "To Clipboard" ), "actionEvent:ToClipboard",
                    "Toolbar" ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            addButton( new Geometry( 1, 1, x++, y ), "", "perform_b1_green_22.gif",
                    application.getCaption( "ScriptChart", "Perform" ), "actionEvent:Perform",
                    "Toolbar" ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );

            // name
            y++;
            // Two row steps leave an empty row between sections.
            y++;
            x = 0;
            addLabel( new Geometry( 10, 1, x, y ),
                    application.getCaption( "ScriptChart", "Header Name" ), null ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            y++;
            x = 0;
            addLabel( new Geometry( 1, 1, x, y ),
                    application.getCaption( "ScriptChart", "Name" ), null );
            x++;

            document.addValue( "Name", new Value( name ), false );
            if ( chartDocument.getState() != 0 ) {
                document.setProperty( "Name", "Enabled", new Value( false ) );
            }
            addField(
                    new Geometry( 1, 1, x, y ), "Name", null );

            // Scriptname
            y++;
            y++;
            x = 0;
            addLabel( new Geometry( 10, 1, x, y ),
                    application.getCaption( "ScriptChart", "Header Script" ), null ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
            y++;
            x = 0;
            addLabel( new Geometry( 1, 1, x, y ),
                    application.getCaption( "ScriptChart", "Script" ), null );
            x++;

            // The collection must be refilled before the Script field below names it as its choice
            // list.
            findScripts(); // searches for charting scripts and sets variable ScriptChart_AvailableScripts
            document.addValue( "Script", new Value( scriptName ), false );
            document.setProperty( "Script", "Collection", new Value( "ScriptChart_AvailableScripts" ) );
            document.setProperty( "Script", "CaptionsCategory", new Value( "ScriptChart" ) );
            addField( new Geometry( 1, 1, x, y ), "Script", null );
            x++;
            addButton( new Geometry( 1, 1, x, y ), "", "ok_b1_green_22.gif",
                    application.getCaption( "ScriptChart", "Use Script" ), "actionEvent:SetScript", null );
            x++;

            // Without a script name, or if its file is missing, the form stops here; applyData
            // then returns early because no Inputdata value exists.
            if ( scriptName != null && new File( getScriptFileName( scriptName ) ).exists() ) {

                // let the script set up its template and document types
                performScriptPart( scriptName, "createTemplate" );
                performScriptPart( scriptName, "getDocumentTypes" );

                // doctype and freetext
                document.addValue( "Freetext", new Value( (byte) 0 ), false );
                // Choices for DocumentType come from the ScriptChart_DocumentTypes collection,
                // read after the script's getDocumentTypes function has run.
                document.addValue( "DocumentType", new Value( (byte) 0 ), false );
                document.setProperty( "DocumentType", "Collection", new Value( "ScriptChart_DocumentTypes" ) );
                document.setProperty( "DocumentType", "CaptionsCategory", new Value( "Document" ) );
                y++;
                y++;
                x = 0;
                addLabel( new Geometry( 10, 1, x, y ),
                        application.getCaption( "ScriptChart", "Header Inputdata" ), null ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
                y++;
                x = 0;
                addLabel( new Geometry( 1, 1, x, y ),
                        application.getCaption( "Document", "Freetext" ), null );
                x++;
                addField( new Geometry( 1, 1, x, y ), "Freetext", null );
                x++;
                addLabel( new Geometry( 1, 1, x, y ),
                        application.getCaption( "Document", "DocumentType" ), null );
                x++;
                addField( new Geometry( 1, 1, x, y ), "DocumentType", null );
                x++;
                // The Find button raises the Search action, which adds documents and rebuilds the
                // form.
                addButton( new Geometry( 1, 1, x, y ), "", "find.gif",
                        application.getCaption( "ScriptChart", "Find" ), "actionEvent:Search", null );
                // The form edits this collection; applyData writes the form's Inputdata back to
                // the chart document.
                document.addValue( "Inputdata", new Value( new Collection( chartDocument.collectionValue( "Inputdata" ) ) ), false );

                y++;
                x = 0;
                addLabel( new Geometry( 1, 1, x, y ),
                        application.getCaption( "Document", "Inputdata" ), null );
                x++;
                addField( new Geometry( 1, 1, x, y ),
                        "Inputdata", null );

                // date
                y++;
                y++;
                x = 0;
                addLabel( new Geometry( 10, 1, x, y ),
                        application.getCaption( "ScriptChart", "Header Parameters" ), null ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
                // Start and End take the chart document's values directly, and applyData writes
                // them back.
                document.addValue( "Start", chartDocument.getValue( "Start" ), false );
                y++;
                x = 0;
                addLabel( new Geometry( 1, 1, x, y ),
                        application.getCaption( "Document", "Start" ), null );
                x++;
                addField( new Geometry( 1, 1, x, y ),
                        "Start", null );
                document.addValue( "End", chartDocument.getValue( "End" ), false );
                y++;
                x = 0;
                addLabel( new Geometry( 1, 1, x, y ),
                        application.getCaption( "Document", "End" ), null );
                x++;
                addField( new Geometry( 1, 1, x, y ),
                        "End", null );
                y++;

                // any additional parameters
                performScriptPart( scriptName, "getParameters" );
                // Read only after the script's getParameters has run; if that call fails it is
                // only logged and whatever the collection already held is used.
                Collection parameterList = application.getCollectionManager().getCollection( "ScriptChart_Parameters" );
                for ( int i = 0; i < parameterList.size(); i++ ) {

                    y++;
                    x = 0;
                    String parameter = parameterList.get( i ).stringValue();
                    // Each parameter name gets its own field; for a parameter "Status" the field
                    // is "Parameter_Status", with choices from "ScriptChart_Parameters_Status" and
                    // captions from "Value.Status", prefilled with the stored values for Status.
                    document.addValue( "Parameter_" + parameter, new Value( getParameterData( parameter ) ), false );
                    document.setProperty( "Parameter_" + parameter, "Collection", new Value( "ScriptChart_Parameters_" + parameter ) );
                    document.setProperty( "Parameter_" + parameter, "CaptionsCategory", new Value( "Value." + parameter ) );

                    addLabel( new Geometry( 1, 1, x, y ),
                            application.getCaption( "DocumentType", parameter ), null );
                    x++;
                    addField( new Geometry( 1, 1, x, y ),
                            "Parameter_" + parameter, null );

                }

                y++;
                y++;
                x = 0;
                addLabel( new Geometry( 10, 1, x, y ),
                        application.getCaption( "ScriptChart", "Header Sorting" ), null ).setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
                y++;
                // getSorting runs before the Sorting field is set up, and the field's choices come
                // from ScriptChart_Sorting.
                performScriptPart( scriptName, "getSorting" );
                document.addValue( "Sorting", new Value( new Collection( chartDocument.collectionValue( "Sorting" ) ) ), false );
                y++;
                x = 0;
                addLabel( new Geometry( 1, 1, x, y ),
                        application.getCaption( "ScriptChart", "Sorting" ), null );
                x++;
                addField( new Geometry( 1, 1, x, y ),
                        "Sorting", null );
                document.setProperty( "Sorting", "Collection", new Value( "ScriptChart_Sorting" ) );
                document.setProperty( "Sorting", "CaptionsCategory", new Value( "ScriptChart" ) );

            }

        } catch ( DuplicateValueException ex ) {
        }

        redisplay();

    }

    /**
     * Delegates to the application, so documents of any type are created the usual way.
     */
    @Override
    public Document createDocument( String type ) {

        Document document = application.createDocument( type );
        return document;

    }

    @Override
    public void setTemplate( Document template ) {

        // The datastore is set even when a template of this type is already known.
        template.setDatastore( application.getCurrentDatastore() );
        try {
            // A template is stored only once per type, and its type is added to ExcludeFromSearch
            // at that time; any failure is logged rather than thrown.
            if ( !application.hasTemplate( template.getType() ) ) {
                application.getCurrentDatastore().getTemplateDatastore().put( template.getType(), template );
                application.getCollectionManager().getCollection( "ExcludeFromSearch" ).add( new Value( template.getType() ) );
            }
        } catch ( Exception ex ) {
            application.log( ex );
        }

    }

    @Override
    public View createView( Application application, Document document ) {

        return new ScriptChartView( application, document );

    }

    /**
     * Parameters are stored in the chart document as "name=value" strings. Given ["Status=open",
     * "Status=closed", "Owner=x"], getParameterData("Status") returns ["open", "closed"]. Matching
     * on the name plus "=" keeps "StatusX=..." out. The result reflects the last applyData, not
     * unsaved edits in the form.
     */
    public Collection getParameterData( String parameterBaseName ) {

        Collection parameterList = chartDocument.collectionValue( "Parameters" );
        Collection myParameterList = new Collection( application );
        for ( int i = 0; i < parameterList.size(); i++ ) {
            String parameterData = parameterList.get( i ).stringValue();
            if ( parameterData.startsWith( parameterBaseName + "=" ) ) {
                myParameterList.add( new Value( parameterData.substring( parameterBaseName.length() + 1 ) ) );
            }
        }
        return myParameterList;

    }

    /**
     * For scriptName "Gantt" and functionName "perform" the reference becomes
     * "javascript:Chart_Gantt.js#perform". Failures are logged and swallowed, so callers go on
     * with whatever the collections currently hold.
     */
    private void performScriptPart( String scriptName, String functionName ) {

        try {

            application.performScript(
                    "javascript:" + "Chart_" + scriptName + ".js#" + functionName,
                    "scriptChartView", this );

        } catch ( Exception ex ) {

            application.log( ex );

        }

    }

    /**
     * finds all charting scripts and puts their names into
     * ScriptChart_AvailableScripts
     */
    private void findScripts() {

        Collection collection = application.getCollectionManager().getCollection( "ScriptChart_AvailableScripts" );
        collection.clear();
        // Resolved through the application so it matches the path used by getScriptFileName.
        String onlineImportDirectory = application.fullname( "./scripts" ) + "/";
        String[] files = new File( onlineImportDirectory ).list();
        // If the directory cannot be listed, a dialog is shown and the collection stays empty
        // after the clear above.
        if ( files == null ) {
            showDialog( new ViewDialog( (byte) 2, application.getCaption( "ProjectCreator", "unable to find import directory" ), null ) );
            return;
        }
        for ( int i = 0; i < files.length; i++ ) {
            if ( files[i].startsWith( "Chart_" ) && files[i].endsWith( ".js" ) ) {
                // Strips the 6-character "Chart_" prefix and the 3-character ".js" suffix, so
                // "Chart_Gantt.js" becomes "Gantt".
                String fileName = files[i].substring( 6, files[i].length() - 3 );
                collection.add( new Value( fileName ) );
            }
        }

    }

    /**
     * Follows the same Chart_<name>.js naming that findScripts relies on when listing scripts.
     */
    private String getScriptFileName( String scriptName ) {

        return application.fullname( "./scripts/Chart_" + scriptName + ".js" );

    }

    /**
     * Like the other getters, reads the chart document, so it reflects the last applyData.
     */
    public DateTime getStart() {

        return chartDocument.dateTimeValue( "Start" );

    }

    public DateTime getEnd() {

        return chartDocument.dateTimeValue( "End" );

    }

    /**
     * Groups the input links by document type. Links l1 (type A), l2 (type B) and l3 (type A) give
     * {A: [l1, l3], B: [l2]}, keeping their order within each type.
     */
    public Hashtable getInputData() {

        Hashtable documents = new Hashtable();
        Collection inputData = chartDocument.collectionValue( "Inputdata" );
        for ( int i = 0; i < inputData.size(); i++ ) {

            DocumentLink documentLink = inputData.get( i ).documentLinkValue();
            String type = documentLink.getType();

            Collection documentsForType = (Collection) documents.get( type );
            if ( documentsForType == null ) {
                documentsForType = new Collection( application );
                documents.put( type, documentsForType );
            }

            documentsForType.add( new Value( documentLink ) );

        }

        return documents;

    }

    /**
     * Copies form values into the chart document; Script is not written here, only by the
     * SetScript action.
     */
    protected void applyData() {

        if ( chartDocument.getState() == 0 ) {
            chartDocument.setValue( "Name", document.getValue( "Name" ) );
        }

        // the input fields are only shown once a script is set
        if ( !document.hasValue( "Inputdata" ) ) {
            // Without an Inputdata value the form has no input, date, parameter or sorting fields,
            // so nothing more can be copied.
            return;
        }

        chartDocument.setValue( "Inputdata", document.collectionValue( "Inputdata" ) );

        chartDocument.setValue( "Sorting", document.collectionValue( "Sorting" ) );

        Collection parameters = chartDocument.collectionValue( "Parameters" );
        // Parameters are rebuilt from scratch, so values cleared in the form drop out of the
        // stored list.
        parameters.clear();

        chartDocument.setValue( "Start", document.getValue( "Start" ) );
        chartDocument.setValue( "End", document.getValue( "End" ) );
        for ( int i = 0; i < document.size(); i++ ) {
            String key = document.getName( i );
            if ( key.startsWith( "Parameter_" ) ) {
                // Strips the 10-character "Parameter_" prefix. Parameter_Status holding [open,
                // closed] is stored as "Status=open" and "Status=closed", the form
                // getParameterData parses.
                String parameterName = key.substring( 10 );
                Collection parameterData = document.collectionValue( i );
                for ( int i2 = 0; i2 < parameterData.size(); i2++ ) {
                    parameters.add( new Value( parameterName + "=" + parameterData.get( i2 ).stringValue() ) );
                }
            }
        }

    }

    /**
     * Lombok lets checked exceptions from this method pass without a throws clause.
     */
    @SneakyThrows
    private void setActionListener() {

        setActionListener( new ExtendedActionListener() {

            // Commands match the "actionEvent:..." targets of the buttons and dialogs; an unknown
            // command, including Delete_No, does nothing.
            public void actionPerformed( ActionEvent ae ) throws Exception {

                if ( ae.getActionCommand().equals( "SetScript" ) ) {

                    // Edits are saved first so that install, run after storing the new script,
                    // rebuilds the script-specific sections without losing them.
                    applyData();
                    chartDocument.setValue( "Script", document.stringValue( "Script" ) );
                    install();

                } else if ( ae.getActionCommand().equals( "Perform" ) ) {

                    // Applying and rebuilding before the check lets allowPerformChart see the
                    // values currently on screen.
                    applyData();
                    install();

                    if ( !allowPerformChart() ) {
                        application.getCurrentView().showDialog( new ViewDialog( (byte) 2,
                                application.getCaption( "Error", "At least one parameter has to be set before performing a chart!" ), null ) );
                        return;
                    }

                    String scriptName = chartDocument.stringValue( "Script" );
                    if ( scriptName != null && new File( getScriptFileName( scriptName ) ).exists() ) {
                        performScriptPart( scriptName, "perform" );
                    }

                } else if ( ae.getActionCommand().equals( "Search" ) ) {

                    // The current view is passed as the event source; applyData and install
                    // afterwards bring the form and the chart document back in step.
                    ActionEvent addDocumentsEvent = new ActionEvent( application.getCurrentView(), 0, "AddDocuments" );
                    new ActionListener_ChartBase().actionPerformed( addDocumentsEvent );
                    applyData();
                    install();

                } else if ( ae.getActionCommand().equals( "Save" ) ) {

                    applyData();
                    chartDocument.save( false );
                    // Rebuilding after the save re-evaluates the state-dependent Delete button and
                    // Name field.
                    install();

                } else if ( ae.getActionCommand().equals( "ToClipboard" ) ) {

                    // Only a link to the chart document is added, and no applyData runs first, so
                    // unsaved form edits are not applied here.
                    application.getPersonalClipboard().getValue( "Entries" ).collectionValue().add( Value.create( new DocumentLink( chartDocument ) ) );
                    application.getPersonalClipboard().save( true );

                } else if ( ae.getActionCommand().equals( "Delete" ) ) {

                    // Deletion waits for the yes/no dialog; only Delete_Yes deletes.
                    showDialog( new ViewDialog( (byte) 4,
                            application.getCaption( "Question", "REALLY_DELETE" ), null,
                            new String[] { "actionEvent:Delete_Yes", "actionEvent:Delete_No" },
                            ViewDialog.yesNoCaptions( application ) ) );

                } else if ( ae.getActionCommand().equals( "Delete_Yes" ) ) {

                    // After deleting, the form values are still applied and the form is rebuilt.
                    chartDocument.delete();
                    applyData();
                    install();

                } else if ( ae.getActionCommand().equals( "New" ) ) {

                    applyData();
                    install();
                    // Opens a new document built from the chart document after the current edits
                    // have been applied.
                    application.showDocument( new DocumentImpl( chartDocument, true ) );

                }

            }

        } );

    }

    /**
     * Returns true unless the Projectile customization sets RequireChartParameter to true. In that
     * case at least one input link, a Start or End value, or a stored value for any script
     * parameter is needed. The checks are ordered so the script's getParameters runs only when the
     * cheaper ones fail.
     */
    private boolean allowPerformChart() {

        Projectile projectile = (Projectile) this.application.getData( "Projectile" );
        Document customization = projectile.getCustomization( "Projectile" );
        if ( customization == null || !customization.hasValue( "RequireChartParameter" ) || !customization.booleanValue( "RequireChartParameter" ) ) {
            return true;
        }

        // at least one inputdata or specification of start or end
        if ( chartDocument.collectionValue( "Inputdata" ).size() > 0 ) {
            return true;
        }
        if ( !chartDocument.getValue( "Start" ).isNull() ) {
            return true;
        }
        if ( !chartDocument.getValue( "End" ).isNull() ) {
            return true;
        }

        String scriptName = chartDocument.stringValue( "Script" );
        performScriptPart( scriptName, "getParameters" );
        Collection parameterList = this.application.getCollectionManager().getCollection( "ScriptChart_Parameters" );
        for ( int i = 0; i < parameterList.size(); i++ ) {
            String parameter = parameterList.get( i ).stringValue();
            if ( getParameterData( parameter ).size() > 0 ) {
                return true;
            }
        }

        return false;

    }

    /**
     * Builds one Sorting from the chart document's Sorting entries, each passed with true, in
     * stored order, and applies it to the given document's Entries collection.
     */
    public void sort( Document document ) {

        Sorting sorting = new Sorting( application );
        Collection sortingParameters = chartDocument.collectionValue( "Sorting" );
        for ( int i = 0; i < sortingParameters.size(); i++ ) {
            sorting.sort( sortingParameters.get( i ).stringValue(), true );
        }
        document.collectionValue( "Entries" ).sort( sorting );

    }
}
