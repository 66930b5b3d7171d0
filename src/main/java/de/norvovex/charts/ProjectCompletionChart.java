/*
 * Draws a completion-over-time chart for projects and their jobs as one image file. evaluate
 * stores the link of each top project in column 0 of the spreadsheet. createImage reads those
 * links back and calls fetchData, which recursively gathers (date, percent) points from project
 * state documents and job time-tracking records into parallel vectors while widening the shared
 * startDate/endDate range. drawDiagram then maps every point to pixels through timeToPixel and
 * percentToPixel. It draws one symbol and colour per series, matched to the legend. If no point
 * was found, a small image with a "no data" caption is written instead.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class ProjectCompletionChart extends AbstractProjectileChart
{
   /**
    * One plotted point: a series label, the report date that sets its x position and the
    * completion percent that sets its y position.
    */
   class StateEntry
   {
      /**
       * Holds the project caption for points from project states and the tracking's "Job" string
       * for points from time tracking.
       */
      public String projectName;
      public DateTime reportDate;
      /**
       * Percent complete, read from the "State" field; 0 maps to the bottom of the plot and 100 to
       * the top.
       */
      public double completion;
      StateEntry( String name, DateTime rpDate, double completion )
      {
         projectName = name;
         reportDate = rpDate;
         this.completion = completion;
      }

   }

   /**
    * Pixel offset of the plot area's top-left corner from the image edge; also the x pixel of
    * startDate and the y reference for 0 and 100 percent in the pixel mappings.
    */
   protected static final int MIN_XY = 40;
   /**
    * Extra pixels added to the image's width and height beyond the plot edge, leaving room for the
    * right-hand percent labels and the axis captions below.
    */
   protected static final int MARGIN = 110;
   /**
    * Offset subtracted from a point's pixel position before drawing its 10x10 symbol, so the
    * symbol sits roughly centred on the point.
    */
   protected static final int ALIGN  = 4;
   /**
    * Pixel coordinate of the plot's right and bottom edge, set by createImage; the image is
    * width+MARGIN pixels square.
    */
   protected int              width;
   /**
    * Parallel vectors: projectStatesVector[i] holds the StateEntry list of projectsVector[i], and
    * jobStatesVector[j] that of jobsVector[j]. symbolsVector holds three elements per shape (x
    * offsets, y offsets, point count).
    */
   protected Vector           projectsVector, 
                              projectStatesVector, 
                              jobsVector, 
                              jobStatesVector, 
                              symbolsVector;
   /**
    * Earliest and latest report date over every collected point; fetchData widens them and
    * timeToPixel needs both to be non-null.
    */
   protected DateTime         startDate, endDate;
   protected ImageMaker       imageMaker;
   protected NiceColors       niceColors;
   protected String           filename;

   /**
    * Leaves every field null; only the Application constructor creates imageMaker and niceColors,
    * and createImage does not.
    */
   public ProjectCompletionChart()
   {
   }

   public ProjectCompletionChart( Application app )
   {
      super( app, "ProjectCompletionChart" );
      projectsVector      = new Vector();
      projectStatesVector = new Vector();
      jobsVector          = new Vector();
      jobStatesVector     = new Vector();
      // Six shapes are built once here; putState picks one by series index modulo 6.
      symbolsVector       = makeSymbols();
      startDate           = null;
      endDate             = null;
      imageMaker          = new ImageMaker();
      niceColors          = new NiceColors();
   }
   
   /**
    * Always returns true; it only records which projects to chart, and all drawing happens later
    * in createImage.
    */
   public boolean evaluate( Document parameters, ChartResult result )
   {
      ChartInputDataFilter filter = new ChartInputDataFilter(
         application, new MTA_Filter( application),
         application.fullname( "./config/charts/ProjectChart.xml" ) );
      // Input data is keyed by document type; when no "Project" entry comes back, every Project
      // document is queried instead.
      Hashtable inputData = filter.getSourceData( parameters );
      SpreadSheet s = spreadSheet;
      s.setWorksheetProperty( "BORDER", "1" );
      CollectionDocument projects =
         (CollectionDocument)inputData.get( "Project" );
      if ( projects == null )
      {
         Query q = new Query();
         q.setDocumentType( "Project" );
         projects = application.performQuery( q );
      }

      Projectile projectile = (Projectile)application.getData( "Projectile" );
      // Reduces the set to top-level projects, since fetchData walks the subprojects of each on
      // its own.
      projects = projectile.getTopProjects( projects );

      for ( int i=0;i<projects.getDocumentCount();i++ )
      {
         // Row i of column 0 gets the link string of project i; createImage parses these strings
         // back with DocumentLink.
         s.set( 0, i, new Cell( projects.getDocumentLink( i ).toString() ) );
      }  
      return true;
   }
                           
   /**
    * Adds a bold title, a spacer, the rendered chart image and the default parameter description,
    * in that order.
    */
   public void format( DocumentWriter output )
   {
      spreadSheet.selectWorksheet( "default" );
      Text title = new Text( getTitle() );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space() );

      String filename = ChartUtils.getDefaultImageFileName( parameters );
      // createImage both draws the chart and returns the file; the Image element below refers to
      // it by the same filename.
      setImage( createImage( filename ) );
      output.add( new Image( filename ) );

      ChartUtils.addDefaultParameterInfo( this, output );
   }
   
   public File createImage( String filename )
   {
      // The plot edge is three quarters of the requested width; for a width of 800, width becomes
      // 600 and the image is 710 pixels square.
      int width      = parameters.intValue( "Width" )*3/4;
      int rowHeight  = 2*parameters.intValue( "LineHeight" );
      // LineHeight sets the legend row spacing and the height of the no-data image.
      int textHeight = parameters.intValue( "LineHeight" );
      
      SpreadSheet s      = spreadSheet;
      
      // Series are rebuilt on every call, so the vectors only hold the projects now in the
      // spreadsheet.
      projectsVector     = new Vector();
      projectStatesVector= new Vector();
      jobsVector         = new Vector();
      jobStatesVector    = new Vector();
      symbolsVector      = makeSymbols();
      // drawDiagram reads the target file from this field, not from a parameter.
      this.filename      = filename;

      boolean haveData   = false;
      this.width         = width;
      
      // getMaxY is inclusive, so the loop runs to and including the last row.
      for ( int i=0;i<=s.getMaxY();i++ )
      {
         try
         {
            Cell cell = s.get( 0, i );
            if ( cell != null )
            {
               String link = cell.getString();
               // A cell whose string is not a valid link throws MalformedDocumentLinkException,
               // and that row is skipped by the outer catch.
               DocumentLink projectLink = new DocumentLink( link );
               Document project = null;
               try
               {
                  // A project that cannot be loaded is reported through handleException and
                  // skipped; the remaining rows are still processed.
                  project = application.getDocument( projectLink );
               }
               catch ( AccessException ex )
               {
                  application.handleException( ex );
                  continue;
               }
               catch ( DatastoreException ex )
               {
                  application.handleException( ex );
                  continue;
               }
               // haveData becomes true if any project, or any of its jobs or subprojects, yields
               // at least one point.
               if ( fetchData( project ) ) haveData = true;
            }
         }
         catch ( MalformedDocumentLinkException ex )
         {
         }
      }

      // drawDiagram is only reached when haveData is true, which guarantees that startDate and
      // endDate were set by fetchData.
      if ( haveData )
         drawDiagram( textHeight );
      else
      {
         ImageMaker maker = new ImageMaker();
         // The fallback image is width by 3*textHeight, and the caption baseline sits at
         // 2*textHeight.
         maker.createImage( width, 3*textHeight, filename );
         maker.setColor( Color.black );
         maker.drawString( application.getCaption( "Chart", "NoImageData" ),
            0, 2*textHeight );
         try
         {
            maker.save();
         }
         catch ( IOException ex )
         {
            application.log( ex );
         }
      }

      // The same File is returned whether the chart or the fallback image was written.
      return new File( filename );
   }

   /**
    * Collects the points of one project, then those of its jobs, then recurses into its
    * subprojects, appending to the shared vectors. The result is true if this project or any
    * descendant produced a point.
    */
   public boolean fetchData( Document project )
   {
      boolean  thereIsData       = false;
      // Each element of the "States" collection is a link to a state document that carries
      // ReportDate and State.
      Collection states          = project.collectionValue( "States" );
      Vector statesVector        = new Vector();
      
      for ( int i=0;i<states.size();i++ )
      {
         DocumentLink stateLink = states.get( i ).documentLinkValue();
         Document state         = null;
         try
         {
            // A state that fails to load is reported and skipped, and it contributes nothing to
            // the date range.
            state = application.getDocument( stateLink );
         }
         catch ( AccessException ex )
         {
            application.handleException( ex );
            continue;
         }
         catch ( DatastoreException ex )
         {
            application.handleException( ex );
            continue;
         }
         // Set only after a state document has loaded.
         thereIsData = true;
         
         // The label is the caption of the project that the state document links to.
         String projectName =
            application.getCaption( state.documentLinkValue( "Project" ),
               false );
         DateTime reportDateTime = state.dateTimeValue( "ReportDate" );
         double completion       = state.doubleValue( "State" );

         // Fix diagram boundaries
         
         if ( startDate == null ||
            startDate.compare( reportDateTime ) == 1 )
            startDate = reportDateTime;
         
         // compare returning -1 means endDate is earlier than this report, so the range grows to
         // the right; the check above grows it to the left when compare returns 1.
         if ( endDate == null || endDate.compare( reportDateTime ) == -1 )
            endDate = reportDateTime;
         
         StateEntry stateEntry = new StateEntry( projectName, 
            reportDateTime, completion );
         statesVector.addElement( stateEntry );
      }
      
      // The check uses the size of the States collection, not how many states loaded, so a project
      // is kept with every entry that did load.
      if ( states.size() > 0 )
      {
         projectsVector.addElement( project );
         projectStatesVector.addElement( statesVector );
      }
      
      Projectile projectile = (Projectile)application.getData( "Projectile" );
      // The Project helper supplies this project's jobs and subprojects.
      Project projectUtil   = projectile.createProject( project );

      // Now process all jobs of this project (not recursivley! Only once). 
      // For each job: Get completion states from job's TimeTracking records.

      CollectionDocument jobs =
         new CollectionDocumentImpl( application, " " );
      // Copies the helper's jobs into a local collection so they can be read by index.
      jobs.add( projectUtil.getJobs( false ), false );
      
      // Each job whose query returns trackings becomes its own series, added after all project
      // series in the legend and symbol numbering.
      for ( int jobIndex=0;jobIndex<jobs.getDocumentCount();jobIndex++ )
      {
         Document job   = jobs.getDocument( jobIndex ); 

         Query ttQuery = new Query();
         ttQuery.setDocumentType( "TimeTracking" );
         // Matches trackings whose "Job" field equals this job's "Job" string; the second
         // expression filters on "State" against 0.
         ttQuery.addQueryExpression(
            new QueryExpression( "Job", (byte)0, 
               new Value( job.stringValue( "Job" ) ) ) );
         ttQuery.addQueryExpression(
            new QueryExpression( "State", (byte)4, 
               new Value( 0 ) ) );
         // Trackings come back sorted by "Date", so consecutive points of a job series are joined
         // in that order.
         Sorting sorting = new Sorting( application );
         sorting.sort( "Date", true );
         ttQuery.setSorting( sorting );
         CollectionDocument trackings = 
            application.performQuery( ttQuery );
         // A job with no matching trackings adds no series and leaves thereIsData unchanged.
         if ( trackings.getDocumentCount() > 0 )
         {
            // The statesVector above has already been stored for the project, so a fresh vector is
            // needed for each job.
            statesVector = new Vector();
            thereIsData = true;
            for ( int trackIndex=0;trackIndex<trackings.getDocumentCount();
               trackIndex++ )
            {
               Document track   = trackings.getDocument( trackIndex ); 
               String jobName   = track.stringValue( "Job" );
               DateTime reportDateTime = track.dateTimeValue( "Date" );
               double completion = track.doubleValue( "State" );

               // Fix diagram boundaries
               if ( startDate == null ||
                  startDate.compare( reportDateTime ) == 1 )
                  startDate = reportDateTime;
               
               if ( endDate == null || endDate.compare( reportDateTime ) == -1 )
                   endDate = reportDateTime;

               StateEntry stateEntry = new StateEntry( jobName, 
                  reportDateTime, completion );
               statesVector.addElement( stateEntry );
            }
            // jobsVector and jobStatesVector are appended together, keeping their indices aligned.
            jobsVector.addElement( job );
            jobStatesVector.addElement( statesVector );
         }
      }
   
      // Process all sub projects

      CollectionDocument subProjects = projectUtil.getSubprojects( true );
      // Subprojects are fetched recursively, and each call adds its own project series, job series
      // and date range to the shared state.
      for ( int i=0;i<subProjects.getDocumentCount();i++ )
      {
         Document subProject = subProjects.getDocument( i );
         if ( fetchData( subProject ) ) thereIsData = true;
      }
      return thereIsData;
   }
   
   /**
    * Draws the frame, month gridlines, percent scale and legend, then plots every series. Project
    * series use indices 0 to P-1 and job series use P onward, matching putLegend. It needs
    * startDate, endDate, width and filename to be set by createImage.
    */
   public void drawDiagram( int fontHeight )
   {
      // Create a new diagram

      imageMaker.createImage( width+MARGIN, width+MARGIN, filename );
      
      // Fill the background white and the plot area light gray.

      imageMaker.setColor( Color.white );
      // The whole image is filled white first, and the plot area from MIN_XY to width is shaded
      // gray afterwards.
      imageMaker.fillRect( 0, 0, width+MARGIN, width+MARGIN );
      
      Color backGround = new Color( 230, 230, 230 );
      int xGon[]       = new int[4];
      int yGon[]       = new int[4];
      int intGon       = 4;
      
      xGon[0] = MIN_XY;
      xGon[1] = width;
      xGon[2] = width;
      xGon[3] = MIN_XY;
      yGon[0] = MIN_XY;
      yGon[1] = MIN_XY;
      yGon[2] = width;
      yGon[3] = width;
      imageMaker.setColor( backGround );
      imageMaker.fillPolygon( xGon, yGon, intGon );

      // Create a coordinate system (x = time, y= percent completed).

      imageMaker.setColor( Color.black );
      // These four lines frame the plot; the four lines below repeat each one shifted by a pixel
      // to make the frame two pixels thick.
      imageMaker.drawLine( MIN_XY, MIN_XY, width, MIN_XY );
      imageMaker.drawLine( MIN_XY, MIN_XY, MIN_XY, width );
      imageMaker.drawLine( MIN_XY, width, width, width );
      imageMaker.drawLine( width, MIN_XY, width, width );

      // draw a bold line by printing 2 lines (left and right)
      
      imageMaker.drawLine( MIN_XY, MIN_XY-1, width, MIN_XY-1 );
      imageMaker.drawLine( MIN_XY-1, MIN_XY, MIN_XY-1, width );
      imageMaker.drawLine( MIN_XY, width-1, width, width-1 );
      imageMaker.drawLine( width-1, MIN_XY, width-1, width );

      // write the x-coordinates for the begin and the end of the diagram

      imageMaker.setColor( Color.black );
      // startDate is labelled at the left edge both above and below the plot; endDate is labelled
      // only below, at its own pixel.
      imageMaker.drawString( formatDDMM( startDate ), MIN_XY-22, MIN_XY-15 );
      imageMaker.drawString( formatDDMM( startDate ), MIN_XY-22, 
         width+MIN_XY-15 );
      imageMaker.drawString( formatDDMM( endDate ), 
         timeToPixel( endDate )-15, width+MIN_XY-15 );

      // Describe the x coordinate
      imageMaker.drawString( application.getCaption( "Chart", "X_AXIS" )+" - >", 
         width, MIN_XY-30 );

      // Write the numbers on the Y-Axis.
      int o;

      // write the x coordinates for each month

      DateTime firstOfMonth = new DateTime( startDate.getTime() );
      // Gridlines begin at the first day of the month after startDate and continue while that day
      // is before endDate.
      firstOfMonth.add( Calendar.MONTH, 1 );
      firstOfMonth.set( Calendar.DATE, 1 );
      // yearStart tracks the year of the previous gridline, so a label gets a year only when the
      // year changes from the gridline before it.
      int yearStart = firstOfMonth.get( Calendar.YEAR );
      while ( firstOfMonth.compare( endDate ) < 0 )
      {
         // Write a line
         imageMaker.setColor( Color.gray );
         // Each month line is two pixels wide, drawn at crossPoint and crossPoint-1.
         int crossPoint = timeToPixel( firstOfMonth );
         imageMaker.drawLine( crossPoint, MIN_XY, crossPoint, width );
            imageMaker.drawLine( crossPoint-1, MIN_XY, crossPoint-1, width );

            // Write a caption
            imageMaker.setColor( Color.black );
            int yearNow = firstOfMonth.get( Calendar.YEAR );
            if ( yearNow > yearStart )
            {
               imageMaker.drawString( formatDDMMYYYY( firstOfMonth ), 
                  crossPoint-15, MIN_XY-15 );
               imageMaker.drawString( formatDDMMYYYY( firstOfMonth ), 
                  crossPoint-15, width+MIN_XY-15 );
            }
            else
            {
               imageMaker.drawString( formatDDMM( firstOfMonth ), 
                  crossPoint-15, MIN_XY-15 );
               imageMaker.drawString( formatDDMM( firstOfMonth ), 
                  crossPoint-15, width+MIN_XY-15 );
            }
            yearStart = yearNow;
         // The date is set back to day 1 after adding a month, so every gridline falls on the
         // first of a month.
         firstOfMonth.add( Calendar.MONTH, 1 );
         firstOfMonth.set( Calendar.DATE, 1 );
      }

      // write the numbers on the left and right.
      for ( o=1;o<10;o++ )
      {
         // Lines are drawn at unflipped pixel positions while labels use flipped ones; because
         // 10..90 percent is symmetric, the set of lines still matches the labels. With width 600,
         // the 10 percent step gives rulePoint 96, and its label sits at y 549.
         int rulePoint = percentToPixel( 10*o );
         imageMaker.drawLine( MIN_XY, rulePoint, width, rulePoint );
         imageMaker.drawString( new Value( 10*o ).stringValue()+"%", 0,  
            width-rulePoint+MIN_XY+5 ); 
         imageMaker.drawString( new Value( 10*o ).stringValue()+"%", 
            width+10,  
            width-rulePoint+MIN_XY+5 ); 
      }
      
      // Describe the y coordinate and put the legend
            
      imageMaker.setColor( Color.black );
      // The "^" and "|" strings and the Y-axis caption are stacked at the left, below the plot.
      imageMaker.drawString( "^", 0, width+30 );
      imageMaker.drawString( "|", 0, width+40 );
      imageMaker.drawString(
         application.getCaption( "Chart", "Y_AXIS_PERCENT" ), 
         0, width+60 );
      imageMaker.drawString( application.getCaption( "Chart", "X_AXIS" )+
         " - >", width, width+60);

      // go through all projects and draw diagrams of completion state 
      // increase.

      int xCoordinateStart = 0, yCoordinateStart = 0;

      // The legend is drawn before the series, so series lines that cross the legend box are
      // painted over it.
      putLegend( fontHeight );
      
      // Within each series, consecutive points are joined by a line and each point gets that
      // series' symbol.
      for ( int projectIndex=0;projectIndex<projectsVector.size();
         projectIndex++)
      {
         Vector statesVector = (Vector)projectStatesVector.elementAt( 
            projectIndex );
         for ( int stateIndex=0;stateIndex<statesVector.size();
            stateIndex++ )
         {
            StateEntry currentState = (StateEntry)statesVector.elementAt( 
               stateIndex );
   
            // Calculate the pixel position for begin and end of the line-
   
            // first for the pixel bgein...
   
            int xCoordinate = timeToPixel( currentState.reportDate );
            // y is flipped so that higher completion is drawn nearer the top; with width 600, 50
            // percent gives 600-320+40 = 320.
            int yCoordinate = width-percentToPixel(
               currentState.completion )+MIN_XY;

            // Put the state-symbol to this position
               
            putState( projectIndex, 
               xCoordinate-ALIGN, yCoordinate-ALIGN );
   
            // ...and now for the pixel end
   
            int xCoordinateEnd = timeToPixel( currentState.reportDate );
            // These end coordinates are computed exactly like the start above, so each line runs
            // from the previous point to this point.
            int yCoordinateEnd = width-percentToPixel(
               currentState.completion )+MIN_XY;
   
            // now draw the line

            if ( stateIndex == 0 )
            {
               // The first point of a series has no predecessor, so its line starts and ends on
               // itself and the previous series' last point is not joined to it.
               xCoordinateStart = xCoordinate;
               yCoordinateStart = yCoordinate;
            }
            // putState has just set this series' colour, so the connecting line is drawn in the
            // same colour as its symbols.
            imageMaker.drawLine(
               xCoordinateStart, yCoordinateStart, 
               xCoordinateEnd, yCoordinateEnd);
            // The line is drawn twice, one pixel apart vertically, to make it two pixels thick.
            imageMaker.drawLine( xCoordinateStart, yCoordinateStart+1, 
               xCoordinateEnd, yCoordinateEnd+1 );
            xCoordinateStart = xCoordinateEnd;
            yCoordinateStart = yCoordinateEnd;
         }
      }

      // go through all jobs and draw diagrams of completion state 
      // increase.

      for ( int jobIndex=0;jobIndex<jobsVector.size();jobIndex++)
      {
         Vector statesVector = (Vector)jobStatesVector.elementAt( 
            jobIndex );
         for ( int stateIndex=0;stateIndex<statesVector.size();
            stateIndex++ )
         {
            StateEntry currentState = (StateEntry)statesVector.elementAt( 
               stateIndex );
   
            // Calculate the pixel position for begin and end of the line-
   
            // first for the pixel bgein...
   
            int xCoordinate = timeToPixel( currentState.reportDate );
            // Job series are numbered after all project series, so their symbol and colour index
            // is projectsVector.size()+jobIndex.
            int yCoordinate = width-percentToPixel(
               currentState.completion )+MIN_XY;

            // Put the state-symbol to this position
               
            putState( projectsVector.size()+jobIndex, 
               xCoordinate-ALIGN, yCoordinate-ALIGN );
   
            // ...and now for the pixel end
   
            int xCoordinateEnd = timeToPixel( currentState.reportDate );
            int yCoordinateEnd = width-percentToPixel(
               currentState.completion )+MIN_XY;
   
            // now draw the line

            if ( stateIndex == 0 )
            {
               xCoordinateStart = xCoordinate;
               yCoordinateStart = yCoordinate;
            }
            imageMaker.drawLine(
               xCoordinateStart, yCoordinateStart, 
               xCoordinateEnd, yCoordinateEnd);
            imageMaker.drawLine( xCoordinateStart, yCoordinateStart+1, 
               xCoordinateEnd, yCoordinateEnd+1 );
            xCoordinateStart = xCoordinateEnd;
            yCoordinateStart = yCoordinateEnd;
         }
      }

      // The image is saved only when a filename was given; a write failure is logged, not thrown.
      if ( filename != null )
         try
         {
            imageMaker.save();
         }
         catch ( IOException ex )
         {
            application.log( ex );
         }

   }
   
   /**
    * Draws a white legend box at a fixed position inside the plot, listing every project and then
    * every job with the symbol each uses in the plot. The first two loops only size the box, and
    * the last two draw the entries.
    */
   void putLegend( int fontHeight )
   {
      // Row pitch is fontHeight+10 pixels; with fontHeight 12 and three series, yMax is 150+22*3 =
      // 216. Text width is estimated at 7 pixels per character.
      int   fontSize = fontHeight, 
            fontMargin = 10,
            xStart   = 100,
            yStart   = 150,
            yMax     = yStart+(fontSize+fontMargin)*
               (projectsVector.size()+jobsVector.size()),
            xMax     = xStart+
               application.getCaption( "Chart", "PROJECT_LEGEND" ).length()*7;
      
      // Widens xMax to fit the longest project entry; yNow is not used in this sizing pass.
      for ( int projectIndex=0;projectIndex<projectsVector.size();
         projectIndex++)
      {
         Document project = (Document)projectsVector.elementAt( projectIndex );
         String name = application.getCaption( "Chart", "Project" )+" "+
            project.getDisplayName( false );
         int yNow        = yStart+(fontSize+fontMargin)*projectIndex,
             len         = xStart+name.length()*7;
         if ( len > xMax )
            xMax = len;
      }

      // Job names are sized the same way, using the name getDisplayName returns.
      for ( int jobIndex=0;jobIndex<jobsVector.size();jobIndex++)
      {
         Document job = (Document)jobsVector.elementAt( jobIndex );
         String name = job.getDisplayName();
         int yNow        = yStart+(fontSize+fontMargin)*
            (jobIndex+projectsVector.size()),
             len         = xStart+name.length()*7;
         if ( len > xMax )
            xMax = len;
      }
      
      int xGon[]       = new int[4];
      int yGon[]       = new int[4];
      int intGon       = 4;
      
      // The box reaches MIN_XY/2 pixels left of the symbols and MIN_XY+10 pixels above the first
      // row, leaving room for the title at yStart-25.
      xGon[0] = xStart-MIN_XY/2;
      xGon[1] = xMax;
      xGon[2] = xMax;
      xGon[3] = xStart-MIN_XY/2;
      yGon[0] = yStart-MIN_XY-10;
      yGon[1] = yStart-MIN_XY-10;
      yGon[2] = yMax;
      yGon[3] = yMax;
      imageMaker.setColor( Color.white );
      imageMaker.fillPolygon( xGon, yGon, intGon );

      imageMaker.setColor( Color.black );
      // The legend title and all entries below are drawn in black; putState changes the colour for
      // each symbol.
      imageMaker.drawString( application.getCaption( "Chart", "PROJECT_LEGEND" ),
         xStart, yStart-25 );
      for ( int projectIndex=0;projectIndex<projectsVector.size();
         projectIndex++)
      {
         Document project = (Document)projectsVector.elementAt( projectIndex );
         String name = application.getCaption( "Chart", "Project" )+" "+
            project.getDisplayName( false );
         // Each entry's text baseline is yNow; its symbol is drawn 10 pixels higher with its left
         // edge at xStart, and the text starts MIN_XY/2 pixels to the right.
         int yNow        = yStart+(fontSize+fontMargin)*projectIndex;
         // Passes projectIndex, the same index drawDiagram uses for this project, so the legend
         // symbol and colour match the plotted series.
         putState( projectIndex, xStart, yNow-fontMargin );
         imageMaker.drawString( name+"  ", xStart+MIN_XY/2, yNow );
      }

      for ( int jobIndex=0;jobIndex<jobsVector.size();jobIndex++)
      {
         Document job = (Document)jobsVector.elementAt( jobIndex );
         String name   = job.getDisplayName();
         int yNow        = yStart+(fontSize+fontMargin)*
            (jobIndex+projectsVector.size());
         // Job entries follow the projects and use the same offset index as the job series in
         // drawDiagram.
         putState( jobIndex+projectsVector.size(), xStart, yNow-fontMargin );
         imageMaker.drawString( name+"  ", xStart+MIN_XY/2, yNow );
      }
   }
   
   /**
    * Fills the symbol for series index, with its top-left corner at the given pixel. The shape is
    * chosen by index modulo 6 and the colour by the full index, so indices 0 and 6 share a shape.
    * Index 7 gives shape 1 and reads symbolsVector elements 3, 4 and 5.
    */
   void putState( int index, int xCoordiante, int yCoordiante )
   {
      // The element at (index%6)*3+2 holds the shape's point count; elements +0 and +1 hold its x
      // and y offset arrays.
      int nPoints       = ((Integer)symbolsVector.elementAt( 
         (index%6)*3+2 )).intValue();
      int xArr[] = new int[nPoints];
      int yArr[] = new int[nPoints];

      Integer xIntegerArr[] = (Integer[])symbolsVector.elementAt( 
         (index%6)*3+0 );
      Integer yIntegerArr[] = (Integer[])symbolsVector.elementAt( 
         (index%6)*3+1 );

      // Shifts each offset by the target position; with offsets from 0 to 10, each symbol covers
      // about 10 pixels in each direction.
      for ( int j=0;j<nPoints;j++ ) 
      {
         xArr[j] = xIntegerArr[j].intValue()+xCoordiante;
         yArr[j] = yIntegerArr[j].intValue()+yCoordiante;
      }

      imageMaker.setColor( niceColors.getColor( index ) );
      imageMaker.fillPolygon( xArr, yArr, nPoints );
   }

   /**
    * Maps startDate linearly to MIN_XY and endDate to width. With width 600 and a ten-day range, a
    * date five days after the start maps to 40+280 = 320.
    */
   protected int timeToPixel( DateTime date )
   {
      long totalTimeSpan  = 
         endDate.getTime().getTime()-startDate.getTime().getTime();
      long dateTimeSpan   = 
         date.getTime().getTime()-startDate.getTime().getTime();
      double pixelPerMSec = 0;
      
      // When every point has the same timestamp, the range is zero; the scale stays 0, which
      // avoids dividing by zero and puts all points at MIN_XY.
      if ( totalTimeSpan != 0 )
         pixelPerMSec = (double)(width-MIN_XY)/totalTimeSpan;
      // The pixel offset is rounded to zero decimal places with Value.round before it is added to
      // MIN_XY.
      int result = MIN_XY+(int)Value.round( pixelPerMSec*dateTimeSpan, 0 );
      return result;
   }
   
   /**
    * Maps 0 percent to MIN_XY and 100 percent to width; with width 600, 50 percent gives 320.
    * Values above 100 map past width. The result counts from the top, and callers flip it for
    * plotting.
    */
   protected int percentToPixel( double completion )
   {
      int result = MIN_XY+(int)Value.round( 
         (width-MIN_XY)*(completion/100), 0 );
         
      return result;
   }
   
   /**
    * Returns metrics for the largest font, no taller than fontHeight, found by stepping down one
    * point at a time; it returns null when no size above 0 fits.
    */
   protected FontMetrics createFontForHeight( int fontHeight )
   {
      // The font family can be set through the DefaultGraphicsFont system property and falls back
      // to Dialog.
      String fontName = System.getProperty( "DefaultGraphicsFont" );
      if ( fontName == null ) fontName = "Dialog";

      Font font = new Font( fontName, Font.PLAIN, fontHeight );
      int size = fontHeight;
      boolean found = false;

      while ( size > 0 )
      {
         FontMetrics fontMetrics = 
            Toolkit.getDefaultToolkit().getFontMetrics( font );
         // The height comparison uses the metrics' total line height, so the chosen point size can
         // end up below fontHeight.
         if ( fontMetrics.getHeight() <= fontHeight )
            return fontMetrics;
         size --;
         font = new Font( font.getName(), Font.PLAIN, size );
      }
      return null;
   }

   /**
    * Builds six shapes as consecutive triples (x offsets, y offsets, point count), each within a
    * 10x10 box; putState relies on this triple layout.
    */
   protected Vector makeSymbols()
   {
      Vector symbols = new Vector();

      // square

      Integer xWerte[] = new Integer[4];
      Integer yWerte[] = new Integer[4];
      // This count of 4 is shared by the square and the rhombus; the three triangles later share a
      // count of 3.
      Integer nPoints  = new Integer( 4 );
      
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 10 );
      xWerte[3] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 0 );
      yWerte[2] = new Integer( 10 );
      yWerte[3] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      
      // rhombus

      xWerte    = new Integer[4];
      yWerte    = new Integer[4];
      xWerte[0] = new Integer( 5 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 5 );
      xWerte[3] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 5 );
      yWerte[2] = new Integer( 10 );
      yWerte[3] = new Integer( 5 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      
      // triangle

      xWerte    = new Integer[3];
      yWerte    = new Integer[3];
      // From here on, each shape has three points, and the last three shapes reuse this same count
      // object.
      nPoints   = new Integer( 3 );
      xWerte[0] = new Integer( 5 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 10 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      
      // upside-down triangle

      xWerte    = new Integer[3];
      yWerte    = new Integer[3];
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 5 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 0 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      
      // triangle pointing left

      xWerte    = new Integer[3];
      yWerte    = new Integer[3];
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 10 );
      yWerte[0] = new Integer( 5 );
      yWerte[1] = new Integer( 0 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );
      
      // triangle pointing right

      xWerte    = new Integer[3];
      yWerte    = new Integer[3];
      xWerte[0] = new Integer( 0 );
      xWerte[1] = new Integer( 10 );
      xWerte[2] = new Integer( 0 );
      yWerte[0] = new Integer( 0 );
      yWerte[1] = new Integer( 5 );
      yWerte[2] = new Integer( 10 );
      symbols.addElement( xWerte );
      symbols.addElement( yWerte );
      symbols.addElement( nPoints );

      return symbols;
   }
   
   /**
    * Formats the date as day and month, each written with two digits and followed by a dot.
    */
   protected String formatDDMM( DateTime date )
   {
      String result = "";
      int day = date.get( Calendar.DATE );
      // Calendar.MONTH counts from zero, so one is added below before formatting.
      int month = date.get( Calendar.MONTH );
      
      result = StringUtils.writeDigits( day, 2 )+"."+
         StringUtils.writeDigits( month+1, 2 )+".";

      return result;
   }

   /**
    * Same as formatDDMM, with a four-digit year appended; drawDiagram uses it for the first
    * gridline of a new year.
    */
   protected String formatDDMMYYYY( DateTime date )
   {
      String result = "";
      int day = date.get( Calendar.DATE );
      int month = date.get( Calendar.MONTH );
      int year  = date.get( Calendar.YEAR );
      
      result = StringUtils.writeDigits( day, 2 )+"."+
         StringUtils.writeDigits( month+1, 2 )+"."+
         StringUtils.writeDigits( year, 4 );

      return result;
   }

   /**
    * Registers this class in ChartRegistry under "ProjectChart" and "PerformCompletionChart".
    */
   public void registerChart()
   {
      ChartRegistry.registerChart( "ProjectChart", 
         "PerformCompletionChart", this.getClass() );
   }

}
