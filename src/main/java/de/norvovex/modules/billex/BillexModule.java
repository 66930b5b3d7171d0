package de.norvovex.modules.billex;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.SQLDatastore;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Expression;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.Writer;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.writer.poi.HSSFWriter;
import com.infodesire.v20.format.writer.view.CsvWriter;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.Constants;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.billex.gateway.BillexGateway;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Document module for exchange of accounting and billing data. Depending on
 * configuration, documents are
 * <ul>
 * <li> loaded from a datastore containing business data,
 * <li> exported to suitable files or to another datastore
 * <li> the status of the exported business data is updated
 * <li> the exported business data is archived
 * </ul>
 *
 */

public class BillexModule extends SimpleModule
implements BillexConstants {

	// maps document type to target document type
	private Constants typeTargetMap;
	// maps document type to archive document type
	private Constants archiveMap;

	// maps document type to property name. further properties of the line
	// with the same value of this property will be grouped into the same
	// accounting satz
	private Constants groupings;

	// maps format:type -> output stream
	private Map openFiles = new HashMap();
	/**
	 * Pads counters to five digits, e.g. 7 becomes "00007", giving names like Receipt00007.csv.
	 */
	private DecimalFormat counterFormat = new DecimalFormat( "00000" );
	// caches counter value
	private Map counterCache = new HashMap();

	// document types which may be exported
	private Collection validTypes;

	private String actionAfterLoad;
	private String actionBeforeExport;
	private String actionAfterExport;
	// this action is performed before the target document is written
	private String actionBeforeSave;
	private String actionAfterSave;
	private String actionBeforeArchive;
	private String actionAfterArchive;

	private BillexGateway gateway;
	// message -> invoice of the last gateway export
	private Map failedInvoices;

	public BillexModule( Application application,
			DocumentBasedBillexConfig config ) {

		super( application, config );

		// These collections are created with defaults only if no module has registered them yet.
		ServerCollectionManager manager =
			Server.getServerCollectionManager();

		// make sure the collection of export timings exists

		Collection appendStyles = manager.getCollection( "Billex.ExportTiming" );
		if ( appendStyles == null ) {
			appendStyles = new Collection();
			manager.setCollection( "Billex.ExportTiming", appendStyles );
			appendStyles.add( new Value( 1 ) );
			appendStyles.add( new Value( 2 ) );
			appendStyles.add( new Value( 3 ) );
		}

		// make sure the collection of export document types exists

		validTypes = manager.getCollection( "Billex.ExportTypes" );
		if ( validTypes == null ) {
			validTypes = new Collection();
			manager.setCollection( "Billex.ExportTypes", validTypes );
			validTypes.add( new Value( "InvoiceHeader" ) );
			validTypes.add( new Value( "ForeignInvoice" ) );
			validTypes.add( new Value( "Receipt" ) );
			validTypes.add( new Value( "Travel" ) );
			validTypes.add( new Value( "Drive" ) );
			validTypes.add( new Value( "ItemSheet" ) );
		}

		// grouping
		Document n = config.getDocument();
		groupings = new Constants();
		Collection groupingFields = n.collectionValue( "Grouping" );
		// Each entry must be "Type=Value" with nothing before the type. Text after the first '='
		// is kept as it is.
		for ( int i = 0; groupingFields != null && i < groupingFields.size(); i++ ) {
			String mapping = groupingFields.get( i ).stringValue();
			try {
				String fromType =
					 // note that this requires x=y with no space before x
					mapping.substring( 0, mapping.indexOf( '=' ) );
				String toType = mapping.substring( mapping.indexOf( '=' ) + 1 );
				groupings.add( fromType, toType );
			} catch( IndexOutOfBoundsException abe ) {
				application.log ( "Error in configuration for module "
					+ "'Billex'. Invalid syntax '" + mapping + "' in field " +
					"Grouping. Correct syntax is:" +
					" 'DocumentType=GroupField'." );
			}
		}

		Collection appendStyle = manager.getCollection( "Billex.Append" );
		if ( appendStyle == null ) {
			appendStyle = new Collection();
			manager.setCollection( "Billex.Append", appendStyle );
			appendStyle.add( new Value( 1 ) );
			appendStyle.add( new Value( 2 ) );
			appendStyle.add( new Value( 3 ) );
		}

		typeTargetMap = new Constants();
		// maps document type to another type

		Collection ca = n.collectionValue( "Target" );
		// e.g., "InvoiceHeader=ME_KONTOHEAD"
		for ( int i = 0; ca != null && i < ca.size(); i++ ) {
			String mapping = ca.get( i ).stringValue();
			try {
				String from =
					 // note that this requires x=y with no space before x
					mapping.substring( 0, mapping.indexOf( '=' ) );
				String to = mapping.substring( mapping.indexOf( '=' ) + 1 );
				typeTargetMap.add( from, to );
			} catch( IndexOutOfBoundsException abe ) {
				application.log ( "Error in configuration for module " +
					"'Billex'. Invalid mapping '" + mapping + "'. int field "
					+ "Target. Correct syntax is:" +
					" 'DocumentType=TargetDocumentType'." );
			}
		}

		archiveMap = new Constants();
		// maps document type to another type

		Collection cc = n.collectionValue( "Archive" );
		// e.g., "ME_KONTOHEAD=ME_KONTOHEADARCH"
		for ( int i = 0; cc != null && i < cc.size(); i++ ) {
			String mapping = cc.get( i ).stringValue();
			try {
				String from = mapping.substring( 0,
						 // note that this requires x=y with no space before x
						mapping.indexOf( '=' ) );
				String to = mapping.substring( mapping.indexOf( '=' ) + 1 );
				archiveMap.add( from, to );
			} catch( IndexOutOfBoundsException abe ) {
				application.log ( "Error in configuration for module " +
					"'Billex'. Invalid mapping '" + mapping + "' in field " +
					"Archive. Correct syntax is:" +
					" 'DocumentType=TargetDocumentType'." );
			}
		}

		String p = n.stringValue( "ExportDir" );
		File d = new File( p );
		// Creates only the last directory level. An existing directory is left as it is.
		d.mkdir();

		// create (!) tables if requested

		String datasource = n.stringValue( "TargetDatastore" );
		// Tables are created only if a target datastore is named, CreateTables is set and the
		// datastore is SQL based.
		if ( datasource != null ) {
			if ( n.booleanValue( "CreateTables" ) ) {
				Datastore db = application.getDatastore( datasource );
				if ( db != null ) {
					if ( db instanceof SQLDatastore ) {
						( (SQLDatastore) db ).checkTables( true, false );
					}
				}
			}
		}

		actionAfterLoad = n.stringValue( "ActionAfterLoad" );
		actionBeforeExport = n.stringValue( "ActionBeforeExport" );
		actionAfterExport = n.stringValue( "ActionAfterExport" );
		actionBeforeSave = n.stringValue( "ActionBeforeSave" );
		actionAfterSave = n.stringValue( "ActionAfterSave" );
		actionBeforeArchive = n.stringValue( "ActionBeforeArchive" );
		actionAfterArchive = n.stringValue( "ActionAfterArchive" );

		// Exports go through a gateway: the class named by ExportGatewayClass in the gateway
		// package, else the datastore based one, which runs this module's own export.
		String gatewayClass = n.stringValue( "ExportGatewayClass" );
		if ( gatewayClass == null || gatewayClass.length() == 0 )
			gatewayClass = "DatastoreBasedGateway";
		try {
			gateway = (BillexGateway) Class.forName( "de.norvovex.modules.billex.gateway." + gatewayClass ).newInstance();
			gateway.init( this, n );
		} catch ( Exception ex ) {
			application.log( ex );
		}

	}

	/**
	 * Exports the view's selection through the gateway; the invoices it could not export are
	 * kept (message to document) until the next export.
	 */
	public void export( BillexGuiSelection guiSelection ) throws BillexException {
		failedInvoices = gateway.export( guiSelection );
	}

	public Map getFailedInvoices() {
		return failedInvoices;
	}

	public BillexGateway getGateway() {
		return gateway;
	}

	public DocumentBasedBillexConfig getBillexConfig() {
		return (DocumentBasedBillexConfig) getConfig();
	}


	/**
	 * Exports the given set of documents. This routine puts the documents
	 * directly into a file and changes the document status to "exported".
	 *
	 * @param documents should be of one of the valid export types
	 */

	public synchronized void export( List documents,
			boolean export )
	throws DataNotFoundException {

		startExport();

		Map children = new HashMap();
		// All after-load filtering is done before the first document is written. Lines are stored
		// under the header's link for exportImpl.
		documents = loadAll( documents, children );

		// this loads the documents from files/datastore

		for ( int i = 0; i < documents.size(); i++ ) {

			Document n = (Document) documents.get( i );
			exportImpl( n, null, 0, export, children );

		}

		finishExport();

	}


	// loads the invoice lines of invoice documents and filters all
	// documents through the after-load action.
	// only documents accepted by that action are returned and put
	// into the children map together with their lines.

	private List loadAll( List documents, Map children )
	throws DataNotFoundException {

		List result = new ArrayList();

		for ( int d = 0; d < documents.size(); d++ ) {

			Document n = (Document) documents.get( d );
			List cl = null;

			// One invalid type aborts the whole batch before anything is written. The
			// before-export action has already run at that point.
			if ( !validTypes.contains( new Value( n.getType() ) ) ) {
				throw new RuntimeException( "Cannot export document "
					+ "of type '" + n.getType() + ": ' " + n );
			}

			if ( n.getType().equals( "InvoiceHeader" ) ||
			     n.getType().equals( "ForeignInvoice" ) ) {

				Collection fl = null;
				if ( n.getType().equals( "InvoiceHeader" ) ) {
					// don't check the actual type of elements of
					// the collection. it IS an invoice line
					fl = n.collectionValue( "InvoiceLines" );
				} else {
					fl = n.collectionValue( "ForeignInvoiceLines" );
				}

				cl = new ArrayList();

				for ( int i = 0; i < fl.size(); i++ ) {

					try {
						// documents which cannot be accessed are skipped

						DocumentLink dl = fl.get( i ).documentLinkValue();
						// Access control is switched off on the link. Only an AccessException from
						// loading skips a line.
						dl.setAccessControl( false );
						Document k = application.getDocument( dl );

						boolean ok = true;

						if ( actionAfterLoad != null ) {
							try {
								BillexInteraction interaction =
									new BillexInteraction( (byte) 3,
										k, null, true );
								// e.g., JSCRIPT(mycheck());
								application.performAction( actionAfterLoad,
									interaction );
								// Only a result of exactly 1 keeps the line. If the action throws,
								// ok stays true and the line is kept.
								ok = interaction.getResult() == 1;
							} catch( Exception e ) {
								application.log( e );
							}
						}

						if ( ok ) {
							cl.add( k );
						}

					} catch( AccessException ace ) {
						// ignore
					}

				}

			}

			// The header is filtered separately. A rejected header drops all its lines with it.
			boolean ok = true;

			if ( actionAfterLoad != null ) {
				try {
					BillexInteraction interaction =
						new BillexInteraction( (byte) 3,
							n, null, true );
					// e.g., JSCRIPT(mycheck());
					application.performAction( actionAfterLoad,
						interaction );
					ok = interaction.getResult() == 1;
				} catch( Exception e ) {
					application.log( e );
				}
			}

			if ( ok ) {

				result.add( n );

				if ( children != null ) {
					children.put(
						new DocumentLink( n ), cl );
				}

			}

		}

		return result;

	}


	/**
	 * Exports the given document. This routine puts the document
	 * directly into a file and changes the document status to "exported".
	 *
	 * @param n the document to export
	 * @param export if true, the export date of the document is set,
	 *    otherwise its cancel date
	 */

	private void exportImpl( Document n, Document head, int currentIndex,
			boolean export, Map childrenLines ) {

		Document config = ( (DocumentBasedBillexConfig) this.config ).getDocument();

		try {

			// always use this document type mapping, even if
			// target datastore references a different database

			String t = (String)
				typeTargetMap.map( n.getType() );

			// filter excludes some types of documents

			if ( t != null ) {

				// create document to export in the right datastore

				Document k = application.create(
					config.stringValue( "TargetDatastore" ), t );
				// Values are copied before the before-save action, so the action sees and may
				// change the filled target.
				copyValues( n, head, currentIndex, k );

				if ( actionBeforeSave != null ) {
					application.performAction( actionBeforeSave,
						new BillexInteraction( (byte) 1, n, k,
							export ) );
				}

				write( k );

				if ( actionAfterSave != null ) {
					application.performAction( actionAfterSave,
						new BillexInteraction( (byte) 2, n, k,
							export ) );
				}

				// now, check if possibly accounting lines have to be merged

				String n_type = n.getType();
				if ( n_type.equals( "InvoiceHeader" ) ||
				     n_type.equals( "ForeignInvoice" ) ) {

					// 1) merge all lines with the same groupby properties

					String groupby = (String)
						( n_type.equals( "InvoiceHeader" ) ?
						  groupings.map( "InvoiceLine" ) :
						  groupings.map( "ForeignInvoiceLine" ) );
					// Lines come only from the list loadAll prepared. Recursive calls for lines
					// skip this branch because their type is a line type.
					List c = (List) childrenLines.get(
						new DocumentLink( n ) );
					if ( groupby != null ) {
						c = group( c, groupby );
					}

					for ( int i = 0; i < c.size(); i++ ) {
						Document ke = (Document) c.get( i );
						// Each line is exported with the new target header as head, so "$head."
						// fields read from the exported header.
						exportImpl( ke, k, i, export, childrenLines );
					}

				}

				// Lines are never marked themselves. Errors in a line are logged inside its own
				// call and do not stop the header being marked.
				if ( n.getType().equals( "InvoiceLine" ) ||
				     n.getType().equals( "ForeignInvoiceLine" ) ) {

					// these lines are exported with the parent doc
					// only

				} else {

					markExported( n, export );

				}

			}

		} catch( Exception e ) {
			application.log( e );
		}

	}


	private void write( Document k )
	throws BaseException, IOException {

		// write document

		Document config = ( (DocumentBasedBillexConfig) this.config ).getDocument();

		// Each enabled output runs in turn. An exception stops the later outputs for this
		// document.
		if ( config.booleanValue( "ExportCsv" ) ) {
			writeCsv( k );
		}

		if ( config.booleanValue( "ExportXls" ) ) {
			writeXls( k );
		}

		if ( config.booleanValue( "ExportXml" ) ) {
			writeXml( k );
		}

		if ( config.booleanValue( "ExportDatastore" ) ) {
			writeDatastore( k );
		}

	}


	private void writeCsv( Document k )
	throws IOException, BaseException {

		OutputStream out = getFile( (byte) 1, k );
		CsvWriter w = new CsvWriter( out );
		writeTable( k, w );
		w.close();
		putFile( (byte) 1, k, out );

	}


	private void writeXls( Document k )
	throws IOException, BaseException {

		OutputStream out = getFile( (byte) 2, k );
		HSSFWriter w = new HSSFWriter( out );
		writeTable( k, w );
		w.close();
		putFile( (byte) 2, k, out );

	}


	private void writeXml( Document k )
	throws IOException {

		OutputStream out = getFile( (byte) 3, k );
		putFile( (byte) 3, k, out );

	}


	private void writeDatastore( Document k )
	throws DatastoreException {

		try {
			k.save( true );
		} catch( ApplicationException ae ) {
			throw new RuntimeException( ae );
		}

	}


	private void writeTable( Document k, Writer w )
	throws FormatterException {

		Table t = new Table( k.size() );
		w.write( t );

		for ( int i = 0; i < k.size(); i++ ) {

			Value v = k.getValue( i );
			SimpleCell n = null;

			// value types: 1 int, 2 double, 3 boolean, 4/5 date and time
			if ( v.getType() == 1 ) {
				n = new SimpleCell( v.intValue() );
			} else if ( v.getType() == 2 ) {
				n = new SimpleCell( v.doubleValue() );
			} else if ( v.getType() == 3 ) {
				n = new SimpleCell( v.booleanValue() );
			} else if ( v.getType() == 4 ||
			            v.getType() == 5 ) {
				// Date and time values are written as their getTime value.
				n = new SimpleCell( v.dateTimeValue().getTime() );
			} else {
				String s = v.stringValue();
				// Null strings are written as empty cells.
				n = new SimpleCell( s == null ? "":s );
			}

			w.write( n );

		}

		w.close( t );

	}


	/**
	 * Returns the open output stream for the given format and document
	 * type, creating the file if needed.
	 */

	private OutputStream getFile( byte trieb, Document k )
	throws FileNotFoundException {

		Document config = ( (DocumentBasedBillexConfig) this.config ).getDocument();
		// Key is format code plus type, e.g. "1:ME_KONTOHEAD". All documents with the same key
		// write into the same stream while it stays in openFiles.
		String hash = trieb + ":" + k.getType();
		OutputStream out = (OutputStream) openFiles.get( hash );
		String export = config.stringValue( "ExportDir" );

		if ( out == null ) {
			File f = new File( makeFilename( export, trieb, k ) );
			out = new FileOutputStream( f );
			openFiles.put( hash, out );
		}

		return out;

	}


	private void putFile( byte trieb, Document k, OutputStream out ) {

		Document config = ( (DocumentBasedBillexConfig) this.config ).getDocument();

		// Only Append 1 closes the stream after every document. Otherwise it stays open and is
		// closed in finishExport.
		if ( config.intValue( "Append" ) == 1 ) {
			try {
				out.flush();
				out.close();
			} catch( IOException ioe ) {
				application.log( ioe );
			}
			String hash = trieb + ":" + k.getType();
			openFiles.remove( hash );
		}

	}


	private String makeFilename( String baseDirectory,
			byte trieb,
			Document k ) {

		Document config = ( (DocumentBasedBillexConfig) this.config ).getDocument();
		String s = null;
		// A Filename property overrides the document type as the file's base name.
		if ( k.getProperty( "Filename" ) != null ) {
			s = k.getProperty( "Filename" ).stringValue();
		} else {
			s = k.getType();
		}

		String ext = null;
		if ( trieb == 1 ) {
			ext = "csv";
		} else if ( trieb == 2 ) {
			ext = "xls";
		} else if ( trieb == 3 ) {
			ext = "xml";
		}

		// get counter

		if ( config.intValue( "Append" ) != 2 ) {
			s = nextFilename( baseDirectory, s, ext );
		}

		return baseDirectory + '/' + s + '.' + ext;

	}


	private String nextFilename( String baseDirectory,
			String name, String ext ) {

		// The cache is keyed by name only, so formats sharing a name share the start value. The
		// existence check still uses the full name with extension.
		Integer i = (Integer) counterCache.get( name );
		if ( i == null ) {
			i = new Integer( 1 );
		}
		int ic = i.intValue();
		File f = new File( baseDirectory + '/' + name
			+ counterFormat.format( ic ) + '.' + ext );

		// Start at the cached number and skip files that already exist. Example: cache empty,
		// Receipt00001.csv exists, Receipt00002.csv does not, so this returns Receipt00002 and
		// caches 2. The next call finds that file and moves to 3.
		while ( f.exists() ) {

			ic++;
			f = new File( baseDirectory + '/' + name +
				counterFormat.format( ic ) + '.' + ext );

		}

		counterCache.put( name, new Integer( ic ) );
		return name + counterFormat.format( ic );

	}


	private void startExport() {

		try {
			if ( actionBeforeExport != null ) {
				application.performAction (
					actionBeforeExport,
					new BillexInteraction( (byte) 4, null, null, true )
				);
			}
		} catch( Exception e ) {
			application.log( e );
		}

	}


	private void finishExport() {

		// Streams left open under Append values other than 1 are closed before the after-export
		// action runs, so that action sees complete files.
		try {
			for ( Iterator i = openFiles.values().iterator();
					i.hasNext(); ) {
				OutputStream out = (OutputStream) i.next();
				try {
					out.flush();
					out.close();
				} catch( IOException ioe ) {
					application.log( ioe );
				}
			}
			openFiles.clear();
			if ( actionAfterExport != null ) {
				application.performAction (
					actionAfterExport,
					new BillexInteraction( (byte) 5, null, null, true )
				);
			}
		} catch( Exception e ) {
			application.log( e );
		}

	}


	private void markExported( Document n, boolean export )
	throws ApplicationException, DatastoreException {

		// true stamps the export date, false the cancel date. Either way the source document is
		// saved.
		if ( export ) {
			n.setValue( "BillexExportDate",
				new DateTime() );
		} else {
			n.setValue( "BillexCancelDate",
				new DateTime() );
		}

		n.save( true );

	}


	/**
	 * Moves all documents of the configured types in the target datastore
	 * to their archive document types.
	 */

	public synchronized void archive() {

		Document conf = ( (DocumentBasedBillexConfig) config ).getDocument();
		String datasource = conf.stringValue( "TargetDatastore" );

		// archive all types of documents
		// this loop should be done once per document type

		for ( Iterator i = archiveMap.iteratorA(); i.hasNext(); ) {

			String type = (String) i.next();
			String archiveType = (String) archiveMap.map( type );
			// list all exported documents and move them to the archive

			Query query = Query.create( false, type );
			CollectionDocument result = application.perform( query, datasource );

			for ( int i2 = 0; i2 < result.getDocumentCount(); i2++ ) {

				// The archive copy is filled before the before-archive action, so the action can
				// inspect both documents.
				Document n = result.getDocument( i2 );
				Document k = application.create( datasource, archiveType );
				copyValues( n, null, 0, k );

				boolean ok = true;

				if ( actionBeforeArchive != null ) {
					try {
						BillexInteraction interaction =
							new BillexInteraction( (byte) 6,
								n, k, true );
						// e.g., JSCRIPT(mycheck());
						application.performAction( actionBeforeArchive, interaction );
						ok = interaction.getResult() == 1;
					} catch( Exception e ) {
						// Here an error in the action skips the document, unlike the after-load
						// filter, which keeps it.
						ok = false;
						application.log( e );
					}
				}

				if ( ok ) {

					try {
						// Save the copy before deleting the original, so a failed save leaves the
						// original in place.
						k.save( true );
						n.delete();

						if ( actionAfterArchive != null ) {
							try {
								application.performAction( actionAfterArchive,
									new BillexInteraction( (byte) 7,
										n, k, true ) );
							} catch( Exception e ) {
								application.log( e );
							}
						}
					} catch( AccessException ace ) {
						application.log( ace );
					} catch( ApplicationException e ) {
						application.log( e );
					} catch( DatastoreException e ) {
						application.log( e );
					}

				}

			}
		}

	}


	// n -> k

	private void copyValues( Document n, Document head, int currentIndex, Document k ) {

		DateTime dt = new DateTime();
		// One timestamp per copied document, so every $now field in it gets the same value.
		dt.round( 13, true );

		// iterate over all entries at k

		for ( int i = 0; i < k.size(); i++ ) {

			Value sourceValues = k.getProperty( i, "Source" );

			if ( sourceValues != null ) {

				Document n2 = n;

				String sourceField = sourceValues.stringValue();

				// A source may list per-type expressions. If nothing matches this type, the target
				// field is left unset.
				sourceField = getSourceTextForType (
					sourceField, n.getType() );

				if ( sourceField != null ) {

					// "$head." is matched in any case, and the rest is evaluated against the
					// parent target document passed in as head.
					if ( sourceField.toLowerCase().startsWith( "$head." ) ) {
						sourceField = sourceField.substring( "$head.".length() );
						n2 = head;
					}

					// currentIndex is the line's zero-based position after grouping, e.g. the
					// third group of lines gets 2.
					sourceField = StringUtils.replace( sourceField, "$index",
						"" + currentIndex );
					sourceField = StringUtils.replace( sourceField, "$Index",
						"" + currentIndex );
					sourceField = StringUtils.replace( sourceField, "$INDEX",
						"" + currentIndex );

					// Any "$now" anywhere in the text, in any case, replaces the whole expression
					// with the timestamp.
					if ( sourceField.toLowerCase().indexOf( "$now" ) != -1 )  {
						k.setValue( i, dt );
					} else {
						try {
							Expression f2 = Expression.parse( sourceField );
							Value vx = f2.eval( n2 );
							k.setValue( i, vx );
						} catch( AccessException ace ) {
							// source property not found for this document
							application.log( ace );
						} catch( ParseException pe ) {
							// invalid format?
							application.log( pe );
						}
					}
				}

			}

		}

	}


	/**
	 * @param sourceField could be a single source field or a collection
	 *   source field in the form of (DocumentType:Field,Field2, ..., DocumentType2:Field ...)
	 * @param documentType the document type
	 * @return if collection, the source field for the given document type
	 */

	private String getSourceTextForType( String sourceField, String documentType ) {

		// Any comma or colon sends the text through the tokenizer. An expression containing either
		// is split as if it were a per-type list.
		if ( sourceField.indexOf( ',' ) == -1 && sourceField.indexOf( ':' ) == -1 ) {
			return sourceField;
		}

		StringTokenizer st = new StringTokenizer( sourceField, "," );
		while( st.hasMoreTokens() ) {
			String token = st.nextToken().trim();
			// A token without a type prefix is returned at once as the default, so tokens after it
			// are never checked. Example: "InvoiceHeader:Total, InvoiceLine:Amount" for
			// InvoiceLine gives "Amount".
			if ( token.indexOf( ':' ) == -1 ) {
				return token;
			}
			String doctype = token.substring( 0, token.indexOf( ':' ) );
			if ( doctype.equals( documentType ) ) {
				return token.substring( token.indexOf( ':' ) + 1 );
			}
		}

		return null;

	}


	// merges documents with equal group keys, summing up accumulating fields

	private List group( List input, String groupFieldsString )
	throws AccessException, DataNotFoundException {

		Document config = ( (DocumentBasedBillexConfig) this.config ).getDocument();
		// TreeMap orders the merged lines by group key, and that order decides each line's $index.
		TreeMap output = new TreeMap();

		// entries in the form DocumentType.Field
		Collection groupAdd = config.collectionValue( "Accumulating" );
		// Group fields may be separated by commas, spaces or tabs.
		List groupFields = (List) CollectionUtils.add( new ArrayList(),
			new StringTokenizer( groupFieldsString, ", \t" ) );

		// Speed: n * log n * set.add

		for ( int i = 0; i < input.size(); i++ ) {

			Document l = (Document) input.get( i );
			String groupBy = getGroupKey( l, groupFields );
			Document group = (Document) output.get( groupBy );

			// The first line with a key is copied as the group document. Fields not listed as
			// accumulating keep that first line's values.
			if ( group == null ) {
				group = new DocumentImpl( l, true, false );
				output.put( groupBy, group );
			} else {
				// recompute values

				for ( int accu = 0; accu < groupAdd.size(); accu++ ) {
					String fieldToAdd = groupAdd.get( accu ).stringValue();
					// Accumulating entries are "DocumentType.Field", e.g. "InvoiceLine.Amount".
					// Only entries for this group's type are added up.
					if ( fieldToAdd.startsWith( group.getType() + "." ) ) {
						fieldToAdd = StringUtils.after( fieldToAdd,
							group.getType() + "." );
						Value toAdd = group.getValue( fieldToAdd );
						Value add = l.getValue( fieldToAdd );
						// operation 0 adds the value
						toAdd.apply( (byte) 0, add );
						group.setValue( fieldToAdd, toAdd );
					}
				}

			}

		}

		List result = (List) CollectionUtils.add( new ArrayList(),
			output.values().iterator() );
		return result;

	}


	private String getGroupKey( Document n, List properties )
	throws AccessException, DataNotFoundException {

		String sep = "<<<$$$>>>";
		StringBuffer buffer = new StringBuffer();

		for ( int i = 0; i < properties.size(); i++ ) {

			if ( i > 0 ) {
				buffer.append( sep );
			}

			String key = (String) properties.get( i );
			Value k = n.getLinkedValue( null, key, false );
			// Missing and null values both become empty, so they fall into the same group. Example
			// key: "4711<<<$$$>>>DE".
			if ( k == null || k.isNull() ) {
				buffer.append( "" );
			} else {
				buffer.append( k.stringValue() );
			}

		}

		return buffer.toString();

	}

}
