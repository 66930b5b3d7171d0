/*
 * Handles lifecycle events for function-point documents, choosing the work by the action command:
 * ValidityChecking runs valid, AcceptChange runs acceptChange, and AfterInsert or AfterUpdate
 * recomputes the MKII value. valid runs the generic validator, merges in the document's own
 * validity, then flags fields that must stay empty for the document's Category. setMKII adds the
 * stored MKII of each linked sub-document to weighted counts read from the document. The weights
 * come from the "FunctionPoints" customization when it exists. It then saves the document and
 * recurses into ParentFP, so every ancestor is recomputed in turn.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_FPs implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        // The event source is cast to Document, so any other source type fails here with a
        // ClassCastException.
        Document document = (Document)e.getSource();

        if (e.getActionCommand().equals("AfterCreate")) {

            Application application = document.getApplication();

        } else if (e.getActionCommand().equals("ValidityChecking")) {

            valid( document );

        } else if (e.getActionCommand().equals("AcceptChange")) {

            acceptChange( document );

        } else if (e.getActionCommand().equals("BeforeInsert")) {
        } else if (e.getActionCommand().equals("BeforeUpdate")) {

        } else if (e.getActionCommand().equals("AfterInsert") || e.getActionCommand().equals("AfterUpdate")) {

            // Datastore actions stay switched off while setMKII runs, and setMKII saves this
            // document and every ParentFP ancestor inside that window.
            document.getDatastore().activateActions( false );
            
            this.setMKII(document);

            document.getDatastore().activateActions( true );

        } else if (e.getActionCommand().equals("BeforeDelete")) {
        }
    }


    /**
     * Document has to be checked and validity has to be set, if necessary
     * @param fpDocument document to be checked and validity to be set
     * @return true if document valid, false otherwise
     */
    protected boolean valid( Document fpDocument ) {

        Application application = fpDocument.getApplication();
        Projectile projectile = (Projectile)application.getData("Projectile");

        // Creating validator
        DocumentValidator validator = new DocumentValidator();

        // Validating document
        DocumentValidity validity = validator.validate( fpDocument );

        // Inspecting and accepting any changes made on the document
        acceptChange( fpDocument );

        // Merging validity
        if (validity == null) {
            // Using document's validity only
            validity = fpDocument.getValidity();
        } else {
            // Adding document's validity
            validity.add( fpDocument.getValidity() );
        }

        // Checking if fields not to be set are in fact not set.
        String category = "";
        
        // Category checks run only when Category is set, so a document without a Category gets no
        // extra invalidations.
        if (! fpDocument.getValue("Category").isNull()) {
            category = fpDocument.stringValue("Category");

            String[] emptyFields = new String[]{};
            String[] emptyCollections = new String[]{};

            // "N" forbids seven scalar fields and the FTRs collection, "T" forbids SubFPs, and "F"
            // forbids SubFPs and FTRs. Any other code leaves both arrays empty, so the two loops
            // below do nothing.
            if (category.equals("N")) {
                emptyFields = new String[]{
                        "OutDETs",
                        "OutTrivialDETs",
                        "OutSichtDETs",
                        "InDETs",
                        "DETs",
                        "SetOfDETs",
                        "NumberFTRs"
                };
                emptyCollections = new String[]{
                        "FTRs"
                };
            } else if (category.equals("T")) {
                emptyCollections = new String[]{
                        "SubFPs"
                };
            } else if (category.equals("F")) {
                emptyCollections = new String[]{
                        "SubFPs",
                        "FTRs"
                };
            }

            for (int i = 0; i < emptyFields.length; i++) {
                String field = emptyFields[i];
                if (! fpDocument.getValue(field).isNull()) {
                    String message = application.getCaption("Error", "For this type of function points field must not be filled");
                    // A validity object is created on the first violation only when neither the
                    // validator nor the document supplied one, so a document with no problems
                    // keeps validity null.
                    if (validity == null) {
                        validity = new DocumentValidity(application, (byte) 2, null);
                    }
                    validity.invalidateField(field, (byte) 2, message);
                }
            }
            
            for (int i = 0; i < emptyCollections.length; i++) {
                String field = emptyCollections[i];
                Collection coll = fpDocument.collectionValue(field);
                // collectionValue is used without a null check, so each listed collection field is
                // expected to exist on the document.
                if (coll.size() > 0) {
                    String message = application.getCaption("Error", "For this type of function points collection field must be empty");
                    if (validity == null) {
                        validity = new DocumentValidity(application, (byte) 2, null);
                    }
                    validity.invalidateField(field, (byte) 2, message);
                }
            }


        }

        // Setting document's validity
        if (validity != null) {
            // Returns false whenever a validity object exists, whether it came from the validator,
            // the document or the checks above; the method returns true only when all three left
            // it null.
            fpDocument.setValidity( validity );
            return false;
        }
        return true;
    }


    protected boolean acceptChange( Document document ) {
        // validity is set to null and never assigned, so the setValidity branch is never taken and
        // the method returns true.
        DocumentValidity validity = null;
        // Setting document's validity
        if (validity != null) {
            document.setValidity( validity );
            return false;
        }
        // Change accepted
        return true;
    }

    /**
     * Recomputes MKII for fpDoc, saves it, and then calls itself for the ParentFP. Each recursive
     * step reads the stored MKII values of that parent's sub-documents, so the recursion goes as
     * deep as the parent chain is long.
     */
    protected void setMKII(Document fpDoc) { {
        Application application = fpDoc.getApplication();
        Projectile projectile = (Projectile)application.getData("Projectile");

        // Sub FPs
        double subFPSum = 0.0;
        Collection subFPs = fpDoc.collectionValue("SubFPs");
        for (int i = 0; i < subFPs.size(); i++) {
            DocumentLink subLink = subFPs.get(i).documentLinkValue();
            // Access control is switched off on the link before loading. An AccessException is
            // ignored and a DatastoreException is logged, and in both cases that sub-document adds
            // nothing to subFPSum.
            subLink.setAccessControl(false);
            Document subFPDoc = null;
            try {
                subFPDoc = application.getDocument( subLink );
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log( ex );
            }
            if (subFPDoc != null) {
                subFPSum += subFPDoc.doubleValue("MKII");
            }
        }

        // DETs
        double outDet = 0.0d;
        // Each count field that is unset falls back to 0, so it adds nothing to the sum.
        if (! fpDoc.getValue("OutDETs").isNull()) {
            outDet = fpDoc.doubleValue("OutDETs");
        }
        double outDetFile = 0.0d;
        if (!fpDoc.getValue("DETs").isNull()) {
            outDetFile = fpDoc.doubleValue("DETs");
        }
        double outRetFile = 0.0d;
        if (!fpDoc.getValue("RETs").isNull()) {
            outRetFile = fpDoc.doubleValue("RETs");
        }
        double outDetTrivial = 0.0d;
        if (!fpDoc.getValue("OutTrivialDETs").isNull()) {
            outDetTrivial = fpDoc.doubleValue("OutTrivialDETs");
        }
        double outDetSicht = 0.0d;
        if (! fpDoc.getValue("OutSichtDETs").isNull()) {
            outDetSicht = fpDoc.doubleValue("OutSichtDETs");
        }
        double inDet = 0.0d;
        if (!fpDoc.getValue("InDETs").isNull()) {
            inDet = fpDoc.doubleValue("InDETs");
        }
        double numberFTR = 0.0d;
        // A set NumberFTRs takes precedence over the FTRs collection; only when it is unset is the
        // number of FTRs entries counted instead.
        if (! fpDoc.getValue("NumberFTRs").isNull()) {
            numberFTR = fpDoc.doubleValue("NumberFTRs");
        } else {
            numberFTR = fpDoc.collectionValue("FTRs").size();
        }

        // Getting FP values
        double ftrFactor = 1.20217d;
        double inDetFactor = 0.420036d;
        double outDetFactor = 0.188292d;
        double outDetTrivialFactor = 0.037658d;
        double outDetSichtFactor = 0.094146d;
        double outDetFileFactor = 0.18105d;
        double retFactor = 0.36210d;
        double fileAddition = 0.7242d;

        // The built-in weights apply only when no "FunctionPoints" customization exists. If one
        // exists, all eight weights are read from it, with no per-field fallback to these
        // defaults.
        Document fpConfig = projectile.getCustomization("FunctionPoints");
        if (fpConfig != null) {
            ftrFactor = fpConfig.doubleValue("FTR_Factor");
            inDetFactor = fpConfig.doubleValue("INDET_Factor");
            outDetFactor = fpConfig.doubleValue("OUTDET_Factor");
            outDetTrivialFactor = fpConfig.doubleValue("OUTDET_TRIVIAL_Factor");
            outDetSichtFactor = fpConfig.doubleValue("OUTDET_Sicht_Factor");
            outDetFileFactor = fpConfig.doubleValue("OUTDET_File_Factor");
            retFactor = fpConfig.doubleValue("RET_Factor");
            fileAddition = fpConfig.doubleValue("OUTDET_Addition");
        }

        // Computing MKII function points
        double mkII = subFPSum + ftrFactor * numberFTR +
                inDetFactor * inDet + outDetFactor * outDet +
                outDetTrivialFactor * outDetTrivial + outDetSichtFactor * outDetSicht +
                outDetFileFactor * outDetFile + outRetFile * retFactor;
        
        // In case of a data file (FPs of type "F") this is also added
        if (!fpDoc.getValue("Category").isNull()) {
            String category = fpDoc.stringValue("Category");
            // Only category "F" receives the fixed fileAddition on top of the weighted sum.
            if (category.equals("F")) {
                mkII += fileAddition;
            }
        }

        // With the default weights, no sub-FPs, 2 FTRs, 3 InDETs and 4 OutDETs, MKII is 2.40434 +
        // 1.260108 + 0.753168 = 4.417616. For Category "F" it is 5.141816.
        fpDoc.setValue("MKII", mkII);

        try {
            // Save failures are logged and swallowed, and the parent update below still runs.
            fpDoc.save( true );
        } catch (DatastoreException ex) {
            application.log( ex );
        } catch (ApplicationException ex) {
            application.log( ex );
        }

        // Parent FP has to be updated, if necessary
        if (! fpDoc.getValue("ParentFP").isNull()) {
            DocumentLink parentLink = fpDoc.documentLinkValue("ParentFP");
            Document parentDoc = null;
            parentLink.setAccessControl( false );
            try {
                parentDoc = application.getDocument( parentLink );
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log( ex );
            }
            if (parentDoc != null) {
                // The parent is recomputed from its own sub-documents, which include fpDoc, and
                // this repeats up the ParentFP chain.
                setMKII(parentDoc);
            }
        }
    }
}

}
