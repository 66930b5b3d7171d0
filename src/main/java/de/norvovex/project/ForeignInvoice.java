package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

/**
 * An invoice received from a supplier or an external employee. Its lines (ForeignInvoiceLine)
 * link it in their Invoice field and carry the project and amount they are booked on.
 */
public class ForeignInvoice extends BusinessObjectImpl implements Header {

	public ForeignInvoice( Document invoice ) {
		super( invoice );
	}


	/**
	 * The lines of this invoice.
	 */
	public CollectionDocument getLines() {
		Query query = Query.create( false, "ForeignInvoiceLine" );
		query.add( Query.exp( "Invoice", "=", new Value( bobData.createDocumentLink() ) ) );
		return bobData.getApplication().performQuery( query );
	}


	/**
	 * The costs of the lines booked on the given project, added up as ForeignInvoiceLine.getCosts
	 * gives them per line: the internal amounts as internal and net external actual cost, the
	 * external amounts as gross external actual cost. A null project takes the lines without
	 * project.
	 */
	public de.norvovex.projectile.Cost getCosts( DocumentLink project ) {
		Application application = bobData.getApplication();
		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );
		double internal = 0.0;
		double external = 0.0;

		CollectionDocument lines = getLines();
		for( int i = 0; i < lines.getDocumentCount(); i++ ) {
			Document line = lines.getDocument( i );
			DocumentLink lineProject = line.documentLinkValue( "Project" );
			boolean onProject = project == null ? lineProject == null : project.equals( lineProject );
			if( onProject ) {
				internal += line.doubleValue( "AmountInternal" );
				external += line.doubleValue( "AmountExternal" );
			}
		}

		Value zero = new Value( 0.0 );
		return new de.norvovex.projectile.Cost( zero, new Value( internal ), zero, new Value( external ), zero,
		                                         new Value( internal ), projectile );
	}


	/**
	 * False when the internal amounts of all lines booked on the line's project for the supplier
	 * of the line's invoice exceed a budget of that project set for that supplier.
	 */
	public static boolean checkSupplierBudgets( Document line ) {
		return checkBudgets( line, "Supplier" );
	}


	/**
	 * As checkSupplierBudgets, for the external employee of the line's invoice.
	 */
	public static boolean checkExternalEmployeeBudgets( Document line ) {
		return checkBudgets( line, "Employee" );
	}


	/**
	 * The project's budgets naming the same partner (in the given field as the line's invoice)
	 * limit the internal amounts of all lines of that project whose invoices name that partner;
	 * the current line counts with its present amount. Without such a budget there is no limit.
	 */
	private static boolean checkBudgets( Document line, String partnerField ) {
		Application application = line.getApplication();
		DocumentLink projectLink = line.documentLinkValue( "Project" );
		DocumentLink invoiceLink = line.documentLinkValue( "Invoice" );
		if( projectLink == null || invoiceLink == null ) {
			return true;
		}
		Document invoice;
		try {
			invoiceLink.setAccessControl( false );
			invoice = application.getDocument( invoiceLink );
		} catch( AccessException ex ) {
			return true;
		} catch( DataNotFoundException ex ) {
			return true;
		}
		if( !invoice.hasValue( partnerField ) ) {
			return true;
		}
		DocumentLink partner = invoice.documentLinkValue( partnerField );
		if( partner == null ) {
			return true;
		}

		Query budgetQuery = Query.create( false, "Budget" );
		budgetQuery.add( Query.exp( "Project", "=", new Value( projectLink ) ) );
		CollectionDocument budgets = application.performQuery( budgetQuery );
		double limit = 0.0;
		boolean limited = false;
		for( int i = 0; i < budgets.getDocumentCount(); i++ ) {
			Document budget = budgets.getDocument( i );
			if( budget.hasValue( partnerField ) && partner.equals( budget.documentLinkValue( partnerField ) ) ) {
				limit += budget.doubleValue( "BudgetIntern" );
				limited = true;
			}
		}
		if( !limited ) {
			return true;
		}

		Query lineQuery = Query.create( false, "ForeignInvoiceLine" );
		lineQuery.add( Query.exp( "Project", "=", new Value( projectLink ) ) );
		CollectionDocument lines = application.performQuery( lineQuery );
		DocumentLink self = line.getState() == 0 ? null : line.createDocumentLink();
		double sum = line.doubleValue( "AmountInternal" );
		for( int i = 0; i < lines.getDocumentCount(); i++ ) {
			Document other = lines.getDocument( i );
			if( self != null && self.equals( other.createDocumentLink() ) ) {
				continue;
			}
			DocumentLink otherInvoiceLink = other.documentLinkValue( "Invoice" );
			if( otherInvoiceLink == null ) {
				continue;
			}
			try {
				otherInvoiceLink.setAccessControl( false );
				Document otherInvoice = application.getDocument( otherInvoiceLink );
				if( partner.equals( otherInvoice.documentLinkValue( partnerField ) ) ) {
					sum += other.doubleValue( "AmountInternal" );
				}
			} catch( AccessException ex ) {
				application.log( ex );
			} catch( DataNotFoundException ex ) {
				application.log( ex );
			}
		}
		return sum <= limit;
	}

}
