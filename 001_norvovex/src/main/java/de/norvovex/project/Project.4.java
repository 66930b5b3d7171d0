package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class Project extends BusinessObjectImpl{

	protected Document document;
	
	
	/**
	 * Cost the customer the work on this project cost. This is
	 * all job work and all job-resource work
	 */
	public de.norvovex.projectile.Cost getTotalJobCost( boolean deep, DateTime begin, DateTime end, RecalculateCache recalculateCache, Hashtable jobTimes )
	throws DatastoreException
	{
		// The job collection is loaded once and handed to getActualJobCost, so it is not fetched a
		// second time.
		CollectionDocument allJobs = getJobs( false );
		
		double estimatedInternal = getJobCost( true, begin, end, recalculateCache );
		double estimatedExternal = getJobCost( false, begin, end, recalculateCache );
		double [] actual = getActualJobCost( true, begin, end, recalculateCache, jobTimes, allJobs );
		double actualInternal = actual[0];
		double actualExternal = actual[1];
		
		if ( deep ){

			CollectionDocument subProjects = getSubprojects( false );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ){
				Document sub = subProjects.getDocument( i );
				Project subUtil = new Project( sub );
				// Subprojects are summed with deep = true, so the whole subproject tree is
				// included. They share the same recalculateCache and jobTimes table as this
				// project.
				de.norvovex.projectile.Cost subCost = subUtil.getTotalJobCost( true, begin, end, recalculateCache, jobTimes );
				estimatedInternal += subCost.getInternalEstimated().doubleValue();
				estimatedExternal += subCost.getExternalEstimatedNetto().doubleValue();
				actualInternal += subCost.getInternalActual().doubleValue();
				actualExternal += subCost.getExternalActualNetto().doubleValue();
			}
			
		}
		
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		
		return new de.norvovex.projectile.Cost(
				new Value( estimatedInternal ),
				new Value( actualInternal ),
				null,
				null,
				new Value( estimatedExternal ),
				new Value( actualExternal ),
				projectile
			);
	}
	
	
	
	/**
	 * Gets the overall cost for work on this project between begin and end.
	 */
	public double[] getActualJobCost( boolean partial, DateTime begin, DateTime end, RecalculateCache recalculateCache, Hashtable jobTimes, CollectionDocument allJobs )
	throws DatastoreException	
	{
		Projectile projectile = (Projectile) document.getApplication().getData( "Projectile" );
		
		// Callers that already hold the job collection pass it in to avoid loading it again. With
		// null, it is fetched here.
		if ( allJobs == null ){
			allJobs = getJobs( false );
		}
		
		ConsultingModule consultingModule = (ConsultingModule) application.getModule( "Consulting" );
		boolean takeAssessableTime = false;
		if ( consultingModule != null ){
			takeAssessableTime = true;
		}
		
		// Index 0 holds the internal cost and index 1 the external cost. Both start at zero, so a
		// project without jobs returns {0, 0}.
		double[] cost = new double[2];
		cost[0] = 0.0;
		cost[1] = 0.0;
		
		boolean hasSpecialTimeMode = false;
		Collection presences = application.getCollectionManager().getCollection( "Presences" );
		if ( presences.contains( new Value( "SpecialTime" ) ) ){
			hasSpecialTimeMode = true;
		}
		if ( presences.contains( new Value( "OverTime" ) ) ){
			hasSpecialTimeMode = true;
		}
		
		String timeField = "ActualTime";
		// When the Consulting module is present, assessable time is priced instead of actual time.
		// This applies both to stored totals and to single time trackings.
		if ( takeAssessableTime ){
			timeField = "AssessableTime";
		}
		
		// Special-time mode is on when the Presences collection holds "SpecialTime" or "OverTime".
		// Each job is then loaded by link, and its external cost is its external hourly price
		// times its working time for the range. Jobs that cannot be read or are not found are
		// logged and left out of both sums.
		if ( hasSpecialTimeMode ){
			
			for ( int i = 0; i < allJobs.getDocumentCount(); i++ ){
				DocumentLink jobLink = allJobs.getDocumentLink( i );
				Document job = null;
				try {
					job = application.getDocument( jobLink );
					
				} catch ( AccessException ex ) {
					application.log( ex );
					continue;
					
				} catch ( DataNotFoundException ex ) {
					application.log( ex );
					continue;
					
				}
				Job jobUtil = new Job( job );
				double time = jobUtil.getWorkingTime( begin, true, end, true, jobTimes, takeAssessableTime );
				cost[0] += jobUtil.getWorkCostDouble( true, partial, begin, end, recalculateCache, jobTimes, takeAssessableTime );
				cost[1] += (jobUtil.getHourlyPriceExternal( recalculateCache ) * time);
			}
		}
		else {

			// Stored job totals hold a job's whole time, so they are used only when no date range
			// is given and the Job template has the field. For example, a stored 10 h at an
			// external price of 90 adds 900 to the external sum.
			boolean useActualTime = begin == null && end == null &&
				application.getTemplate("Job").hasValue( timeField );
	
			// Jobs whose external cost must be summed up from their time trackings,
			// mapped to their external hourly price
			Hashtable jobPricesExternal = new Hashtable();
			
			
			for ( int i = 0; i < allJobs.getDocumentCount(); i++ ){
				Document job = allJobs.getDocument( i );
				Job jobUtil = new Job( job );
				double external = jobUtil.getHourlyPriceExternal( recalculateCache, true );
				
				if ( useActualTime && ! job.getValue( timeField).isNull() ){
					double jobTime = job.doubleValue( timeField );
					cost[1] += jobTime * external;
				}
				else {
					// Not set: Get from times...
					Double jobTime = projectile.getJobTime( jobTimes, new DocumentLink( job ), begin, end );
					
					// Wurde keine Zeit im Speicher gefunden?
					if ( jobTime == null ){
						// Jobs with neither a stored time nor a time in jobTimes are keyed by
						// their "Job" string. A single tracking query below then prices them all,
						// instead of one query per job.
						jobPricesExternal.put( job.stringValue("Job"), new Double( external ) );
					}
					else {
						cost[1] += jobTime.doubleValue() * external;
					}
				}
				
				// partial selects the partial work cost over the total work cost for the internal
				// sum. The external sum does not depend on it.
				if ( partial ){
					cost[0] += jobUtil.getPricingInformationInternal(recalculateCache).getWorkCostPartial( begin, end, null, recalculateCache );
				}
				else {
					cost[0] += jobUtil.getPricingInformationInternal(recalculateCache).getWorkCostTotal( begin, end, null, recalculateCache );
				}
				
				// Resource work is always priced into the external sum, whether or not the job's
				// own time came from stored totals.
				double resourceTime = Job.getTrackedResourceTime( job, begin, end );
				double resourcePrice = Job.getResourcePrice( job, recalculateCache );
				cost[1] += resourceTime * resourcePrice;
			}
			
			// Wenn nun Jobs ohne Zeit vorhanden sind ...
			if ( jobPricesExternal.size() != 0 ){
				
				// Suche alle TimeTrackings mit passendem Datum im Projekt ...
				Query q = new Query();
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				q.setDocumentType("TimeTracking");
				q.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
				q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
				if (useActualTime){
					q.add(Query.exp("Job.ActualTime", "=", new Value((byte)2)));
				}
				if (begin != null){
					q.add(Query.exp("TimeTracking.Date", ">=", new Value(begin)));
				}
				if (end != null){
					q.add(Query.exp("TimeTracking.Date", "<=", new Value(end)));
				}
				
				CollectionDocument timeTrackings = application.performQuery(q);
				
				// Fülle die Kosten der Zeitbuchungen ein
				for (int i = 0; i < timeTrackings.getDocumentCount(); i++){
					Document tt = timeTrackings.getDocument(i);
					String job = tt.stringValue("Job");
					Double prices = (Double) jobPricesExternal.get(job);
					if (prices != null){
						double time = 0;
						if (!takeAssessableTime){
							time = tt.doubleValue("Time");
							
						}
						else {
							time = (new TimeTracking(tt)).getAssessableTime();
						}
						cost[1] += prices.doubleValue()*time;
						// The tracked time is recorded in jobTimes, so later calls that share the
						// table find it with getJobTime and need no new query. applyJobTimes runs
						// only after every tracking has been added.
						projectile.addJobTime( jobTimes, tt.stringValue("Job"), begin, end, time );
					}
				}
				
				projectile.applyJobTimes( jobTimes, begin, end );
			}
		}
		
		return cost;
	}
	
	
	
	
	/**
	 * Gibt die bis heute angefallenen periodischen Kosten des Projekts wieder.
	 * @return Die Summe der angefallenen Perioden-Beträge
	 */
	protected double getActualPeriodCost(){
		
		double cost = 0;
		Application application = document.getApplication();
		
		Query q = new Query();
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		q.setDocumentType("PeriodCosts");
		q.addQueryExpression(
			new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( this.document ) ) )
		);
		CollectionDocument allPeriodic = application.performQuery(q);
		
		// Durchlaufe alle periodischen Kosten
		for (int i = 0; i < allPeriodic.getDocumentCount(); i++){
			Document periodicCost = allPeriodic.getDocument(i);
			
			int periods = 0;
			
			DateTime now = new DateTime();
			DateTime begin = periodicCost.dateTimeValue("DateBegin");
			DateTime end = periodicCost.dateTimeValue("DateEnd");
			DateTime actual = new DateTime(begin);
			
			// Wieviele Perioden sind abgelaufen?
			int periodType = -1;
			int periodMultiplier = 1;
			String periodTypeString = periodicCost.stringValue("Period");
			if ( periodTypeString.equals("Daily") ){
				periodType = Calendar.DAY_OF_YEAR;
			}
			if ( periodTypeString.equals("Weekly") ){
				periodType = Calendar.WEEK_OF_YEAR;
			}
			if ( periodTypeString.equals("Monthly") ){
				periodType = Calendar.MONTH;
			}
			// A quarter is counted as three months.
			if ( periodTypeString.equals("Quartal") ){
				periodType = Calendar.MONTH;
				periodMultiplier = 3;
			}
			if ( periodTypeString.equals("Yearly") ){
				periodType = Calendar.YEAR;
			}
			
			// The period holding DateBegin counts at once, and counting goes on while actual is
			// not later than both now and DateEnd. For example, a monthly cost from Jan 1 checked
			// on Mar 15 counts Jan 1, Feb 1 and Mar 1: three periods, so 3 × AmountTotal. A
			// DateBegin in the future counts no period.
			while(
			    (actual.compare(now) != 1) &&
			    (actual.compare(end) != 1)
		    ){
			    // Erhöhe um die aktuelle Periodendauer ...
			    actual.add(periodMultiplier, periodType);
			    
			    // Nächste Periode
			    periods++;
		    }
		    cost+=periodicCost.doubleValue("AmountTotal")*periods;
		}
		return cost;
	}
	
	
	public double[] getActualReceiptCost(){
		
		return getActualReceiptCost( null, null );
	}
	
	
	
	/**
	 * Kosten für abgerechnete geschäftsessen, messe, seminare ...
	 */
	protected double[] getActualReceiptCost( DateTime begin, DateTime end ){
		
		double [] cost = new double[2];
		cost[0] = 0.0;
		cost[1] = 0.0;
		
		document.getApplication();
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		if ( begin != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 5,
				new Value( begin ) ) );
		}
		if ( end != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 3,
				new Value( end ) ) );
		}
		
		Vector queryProjectExpressions = new Vector();
		// get all actual assessable instances of document type 'Receipt' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "Receipt", queryProjectExpressions, queryExpressions );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			cost[0]+=receipt.doubleValue("Amount");
			cost[1]+=receipt.doubleValue("AmountTotal");
		}
		return cost;
	}
	
	
	/**
	 * Unlike the ranged overload, this adds no date bounds. internal chooses "Amount" over
	 * "AmountTotal".
	 */
	public double getActualReceiptCost( boolean internal ){
		
		double cost = 0;
		document.getApplication();
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		
		Vector queryProjectExpressions = new Vector();
		// get all actual assessable instances of document type 'Receipt' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "Receipt", queryProjectExpressions, queryExpressions );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			if ( internal ){
				cost += receipt.doubleValue("Amount");
			}
			else {
				cost += receipt.doubleValue("AmountTotal");
			}
		}
		
		return cost;
	}
	
	
	public double[] getActualDirectCost(){
		
		return getActualDirectCost( null, null );
	}
	
	
	
	/**
	 * Kosten für abgerechnete Direktkosten ...
	 */
	protected double[] getActualDirectCost( DateTime begin, DateTime end ){
		
		double [] cost = new double[2];
		cost[0] = 0.0;
		cost[1] = 0.0;
		
		document.getApplication();
		
		Vector queryExpressions = new Vector();
		if ( begin != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 5,
				new Value( begin ) ) );
		}
		if ( end != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 3,
				new Value( end ) ) );
		}
		
		// get all actual assessable instances of document type 'DirectCost' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "DirectCost", null, queryExpressions );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			cost[0] +=receipt.doubleValue("Amount");
			cost[1] +=receipt.doubleValue("AmountTotal");
		}
		return cost;
	}
	
	
	public double getActualDirectCost( boolean internal ){
		
		double cost = 0;
		document.getApplication();
		
		// get all actual assessable instances of document type 'DirectCost' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "DirectCost" );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			if ( internal ){
				cost+=receipt.doubleValue("Amount");
			}
			else {
				cost+=receipt.doubleValue("AmountTotal");
			}
		}
		return cost;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Fahrten ...
	 */
	protected double[] getActualDriveCost( DateTime begin, DateTime end ){
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		if ( begin != null ){
			queryExpressions.addElement( new QueryExpression("DriveBegin", (byte) 5,
				new Value( begin ) ) );
		}
		if ( end != null ){
			queryExpressions.addElement( new QueryExpression("DriveBegin", (byte) 3,
				new Value( end ) ) );
		}
		
		Vector queryProjectExpressions = new Vector();
		// Alle abgerechneten Fahrten zum Projekt laden ...
		CollectionDocument allDocuments = getActualOfType( false, true, "Drive", queryProjectExpressions, queryExpressions );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Drive documentUtil = new Drive( document );
			
			sum[0] += documentUtil.driveCost( documentUtil.getAlternative() )[0];
			sum[1] += documentUtil.driveCost( documentUtil.getAlternative() )[1];
		}
		return sum;
	}
	
	/**
	 * This has no date bounds. internal chooses index 0 of driveCost, otherwise index 1.
	 */
	public double getActualDriveCost( boolean internal ){
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		
		Vector queryProjectExpressions = new Vector();
		// Alle abgerechneten Fahrten zum Projekt laden ...
		CollectionDocument allDocuments = getActualOfType( false, true, "Drive", queryProjectExpressions, queryExpressions );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Drive documentUtil = new Drive( document );
			
			if ( internal ){
				sum += documentUtil.driveCost( documentUtil.getAlternative() )[0];
			}
			else {
				sum += documentUtil.driveCost( documentUtil.getAlternative() )[1];
			}
		}
		return sum;
	}
	
	
	public double[] getActualTravelCost(){
		
		return getActualTravelCost( null, null );
	}
	
	
	
	/**
	 * Kosten für abgerechnete Reisen ...
	 */
	protected double[] getActualTravelCost( DateTime begin, DateTime end ){
		
		CollectionDocument allDocuments = getActualTravels( false, false, begin, end );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Travel documentUtil = new Travel( document );
			
			sum[0] += documentUtil.travelCost()[0];
			sum[1] += documentUtil.travelCost()[1];
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Reisen ...
	 */
	public double getActualTravelCost( boolean internal ){
		
		CollectionDocument allDocuments = getActualTravels( false, false );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Travel documentUtil = new Travel( document );
			
			if ( internal ){
				sum += documentUtil.travelCost()[0];
			}
			else {
				sum += documentUtil.travelCost()[1];
			}
		}
		return sum;
	}
	
	
	
	public double[] getActualItemCost(){
		
		return getActualItemCost( null, null );
	}
	
	
	/**
	 * Kosten für abgerechnete Artikel ...
	 */
	protected double[] getActualItemCost( DateTime begin, DateTime end ){
		
		Application application = this.document.getApplication();
		
		CollectionDocument allDocuments = getActualItemSheets( false, false, begin, end );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			ItemSheet itemUtil = new ItemSheet( document );
			// A job whose price cannot be read is logged and skipped. If getPriceExternal fails
			// after getPriceInternal succeeded, the internal part stays in the sum.
			try {
				sum[0] += itemUtil.getPriceInternal();
				sum[1] += itemUtil.getPriceExternal();
				
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Artikel ...
	 */
	public double getActualItemCost( boolean internal ){
		
		Application application = this.document.getApplication();
		
		CollectionDocument allDocuments = getActualItemSheets( false, false );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			ItemSheet itemUtil = new ItemSheet( document );
			try {
				if ( internal ){
					sum += itemUtil.getPriceInternal();
				}
				else {
					sum += itemUtil.getPriceExternal();
				}
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Fremdrechnungen ...
	 */
	public double[] getActualForeignInvoiceCost(){

		return getActualForeignInvoiceCost( null, null );
	}
	
	
	
	
	/**
	 * Kosten für abgerechnete Fremdrechnungen ...
	 */
	protected double[] getActualForeignInvoiceCost( DateTime begin, DateTime end ){
		
		CollectionDocument allDocuments = getActualForeignInvoiceLines( false, false, begin, end );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			sum[0] += document.doubleValue("AmountInternal");
			sum[1] += document.doubleValue("AmountExternal");
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Fremdrechnungen ...
	 */
	public double getActualForeignInvoiceCost( boolean internal ){
		
		CollectionDocument allDocuments = getActualForeignInvoiceLines( false, false );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			if ( internal ){
				sum += document.doubleValue("AmountInternal");
			}
			else {
				sum += document.doubleValue("AmountExternal");
			}
		}
		return sum;
	}

	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getReceiptsForInvoice(boolean deep){
		// Each ...ForInvoice getter differs only in the document type name passed to
		// getPositionsForInvoice.
		return getPositionsForInvoice(deep,true,"Receipt");
	}
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getDrivesForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"Drive");
	}
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getItemSheetsForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"ItemSheet");
	}
	
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getForeignInvoiceLinesForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"ForeignInvoiceLine");
	}
	
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getTravelsForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"Travel");
	}
	
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getJobsForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"Job");
	}
}
