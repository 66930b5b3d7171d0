/*
 * Gathers an employee's figures from the datastore: tracked hours, costs, turnover, the first and
 * last dates of their travels, receipts and drives, cached absences, a check on contract changes,
 * and a test of whether a mail recipient is the employee. The private finders each run one query
 * per document type filtered by a link to the employee, and can add a date window. The public
 * methods then sum a numeric field over the results or reduce them to an earliest or latest date.
 * Turnover works differently: it collects cost documents with no date window and loads billed
 * invoice lines whose Source matches them, leaving the window to Turnover.calculateTurnover.
 * getAbsence keeps one DateList per employee in the ComputationCache and queries only the periods
 * that are not yet covered.
 */
package de.norvovex.pmkernel.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.EntityBasedMailRecipient;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.recipient.EMailRecipient;
import com.infodesire.v20.mail.mail2.recipient.InternalMailRecpient;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Additional functions for employees.
 */
public class EmployeeUtils {

  public static final String CONTRACT_ALTER = "alter";
  public static final String CONTRACT_CREATE = "create";
  public static final String CONTRACT_DELETE = "delete";

  /**
   * Reason codes that checkContract puts into an EmployeeContractCheck: NOT_LAST when another
   * contract of the same employee begins on or after this one, BOOKING_OVERLAP when the contract
   * begins before the employee's DateEntryHoliday.
   */
  public static final String NOT_LAST = "not last";
  public static final String BOOKING_OVERLAP = "overlap";

  /**
   * Tracked time for this employee.
   *
   * @param begin
   * @param end
   * @param accessControl
   * @return Time
   */
  public static double getTrackedTime( Document employee, DateTime begin, DateTime end, boolean accessControl ) {
    // Sums the Time field over the TimeTracking documents whose job belongs to the employee. A
    // null begin or end leaves that side open, so with both null every entry counts.
    Application application = employee.getApplication();
    double trackedTime = 0d;

    Query query = new Query();
    query.setAccessControl ( accessControl );
    query.setDocumentType ( "TimeTracking" );
    query.setSpecialProperty ( "SQL_FieldRequired_1", new Value ( "Time" ));
    if ( begin != null ) query.add ( Query.exp ( "Date", ">=", new Value ( begin )) );
    if ( end != null ) query.add ( Query.exp ( "Date", "<=", new Value ( end )) );
    // Joins each TimeTracking to its Job through the Job field, so the next expression can filter
    // on the job's Employee.
    query.add ( Query.exp ( "Job", "=", "Job.Job" ));
    query.add ( Query.exp ( "Job.Employee", "=", new Value ( employee.createDocumentLink() )) );

    CollectionDocument tts = application.performQuery( query );
    for ( int i = 0; i < tts.getDocumentCount(); i++ ) {
      Document ttDoc = tts.getDocument( i );
      trackedTime += ttDoc.doubleValue( "Time" );
    }
    return trackedTime;
  }


  /**
   * Costs accumulated by the employee, e.g. travel expenses.
   *
   * @param begin
   * @param end
   * @param accessControl
   * @return payment due to employee
   */
  public static double findEmployeeCosts( Document employee, DateTime begin, DateTime end, boolean accessControl ) {
    // The total is travel Sum plus receipt Amount plus drive Amount plus InvoiceAmount of billed
    // foreign invoices, each limited to the range. For example, one travel of 120, receipts of 15
    // and 5, no drives and one invoice of 60 give 200.
    double employeeCosts = 0d;

    Application application = employee.getApplication();

    CollectionDocument travels = findTravels( employee, begin, end, accessControl, true );
    employeeCosts += sumCollectionDocument( travels, "Sum" );

    // The receipt and drive finders keep only documents with an empty Travel field, so they return
    // items booked outside any travel.
    CollectionDocument receipts = findReceipts( employee, begin, end, accessControl, true );
    employeeCosts += sumCollectionDocument( receipts, "Amount" );

    CollectionDocument drives = findDrives( employee, begin, end, accessControl, true );
    employeeCosts += sumCollectionDocument( drives, "Amount" );

    Query query = new Query();
    query.setDocumentType( "ForeignInvoice" );
    query.setAccessControl( accessControl );
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
    query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
    // Foreign invoices are limited by InvoiceDate. The finders use their own date fields.
    if ( begin != null )
      query.add( Query.exp( "InvoiceDate", ">=", new Value( begin ) ) );
    if ( end != null )
      query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
    CollectionDocument foreignInvoices = application.performQuery( query );
    employeeCosts += sumCollectionDocument( foreignInvoices, "InvoiceAmount");

    return employeeCosts;
  }


  /**
   * Turnover created by the employee, e.g. chargeable travels.
   *
   * @param begin
   * @param end
   * @param accessControl
   * @return money received by or attributable to this employee
   */
  public static double findEmployeeTurnover( Document employee, DateTime begin, DateTime end, boolean accessControl ) {
    Application application = employee.getApplication();
    Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
    double employeeTurnover = 0d;

    List allCosts = new ArrayList();

    // useDates is false, so every travel, receipt and drive of the employee is collected. begin
    // and end are applied only later, by calculateTurnover.
    CollectionDocument travels = findTravels( employee, begin, end, accessControl, false );
    CollectionDocument receipts = findReceipts( employee, begin, end, accessControl, false );
    CollectionDocument drives = findDrives( employee, begin, end, accessControl, false );

    Query query = new Query();
    query.setDocumentType( "ForeignInvoice" );
    query.setAccessControl( accessControl );
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
    query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
    // Unlike findEmployeeCosts, there is no InvoiceDate filter here. All billed foreign invoices
    // of the employee are used.
    CollectionDocument foreignInvoices = application.performQuery( query );

    for ( int i = 0; i < foreignInvoices.getDocumentCount(); i++ ) {
      // The cost items of a foreign invoice are its lines, not the invoice document itself.
      ForeignInvoice forInvUtil = new ForeignInvoice ( foreignInvoices.getDocument ( i ));
      CollectionDocument lines = forInvUtil.getLines();
      addToList ( allCosts, lines );
    }

    addToList ( allCosts, travels );
    addToList ( allCosts, receipts );
    addToList ( allCosts, drives );

    query = new Query();
    query.setAccessControl ( accessControl );
    query.setDocumentType ( "InvoiceLine" );
    // The "->" expression joins InvoiceLine.Invoice to InvoiceHeader, so the status filter below
    // applies to the header's InvoiceStatus.
    query.add ( Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader" ));
    query.add ( Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value ( InvoiceStatus.BILLED.toString() )));

    // getQueryPackages builds Source conditions from the collected cost documents, and bulkLoad
    // runs the invoice line query with them. The result is the billed lines that charge those
    // costs.
    CollectionDocument invoiceLines = projectile.bulkLoad(
        query, projectile.getQueryPackages( "Source", "=", allCosts ) );

    employeeTurnover = Turnover.calculateTurnover( invoiceLines, begin, end, false, true );

    return employeeTurnover;
  }


  /**
   * Returns the employee's Travel documents. When useDates is set, it adds
   * Travel.getTravelIntervalQuery(begin, end) only if that expression is non-null. The collection
   * created first is replaced by the query result.
   */
  private static CollectionDocument findTravels( Document employee, DateTime begin, DateTime end, boolean accessControl, boolean useDates ) {
    Application application = employee.getApplication();
    CollectionDocument travels = new CollectionDocumentImpl( application );
    Query query = new Query();
    query.setDocumentType("Travel");
    query.setAccessControl( accessControl );
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
    if ( useDates ) {
      QueryExpression intervalExp = Travel.getTravelIntervalQuery( begin, end );
      if ( intervalExp != null )
        query.add( intervalExp );
    }
    travels = application.performQuery( query );
    return travels;
  }


  /**
   * Returns the employee's Receipt documents whose Travel field is empty. When useDates is set, it
   * bounds Date by begin and end, and skips each bound that is null.
   */
  private static CollectionDocument findReceipts( Document employee, DateTime begin, DateTime end, boolean accessControl, boolean useDates ) {
    Application application = employee.getApplication();
    CollectionDocument receipts = new CollectionDocumentImpl( application );
    Query query = new Query();
    query.setDocumentType("Receipt");
    query.setAccessControl( accessControl );
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
    if ( useDates ) {
      if ( begin != null )
        query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
      if ( end != null )
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
    }
    query.add( Query.exp( "Travel", "=", new Value( "" ) ) );
    receipts = application.performQuery( query );
    return receipts;
  }


  /**
   * Returns the employee's Drive documents with an empty Travel field. When useDates is set, it
   * adds the interval expression built from DriveBegin and DriveEnd, if that expression is
   * non-null.
   */
  private static CollectionDocument findDrives( Document employee, DateTime begin, DateTime end, boolean accessControl, boolean useDates ) {
    Application application = employee.getApplication();
    CollectionDocument drives = new CollectionDocumentImpl( application );
    Query query = new Query();
    query.setDocumentType("Drive");
    query.setAccessControl( accessControl );
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
    if ( useDates ) {
      QueryExpression intervalExp = Travel.getIntervalQuery(
          begin, end, "DriveBegin", "DriveEnd" );
      if ( intervalExp != null )
        query.add( intervalExp );
    }
    query.add( Query.exp( "Travel", "=", new Value( "" ) ) );
    drives = application.performQuery( query );
    return drives;
  }


  /**
   * Earliest begin date over all of the employee's travels, receipts and drives, queried with
   * access control on and no date window. It returns null when no document has a begin date.
   */
  public static DateTime getTrackingDocumentsStart( Document employee ) {
    DateTime first = null;

    CollectionDocument travels = findTravels( employee, null, null, true, false );
    CollectionDocument receipts = findReceipts( employee, null, null, true, false );
    CollectionDocument drives = findDrives( employee, null, null, true, false );


    // first is passed through all three calls, so each type continues from the minimum found so
    // far.
    first = getFirstDateOfType( travels, "Travel", first );

    first = getFirstDateOfType( receipts, "Receipt", first );

    first = getFirstDateOfType( drives, "Drive", first );

    return first;
  }


  /**
   * The type selects the begin field: TimeBegin for Travel, DriveBegin for Drive, and Date
   * otherwise. Documents without that field are skipped. For example, with first null and dates of
   * day 5 then day 2, first becomes day 5 and then day 2.
   */
  protected static DateTime getFirstDateOfType( CollectionDocument documents, String type, DateTime first ) {
    String beginField = "Date";

    if ( type.equals( "Travel" ) )
      beginField = "TimeBegin";
    else if ( type.equals( "Drive" ) )
      beginField = "DriveBegin";

    for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
      Document document = documents.getDocument( i );
      if ( !document.hasValue( beginField ) )
        continue;

      DateTime docDate = document.dateTimeValue( beginField );
      if ( first == null ) {
        first = docDate;
      }
      else {
        if ( docDate.compare( first ) < 0 ) {
          first = docDate;
        }
      }
    }
    return first;
  }


  /**
   * Latest end date over the employee's travels, receipts and drives, found the same way as the
   * start. It returns null when no document has an end date.
   */
  public static DateTime getTrackingDocumentsEnd( Document employee ) {
    DateTime last = null;

    CollectionDocument travels = findTravels( employee, null, null, true, false );
    CollectionDocument receipts = findReceipts( employee, null, null, true, false );
    CollectionDocument drives = findDrives( employee, null, null, true, false );

    last = getLastDateOfType( travels, "Travel", last );

    last = getLastDateOfType( receipts, "Receipt", last );

    last = getLastDateOfType( drives, "Drive", last );

    return last;
  }


  /**
   * Mirror of getFirstDateOfType using TimeEnd, DriveEnd or Date. A document replaces last only
   * when last compares lower than its date, so equal dates keep the earlier value.
   */
  protected static DateTime getLastDateOfType( CollectionDocument documents, String type, DateTime last ) {
    String endField = "Date";

    if ( type.equals( "Travel" ) )
      endField = "TimeEnd";
    else if ( type.equals( "Drive" ) )
      endField = "DriveEnd";

    for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
      Document document = documents.getDocument( i );
      if ( document.hasValue( endField ) ) {
        DateTime docDate = document.dateTimeValue( endField );
        if ( last == null ) {
          last = docDate;
        }
        else {
          if ( last.compare( docDate ) < 0 ) {
            last = docDate;
          }
        }
      }
    }
    return last;
  }



  /**
   * Documents without amountField add nothing, and an empty collection gives 0.
   */
  private static double sumCollectionDocument( CollectionDocument cd, String amountField ) {
    double sum = 0d;
    for ( int i = 0; i < cd.getDocumentCount(); i++ ) {
      Document doc = cd.getDocument( i );
      if ( doc.hasValue( amountField ) )
        sum += doc.doubleValue( amountField );
    }
    return sum;
  }


  /**
   * Appends the documents in collection order. Duplicates are not filtered out.
   */
  private static void addToList( List list, CollectionDocument cd ) {
    for ( int i = 0; i < cd.getDocumentCount(); i++ ) {
      list.add( cd.getDocument( i ) );
    }
  }

  /**
   * Returns the WorkingTime entry that the employee's cached absences hold for date. It queries
   * the employee only when there is no cached list yet or the list does not include date.
   */
  public static WorkingTime getAbsence ( Date date , Employee employee , Date startHint , Date endHint, ComputationCache computationCache ) {
    DateList absences = computationCache.getAbsences( employee );
    if ( absences == null || ! absences.includes ( date ) )
    {
      DateTime start = new DateTime ( date );
      DateTime end = new DateTime ( date );
      // The hints can only widen the range around date. For example, date day 10, startHint day 1
      // and endHint day 8 give the range day 1 to day 10.
      if ( startHint != null && startHint.before( start.getTime() )) start = new DateTime ( startHint );
      if ( endHint != null && endHint.after( end.getTime() )) end = new DateTime ( endHint );

      // On the first call for this employee, the whole range is loaded and stored in the cache.
      if ( absences == null )
      {
        absences = employee.findAbsences ( start.getTime(), end.getTime() );
        computationCache.putAbsences( employee, absences );
      }
      else
      {
        // extend the existing range
        TimePeriod cachePeriod = new TimePeriod ( absences.getStart (), absences.getEnd () );
        TimePeriod newPeriod = new TimePeriod ( start, end );
        // Each period returned by extendToInclude is queried separately, and its absences are
        // added to the existing list.
        TimePeriods extensions = cachePeriod.extendToInclude ( newPeriod );
        Iterator i = extensions.iterator();
        while ( i.hasNext () )
        {
          TimePeriod extension = (TimePeriod ) i.next ();
          DateList moreAbsences = employee.findAbsences ( extension.getStart().getTime(), extension.getEnd().getTime() );
          absences.addAll( moreAbsences );
        }
      }
    }
    return (WorkingTime ) absences.get( date );
  }


  /**
   * The result starts as ok, with an empty reason and message. It is replaced only by a NOT_LAST
   * or BOOKING_OVERLAP finding, and the mode is passed through as the message.
   */
  public static EmployeeContractCheck checkContract( Document contractDoc, String mode ) {
    Application application = contractDoc.getApplication();
    EmployeeContractCheck ecc = new EmployeeContractCheck( true, "", "", null );

    // check for consecutive contracts
    Query query = new Query();
    // Access control is off, so contracts the current user cannot read still count as following
    // contracts.
    query.setAccessControl( false );
    query.setDocumentType( "EmployeeContract" );
    query.add( Query.exp("EmployeeContract", "!=", contractDoc.getValue( "EmployeeContract" )));
    query.add( Query.exp("Employee", "=", contractDoc.getValue( "Employee" ) ));
    // Any other contract of the same employee that begins on or after this one makes it not the
    // last, and the method returns at once without checking bookings.
    query.add( Query.exp("ContractBegin", ">=", contractDoc.getValue("ContractBegin" )));

    CollectionDocument contractsToFollow = application.performQuery( query );
    if ( contractsToFollow.getDocumentCount() > 0 )
    {
      ecc = new EmployeeContractCheck ( false, NOT_LAST, mode, null );
      return ecc;
    }

    // check for booking overlap
    Document employeeDoc = null;
    // An AccessException leaves the current result unchanged. A DatastoreException is logged, and
    // the current result is still returned.
    try
    {
      employeeDoc = contractDoc.followLink ( "Employee", false );
      if ( employeeDoc != null && ! employeeDoc.getValue( "DateEntryHoliday" ).isNull() )
      {
        DateTime lastBooking = employeeDoc.dateValue( "DateEntryHoliday" );
        DateTime contractBegin = contractDoc.dateValue( "ContractBegin" );
        // A contract that begins before the employee's DateEntryHoliday is reported, with that
        // date as bookingDate.
        if ( contractBegin.compare( lastBooking ) < 0 )
        {
          ecc = new EmployeeContractCheck( false, BOOKING_OVERLAP, mode, lastBooking );
        }
      }
    }
    catch ( AccessException ex )
    {

    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }
    return ecc;
  }


  /**
   * Result of checkContract. ok is false when the change is rejected, reason holds NOT_LAST or
   * BOOKING_OVERLAP, message holds the mode, and bookingDate is set only for an overlap.
   */
  public static class EmployeeContractCheck {
    private boolean ok;
    private String reason;
    private String message;
    private DateTime bookingDate;

    public EmployeeContractCheck( boolean ok, String reason, String message, DateTime bookingDate ) {
      this.ok = ok;
      this.reason = reason;
      this.message = message;
      this.bookingDate = bookingDate;
    }

    public boolean getOK() {
      return ok;
    }

    public void setOK( boolean ok ) {
      this.ok = ok;
    }

    public String getReason() {
      return reason;
    }

    public void setReason( String reason ) {
      this.reason = reason;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage( String message ) {
      this.message = message;
    }

    public DateTime getBookingDate() {
      return bookingDate;
    }

    public void setBookingDate( DateTime bookingDate ) {
      this.bookingDate = bookingDate;
    }
  }



  /**
   * Some mail recipients are directly linked to persons,
   * some only use their email addresses,
   * some are the employee's since it's the user.
   * @param directoryService
   * @param clientId
   * @param employeeLink
   * @param recipient
   * @return
   */
  public static boolean employeeIsRecipient( DirectoryService directoryService, String clientId, DocumentLink employeeLink, MailRecipient recipient ) {
    // Plain e-mail recipients never match, so they fall through to false.
    if ( recipient instanceof EMailRecipient ) {
      // EMailRecipients only have a email address. Employee might or might not have the same address...
    }
    else if ( recipient instanceof InternalMailRecpient ) {
      // This turns off access control on the caller's link object before the user lookup, and the
      // setting stays on that object afterwards.
      employeeLink.setAccessControl( false );
      User user = directoryService.getUser( clientId, employeeLink );
      if ( user.equals ( recipient.getUser() ))
        return true;
    }
    else if ( recipient instanceof EntityBasedMailRecipient ) {
      // An entity-based recipient matches when its entity link equals the employee link.
      if ( employeeLink.equals( ( (EntityBasedMailRecipient) recipient).getEntityLink() ) ) {
        return true;
      }
    }
    return false;
  }

} // class EmployeeUtils
