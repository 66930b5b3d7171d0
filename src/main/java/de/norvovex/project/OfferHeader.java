/*
 * Wraps an offer header document and reads the documents it links to: the project, employee,
 * customer and offer lines. Each is fetched through the application and comes back as null, or is
 * skipped, when loading fails. getCosts adds up the internal amounts of the lines that getLines
 * loads and pairs them with the offer's own net and gross amounts. groupPositionByProjects walks
 * the offer lines once and sorts them into groups keyed by the project, source or line they come
 * from, returning names, summed prices and positions in three sorted maps that share keys.
 * printSheetsRealtech fills an RTF template with address, offer, user and project values, writes
 * it to the invoice directory, can file a copy in the project's Flyer folder, and shows it for
 * download. findOtherIncludedOffers counts the included offers of the same project other than the
 * given one.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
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
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.flyer.QuotaExceededException;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Offer head data.
 *
 */
public class OfferHeader extends DirectProjectDependant implements Header {

    /**
     * Constructor.
     *
     * @param bobData Wrapped document
     */
    public OfferHeader( Document bobData ) {
        // The instance methods below read the wrapped document through the inherited bobData
        // field.
        super( bobData );
    }
    
      
    /** 
      * Returns the project document.
      * 
      * @return Project document, null if not found
    **/
    public Document getProjectDocument(){
        // A missing Project field and an empty link both return null here, before any lookup is
        // made.
        Value linkValue = bobData.getValue( "Project" );
        if ( linkValue == null || linkValue.isNull() ) {
            return null;
        }
        
        DocumentLink link = linkValue.documentLinkValue();
        
        Document projectDocument = null;
        Application app = bobData.getApplication();
        try {
            // Unlike getLines and getCustomer, this link keeps its own access control setting. An
            // AccessException or DataNotFoundException goes to handleException, and the method
            // then returns null.
            projectDocument = app.getDocument( link );
        } catch ( AccessException ex ) {
            app.handleException( ex );
        } catch ( DataNotFoundException ex ) {
            app.handleException( ex );
        }
        
        return projectDocument;
    }
    
    
    /** 
      * Returns the employee document.
      * 
      * @return Employee document, null if not found
    **/
    public Document getEmployee(){
        // Follows the same pattern as getProjectDocument, applied to the Employee link: null for a
        // missing or empty link, and null again when loading throws.
        Value linkValue = bobData.getValue( "Employee" );
        if ( linkValue == null || linkValue.isNull() ) {
            return null;
        }
        
        DocumentLink link = linkValue.documentLinkValue();
        
        Document employeeDocument = null;
        Application app = bobData.getApplication();
        try {
            employeeDocument = app.getDocument( link );
        } catch ( AccessException ex ) {
            app.handleException( ex );
        } catch ( DataNotFoundException ex ) {
            app.handleException( ex );
        }
        
        return employeeDocument;
    }
    
    
     /** 
      * Returns the offer lines in a BOB collection.
      * 
      * @return Collection of offer line documents
    **/
    public CollectionDocument getLines(){
        Application app = bobData.getApplication();

        // The collection is built fresh on each call from the current OfferLines links, so nothing
        // is cached between calls.
        CollectionDocument lines =
            new CollectionDocumentImpl( app, "lines" );
            
        // Each entry of OfferLines is read as a document link, and the loop fetches one document
        // per entry.
        ValueList lineLinks = bobData.collectionValue( "OfferLines" );
        
        for ( int i = 0; i < lineLinks.size(); i++ ) {
            Value linkValue = lineLinks.get( i );
            DocumentLink lineLink = linkValue.documentLinkValue();
            
            // make sure that no access restrictions are enforced
            lineLink.setAccessControl( false );
            
            Document lineDocument = null;
            try {
                lineDocument = app.getDocument( lineLink );
            } catch ( AccessException ex ) {
                app.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                app.handleException( ex );
            }
            
            lines.addDocument( lineDocument );
        }
        
        return lines;
    }
    
      /** 
    * Returns the costs of this offer, built from the internal amounts of its lines
    * and the net and gross amounts of the offer.
    * 
    * @return Costs object for this offer
  **/
    public de.norvovex.projectile.Cost getCosts() {
        // All three sums start at zero. Only nettoInternal is accumulated in the loop; the other
        // two are read straight from the offer below.
        double nettoInternal = 0.0;
        double nettoExternal = 0.0;
        double bruttoExternal = 0.0;
        
        de.norvovex.projectile.Cost costs = null;
        Application app = bobData.getApplication();
        Projectile projectile = (Projectile)app.getComponentOfType( Projectile.class );
        // One zero value is shared by the three Cost arguments that this method does not compute.
        Value nullValue = new Value( 0.0 );
       
        CollectionDocument lines;
        ValueList lineLinks;
        // getLines already loads each line. The loop below takes the links back out of that
        // collection and fetches each line again to read AmountInternal.
        lines = getLines();
        lineLinks = lines.getCollection();
        
        for ( int i = 0; i < lineLinks.size(); i++ ) {
            Value linkValue = lineLinks.get( i );
            DocumentLink link = linkValue.documentLinkValue();
            Document line = null;
            try {
                line = app.getDocument( link );
                // Example: two lines with AmountInternal 200.0 and 300.0 give nettoInternal 500.0.
                // A line whose lookup throws adds nothing, because the addition is inside the try.
                nettoInternal += line.doubleValue( "AmountInternal" );
            } catch ( AccessException ex ) {
                app.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                app.handleException( ex );
            }
        }
        // Amount and OfferTotal come from the offer itself as stored; they are not summed from the
        // lines.
        nettoExternal = bobData.doubleValue("Amount");
        bruttoExternal = bobData.doubleValue("OfferTotal");
        // Argument order is zero, internal net sum, zero, offer total, zero, offer amount, then
        // the Projectile component.
        costs = new de.norvovex.projectile.Cost( 
            nullValue ,
            new Value( nettoInternal ),
            nullValue,
            new Value( bruttoExternal ),
            nullValue,
            new Value( nettoExternal ),
            projectile
        );
        return costs;
    }
    
    
    /** 
      * Returns the customer document.
      * 
      * @return Customer document, null if not found
    **/
    public Document getCustomer(){
        // The customer is reached through the project: the offer's Project link, then the
        // project's Customer link, each with access control turned off on the link. The result
        // stays null when Project is empty, when the project has no Customer, or when either
        // lookup throws.
        Document customerDocument = null;
        Application app = bobData.getApplication();
        if (!bobData.getValue( "Project" ).isNull()){
            try {
                DocumentLink linkProject = bobData.documentLinkValue( "Project" );
                linkProject.setAccessControl( false );
                Document documentProject = app.getDocument( linkProject );
                if (!documentProject.getValue( "Customer" ).isNull()){
                    DocumentLink linkCustomer =  documentProject.documentLinkValue( "Customer" );
                    linkCustomer.setAccessControl( false );
                    customerDocument = app.getDocument( linkCustomer );
                }
            } catch ( AccessException ex1 ) {
                app.handleException( ex1 );
            } catch ( DataNotFoundException ex1 ) {
                app.handleException( ex1 );
            }
        }
        
        return customerDocument;
    }
    

    /** 
     * Creates a tree of projects that are summed up by the offer positions.
     * 
     * @return TreeMap[3] where the TreeMap[0] holds the projects that are referenced by the offer position, the TreeMap[1] the prices of the projects, the TreeMap[2] the position of the specific projects
     */
    public static TreeMap[] groupPositionByProjects( Document bobData, Application app ) {
        
        // These three maps become tm[0], tm[1] and tm[2] and share one key per group, so a caller
        // can look up the name, price and positions of a group with the same key. TreeMap keeps
        // both group keys and position keys in sorted string order.
        TreeMap  
            treeMapProjectName  = new TreeMap(),
            treeMapProjectPrice = new TreeMap();
        TreeMap  
            treeMapProjectPosGroupsByProjects = new TreeMap();
            
        TreeMap 
            listPos; 
        
        String
            fieldOfferLine        = "OfferLines";
            
            
        Value 
            lineLink,
            vlValue,
            nullValue;
            
        Document
            line,
            psource,
            project;
            
        TreeMap[] tm = new TreeMap[3];
            
        String 
            sHelp,
            shortDescription,
            lineDescription;
            
        double 
            dublTreeMapPrice;
        
        // get the offer lines
        ValueList lines = bobData.collectionValue( fieldOfferLine );
    
        // iterate over all linked lines
        for ( int i = 0; i < lines.size(); i++ ) {
            // The link is wrapped in a new Value and read back out; the resulting DocumentLink is
            // the one used for the lookup.
            lineLink = new Value( lines.get( i ).documentLinkValue() );
            
            DocumentLink link = lineLink.documentLinkValue();
            
            // make sure that no access restrictions are enforced
            link.setAccessControl( false );
            
            
            try {
                // If loading fails, the exception is handled and line is set to null, so this line
                // is left out of all three maps.
                line = app.getDocument( link );
            } catch ( AccessException ex ) {
                app.handleException( ex );
                line = null;
            } catch ( DatastoreException ex ) {
                app.handleException( ex );
                line = null;
            } 
            
            if (line!=null){

                try {
                    // psource stays null when the line has no Source field or it is empty. A
                    // failing Source lookup skips the whole line through continue, so the line
                    // appears in no group.
                    psource =  null;
                    if (line.hasValue ("Source") && !line.getValue( "Source" ).isNull() ){
                        DocumentLink documentLink = line.documentLinkValue( "Source" );
                        psource =  app.getDocument( documentLink );
                    }
                } catch ( AccessException ex ) {
                    app.handleException( ex );
                    continue;
                } catch ( DataNotFoundException ex ) {
                    app.handleException( ex );
                    continue;
                }
                
                // sHelp becomes the position key: the line's Description when it is set, otherwise
                // its display name.
                sHelp = line.getDisplayName(false);
                sHelp = line.hasValue("Description") && !line.getValue( "Description" ).isNull() ? line.stringValue( "Description" ) : sHelp;
                
                // Three grouping cases follow. A source that has a project groups by that project.
                // A source without a project groups by the source itself. A line without a source
                // is keyed by its own link.
                if (psource != null){
                    // A source with an empty Project is grouped like a source without the field.
                    if (psource.hasValue ("Project") && !psource.getValue( "Project" ).isNull()){
                        
                        project = null;
                        // This repeats the outer check, so it always holds here. project stays
                        // null only when getDocument returns null, and then the line is left out.
                        if(psource.hasValue ("Project")&& !psource.getValue( "Project" ).isNull() ){
                            try {
                                DocumentLink documentLink = psource.documentLinkValue( "Project" );
                                documentLink.setAccessControl( false );
                                project =  app.getDocument( documentLink );
                            } catch ( AccessException ex ) {
                                app.handleException( ex );
                                continue;
                            } catch ( DataNotFoundException ex ) {
                                app.handleException( ex );
                                continue;
                            } 
                        }
                    
                        if (project != null){
                            shortDescription = "";
                            // nullValue carries the line's external amount into the group price.
                            // It starts at 0.0 and stays there when AmountExternal is missing or
                            // empty.
                            nullValue = new Value( 0.0 );
                            
                            if (project.hasValue ("Description")&& !project.getValue( "Description" ).isNull()) {
                                shortDescription = project.stringValue ( "Description" );
                            }
                            
                            if (line.hasValue ("AmountExternal")&& !line.getValue( "AmountExternal" ).isNull()) {
                                nullValue =line.getValue( "AmountExternal" );
                            }
                            
                            // The group key is the project's Project value, a space, then the
                            // string form of a link to the project. Lines whose sources point to
                            // the same project share this key, even when the sources differ.
                            lineDescription = project.stringValue ("Project") + " " + new Value( new DocumentLink( project ) ).stringValue(); 
                        
                            // The first line of a group sets its name to the project Description
                            // (or an empty string) and its price to this line's amount.
                            if ( !treeMapProjectName.containsKey( lineDescription  )){
                                treeMapProjectName.put( lineDescription, shortDescription );
                                treeMapProjectPrice.put( lineDescription, nullValue );
                                listPos = new TreeMap();
                                // Positions inside a group are keyed by description, or by display
                                // name when there is no description; a later line with the same
                                // text in the same group gets a space more on its key, so it keeps
                                // a position of its own, as its amount is in the group price.
                                listPos.put( sHelp, line );
                                treeMapProjectPosGroupsByProjects.put( lineDescription, listPos );
                                
                            } else {
                                
                                //get current price from TM a add  actually price
                                vlValue = (Value)treeMapProjectPrice.get( lineDescription );
                                // Later lines add their amount to the stored price. Example: lines
                                // with AmountExternal 100.0 and 50.0 in one group leave a price of
                                // 150.0, and a line with no amount adds 0.0.
                                dublTreeMapPrice = vlValue.doubleValue();
                                treeMapProjectPrice.remove( lineDescription );
                                dublTreeMapPrice = dublTreeMapPrice + nullValue.doubleValue();
                                treeMapProjectPrice.put( lineDescription,new Value( dublTreeMapPrice )) ;
                                
                                //get current list from TM a add  actually position
                                listPos = (TreeMap) treeMapProjectPosGroupsByProjects.get( lineDescription );
                                while ( listPos.containsKey( sHelp ) ) sHelp += " ";
                                listPos.put( sHelp, line);
                                treeMapProjectPosGroupsByProjects.put( lineDescription,listPos );
                            }
                        }
                    } else {
                        
                        // When the source has no project, the group is keyed by the link string of
                        // the source and named by the source's Description.
                        shortDescription = "";
                        nullValue = new Value( 0.0 );
                        
                        if (psource.hasValue ("Description")&& !psource.getValue( "Description" ).isNull()) {
                            shortDescription = psource.stringValue ( "Description" );
                        }
                        
                        if (line.hasValue ("AmountExternal")&& !line.getValue( "AmountExternal" ).isNull()) {
                            nullValue =line.getValue( "AmountExternal" );
                        }
                        
                        lineDescription = new Value( new DocumentLink( psource ) ).stringValue(); 
                    
                        if ( !treeMapProjectName.containsKey( lineDescription  )){
                            treeMapProjectName.put( lineDescription, shortDescription );
                            treeMapProjectPrice.put( lineDescription, nullValue );
                            listPos = new TreeMap();
                            listPos.put( sHelp, line );
                            treeMapProjectPosGroupsByProjects.put( lineDescription, listPos );
                            
                        } else {
                            
                            //get current price from TM a add  actually price
                            vlValue = (Value)treeMapProjectPrice.get( lineDescription );
                            dublTreeMapPrice = vlValue.doubleValue();
                            treeMapProjectPrice.remove( lineDescription );
                            dublTreeMapPrice = dublTreeMapPrice + nullValue.doubleValue();
                            treeMapProjectPrice.put( lineDescription,new Value( dublTreeMapPrice )) ;
                            
                            //get current list from TM a add  actually position
                            listPos = (TreeMap) treeMapProjectPosGroupsByProjects.get( lineDescription );
                            while ( listPos.containsKey( sHelp ) ) sHelp += " ";
                            listPos.put( sHelp, line);
                            treeMapProjectPosGroupsByProjects.put( lineDescription,listPos );
                        }
                        
                    }
                } else {
                    
                    // When the line has no source, the key is the line's own link string, so the
                    // line forms a group of its own unless the same line is linked more than once.
                    // The group is named by the line's Description and priced by its
                    // AmountExternal.
                    shortDescription = "";
                    nullValue = new Value( 0.0 );
                    
                    if (line.hasValue ("Description")&& !line.getValue( "Description" ).isNull()) {
                        shortDescription = line.stringValue ( "Description" );
                    }
                    
                    if (line.hasValue ("AmountExternal")&& !line.getValue( "AmountExternal" ).isNull()) {
                        nullValue =line.getValue( "AmountExternal" );
                    }
                    
                    lineDescription = new Value( new DocumentLink( line ) ).stringValue(); 
                
                    if ( !treeMapProjectName.containsKey( lineDescription  )){
                        treeMapProjectName.put( lineDescription, shortDescription );
                        treeMapProjectPrice.put( lineDescription, nullValue );
                        listPos = new TreeMap();
                        listPos.put( sHelp, line );
                        treeMapProjectPosGroupsByProjects.put( lineDescription, listPos );
                        
                    } else {
                        
                        //get current price from TM a add  actually price
                        vlValue = (Value)treeMapProjectPrice.get( lineDescription );
                        dublTreeMapPrice = vlValue.doubleValue();
                        treeMapProjectPrice.remove( lineDescription );
                        dublTreeMapPrice = dublTreeMapPrice + nullValue.doubleValue();
                        treeMapProjectPrice.put( lineDescription,new Value( dublTreeMapPrice )) ;
                        
                        //get current list from TM a add  actually position
                        listPos = (TreeMap) treeMapProjectPosGroupsByProjects.get( lineDescription );
                        listPos.put( sHelp, line);
                        treeMapProjectPosGroupsByProjects.put( lineDescription,listPos );
                    }
                    
                }
                
            } //line != null
            
        }
        
        // An empty OfferLines collection gives three empty maps in the array, not nulls.
        tm[0] = treeMapProjectName;
        tm[1] = treeMapProjectPrice;
        tm[2] = treeMapProjectPosGroupsByProjects;
         
     return tm;
    
    }

    /** Creates a cover sheet or letter for the offer from an RTF template and offers it for download.
    * @param mapAddressField template placeholders mapped to their address values
    * @param letterType sheet type, "Letter" for a letter, otherwise used as file name prefix
    **/
    public void printSheetsRealtech( Map mapAddressField, String letterType ){
        Document document = bobData;
        Application app = document.getApplication();
        Projectile projectile = (Projectile)app.getComponentOfType( Projectile.class );
        PrintingSettings pSettings = (PrintingSettings)app.getComponentOfType( PrintingSettings.class );
        String templatePath = "";
        // A letterType of "Letter" selects the LetterTemplate system property, and any other value
        // selects CoverTemplate; both are resolved under ApplicationPath. Calling equals on a null
        // letterType throws here.
        if ( letterType.equals( "Letter" ) ) {
            templatePath = app.getSystemProperty( "ApplicationPath" ).stringValue() +
                     File.separatorChar +
                     app.getSystemProperty( "LetterTemplate" ).stringValue();
                     
        } else {
            templatePath = app.getSystemProperty( "ApplicationPath" ).stringValue() +
                     File.separatorChar +
                     app.getSystemProperty( "CoverTemplate" ).stringValue();
                     
        }
        
        TemplateReplacer templateReplacer = new TemplateReplacer( templatePath );
        Iterator keys;
        Document userDocument;
        String fileServlet;
        
        String key, name,  letterName;
        
        // project may be null when no project is linked or it cannot be loaded.
        Document project = getProjectDocument();
        // Every entry of mapAddressField is applied as a placeholder replacement before the fixed
        // placeholders below. Keys and values must be Strings, or the casts fail.
        keys = mapAddressField.keySet().iterator();
        while ( keys.hasNext() ){
            key = (String)keys.next();
            name = (String)mapAddressField.get( key );
            templateReplacer.replace( key, name );
        }
        
        // Description and OfferDate fall back to empty strings when null. Offer is read without a
        // null check.
        String sOfferNumber = document.stringValue( "Offer" );
        String sOfferDescription = "";
        String sOfferDate = "" ;
        if (!document.getValue( "Description" ).isNull()){
            sOfferDescription = document.stringValue( "Description" );    
        }
        if (!document.getValue( "OfferDate" ).isNull()){
            sOfferDate = document.stringValue( "OfferDate" );    
        }
        
        // letterText stays empty when there is no project or when the project has no LetterText
        // field. A null LetterText falls back to the cover text from PrintingSettings.
        String letterText = "";
        if (project != null && project.hasValue ("LetterText")) {
            if (project.getValue("LetterText").isNull()){
                letterText = pSettings.getLetterCover();
            } else {
                letterText = project.stringValue ( "LetterText" );
            }
        }
        
        // AngebotsBezeichnung is given the offer description here and is passed again further down
        // with the project's ShortDescription when that is set.
        templateReplacer.replace( "AngebotsBezeichnung", sOfferDescription );
        
        
        // DatumHeute is today's date from the application's local time, not the offer date.
        DateTime dt = app.getLocalTime().now();
        templateReplacer.replace( "DatumHeute", dt.getDateString() );
        
        // User placeholders are filled only when Projectile returns a current user, with the first
        // name and a space put in front when present. Email and Telefon are not passed to the
        // replacer when those user fields are null.
        userDocument = projectile.getUser();
        if ( userDocument != null ) {
            name = "";
            if (!userDocument.getValue( "FirstName" ).isNull()){
                name = userDocument.stringValue( "FirstName" ) + " ";
            }
            name  += userDocument.stringValue( "Name" );
            templateReplacer.replace( "Bearbeiter", name );
            
            if (!userDocument.getValue( "Email" ).isNull()){
                templateReplacer.replace( "Email", userDocument.stringValue( "Email" ) );
            }
            if (!userDocument.getValue( "WorkPhone" ).isNull()){
                templateReplacer.replace( "Telefon", userDocument.stringValue( "WorkPhone" ) );
            }
        }
        
        if (project != null){
            
            // The business development manager is loaded with access control turned off on the
            // link. When the lookup fails, an AccessException is dropped without a log entry and a
            // DatastoreException is logged. In both cases this code does not replace BDM or
            // BDMFunktion. A set function text keeps a trailing space.
            if ( project.hasValue( "BusinessDevelopmentManager" ) && !project.getValue( "BusinessDevelopmentManager" ).isNull()){
                DocumentLink documentLinkBDM = project.documentLinkValue( "BusinessDevelopmentManager" );
                documentLinkBDM.setAccessControl( false );
                try {
                    Document bdmDocument = app.getDocument( documentLinkBDM );
                    name = "";
                    
                    if (!bdmDocument.getValue( "FirstName" ).isNull()){
                        name = bdmDocument.stringValue( "FirstName" ) + " ";
                    }
                    name  += bdmDocument.stringValue( "Name" );
                    templateReplacer.replace( "BDM", name );
                    
                    String sBDMFunction = "";
                
                    if (!bdmDocument.getValue( "Function" ).isNull()){
                        sBDMFunction = bdmDocument.stringValue( "Function" ) + " ";
                    }
                    
                    templateReplacer.replace( "BDMFunktion", sBDMFunction );
                    
                } catch ( AccessException ex ) {
                } catch ( DatastoreException ex ) {
                    app.log( ex );
                }
            }
            
            // Description is read without a hasValue check, unlike ShortDescription just below.
            if (!project.getValue( "Description" ).isNull()){
                templateReplacer.replace( "ProjektBezeichnung", project.stringValue( "Description" ) );
            }
            
            if (project.hasValue ("ShortDescription")&& !project.getValue("ShortDescription").isNull()) {
                templateReplacer.replace( "AngebotsBezeichnung", project.stringValue ( "ShortDescription" ) );
            }
        }

        templateReplacer.replace( "AngebotsSchluessel", sOfferNumber );
        templateReplacer.replace( "AngebotsDatum", sOfferDate );
        templateReplacer.replace( "AnschreibenText", letterText );
        
        // sFilename is the offer number made file-name safe by StringUtils.purifyFileName. It
        // names every sheet whose type is not "Letter".
        String sFilename = sOfferNumber;                    
        sFilename = StringUtils.purifyFileName( sFilename );

        // Output goes to the InvoicePath directory of the Projectile system document, which mkdirs
        // creates when it is missing. Download links point at the File servlet of the servlet
        // application.
        String target = projectile.getSystemDocument().stringValue( "InvoicePath" );
        fileServlet  = ((ServletApplication)app).getServletURL() + "File";
        File dir = new File( target );
        dir.mkdirs();
        
        // projectnumber is the project's Project value, replaced by its Number when that is set,
        // and empty when there is no project.
        String projectnumber = project != null ? project.stringValue( "Project" ) : "";
        
        if (project != null && !project.getValue("Number").isNull()){    
            projectnumber = project.stringValue( "Number" );
        }
        
        // offer date formatted as yyyy-MM-dd
        String letterdate = ""; 
        // Calendar.MONTH counts from 0, hence monat + 1 and the test monat < 9 before adding a
        // leading zero. Example: day 7 and month index 2 give "07" and "03"; the year is appended
        // without padding.
        if (!document.getValue( "OfferDate" ).isNull()){
            DateTime offerDate = document.dateValue( "OfferDate" );
            int tag = offerDate.get( Calendar.DATE );
            int monat = offerDate.get( Calendar.MONTH );
            String sTag = "" + tag;
            if ( tag < 10) {
                sTag = "0" + sTag;
            }
            String sMonat = "" + (monat + 1);
            if ( monat < 9) {
                sMonat = "0" + sMonat;
            }
            letterdate = ""+ offerDate.get( Calendar.YEAR ) + "-" + sMonat + "-" + sTag;
        }
        // The letter file name joins Anschreiben_Angebot_PT with the project number, offer
        // description and formatted date using underscores, and the whole string is then purified.
        letterName = "Anschreiben_Angebot_PT" + projectnumber +"_" + sOfferDescription +"_" + letterdate  ;     
        letterName = StringUtils.purifyFileName( letterName );
        // Both branches print to the same directory and hand print a URL whose f parameter names
        // the file under $invoices/ without the .rtf extension.
        if ( letterType.equals( "Letter" ) ) {
            target = target+File.separator+letterName+".rtf";
            templateReplacer.print( target, fileServlet + "?f=" + "$invoices/" + letterName );
        }else{
            target = target+File.separator+letterType+"_"+sFilename+".rtf";
            templateReplacer.print( target, fileServlet + "?f=" + "$invoices/" + letterType + "_" + sFilename );
        }
        templateReplacer.finalize();
        
        // Copying into Flyer needs a non-blank offer folder setting, a Flyer module and a project,
        // and the project's folder must return a non-null folder list.
        String letterfolder = pSettings.getOfferFolder();
        
        //anschreiben in mine ablegen
        if (!letterfolder.trim().equals("")){
            // Every failure in this block is logged, and the method goes on to offer the download.
            try {
                Flyer flyer = (Flyer)app.getModule( "Flyer" );
                if ( flyer != null && project != null ) {
                    Folder folder = flyer.getFolder( project );
                    if ( folder.getFolders(false) != null){
                        // getFolder is called with the configured folder name and true. The RTF
                        // just written to target is streamed into that folder, and the stream is
                        // closed in finally even when addFile throws.
                        Folder folderNew = folder.getFolder( letterfolder, true );
                        File file = new File(target);
                        FileInputStream in = new FileInputStream(file);
                        try {
                            folderNew.addFile(letterName + ".rtf", in ); 
                        } finally {
                            in.close();
                        }
                    }
                }
            } catch ( AccessException ex ) {
                app.log( ex );
            } catch ( ApplicationException ex ) {
                app.log( ex );
            } catch ( DatastoreException ex ) {
                app.log( ex );
            } catch(QuotaExceededException ex){
                app.log( ex );
            } catch(FileNotFoundException ex){
                app.log( ex );
            } catch(IOException ex){
                app.log( ex );
            }
        }
        
        
        // The fileset is rooted at $invoices/ and gets the same file name that print received,
        // with .rtf added. The view opens with the target _new.
        DownloadableFileset fileSet = new DownloadableFileset( "$invoices/", (ServletApplication)app, false );
        if ( letterType.equals( "Letter" ) ){
            fileSet.add( letterName + ".rtf" );
        }else{
            fileSet.add( letterType + "_" + sFilename + ".rtf" );
        }
        FilesetView filesetView = new FilesetView( (ServletApplication)app, app.getCaption( "Application", "Anschreiben" ), fileSet, "_new" );
        try {
            app.show( filesetView );
        } catch ( ApplicationException ex ) {
            app.handleException( ex );
        }
    
    }
 /**
    * Finds the number of other included offers for the project.
    * 
    * @param offer Offer document
    * @return Int Count of other included offers
    */
    public static int findOtherIncludedOffers ( Document offer ) {
        // Counts OfferHeader documents without access control: those in status INCLUDED that share
        // this offer's Project and have a different Offer value. The given offer is excluded by
        // its Offer value, whatever its own status.
        Application app = offer.getApplication();
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "OfferHeader" );
        query.add( Query.exp( "OfferStatus", "=", new Value( OfferStatus.INCLUDED.toString() ) ) );
        query.add( Query.exp( "Project", "=", offer.getValue( "Project" ) ) );
        query.add( Query.exp( "Offer", "!=", offer.getValue( "Offer" ) ) );
        CollectionDocument  otherIncludedOffers = app.performQuery( query );

        // Example: with three included offers on the project, one of them this offer, the result
        // is 2.
        return otherIncludedOffers.getDocumentCount();
    }
    
    
 
}
