package de.norvovex.modules.exchange;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.impl.BasicDaemon;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Datastores;
import com.infodesire.v20.datastore.ExchangeDatastore;
import com.infodesire.v20.datastore.MemoryDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.datastore.TemplateDatastore;
import com.infodesire.v20.datastore.XMLDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.message.Message;
import com.infodesire.v20.message.MessageConstants;
import com.infodesire.v20.message.MessageQueue;
import com.infodesire.v20.message.MessagingException;
import com.infodesire.v20.message.PersistentMessageQueue;
import com.infodesire.v20.util.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ExchangeDaemon extends BasicDaemon implements MessageConstants {

	private Exchange exchange;
	
	private MessageQueue insertMessages;
	private MessageQueue updateMessages;
	private MessageQueue deleteMessages;
	
	/**
	 * Entry ids that Exchange generated during insert processing, keyed by the link of the
	 * Projectile document. Entries are never removed here.
	 */
	private Map newEntryIds = new HashMap();
	
	/**
	 * Loop number. This will be incremented by 1 for
	 * every loop run.
	 */
	private long loop = 0;

	private HashSet availableIds;
	
	/**
	 * After this number of loops,
	 * all projectile contacts will be checked,
	 * whether they have been deleted in exchange.
	 * This is expensive, hence the parameter.
	 */
	private final static int checkDeleteAfterXLoops = 10;

	/**
	 * Pause between loops in milliseconds.
	 */
	private long millisBetweenLoops = 1000;
	
	private boolean nSync = false;
	
	private Document statusInfo;
	
	private Logger mainLogger = Logger.getLogger("exchange.main");
	private Logger mapLogger = Logger.getLogger("exchange.map");
	private Logger historyLogger = Logger.getLogger("exchange.history");
	
	/**
	 * Set once per pass and read by the query iterator inside work().
	 */
	boolean iterateAll;

	// enable BurstImport feature (e.g. for initial projectley fill)
	private boolean burstImport = false;
	
	/**
	 * Direction specific export/import flags.
	 * Do we want to export insert/update/delete from Projectile to Exchange?
	 */
	private boolean exportInserts = true;
	private boolean exportUpdates = true;
	private boolean exportDeletes = true;
	
	/**
	 * Do we want to import insert/update/delete from Exchange to Projectile?
	 */
	private boolean importInserts = true;
	private boolean importUpdates = true;
	private boolean importDeletes = true;
	
	private boolean idle = false;
	
	public ExchangeDaemon() {
	}
	

	@Override
	public void work() {
		
		application.startTransaction();
		
		nSync = false;
		
		
		// The system property overrides the field only when it is set, and it is read again on
		// every run of work().
		if ( System.getProperty( "exchange.burstImport" ) != null )
		    burstImport = Value.toBoolean( System.getProperty( "exchange.burstImport" ) );
		
		historyLogger.debug( "" );
		historyLogger.debug( "------------------------------------------------------------" );
		historyLogger.debug( "Starting ExchangeDaemon" );
		historyLogger.debug( "------------------------------------------------------------" );
		
		mapLogger.debug( "" );
		mapLogger.debug( "------------------------------------------------------------" );
		mapLogger.debug( "Starting ExchangeDaemon" );
		mapLogger.debug( "------------------------------------------------------------" );
		
		mainLogger.debug( "" );
		mainLogger.debug( "------------------------------------------------------------" );
		mainLogger.debug( "Starting ExchangeDaemon" );
		mainLogger.debug( "------------------------------------------------------------" );
		
		if ( statusInfo == null )
			getStatusInfo();
		
		// All three queues must exist before the loop starts. If any of them fails, the daemon
		// does not run.
		try {
			insertMessages = createMessageQueue("insert");
			deleteMessages = createMessageQueue("delete");
			updateMessages = createMessageQueue("update");
		} catch ( MessagingException ex ) {
			application.log( ex );
			return;
		} catch ( DatastoreException ex ) {
			application.log( ex );
			return;
		}		
		
		// The Exchange module may not be registered yet. Poll every 2 s, still honouring stop
		// requests.
		while( exchange == null ) {
			exchange = (Exchange)application.getModule( "Exchange" );
			if ( stopRequest() )
				return;
			try {
				Thread.currentThread().sleep( 2000 );
			} catch ( InterruptedException ex ) {
			}
		}
		
		exchange.getMainDatastore().setSupport(null);
		
		// initial sync
		ExchangeDatastore exchangeDatastore = (ExchangeDatastore)exchange.getExchangeDatastore();
		Document config = ((DocumentBasedExchangeConfig)exchange.getConfig()).getDocument();
		try {
			// If the reload fails, the error is logged and the daemon goes on with the config as
			// it stands.
			config.reload();
		} catch ( Exception ex ) {
			application.log( ex );
		}
		// Case-insensitive substring test: any value containing "projectile" counts.
		boolean leadingSystemIsProjectile = config.stringValue( "LeadingSystem_Contacts" ).toLowerCase().indexOf( "projectile" ) != -1;
		
		// direction specific export/import flag query
		// if hasValue for the requested direction specific
		// field then overwrite default settings of i/e flags
		if(config.hasValue("ExportInserts"))
			this.exportInserts =  config.booleanValue("ExportInserts");
		if(config.hasValue("ExportUpdates"))
			this.exportUpdates = config.booleanValue("ExportUpdates");
		if(config.hasValue("ExportDeletes"))
			this.exportDeletes = config.booleanValue("ExportDeletes");

		if(config.hasValue("ImportInserts"))
			this.importInserts = config.booleanValue("ImportInserts");
		if(config.hasValue("ImportUpdates"))
			this.importUpdates = config.booleanValue("ImportUpdates");
		if(config.hasValue("ImportDeletes"))
			this.importDeletes = config.booleanValue("ImportDeletes");
		
		// Starts at -1 so the first increment gives 0. That makes the first pass both the loop==0
		// pass and a delete-check pass.
		loop = -1;
		while( true ) {
			
			// Each pass runs in its own transaction. The one opened at the top of work() is closed
			// by the first pass.
			application.endTransaction();
			application.startTransaction();
			
			try {
				
				loop++;
				
				if ( stopRequest() ) {
					application.endTransaction();
					return;
				}
				
				try {
					Thread.currentThread().sleep( this.millisBetweenLoops );
				} catch ( InterruptedException ex ) {
				}		
				
				if ( stopRequest() ) {
					application.endTransaction();
					return;
				}
				
				// Projectile leading: its queued updates go to Exchange before the import compares
				if ( leadingSystemIsProjectile )
					processUpdateRequests();
				
				/**
				 * Import new/modified contacts from exchange to projectile.
				 */
				
				Query query = Query.create( false, "ExchangeContact" );
				// Newest first, so that, without iterateAll, the walk can end as soon as it
				// reaches a contact whose LastModificationTime is at or below the stored
				// timestamp.
				query.sort("LastModificationTime", false);
				
				if(burstImport) exchangeDatastore.bufferUpdates();
				
				// When burst import is on, or no timestamp has been stored yet, every Exchange
				// contact is imported. Otherwise the walk stops at the first contact that is not
				// newer than the stored timestamp.
				final DateTime lastTimeStamp = getTimeStampExchange();
				iterateAll = burstImport || ( getTimeStampExchange() == null ); 
				exchangeDatastore.query( query, new QueryResultIterator( application, query ) {
					public boolean iterateImpl( Document exchangeContact ) {
						if ( stopRequest() )
							return false;
						// Every 100 contacts (index 100, 200, ...) the running transaction is
						// ended, so one long import is not held in a single transaction.
						if (getIndex()>0 && getIndex()%100==0) {
							application.endTransaction();
	Server.getServer().profile( "importing exchange contact #"+getIndex() );
	System.gc();
	System.gc();
	System.gc();
	Server.getServer().profile( "importing exchange contact #"+getIndex() );
						}
						if ( getIndex()==100 ) {
							System.setProperty( "com.infodesire.memory.ValuePoolSize", "1000000" );
						}
						DateTime lastModified = exchangeContact.dateTimeValue( "LastModificationTime" );
						// A contact at or below the timestamp stored at the start of the pass is
						// still imported when iterateAll is set. Otherwise it ends the query. A
						// newer contact raises the stored timestamp to its own time, if higher,
						// before it is imported.
						if ( lastModified != null && lastModified.compare( lastTimeStamp )<=0 ) {
							if ( iterateAll )
								;
							else
								return false;
						} else if ( lastModified == null || lastModified.compare( getTimeStampExchange() )>0 ) {
							setTimeStampExchange( lastModified );
						}
						application.log( "iterate #"+( getIndex()+1 ) +": '"+exchangeContact+"'  tstamps: "+lastModified+" > "+getTimeStampExchange() );
						iterateExchangeContact( exchangeContact );
						
						if ( stopRequest() )
							return false;
						return true;
					}
				} );
				if(burstImport)	exchangeDatastore.flushUpdates();
				int processedItems = 0;
				
				// Inserts go before updates. An update to a document inserted in the same pass can
				// then find the new entry id in newEntryIds.
				processedItems += processInsertRequests();
				
				processedItems += processUpdateRequests();
				
				processedItems += processDeleteRequests();
				
				/**
				 * Check for contacts which have been deleted in exchange.
				 * Here we have currently to iterate all contacts in projectile
				 * and query exchange whether or not the exchange contact exists.
				 * This is expensive. It will be done only every 10'th run
				 * (or in the first one).
				 */
				if ( !nSync || ( loop % checkDeleteAfterXLoops )==0 ) {
					if(importDeletes) {
						processedItems += checkForDeletedContacts();
					}
				}
				
				// nSync turns true after the first complete pass. In burst import mode that first
				// pass is the whole job, so the daemon stops itself.
				if ( !nSync ) {
					mainLogger.debug( "leadingSystemIsProjectile="+leadingSystemIsProjectile );
					nSync = true;
					mainLogger.debug( "N'Sync" );
					
					if(burstImport) {
					    System.out.println("Completed BurstImport. Stopping daemon.");
					    stop(); // BurstImport completed now stop the daemon automatically
					}
				} else if ( processedItems==0 ) {
					// Logs "Idle ..." once per idle stretch. Any pass that processes items clears
					// the flag again.
					if ( !idle ) {
						mainLogger.debug( "Idle ..." );
						idle = true;
					} 
				} else {
					idle = false;
				}
				
				// On the first pass only: if no timestamp exists yet, it is set to now. Later
				// passes then import only contacts changed after startup, instead of iterating all
				// of them again.
				if ( loop==0 ) {
					// initial value of timestamp, if non-existent!
					if ( getTimeStampExchange() == null )
						setTimeStampExchange( new DateTime() );
				}
				
				
			} catch ( Exception ex ) {
				// An exception while the connection is fine ends the daemon. An exception while
				// the connection is down waits, polling every 10 s, until it comes back or a stop
				// is requested. It then restarts the pass in a fresh transaction.
				if ( exchangeDatastore.connectionOK() ) {
					application.log( ex );
					application.endTransaction();
					return;
				} else {
					mainLogger.debug( "Connection to server plug is down. Waiting." );
					while( true ) {
						if ( exchangeDatastore.connectionOK() )
							break;
						if ( stopRequest() ) {
							application.endTransaction();
							return;
						}
						try {
							Thread.currentThread().sleep( 10000 );
						} catch ( InterruptedException e ) {
						}				
					}
					mainLogger.debug( "Reconnected." );
					continue;
				}
			}
		}
		
	}
	
	
	/**
	 * Process all delete-requests from projectile.
	 * Delete the corresponding entries in exchange.
	 * 
	 * @return 0 means, that there where no delete requests, or
	 * -1 if interrupted, or the number of processed delete requests.
	 */
	private int processDeleteRequests() {
		
		// One entry per message key: the first message seen wins and later ones with the same key
		// are skipped.
		List deletes = removeDuplicates(deleteMessages);
		
		if ( deletes == null || deletes.size()==0 )
			return 0;
		
		mainLogger.debug( "---------------------------------------------------------------------------" );
		mainLogger.debug( "process delete requests (PDR)" );
		for ( int i=0; i<deletes.size(); i++ ) {
			mainLogger.debug( "d"+i+": "+deletes.get( i ) );
		}
		mainLogger.debug( "---------------------------------------------------------------------------\n\n" );
		
		for ( int i=0; i<deletes.size(); i++ ) {
			
			if ( stopRequest() )
				return -1;
			
			ExchangeMessage message = (ExchangeMessage)deletes.get( i );
			
			// only process DELETE requests if configured 
			// for direction projectile -> exchange
			if (exportDeletes) {
				Document exchangeContact = exchange.getExchangeContact( message.getEntryId() );
				if ( exchangeContact != null ) {
					try {
						mainLogger.debug( "PDR: delete "+exchangeContact );
						exchangeContact.delete();
						historyLogger.debug( "PDR delete "+exchangeContact.debug() );
					} catch ( DataNotFoundException ex ) {
						mainLogger.info( "PDR: was already deleted "+exchangeContact+", OK" );
					} catch ( Exception ex ) {
						// deletion in exchange failed
						// try later.
						mainLogger.info( "PDR: cannot delete "+exchangeContact+" reason: '"+ex+"' ... will try later" );
						deletes.add( message );
						application.log( ex );
						if ( stopRequest() )
							return -1;
						try {
							Thread.currentThread().sleep( 1000 );
						} catch ( InterruptedException ex1 ) {
						}
						if ( stopRequest() )
							return -1;
					}
				} else {
					mainLogger.debug( "PDR: contact "+message.getKey()+" was already deleted in exchange ... good." );
				}
			}
			// Remove request from input queue:
			// processed, OR not allowed as export direction
			try {
				// The request is removed in every case: when it was processed, when the contact
				// was already gone, and when exportDeletes is off.
				deleteMessages.remove( message );
			} catch ( MessagingException ex ) {
				application.log( ex );
			}
		}
		// The count is the number of deduplicated requests, not the number of successful
		// deletions.
		return deletes.size();
	}
	
	
	/**
	 * Process all insert-requests from projectile. 
	 * Create corresponding entries in exchange by calling
	 * exchange.createInExchange() (this method also maps all properties
	 * from projectile to an exchange contact). Afterwards store the
	 * EntryId field, which has been created by exchange, in projectile.
	 * 
	 * @return 0 means, that there where no insert requests, or
	 * -1 if interrupted, or the number of processed insert requests.
	 */
	private int processInsertRequests() {
			
		// A null queue gives null. Callers treat that the same as an empty list.
		List inserts = removeDuplicates(insertMessages);
		
		if ( inserts == null || inserts.size()==0 )
			return 0;	
		
		mainLogger.debug( "----------------------------------------------------------------------------" );
		mainLogger.debug( "process insert requests (PIR)" );
		for ( int i=0; i<inserts.size(); i++ ) {
			mainLogger.debug( "i"+i+": "+inserts.get( i ) );
		}
		mainLogger.debug( "----------------------------------------------------------------------------\n\n" );
					
		for ( int i=0; i<inserts.size(); i++ ) {
			
			if ( stopRequest() )
				return -1;
			
			ExchangeMessage message = (ExchangeMessage)inserts.get( i );
			if (exportInserts) {	
					// only process INSERT requests if configured 
					// for direction projectile -> exchange
					Document document = null;
					try {
						DocumentLink link = message.getDocumentLink(); 
						// Access control is switched off so the daemon can load any document named
						// in a request.
						link.setAccessControl( false );
						document = application.getDocument( link );
					} catch ( AccessException ex ) {
					} catch ( DataNotFoundException ex ) {
						mainLogger.info( "PIR: Scheduled insert of "+message.getKey()+" cannot be performed, because document has already been deleted." );
						continue;
					} catch ( DatastoreException ex ) {
						application.log( ex );
						continue;
					} catch ( MalformedDocumentLinkException ex ) {
						application.log( ex );
						continue;
					}
					Document exchangeContact = exchange.createInExchange( document );
					try {
						mainLogger.debug( "PIR: insert "+exchangeContact );
						exchangeContact.save( true );
						historyLogger.debug( "PIR: insert "+exchangeContact.debug() );
						// The field is named "Entryid" on the Exchange side and "EntryId" on the
						// Projectile side. When they differ, the new Exchange id is written back
						// to Projectile. It is also remembered for updates later in the same pass.
						if ( !exchangeContact.getValue( "Entryid" ).equals( document.getValue( "EntryId" ) ) ) {
							try {
								// store newly generated entry id back into projectile contact:							
								String newEntryId = exchangeContact.stringValue( "Entryid" );
								document.setValue( "EntryId", newEntryId );
								mainLogger.debug( "PIR: update "+document );
								document.save( true );
								newEntryIds.put( new DocumentLink( document ), newEntryId );
								historyLogger.debug( "PIR: update "+document );
								
							} catch ( Exception ex ) {
								mainLogger.info( "PIR: cannot store newly created exchange id in document "+document+" reason: '"+ex );
							}
						}			
					} catch ( Exception ex ) {
						// insertion into exchange failed
						// try later.
						mainLogger.info( "PIR: cannot insert "+exchangeContact+" reason: '"+ex+"' ... will try later" );
						inserts.add( message );
						application.log( ex );
						if ( stopRequest() )
							return -1;
						try {
							Thread.currentThread().sleep( 1000 );
						} catch ( InterruptedException ex1 ) {
						}				
						if ( stopRequest() )
							return -1;					
					}

			}
			// Remove request from input queue:
			// processed, OR not allowed as export direction
			try {
				// Removed whether the insert ran or exportInserts is off.
				insertMessages.remove( message );
			} catch ( MessagingException ex ) {
				application.log( ex );
			}
		}
		return inserts.size();
	}
	
	
	/**
	 * Process all update-requests from projectile. 
	 * Update corresponding entries in exchange. If there
	 * is no corresponding ExchangeContact in exchange, then
	 * schedule the document for insertion via insert().
	 * 
	 * @return 0 means, that there where no update requests, or
	 * -1 if interrupted, or the number of processed update requests.
	 */
	private int processUpdateRequests() {
		
		List updates = removeDuplicates(updateMessages);
		
		if ( updates == null || updates.size()==0 )
			return 0;
		
		mainLogger.debug( "---------------------------------------------------------------------------" );
		mainLogger.debug( "process update requests (PUR)" );
		for ( int i=0; i<updates.size(); i++ ) {
			mainLogger.debug( "u"+i+": "+updates.get( i ) );
		}
		mainLogger.debug( "---------------------------------------------------------------------------\n\n" );
		
		((ExchangeDatastore)exchange.getExchangeDatastore()).bufferUpdates();
		for ( int i=0; i<updates.size(); i++ ) {
			
			if ( stopRequest() ) {
				((ExchangeDatastore)exchange.getExchangeDatastore()).flushUpdates();
				return -1;
			}
			
			ExchangeMessage message = (ExchangeMessage)updates.get( i );

			// only process UPDATE requests if configured 
			// for direction projectile -> exchange
			if (exportUpdates) {
			
					Document document = null;
					try {
						DocumentLink link = message.getDocumentLink(); 
						link.setAccessControl( false );
						document = application.getDocument( link );
					} catch ( AccessException ex ) {
					} catch ( DataNotFoundException ex ) {
						mainLogger.info( "PUR: Scheduled update of "+message.getKey()+" cannot be performed, because document has already been deleted." );
						continue;
					} catch ( DatastoreException ex ) {
						application.log( ex );
						continue;
					} catch ( MalformedDocumentLinkException ex ) {
						application.log( ex );
						continue;
					}
	
					mainLogger.debug( "PUR: find in exchange for "+document );
					
					String entryId = document.stringValue( "EntryId" );
					// A document inserted earlier in this pass may not carry its entry id yet.
					// Fall back to the id recorded by processInsertRequests.
					if ( entryId == null ) {
						// document might have been inserted in this loop !!
						// try find entry id:
						entryId = (String)newEntryIds.get( new DocumentLink( document ) );
						if ( entryId != null )
							document.setValue( "EntryId", entryId );
					}
					
					Document exchangeContact = exchange.getExchangeContact( entryId );
					
					mainLogger.debug( "PUR: found in exchange for "+document+": "+exchangeContact );			
					
					// With no Exchange peer, the document is queued as an insert. Inserts are
					// processed before updates, so it is created on the next pass.
					if ( exchangeContact == null ) {
						insert( document );
					} else {
						mainLogger.debug( "PUR: before update P2E "+document+" "+exchangeContact );			
						updateP2E( document, exchangeContact );
						mainLogger.debug( "PUR: after update P2E "+document+" "+exchangeContact );			
					}
			}
			// Remove request from input queue:
			// processed, OR not allowed as export direction
			try {
				updateMessages.remove( message );
			} catch ( MessagingException ex ) {
				application.log( ex );
			}
		}
		((ExchangeDatastore)exchange.getExchangeDatastore()).flushUpdates();
		return updates.size();
	}		
	
	
	/**
	 * Maps a Projectile document onto its Exchange contact and saves it. If the save fails, the
	 * document is queued for update again and the daemon pauses for 1 s.
	 */
	private void updateP2E( Document document, Document exchangeContact ) {
		exchange.map( document, exchangeContact, false );
		try {
			try {
				mainLogger.debug( "UP2E: update "+exchangeContact );
				exchangeContact.save( true );
				historyLogger.debug( "UP2E: update "+exchangeContact.debug() );
			} catch ( DataNotFoundException ex1 ) {
				// if trying to update this contact, then
				// I had previously deleted it (or it had been deleted)
				// Hence I have to insert it here (again)
				exchangeContact.setState( (byte) 0 );
				mainLogger.debug( "UP2E: insert "+exchangeContact );
				exchangeContact.save( true );
				historyLogger.debug( "UP2E: insert "+exchangeContact.debug() );
			}			

		} catch ( Exception ex ) {
			// update of exchange contact failed
			// try later.
			// delete the message from update queue, and put a new
			// update message back into the queue
			mainLogger.info( "UP2E: cannot update "+exchangeContact+" reason: '"+ex+"' ... will try later" );
			// The failed update is queued again rather than dropped, so a later pass retries it.
			update( document );
			application.log( ex );
			if ( stopRequest() )
				return;
			try {
				Thread.currentThread().sleep( 1000 );
			} catch ( InterruptedException ex1 ) {
			}				
			if ( stopRequest() )
				return;					
		}
	}
		
	/**
	 * Reverse direction of updateP2E. Here a failure is only logged and not queued again, so the
	 * next change in Exchange has to bring it back.
	 */
	private void updateE2P( Document exchangeContact, Document document ) {
		exchange.remap( exchangeContact, document, false );
		try {
			try {
				mainLogger.debug( "UE2P: update "+document );
				document.save( true );
				historyLogger.debug( "UE2P: update "+document.debug() );
			} catch ( DataNotFoundException ex1 ) {
				// Same re-insert path as in updateP2E, for a Projectile document that has
				// vanished.
				document.setState( (byte) 0 );
				mainLogger.debug( "UP2E: insert "+document );
				document.save( true );
				historyLogger.debug( "UP2E: insert "+document.debug() );
			}			
		} catch ( Exception ex ) {
			// update failed.
			application.log( ex );
		}
	}	
	
	
	/**
	 * One Exchange contact may feed both a Customer and a Contact in Projectile. The customer side
	 * is handled first and the contact side second, independently.
	 */
	final void iterateExchangeContact( Document exchangeContact ) {
		
		if ( exchange.hasCustomerInformation( exchangeContact ) ) {
			Document customer = exchange.findPeerCustomer( exchangeContact );
			if ( customer != null ) {
				if(importUpdates) {
					if ( !exchange.areEqual( customer, exchangeContact, false ) ) { // update Projectile-contact with data from Exchange-contact
						updateE2P( exchangeContact, customer );
					} else {
						mainLogger.debug( "IEC: are equal: '"+exchangeContact+"' and '"+customer+"'" );				
					}			
				}
				
			} else {
				customer = exchange.findCustomer( exchangeContact );
				if ( customer == null ) {
					if(importInserts) {
						customer = exchange.createCustomer( exchangeContact );
						if ( customer != null ) {	
							try {
								mainLogger.debug( "IEC-Cu: insert: "+customer );
								customer.save( true );
								historyLogger.debug( "IEC-Cu: insert: "+customer.debug() );
								mainLogger.debug( "IEC-Cu: export keys: "+exchangeContact );
								// Projectile keys are written back into the Exchange contact and
								// saved. The next pass then finds it through findPeerCustomer
								// instead of creating another customer.
								exchange.exportProjectileKeys( customer, null, exchangeContact );
								historyLogger.debug( "IEC-Cu: export keys: "+exchangeContact.debug() );
								exchangeContact.save(true);
							} catch ( Exception ex ) {
								mainLogger.debug( ex.toString() );
								application.log( ex );
							}
							
						}
					}
					
				} else {
					// A matching customer is linked to this Exchange contact only when the contact
					// has no contact information. Otherwise the contact branch below deals with
					// it.
					if ( exchange.hasContactInformation( exchangeContact ) ) {
						mainLogger.debug( "IEC: do nothing, this is not a customer-peer" );
					} else {
						// a customer-peer for exchange contact cannot be found,
						// but a matching customer exists:
						// link it to the exchange contact and update it
						if(importUpdates) {
							// Linking means copying the Exchange "Entryid" into the customer's
							// "EntryId" before the update saves it.
							customer.setValue("EntryId", exchangeContact.getValue("Entryid"));
							updateE2P( exchangeContact, customer );
						}
					}
				}
			}
		}
		
		if ( exchange.hasContactInformation( exchangeContact ) ) {
			Document contact = exchange.findPeerContact( exchangeContact );
			if ( contact != null ) {
				if(importUpdates) {
					if ( !exchange.areEqual( contact, exchangeContact, false ) ) {		
						updateE2P( exchangeContact, contact );
					} else {
						mainLogger.debug( "IEC: are equal: '"+exchangeContact+"' and '"+contact+"'" );				
					}			
				}
			} else {
				if(importInserts) {
					contact = exchange.createContact( exchangeContact );
					if ( contact != null ) {
						try {
							mainLogger.debug( "IEC-Co: insert: "+contact );
							contact.save(true);
							historyLogger.debug( "IEC-Co: insert: "+contact.debug() );
							mainLogger.debug( "IEC-Co: export keys: "+exchangeContact );
							// Same key write-back as for customers, so the new contact is found as
							// a peer next time.
							exchange.exportProjectileKeys( null, contact, exchangeContact );
							historyLogger.debug( "IEC-Co: export keys: "+exchangeContact.debug() );
							exchangeContact.save(true);
						} catch ( Exception ex ) {
							mainLogger.debug( ex.toString() );
							application.log( ex );
						}
						
					}
				}
			}
		}
	}	
	
	/**
	 * Checks all contacts in Projectile regarding
	 * their EntryIds. If an EntryId points to a
	 * non-existent exchange contact, then this
	 * contact is deleted from projectile.
	 */
	private int checkForDeletedContacts() {
		
		int processedItems = 0;
		try {
			// All Exchange ids are fetched once into a set, so each Projectile document costs a
			// set lookup instead of a query to Exchange.
			availableIds = ((ExchangeDatastore)exchange.getExchangeDatastore()).getAllIds();
			Query query = new Query();
			query.setAccessControl( false );
			query.addType( "Customer" );
			query.addType( "Contact" );
			CollectionDocument documents = exchange.getMainDatastore().query( query );
			for ( int i=0; i<documents.getDocumentCount(); i++ ) {
				Document document = documents.getDocument( i );
				String entryId = document.stringValue( "EntryId" );
				// Documents without an EntryId were never linked to Exchange and are left alone.
				if ( entryId != null && !availableIds.contains( entryId ) ) {
					try {
						mainLogger.debug( "CFD: delete "+document );
						document.delete();
						historyLogger.debug( "CFD: delete "+document.debug() );
						processedItems++;
					} catch ( DataNotFoundException ex ) {
					} catch ( Exception ex ) {
						application.log( ex );	
					}
				}
			}
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}
		
		return processedItems;
	}
	
	/**
	 * Schedule a document for deletion in exchange.
	 */
	protected synchronized void delete( Document document ) {

		if ( stopRequest() )
			return;

		try {
			if ( this.deleteMessages == null )
				this.deleteMessages = createMessageQueue("delete");
			mainLogger.debug( "DEL: schedule for delete "+document );				
			deleteMessages.send( new ExchangeMessage( document.stringValue( "EntryId" ), new DocumentLink( document ) ) );
		} catch ( MessagingException ex ) {
			application.log( ex );
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}
	}
	
	/**
	 * Schedule a document for insertion in exchange.
	 */
	protected synchronized void insert( Document document ) {

		if ( stopRequest() )
			return;

		try {
			if ( this.insertMessages == null )
				this.insertMessages = createMessageQueue("insert");
			mainLogger.debug( "INS: schedule for insert "+document );				
			insertMessages.send( new ExchangeMessage( document.stringValue( "EntryId" ), new DocumentLink( document ) ) );
		} catch ( MessagingException ex ) {
			application.log( ex );
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}
	}

	/**
	 * Schedule a document for update in exchange.
	 */
	protected synchronized void update( Document document ) {
		if ( stopRequest() )
			return;
		
		try {
			if ( this.updateMessages == null )
			this.updateMessages = createMessageQueue("update");
			mainLogger.debug( "UPD: schedule for update "+document );				
			updateMessages.send( new ExchangeMessage( document.stringValue( "EntryId" ), new DocumentLink( document ) ) );
		} catch ( MessagingException ex ) {
			application.log( ex );
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}
	}

	public long getMillisBetweenLoops() {
		return millisBetweenLoops;
	}

	public void setMillisBetweenLoops(long millisBetweenLoops) {
		this.millisBetweenLoops = millisBetweenLoops;
	}
	
	private boolean contains( Vector vector, DocumentLink documentLink ) {
		HashSet set = new HashSet();
		for ( int i=0; vector != null && i< vector.size(); i++ ) {
			Document document = (Document)vector.get( i );
			DocumentLink currentLink = new DocumentLink( document );
			if ( currentLink.equals( documentLink ) )
				return true;
		}
		return false;
	}
	
	public boolean nSync() {
		return nSync;
	}
	
	
	/**
	 * Loads the Settings document "ExchangeDaemonStatus"/"Default", or builds a new one when none
	 * is found. It is saved on every call.
	 */
	private void getStatusInfo() {
		try {
			statusInfo = application.getDocument( new DocumentLink( ".", "Settings", "ExchangeDaemonStatus", Value.create( "Default" ) ) );
		} catch ( DataNotFoundException ex ) {
		} catch ( Exception ex ) {
			application.log( ex );
		}
		if ( statusInfo == null ) {
			statusInfo = new DocumentImpl( application, application.getDatastore( "Settings" ) );
			statusInfo.setType( "ExchangeDaemonStatus" );
			try {
				statusInfo.addValue( "Name", new Value( "Default" ), true );
				statusInfo.addValue( "TimeStampExchange", new Value( (byte) 5 ), false );
			} catch ( DuplicateValueException ex1 ) {
			}
		}
		try {
			statusInfo.save( true );
		} catch ( Exception ex ) {
			application.log( ex );
		}
	}
	
	/**
	 * Reloads the status document on every call, so the stored timestamp is read fresh each time.
	 */
	final DateTime getTimeStampExchange() {
		getStatusInfo();
		return statusInfo.dateTimeValue( "TimeStampExchange" );
	} 

	/**
	 * Saved at once, so the import position is persisted while the import runs.
	 */
	final void setTimeStampExchange( DateTime d ) {
		statusInfo.setValue( "TimeStampExchange", d );
		try {
			statusInfo.save( true );
		} catch ( Exception ex ) {
			application.log( ex );
		}
	}
	
	
	/**
	 * Export is just a scheduled update. If there is no Exchange peer, processUpdateRequests turns
	 * it into an insert.
	 */
	public void forceExport( Document document ) {
		update( document );
	}
	
	/**
	 * Queues a customer or contact saved (as an update) or deleted in Projectile for the daemon,
	 * when the module Exchange is configured; not the daemon's own (its main datastore has no support).
	 */
	public static void queue( Document document, boolean deleted ) {
		if ( !document.getApplication().hasModule( "Exchange" ) || document.getDatastore().getSupport() == null )
			return;
		ExchangeDaemon daemon = new ExchangeDaemon();
		daemon.setApplication( document.getApplication() );
		if ( deleted )
			daemon.delete( document );
		else
			daemon.update( document );
	}
	
	
	private List removeDuplicates(MessageQueue messageQueue) {
		if(messageQueue==null) return null;
		
		HashSet duplicates =new HashSet();
		List result = new ArrayList();
		try {
			// If iteration fails partway, the error is logged and the messages collected so far
			// are returned.
			Iterator i = messageQueue.iterator();
			while(i.hasNext()) {
				Message message = (Message)i.next();
				if(duplicates.contains(message.getKey())) continue;
				
				duplicates.add(message.getKey());
				result.add(new ExchangeMessage(message));
			}
			
		} catch ( MessagingException ex ) {
			application.log( ex );
		}
		return result;
	}
	
	/** used by daemon only */
	private MessageQueue createMessageQueue(String name)
	throws MessagingException, DatastoreException {
		// All three queues share one persistent XML datastore and are told apart by name. Pending
		// requests therefore survive a restart.
		Datastore messageDatastore = null;
		messageDatastore = application.getDatastore( "ExchangeMessages" );
		if ( messageDatastore == null ) {
			Datastores datastores = application.getDatastores();
			String dataDir = application.fullname( "data/messages/exchange" );
			new File( dataDir ).mkdirs();
			// The datastore and its template store are registered on first use only. Later calls
			// find it already registered.
			datastores.add( new XMLDatastore( "ExchangeMessages", application, dataDir, false ) );
			datastores.add( new MemoryDatastore( "ExchangeMessages Templates", application ) );
			application.getDatastore( "ExchangeMessages" ).
					setTemplateDatastore( new TemplateDatastore( application.getDatastore( "ExchangeMessages Templates" ) ) );
			messageDatastore = application.getDatastore( "ExchangeMessages" );
		}
		return new PersistentMessageQueue( messageDatastore, name );
	}
	
}
