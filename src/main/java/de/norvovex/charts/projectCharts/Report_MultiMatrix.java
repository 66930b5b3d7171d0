/*
 * Builds a two-dimensional report matrix over job documents. evaluate reads the report parameters,
 * getData collects the matching jobs, and getJobCategories groups those jobs once per axis.
 * getAxisCategories turns the groups and any user-selected values into the sorted row and column
 * headers. For every X/Y category pair and every requested result mode, getMatrixCellValue adds up
 * planned or actual hours or cost, or a weighted completion state, over the jobs found in both
 * groups within the date window of that cell. getAxisCategories may add an OTHER entry to the job
 * category map, so it must run after getJobCategories and before any cell is computed.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

/**
 * Report chart whose per-cell computation is driven by evaluate; the filled Report_MultiMatrixData
 * is handed to Report_MultiMatrixOutput, which writes into the ChartResult.
 */
public class Report_MultiMatrix extends AbstractReportBasedChart
{
  /**
   * Document type name passed to the superclass and used by createReportSamples to create the
   * sample report document.
   */
  private static final String chartDocumentType = "Report_MultiMatrix";
  
  /**
   * Upper bound on how many project equalities are grouped into one job query in getData. An
   * instance built with the no-arg constructor keeps 0 here; a full package is then never cut,
   * because a package already holds at least one element when it is compared, so all projects go
   * into the final remainder package.
   */
  private int maxPackageSize;
        
  /**
   * Runs only the superclass default constructor; maxPackageSize stays 0.
   */
  public Report_MultiMatrix()
  {
    super();
  }
    
  public Report_MultiMatrix( Application application )
  {
    super( application, chartDocumentType );
    // The package limit comes from the shared "Projectile" application data object, which must be
    // present for the cast result to be usable.
    Projectile projectile = ( Projectile )application.getData( "Projectile" );
    maxPackageSize = projectile.getMaxQueryExpressions();
  }
  
  /**
   * Always returns true. The report period comes from Start/End, the grouping from Axis_X/Axis_Y,
   * the measured quantities from ResultMode and the sum display flags from the Sum* parameters;
   * the method itself computes only the individual cells.
   */
  public boolean evaluate( Document parameters, ChartResult result )
  {
    Projectile projectile = ( Projectile )application.getData( "Projectile" );
     
    // Get start and end date
    DateTime begin = null;
    DateTime end = null;
    // Start and End are optional; a null bound reaches getData unchanged and also becomes the
    // default window of every cell.
    if ( !parameters.getValue( "Start" ).isNull() )
      begin = parameters.dateValue( "Start" );
    if ( !parameters.getValue( "End" ).isNull() )
      end = parameters.dateValue( "End" );      
    
    // Get all Jobs with give conditions
    List allJobs = getData( parameters, begin, end );
 
    // Divide Jobs in categories corresponding to the axis X
    String axisTypeX = parameters.stringValue( "Axis_X" );
    // The same job list is grouped separately for each axis; a job may sit in several categories
    // (Milestone) or in none (Employee or Occupation without a link, Milestone with only
    // non-milestone timings).
    Map jobCategoriesX = getJobCategories( allJobs, axisTypeX );

    // Divide Jobs in categories corresponding to the axis Y
    String axisTypeY = parameters.stringValue( "Axis_Y" );
    Map jobCategoriesY = getJobCategories( allJobs, axisTypeY );
    
    // Create axis categories
    SortedSet xAxisCategories = getAxisCategories( parameters, true, jobCategoriesX );
    // Must follow getJobCategories, because for a selected Projects, Employee, Occupation,
    // Milestone, Unit, Projecttype, Productcategory, Products or CostCenter axis this call moves
    // jobs of unselected categories into the OTHER list of the map passed in.
    SortedSet yAxisCategories = getAxisCategories( parameters, false, jobCategoriesY );
    
    // Collects headers, dimension captions, display flags and every cell value; rendering happens
    // only in Report_MultiMatrixOutput at the end.
    Report_MultiMatrixData matrixData = new Report_MultiMatrixData();
    matrixData.setXAxisCategories( xAxisCategories );
    matrixData.setYAxisCategories( yAxisCategories );
        
    // Create result types
    List resultTypes = new ArrayList();
    // Each selected result mode becomes a third matrix dimension. getMatrixCellValue recognises
    // "Planned Time", "Planned Cost", "Actual Time", "Actual Cost" and "Completion"; any other
    // string yields 0 in every cell.
    Collection types = parameters.collectionValue( "ResultMode" );
    for ( int t = 0; t < types.size(); t++ )
      resultTypes.add( types.get( t ).stringValue() );
    matrixData.setResultValueTypes( resultTypes );
    
    // Both dimension captions are looked up under the "Document" caption group with the raw axis
    // type as the key.
    matrixData.setXAxisDimension( application.getCaption(
        "Document", axisTypeX ) );
    matrixData.setYAxisDimension( application.getCaption(
        "Document", axisTypeY ) );
    
    // The six sum flags are only passed through; no sum is computed in this class.
    matrixData.setShowSumX( parameters.booleanValue( "SumX" ) );
    matrixData.setShowSumXTotal( parameters.booleanValue( "SumXTotal" ) );
    matrixData.setShowSumXPercent( parameters.booleanValue( "SumXPercent" ) );
    matrixData.setShowSumY( parameters.booleanValue( "SumY" ) );
    matrixData.setShowSumYTotal( parameters.booleanValue( "SumYTotal" ) );
    matrixData.setShowSumYPercent( parameters.booleanValue( "SumYPercent" ) );
    
    // Iterate X axis categories
    Iterator iteratorX = xAxisCategories.iterator();
    // The loops call getMatrixCellValue once per X category, Y category and result type. For
    // example, twelve monthly periods plus OTHER on X, five employees plus OTHER on Y and two
    // result modes give 13 × 6 × 2 = 156 cell computations.
    while ( iteratorX.hasNext() )
    {
      AxisCategory acX = ( AxisCategory )iteratorX.next();
      
      // Iterate Y axis categories
      Iterator iteratorY = yAxisCategories.iterator();
      while ( iteratorY.hasNext() )
      {
        AxisCategory acY = ( AxisCategory )iteratorY.next();
        
        // For each result type
        for ( int resIndex = 0; resIndex < resultTypes.size(); resIndex++ )
        {
          String resultType = ( String )resultTypes.get( resIndex );
                    
          // The default cell window is the report Start/End; a time-period category on either axis
          // replaces it below, and a Timeline OTHER category replaces it with Axis_Start/Axis_End.
          DateTime cellBegin = null;
          if ( begin != null )
            cellBegin = new DateTime( begin );
          DateTime cellEnd = null;
          if ( end != null )
            cellEnd = new DateTime( end );
          
          List xJobs = new ArrayList();
          // For a non-time category the job list comes from the category map. A selected category
          // that no job belongs to is absent from the map, so get returns null and
          // getMatrixCellValue returns 0 for that cell.
          if ( !acX.isTimePeriod() )
          {
            // If Axis is timeline category Other, take all other jobs
            if ( axisTypeX.equals( "Timeline" ) && acX == AxisCategory.OTHER )
              xJobs = allJobs;
            else
              xJobs = ( List )jobCategoriesX.get( acX );
          }
          else
          {
            // A time-period category does not restrict the jobs, only the window. When both axes
            // are timelines, the Y period is assigned later and so overrides the X period.
            xJobs = allJobs;
            cellBegin = acX.getTimePeriod().getStart();
            cellEnd = acX.getTimePeriod().getEnd();
          }
          
          // Same selection rules as for the X axis; the two lists are later intersected, so a cell
          // counts only jobs present in both.
          List yJobs = new ArrayList();
          if ( !acY.isTimePeriod() )
          {
            // If Axis is timeline category Other, take all other jobs
            if ( axisTypeY.equals( "Timeline" ) && acY == AxisCategory.OTHER )
              yJobs = allJobs;
            else
              yJobs = ( List )jobCategoriesY.get( acY );
          }
          else
          {
            yJobs = allJobs;
            cellBegin = acY.getTimePeriod().getStart();
            cellEnd = acY.getTimePeriod().getEnd();
          }

          // true lets getMatrixCellValue compute even with a null window bound; the Timeline OTHER
          // case sets it to false, so that cell is only computed when both Axis_Start and Axis_End
          // are given.
          boolean takeParameterInterval = true;
          
          if ( ( axisTypeX.equals( "Timeline" ) && acX == AxisCategory.OTHER ) ||
                 ( axisTypeY.equals( "Timeline" ) && acY == AxisCategory.OTHER ) )
          {
            // With Axis_Start set and Axis_End empty, for example, cellEnd becomes null and, since
            // takeParameterInterval is false, the cell value is 0.
            if ( parameters.getValue( "Axis_Start" ).isNull() )
              cellBegin = null;
            else
              cellBegin = parameters.dateValue( "Axis_Start" );
            
            if ( parameters.getValue( "Axis_End" ).isNull() )
              cellEnd = null;
            else
              cellEnd = parameters.dateValue( "Axis_End" );
            
            takeParameterInterval = false;
          }
          
          // Each value is boxed as a Double and stored under its X category, Y category and result
          // type.
          double cellValue = getMatrixCellValue( xJobs, yJobs, resultType, cellBegin, cellEnd, takeParameterInterval );
          matrixData.setResult( acX, acY, resultType, new Double( cellValue ) );
        }
      }
    }
    
    // Create output
    new Report_MultiMatrixOutput( result, matrixData, parameters );
    
    return true;
  }
  
  /**
   * Builds the job list in stages: input documents are grouped by type, a project set is formed
   * from the category and activity filters, a job query is assembled from cost center, priority,
   * employee, unit, occupation and milestone criteria, and the jobs are either filtered from given
   * Job inputs or queried. The returned list is ordered by the application's descriptive sorting.
   */
  private List getData( Document parameters, DateTime begin, DateTime end )
  {
    
    // Put all input data into CollectionDocuments sorted by document type
    Collection inputData = parameters.collectionValue( "Inputdata" );         
    // Maps each document type name to a CollectionDocument of the input links of that type; the
    // Unit entry is later expanded into the Employee entry.
    Hashtable documents = new Hashtable();
    for ( int i = 0; i < inputData.size(); i++ )
    {
      DocumentLink link = inputData.get( i ).documentLinkValue();
      
      CollectionDocument typeCollection =
          ( CollectionDocument )documents.get( link.getType() );
      if ( typeCollection == null )
      {
        // The first link of a type creates that type's collection, and later links of the same
        // type are added to it.
        typeCollection = new CollectionDocumentImpl( application, "" );
        documents.put( link.getType(), typeCollection );
      }
      typeCollection.addDocumentLink( link );
    }
    
    // Get all projects with given conditions
    Query projectQuery = new Query();
    projectQuery.setDocumentType( "Project" );
    // The query requests template fields through SQL_FieldRequired_<index> special properties,
    // where the index is the field's position in the Project template.
    Document projectTemplate = application.getTemplate( "Project" );
    for ( int i = 0; i < projectTemplate.size(); i++ )
    {
      Value v = projectTemplate.getValue( i );
      // Fields whose value type is 7 are left out of the requested fields.
      if ( v.getType() != 7 )
        projectQuery.setSpecialProperty( "SQL_FieldRequired_" + i, new Value( projectTemplate.getName( i ) ) );
    }
 
    // Filter pattern used for every multi-valued parameter below: an empty selection adds no
    // criterion, a single value adds one equality, and several values add one QueryExpression
    // built with the false flag over one equality per value.
    if ( parameters.collectionValue( "CategoryProject" ).size() != 0 )
    {
      if ( parameters.collectionValue( "CategoryProject" ).size() == 1 )
        projectQuery.add( Query.exp( "Category", "=", parameters.collectionValue( "CategoryProject" ).get( 0 ) ) ); 
      else
      {
        QueryExpression[] expressions = 
            new QueryExpression[parameters.collectionValue( "CategoryProject" ).size()];
        for ( int i = 0; i < parameters.collectionValue( "CategoryProject" ).size(); i++ )
          expressions[i] = Query.exp( "Category", "=", parameters.collectionValue( "CategoryProject" ).get( i ) );          
        projectQuery.add( new QueryExpression( false, expressions ) );
      }
    }
    
    if ( parameters.collectionValue( "Category3" ).size() != 0 )
    {
      if ( parameters.collectionValue( "Category3" ).size() == 1 )
        projectQuery.add( Query.exp( "Category3", "=", parameters.collectionValue( "Category3" ).get( 0 ) ) ); 
      else
      {
        QueryExpression[] expressions = 
            new QueryExpression[parameters.collectionValue( "Category3" ).size()];
        for ( int i = 0; i < parameters.collectionValue( "Category3" ).size(); i++ )
          expressions[i] = Query.exp( "Category3", "=", parameters.collectionValue( "Category3" ).get( i ) );          
        projectQuery.add( new QueryExpression( false, expressions ) );
      }
    }
    
    if ( parameters.collectionValue( "Category4" ).size() != 0 )
    {
      if ( parameters.collectionValue( "Category4" ).size() == 1 )
        projectQuery.add( Query.exp( "Category4", "=", parameters.collectionValue( "Category4" ).get( 0 ) ) ); 
      else
      {
        QueryExpression[] expressions = 
            new QueryExpression[parameters.collectionValue( "Category4" ).size()];
        for ( int i = 0; i < parameters.collectionValue( "Category4" ).size(); i++ )
          expressions[i] = Query.exp( "Category4", "=", parameters.collectionValue( "Category4" ).get( i ) );          
        projectQuery.add( new QueryExpression( false, expressions ) );
      }
    }
    
    // The Activity parameter filters the project field named Active.
    if ( parameters.collectionValue( "Activity" ).size() != 0 )
    {
      if ( parameters.collectionValue( "Activity" ).size() == 1 )
        projectQuery.add( Query.exp( "Active", "=", parameters.collectionValue( "Activity" ).get( 0 ) ) ); 
      else
      {
        QueryExpression[] expressions = 
            new QueryExpression[parameters.collectionValue( "Activity" ).size()];
        for ( int i = 0; i < parameters.collectionValue( "Activity" ).size(); i++ )
          expressions[i] = Query.exp( "Active", "=", parameters.collectionValue( "Activity" ).get( i ) );          
        projectQuery.add( new QueryExpression( false, expressions ) );
      }
    }
     
    // Project restriction: with filter criteria, given input projects are filtered in memory, or
    // all projects are queried if none were given. Without criteria the input projects are used
    // unfiltered. projects stays null only when there are neither criteria nor input projects, and
    // later code treats null as no project restriction.
    CollectionDocument projects = ( CollectionDocument )documents.get( "Project" );
    if ( projectQuery.size() > 0 )
    {
      if ( projects != null )
        projects = projects.filterDocuments( projectQuery );
      else
        projects = application.performQuery( projectQuery );
    }   
    
    if ( projects != null )
    {
      // Get all top projects with given conditions
      Projectile projectile = ( Projectile )application.getData( "Projectile" );
      // Reducing to top projects and then adding their sub projects widens the set, so jobs of any
      // project below a selected or matching top project pass the restriction.
      projects = projectile.getTopProjects( projects );
      
      // Add all sub projects to top projects
      projects = projectile.addSubProjects( projects );  
    }
    
    // Get all jobs with given conditions
    Query jobQuery = new Query();
    // The Job query gets the same field-request special properties as the project query, copied
    // later onto every package query.
    jobQuery.setDocumentType( "Job" );
    Document jobTemplate = application.getTemplate( "Job" );
    for ( int i = 0; i < jobTemplate.size(); i++ )
    {
      Value v = jobTemplate.getValue( i );
      if ( v.getType() != 7 )
        jobQuery.setSpecialProperty( "SQL_FieldRequired_" + i, new Value( jobTemplate.getName( i ) ) );
    }
    
    if ( parameters.collectionValue( "CostCenter" ).size() != 0 )
    {
      // The "->" expression links Job.Employee to the Employee document type, so the following
      // conditions can test the employee's CostCenter field.
      jobQuery.add( Query.exp( "Job.Employee", "->", "Employee" ) );
      if ( parameters.collectionValue( "CostCenter" ).size() == 1 )
        jobQuery.add( Query.exp( "Employee.CostCenter", "=", parameters.collectionValue( "CostCenter" ).get( 0 ) ) ); 
      else
      {
        QueryExpression[] expressions = 
            new QueryExpression[parameters.collectionValue( "CostCenter" ).size()];
        for ( int i = 0; i < parameters.collectionValue( "CostCenter" ).size(); i++ )
          expressions[i] = Query.exp( "Employee.CostCenter", "=", parameters.collectionValue( "CostCenter" ).get( i ) );          
        jobQuery.add( new QueryExpression( false, expressions ) );
      }
    }
    
    if ( parameters.collectionValue( "Priority" ).size() != 0 )
    {
      if ( parameters.collectionValue( "Priority" ).size() == 1 )
        jobQuery.add( Query.exp( "Priority", "=", parameters.collectionValue( "Priority" ).get( 0 ) ) ); 
      else
      {
        QueryExpression[] expressions = 
            new QueryExpression[parameters.collectionValue( "Priority" ).size()];
        for ( int i = 0; i < parameters.collectionValue( "Priority" ).size(); i++ )
          expressions[i] = Query.exp( "Priority", "=", parameters.collectionValue( "Priority" ).get( i ) );          
        jobQuery.add( new QueryExpression( false, expressions ) );
      }
    }
    
    // Get employees of selected units if there are any
    CollectionDocument unitEmployees = new CollectionDocumentImpl( application );
    // Members of each selected unit are merged into the Employee input collection, so selecting a
    // unit filters by its members in the same way as selecting those employees directly.
    if ( documents.get( "Unit" ) != null )
    {
      CollectionDocument allUnits = ( CollectionDocument )documents.get( "Unit" );
      for ( int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++ )
      {
        Document unitDoc = allUnits.getDocument( unitIndex );
        Unit unitUtil = new Unit( unitDoc );
        CollectionDocument unitMembers = unitUtil.getMembers( true, true );
        unitEmployees.add( unitMembers, false, ( byte )1 );
      }
      
      // Without Employee inputs the unit members become the Employee collection; otherwise they
      // are added to the existing one.
      if ( documents.get( "Employee" ) == null )
        documents.put( "Employee", unitEmployees );
      else
      {
        CollectionDocument allEmployees = ( CollectionDocument )documents.get( "Employee" );
        allEmployees.add( unitEmployees, false, ( byte )1 );
        documents.put( "Employee", allEmployees );
      }      
    }
    
    CollectionDocument employees = new CollectionDocumentImpl( application );
    if ( documents.get( "Employee" ) != null )
      employees = ( CollectionDocument )documents.get( "Employee" );
    // An empty employee set adds no employee criterion; employees are matched by comparing the
    // job's Employee field with each link.
    if ( employees.getDocumentCount() > 0 )
    {
      if ( employees.getDocumentCount() == 1 )
        jobQuery.add( Query.exp( "Employee", "=", new Value( employees.getDocumentLink( 0 ) ) ) );
      else
      {
        QueryExpression[] employeesExp= 
          new QueryExpression[employees.getDocumentCount()];
        for ( int i = 0; i < employees.getDocumentCount(); i++ )
          employeesExp[i] = Query.exp( "Employee", "=", new Value( employees.getDocumentLink( i ) ) );
        jobQuery.add( new QueryExpression( false, employeesExp ) );
      }
    } 
    
    CollectionDocument occupations = new CollectionDocumentImpl( application );
    if ( documents.get( "Occupation" ) != null )
      occupations = ( CollectionDocument )documents.get( "Occupation" );
    // Occupations follow the same rule as employees: no criterion when none are given, otherwise
    // equality with each occupation link.
    if ( occupations.getDocumentCount() > 0 )
    {
      if ( occupations.getDocumentCount() == 1 )
        jobQuery.add( Query.exp( "Occupation", "=", new Value( 
            occupations.getDocumentLink( 0 ) ) ) );
      else
      {
        QueryExpression[] occupationsExp = new QueryExpression[
            occupations.getDocumentCount()];
        for ( int i = 0; i < occupations.getDocumentCount(); i++ )
          occupationsExp[i] = Query.exp( "Occupation", "=", new Value( 
              occupations.getDocumentLink( i ) ) );
        jobQuery.add( new QueryExpression( false, occupationsExp ) );
      }
    }
    
    // Milestone inputs are turned into a job restriction: ProjectTiming documents whose JobB is a
    // selected milestone supply, through JobA, the jobs that precede it.
    CollectionDocument milestones = new CollectionDocumentImpl( application );
    if ( documents.get( "Milestone" ) != null )
    {
      milestones = ( CollectionDocument )documents.get( "Milestone" );
      // Add all jobs that precede one of the given milestones
      // to the search criteria
      if ( milestones.getDocumentCount() > 0 )
      {
        // Get all jobs connected to given milestones
        Vector preceedingJobs = new Vector();
        // One ProjectTiming query is run per selected milestone; keys from several milestones are
        // collected without removing duplicates.
        for ( int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++ )
        {
          Document msDoc = milestones.getDocument( msIndex );
          Query timingQuery = new Query();
          timingQuery.setDocumentType( "ProjectTiming" );
          timingQuery.add( Query.exp( "JobB", "=", new Value( 
              new DocumentLink( msDoc ) ) ) );
          CollectionDocument result = application.performQuery( timingQuery );
          for ( int resIndex = 0; resIndex < result.getDocumentCount(); resIndex++ )
          {
            Document timingDoc = result.getDocument( resIndex );
            DocumentLink jobALink = timingDoc.documentLinkValue( "JobA" );
            // Links from ProjectTiming documents are not checked
            // against access control
            jobALink.setAccessControl( false );
            // Only the first key of the JobA link is stored, and it is matched later against the
            // job's Job field.
            preceedingJobs.add( jobALink.getKey( 0 ) );
          }            
        }
        // If none of the given milestones has a ProjectTiming entry, no job can precede them and
        // an empty job list is returned.
        if ( preceedingJobs.size() == 0 )
          return new ArrayList();
        if ( preceedingJobs.size() > 0 )
        {
          // The preceding-job keys are matched against the job's Job field with the same
          // single-or-grouped pattern as the other filters.
          if ( preceedingJobs.size() == 1 )
            jobQuery.add( Query.exp( "Job", "=", new Value( 
              (String)preceedingJobs.get( 0 ) ) ) );
          else
          {
            QueryExpression[] expressions = new QueryExpression[
              preceedingJobs.size()];
            for ( int i = 0; i < preceedingJobs.size(); i++ )
              expressions[i] = Query.exp( "Job", "=", new Value( 
                (String)preceedingJobs.get( i ) ) );
            jobQuery.add( new QueryExpression( false, expressions ) );
          }
        }        
      }      
    }
       
    // When Job documents were given as input, they are filtered in memory with jobQuery and no job
    // query is sent.
    CollectionDocument jobs = ( CollectionDocument )documents.get( "Job" );
    List allJobs = new ArrayList();
    if ( jobs != null )
    {
      jobs = jobs.filterDocuments( jobQuery );
      
      for ( int i = 0; i < jobs.getDocumentCount(); i++ )
      {
        Document job = jobs.getDocument( i );
        // With a project restriction, a job is kept only if its Project link, wrapped as a Value,
        // is contained in the project collection.
        if ( projects == null || projects.getCollection().contains( 
            new Value( job.documentLinkValue( "Project" ) ) ) )
          allJobs.add( job );
      }
    }
    else
    {
      // Without Job inputs, a project restriction is applied by querying jobs in packages of
      // project equalities. If the project set is empty, no package is built, no query runs and
      // the list stays empty.
      if ( projects != null )
      {
        // Create package wise queries
        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();
        // Each project adds one Job.Project equality to the current package. For example, with
        // maxPackageSize 100 and 250 projects, packages of 100, 100 and 50 expressions are built.
        for ( int projectID = 0; projectID < projects.getDocumentCount(); projectID++ )
        {                                 
          DocumentLink project = projects.getDocumentLink( projectID );
          actualQueryPackage.addElement( Query.exp( "Job.Project", "=", 
            new Value( project ) ) );
          
          // A full package is closed into one grouped expression and a new package is started.
          if ( actualQueryPackage.size() == maxPackageSize )
          {
            QueryExpression[] expressions = new QueryExpression[maxPackageSize];
            for ( int i = 0; i < maxPackageSize; i++ )
              expressions[i] = ( QueryExpression )actualQueryPackage.elementAt( i );
            queryPackages.addElement( new QueryExpression( false, expressions ) );
            actualQueryPackage = new Vector();
          }
        }      
        // The remainder package is added as a bare expression when it holds a single project and
        // as a grouped expression otherwise.
        if ( actualQueryPackage.size() != 0 )
        {
          if ( actualQueryPackage.size() == 1 )
            queryPackages.addElement( ( QueryExpression )actualQueryPackage.elementAt( 0 ) );
          else
          {
            QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
            for ( int i = 0; i < actualQueryPackage.size(); i++ )
              expressions[i] = ( QueryExpression )actualQueryPackage.elementAt( i );
            queryPackages.addElement( 
                new QueryExpression( false, expressions ) );
          }
        }
        
        // Perform package wise queries
        for ( int i = 0; i < queryPackages.size(); i++ )
        {
          Query q = new Query();
          q.setDocumentType( "Job" );
          
          // Each package query copies the field-request special properties of jobQuery, so every
          // package returns the same fields.
          Enumeration specialProperties = jobQuery.getSpecialPropertyNames();
          while ( specialProperties.hasMoreElements() )
          {
            String name = ( String )specialProperties.nextElement();
            q.setSpecialProperty( name, jobQuery.getSpecialProperty( name ) );      
          }
                        
          // All criteria of jobQuery are added first and the project package last, so each package
          // query is jobQuery restricted to that package's projects.
          for ( int j = 0; j < jobQuery.size(); j++ )
            q.add( jobQuery.get( j ) );
          q.add( ( QueryExpression )queryPackages.elementAt( i ) );
     
          // The results of all packages are appended one after another into allJobs.
          jobs = application.performQuery( q );
          for ( int j = 0; j < jobs.getDocumentCount(); j++ )
          {
            Document job = jobs.getDocument( j );
            allJobs.add( job );
          }
        }
      }
      else
      {
        // Without any project restriction a single query with jobQuery is sufficient.
        jobs = application.performQuery( jobQuery );
        for ( int i = 0; i < jobs.getDocumentCount(); i++ )
        {
          Document job = jobs.getDocument( i );
          allJobs.add( job );
        }
      }
    }
    
    // Sort the jobs via a CollectionDocument
    CollectionDocument sort = new CollectionDocumentImpl( application, "" );
    // The jobs are sorted by passing them through a temporary CollectionDocument; getJobCategories
    // keeps this order within each category list.
    for ( int i = 0; i < allJobs.size(); i++ )
      sort.addDocument( ( Document )allJobs.get( i ) );
    sort.sort( application.getDescriptiveSorting() );
    allJobs.clear();
    for ( int i = 0; i < sort.getDocumentCount(); i++ )
      allJobs.add( sort.getDocument( i ) );
    
    return allJobs; 
  }
          
  public void registerChart()
  {
    // Registers this class under the two names used to look up and run the chart.
    ChartRegistry.registerChart(
        "MultiMatrixChart", "PerformMultiMatrix", getClass() );
  }

  public byte getType()
  {
    return 2;
  }

  /**
   * Provides one sample report document of this chart's document type.
   */
  public Document[] createReportSamples()
  {
    Document[] samples = new Document[1];
    samples[0] = application.create( chartDocumentType );       
    return samples;
  }

  /**
   * Returns the headers of one axis as a set ordered by AxisCategory's own ordering. Duplicates
   * are removed by the HashSet before sorting. An axis type that none of the branches handles
   * yields only the OTHER category.
   */
  protected SortedSet getAxisCategories( Document parameters, boolean takeX, Map jobCategories )
  {
    Set axisCategories = new HashSet();
    
    // takeX chooses whether the Axis_X or the Axis_Y parameter decides the axis type.
    String axisType = parameters.stringValue( "Axis_X" );
    if ( !takeX )
      axisType = parameters.stringValue( "Axis_Y" );
    
    // Get start and end date
    DateTime begin = null;
    DateTime end = null;
    // Start and End are read again here because the Timeline intervals are built from them.
    if ( parameters.getValue( "Start" ) != null )
      begin = parameters.dateValue( "Start" );
    if ( parameters.getValue( "End" ) != null )
      end = parameters.dateValue( "End" );
        
    // Timeline: one category per period interval between Start and End, sized by Axis_Period, plus
    // OTHER. In evaluate, OTHER on a Timeline axis covers all jobs within the Axis_Start/Axis_End
    // window.
    if ( axisType.equals( "Timeline" ) )
    {
      String period = parameters.stringValue( "Axis_Period" );
      
      Projectile projectile = ( Projectile )application.getData( "Projectile" );
      // The period string is converted into a period constant and a factor before the intervals
      // are created.
      Vector periodIntervals = 
        Projectile.createPeriodIntervals( begin, end, 
          CapacityChart.periodString2Constant( period ), 
          CapacityChart.periodString2Factor( period ) );
      // Each interval becomes a category carrying its TimePeriod, captioned by the period
      // statement for its start and end.
      for ( int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++ )
      {
        TimePeriod tp = ( TimePeriod )periodIntervals.get( periodIndex );
        String periodCaption = CapacityChart.getPeriodStatement( period, tp.getStart(), tp.getEnd() );
        axisCategories.add( new AxisCategory( tp, periodCaption ) );       
      }
      // Add category Other
      axisCategories.add( AxisCategory.OTHER );
    }
    else
    {
      // Add category Other, used for NULL Entries of 
      // JobCategories except when using Timeline categories
      axisCategories.add( AxisCategory.OTHER );
      
      // Starts as an empty collection, so an axis type without a selection parameter behaves like
      // an empty selection.
      Collection selectedAxisCategories = new Collection( application );
      
      // Link-valued axis types: selected documents become categories keyed by the first key of
      // their link and captioned with the link's caption.
      if ( axisType.equals( "Projects" ) || 
          axisType.equals( "Employee" ) || 
          axisType.equals( "Occupation" ) || 
          axisType.equals( "Milestone" ) ||
          axisType.equals( "Unit" ) )
      {
        if ( axisType.equals( "Projects" ) )
          selectedAxisCategories = parameters.collectionValue( "Axis_Projects" );
        else if ( axisType.equals( "Employee" ) )
          selectedAxisCategories = parameters.collectionValue( "Axis_Employees" );
        else if ( axisType.equals( "Occupation" ) )
          selectedAxisCategories = parameters.collectionValue( "Axis_Occupations" );
        else if ( axisType.equals( "Milestone" ) )
          selectedAxisCategories = parameters.collectionValue( "Axis_Milestones" );
        else if ( axisType.equals( "Unit" ) )
          selectedAxisCategories = parameters.collectionValue( "Axis_Units" );
     
        // A non-empty selection limits the axis to the selected values; an empty one takes every
        // category found among the jobs.
        if ( selectedAxisCategories.size() > 0 )
        {
          for ( int i = 0; i < selectedAxisCategories.size(); i++ )
          {
            DocumentLink link = selectedAxisCategories.get( i ).documentLinkValue();
            // Access control is switched off on each selected link before its key and caption are
            // read.
            link.setAccessControl( false );
            String key = link.getKey( 0 );
            String caption = application.getCaption( link, false );
            AxisCategory axisCategory = new AxisCategory( key, caption );
            axisCategories.add( axisCategory );
          }
           
          // Put all jobs that do not belong to one of the axis categories
          // in one category named other
          List otherJobs = new ArrayList();
          // Jobs of categories outside the selection are merged into OTHER without duplicates. For
          // example, with employees A and B selected, the jobs of C and D end up together in
          // OTHER. Whether a job category counts as selected depends on AxisCategory equality with
          // the category built above from the link key and caption.
          if ( jobCategories.containsKey( AxisCategory.OTHER ) )
            otherJobs = ( List )jobCategories.get( AxisCategory.OTHER );
          Iterator iterator = jobCategories.keySet().iterator();
          while ( iterator.hasNext() )
          {
            AxisCategory ac = ( AxisCategory )iterator.next();
            // The lists of unselected categories stay in the map but are never looked up, because
            // those categories are not in the axis set.
            if ( ac != AxisCategory.OTHER && !axisCategories.contains( ac ) )
            {
              List jobs = ( List )jobCategories.get( ac );
              for ( int jobIndex = 0; jobIndex < jobs.size(); jobIndex++ )
              {
                Document jobDoc = ( Document )jobs.get( jobIndex );
                if ( !otherJobs.contains( jobDoc ) )
                  otherJobs.add( jobDoc );
              }
            }
          }
          // OTHER is written back only when it holds jobs; otherwise it may stay absent from the
          // map, and evaluate then gets null and a cell value of 0.
          if ( otherJobs.size() > 0 )
            jobCategories.put( AxisCategory.OTHER, otherJobs );        
        }
        else
        {
          // If no axis categories have been assigned, take all
          // categories found within selected jobs
          Iterator iterator = jobCategories.keySet().iterator();
          // OTHER is already in the set, so only the job-derived categories are added here.
          while ( iterator.hasNext() )
          {
            AxisCategory ac = ( AxisCategory )iterator.next();
            if ( ac != AxisCategory.OTHER ) 
              axisCategories.add( ac );
          }
        }
      }
      else if ( axisType.equals( "Projecttype" ) || 
                axisType.equals( "Productcategory" ) ||
                axisType.equals( "Products" ) ||
                axisType.equals( "CostCenter" ) )
      {
        // String-valued axis types: each selected value is both the key and the caption of its
        // category, and is matched against job categories built the same way in getJobCategories.
        if ( axisType.equals( "Projecttype" ) )      
          selectedAxisCategories = parameters.collectionValue( "Axis_Projecttypes" );
        else if ( axisType.equals( "Productcategory" ) )      
          selectedAxisCategories = parameters.collectionValue( "Axis_Productcategories" );
        else if ( axisType.equals( "Products" ) )      
          selectedAxisCategories = parameters.collectionValue( "Axis_Products" );
        else if ( axisType.equals( "CostCenter" ) )      
          selectedAxisCategories = parameters.collectionValue( "Axis_CostCenters" );
        
        // Same merge-into-OTHER handling as for link-valued axis types.
        if ( selectedAxisCategories.size() > 0 )
        {
          for ( int i = 0; i < selectedAxisCategories.size(); i++ )
          {
            String category = selectedAxisCategories.get( i ).stringValue();
            AxisCategory axisCategory = new AxisCategory( category, category );
            axisCategories.add( axisCategory );
          }
          
          // Put all jobs that do not belong to one of the axis categories
          // in one category named other
          List otherJobs = new ArrayList();
          if ( jobCategories.containsKey( AxisCategory.OTHER ) )
            otherJobs = ( List )jobCategories.get( AxisCategory.OTHER );
          Iterator iterator = jobCategories.keySet().iterator();
          while ( iterator.hasNext() )
          {
            AxisCategory ac = ( AxisCategory )iterator.next();
            if ( ac != AxisCategory.OTHER && !axisCategories.contains( ac ) )
            {
              List jobs = ( List )jobCategories.get( ac );
              for ( int jobIndex = 0; jobIndex < jobs.size(); jobIndex++ )
              {
                Document jobDoc = ( Document )jobs.get( jobIndex );
                if ( !otherJobs.contains( jobDoc ) )
                  otherJobs.add( jobDoc );
              }
            }
          }
          if ( otherJobs.size() > 0 )
            jobCategories.put( AxisCategory.OTHER, otherJobs );        
        }
        else
        {
          // If no axis categories have been assigned, take all
          // categories found within selected jobs
          Iterator iterator = jobCategories.keySet().iterator();
          while ( iterator.hasNext() )
          {
            AxisCategory ac = ( AxisCategory )iterator.next();
            // Every category found among the jobs is added, OTHER included.
            if ( ac != AxisCategory.OTHER )
              axisCategories.add( ac );
            else
              axisCategories.add( ac );
          }
        }       
      }
    }
    
    // Copying into a TreeSet sorts the headers, and evaluate iterates them in this order.
    SortedSet sortedSet = new TreeSet();
    Iterator iteratorX = axisCategories.iterator();
    while ( iteratorX.hasNext() )
    {
      AxisCategory ac = ( AxisCategory )iteratorX.next();
      sortedSet.add( ac );
    }
         
    return sortedSet;
  }
  
  /**
   * Maps each AxisCategory to the jobs belonging to it, each list in the order of allJobs. The
   * rule depends on the axis type; an axis type with no branch here, Timeline included, gives an
   * empty map. A job that fits no category goes to OTHER for Projects, Projecttype,
   * Productcategory, Products, CostCenter and Unit, but is left out entirely for Employee and
   * Occupation.
   */
  protected Map getJobCategories( List allJobs, String axisType )
  {
    Map jobCategories = new HashMap();

    // Caches top-project lookups for this call only, so jobs that share a project resolve its top
    // project once.
    Map topProjectCache = new HashMap();
    
    for ( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ )   
    {
      Document jobDoc = ( Document )allJobs.get( jobIndex );
      // Jobs with a Project link are grouped by their project, or by its top project unless
      // TopProjectsOnly is false; jobs without one go to OTHER.
      if ( axisType.equals( "Projects" ) )
      {
        if ( !( jobDoc.getValue( "Project" ).isNull() ) )
        {
          DocumentLink projectLink = jobDoc.documentLinkValue( "Project" );
          List jobs = new ArrayList();
          Document projectDoc = null;
          // An AccessException is ignored and a DatastoreException is logged; in both cases
          // projectDoc stays null and the job is placed in no Projects category, not even OTHER.
          try
          {
            projectDoc = application.getDocument( projectLink );
          }
          catch ( AccessException ex ){}
          catch ( DatastoreException ex )
          {
            application.log( ex );
          }
          if ( projectDoc != null )
          {
            // TopProjectsOnly defaults to true when the parameter has no value.
            boolean topProjectsOnly = true;
            if ( parameters.hasValue( "TopProjectsOnly" ) )
              topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
            
            Document topProjectDoc = projectDoc;
            if ( topProjectsOnly )
            {
              // If no top project is found, the project itself is used as the category.
              topProjectDoc = getTopProject( projectDoc, topProjectCache );
              if ( topProjectDoc == null )
                topProjectDoc = projectDoc;
            }
            
            // The category key is the Project field of the chosen project document, and its
            // caption is that document's display name.
            String key = topProjectDoc.stringValue( "Project" );
            String caption = topProjectDoc.getDisplayName( false );
            AxisCategory ac = new AxisCategory( key, caption );
            // Get-or-create pattern used throughout this method: an existing list is extended,
            // otherwise a new one is started, and put writes the list back under the same key.
            if ( jobCategories.containsKey( ac ) )
              jobs = ( List )jobCategories.get( ac );
                        
            jobs.add( jobDoc );
            jobCategories.put( ac, jobs );
          }
        }
        else
        {
          AxisCategory ac = AxisCategory.OTHER;
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );
                     
          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }
      }
      else if ( axisType.equals( "Projecttype" ) || 
                axisType.equals( "Productcategory" ) ||
                axisType.equals( "Products" ) )
      {
        // These three axis types read the project fields Category, Category3 and Category4
        // respectively. A job without a project, with an unreadable project or with an empty field
        // goes to OTHER.
        boolean jobWasCategorised = false;
        if ( !( jobDoc.getValue( "Project" ).isNull() ) )
        {
          DocumentLink projectLink = jobDoc.documentLinkValue( "Project" );
          // Access control is switched off on the project link, so the project is read even where
          // the user's access rules would not allow it.
          projectLink.setAccessControl( false );
          Document projectDoc = null;
          try
          {
            projectDoc = application.getDocument( projectLink );
          }
          catch ( AccessException ex ){}
          catch ( DatastoreException ex )
          {
            application.log( ex );
          }
          if ( projectDoc != null )
          {
            if ( axisType.equals( "Projecttype" ) )
            {
              if ( !( projectDoc.getValue( "Category" ).isNull() ) )
              {
                String category = projectDoc.stringValue( "Category" );
                AxisCategory ac = new AxisCategory( category, category );
                List jobs = new ArrayList();
                if ( jobCategories.containsKey( ac ) )
                  jobs = ( List )jobCategories.get( ac );
                
                jobs.add( jobDoc );
                jobCategories.put( ac, jobs );
                jobWasCategorised = true;
              }
            }
            else if ( axisType.equals( "Productcategory" ) )
            {
              if ( !( projectDoc.getValue( "Category3" ).isNull() ) )
              {
                String category = projectDoc.stringValue( "Category3" );
                AxisCategory ac = new AxisCategory( category, category );
                List jobs = new ArrayList();
                if ( jobCategories.containsKey( ac ) )
                  jobs = ( List )jobCategories.get( ac );
                
                jobs.add( jobDoc );
                jobCategories.put( ac, jobs );
                jobWasCategorised = true;
              }
            }
            else if ( axisType.equals( "Products" ) )
            {
              if ( !( projectDoc.getValue( "Category4" ).isNull() ) )
              {
                String category = projectDoc.stringValue( "Category4" );
                AxisCategory ac = new AxisCategory( category, category );
                List jobs = new ArrayList();
                if ( jobCategories.containsKey( ac ) )
                  jobs = ( List )jobCategories.get( ac );
                
                jobs.add( jobDoc );
                jobCategories.put( ac, jobs );
                jobWasCategorised = true;
              }
            }
          }
        }
        // jobWasCategorised is set only after a successful grouping, so every failure path above
        // ends here in OTHER.
        if ( !jobWasCategorised )
        {
          AxisCategory ac = AxisCategory.OTHER;
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );
                     
          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }
      }
      
      else if ( axisType.equals( "Employee" ) )
      {
        // Employee categories use the link's first key and caption without loading the employee.
        // Jobs without an employee get no category, so they are not counted on an Employee axis.
        if ( !( jobDoc.getValue( "Employee" ).isNull() ) )
        {
          DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
          String key = employeeLink.getKey( 0 );
          String caption = application.getCaption( employeeLink, false );
          AxisCategory ac = new AxisCategory( key, caption );
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );
          
          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }             
      }

      
      else if ( axisType.equals( "CostCenter" ) )
      {
        // Groups jobs by their employee's CostCenter field, reading the employee with access
        // control off; a missing employee, a failed read or an empty cost center puts the job in
        // OTHER.
        boolean jobWasCategorised = false;
        
        if ( !( jobDoc.getValue( "Employee" ).isNull() ) )
        {
          DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
          employeeLink.setAccessControl( false );
          Document employeeDoc = null;
          try
          {
            employeeDoc = application.getDocument( employeeLink );
          }
          catch ( AccessException ex ){}
          catch ( DatastoreException ex )
          {
            application.log( ex );
          }
          if ( employeeDoc != null )
          {          
            if ( !( employeeDoc.getValue( "CostCenter" ).isNull() ) )
            {
              String costCenter = employeeDoc.stringValue( "CostCenter" );
              AxisCategory ac = new AxisCategory( costCenter, costCenter );
              List jobs = new ArrayList();
              if ( jobCategories.containsKey( ac ) )
                jobs = ( List )jobCategories.get( ac );
              
              jobs.add( jobDoc );
              jobCategories.put( ac, jobs );
              jobWasCategorised = true;
            }
          }
        }        
        if ( !jobWasCategorised )
        {
          AxisCategory ac = AxisCategory.OTHER;
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );
                     
          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }
      }
      
      else if ( axisType.equals( "Occupation" ) )
      {
         // Occupation categories work like Employee categories: key and caption from the link, and
         // no category for jobs without an occupation.
         if ( !( jobDoc.getValue( "Occupation" ).isNull() ) )
        {
          DocumentLink occupationLink = jobDoc.documentLinkValue( "Occupation" );
          String key = occupationLink.getKey( 0 );
          String caption = application.getCaption( occupationLink, false );
          AxisCategory ac = new AxisCategory( key, caption );
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );
          
          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }
      }
      
      else if ( axisType.equals( "Milestone" ) )
      {
        // Get all milestones that are connected to the actual Job
        Query timingQuery = new Query();
        // One ProjectTiming query is run per job, looking for timings whose JobA is this job, so
        // this axis type costs one query per job.
        timingQuery.setDocumentType( "ProjectTiming" );
        timingQuery.add( Query.exp( "JobA", "=", new Value( 
            new DocumentLink( jobDoc ) ) ) );
        // A job without any timing goes to OTHER. A job whose timings all point to non-milestone
        // documents gets no category.
        CollectionDocument result = application.performQuery( timingQuery );
        
        // Put job into all categories matching to those milestones
        if ( result.getDocumentCount() < 1 )
        {
          AxisCategory ac = AxisCategory.OTHER;
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );

          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }
        // A job that precedes several milestones is added to each of their categories and is
        // therefore counted in each of those cells.
        for ( int resIndex = 0; resIndex < result.getDocumentCount(); resIndex++ )
        {
          Document timingDoc = result.getDocument( resIndex );
          DocumentLink linkB = timingDoc.documentLinkValue( "JobB" );
          
          // Only timings whose JobB link is of type Milestone produce a category.
          if ( linkB.getType().equals( "Milestone" ) )
          {
            String key = linkB.getKey( 0 );
            String caption = application.getCaption( linkB, false );
            AxisCategory ac = new AxisCategory( key, caption );
            List jobs = new ArrayList();
            if ( jobCategories.containsKey( ac ) )
              jobs = ( List )jobCategories.get( ac );

            jobs.add( jobDoc );
            jobCategories.put( ac, jobs );
          }      
        }
      }
      
      else if ( axisType.equals( "Unit" ) )
      {
        // Groups jobs by their employee's first unit together with the employee. Jobs without an
        // employee, with an unreadable employee or with an employee who has no units go to OTHER.
        boolean jobWasCategorised = false;
        
        if ( !( jobDoc.getValue( "Employee" ).isNull() ) )
        {
          DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
          employeeLink.setAccessControl( false );
          Document employeeDoc = null;
          try
          {
            employeeDoc = application.getDocument( employeeLink );
          }
          catch ( AccessException ex ){}
          catch ( DatastoreException ex )
          {
            application.log( ex );
          }
          if ( employeeDoc != null )
          {
            // Get main unit
            Collection employeeUnits = employeeDoc.collectionValue( "Unit" );
            if ( employeeUnits.size() > 0 )
            { 
              DocumentLink firstUnitLink = employeeUnits.get( 0 ).documentLinkValue();
              
              // Save identNumber of main Unit and actual employee as one category,
              // so that each employee that shares the main unit is separated
              String unit = firstUnitLink.getKey( 0 );
              // For example, first unit key U1 and employee display name Employee A give the
              // category key and caption "U1 - Employee A".
              String employeeCaption = employeeDoc.getDisplayName( false );
              unit += " - " + employeeCaption;
              
              AxisCategory ac = new AxisCategory( unit, unit );
              List jobs = new ArrayList();
              if ( jobCategories.containsKey( ac ) )
                jobs = ( List )jobCategories.get( ac );
              
              jobs.add( jobDoc );
              jobCategories.put( ac, jobs );
              jobWasCategorised = true;
            }
          }
        }
        if ( !jobWasCategorised )
        {
          AxisCategory ac = AxisCategory.OTHER;
          List jobs = new ArrayList();
          if ( jobCategories.containsKey( ac ) )
            jobs = ( List )jobCategories.get( ac );
                     
          jobs.add( jobDoc );
          jobCategories.put( ac, jobs );
        }
      }
    }    
    return jobCategories;
  }
  
  /**
   * Returns the sum of one result type over the jobs present in both lists, within the window from
   * cellStart to cellEnd. Returns 0 when either list is null, or when a window bound is null and
   * takeParamenterInterval is false.
   */
  protected double getMatrixCellValue( List xJobs, List yJobs, String resultType, DateTime cellStart, DateTime cellEnd, boolean takeParamenterInterval )
  {
    double cellValue = 0.0;
    if ( xJobs != null && yJobs != null )
    {
      // A null bound is still passed on to the job calculations when takeParamenterInterval is
      // true.
      if ( ( cellStart != null && cellEnd != null ) || takeParamenterInterval )       
      {
        // The same recalculation cache is passed to both pricing calls below.
        ComputationCache recalculateCache = projectile.getRecalculateCache();

        // Intersection of the two lists, using the documents' equals; with one list being all
        // jobs, this is simply the other list.
        java.util.Collection intersection = 
            CollectionUtils.intersection( xJobs, yJobs );
        
        // For Completion, the total estimated time of the intersected jobs is the denominator of
        // each job's weighting.
        double overallEstimatedTime = 0.0;
        if ( resultType.equals( "Completion" ) )
        {
          Iterator iterator = intersection.iterator();
          while ( iterator.hasNext() )
          {
            Document jobDoc = ( Document )iterator.next();
            overallEstimatedTime += jobDoc.doubleValue( "EstimatedTime" );
          }
        }
        
        Iterator iterator = intersection.iterator();
        while ( iterator.hasNext() )
        {
          Document jobDoc = ( Document )iterator.next();
          
          Job jobUtil = new Job( jobDoc );
          
          // Planned values use the job's estimated working time inside the window; a
          // DatastoreException is handed to the application and leaves that job at 0 hours.
          if ( resultType.equals( "Planned Time" ) || resultType.equals(
              "Planned Cost" ) )
          {  
            double hours = 0.0;
            
            try
            {
              hours = jobUtil.getEstimatedWorkingTime( cellStart, cellEnd );
            }
            catch ( DatastoreException ex )
            {
              application.handleException( ex );
            }
            
            // Cost is hours times the job's internal hourly price, for example 12.5 h × 80 = 1000.
            // If the price lookup fails, the price stays 0 and the job adds no cost even though
            // its hours were found.
            if ( resultType.equals( "Planned Cost" ) )
            {
              double hourlyPriceInternal = 0.0;
              try
              {
                hourlyPriceInternal = jobUtil.getPricingInformationInternal( 
                    recalculateCache ).getHourlyPriceInternalPartial( 
                        new DateTime(), recalculateCache ).doubleValue();
              }
              catch ( DatastoreException ex )
              {
                application.handleException( ex );
              }          
              cellValue += ( hours * hourlyPriceInternal );
            }
            else
              cellValue += hours;
          }
          else if ( resultType.equals( "Actual Time" ) ||
                    resultType.equals( "Actual Cost" ) )
          {  
            double hours = 0.0;
                        
            // Actual values use the working time recorded within the window; the boolean arguments
            // are passed as fixed values.
            hours = jobUtil.getWorkingTime( cellStart, true, cellEnd, true, null, false );
            
            if ( resultType.equals( "Actual Cost" ) )
            {
              double hourlyPriceInternal = 0.0;
              try
              {
                hourlyPriceInternal = jobUtil.getPricingInformationInternal( 
                    recalculateCache ).getHourlyPriceInternalPartial( 
                        new DateTime(), recalculateCache ).doubleValue();
              }
              catch ( DatastoreException ex )
              {
                application.handleException( ex );
              }          
              cellValue += ( hours * hourlyPriceInternal );
            }
            else
              cellValue += hours;
          }
          else if ( resultType.equals( "Completion" ) )
          {
            // Completion is a weighted average of job states. For example, jobs with estimates 30
            // and 10 (total 40) and states 0.5 and 1.0 give 0.5 × 0.75 + 1.0 × 0.25 = 0.625.
            double state = 0.0;
            
            // Get all time trackings for the actual job
            Query ttQuery = new Query();
            // The TimeTracking entries of the job within the window are queried with access
            // control off, so entries the user may not read still count toward the state.
            ttQuery.setAccessControl( false );
            ttQuery.setDocumentType( "TimeTracking" );
            ttQuery.add( "Job", "=", jobDoc.getValue( "Job" ) );
            ttQuery.add( "Date", ">=", new Value( cellStart ) );
            ttQuery.add( "Date", "<=", new Value( cellEnd ) );
            
            CollectionDocument tts = application.performQuery( ttQuery );
            
            // The job's state is derived from the selected time trackings only, not from all of
            // the job's entries.
            state = jobUtil.getActualTime( tts ).getState().doubleValue();

            double jobEstimatedTime = jobDoc.doubleValue( "EstimatedTime" );
            double weighting = 0.0;
            // Jobs with no positive estimate keep a weighting of 0 and add nothing. Any job with a
            // positive estimate makes the total positive, so the division cannot be by zero.
            if ( jobEstimatedTime > 0.0 )
            {
              // Weight completion of the job regarding
              // its estimated time to the other jobs
              weighting = jobEstimatedTime / overallEstimatedTime;
            }
            state = state * weighting;
            
            cellValue += state;
          }
        }
      }
    }
    
    return cellValue;
  }
  
  /**
   * Returns the top project of a project document through a cache keyed by a DocumentLink built
   * from that document. The cache lives only for one getJobCategories call.
   */
  protected Document getTopProject( Document projectDoc, Map cache )
  {
    Document topProjectDoc = null;
    DocumentLink link = new DocumentLink( projectDoc );
    // containsKey is checked instead of testing for null, so a project without a top project is
    // also cached and is not resolved again.
    if ( cache.containsKey( link ) )
      topProjectDoc = ( Document )cache.get( link );
    else
    {
      Project projectUtil = new Project( projectDoc );
      
      // Get top project
      topProjectDoc = projectUtil.getTopProject();
      // The result is stored even when it is null, which makes the caller fall back to the project
      // itself.
      cache.put( link, topProjectDoc );
    }
    return topProjectDoc;
  }
}
