package de.norvovex.pmkernel.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.TimeTracking;

/**
 * Which booked hours of a job are billed. Without overbilling, a time tracking is billed when its
 * InvoiceHeader field links the invoice that billed it. With overbilling the trackings are not
 * marked; then the hours of the job's invoice lines count as billed.
 */
public class BillingUtils {

  /**
   * The time trackings of the job from start to end (both inclusive, each optional): those not
   * billed yet, and with an invoice header also those billed by it; with includeBilled all of
   * them.
   */
  public static CollectionDocument getTimeTrackings( Document job, Document invoiceHeader,
      DateTime start, DateTime end, boolean includeBilled, boolean useAccessControl ) {
    Application application = job.getApplication();
    Query query = Query.create( useAccessControl, "TimeTracking" );
    query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    query.ascend( "Date" );
    query.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
    if ( start != null ) {
      query.add( Query.exp( "Date", ">=", Value.create( start ) ) );
    }
    if ( end != null ) {
      query.add( Query.exp( "Date", "<=", Value.create( end ) ) );
    }
    CollectionDocument all = application.performQuery( query );
    if ( includeBilled ) {
      return all;
    }
    CollectionDocument result = new CollectionDocumentImpl( application );
    for ( int i = 0; i < all.getDocumentCount(); i++ ) {
      Document timeTracking = all.getDocument( i );
      DocumentLink billedBy = timeTracking.hasValue( "InvoiceHeader" )
          ? timeTracking.documentLinkValue( "InvoiceHeader" ) : null;
      if ( billedBy == null || ( invoiceHeader != null
          && billedBy.equals( invoiceHeader.createDocumentLink() ) ) ) {
        result.addDocument( timeTracking );
      }
    }
    return result;
  }

  /**
   * The assessable hours of the job's time trackings from start to end not billed yet (or billed
   * by the given invoice header).
   */
  public static double getUnbilledTime( Document job, Document invoiceHeader, DateTime start,
      DateTime end, boolean useAccessControl ) {
    return sumAssessableTime( getTimeTrackings( job, invoiceHeader, start, end, false,
        useAccessControl ) );
  }

  /**
   * With overbilling: the assessable hours of the job from start to end less the hours already
   * on lines of other invoices that are not cancelled; never below zero.
   */
  public static double getUnbilledTimeUsingOverbilling( Document invoiceHeader, Document job,
      DateTime start, DateTime end ) {
    Application application = job.getApplication();
    double booked = sumAssessableTime( getTimeTrackings( job, null, start, end, true, false ) );

    Query query = Query.create( false, "InvoiceLine" );
    query.add( Query.exp( "Source", "=", new Value( job.createDocumentLink() ) ) );
    CollectionDocument lines = application.performQuery( query );
    double billed = 0.0;
    DocumentLink thisInvoice = invoiceHeader == null ? null : invoiceHeader.createDocumentLink();
    for ( int i = 0; i < lines.getDocumentCount(); i++ ) {
      Document line = lines.getDocument( i );
      DocumentLink invoiceLink = line.documentLinkValue( "Invoice" );
      if ( invoiceLink == null || invoiceLink.equals( thisInvoice ) ) {
        continue;
      }
      invoiceLink.setAccessControl( false );
      try {
        Document invoice = application.getDocument( invoiceLink );
        if ( InvoiceStatus.CANCELLED.toString().equals( invoice.stringValue( "InvoiceStatus" ) ) ) {
          continue;
        }
      } catch ( DataNotFoundException ex ) {
        continue;
      }
      billed += line.doubleValue( "Hours" );
    }
    return Math.max( booked - billed, 0.0 );
  }

  /**
   * Marks the time trackings of the invoice line's job as billed by the invoice (mark), or
   * releases those it billed. With withinPeriod only trackings within the invoice's DateBegin and
   * DateEnd are marked. The changed trackings are saved when save is set.
   */
  public static void markUnmarkTimes( Document invoiceLine, Document invoiceHeader, boolean mark,
      boolean withinPeriod, boolean save ) throws DatastoreException {
    DocumentLink source = invoiceLine.documentLinkValue( "Source" );
    if ( source == null || !source.getType().equals( "Job" ) ) {
      return;
    }
    Application application = invoiceLine.getApplication();
    source.setAccessControl( false );
    Document job;
    try {
      job = application.getDocument( source );
    } catch ( DataNotFoundException ex ) {
      return;
    }
    DateTime start = null;
    DateTime end = null;
    if ( mark && withinPeriod ) {
      if ( invoiceHeader.hasValue( "DateBegin" ) && !invoiceHeader.getValue( "DateBegin" ).isNull() ) {
        start = invoiceHeader.dateValue( "DateBegin" );
      }
      if ( invoiceHeader.hasValue( "DateEnd" ) && !invoiceHeader.getValue( "DateEnd" ).isNull() ) {
        end = invoiceHeader.dateValue( "DateEnd" );
      }
    }
    DocumentLink headerLink = invoiceHeader.createDocumentLink();
    CollectionDocument timeTrackings = getTimeTrackings( job, invoiceHeader, start, end, !mark,
        false );
    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
      Document timeTracking = timeTrackings.getDocument( i );
      DocumentLink billedBy = timeTracking.documentLinkValue( "InvoiceHeader" );
      if ( mark && billedBy == null ) {
        timeTracking.setValue( "InvoiceHeader", headerLink );
      } else if ( !mark && headerLink.equals( billedBy ) ) {
        timeTracking.setValue( "InvoiceHeader", new Value( (byte) 8 ) );
      } else {
        continue;
      }
      if ( save ) {
        try {
          timeTracking.save( true, false );
        } catch ( ApplicationException ex ) {
          application.log( ex );
          throw ex;
        }
      }
    }
  }

  private static double sumAssessableTime( CollectionDocument timeTrackings ) {
    double result = 0.0;
    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
      TimeTracking timeTracking = new TimeTracking( timeTrackings.getDocument( i ) );
      for ( int p = 0; p < timeTracking.getPeriodCount(); p++ ) {
        result += timeTracking.getAssessableTime( p );
      }
    }
    return result;
  }

}
