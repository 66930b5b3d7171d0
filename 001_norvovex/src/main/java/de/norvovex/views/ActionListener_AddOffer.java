/*
 * Adds lines to the offer shown in the view stored under application data "CurrentOffer", one line
 * for each entry selected in the triggering view's "Entries" list, with the action command
 * choosing how each OfferLine is built. For "IncludeResources" the estimated times of the offer
 * project's jobs are first summed per resource. Each new line gets the source document's
 * additional text fields copied, is compared by its "Source" value with the existing offer lines,
 * and is saved only when none matches. The select view then closes, or shows the duplicate
 * messages if any were found.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.OfferHeader;
import de.norvovex.project.OfferLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for the creation of offer lines of different types. An
 * OfferLine object will be created for each line which will create the correct line
 * depending on the information given in the parameters. The actionEvent determines the
 * OfferLine type:
 * <p>
 * - "IncludeJobs"
 * - "IncludeBudgets"
 * - "IncludeItems"
 * - "IncludeResourceUsages"
 * - "IncludeResources"
 * <p>

 */
public class ActionListener_AddOffer implements ExtendedActionListener {

	public void actionPerformed( ActionEvent e ) throws Exception {

		View view = (View)e.getSource( );
		Application application = view.getApplication( );
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		// The recalculate cache is passed only for "IncludeJobs"; the other byte-coded
		// constructors get null.
		RecalculateCache recalculateCache = projectile.getRecalculateCache( );

		View currentOfferView = (View)application.getData( "CurrentOffer" );
		Document offer = currentOfferView.getDocument( );
		Document selectList = view.getDocument( );
		Collection list = selectList.collectionValue( "Entries" );
		Collection offerLines = offer.collectionValue( "OfferLines" );
		ItemString errorList = new ItemString( "\n" );
		boolean errorOccured = false;

		for ( int k = 0; k < list.size( ); k++ ) {
			if ( list.isSelected( k ) ) {
				DocumentLink link = list.get( k ).documentLinkValue( );
				Document document = null;

				OfferLine offerLine = null;
				try {
					document = application.getDocument( link );
				} catch (AccessException e1) {
					application.log( e1 );
					continue;
				} catch (DataNotFoundException dnfe) {
					application.log( dnfe );
					continue;
				}

				try {
					if ( e.getActionCommand( ).equals( "IncludeJobs" ) ) {
						offerLine = new OfferLine( offer, document, (byte)0, recalculateCache );
					}

					else if ( e.getActionCommand( ).equals( "IncludeBudgets" ) ) {
						offerLine = new OfferLine( offer, document, (byte)1, null );
					}

					else if ( e.getActionCommand( ).equals( "IncludeItems" ) ) {
						offerLine = new OfferLine( offer, document, (byte)2, null );
					}

					else if ( e.getActionCommand( ).equals( "IncludeResourceUsages" ) ) {
						offerLine = new OfferLine( offer, document, (byte)3, null );
					} else if ( e.getActionCommand( ).equals( "IncludeResources" ) ) {
						// The map is rebuilt for each selected entry and maps each resource link
						// to the summed EstimatedTime of the jobs using it. Example: two jobs on
						// resource R with 4.0 and 2.5 give R a total of 6.5.
						Map resourceMap = new HashMap( );

						OfferHeader offUtil = new OfferHeader( offer );
						Document project = offUtil.getProject( );

						// Without a project an empty map is passed to OfferLine.
						if ( project != null ) {

							Project projectUtil = new Project( project );
							CollectionDocument jobs = projectUtil.getJobs( true );

							for ( int j = 0; j < jobs.getDocumentCount( ); j++ ) {
								Document job = jobs.getDocument( j );

								if ( job.hasValue( "ResourceItem" ) && !job.getValue( "ResourceItem" ).isNull( ) ) {
									DocumentLink resourceLink = job.documentLinkValue( "ResourceItem" );
									double estimatedTime = job.doubleValue( "EstimatedTime" );
									if ( resourceMap.containsKey( resourceLink ) ) {
										double estimatedSum = ( (Double)resourceMap.get( resourceLink ) ).doubleValue( );
										estimatedSum += estimatedTime;
										resourceMap.put( resourceLink, new Double( estimatedSum ) );
									} else {
										resourceMap.put( resourceLink, new Double( estimatedTime ) );
									}
								}
							}
						}
						offerLine = new OfferLine( offer, document, resourceMap );
					}

				} catch (Exception ex) {
					application.handleException( ex );
					continue;
				}

				Document line = offerLine.getDocument( );

				// copy the additional text fields of the source document
				if ( document.hasAdditionalInformation( ) ) {
					Document srcAdditionalDocument = document.getAdditionalInformation( false );
					Document destAdditionalDocument = line.getAdditionalInformation( true );

					if ( srcAdditionalDocument != null ) {
						// The loop builds "Text0" plus i, giving "Text01" to "Text09"; Text10 is
						// handled separately, because i = 10 would give "Text010".
						for ( int i = 1; i < 10; i++ ) {
							if ( ( srcAdditionalDocument.getValue( "Text0" + new Value( i ).stringValue( ) ) != null )
									&& ( !srcAdditionalDocument.getValue( "Text0" + new Value( i ).stringValue( ) ).isNull( ) ) ) {
								destAdditionalDocument.setValue( "Text0" + new Value( i ).stringValue( ), srcAdditionalDocument
										.getValue( "Text0" + new Value( i ).stringValue( ) ).stringValue( ) );
							}
						}

						if ( ( srcAdditionalDocument.getValue( "Text10" ) != null ) && ( !srcAdditionalDocument.getValue( "Text10" ).isNull( ) ) ) {
							destAdditionalDocument.setValue( "Text10", srcAdditionalDocument.getValue( "Text10" ).stringValue( ) );
						}

						destAdditionalDocument.save( true );
					}
				}

				// Same duplicate rule as for invoices: the loop stops at the first existing offer
				// line with an equal "Source" and records one message per duplicate.
				Value source = line.getValue( "Source" );
				boolean exists = false;
				for ( int l = 0; ( l < offerLines.size( ) ) && ( !exists ); l++ ) {
					DocumentLink sourceLink = offerLines.get( l ).documentLinkValue( );
					sourceLink.setAccessControl( false );

					try {
						Document sourceDocument = application.getDocument( sourceLink );
						Value test = sourceDocument.getValue( "Source" );
						if ( ( test != null ) && ( test.equals( source ) ) ) {
							errorList.add( new String( application.getCaption( "An OfferLine with this source already exists" )
									+ ": " + application.getCaption( source.documentLinkValue( ) ) ) );
							exists = true;
							errorOccured = true;
						}
					} catch (Exception ex) {
						application.handleException( ex );
						continue;
					}
				}
				if ( !exists ) {
					try {
						line.save( true );
					} catch (DatastoreException e1) {
						application.log( e1 );
						continue;
					}
				}
			}
		}

		if ( !errorOccured ) {
			application.close( view );
		} else {
			view.showDialog( new ViewDialog( (byte)1, errorList.toString( ), "" ) );
		}

	}
}
