/*
 * Maintains function point documents. During validity checking it requires the fields that do not
 * apply to the point's category to be empty. After each insert or update it computes the point's
 * MKII value and carries it up the chain of parent points. A point's MKII is the sum of its sub
 * points' stored MKII plus weighted counts of FTRs, incoming and outgoing data elements and RETs,
 * with the weights taken from the FunctionPoints customization when it exists. Each recalculated
 * point is saved and its parent is then recalculated, so one change ripples up to the top of the
 * chain.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_FPs implements ExtendedActionListener {


    @Override
    public void actionPerformed( ActionEvent evt ) throws Exception {
        Document document = (Document)evt.getSource();

        if ( evt.getActionCommand().equals( "AfterCreate" ) ) {
            
        } else if ( evt.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if ( evt.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if ( evt.getActionCommand().equals( "BeforeInsert" ) || evt.getActionCommand().equals( "BeforeUpdate" ) ) {

        } else if ( evt.getActionCommand().equals( "AfterInsert" ) || evt.getActionCommand().equals( "AfterUpdate" ) ) {

            // setMKII saves this document and its ancestors. Datastore actions are switched off
            // for that span, and the finally block switches them back on even if setMKII throws.
            document.getDatastore().activateActions( false );

            try {
                setMKII( document );
            } finally {
                document.getDatastore().activateActions( true );
            }

        } else if ( evt.getActionCommand().equals( "BeforeDelete" ) ) {

        }
    }


    /**
     * Returns false when any check fails, after storing the validity on the document; returns true
     * otherwise.
     */
    protected boolean valid( Document fpDocument ) {
        Application application = fpDocument.getApplication();

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( fpDocument );

        acceptChange( fpDocument );

        // Merges the validator's result with the document's own validity; a null result here means
        // no problem has been found so far.
        if ( validity == null ) {
            validity = fpDocument.getValidity();
        } else {
            validity.add( fpDocument.getValidity() );
        }

        String category = "";

        //
        // this method uses a generic approach to verify the fields
        // which have to be empty depending on the category of the FP
        //
        if ( !fpDocument.getValue( "Category" ).isNull() ) {
            // An empty Category skips all of the category checks.
            category = fpDocument.stringValue( "Category" );

            String[] emptyFields = new String[ 0 ];
            String[] emptyCollections = new String[ 0 ];


            // Category N forbids the seven data-element and FTR-count fields and the FTRs
            // collection. T forbids sub points, and F forbids sub points and FTRs. Any other
            // category checks nothing, because both arrays stay empty.
            if ( category.equals( "N" ) ) {
                emptyFields = new String[ ]{ "OutDETs", "OutTrivialDETs", "OutSichtDETs", "InDETs", "DETs", "SetOfDETs", "NumberFTRs" };
                emptyCollections = new String[ ]{ "FTRs" };

            } else if ( category.equals( "T" ) ) {
                emptyCollections = new String[ ]{ "SubFPs" };

            } else if ( category.equals( "F" ) ) {
                emptyCollections = new String[ ]{ "SubFPs", "FTRs" };

            }

            for ( int i = 0; i < emptyFields.length; i++ ) {

                String field = emptyFields[ i ];

                // Each filled field is flagged separately on the same validity, which is created
                // at the first offence.
                if ( !fpDocument.getValue( field ).isNull() ) {

                    String message = application.getCaption( "Error",
                            "For this type of function points field"
                            + " must not be filled" );

                    if ( validity == null ) {

                        validity = new DocumentValidity( fpDocument,
                                (byte) 2, null );

                    }
                  
                
                    validity.invalidateField( field, (byte) 2, message );
                }
            }


            for ( int i = 0; i < emptyCollections.length; i++ ) {
                String field = emptyCollections[ i ];

                ValueList coll = fpDocument.collectionValue( field );

                // A collection counts as filled when it holds at least one entry.
                if ( coll.size() > 0 ) {

                    String message = application.getCaption( "Error",
                            "For this type of function points collection field"
                            + " must be empty" );


                    if ( validity == null ) {

                        validity = new DocumentValidity( fpDocument,
                                (byte) 2, null );

                    }

                  
                    validity.invalidateField( field, (byte) 2, message );
                }
            }
        }

        if ( validity != null ) {
            fpDocument.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


    protected boolean acceptChange( Document document ) {

        DocumentValidity validity = null;

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }





    /**
     * Recomputes and saves MKII for fpDoc, then recurses into its parent. The recursion stops at a
     * point whose ParentFP is empty or whose parent cannot be loaded.
     */
    protected void setMKII( Document fpDoc ) {

        Application application = fpDoc.getApplication();

        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

        //
        // sum up MKII of sub functions
        //
        double subFPSum = 0.0;

        ValueList subFPs = fpDoc.collectionValue( "SubFPs" );

        // Uses the MKII already stored on each sub point rather than calculating it again. A sub
        // point that cannot be read adds nothing: an access failure is passed over silently and a
        // datastore failure is logged.
        for ( int i = 0; i < subFPs.size(); i++ ) {
            DocumentLink subLink = subFPs.get( i ).documentLinkValue();
            // Access control is switched off on the link before the sub point is loaded.
            subLink.setAccessControl( false );

            Document subFPDoc = null;

            try {
                subFPDoc = application.getDocument( subLink );
            } catch ( AccessException ex ) {
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            if ( subFPDoc != null ) {
                subFPSum += subFPDoc.doubleValue( "MKII" );
            }
        }

        // Each empty numeric field counts as zero in the formula below.
        double outDet = 0.0;        //  outgoing data elements per FTR

        if ( ! fpDoc.getValue( "OutDETs" ).isNull() ) {
            outDet = fpDoc.doubleValue( "OutDETs" );
        }

        double outDetFile = 0.0;        //  outgoing data elements per FTR

        if ( !fpDoc.getValue( "DETs" ).isNull() ) {
            outDetFile = fpDoc.doubleValue( "DETs" );
        }

        double outRetFile = 0.0;        //  outgoing RETs per FTR

        if ( !fpDoc.getValue( "RETs" ).isNull() ) {
            outRetFile = fpDoc.doubleValue( "RETs" );
        }

        double outDetTrivial = 0.0; //  trivial outgoing data elements

        if ( ! fpDoc.getValue( "OutTrivialDETs" ).isNull() ) {
            outDetTrivial = fpDoc.doubleValue( "OutTrivialDETs" );
        }

        double outDetSicht = 0.0;   //  minorly needed outgoing data elements

        if ( ! fpDoc.getValue( "OutSichtDETs" ).isNull() ) {
            outDetSicht = fpDoc.doubleValue( "OutSichtDETs" );
        }

        double inDet = 0.0;   //  incoming data elements

        if ( ! fpDoc.getValue( "InDETs" ).isNull() ) {
            inDet = fpDoc.doubleValue( "InDETs" );
        }


        // An explicit NumberFTRs takes precedence; otherwise the entries in FTRs are counted, so
        // three linked FTRs give 3.
        double numberFTR = 0; //  number of FTRs, explicit or counted from the FTR collection

        if ( ! fpDoc.getValue( "NumberFTRs" ).isNull() ) {
            numberFTR = fpDoc.doubleValue( "NumberFTRs" );
        } else {
            numberFTR = fpDoc.collectionValue( "FTRs" ).size();
        }

        //
        // default value, correct value is delivered by config
        //
        double ftrFactor = 1.20217;
        double inDetFactor = 0.420036;
        double outDetFactor = 0.188292;

        double outDetTrivialFactor = 0.037658;
        double outDetSichtFactor = 0.094146;


        double outDetFileFactor = 0.18105;

        double retFactor = 0.3621;

        double fileAddition = 0.7242;



        //
        // fp configuration
        //
        Document fpConfig = projectile.getCustomization( "FunctionPoints" );

        // When the customization exists, all eight factors are read from it and replace every
        // default; without it the defaults apply.
        if ( fpConfig != null ) {
            ftrFactor = fpConfig.doubleValue( "FTR_Factor" );
            inDetFactor = fpConfig.doubleValue( "INDET_Factor" );
            outDetFactor = fpConfig.doubleValue( "OUTDET_Factor" );

            outDetTrivialFactor = fpConfig.doubleValue( "OUTDET_TRIVIAL_Factor" );
            outDetSichtFactor = fpConfig.doubleValue( "OUTDET_Sicht_Factor" );

            outDetFileFactor = fpConfig.doubleValue( "OUTDET_File_Factor" );

            retFactor = fpConfig.doubleValue( "RET_Factor" );

            fileAddition = fpConfig.doubleValue( "OUTDET_Addition" );

        }

 
        //
        // full calculation for this MKII functional point
        //
        double mkII = subFPSum + ( ftrFactor * numberFTR ) + 
            ( inDetFactor * inDet ) + ( outDetFactor * outDet ) + 
            ( outDetTrivialFactor * outDetTrivial ) + 
            ( outDetSichtFactor * outDetSicht ) + 

            ( outDetFileFactor * outDetFile ) + ( outRetFile * retFactor ) ;


        //
        // additional amount for file functional points
        //
        if ( ! fpDoc.getValue( "Category" ).isNull() ) {
            String category = fpDoc.stringValue( "Category" );

            // Category F adds a fixed amount after the weighted sum. Example with the default
            // factors, no sub points, 2 FTRs, 3 incoming and 5 outgoing data elements: 2*1.20217 +
            // 3*0.420036 + 5*0.188292 = 4.605908, which becomes 5.330108 for category F.
            if ( category.equals( "F" ) ) {
                mkII = mkII + fileAddition;
            }
            
        }




        //  set KPI and save document

        fpDoc.setValue( "MKII", mkII );


        try {
            // A failed save is only logged, so the parent is still recalculated afterwards.
            fpDoc.save( true );
        } catch ( DatastoreException ex ) {
            application.log( ex );
        } catch ( ApplicationException ex ) {
            application.log( ex );
        }


        //
        // start again with parent
        //
        if ( ! fpDoc.getValue( "ParentFP" ).isNull() ) {

            // The parent is loaded with access control switched off on its link; if it cannot be
            // loaded, propagation ends here.
            DocumentLink parentLink = fpDoc.documentLinkValue( "ParentFP" );

            Document parentDoc = null;

            parentLink.setAccessControl( false );

            try {
                parentDoc = application.getDocument( parentLink );
            } catch ( AccessException ex ) {
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            if ( parentDoc != null ) {
                // Recursing here recalculates each ancestor in turn, from the nearest parent up to
                // the top of the chain.
                setMKII( parentDoc );
            }
        }
    }

} // class ActionListener_FPs
