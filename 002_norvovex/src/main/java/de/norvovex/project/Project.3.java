package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.util.DateTime;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.projectile.Projectile;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reflects a project
 */
public class Project extends BusinessObjectImpl {

	// ===================================================================================================
	/* data members */

	protected Document document;



	// ===================================================================================================
	/* methods */


	/**
	 * 
	 * @param internal
	 *            Interne oder externe Preise?
	 */
	public double getActualItemCost(boolean internal) {
		// Item sheets are read flat and without access control. A sheet whose price lookup throws
		// is logged and adds nothing to the sum.
		Application application = document.getApplication();

		// Get all item sheets of this project
		CollectionDocument itemsheets = getActualItemSheets(false, false);

		double sum = 0.0;

		// Sum up the prices of all item sheets
		for (int i = 0; i < itemsheets.getDocumentCount(); i++) {
			Document doc = itemsheets.getDocument(i);
			ItemSheet itemUtil = new ItemSheet(doc);
			try {
				if (internal)
					sum += itemUtil.getPriceInternal();
				else
					sum += itemUtil.getPriceExternal();
			} catch (DatastoreException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}
		}
		return sum;
	}



    /**
     * Returns the internal (index 0) and external (index 1) foreign invoice cost of this project.
     */
    public double[] getActualForeignInvoiceCost () {
        // This project only, with no subprojects, no access control and no date limit.
        return getActualForeignInvoiceCost(null, null, false);
    }


    /**
     * Index 0 holds the internal sum, index 1 the external. Only lines of BILLED foreign invoices
     * count, read without access control.
     */
    public double[] getActualForeignInvoiceCost(DateTime begin, DateTime end, boolean deep) {
        // Get all foreignInvoiceLines of this project
        CollectionDocument foreignInvoiceLines = getActualForeignInvoiceLines(deep, false, begin, end);

        double[] sum = new double[2];
        sum[0] = 0.0;
        sum[1] = 0.0;

        // Sum up the amounts of all foreignInvoiceLines
        for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++) {
            Document doc = foreignInvoiceLines.getDocument(i);
            sum[0] += doc.doubleValue("AmountInternal");
            sum[1] += doc.doubleValue("AmountExternal");
        }
        return sum;
    }

    /**
     * Flat and without access control. Only lines of BILLED foreign invoices count, with no date
     * limit.
     */
    public double getActualForeignInvoiceCost(boolean internal) {
		// Get all foreignInvoiceLines of this project
		CollectionDocument foreignInvoiceLines = getActualForeignInvoiceLines(false, false);

		double sum = 0.0;

		// Sum up the amounts of all foreignInvoiceLines
		for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++) {
			Document doc = foreignInvoiceLines.getDocument(i);
			if (internal)
				sum += doc.doubleValue("AmountInternal");
			else
				sum += doc.doubleValue("AmountExternal");
		}
		return sum;
	}


	/**
	 * Every invoice getter passes checkTravels true, so receipts and drives tied to a travel are
	 * left out.
	 */
	public CollectionDocument getReceiptsForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true, "Receipt" ); }
	
	
	public CollectionDocument getDrivesForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true, "Drive" ); }


	public CollectionDocument getItemSheetsForInvoice( boolean deep )
	{ 
        return getPositionsForInvoice( deep, true, "ItemSheet" );
    }


	public CollectionDocument getForeignInvoiceLinesForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true, "ForeignInvoiceLine" ); }


	public CollectionDocument getTravelsForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true , "Travel" ); }
	
	
	public CollectionDocument getJobsForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true , "Job" ); }


	/**
	 * Gets the positions of the specified type which are unbilled.
	 * 
	 * @param	deep							Also gather positions from subprojects?
	 * @param	checkTravels                   Cashup only when no travel selected to prevent double invoicing (only relevant for receipts and drives)
	 * @param	type							Specifies the position type to address (corresponds to querried documenttype).
	 *
     * Call hierarchy looks like this:
     *  getPositionsForInvoice(boolean, boolean, String)
     *      returns getActualOfType(boolean, boolean, String)
     *          returns getActualOfType(boolean, boolean, String, List, List)
	 *
     * @return	The subordinate documents (what type ever is previously defined
     *           with the parameter type)
     */
	public CollectionDocument getPositionsForInvoice( boolean deep,
                                                      boolean checkTravels,
                                                      String type ) {
		// Get all positions of specified type
		CollectionDocument positions = getActualOfType( deep, true, type );
		// Removals below are located in collNew with find rather than by the loop index, so an
		// earlier removal never shifts which entry of collOld is checked next.
		ValueList collOld = positions.collectionValue( "Entries" );
		ValueList collNew = new ValueListImpl(positions.collectionValue( "Entries" ));
		
		// Do full load of all positions
		for( int i = 0; i < collOld.size(); i++ ) {
			Value positionKey = new Value( collOld.get( i ).documentLinkValue() );
			DocumentLink link = positionKey.documentLinkValue();
			Document positionDoc = null;
			try {
				// A position that fails to load is logged and left in the result, so it still
				// counts as open for invoicing.
				positionDoc = application.getDocument( link );
			} catch( DatastoreException de ) {
				application.log( de );
			} catch( AccessException ae ) {
				application.log( ae );
			}
			if( positionDoc != null ) {
				boolean cashUp = false;
				boolean hasTravel = false;
				// Determine cash-up and travel state depending on the position type
				if( type.equals( "Receipt" ) ) {
					Receipt receiptUtil = new Receipt( positionDoc );
					cashUp = receiptUtil.isCashUp();
					hasTravel = checkTravels && receiptUtil.getTravel() != null;
				} else if( type.equals( "Drive" ) ) {
					Drive driveUtil = new Drive( positionDoc );
					cashUp = driveUtil.isCashUp();
					hasTravel = checkTravels && driveUtil.getTravel() != null;
				} else if( type.equals( "Travel" ) ) {
					Travel travelUtil = new Travel( positionDoc );
					cashUp = travelUtil.isCashUp();
					hasTravel = false;
				} else if( type.equals( "ItemSheet" ) ) {
					ItemSheet itemSheetUtil = new ItemSheet( positionDoc );
					cashUp = itemSheetUtil.isCashUp();
					hasTravel = false;
				} else if( type.equals( "ForeignInvoiceLine" ) ) {
					ForeignInvoiceLine foreignInvoiceLineUtil = new ForeignInvoiceLine( positionDoc );
					cashUp = foreignInvoiceLineUtil.isCashUp();
					hasTravel = false;
				} else if( type.equals( "Job" ) ) {
					cashUp = false;
					hasTravel = false;
				}
				
				// A cashed-up position is dropped. With checkTravels, receipts and drives linked
				// to a travel are dropped too, as the travel bills them. Jobs and any type not
				// listed keep both flags false and are never dropped.
				if( hasTravel || cashUp ) {
					// ... then remove position
					int found = collNew.find( positionKey );
					// find yields -1 when the key is not in collNew; nothing is removed then.
					if( found > -1 )
						collNew.remove( found );
				}
			}
		}
		
		// Return
		positions.setValue( "Entries", collNew );
		// The collection returned by getActualOfType is changed in place: its Entries value has
		// been replaced by the filtered list.
		return positions;
	}
	
	
	/**
	 * Gets all receipts related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualReceipts( boolean deep )
	{ return getActualOfType( deep, true, "Receipt" ); }


	/**
	 * Gets all drives related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualDrives( boolean deep )
	{ return getActualOfType( deep, true, "Drive" ); }


	/**
	 * Gets all travels related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualTravels( boolean deep )
	{ return getActualOfType( deep, true, "Travel" ); }


	/**
	 * Gets all budgets related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualBudgets( boolean deep )
	{ return getActualOfType( deep, true, "Budget" ) ;}
    
    
    /**
     * Gets all resourceusages related to this project (and, if deep, its subprojects).
     */
    public CollectionDocument getActualResourceUsages( boolean deep )
    { return getActualOfType( deep, true, "ResourceUsage" ) ;}



    /**
     * Gets all foreignInvoiceLines related to this project (and, if deep, its subprojects).
     */
    public CollectionDocument getActualForeignInvoiceLines( boolean deep )
    { return getActualOfType( deep, true, "ForeignInvoiceLine" ) ; }

    /**
     * With access control and no date limit.
     */
    public CollectionDocument getActualItemSheets( boolean deep )
    { return getActualOfType( deep, true, "ItemSheet" ) ;}


	public CollectionDocument getActualReceipts( boolean deep, boolean useAccesSControl )
	{ return getActualOfType( deep, useAccesSControl, "Receipt" ); }

	public CollectionDocument getActualDrives( boolean deep, boolean useAccesSControl )
	{ return getActualOfType( deep, useAccesSControl, "Drive" ); }

    public CollectionDocument getActualTravels( boolean deep, boolean useAccesSControl )
    { return getActualTravels( deep, useAccesSControl, null, null ); }

    /**
     * The interval expression is added only when it is not null. Clearance states are always
     * excluded.
     */
    public CollectionDocument getActualTravels( boolean deep, boolean useAccesSControl, DateTime begin, DateTime end ) {
        Vector queryExpressions = new Vector();
        QueryExpression timeFrameExpression = Travel.getIntervalQuery(begin, end, "TimeBegin", "TimeEnd");
        if (timeFrameExpression != null) {
            queryExpressions.add(timeFrameExpression);
        }
        queryExpressions.add(TravelUtils.getExcludeClearanceStates());
        return getActualOfType(deep, useAccesSControl, "Travel", null, queryExpressions);
    }

	public CollectionDocument getActualBudgets( boolean deep, boolean useAccesSControl )
	{ return getActualOfType( deep, useAccesSControl, "Budget" ); }

    public CollectionDocument getActualForeignInvoiceLines( boolean deep, boolean useAccesSControl )
    { return getActualForeignInvoiceLines( deep, useAccesSControl, null, null ); }

	/**
	 * Gets the billed foreignInvoiceLines, restricted to the invoice date range if begin or end is given.
	 */
	public CollectionDocument getActualForeignInvoiceLines( boolean deep,
                                                            boolean useAccesSControl,
                                                            DateTime begin,
                                                            DateTime end  ) {
		Vector queryExpressions = new Vector();
        // Both branches keep only lines whose ForeignInvoice is BILLED. Once either begin or end
        // is given, the else branch adds both InvoiceDate bounds.
        if (begin == null && end == null) {
            queryExpressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
            queryExpressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "=",
                                                  new Value(InvoiceStatus.BILLED.toString())));
        } else {
            queryExpressions.addElement( Query.exp("Invoice", "->", "ForeignInvoice" ) );
            queryExpressions.addElement( Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(begin)) );
            queryExpressions.addElement( Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)) );
            queryExpressions.addElement( Query.exp("ForeignInvoice.InvoiceStatus", "=",
                                                   new Value(InvoiceStatus.BILLED.toString())) );
        }
        return getActualOfType(deep, useAccesSControl, "ForeignInvoiceLine", null, queryExpressions);
    }

	public CollectionDocument getActualItemSheets(boolean deep, boolean useAccesSControl) {
		return getActualItemSheets(deep, useAccesSControl, null, null);
	}

	/**
	 * Gets the item sheets, restricted by their date to begin and end where given.
	 */
	public CollectionDocument getActualItemSheets(boolean deep,
												  boolean useAccesSControl,
												  DateTime begin,
												  DateTime end) {
		Vector queryExpressions = new Vector();
		// Each date bound is added only when it is given. With both null, all item sheets of the
		// collected projects are returned.
		if (begin != null) {
			queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));
		}
		if (end  != null) {
			queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));
		}
		return getActualOfType(deep, useAccesSControl, "ItemSheet", null, queryExpressions);
	}
	
	protected CollectionDocument getActualOfType( boolean deep,
                                                  boolean useAccesSControl,
                                                  String type ) {
		return getActualOfType( deep, useAccesSControl, type, null, null);
	}


    /**
     * Gathers the documents of the given type belonging to this project (and, if deep, its subprojects).
     *
     * @param deep                      Also relevant data of subprojects wanted?
     * @param useAccesSControl          Use the access control features of the datastore?
     * @param type                      Navigates to the well defined document type to query.
     * @param querySubProjects          Query expressions restricting the projects taken into account.
     * @param queryTarget               Query expressions restricting the target collection query.
     * @return non-null collection of covered documents
     */
    public CollectionDocument getActualOfType(boolean deep,
                                              boolean useAccesSControl,
                                              String type,
                                              List<QueryExpression> querySubProjects,
                                              List<QueryExpression> queryTarget) {
		 Projectile projectile =
				(Projectile)application.getComponentOfType( Projectile.class );
		// Create query for subprojects if needed
		Query subQ = new Query();
		subQ.setSpecialProperty("SQL_LoadAll", new Value(true));
		if( querySubProjects != null ) {
			for( int i = 0; i < querySubProjects.size(); i++ )
				subQ.addQueryExpression( querySubProjects.get( i ) );
		}
		
		List<DocumentLink> allProjects = new ArrayList<DocumentLink>();
		// This project counts only if it matches the querySubProjects expressions; the same test
		// filters every subproject.
		if( subQ.evaluateDocument( document ) )
			allProjects.add( new DocumentLink( document ) );
		// Check deep projects
		if( deep ) {
			// With deep, subprojects of all levels are gathered, with the same access control
			// setting as the target query.
			CollectionDocument subProjects = getSubprojects( true, useAccesSControl );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				Document subProject = subProjects.getDocument( i );
				// check subproject
				if( subQ.evaluateDocument( subProject ) )
					allProjects.add( new DocumentLink( subProject ) );
			}
		}
		
		// Target documents are matched on their Project field against every collected project
		// link.
		Vector queryPackages = projectile.getQueryPackages( "Project", "=", allProjects );
		Query q = new Query();
		q.setAccessControl( useAccesSControl );
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType( type );
		// Restrict the target documents
		if( queryTarget != null ) {
			for( int i = 0; i < queryTarget.size(); i++ )
				q.addQueryExpression( queryTarget.get( i ) );
		}
		// Do bulk load
		CollectionDocument data = projectile.bulkLoad( q, queryPackages );
		
		return data;
	}



	// # ============================================================================================== #
	//                  S U B P R O J E C T S
	// # ============================================================================================== # 
	


	
	public CollectionDocument getSubprojects( boolean deep )
    { return getSubprojects( deep, true ); }
	

    /**
     * Gathers recursively the subprojects of a project.
     *
     * @param deep                 Navigate down the hierarchy to any level.
     * @param useAccessRights      Use the access control features of the datastore?
     * @return                     a collection of project documents
     *                             of one or more levels.
     */
	public CollectionDocument getSubprojects( boolean deep, boolean useAccessRights ) {
		return getSubprojects( deep, useAccessRights, true );
	}


    /**
     * Please note that there is a deep and a flat part of this method!
     *
     * @param loadCollections          Load all collections of the found projects?
     */
	public CollectionDocument getSubprojects( boolean deep,
                                              boolean useAccessRights,
                                              boolean loadCollections ) {
		// An empty collection, not null, is returned when there is no document or it is being
		// deleted.
		if( document == null || application.isDeleting( document ) )
			// test added as project may be in process of deletion
			return new CollectionDocumentImpl( application );
		else {
			Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
			
			// Deep subprojects get the hard way... ;-)
			if( deep ) {
				// Get "flat" subprojects and add
				CollectionDocument subProjects = getSubprojects( false, useAccessRights );
				// Get the subProjects doclinks
				ValueList directSubs = document.collectionValue( "Subprojects" );
				Vector currentSubs = new Vector();
				for( int i = 0; i < directSubs.size(); i++ )
					currentSubs.add( directSubs.get( i ).documentLinkValue() );
				
				Query q = new Query();
				q.setAccessControl( useAccessRights );
				q.setType( "Project" );
				// Run query deep with mapping document
				if( loadCollections )
					q.setSpecialProperty("SQL_LoadAll", new Value(true));
				else {
					// Without full loading only key fields are requested, each named
					// SQL_FieldRequired_ plus its field index in this project document.
					for( int i = 0; i < this.document.size(); i++ )
						// In case of non-collection loading, add required fields
						if( this.document.isKey( i ) )
							q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(this.document.getName( i )));
				}
				
				// Breadth-first walk: each round queries the projects whose ParentProject is one
				// of the previous round's results, starting from the direct subprojects. The loop
				// stops only when a round finds no children, so the ParentProject links must not
				// form a cycle.
				while( currentSubs.size() > 0 ) {
					Vector queryPackages = projectile.getQueryPackages( "ParentProject", "=", currentSubs );
					CollectionDocument deepSubs = projectile.bulkLoad( q, queryPackages );
					// Add subprojects
					subProjects.add( deepSubs, false );
					// Set new subs
					currentSubs = new Vector();
					for( int i = 0; i < deepSubs.getDocumentCount(); i++ )
						currentSubs.add( deepSubs.getDocumentLink( i ) );
				}
				return subProjects;
			} else {
				// get doclinks
				ValueList localSubCollA = document.collectionValue( "Subprojects" );
				if( localSubCollA.size() == 0 )
					return new CollectionDocumentImpl( application );

				CollectionDocument localSubA = new CollectionDocumentImpl( application );
				for( int i = 0; i < localSubCollA.size(); i++ ) {
					DocumentLink subLink = localSubCollA.get( i ).documentLinkValue();

					Document subProjectDoc = null;
					try {
						// Direct subprojects are read with access control off, whatever
						// useAccessRights says. One that cannot be read or found is logged and
						// skipped.
						subLink.setAccessControl( false );
						subProjectDoc = application.getDocument( subLink );
						localSubA.addDocument( subProjectDoc, (byte) 1 );
					} catch( AccessException ex ) {
						application.log( ex );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
				return localSubA;
			}
		}
	}
	
	
	/**
	 * Gathers all jobs belonging to this project and its subprojects
     *
     * @param deep                 If yes, deep query with all substructures of the current project,
     *                             otherwise just the first level of subordinates belonging to the current.
	 */
	public CollectionDocument getJobs( boolean deep, boolean useAccessRights )
	{ return getJobs( deep, useAccessRights, true, false ); }


	/**
	 * Returns null when there is no project document, and an empty collection when the project has
	 * no jobs.
	 */
	public CollectionDocument getJobs( boolean deep, boolean useAccessRights,
									   boolean loadCollections, boolean ignoreStandbyJobs ) {
		// abort irregular scenarios
		if( document == null )
			return null;

		DocumentTemplate jobTemplate = this.application.getTemplate( "Job" );
		// Without a StandbyMode field in the Job template the standby filter is turned off, so
		// neither branch reads a field jobs do not have.
		if (!jobTemplate.hasValue("StandbyMode"))
			ignoreStandbyJobs = false;
		
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

		// create result collection
		CollectionDocument jobs = new CollectionDocumentImpl( application );

		// next run in two variants: deep or flat
		if( deep ) {
			// Subprojects are gathered without access control and without collections, as only
			// their links are needed; useAccessRights applies to the job query itself.
			CollectionDocument subProjectsPlusCurr = this.getSubprojects( true, false, false );
			
			// Get all projects as vector of documentLinks
			Vector subProjects = new Vector();
			for( int i = 0; i < subProjectsPlusCurr.getDocumentCount(); i++ )
				subProjects.add( subProjectsPlusCurr.getDocumentLink( i ) );
			// The current project is added here, as getSubprojects returns only descendants.
			subProjects.add( new DocumentLink( document ) );// add current project
			
			// Run sub queries
			Query q = new Query();
			q.setType( "Job" );
			q.setAccessControl( useAccessRights );
			if( ignoreStandbyJobs ) {
				q.add (Job.getStandbyExpression());
			}
			if( loadCollections )
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
			else {
				for( int i = 0; i < this.document.size(); i++ )
					// In case of non-collection loading, add required fields
					if( this.document.isKey( i ) )
						q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(this.document.getName( i )));
			}
			jobs.add( projectile.bulkLoad( q, projectile.getQueryPackages( "Project", "=", subProjects ) ), false );
			return jobs;
		} else { // not deep
			ValueList localJobs = document.collectionValue( "Jobs" );
			if( localJobs.size() == 0 )
				return jobs;

			for( int i = 0; i < localJobs.size(); i++ ) {
				DocumentLink jobLink = localJobs.get( i ).documentLinkValue();
				if(jobLink != null) {
					// The flat branch loads jobs with access control off, so useAccessRights and
					// loadCollections have no effect here. Jobs that cannot be read or found are
					// skipped without logging.
					jobLink.setAccessControl(false);// don't use access control now

					// get document - skip it if rights not given,
					// add doc to resultset if successfully loadable
					Document job = null;
					try {
						job = application.getDocument(jobLink);
					} catch (AccessException ex) {
						continue;
					} catch (DataNotFoundException ex) {
						continue;
					}
					// A job is kept unless the standby filter is on and its StandbyMode compares
					// as STANDBY.
					if (!ignoreStandbyJobs || !job.getValue( "StandbyMode" ).compareTo((byte) 6, new Value( StandbyMode.STANDBY.toString() ))) {
						jobs.addDocument(job);
					}
				}
			}
			return jobs;
		}
	}
	
	
	/**
	 * Gathers all milestones belonging to this project and its subprojects
	 */
	public CollectionDocument getMilestones( boolean deep )
	{ return getMilestones( deep, true ); }
	
	
	/**
	 * Returns null when there is no project document. A deep result lists the subprojects'
	 * milestones before this project's own.
	 */
	public CollectionDocument getMilestones( boolean deep, boolean useAccessRights ) {
		if( document == null )
			return null;
		
		// Get title from current doc
		CollectionDocument milestones = new CollectionDocumentImpl( application,
                                                                    document.getDisplayName() + " milestones" );
		// Check subprojects
		if( deep ) {
			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );
				// fullload
				Document subProject = null;
				try {
					subProject = application.getDocument(projectLink);
				} catch (AccessException ex) {
					continue;
				} catch (DataNotFoundException ex) {
					continue;
				}
				Project subProjectUtil = new Project(subProject);
				// Each subproject adds only its own milestones through the flat call, since
				// getSubprojects(true) already covers every level. A deep call here would add
				// lower levels more than once. The flat call uses access control whatever
				// useAccessRights says.
				milestones.add(subProjectUtil.getMilestones(false), false);
			}
		}

		// Get local milestones
		ValueList localMs = document.collectionValue( "Milestones" );
		if( localMs.size() == 0 )
			return milestones;

		for( int i = 0; i < localMs.size(); i++ ) {
			DocumentLink msLink = localMs.get( i ).documentLinkValue();
			msLink.setAccessControl( useAccessRights );
			// fullload
			Document milestone = null;
			// Milestones that cannot be read or found are skipped without logging.
			try {milestone = application.getDocument( msLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
			milestones.addDocument(milestone);
		}
		return milestones;
	}
	
	
	/**
	 * Gathers all budgets belonging to this project and its subprojects
	 */
	public CollectionDocument getBudgets( boolean deep )
	{ return getBudgets( deep, true ); }
	

	public CollectionDocument getBudgets( boolean deep, boolean useAccessRights ) {
		if( document == null ) {
			return null;
		}
		// create result-template
		Application application = document.getApplication();
		CollectionDocument budgets =
				new CollectionDocumentImpl( application,
                                            document.getDisplayName() + " budgets" );
		
		// Check subprojects
		if( deep ) {
			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );
				// fullload
				Document subProject = null;
				try {subProject = application.getDocument( projectLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
				Project subProjectUtil = new Project( subProject );
				// Flat call, as in getMilestones, so each level is added once; the access flag is
				// passed on.
				budgets.add( subProjectUtil.getBudgets( false, useAccessRights ), false );
			}
		}

		// Get local budgets
		ValueList localBudgets = document.collectionValue( "Budgets" );
		if( localBudgets.size() == 0 ) {
			return budgets;
		}

		for( int i = 0; i < localBudgets.size(); i++ ) {
			DocumentLink budgetLink = localBudgets.get( i ).documentLinkValue();
			budgetLink.setAccessControl( useAccessRights );
			// fullload
			Document budget = null;
			try {budget = application.getDocument( budgetLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
			budgets.addDocument( budget );
		}
		return budgets;
	}


	/**
	 * Gathers all resourceusages belonging to this project and its subprojects
	 */
	public CollectionDocument getResourceUsages( boolean deep )
	{ return getResourceUsages( deep, true ); }


	public CollectionDocument getResourceUsages( boolean deep, boolean useAccessRights ) {
		if( document == null )
			return null;

		// create result-template
		CollectionDocument resourceUsages =
				new CollectionDocumentImpl( application,
                                            document.getDisplayName() + " resource-usages" );
		
		// Check subprojects
		if( deep ) {
			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );
				// fullload
				Document subProject = null;
				try { subProject = application.getDocument( projectLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
				Project subProjectUtil = new Project( subProject );
				// Flat call, so each level is added once; the access flag is passed on.
				resourceUsages.add( subProjectUtil.getResourceUsages( false, useAccessRights ), false );
			}
		}

		// Get local resourceUsages
		ValueList localResourceUsages = document.collectionValue( "Resources" );
		if( localResourceUsages.size() == 0 )
			return resourceUsages;

		for( int i = 0; i < localResourceUsages.size(); i++ ) {
			DocumentLink ruLink = localResourceUsages.get( i ).documentLinkValue();
			ruLink.setAccessControl( useAccessRights );
			// fullload
			Document resourceUsage = null;
			try { resourceUsage = application.getDocument( ruLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
			resourceUsages.addDocument( resourceUsage );
		}
		return resourceUsages;
	}

	
	/**
	 * Gets parent doc, if available. By default access control is used.
	 */
	public Document getParent()
	{ return getParent( true ); }


	/**
	 * Returns null when there is no document, when ParentProject is empty, or when the parent
	 * cannot be read or found (the last case is logged).
	 */
	public Document getParent( boolean useAccessControl ) {
		if( document != null ) {
			Value temp = document.getValue( "ParentProject" );
			if( temp == null || temp.isNull() )
				return null;
			else {
				// Load parent with or without access control
				Application application = document.getApplication();
				DocumentLink parentLink = temp.documentLinkValue();
				parentLink.setAccessControl( useAccessControl );
				Document parent = null;
				try { parent = application.getDocument( parentLink );} catch (AccessException ex) {application.log( ex );} catch (DataNotFoundException ex) {application.log( ex );}

				return parent;
			}
		}
		
		return null;
	}


	public Document getTopProject()
	{ return getTopProject( true ); }

	/**
	 * Walks up the parent hierarchy of this project and returns the topmost project.
	 */
	public Document getTopProject( boolean useAccessControl ) {
		Document parent = document;
		Project parentUtil = new Project( parent );
		// Go up the hierarchy to get more general project
		while( parentUtil.getParent( useAccessControl ) != null ) {
			parent = parentUtil.getParent( useAccessControl );
			parentUtil = new Project( parent );
		}
		return parent;
	}


	/**
	 * Gets the level of the project within the hierarchy. The root project has level 1 (one!)
	 */
	public int getProjectLevel() {
		document.getApplication();
		int level = 1;
		
		Document parent = document;
		Project parentUtil = new Project( parent );
		// Go up the hierarchy to get more general project
		while( parentUtil.getParent( false ) != null ) {
			parent = parentUtil.getParent( false );
			parentUtil = new Project( parent );
			level++;
		}
		
		return level;
	}
}
