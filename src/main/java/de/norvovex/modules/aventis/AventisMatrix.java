/*
 * Builds a project-template dialog from semicolon-separated matrix CSV files and turns the user's
 * entries into a text template that is passed on for project creation. The constructor lists the
 * matrix files in the configured template directory. With one file it loads that file at once;
 * with several it first asks for one, and the confirm action then loads it. Loading fills the
 * ProjectType collection from template header rows and shows a type chooser. The "Schablone
 * wählen" action lays out one editable line per relevant CSV row and stores that row's occupation
 * durations in packages. The "Ok" action checks the descriptions and calls createTemplates, which
 * writes one project, one subproject per line and jobs per occupation, numbered through shared
 * counters.
 */
package de.norvovex.modules.aventis;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.ProjectCreationView;
import de.norvovex.projectCreation.ProjectTemplatesCreator;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class handles the Aventis-matrix.
 */
public class AventisMatrix extends BasicView {

    /**
     * Used for configuration components, shared collections, captions, system properties and
     * closing the view.
     */
    protected Application application;
    protected String matrixCsv;

    /**
     * Holds one Vector of Package objects per displayed line, in line order, so index i belongs to
     * the dialog keys prefixed Line(i+1). readMatrixFile replaces it and the template-selection
     * action fills it.
     */
    protected Vector packages;
    /**
     * The view's document. readMatrixFile empties it, and it then holds Type and all LineN.*
     * values that the Ok action and createTemplates read back.
     */
    protected Document dialogData;
    /**
     * Next free grid row for createViewComponent. readMatrixFile sets it to 1 and advances it, and
     * each added line advances it further.
     */
    protected int row;

    /**
     * Datastore over the chosen matrix CSV. It is created in readMatrixFile and queried again by
     * the template-selection action, so that action depends on readMatrixFile having run first.
     */
    protected Datastore csvDatastore;
    /**
     * Columns from this index to the end of a record are read as occupation durations. Columns 1
     * to 5 are read by position instead.
     */
    protected final int occupationOffset = 7;
    /**
     * Placed first in the ProjectType collection. Choosing it shows every template section with an
     * extra Schablone column and makes createTemplates write one grouping subproject per section
     * type.
     */
    static final String ALL_TYPES = "00 - all types";
    /**
     * Prefix that marks a template header row in CSV column 1.
     */
    static final String IDENT_STRING = "Projektschablone";
    /**
     * Section types met while laying out lines in all-types mode, in file order. createTemplates
     * writes one grouping subproject per entry, and readMatrixFile resets the list.
     */
    private java.util.List<String> typesInvolved;
    /**
     * Holds the chosen matrix file name with its _.csv ending; the template-selection action
     * overwrites it with the stem.
     */
    String matrixName = "";
    /**
     * Last job number used. createJob pre-increments it, so the first job is J001.
     */
    int jobNumber = 0;
    /**
     * Last subproject number used. It starts at 1 because P001 is the top project, and
     * createSubProject pre-increments it, so the first subproject is P002.
     */
    int subProjectNumber = 1;

    /**
     * Sets the caption and the action listener before loading, since loading may already install
     * the selection field whose confirm event the listener handles. csvPath serves as the
     * datastore path only when a single matrix file is found; after a selection the path comes
     * from the ProjectCreation customization instead.
     */
    public AventisMatrix( Application application, String csvPath ) {

        super( application );
        this.application = application;
        setProperty( "Caption", new Value( "Projektschablonen" ) );
        setActionListener();
        loadMatrixFiles( csvPath );

    }

    /**
     * Collects matrix file names into the ProjectCreator_Files collection. It then either loads
     * the only file directly or installs a Template selection field that fires
     * OnConfirmTemplateSelection on confirm. It returns after an error message if no template
     * directory is configured, if the Aventis listing is null, or if the combined list is empty.
     */
    public void loadMatrixFiles(String csvPath) {

        Document document = getDocument( true );
        // The ProjectCreationConfig component must be registered, since the result is cast and
        // used without a null check.
        ProjectCreationConfig projectCreationConfig = (ProjectCreationConfig) application.getComponentOfType( ProjectCreationConfig.class );
        String directory = projectCreationConfig.getTemplateDirectory();

        if ( directory == null || directory.trim().length() == 0 ) {
            showError( "ProjectCreator", "unable to find import directory" );
            return;
        }

        // Resolves the directory to a full path. The separator is then appended so the file
        // patterns below can be joined to it directly.
        directory = Fullname.fullname( directory );

        if ( !directory.endsWith( File.separator ) ) {
            directory = directory + File.separator;
        }

        // The Aventis matrix is one fixed file name, while Pharma matrices are matched by
        // wildcard, on the ending "_.csv" that the CSV datastore reads. Both lists go into the
        // ProjectCreator_Files collection.
        String files[] = FileUtils.dir( directory + "AventisMatrix_.csv", false );

        if ( files == null ) {
            showDialog( new ViewDialog( (byte) 2, application.getCaption( "ProjectCreator", "unable to find import directory" ), null ) );
            return;
        }

        // This shared collection feeds the Template selection field. It is cleared so names from
        // an earlier load do not remain.
        ValueList filenames = application.getCollectionManager().getCollection( "ProjectCreator_Files" );
        filenames.clear();

        // A name whose Value cannot be added is skipped, and the rest of the listing still goes
        // in.
        for ( int i = 0; i < files.length; i++ ) {

            try {

                filenames.add( new Value( files[i] ) );

            }
            catch( Exception e ) {
                // ignored
            }

        }

        // A null Pharma listing is accepted here, unlike the Aventis listing above.
        files = FileUtils.dir( directory + "PharmaMatrix_*_.csv", false );

        if ( files != null ) {

            for ( int i = 0; i < files.length; i++ ) {

                try {

                    filenames.add( new Value( files[i] ) );

                }
                catch( Exception e ) {
                    // ignored
                }

            }

        }

        if ( filenames.size() == 0 ) {
            showDialog( new ViewDialog( (byte) 2, application.getCaption( "ProjectCreator", "unable to find import directory" ), null ) );
            return;
        }
        // With exactly one file, that file is loaded without asking. matrixName keeps the name
        // with its _.csv ending.
        if(filenames.size() <2)
        {
            matrixName = filenames.get( 0 ).stringValue();
            readMatrixFile(csvPath, filenames.get( 0 ).stringValue());
        }
        else {
            // With two or more files, an empty Template value is bound to the file collection.
            // Confirming it raises OnConfirmTemplateSelection, which loads the chosen file.
            String templateFilename = "";

            try {

                // Any failure to add the value is ignored, and the properties below are still
                // applied.
                document.addValue( "Template", new Value( templateFilename ), false );

            }
            catch( Exception e ) {
                // ignored
            }

            document.setProperty( "Template", "OnConfirm", "actionEvent:OnConfirmTemplateSelection" );
            document.setProperty( "Template", "Collection", "ProjectCreator_Files" );
            install( (byte) 0, false, 1 );
            }
    }


    /**
     * Opens the chosen matrix as a CSV datastore, empties the view and its document, lists the
     * template types and lays out the type chooser with its button. matrixFileName must contain
     * _.csv, or substring fails on index -1. The text before the first _.csv becomes the query's
     * document type; for example, PharmaMatrix_X_.csv gives PharmaMatrix_X.
     */
    public void readMatrixFile(String csvPath, String matrixFileName)
    {

        SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration( "AventisJobs" );
        // Removes the view's components so the chooser is laid out on an empty view.
        clear();
        int index = matrixFileName.indexOf("_.csv");
        matrixFileName = matrixFileName.substring(0,index);
        config.setPath( csvPath );
        // The file is read as semicolon-separated, with double-quoted strings and a header row.
        config.setItemSeparator( ";" );
        config.setStringDelimiter("\"");
        config.setHeaderLine( true );
        config.setEncoded( false );
        config.setEncodedHeaderLine( false );
        config.setStringForced( false );
        config.setCreateMostLikely( true );
        csvDatastore = new CSVDatastore( application, config );
        // Reset here so types from an earlier matrix do not reach createTemplates.
        this.typesInvolved = new ArrayList<String>();

        ViewComponent component;

        dialogData = getDocument(true);
        // Remove all elements
        while ( dialogData.size() > 0 ) {
            dialogData.removeValue( 0 );
        }

        // ProjectType feeds the Type chooser. ALL_TYPES is added first so it heads the list.
        ValueList typesCollection = application.getCollectionManager().getCollection( "ProjectType");
        typesCollection.clear();


        Query query = new Query();
        query.setDocumentType(matrixFileName );
        CollectionDocument records = csvDatastore.query( query );
        packages = new Vector();
        typesCollection.add(new Value( ALL_TYPES ), (byte) 1 );
        String defaultType = "";

        // Only header rows add types. For example, column 1 "Projektschablone Studie" yields
        // "Studie". defaultType is taken only when record 0 is such a header; otherwise it stays
        // empty.
        for ( int recordIndex = 0; recordIndex < records.getDocumentCount(); recordIndex++ ) {
            Document record = records.getDocument( recordIndex );
            // Column 1 holds the short name, which marks header rows.
            String recordName = record.getValue( 1 ).stringValue();
            String identifier = IDENT_STRING + " ";
            if ( (recordName != null) && recordName.startsWith( identifier ) ) {

                String type = recordName.substring( identifier.length() );
                if ( recordIndex == 0 ) {
                    defaultType = type;
                }
                typesCollection.add( new Value( type ), (byte) 1 );

            }
        }
        // Row 1 gets the label at column 2, the chooser at column 4 and the button at column 6.
        // row then moves to 3 so the line table starts below it.
        row = 1;

        String caption = "Projektschablone  ";
        component = createViewComponent( (byte) 1, caption, 2, row, 1, 1 );
        ((LabelComponent) component).setCaption( caption );
        try{
            // Type is a choice bound to ProjectType. If addValue throws DuplicateValueException,
            // the rest of this block is skipped and no chooser component is created.
            dialogData.addValue("Type", new Value((byte) 0),false);
            dialogData.setProperty("Type","Collection",new Value("ProjectType"));
            dialogData.setValue("Type",new Value(defaultType));
            dialogData.setProperty("Type","CaptionsCategory", new Value("ProjectCreator"));
            component = createViewComponent( (byte) 3, "Type", 4, row, 1, 1 );
        }
        catch ( DuplicateValueException e ) {
            // ignored
        }

        String schabloneWählen = "Schablone wählen";
        // The button's action command equals its caption, and the listener compares against the
        // same text.
        component = createViewComponent( (byte) 2, schabloneWählen, 6, row, 1, 1 );
        ((LabelComponent) component).setCaption( schabloneWählen );
        ((ButtonComponent) component).setOnAction( "actionEvent:"+schabloneWählen );
        row += 2;
        redisplay();

    }

    /**
     * One listener tells its commands apart by string comparison: OnConfirmTemplateSelection from
     * the file selection, "Schablone wählen" from the type button and "Ok" from the line table.
     */
    protected void setActionListener() {
        setActionListener( new ExtendedActionListener() {
            public void actionPerformed( ActionEvent event ) {

                if ( event.getActionCommand().equals( "OnConfirmTemplateSelection" )) {
                    Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
                    String csvPath =  "";
                    // The datastore path here is the ProjectCreation customization's
                    // TemplateDirectory, or empty if it is absent, not the constructor's csvPath.
                    Document config = projectile.getCustomization( "ProjectCreation" );

                    if ( config != null && config.hasValue( "TemplateDirectory" ) ) {
                        csvPath = config.stringValue( "TemplateDirectory" );
                    }

                    String matrixFileName = "";
                    // Nothing is loaded while no file has been chosen.
                    if( !document.getValue( "Template" ).isNull() ) {
                        matrixFileName = document.stringValue( "Template" );
                        matrixName = matrixFileName;
                        readMatrixFile(csvPath, matrixFileName);
                    }
                }


                if( event.getActionCommand().equals( "Schablone wählen" ) ) {
                    // The table is built in the view that raised the event, after clearing it.
                    // column counts up from 2 so headers and fields share column positions.
                    int column = 2;
                    View view = ((View) event.getSource());
                    view.clear();
                    String type = dialogData.getValue("Type").stringValue();
                    ViewComponent component =
                            view.createViewComponent( (byte) 1, "Faktor ", column++, row, 1, 1 );
                    ((LabelComponent) component).setCaption( "Faktor " );
                    component = view.createViewComponent( (byte) 1, "Gewichtung ", column++, row,
                            1, 1 );
                    ((LabelComponent) component).setCaption( "Gewichtung " );

                    // The Schablone header appears only in all-types mode, matching the extra Type
                    // field on each line.
                    if(type.equals( ALL_TYPES )) {
                        component = view.createViewComponent( (byte) 1, "Schablone ", column++,
                                row, 1, 1 );
                        ((LabelComponent) component).setCaption( "Schablone " );
                    }

                    component = view.createViewComponent( (byte) 1, "Bezeichnung ", column++,
                            row, 1, 1 );
                    ((LabelComponent) component).setCaption( "Bezeichnung " );
                    component = view.createViewComponent( (byte) 1, "Beginn", column++, row, 1,
                            1 );
                    ((LabelComponent) component).setCaption( "Beginn" );
                    component = view.createViewComponent( (byte) 1, "Ende", column++, row, 1, 1 );
                    ((LabelComponent) component).setCaption( "Ende" );
                    row += 2;
                    // Queries the same stem as readMatrixFile, and matrixName now holds that stem.
                    int ext = matrixName.indexOf("_.csv");
                    matrixName = matrixName.substring(0,ext);
                    Query query = new Query();
                    query.setDocumentType(matrixName);
                    CollectionDocument records = csvDatastore.query( query );
                    // Gathers one line's packages and is replaced after each line is stored.
                    Vector setOfPackages = new Vector();
                    boolean hasComplexity = false;
                    boolean recordIsRelevant = false;
                    // colored starts true and flips before use, so record 0 gets Shaded1 and
                    // record 1 gets Shaded2. It flips once per loop pass, including passes over
                    // rows that are not shown, so neighbouring lines can share a shade.
                    boolean colored = true;
                    // Numbers shown lines from 1 in the same order packages is filled, so
                    // Line(i+1) pairs with packages index i.
                    int viewLine = 1;
                    String typeOfRecord = null;
                    for ( int recordIndex = 0; recordIndex < records.getDocumentCount(); recordIndex++ ) {

                        colored = !colored;
                        int bgColor = application.getSystemProperty("Shaded1").intValue();

                        if(colored) {
                            bgColor = application.getSystemProperty("Shaded2").intValue();
                        }

                        Document record = records.getDocument( recordIndex );
                        // Columns 1 to 5 are short name, name, cost center, cost category and item
                        // name.
                        String recordShortName = record.getValue( 1 ).stringValue();
                        String recordName = record.getValue( 2 ).stringValue();
                        String aventisCostCenter = record.getValue(3).stringValue();
                        String costCategory = record.getValue( 4 ).stringValue();
                        String itemName = record.getValue( 5 ).stringValue();

                        // A header row starts a section. recordIsRelevant keeps its value for the
                        // rows that follow until the next header, and it stays false for rows
                        // before the first header.
                        if(recordShortName != null && recordShortName.startsWith( IDENT_STRING )) {
                            if(type.equals( ALL_TYPES )) {
                                recordIsRelevant = true;

                                int index = IDENT_STRING.length();
                                // In all-types mode the section type is cut from index
                                // IDENT_STRING.length() + 6, that is 22, and every header met is
                                // appended to typesInvolved.
                                typeOfRecord = recordShortName.substring(index + 6);
                                typesInvolved.add(typeOfRecord);
                            }
                            else if(recordShortName.equals( IDENT_STRING + " " + type )) {

                                recordIsRelevant = true;
                            }
                            else {
                                recordIsRelevant = false;
                            }
                        }



                        // A relevant row with a column 2 name becomes a line, and this includes
                        // the header row itself when its column 2 is filled.
                        if( record.getValue( 1 ) != null && recordName != null && recordIsRelevant) {

                                    String currentRecord = "";
                                    String currentRecord2 = "";
                                    String currentRecord3 = "";

                                    // A name containing " - Low" after its first character starts
                                    // a three-row group. This row and the next two are read as
                                    // complexities 1 to 3, so the matrix must hold two more rows
                                    // after it.
                                    if ( recordName.indexOf( " - Low" ) > 0 ) {

                                        currentRecord = recordName;
                                        Document record2 = records.getDocument( recordIndex + 1 );
                                        currentRecord2 = record2.getValue( 2 ).stringValue();
                                        String recordShortName2 = record2.getValue( 1 ).stringValue();
                                        Document record3 = records.getDocument( recordIndex + 2 );
                                        currentRecord3 = record3.getValue( 2 ).stringValue();
                                        String recordShortName3 = record3.getValue( 1 ).stringValue();

                                        // Each group entry is prefixed with its own row's column
                                        // 1, but only this row's short name is checked for null.
                                        if ( recordShortName != null ) {
                                            currentRecord = recordShortName + " " + currentRecord;
                                            currentRecord2 = recordShortName2 + " " + currentRecord2;
                                            currentRecord3 = recordShortName3 + " " + currentRecord3;
                                        }

                                        hasComplexity = true;

                                    }
                                    else {

                                        currentRecord = recordName;
                                        hasComplexity = false;

                                    }

                                // Keys look like "Line3.Factor1", and the Ok action and
                                // createTemplates rebuild the same prefix from the package index.
                                String line = "Line" + new Value( viewLine ).stringValue() + ".";
                                viewLine++;

                                try {

                                    column = 2;
                                    // Factor1 and Factor2 start at "1". Their product scales every
                                    // job duration of the line, and a product of 0 makes
                                    // createTemplates skip the line's jobs.
                                    dialogData.addValue( line + "Factor1", new Value( (byte) 2 ), false );
                                    dialogData.setValue( line + "Factor1", new Value( "1" ) );
                                    component = view.createViewComponent( (byte) 3, line +
                                            "Factor1", column++, row, 1, 1 );
                                    ((FieldComponent) component).setTextColumns( 5 );
                                    component.setBackgroundColor( bgColor );

                                    dialogData.addValue( line + "Factor2", new Value( (byte) 2 ), false );
                                    dialogData.setValue( line + "Factor2", new Value( "1" ) );
                                    component = view.createViewComponent( (byte) 3, line +
                                            "Factor2", column++, row, 1, 1 );
                                    ((FieldComponent) component).setTextColumns( 5 );
                                    component.setBackgroundColor( bgColor );
                                    if(type.equals( ALL_TYPES )) {
                                        // The per-line Type is read-only and set to the section
                                        // type, so createTemplates can place the line under that
                                        // type's subproject.
                                        dialogData.addValue( line + "Type", new Value( (byte) 0 ), false );
                                        dialogData.setValue( line + "Type", new Value( typeOfRecord ) );
                                        component = view.createViewComponent( (byte) 3, line + "Type",
                                                column++, row, 1, 1 );
                                        component.setBackgroundColor( bgColor );
                                        dialogData.setProperty( line + "Type","Enabled", new Value( false ) );
                                    }

                                    if ( hasComplexity ) {

                                        // Each complexity line gets its own collection named after
                                        // its key. The leading 1, 2 or 3 of the chosen entry is
                                        // what createJob takes as complexity; for example, "2 -
                                        // ..." selects the medium duration.
                                        ValueList complexitiesCollection = application.getCollectionManager().getCollection(line + "ComplexitiesCollection" );
                                        complexitiesCollection.clear();
                                        complexitiesCollection.add(new Value("1 - " + currentRecord));
                                        complexitiesCollection.add( new Value( "2 - " + currentRecord2 ) );
                                        complexitiesCollection.add( new Value( "3 - " + currentRecord3 ) );
                                        dialogData.addValue( line + "Description", new Value( (byte) 0 ), false );
                                        dialogData.setProperty( line + "Description", "Collection", new Value(  line +
                                                "ComplexitiesCollection" ) );
                                        dialogData.setValue( line + "Description", new Value( "1 - " + currentRecord ) );
                                        component = view.createViewComponent( (byte) 3, line +
                                                "Description", column++, row, 1, 1 );
                                        component.setBackgroundColor( bgColor );

                                    }
                                    else {

                                        // Without complexity the description is fixed, read-only
                                        // text, and both branches below set the same value.
                                        dialogData.addValue( line + "Description", new Value( (byte) 0 ), false );
                                        dialogData.setProperty( line + "Description", "TextColumns", new Value("80" ));

                                        if( recordShortName != null ) {

                                            dialogData.setValue( line + "Description", new Value( currentRecord ) );

                                        }
                                        else{

                                            dialogData.setValue( line + "Description", new Value( currentRecord ) );

                                        }

                                        component = view.createViewComponent( (byte) 3, line +
                                                "Description", column++, row, 1, 1 );
                                        dialogData.setProperty( line + "Description","Enabled",new Value(false));
                                        component.setBackgroundColor( bgColor );

                                    }

                                    // When Start or End is left null, createSubProject and
                                    // createJob write $P001.Start or $P001.End instead.
                                    dialogData.addValue( line + "Start", new Value( (byte) 4 ), false );
                                    component = view.createViewComponent( (byte) 3, line + "Start",
                                            column++, row, 1, 1 );
                                    component.setBackgroundColor( bgColor );

                                    dialogData.addValue( line + "End", new Value( (byte) 4 ), false );
                                    component = view.createViewComponent( (byte) 3, line + "End",
                                            column++, row, 1, 1 );
                                    component.setBackgroundColor( bgColor );

                                    // These hidden, disabled fields carry the row's cost center,
                                    // cost category and item through to createSubProject.
                                    dialogData.addValue( line + "AventisCostCenter", new Value( (byte) 0 ), false );
                                    component = view.createViewComponent( (byte) 3, line + "AventisCostCenter",
                                            column++, row, 1, 1 );
                                    dialogData.setValue( line + "AventisCostCenter",new Value(aventisCostCenter));
                                    dialogData.setProperty( line + "AventisCostCenter","Visible",new Value(false));
                                    dialogData.setProperty( line + "AventisCostCenter","Enabled",new Value(false));

                                    dialogData.addValue( line + "CostCategory", new Value( (byte) 0 ), false );
                                    component = view.createViewComponent( (byte) 3, line + "CostCategory",
                                            column++, row, 1, 1 );
                                    dialogData.setValue( line + "CostCategory",new Value(costCategory));
                                    dialogData.setProperty( line + "CostCategory","Visible",new Value(false));
                                    dialogData.setProperty( line + "CostCategory","Enabled",new Value(false));

                                    dialogData.addValue( line + "Item", new Value( (byte) 0 ), false );
                                    component = view.createViewComponent( (byte) 3, line + "Item",
                                            column++, row, 1, 1 );
                                    dialogData.setValue( line + "Item",new Value(itemName));
                                    dialogData.setProperty( line + "Item","Visible",new Value(false));
                                    dialogData.setProperty( line + "Item","Enabled",new Value(false));


                                }
                                catch ( DuplicateValueException e ) {
                                    // just ignored.
                                }

                                // Each non-null column from occupationOffset on becomes a Package
                                // named after that column. Without complexity, low, medium and
                                // high are the same value; with complexity, medium and high come
                                // from the same column of the next two rows.
                                for ( int occupationIndex = occupationOffset; occupationIndex < record.size(); occupationIndex++ ) {

                                    String recordDesc = record.getName( occupationIndex );

                                    if ( !record.getValue( occupationIndex ).isNull() ) {

                                        double low = record.doubleValue( occupationIndex );
                                        double medium = record.doubleValue( occupationIndex );
                                        double high = record.doubleValue( occupationIndex );


                                        if ( hasComplexity ) {

                                            Document record2 = records.getDocument( recordIndex + 1 );
                                            Document record3 = records.getDocument( recordIndex + 2 );

                                            medium = record2.doubleValue( occupationIndex );
                                            high = record3.doubleValue( occupationIndex );
                                        }   //End of "Medium" and "High" possible values.

                                        Package pack = new Package( recordDesc, low, medium, high );

                                        setOfPackages.addElement( pack );

                                    } // End of "IF" this occupation has data.

                                }  //End of the "FOR" cycle for the "Occupations" whose values are not null.

                                // packages gets one entry per line even when no column held data,
                                // so its indices stay aligned with the line keys.
                                packages.addElement( setOfPackages );
                                setOfPackages = new Vector();
                                row++;
                                // Skips the two rows already merged into this line.
                                if ( hasComplexity ) {
                                    recordIndex += 2;
                                }
                            }

                    }  //(End of the FOR cycle for the relevant records).

                    // The Ok button sits two rows below the last line.
                    component =
                            view.createViewComponent( (byte) 2, "Ok", 2, row + 2, 1, 1 );
                    ((LabelComponent) component).setCaption( "Ok" );
                    ((ButtonComponent) component).setOnAction( "actionEvent:Ok" );
                    view.redisplay();

                }

                if( event.getActionCommand().equals( "Ok" ) ) {

                    // Only a description that exists and is null blocks the Ok; a missing key
                    // returns null and passes.
                    for ( int lines = 0; lines < packages.size(); lines++ ) {
                        Value v = dialogData.getValue( "Line" + new Value( lines + 1 ).stringValue() +
                                "." + "Description" );
                        if( v != null && v.isNull() ) {
                            showDialog( new ViewDialog( (byte) 1, application.getCaption(
                                    "Alle Dokumentfelder zur Komplexität müssen gefüllt werden!" ), null ) );
                            return;
                        }

                    }
                    // Templates are built before the view closes, because createTemplates reads
                    // dialogData and packages.
                    createTemplates();
                    View view = ((View) event.getSource());
                    application.close( view );
                }
            }
        } );
    }


    /**
     * Durations of one occupation for one line at the three complexity levels, as read from the
     * matrix. createJob multiplies them by working hours per day.
     */
    public class Package {

        protected String name;
        protected double low;
        protected double medium;
        protected double high;

        public Package(String name, double low, double medium, double high) {

            this.name   = name;
            this.low    = low;
            this.medium = medium;
            this.high   = high;

        }

        /**
         * Returns low for null or "1", medium for "2", and high for "3" or any other text. For
         * example, a plain description starting with a letter yields high, which equals low on
         * such lines.
         */
        public double getDuration( String complexity ){

            if( complexity == null ) return low;
            if( complexity.equals("1") ) return low;
            if( complexity.equals("2") ) return medium;
            if( complexity.equals("3") ) return high;
            return high;
        }

        public String getName(){

            return name;
        }

    }

    /**
     * Writes the text in a fixed order: top project P001 with $Name, $Start and $Ende variables,
     * one grouping subproject per entry of typesInvolved, then each line's subproject followed by
     * its jobs. Jobs must follow their line's subproject because createJob reads the current
     * subProjectNumber.
     */
    protected void createTemplates() {
           String completeTemplate = "";

           completeTemplate = "[Project]:P001\n" + "ParentProject:\n" + "Name:$Name\n" + "Start:$Start\n" + "End:$Ende\n\n";
           Map<String, String> typesProjectsMap = new HashMap<String, String>();
           for (int i = 0; i < typesInvolved.size(); i++) {
              String type = typesInvolved.get(i);
              // A null parent puts each type subproject directly under P001.
              completeTemplate = completeTemplate + createSubProject(null, new Value(type), new Value((byte) 4), new Value((byte) 4), new Value((byte) 0), new Value((byte) 0), new Value((byte) 1), new Value((byte) 1), new Value((byte) 0));
              // Reads the number createSubProject just used. If subProjectNumber was 1 before the
              // call, the first type maps to P002, the same string createSubProject wrote, since
              // its padding keeps "00" plus the number.
              String projectId = "P00" + this.subProjectNumber;
              typesProjectsMap.put(type, projectId);
           }
           for (int i = 0; i < this.packages.size(); i++) {
              String linePrefix = "Line" + new Value(i + 1).stringValue() + ".";
              Value fakt1 = this.dialogData.getValue(linePrefix + "Factor1");
              Value fakt2 = this.dialogData.getValue(linePrefix + "Factor2");
              Value description = this.dialogData.getValue(linePrefix + "Description");
              Value start = this.dialogData.getValue(linePrefix + "Start");
              Value end = this.dialogData.getValue(linePrefix + "End");
              Value AventisCostCenter = this.dialogData.getValue(linePrefix + "AventisCostCenter");
              Value CostCategory = this.dialogData.getValue(linePrefix + "CostCategory");
              Value itemName = this.dialogData.getValue(linePrefix + "Item");
              String parentProject = null;
              // Lines have a Type key only in all-types mode, and then the parent is that type's
              // subproject. Otherwise, or when the type is not in the map, the parent is null and
              // the line goes under P001.
              if (this.dialogData.hasValue(linePrefix + "Type")) {
                 String type = this.dialogData.stringValue(linePrefix + "Type");
                 parentProject = typesProjectsMap.get(type);
              }
              completeTemplate = completeTemplate + createSubProject(parentProject, description, start, end, AventisCostCenter, CostCategory, fakt1, fakt2, itemName);
              Vector line = (Vector)this.packages.elementAt(i);
              if (line != null) {
                 Enumeration en = line.elements();
                 while (en.hasMoreElements()) {
                    Package item = (Package)en.nextElement();
                    // A factor product of zero skips every job of the line, while its subproject
                    // is still written.
                    if (fakt1.doubleValue() * fakt2.doubleValue() != 0.0D) {
                       completeTemplate = completeTemplate + createJob(item, fakt1, fakt2, start, end, description);
                    }
                 }
              }
           }
           // Hands the finished text as a reader to ProjectTemplatesCreator with the current
           // datastore, then continues project creation with it.
           BufferedReader bf = new BufferedReader(new StringReader(completeTemplate));
           ProjectTemplatesCreator ptc = new ProjectTemplatesCreator( this.application,
                   this.application.getCurrentDatastore(), null, null, bf );
           ProjectCreationView.continueProjectCreation( this.application, ptc, 2, (byte)0, false );
        }

    /**
     * Returns one [Job] block for a package, or an empty string when the unscaled duration in
     * hours is zero or less. That includes the case where the branch has no calendar.
     */
    protected String createJob(Package theJobValues, Value theFaktor1, Value theFaktor2, Value theJobStart, Value theJobEnd, Value theName) {
        String complexity = "";
        if ( theName != null ) {
            // The complexity is the first character of the description's text; for example, "3 -
            // ..." gives "3".
            complexity = theName.toString().substring( 0, 1 );
        }
        Projectile projectile = (Projectile) this.application.getComponentOfType( Projectile.class );
        Document config = projectile.getConfig();
        // Working hours per day come from the calendar of the branch named by the Filiale config
        // value, and they stay 0 without a calendar.
        Value branch = config.getValue( "Filiale" );
        Calendar calendar = projectile.getCalendar( branch.stringValue());
        double workingHoursDay = 0.0D;
        if ( calendar != null ) {
            workingHoursDay = calendar.getWorkingHoursDay();
        }
        double jobDuration = theJobValues.getDuration( complexity ) * workingHoursDay;
        if ( jobDuration <= 0.0D ) {
            return "";
        }
        // For example, with low 2, 8 hours a day and factors 1.5 and 2, jobDuration is 2 × 8 = 16
        // and the converted value is 1.5 × 2 × 16 = 48.
        double jobDurationConverted = theFaktor1.doubleValue() * theFaktor2.doubleValue() * jobDuration;
        String jobDurationStr = new Value( jobDurationConverted ).stringValue();
        // Every "." is removed from the formatted number before it is written.
        jobDurationStr = StringUtils.change( ".", "", jobDurationStr );

        // Pre-increments, then keeps the last three characters: 1 gives 001 and 12 gives 012. From
        // 1000 on only the last three digits remain, so 1000 gives 000.
        String jobNumberStr = "00" + ++jobNumber;
        int len = jobNumberStr.length();
        jobNumberStr = jobNumberStr.substring(len-3,len);
        // Uses the current number without incrementing, which is the subproject written just
        // before. Both padding branches keep the whole string, so 2 gives 002 and 10 gives 0010.
        String subProjectNumberStr = "00" + subProjectNumber;
        len = subProjectNumberStr.length();
        if(len == 3) {
            subProjectNumberStr = subProjectNumberStr.substring(len-3,len);
        } else if(len == 4) {
            subProjectNumberStr = subProjectNumberStr.substring(len-4,len);
        }

        String jobString = "[Job]:J" + jobNumberStr + "\n";
        jobString = jobString + "Project:P" + subProjectNumberStr + "\n";
        // The job name joins occupation and description, and the placeholder employee is "N.N. "
        // followed by the occupation.
        jobString = jobString + "Name:" + theJobValues.name + " " + theName.toString() + "\n";
        jobString = jobString + "Occupation:" + theJobValues.name + "\n";
        jobString = jobString + "Duration:" + jobDurationStr + "\n";
        // Null dates fall back to the top project's dates.
        if ( !theJobStart.isNull() ) {
            jobString = jobString + "Start:" + theJobStart.dateValue().getDateString() + "\n";
        }
        else {
            jobString = jobString + "Start:$P001.Start\n";
        }
        if ( !theJobEnd.isNull() ) {
            jobString = jobString + "End:" + theJobEnd.dateValue().getDateString() + "\n";
        }
        else {
            jobString = jobString + "End:$P001.End\n";
        }
        jobString = jobString + "Employee:" + "N.N. " + theJobValues.name + "\n";
        jobString = jobString + "\n";
        return jobString;
    }

    /**
     * Generates the template text for a subproject.
     */
         protected String createSubProject(String theSubProject, Value thename, Value theStart, Value theEnd, Value AventisCostCenter, Value CostCategory, Value theFaktor1, Value theFaktor2, Value theItem) {
            // Pre-increments the shared counter, so each call takes a new number. The padding
            // keeps "00" plus the number; for example, 3 gives P003.
            String subProjectNumberStr = "00" + ++this.subProjectNumber;
            int len = subProjectNumberStr.length();
            if (len == 3) {
               subProjectNumberStr = subProjectNumberStr.substring(len - 3, len);
            } else if (len == 4) {
               subProjectNumberStr = subProjectNumberStr.substring(len - 4, len);
            }
            String subProjectString = "[Project]:P" + subProjectNumberStr + "\n";
            // A null parent places the subproject directly under P001.
            if (theSubProject == null) {
               subProjectString = subProjectString + "ParentProject:P001\n";
            } else {
               subProjectString = subProjectString + "ParentProject:" + theSubProject + "\n";
            }
            subProjectString = subProjectString + "Name:" + thename.stringValue() + "\n";
            if (!theStart.isNull()) {
               subProjectString = subProjectString + "Start:" + theStart.dateValue().getDateString() + "\n";
            } else {
               subProjectString = subProjectString + "Start:$P001.Start\n";
            }
            if (!theEnd.isNull()) {
               subProjectString = subProjectString + "End:" + theEnd.dateValue().getDateString() + "\n";
            } else {
               subProjectString = subProjectString + "End:$P001.End\n";
            }
            // Optional attributes are written only when set, and the item is tested through
            // stringValue rather than isNull.
            if(!AventisCostCenter.isNull()) {
               subProjectString = subProjectString + "Category3:" + AventisCostCenter.stringValue() + "\n";
            }
            if(!CostCategory.isNull()) {
               subProjectString = subProjectString + "Category4:" + CostCategory.stringValue() + "\n";
            }
            if(theItem.stringValue() != null) {
               subProjectString = subProjectString + "AdditionalInformation.Text10:" + theItem.stringValue() + "\n";
            }
            if(!theFaktor1.isNull()) {
               subProjectString = subProjectString + "AdditionalInformation.Number01:" + theFaktor1.stringValue() + "\n";
            }
            if(!theFaktor2.isNull()) {
               subProjectString = subProjectString + "AdditionalInformation.Number02:" + theFaktor2.stringValue() + "\n";
            }
            // A blank line ends the block.
            subProjectString = subProjectString + "\n";
            return subProjectString;
         }
    }
