/*
 * Builds and shows a parameter view where a user chooses a date range, projects and employees,
 * searches matching travel documents into a selectable list, and prints the chosen travels into
 * one downloadable RTF file. The static perform method first fills the view document with values
 * and select-box properties, then lays out label, field and button components, shows the view and
 * only then attaches an anonymous listener. That listener handles two commands on the same
 * document. "searching" runs one travel query per project and appends the resulting links to
 * Travels. "perform" reads Travels back, writes a fixed RTF header followed by the output
 * Print_TravelCost produces for each travel, and offers the file through a FilesetView.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;
import de.norvovex.views.travel.Print_TravelCost;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class shows you a window. It contains a table with all available
 * Journeys between two selectable dates which can be filtered by Project or
 * Employee (multiple selection allowed). The user has to select Journeys
 * from this table. After perform button is pressed a document is created
 * and can be shown with the link interaction.
 */
public class PrintTravelsViewStarter extends GeneralAction {
  /**
   * Implements what the action should do.
   */
  public void perform
    ( Object source
    ) {
    // Delegates with external set to false, using the application inherited from GeneralAction;
    // the flag is stored as a hidden value that the print command reads back.
    perform( application, source, false );
  }
  
  /**
   * Prints the journeys.
   * @param	application	The application.
   * @param	source			The source of the action.
   * @param   external	    The external flag passed on to the travel cost printout.
   */
  public static void perform
    ( Application application
    , Object      source
    , final boolean external
    ) {
    // A Throwable raised while building and showing the view leaves through rethrow unchanged. The
    // listener runs later, so exceptions from actionPerformed, which declares Exception, are not
    // caught by this try.
    try {      
      final View view = application.getViewManager().createView();
      view.setCaption
        ( application.getCaption( "Document", "Print Travels" )
        );
      // add parameters to the view document
      Document data = view.getDocument( true );
      // If an addValue or setProperty call throws DuplicateValueException, the rest of this block
      // is skipped and view building carries on, so later parameters depend on earlier ones
      // succeeding.
      try { 
        // Start and End are both created from Value((byte) 4). The searching command reads them
        // with dateValue only when they are not null.
        data.addValue( "Start", new Value( (byte) 4 ), false );
        data.addValue( "End", new Value( (byte) 4 ), false );
        // Projects, Employees and Travels each get the same seven properties, differing only in
        // the query name and the allowed document type, so each shows as a duplicate-free select
        // box of document links.
        data.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
          data.setProperty( "Projects", "Query", new Value( "Projects" ) );
          data.setProperty( "Projects", "DefaultType", new Value ( "DOCUMENT_LINK" ) );
          data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
          data.setProperty( "Projects", "AllowDuplicates", new Value( false ) );
          data.setProperty( "Projects", "ShowNew", new Value( false ) );
          data.setProperty( "Projects", "AutoTranslate", new Value( false ) );
          data.setProperty( "Projects", "AllowedDocumentType", new Value( "Project" ) );
        data.addValue( "Employees", new Value( new ValueListImpl( application ) ), false );
          data.setProperty( "Employees", "Query", new Value( "Employees" ) );
          data.setProperty( "Employees", "DefaultType", new Value ( "DOCUMENT_LINK" ) );
          data.setProperty( "Employees", "IsSelectBox", new Value( "1" ) );
          data.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
          data.setProperty( "Employees", "ShowNew", new Value( false ) );
          data.setProperty( "Employees", "AutoTranslate", new Value( false ) );
          data.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );
        // Travels starts empty. Only the searching command fills it and only the perform command
        // reads it, so this list is the sole hand-over between the two buttons.
        data.addValue( "Travels", new Value( new ValueListImpl( application ) ), false );
          data.setProperty( "Travels", "Query", new Value( "Travels" ) );
          data.setProperty( "Travels", "DefaultType", new Value ( "DOCUMENT_LINK" ) );
          data.setProperty( "Travels", "IsSelectBox", new Value( "1" ) );
          data.setProperty( "Travels", "AllowDuplicates", new Value( false ) );
          data.setProperty( "Travels", "ShowNew", new Value( false ) );
          data.setProperty( "Travels", "AutoTranslate", new Value( false ) );
          data.setProperty( "Travels", "AllowedDocumentType", new Value( "Travel" ) );
          // The flag passed in is kept in the document and marked invisible; the print command
          // takes it from here with booleanValue rather than from the parameter.
          data.addValue( "External", new Value( external ), false );
          data.setProperty( "External", "Visible", new Value( false ) );
      }
      catch ( DuplicateValueException x ) { /* nop */ }
      // show data
      int row = 1;
      ViewComponent c = view.createViewComponent
        ( ( byte ) 1, "StartLabel"
        , 0, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Document", "Start" ) );
      c = view.createViewComponent
        ( ( byte ) 3, "Start"
        , 2, row, 1, 1 );
      ++row;
      c = view.createViewComponent
        ( ( byte ) 1, "EndLabel"
        , 0, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Document", "End" ) );
      c = view.createViewComponent
        ( ( byte ) 3, "End"
        , 2, row, 1, 1 );
      ++row;
      c = view.createViewComponent
        ( ( byte ) 1, "ProjectsLabel"
        , 0, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Document", "Projects" ) );
      c = view.createViewComponent
        ( ( byte ) 3, "Projects"
        , 2, row, 1, 1 );
      ++row;
      c = view.createViewComponent
        ( ( byte ) 1, "EmployeesLabel"
        , 0, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Document", "Employees" ) );
      c = view.createViewComponent
        ( ( byte ) 3, "Employees"
        , 2, row, 1, 1 );
      // The Searching button shares the Employees row, and its "actionEvent:searching" action
      // reaches the listener as the command "searching".
      c = view.createViewComponent
        ( ( byte ) 2, "Searching"
        , 4, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Application", "Searching" ) );
      ( ( ButtonComponent ) c ).setOnAction( "actionEvent:searching" );
      // Row goes 1, 2, 3, 4 for Start, End, Projects and Employees, then jumps by three to 7,
      // leaving rows 5 and 6 free above the Travels list.
      row += 3;
      c = view.createViewComponent
        ( ( byte ) 1, "TravelsLabel"
        , 0, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Document", "Travels" ) );
      c = view.createViewComponent
        ( ( byte ) 3, "Travels"
        , 2, row, 1, 1 );
      // The Perform button sits beside the Travels list, and its "actionEvent:perform" action
      // arrives as the command "perform".
      c = view.createViewComponent
        ( ( byte ) 2, "Perform"
        , 4, row, 1, 1 );
      ( ( LabelComponent ) c ).setCaption
        ( application.getCaption( "Perform" ) );
      ( ( ButtonComponent ) c ).setOnAction( "actionEvent:perform" );
      // The view is shown before the listener is set; if showing fails, the exception is handled
      // and the method returns without attaching any listener.
      try { application.showView( view ); }
      catch ( ApplicationException x ) { application.handleException( x ); return; }

      view.setActionListener
        ( new ExtendedActionListener() {
          public void actionPerformed
            ( ActionEvent e
            ) throws Exception {
            // View, application and document are taken from the event source, shadowing the
            // enclosing variables of the same names.
            View			view			  = ( View ) e.getSource();
            Application application = view.getApplication();
            Document    document  = view.getDocument();
            if ( e.getActionCommand().equals( "searching" ) ) {
              // get the projectileComponent
              Projectile projectile = ( Projectile ) application.getComponentOfType
                ( Projectile.class );
              // Evaluation of the Parameters
              DateTime start = null;
              // An empty Start or End leaves its bound null, which decides below between the
              // two-sided, one-sided or no date condition.
              if ( ! document.getValue( "Start" ).isNull() )
                start = document.dateValue( "Start" );
              DateTime end = null;
              if ( ! document.getValue( "End" ).isNull() )
                end = document.dateValue( "End" );
              CollectionDocument projects = new CollectionDocumentImpl( application );
              ValueList projectsCollection = document.collectionValue( "Projects" );
              ValueList employeesCollection = document.collectionValue( "Employees" );
              // With no project selected, a Project query with SQL_LoadAll and a ParentProject
              // condition replaces the empty collection; otherwise each selected link is loaded
              // one by one.
              if ( projectsCollection.size() == 0 ) {
                // get all Projects
                Query q = new Query();
                q.setDocumentType( "Project" );
                q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                q.add( Query.exp( "ParentProject", "=", new Value( ( byte ) 8 ) ) );
                projects = application.performQuery( q );
              } else {
                // parse all Selected Projects into a CollectionDocument
                for ( int p = 0; p < projectsCollection.size(); p++ ) {
                  Document projectDoc = null;
                  DocumentLink link = projectsCollection.get( p ).documentLinkValue();
                  // Access control is switched off on each link before loading. An AccessException
                  // drops that project silently, a DatastoreException is logged and also drops it,
                  // and the loop goes on either way.
                  link.setAccessControl( false );
                  try { projectDoc = application.getDocument( link ); }
                  catch ( AccessException x )
                    { /* nop */ }
                  catch ( DatastoreException x )
                    { application.log( x ); }
                  if ( projectDoc != null )
                    projects.addDocument( projectDoc );
                }
              }
              // Get every Subproject of every selected project!
              projects = projectile.getTopProjects( projects );
              projects = projectile.addSubProjects( projects );
              // All travels are gathered in one collection, filled by one query per project, so
              // three projects mean three queries.
              CollectionDocument travels = new CollectionDocumentImpl( application, "" );
              for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
				  Query travelQuery = new Query();
    	          // Each query runs with access control off and matches travels whose Project
    	          // equals the link of project i.
    	          travelQuery.setAccessControl( false );
				  travelQuery.setDocumentType( "Travel" );
			      travelQuery.add
                	( Query.exp
                    	( "Project"
                    	, "="
                    	, new Value( projects.getDocumentLink( i ) )
                    	)
                	);
                // Query for the Employees
                if ( employeesCollection.size() > 0 ) {
                  // Each selected employee becomes one Employee equality expression, for example
                  // two employees give an array of two. The array is wrapped in a QueryExpression
                  // built with false and added to the travel query.
                  int empSize = employeesCollection.size();
                  QueryExpression[] qes1
                    = new QueryExpression[ empSize ];
                  for ( int p = 0; p < empSize; p++ ) {
                    Value empValue = employeesCollection.get( p );
                    qes1[ p ] = Query.exp
                      ( "Employee", "=", empValue );
                  }
                  travelQuery.addQueryExpression
                    ( new QueryExpression
                        ( false
                        , qes1
                        )
                    );
                }
                // Queries for the DateTimes
                if ( start != null && end != null ) {
                  // With both bounds set, three pairs are built: TimeEnd and TimeBegin against
                  // start, the same two against end, and TimeEnd against end with TimeBegin
                  // against start. Each pair is wrapped with the flag true, and the three are
                  // joined in one expression with the flag false.
                  QueryExpression[] qes1 = new QueryExpression[ 2 ];
                  QueryExpression[] qes2 = new QueryExpression[ 2 ];
                  QueryExpression[] qes3 = new QueryExpression[ 2 ];
                  QueryExpression[] qesCompound = new QueryExpression[ 3 ];
                  qes1[ 0 ] = new QueryExpression( "TimeEnd", ( byte ) 5, new Value( start ) );
                  qes1[ 1 ] = new QueryExpression( "TimeBegin", ( byte ) 3, new Value( start ) );
                  qesCompound[ 0 ] = new QueryExpression( true, qes1 );
                  qes2[ 0 ] = new QueryExpression( "TimeEnd", ( byte ) 5, new Value( end ) );
                  qes2[ 1 ] = new QueryExpression( "TimeBegin", ( byte ) 3, new Value( end ) );
                  qesCompound[ 1 ] = new QueryExpression( true, qes2 );
                  qes3[ 0 ] = new QueryExpression( "TimeEnd", ( byte ) 3, new Value( end ) );
                  qes3[ 1 ] = new QueryExpression( "TimeBegin", ( byte ) 5, new Value( start ) );
                  qesCompound[ 2 ] = new QueryExpression( true, qes3 );
                  travelQuery.addQueryExpression( new QueryExpression( false, qesCompound ) );
                } else if ( start != null ) {
                  // With only a start, one TimeEnd condition against start is added, using the
                  // same code as the first pair above.
                  QueryExpression queryExpression = new QueryExpression
                    ( "TimeEnd", ( byte ) 5, new Value( start ) );
                  travelQuery.addQueryExpression( queryExpression );
                } else if ( end != null ) {
                  // With only an end, one TimeBegin condition against end is added; with neither
                  // bound, no date condition is added at all.
                  QueryExpression queryExpression = new QueryExpression
                    ( "TimeBegin", ( byte ) 3, new Value( end ) );
                  travelQuery.addQueryExpression( queryExpression );
                }
                // sort the travels
                Sorting sorting = new Sorting( application );
                // The TimeBegin sorting is set on each per-project query before its results are
                // added to the shared collection.
                sorting.sort( "TimeBegin", true );
                travelQuery.setSorting( sorting );

                // add the found travels to the collection, which contains all travels
                travels.add
                  ( application.performQuery( travelQuery )
                  , false
                  , ( byte ) 1
                  );
              }
              // add the created List of Travels to the Travels-Parameter
              for ( int t = 0; t < travels.getDocumentCount(); t++ ) {
                // Each found travel is appended to Travels as a new DocumentLink; the list is not
                // emptied here first.
                Document travelDoc = travels.getDocument( t );
                Value v = new Value( new DocumentLink( travelDoc ) );
                document.collectionValue( "Travels" ).add( v, ( byte ) 1 );
              }
            }
            else if ( e.getActionCommand().equals( "perform" ) ) {
              CollectionDocument travels = null;
              // With no travels selected, the else branch shows a dialog and no file is written.
              if ( document.collectionValue( "Travels" ).size() > 0 ) {
                /*
                * creates the charts directory and a subdirectory for the
                * current employee if they do not exist
                */
                	String userName = ( ( Projectile ) application.getComponentOfType
                    	( Projectile.class ) ).getUser().stringValue( "Employee" );
                	// The user's Employee string becomes the folder name: spaces turn into
                	// underscores, then purifyFileName is applied, so "A B" becomes "A_B" before
                	// purifying.
                	if ( userName.indexOf( " " ) > -1 )
                		userName = userName.replace( ' ', '_' );
                	userName = StringUtils.purifyFileName( userName );
                	// The folder is ApplicationPath/charts/<user>, and mkdirs also creates charts
                	// if it is missing.
                	String pathName = application.getSystemProperty( "ApplicationPath" ).stringValue()
                    	+ File.separatorChar + "charts" + File.separatorChar + userName;
                		new File( pathName ).mkdirs();
                	// The name carries only the current date string, so a second print by the same
                	// user on the same day opens the same file, and FileOutputStream replaces its
                	// contents.
                	String printName = new DateTime().getDateString();
                	printName = StringUtils.purifyFileName( printName );
                // create the filename
                	String printFileName = "";
                	// This path points to the same folder as pathName and must match the
                	// "$charts/" folder and file name given to the fileset below.
                	printFileName = application.getSystemProperty( "ApplicationPath" ).stringValue()
                    	+ "/charts/" + userName + "/TravelCost_" + printName + ".rtf";
                // The stream is opened before the try, so a failed open needs no close. The
                // finally closes it after the header, every travel section and the closing brace.
                FileOutputStream outFile = new FileOutputStream( printFileName );
                try {
                // The header opens the outer RTF group with its tables and settings; each travel's
                // output is appended raw after it, and the "} " written after the loop closes that
                // group.
                outFile.write( PrintTravelsViewStarter.getRTFHeader().getBytes() );
                travels = new CollectionDocumentImpl( application, "" );
                ValueList travelsCollection = document.collectionValue( "Travels" );
                for ( int i = 0; i < travelsCollection.size(); i++ ) {
                  // Links that resolve to a null document are skipped. For each travel, writeData
                  // is called with false and the External flag, and the file it names is piped
                  // into the output; the input file is closed even if piping fails.
                  Document travel
                    = travelsCollection.get( i ).documentLinkValue().getDocument();
                  if ( travel != null ) {
                  	boolean external = document.booleanValue( "External" );
                    travels.addDocument( travel );
                    String fileName = Print_TravelCost.writeData
                      ( travel, application, false, external
                      );
                    FileInputStream inFile = new FileInputStream( fileName );
                    try { FileUtils.pipe( inFile, outFile ); }
                    finally { inFile.close(); }
                  }
                }
                String rtfClosing = "} ";
                outFile.write( rtfClosing.getBytes() );
                }
                // close the file
                finally { outFile.close(); }
                // The fileset addresses the written file as "$charts/" + userName plus the same
                // TravelCost_<date>.rtf name. The casts require the application to be a
                // ServletApplication at runtime.
                DownloadableFileset fileset = new DownloadableFileset
                    ( "$charts/" + userName, ( ServletApplication ) application, false );
                fileset.add( "TravelCost_" + printName + ".rtf" );
                FilesetView filesetView = new FilesetView
                    ( ( ServletApplication ) application
                    , application.getCaption
                        ( "Application", "TravelExpenses" )
                    , fileset
                    , "_new"
                    );
                // The file view is shown with the target "_new", and a failure to show it is
                // passed to handleException rather than thrown.
                try { application.show( filesetView ); }
                catch ( ApplicationException x )
                  { application.handleException( x ); }
              }
              else {
                // The dialog is built from (byte) 1 and a caption that asks the user to select
                // travels.
                view.showDialog
                  ( new ViewDialog
                    ( ( byte ) 1
                    , application.getCaption
                        ( "Application"
                        , "Please make a selection of travels to be printed out"
                        )
                    , null
                    )
                  );
              }
            }
          }
        }
      );
    }
    catch ( Throwable t ) { throw rethrow( t ); }
  }

  /**
   * Returns the RTF header text.
   * @return The text.
   */
  private static String getRTFHeader
    (
    ) {
    // The header chunks are collected in a StringList created with "\n" and joined by toString.
    // Together they form an RTF opening with font, colour and style tables, an info group, page
    // layout and a footer group, leaving the outer group open for perform.
    String header = "";
    StringList itemString = new StringList( "\n" );
    itemString.add( "{\\rtf1\\ansi\\ansicpg1252\\uc1 \\deff16\\deflang1033\\deflangfe1031" +
    	"{\\fonttbl{\\f0\\froman\\fcharset0\\fprq2{\\*\\panose 02020603050405020304}Times New Roman;}" +
    	"{\\f14\\fnil\\fcharset2\\fprq2{\\*\\panose 05000000000000000000}Wingdings;}" );
    itemString.add( "{\\f16\\froman\\fcharset0\\fprq2{\\*\\panose 00000000000000000000}Lucidabright;}" +
    	"{\\f52\\froman\\fcharset238\\fprq2 Times New Roman CE;}" +
		"{\\f53\\froman\\fcharset204\\fprq2 Times New Roman Cyr;}" +
		"{\\f55\\froman\\fcharset161\\fprq2 Times New Roman Greek;}" );
    itemString.add( "{\\f56\\froman\\fcharset162\\fprq2 Times New Roman Tur;}" +
		"{\\f57\\froman\\fcharset186\\fprq2 Times New Roman Baltic;}}" +
		"{\\colortbl;\\red0\\green0\\blue0;\\red0\\green0\\blue255;\\red0\\green255\\blue255;" +
		"\\red0\\green255\\blue0;\\red255\\green0\\blue255;\\red255\\green0\\blue0;" );
    itemString.add( "\\red255\\green255\\blue0;\\red255\\green255\\blue255;\\red0\\green0\\blue128;" +
		"\\red0\\green128\\blue128;\\red0\\green128\\blue0;\\red128\\green0\\blue128;" +
		"\\red128\\green0\\blue0;\\red128\\green128\\blue0;\\red128\\green128\\blue128;" +
		"\\red192\\green192\\blue192;}{\\stylesheet{" );
    itemString.add( "\\nowidctlpar\\adjustright \\f16\\lang1031 \\snext0 Normal;}" +
		"{\\s1\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\outlinelevel0\\adjustright " +
		"\\b\\f16\\fs48\\lang1031 \\sbasedon15 \\snext16 heading 1;}" +
		"{\\s2\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl1\\outlinelevel1\\adjustright " );
    itemString.add( "\\b\\f16\\fs36\\lang1031 \\sbasedon15 \\snext16 heading 2;}" +
		"{\\s3\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl2\\outlinelevel2\\adjustright " +
		"\\b\\f16\\fs28\\lang1031 \\sbasedon15 \\snext16 heading 3;}" +
		"{\\s4\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl3\\outlinelevel3\\adjustright " );
    itemString.add( "\\b\\f16\\lang1031 \\sbasedon15 \\snext16 heading 4;}" +
		"{\\s5\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl4\\outlinelevel4\\adjustright " +
		"\\b\\f16\\fs20\\lang1031 \\sbasedon15 \\snext16 heading 5;}" +
		"{\\s6\\sb240\\sa283\\keepn\\nowidctlpar\\adjustright \\b\\f16\\fs14\\lang1031 " );
    itemString.add( "\\sbasedon15 \\snext16 heading 6;}{\\*\\cs10 \\additive Default Paragraph Font;}" +
		"{\\s15\\sb240\\sa283\\keepn\\nowidctlpar\\adjustright \\f16\\fs28\\lang1031 " +
		"\\sbasedon0 \\snext16 \\'dcberschrift;}{\\s16\\sa283\\nowidctlpar\\adjustright \\f16\\lang1031 " +
		"\\sbasedon0 \\snext16 " );
    itemString.add( "Body Text;}{\\s17\\nowidctlpar\\adjustright \\i\\f16\\lang1031 " +
		"\\sbasedon0 \\snext17 Absender;}{\\s18\\sa283\\nowidctlpar\\adjustright " +
		"\\f16\\lang1031 \\sbasedon16 \\snext18 Tabellen Inhalt;}{\\s19\\qc\\sa283\\nowidctlpar\\adjustright " +
		"\\b\\f16\\lang1031 \\sbasedon18 \\snext19 " );
    itemString.add( "Tabellen \\'dcberschrift;}" +
		"{\\s20\\sa283\\nowidctlpar\\brdrb\\brdrdb\\brdrw15\\brdrcf15 " +
		"\\adjustright \\f16\\fs12\\lang1031 \\sbasedon0 \\snext16 Horizontale Linie;}" +
		"{\\s21\\nowidctlpar\\tqc\\tx4818\\tqr\\tx9637\\adjustright \\f16\\lang1031 \\sbasedon0 \\snext21 " +
		"header;}{" );
    itemString.add( "\\s22\\nowidctlpar\\tqc\\tx4818\\tqr\\tx9637\\adjustright \\f16\\lang1031 \\sbasedon0 " +
		"\\snext22 footer;}{\\*\\cs23 \\additive \\lang1033 \\sbasedon10 footnote reference;}" +
		"{\\*\\cs24 \\additive \\ul\\cf13\\lang1033 Besuchter Internet Link;}" +
		"{\\*\\cs25 \\additive \\ul\\cf9\\lang1033 " );
    itemString.add( "Internet Link;}}" +
		"{\\info{\\title Reisekostenabrechnung Reise  <}{\\author m}{\\operator m}" +
		"{\\creatim\\yr2002\\mo3\\dy22\\hr18\\min16}{\\revtim\\yr2004\\mo1\\dy8\\hr13\\min26}{\\version13}" +
		"{\\edmins0}{\\nofpages2}{\\nofwords515}{\\nofchars2938}{\\*\\company i}{\\nofcharsws0} " );
    itemString.add( "{\\vern113}}" +
		"\\paperw11905\\paperh16837\\margl1134\\margr567\\margt851\\margb993 \\deftab1134\\widowctrl\\ftnbj" +
		"\\aenddoc\\hyphhotz425\\hyphcaps0\\viewkind1\\viewscale100 " +
		"\\fet0\\sectd \\sbknone\\linex0\\headery567\\footery567\\colsx709\\pgbrdropt32\\sectdefaultcl " +
		"{\\footer " );
    itemString.add( "\\pard\\plain \\s22\\qc\\nowidctlpar\\tqc\\tx4818\\tqr\\tx9637\\adjustright " +
		"\\f16\\lang1031 {\\fs18 " );
    itemString.add( "\\par }} " );
    header = itemString.toString();
    return header;
  }

  /**
   * Rethrows the given throwable unchanged without declaring it.
   */
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException rethrow
    ( Throwable thrown
    ) throws T {
    // T is inferred at the call site, so checked exceptions pass through without being declared.
    // Declaring a RuntimeException return lets callers write "throw rethrow(t)", which the
    // compiler accepts as ending the block.
    throw ( T ) thrown;
  }
}
