/*
 * Fills a TemplateReplacer with the printable data of an offer document: currency, net, tax and
 * gross amounts, project and version fields, one RTF price table per project container, an
 * occupation rate list and a team section. writeData first resets the static maps.
 * structurePositions then walks the offer's project, its direct subprojects and their subprojects,
 * and sorts every offer line into container sums, row lists and miscellaneous positions. writeData
 * turns those maps into RTF through rtfTable, writes the occupation rows and calls structureTeam,
 * which uses getEmployee, getOccupation and teamAsRTF for each first-tier container. The helpers
 * read the static fields that writeData sets, so they depend on writeData having reset and filled
 * them in the same call.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class PrintOffer_Previon {

  /**
   * Set from the document at the start of writeData and read by the helpers, including teamAsRTF,
   * which receives no application parameter.
   */
  protected static Application application;
  /**
   * Container links in print order: the offer's project, then each direct subproject followed by
   * that subproject's own subprojects. The price tables and the team blocks both follow this
   * order.
   */
  protected static Vector containerOrderVector;
  /**
   * Display name per link: project descriptions for containers, and the line description for
   * sources and misc positions. rtfTable falls back to the link caption when a link has no entry
   * here.
   */
  protected static Hashtable namesHashtable;
  /**
   * Project link mapped to the Vector of offer lines whose Job or Budget source belongs to that
   * project; writeData only uses it to decide whether the top project keeps its own amount.
   */
  protected static Hashtable jobsHashtable;
  protected static Hashtable linesHashtable;
  /**
   * Link mapped to a Value holding the summed AmountExternal of the lines counted for it. Only
   * links present here get a price table in writeData or a team block in structureTeam.
   */
  protected static Hashtable amountsHashtable;
  /**
   * Container link mapped to the Vector of links printed as rows of its table: the subproject
   * links of a direct subproject, plus the source links of lines booked on it.
   */
  protected static Hashtable firstTier;
  /**
   * Links of offer lines printed in the separate Fremdleistungen table: every line when the offer
   * has no project, otherwise lines without a loadable source or with a source that is neither Job
   * nor Budget.
   */
  protected static Vector miscPositions;
  /**
   * Top-level occupation name mapped to a TreeMap of its sub-occupation names, each stored as both
   * key and value, so both levels iterate in sorted order.
   */
  protected static TreeMap occupationsMap;
  /**
   * Occupation name mapped to its HourlyPrice Value; a later job with the same occupation name
   * overwrites the earlier price.
   */
  protected static TreeMap occupationPriceMap;
  /**
   * Earliest planned begin among the Job sources of the offer lines, or null when none has one.
   * When set, it replaces the project's planned begin in ArbeitsBeginn.
   */
  protected static DateTime firstJobBegin;

  /**
   * Replaces the template's placeholders in place and returns nothing. Failures while loading
   * linked documents are passed to application.handleException or dropped, and the affected
   * placeholders keep their empty or default text.
   */
  public static void writeData( TemplateReplacer template, Document document ) {
    // The maps are static, so every call starts by replacing them with empty ones; otherwise
    // containers and sums from the previous offer would be printed again.
    containerOrderVector = new Vector();
    namesHashtable = new Hashtable();
    jobsHashtable = new Hashtable();
    amountsHashtable = new Hashtable();
    firstTier = new Hashtable();
    miscPositions = new Vector();
    occupationsMap = new TreeMap();
    occupationPriceMap = new TreeMap();
    application = document.getApplication();
    // The Projectile object is read from the application's data under this key and supplies the
    // customization, currencies, current user and Project helpers used below.
    Projectile projectile = (Projectile)application.getData( "Projectile" );

    Document config = projectile.getCustomization( "Projectile" );

    // OfferHeader supplies the offer's line collection, which both the project branch and the
    // no-project branch below walk.
    OfferHeader offerUtil = new OfferHeader( document );
    CollectionDocument allLines = offerUtil.getLines();
    int countOfLines = allLines.getDocumentCount();

    int precision = 2;

    Document costCenterDoc = projectile.getSystemDocument();

    String newLine = "\\par";
    Document offerProject = null;
    Document projectCurrency = null;
    boolean setProjectCurrency = false;
    double projectCurrencyRate = 1.0;

    // The project's own currency is only looked up when the offer links a project and that project
    // has a non-null Currency link; a load failure is handled and leaves projectCurrency null.
    if ( !document.getValue( "Project" ).isNull() ) {
      try {
        offerProject = application
            .getDocument( document.documentLinkValue( "Project" ) );
        if ( offerProject != null ) {
          if ( offerProject.hasValue( "Currency" )
              && !offerProject.getValue( "Currency" ).isNull() ) {
            projectCurrency = application.getDocument( offerProject
                .documentLinkValue( "Currency" ) );
          }
        }
      } catch ( AccessException ex1 ) {
        application.handleException( ex1 );
      } catch ( DatastoreException ex1 ) {
        application.handleException( ex1 );
      }
    }
    // A project currency only counts when its Currency code differs from the default currency's
    // code; an identical code keeps the default currency's settings.
    if ( projectCurrency != null
        && !projectCurrency.stringValue( "Currency" ).equals(
            projectile.getDefaultCurrency().stringValue( "Currency" ) ) ) {
      setProjectCurrency = true;
    }

    // Net amount and gross total come straight from the offer header's Amount and OfferTotal
    // values.
    double sum = document.doubleValue( "Amount" );
    double total = document.doubleValue( "OfferTotal" );
    int printPrecision = 2;
    String printConstant = "";
    String symbol1 = "";
    // Precision and print constant come from the project currency when it differs from the
    // default, otherwise from the default currency.
    if ( !setProjectCurrency ) {
      printPrecision = projectile.getDefaultCurrency().intValue(
          "CurrencyPrecision" );
      printConstant = projectile.getDefaultCurrency().stringValue(
          "PrintConstant" );
      symbol1 = printConstant;
    } else {
      printPrecision = projectCurrency.intValue( "CurrencyPrecision" );
      printConstant = projectCurrency.stringValue( "PrintConstant" );
      symbol1 = printConstant;
    }
    symbol1 = printConstant;
    // The symbol becomes an RTF escape only when the customization exists, has PrintEuroSymbol
    // set, and the print constant is exactly EUR. In every other case the print constant itself is
    // printed.
    if ( config != null && config.hasValue( "PrintEuroSymbol" )
        && config.booleanValue( "PrintEuroSymbol" ) && printConstant.equals( "EUR" ) ) {
      symbol1 = "\\'80";
    }
    template.replace( "Waehrung", symbol1 );
    template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate,
        printPrecision ) );
    // When the tax document is missing or unreadable, tax stays 0 for the MwSt placeholder; the
    // surcharge below is computed without it.
    DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
    Document taxDocument = null;
    try {
      taxDocument = application.getDocument( taxLink );
    } catch ( AccessException ex ) {
      application.handleException( ex );
    } catch ( DataNotFoundException ex ) {
      application.handleException( ex );
    }
    double tax = 0.0;
    if ( taxDocument != null ) {
      tax = taxDocument.doubleValue( "TaxAmount" );
    }
    template.replace( "MwSt", new Value( tax ).stringValue() );
    // The printed surcharge is gross minus net after each is rounded to the print precision, so
    // the three printed figures add up. Example: total 119.004 and sum 100.004 at precision 2 give
    // 119.00 - 100.00 = 19.00.
    tax = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );
    template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax
        * projectCurrencyRate, printPrecision ) );
    template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate,
        printPrecision ) );
    DateTime date = new DateTime();
    if ( !document.getValue( "OfferDate" ).isNull() ) {
      date = document.dateValue( "OfferDate" );
    }
    int versionNumber = 1;
    String projektNummer = "";
    String projektBezeichnung = "";
    String projektDauerWochen = "";
    String angebotsNummer = "";
    String angebotsDescription = "";
    String kundenNummer = "";
    String managerName = "";
    String projektBeginn = "";
    // Reset here because the field is static; structurePositions sets it again from the job
    // sources.
    firstJobBegin = null;
    angebotsNummer = document.stringValue( "Offer" );
    if ( !document.getValue( "Description" ).isNull() ) {
      angebotsDescription = document.stringValue( "Description" );
    }
    // The project is loaded again for the header fields. When a load fails, the silent catches
    // below leave any field not yet reached at its empty default, and the version stays at
    // whatever it had reached.
    if ( !document.getValue( "Project" ).isNull() ) {
      try {
        Document project = application
            .getDocument( document.documentLinkValue( "Project" ) );
        if ( project != null ) {
          //we have to get the offerheaders of this project

          Query query = new Query();
          // Access control is switched off on the query, so offer headers the current user may not
          // read still count toward the version.
          query.setAccessControl( false );
          query.setDocumentType( "OfferHeader" );
          query.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ) );
          // Offers dated after this one are excluded, so reprinting an older offer yields the
          // version it had at its own date.
          query.add( Query.exp( "OfferDate", "<=", document.getValue( "OfferDate" ) ) );
          query.add( Query.exp( "Offer", "!=", document.getValue( "Offer" ) ) );
          query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
          CollectionDocument result = application.performQuery( query );
          // The version is this offer plus every other OfferHeader of the same project with status
          // "Offer Included" dated on or before it. Two such offers give version 3.
          versionNumber += result.getDocumentCount();

          if ( !project.getValue( "Customer" ).isNull() ) {
            Document customer = application.getDocument( project
                .documentLinkValue( "Customer" ) );
            if ( !customer.getValue( "ContactNumber" ).isNull() ) {
              kundenNummer = customer.stringValue( "ContactNumber" );
            }
          }
          projektNummer = project
              .stringValue( "Project" );
          projektBezeichnung = project
              .stringValue( "Description" );
          // Only the first entry of the manager collection is used. The name is FirstName, a space
          // and Name, so a manager without a first name yields a leading space.
          Project projectUtil = projectile.createProject( project );
          Collection managers = projectUtil.getProjectManagers();
          if ( managers.size() > 0 ) {
            DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
            Document manager = null;
            // Access control is switched off on the link, and an AccessException is dropped
            // silently, which leaves the manager name empty.
            managerLink.setAccessControl( false );
            try {
              manager = application.getDocument( managerLink );
            } catch ( AccessException ex2 ) {
            } catch ( DatastoreException ex2 ) {
              application.handleException( ex2 );
            }
            if ( manager != null ) {
              if ( manager.hasValue( "FirstName" )
                  && !manager.getValue( "FirstName" ).isNull() ) {
                managerName = managerName + manager.stringValue( "FirstName" );
              }
              if ( manager.hasValue( "Name" )
                  && !manager.getValue( "Name" ).isNull() ) {
                managerName = managerName + " " + manager.stringValue( "Name" );
              }
            }
          }
          DateTime beginPro = project.dateValue(
              "ProjectBeginDatePlanning" );
          DateTime endPro = project.dateValue(
              "ProjectEndDatePlanning" );
          projektBeginn = beginPro.getDateString();
          // Duration in whole weeks between planned begin and end, truncated and raised to at
          // least one. Example: 19 days are 1641600000 ms, divided by 604800000 gives 2; a zero or
          // negative span gives 1.
          long msecs = endPro.getTime().getTime() - beginPro.getTime().getTime();
          int dauerWeeks = (int)( msecs / ( 1000 * 60 * 60 * 24 * 7 ) );
          if ( dauerWeeks < 1 ) {
            dauerWeeks = 1;
          }
          projektDauerWochen = new Value( dauerWeeks ).stringValue();
        }
      } catch ( AccessException ex1 ) {
      } catch ( DataNotFoundException ex1 ) {
      }
    }
    // These placeholders are always replaced, with the defaults set above for any value the
    // project lookup did not reach.
    template.replace( "VersionsNummer", "" + versionNumber );
    template.replace( "ProjektNummer", projektNummer );
    template.replace( "ProjektBezeichnung", projektBezeichnung );
    template.replace( "AngebotsNummer", angebotsNummer );
    template.replace( "AngebotsDescription", angebotsDescription );
    template.replace( "ManagerName", managerName );
    template.replace( "DauerWochen", projektDauerWochen );

    // With a project, structurePositions fills all the static maps; topLink is then used to test
    // whether the top project keeps its own amount and whether a container is printed.
    DocumentLink topLink = null;
    if ( offerProject != null ) {
      structurePositions( offerProject, allLines, application );
      topLink = new DocumentLink( offerProject );
    } else {
      // Without a project every line is a misc position.
      for ( int i = 0; i < countOfLines; i++ ) {
        Document line = allLines.getDocument( i );
        DocumentLink posLink = new DocumentLink( line );
        miscPositions.addElement( posLink );
        namesHashtable.put( posLink, line.stringValue( "Description" ) );
        amountsHashtable.put( posLink, new Value( line.doubleValue( "AmountExternal" ) ) );
      }
    }
    // The top project keeps an amount only when some line's source belongs directly to it;
    // otherwise its rolled-up sum is dropped and it gets no price table.
    if ( topLink != null && !jobsHashtable.containsKey( topLink ) ) {
      amountsHashtable.remove( topLink );
    }

    String userEmail = "";
    // UserEmail is the current user's Email, or empty when there is no user or no address.
    Document user = projectile.getUser();
    if ( user != null && !user.getValue( "Email" ).isNull() ) {
      userEmail = user.stringValue( "Email" );
    }
    template.replace( "UserEmail", userEmail );

    String rtf = "";
    int tableIndex = 0;
    for ( int containerIndex = 0; containerIndex < containerOrderVector.size(); containerIndex++ ) {
      DocumentLink link = (DocumentLink)containerOrderVector.elementAt( containerIndex );
      String name = (String)namesHashtable.get( link );
      double price = 0.0;
      if ( amountsHashtable.containsKey( link ) ) {// ensure only those get listed that have told their price
        // Besides having an amount, a container is printed when the mode-0 comparison with topLink
        // passes or firstTier holds a row list for it; the rows passed on are that list or an
        // empty Vector.
        if ( new Value( link ).compareTo( ( (byte)0 ), new Value( topLink ) )
            || firstTier.containsKey( link ) ) {
          Vector subProjectLinks = new Vector();
          if ( firstTier.containsKey( link ) ) {
            subProjectLinks = (Vector)firstTier.get( link );
          }
          // Fragments are appended in container order, and tableIndex only advances when a table
          // was actually written.
          rtf = rtf
              + rtfTable( application, template, name, link, symbol1, subProjectLinks,
                  tableIndex );
          tableIndex++;
        }
      }
    }
    // Lines outside the project hierarchy come last, in one table whose null link makes rtfTable
    // print the sum of its rows as the total.
    if ( miscPositions.size() > 0 ) {
      rtf = rtf
          + rtfTable( application, template, "Fremdleistungen", null, symbol1, miscPositions,
              tableIndex );
    }
    // All price tables go into the placeholder named Test as a single RTF string.
    template.replace( "Test", rtf );

    // Occupation rows follow the sorted order of top-level names, each followed by its sorted
    // sub-occupations with OberBezeichnung left blank.
    Iterator iterator = occupationsMap.keySet().iterator();
    while ( iterator.hasNext() ) {
      String occupationName = (String)iterator.next();
      String priceStatement = " ";
      // A top-level occupation that was only reached through its sub-occupations has no price
      // entry, so no header row is written for it and its sub rows follow the previous group
      // directly.
      if ( occupationPriceMap.containsKey( occupationName ) ) {
        double price = ( (Value)occupationPriceMap.get( occupationName ) )
            .doubleValue();
        priceStatement = StringUtils.printPrecision( price, 2 );
        template.replacePosition( "Taetigkeiten", "OberBezeichnung", occupationName );
        template.replacePosition( "Taetigkeiten", "Bezeichnung", occupationName );
        template.replacePosition( "Taetigkeiten", "Satz", priceStatement );
      }
      if ( occupationsMap.containsKey( occupationName ) ) {
        TreeMap subOccupations = (TreeMap)occupationsMap.get( occupationName );
        {
          Iterator iteratorSub = subOccupations.keySet().iterator();
          while ( iteratorSub.hasNext() ) {
            String subName = (String)iteratorSub.next();
            // A sub-occupation without a stored price gets a blank rate cell rather than zero.
            if ( occupationPriceMap.containsKey( subName ) ) {
              double price = ( (Value)occupationPriceMap.get( subName ) )
                  .doubleValue();
              priceStatement = StringUtils.printPrecision( price, 2 );
            } else {
              priceStatement = " ";
            }
            template.replacePosition( "Taetigkeiten", "OberBezeichnung", " " );
            template.replacePosition( "Taetigkeiten", "Bezeichnung", subName );
            template.replacePosition( "Taetigkeiten", "Satz", priceStatement );
          }
        }
      }
    }
    {
      // structureTeam runs after the tables because it reads the completed amountsHashtable and
      // firstTier.
      structureTeam( containerOrderVector, template );

      // The earliest job begin wins over the project's planned begin. Without a dated Job source,
      // the project begin is printed, or an empty string when there is no project.
      if ( firstJobBegin != null ) {
        projektBeginn = firstJobBegin.getDateString();
      }
      template.replace( "ArbeitsBeginn", projektBeginn );

    }
  }

  /**
   * Builds the container list from two levels of subprojects below the offer's project, then
   * routes every offer line into a container sum, a source row or a misc position. It only writes
   * the static maps and firstJobBegin, which writeData must have reset before the call.
   */
  private static void structurePositions( Document offerProject,
      CollectionDocument lines, Application application ) {
    DocumentLink topLink = new DocumentLink( offerProject );
    topLink.setAccessControl( false );
    containerOrderVector.addElement( topLink );
    namesHashtable.put( topLink, offerProject.stringValue( "Description" ) );
    Collection directSubProjects = new Collection();
    directSubProjects = offerProject.collectionValue( "Subprojects" );
    // Each direct subproject gets an empty row list first, so it stays in firstTier even when it
    // cannot be loaded; a loaded one has that list replaced by its subproject links.
    for ( int outer = 0; outer < directSubProjects.size(); outer++ ) {
      DocumentLink link = directSubProjects.get( outer ).documentLinkValue();
      link.setAccessControl( false );
      containerOrderVector.addElement( link );
      firstTier.put( link, new Vector() );
      Document subProject = null;
      try {
        subProject = application.getDocument( link );
      } catch ( DataNotFoundException ex1 ) {
      } catch ( DatastoreException ex1 ) {
        application.handleException( ex1 );
      } catch ( AccessException ex1 ) {
        application.handleException( ex1 );
      }
      if ( subProject != null ) {
        namesHashtable.put( link, subProject.stringValue( "Description" ) );
        Collection subProjects = new Collection();
        subProjects = subProject.collectionValue( "Subprojects" );
        Vector subsVector = new Vector();
        // Second-level subprojects are added to the container order and to their parent's row
        // list, and are named with the Project caption placed before their description.
        for ( int inner = 0; inner < subProjects.size(); inner++ ) {
          DocumentLink ulink = subProjects.get( inner ).documentLinkValue();
          subsVector.addElement( ulink );
          ulink.setAccessControl( false );
          containerOrderVector.addElement( ulink );
          Document subSubProject = null;
          try {
            subSubProject = application.getDocument( ulink );
          } catch ( DataNotFoundException ex1 ) {
          } catch ( DatastoreException ex1 ) {
            application.handleException( ex1 );
          } catch ( AccessException ex1 ) {
            application.handleException( ex1 );
          }
          if ( subSubProject != null ) {
            namesHashtable.put( ulink, application.getCaption( "Document",
                "Project"  ) + " " 
                    + subSubProject.stringValue( "Description" ) );
          }
        }
        firstTier.put( link, subsVector );
      }
    }

    // Routing per line: a line without a source, or whose source fails to load, becomes a misc
    // position, and so does one whose source is neither Job nor Budget. A Job or Budget source is
    // booked on its project.
    for ( int i = 0; i < lines.getDocumentCount(); i++ ) {

      Document line = lines.getDocument( i );
      Document sourceDoc = null;
      try {
        DocumentLink link = line.getValue( "Source" )
            .documentLinkValue();
        if ( link != null ) {
          link.setAccessControl( false );
          sourceDoc = application.getDocument( link );
        }
      } catch ( DataNotFoundException ex1 ) {
      } catch ( DatastoreException ex1 ) {
        application.handleException( ex1 );
      } catch ( AccessException ex1 ) {
        application.handleException( ex1 );
      }
      if ( sourceDoc != null ) {
        Document project = null;
        if ( !sourceDoc.getType().equals( "Job" )
            && !sourceDoc.getType().equals( "Budget" ) ) {
          DocumentLink posLink = new DocumentLink( line );
          miscPositions.addElement( posLink );
          namesHashtable.put( posLink, line.stringValue( "Description" ) );
          double amount = line.doubleValue( "AmountExternal" );
          amountsHashtable.put( posLink, new Value( amount ) );
        } else {
          // A Job or Budget source without a Project value is neither summed nor listed as misc;
          // only its Job data further down is still used.
          if ( !sourceDoc.getValue( "Project" ).isNull() ) {
            try {
              DocumentLink projectLink = sourceDoc
                  .getValue( "Project" ).documentLinkValue();
              if ( projectLink != null ) {
                projectLink.setAccessControl( false );
                project = application.getDocument( projectLink );
              }
              DocumentLink sourceLink = new DocumentLink( sourceDoc );
              if ( project != null ) {
                // Only projects already known as containers receive the line amount and the source
                // row; ancestors are summed further down without this check.
                if ( namesHashtable.containsKey( projectLink ) ) {
                  //add to sum
                  if ( !amountsHashtable.containsKey( projectLink ) ) {
                    // The first amount is stored as the line's own Value, and later ones replace
                    // it with a new summed Value. Example: lines of 300 and 200 on one project
                    // leave 500.
                    amountsHashtable.put( projectLink, line.getValue( "AmountExternal" ) );
                  } else {
                    Value amountSum = (Value)amountsHashtable.get( projectLink );
                    double sum = amountSum.doubleValue();
                    sum += line.doubleValue( "AmountExternal" );
                    amountsHashtable.put( projectLink, new Value( sum ) );
                  }

                  Vector subsVector = new Vector();
                  if ( firstTier.containsKey( projectLink ) ) {
                    subsVector = (Vector)firstTier.get( projectLink );
                  }
                  // The source joins the list of its project. When firstTier holds no list for
                  // that project, a fresh list is used, and it is kept only if the check below
                  // passes.
                  // Each source is named after the line's Description and carries the sum of its
                  // lines' amounts as its row value in rtfTable.
                  if ( !amountsHashtable.containsKey( sourceLink ) ) {
                    subsVector.add( sourceLink );
                    amountsHashtable.put( sourceLink, line.getValue( "AmountExternal" ) );
                  } else {
                    double sourceSum = ( (Value)amountsHashtable.get( sourceLink ) ).doubleValue();
                    sourceSum += line.doubleValue( "AmountExternal" );
                    amountsHashtable.put( sourceLink, new Value( sourceSum ) );
                  }
                  // When several lines share a source, the Description of the last one processed
                  // is the name that is kept.
                  String posName = line.stringValue( "Description" );
                  // A list already stored in firstTier was changed in place by the add above, so
                  // only a fresh list for a project not yet in firstTier depends on this mode-0
                  // comparison.
                  if ( new Value( projectLink ).compareTo( ( (byte)0 ),
                      new Value( topLink ) ) ) {
                    firstTier.put( projectLink, subsVector );
                  }
                  namesHashtable.put( sourceLink, posName );
                }
                // Every line whose project loaded is recorded under that project, whether or not
                // the project is a container.
                if ( !jobsHashtable.containsKey( projectLink ) ) {
                  Vector vector = new Vector();
                  vector.addElement( line );
                  jobsHashtable.put( projectLink, vector );
                } else {
                  Vector vector = (Vector)jobsHashtable
                      .get( projectLink );
                  vector.addElement( line );
                  jobsHashtable.put( projectLink, vector );
                }
                Document parent = project;
                //do amounts recursively
                Projectile projectile = ( (Projectile)application.getData( "Projectile" ) );
                Project parentUtil = projectile.createProject( parent );
                // Walks the parent chain up to the root project. Each ancestor for which the
                // mode-1 comparison with topLink passes gets the line amount added, so amounts
                // roll up into higher containers. Example: a line of 100 on a job in a
                // second-level subproject can add 100 to the direct subproject above it.
                while ( parentUtil.getParent() != null ) {
                  parent = parentUtil.getParent( false );
                  parentUtil = projectile.createProject( parent );
                  DocumentLink parentLink = new DocumentLink( parent );
                  parentLink.setAccessControl( false );
                  if ( ( new Value( parentLink ).compareTo( ( (byte)1 ),
                      new Value( topLink ) ) ) ) {
                    //add amount to this hashtable
                    if ( !amountsHashtable.containsKey( parentLink ) ) {
                      amountsHashtable.put( parentLink, line.getValue( "AmountExternal" ) );
                    } else {
                      Value amountSum = (Value)amountsHashtable.get( parentLink );
                      double sum = amountSum.doubleValue();
                      sum += line.doubleValue( "AmountExternal" );
                      amountsHashtable.put( parentLink, new Value( sum ) );
                    }
                  }
                }
              }
            } catch ( DataNotFoundException ex1 ) {
            } catch ( DatastoreException ex1 ) {
              application.handleException( ex1 );
            } catch ( AccessException ex1 ) {
              application.handleException( ex1 );
            }
          }
          // Job data is collected for every Job source, including those whose project could not be
          // used.
          if ( sourceDoc.getType().equals( "Job" ) ) {
            if ( !sourceDoc.getValue( "BeginDatePlanning" ).isNull() ) {
              // The first dated job is kept as is. It is replaced by a copy of a later job's date
              // only when it compares greater than that date.
              if ( firstJobBegin == null ) {
                firstJobBegin = sourceDoc.dateValue( "BeginDatePlanning" );
              } else {
                DateTime thisJobBegin = sourceDoc
                    .dateValue( "BeginDatePlanning" );
                if ( firstJobBegin.compare( thisJobBegin ) > 0 ) {
                  firstJobBegin = new DateTime( thisJobBegin );
                }
              }
            }
            if ( !sourceDoc.getValue( "Occupation" ).isNull() ) {
              DocumentLink occupationLink = sourceDoc.documentLinkValue( "Occupation" );
              occupationLink.setAccessControl( false );
              Document occupationDoc = null;
              try {
                occupationDoc = application.getDocument( occupationLink );
              } catch ( DataNotFoundException ex1 ) {
                application.handleException( ex1 );
              } catch ( AccessException ex1 ) {
                application.handleException( ex1 );
              }
              if ( occupationDoc != null ) {
                String key = occupationDoc.stringValue( "Occupation" );
                Value price = occupationDoc.getValue( "HourlyPrice" );
                // An occupation without a parent is a top-level group: it gets an empty sub map if
                // it is new, plus its own price. An occupation with a parent is filed under the
                // parent's Occupation name, and only one parent level is followed.
                if ( occupationDoc.getValue( "ParentOccupation" ).isNull() ) {
                  if ( !occupationsMap.containsKey( key ) ) {
                    occupationsMap.put( key, new TreeMap() );
                  }
                  occupationPriceMap.put( key, price );
                } else {
                  DocumentLink topOccupationLink = occupationDoc.documentLinkValue( "ParentOccupation" );
                  topOccupationLink.setAccessControl( false );
                  Document topOccupationDoc = null;
                  try {
                    topOccupationDoc = application.getDocument( topOccupationLink );
                  } catch ( DataNotFoundException ex1 ) {
                    application.handleException( ex1 );
                  } catch ( AccessException ex1 ) {
                    application.handleException( ex1 );
                  }
                  if ( topOccupationDoc != null ) {
                    String topKey = topOccupationDoc.stringValue( "Occupation" );
                    TreeMap subOccupations = new TreeMap();
                    if ( occupationsMap.containsKey( topKey ) ) {
                      subOccupations = (TreeMap)occupationsMap.get( topKey );
                    }
                    // The sub map is put back even when it came from occupationsMap, which also
                    // creates the group for a parent that had no entry yet.
                    subOccupations.put( key, key );
                    occupationsMap
                        .put( topKey, subOccupations );
                    occupationPriceMap.put( key, price );
                  }
                }
              }
            }
          }
        }
      } else {
        //regular offer line without source
        DocumentLink posLink = new DocumentLink( line );
        // The line is keyed the same way as the other misc positions: its own link, its
        // description and its AmountExternal.
        miscPositions.addElement( posLink );
        namesHashtable.put( posLink, line.stringValue( "Description" ) );
        double amount = line.doubleValue( "AmountExternal" );
        amountsHashtable.put( posLink, new Value( amount ) );
      }
    }
  }

  //return rtf string to return all projects for one toplevel or the ones that are no more attached and add this project on the results
  protected static String rtfTable( Application application, TemplateReplacer template,
      String name, DocumentLink link, String currency, Vector subProjectLinks, int index ) {
    // Builds one RTF block: a heading with the name, a header row with Bezeichnung and the
    // currency text, one row per link in subProjectLinks, and a bold total row. It also adds a
    // Punkte row to the template with the same name and total.
    String rtfTopic = "";
    rtfTopic = rtfTopic + "{\\*\\bkmkstart _Toc25373552}{\\listtext\\pard\\plain\\s16 \\b\\f17\\cgrid ";
    rtfTopic = rtfTopic + "\\hich\\af17\\dbch\\af0\\loch\\f17 5.2\\tab}}\\pard\\plain ";
    rtfTopic = rtfTopic + "\\s16\\fi-576\\li576\\sb240\\sl320\\slmult0\\keepn\\widctlpar";
    rtfTopic = rtfTopic + "\\jclisttab\\tx576\\ls31\\ilvl1\\adjustright \\b\\f17\\lang2055\\cgrid ";
    rtfTopic = rtfTopic + "{\\lang1031 " + name;
    rtfTopic =
        rtfTopic + "\\par }\\pard\\plain \\s19\\sl-300\\slmult0\\widctlpar\\adjustright ";
    rtfTopic = rtfTopic + "\\fs20\\lang2055\\cgrid { \\par ";
    String rtfTable = "";
    rtfTable = rtfTable + "\\par }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
    rtfTable = rtfTable + "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 ";
    rtfTable = rtfTable + "\\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
    rtfTable = rtfTable + "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
    rtfTable = rtfTable + "\\brdrs\\brdrw10 \\clcfpat1\\clcbpat8\\clshdng1000\\cltxlrtb ";
    rtfTable = rtfTable + "\\cellx6804\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
    rtfTable = rtfTable + "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcfpat1\\clcbpat8\\clshdng1000\\cltxlrtb ";
    rtfTable = rtfTable + "\\cellx8647\\pard\\plain \\s15\\sl-300\\slmult0";
    rtfTable = rtfTable + "\\widctlpar\\intbl\\adjustright \\fs20\\lang2055\\cgrid {\\f16 Bezeichnung\\cell }\\pard ";
    // The currency text is inserted verbatim into the header cell, so an RTF escape chosen in
    // writeData stays markup.
    rtfTable = rtfTable + "\\s15\\qr\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright {\\f16 " + currency
        + "}{\\lang1031 \\cell }\\pard\\plain ";
    rtfTable = rtfTable + "\\widctlpar\\intbl\\adjustright \\fs20\\lang1031\\cgrid {\\row }";
    String rtfLine = "";
    double sum = 0.0;
    //a list of subprojects
    for ( int i = 0; i < subProjectLinks.size(); i++ ) {// iterate over all lines under the topmost project
      DocumentLink subLink = (DocumentLink)subProjectLinks.elementAt( i );
      // The caption is only a fallback, and a name from namesHashtable wins. A row without an
      // amount prints 0 and adds nothing to the sum.
      String subName = application.getCaption( subLink, false );
      if ( namesHashtable.containsKey( subLink ) ) {
        subName = (String)namesHashtable.get( subLink );
      }
      double subPrice = 0.0;
      if ( amountsHashtable.containsKey( subLink ) ) {
        subPrice = ( (Value)amountsHashtable.get( subLink ) ).doubleValue();
      }
      sum += subPrice;
      rtfLine = rtfLine + "\\trowd \\trgaph70\\trbrdrt";
      rtfLine = rtfLine + "\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 ";
      rtfLine = rtfLine + "\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
      rtfLine = rtfLine + "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx6804";
      rtfLine = rtfLine + "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
      rtfLine = rtfLine + "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8647\\pard\\plain \\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright ";
      rtfLine = rtfLine + "\\fs20\\lang2055\\cgrid {\\f16\\lang1031 " + subName + "\\cell }\\pard ";
      // Row amounts and totals are always printed with two decimals, whatever currency precision
      // was used for the header figures.
      rtfLine = rtfLine + "\\s15\\qr\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright {\\f16\\lang1031 "
          + StringUtils.printPrecision( subPrice, 2 ) + "\\cell }\\pard\\plain ";
      rtfLine = rtfLine
          + "\\widctlpar\\intbl\\adjustright \\fs20\\lang1031\\cgrid {\\row }\\pard \\widctlpar\\adjustright ";
    }
    // A container's total is its own summed amount, which holds lines booked directly on it and
    // amounts rolled up from below, so it need not equal the sum of its rows. A null link, as used
    // for the misc table, prints the row sum instead.
    double price = 0.0;
    if ( link != null ) {
      price = ( (Value)amountsHashtable.get( link ) ).doubleValue();
    } else {
      price = sum;
    }
    // Punkte receives one row per printed table, in the same order as the tables.
    template.replacePosition( "Punkte", "ProjektPunkt", name );
    template.replacePosition( "Punkte", "ProjektSumme", StringUtils.printPrecision( price, 2 ) );
    //Sum of all these offerlines
    rtfLine = rtfLine + "\\trowd \\trgaph70\\trbrdrt";
    rtfLine = rtfLine + "\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 ";
    rtfLine = rtfLine + "\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
    rtfLine = rtfLine + "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx6804";
    rtfLine = rtfLine + "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
    rtfLine = rtfLine + "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8647\\pard\\plain \\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright ";
    rtfLine = rtfLine + "\\fs20\\lang2055\\cgrid {\\b\\f16\\lang1031 " + name + "\\cell }\\pard ";
    rtfLine = rtfLine + "\\s15\\qr\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright {\\b\\f16\\lang1031 "
        + StringUtils.printPrecision( price, 2 ) + "\\cell }\\pard\\plain ";
    rtfLine = rtfLine
        + "\\widctlpar\\intbl\\adjustright \\fs20\\lang1031\\cgrid {\\row }\\pard \\widctlpar\\adjustright ";
    // The returned fragment ends with an opened brace group.
    String rtfClosing = "{";
    String result;
    if ( index == 0 ) {
      result = rtfTopic + rtfTable + rtfLine + rtfClosing;
    } else {
      result = rtfTopic + rtfTable + rtfLine + rtfClosing;
    }
    return result;
  }

  /**
   * Writes one team block per container that has both an amount and a first-tier row list, in
   * container order, into the Team placeholder. A container without Job rows still gets a block
   * with an empty team.
   */
  protected static void structureTeam( Vector containerOrderVector, TemplateReplacer template ) {
    String teamAsRTF = "";
    for ( int containerIndex = 0; containerIndex < containerOrderVector.size(); containerIndex++ ) {
      DocumentLink link = (DocumentLink)containerOrderVector.elementAt( containerIndex );
      String name = (String)namesHashtable.get( link );
      //only projects with an amount and first tier entries get a team listing
      double price = 0.0;
      if ( amountsHashtable.containsKey( link ) && firstTier.containsKey( link ) ) {
        Document containerDoc = null;
        try {
          containerDoc = application.getDocument( link );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        } catch ( AccessException ex ) {
          application.handleException( ex );
        }
        TreeMap team = new TreeMap();
        Vector subProjectLinks = new Vector();
        if ( containerDoc != null && firstTier.containsKey( link ) && containerDoc != null ) {
          subProjectLinks = (Vector)firstTier.get( link );
          for ( int subIndex = 0; subIndex < subProjectLinks.size(); subIndex++ ) {
            DocumentLink subLink = (DocumentLink)subProjectLinks.elementAt( subIndex );
            // Only rows whose link type is Job contribute, and each such job is loaded twice: once
            // for the employee and once for the occupation.
            if ( subLink.getType().equals( "Job" ) ) {

              Document employeeDoc = getEmployee( application, subLink );

              Document occupationDoc = getOccupation( application, subLink );

              // A job missing either its employee or its occupation is left out of the team.
              if ( employeeDoc != null && occupationDoc != null ) {
                String employeeName = "";
                if ( employeeDoc.hasValue( "FirstName" )
                    && !employeeDoc
                        .getValue( "FirstName" ).isNull() ) {
                  employeeName = employeeName
                      + employeeDoc.stringValue( "FirstName" );
                }
                if ( employeeDoc.hasValue( "Name" )
                    && !employeeDoc
                        .getValue( "Name" ).isNull() ) {
                  employeeName = employeeName + " "
                      + employeeDoc.stringValue( "Name" );
                }
                String occupationName = occupationDoc.getDisplayName( false );
                TreeMap employeeOccupations = new TreeMap();
                // The team map is sorted by employee name, and each employee's occupations are
                // deduplicated by name, so one person on several jobs with the same occupation
                // lists it once.
                if ( team.containsKey( employeeName ) ) {
                  employeeOccupations = (TreeMap)team.get( employeeName );
                }
                if ( !employeeOccupations.containsValue( occupationName ) ) {
                  employeeOccupations.put( occupationName, occupationName );
                  team.put( employeeName, employeeOccupations );
                }
              }
            }
          }

        }
        teamAsRTF = teamAsRTF + teamAsRTF( containerDoc, team );
      }
    }

    template.replace( "Team", teamAsRTF );

  }

  /**
   * Loads the job with access control off and follows its Employee link. Returns null when the job
   * or employee cannot be loaded or the job has no employee; load errors go to handleException.
   */
  protected static Document getEmployee( Application application, DocumentLink jobLink ) {
    Document employeeDoc = null;
    //lookup job and take the employee from the job
    Document jobDoc = null;
    jobLink.setAccessControl( false );
    try {
      jobDoc = application.getDocument( jobLink );
    } catch ( DataNotFoundException ex ) {
      application.handleException( ex );
    } catch ( AccessException ex ) {
      application.handleException( ex );
    }
    if ( jobDoc != null ) {
      if ( !jobDoc.getValue( "Employee" ).isNull() ) {
        DocumentLink empLink = jobDoc.documentLinkValue( "Employee" );
        empLink.setAccessControl( false );
        try {
          employeeDoc = application.getDocument( empLink );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        } catch ( AccessException ex ) {
          application.handleException( ex );
        }
      }
    }
    return employeeDoc;
  }

  /**
   * Same lookup as getEmployee but following the job's Occupation link, returning null on a
   * missing link or a load failure.
   */
  protected static Document getOccupation( Application application, DocumentLink jobLink ) {
    Document occupationDoc = null;
    //lookup job and take the occupation from the job
    Document jobDoc = null;
    jobLink.setAccessControl( false );
    try {
      jobDoc = application.getDocument( jobLink );
    } catch ( DataNotFoundException ex ) {
      application.handleException( ex );
    } catch ( AccessException ex ) {
      application.handleException( ex );
    }
    if ( jobDoc != null ) {
      if ( !jobDoc.getValue( "Occupation" ).isNull() ) {
        DocumentLink occLink = jobDoc.documentLinkValue( "Occupation" );
        occLink.setAccessControl( false );
        try {
          occupationDoc = application.getDocument( occLink );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        } catch ( AccessException ex ) {
          application.handleException( ex );
        }
      }
    }
    return occupationDoc;
  }

  /**
   * Builds three table rows for one container: its Description as heading, the first project
   * manager under Projektleitung, and the sorted team under Projekteam. It uses the static
   * application field set by writeData.
   */
  protected static String teamAsRTF( Document project, TreeMap team ) {
    String rtfTeam = "";
    // The block starts by closing a group and ends by opening one, so the blocks concatenated in
    // structureTeam continue each other's braces.
    rtfTeam = rtfTeam + "}\\trowd \\trgaph70\\trleft-70\\trkeep\\trbrdrt\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8460\\pard\\plain ";
    rtfTeam = rtfTeam + "\\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright \\fs20\\lang2055\\cgrid ";
    rtfTeam = rtfTeam + "{\\b\\f16\\fs24 " + project.stringValue( "Description" ) + "}{\\b\\fs24 \\cell }\\pard\\plain ";
    rtfTeam = rtfTeam + "\\widctlpar\\intbl\\adjustright \\fs20\\lang2057\\cgrid {\\row }\\trowd ";
    rtfTeam = rtfTeam + "\\trgaph70\\trleft-70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
    rtfTeam = rtfTeam + "\\cellx2160\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
    rtfTeam = rtfTeam + "\\cellx4320\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8460";
    rtfTeam = rtfTeam + "\\pard\\plain \\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright ";
    rtfTeam = rtfTeam + "\\fs20\\lang2055\\cgrid {\\b \\cell }{\\b\\f16 Projektleitung\\cell ";

    //project manager
    String projectManager = "";
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    Project projectUtil = projectile.createProject( project );
    Collection managers = projectUtil.getProjectManagers();
    // Same manager rule as the header fields: the first manager only, FirstName then a space and
    // Name, with an AccessException ignored.
    if ( managers.size() > 0 ) {
      DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
      Document manager = null;
      managerLink.setAccessControl( false );
      try {
        manager = application.getDocument( managerLink );
      } catch ( AccessException ex2 ) {
      } catch ( DatastoreException ex2 ) {
        application.handleException( ex2 );
      }
      if ( manager != null ) {
        if ( manager.hasValue( "FirstName" )
            && !manager.getValue( "FirstName" ).isNull() ) {
          projectManager = projectManager + manager.stringValue( "FirstName" );
        }
        if ( manager.hasValue( "Name" )
            && !manager.getValue( "Name" ).isNull() ) {
          projectManager = projectManager + " " + manager.stringValue( "Name" );
        }
      }
    }

    String projectTeam = "";
    Iterator iteratorTeam = team.keySet().iterator();
    // Each member becomes the name, then the occupations in parentheses, then an RTF paragraph
    // break. Example: occupations Design and Testing give the name followed by " (Design, Testing)
    // \par ". structureTeam only adds members with at least one occupation, so the parenthesis is
    // always opened.
    while ( iteratorTeam.hasNext() ) {// iterate over all team members
      String employeeName = (String)iteratorTeam.next();
      projectTeam = projectTeam + employeeName;
      TreeMap employeeOccupations = (TreeMap)team.get( employeeName );
      int index = 0;
      Iterator iteratorOcc = employeeOccupations.keySet().iterator();
      while ( iteratorOcc.hasNext() ) {// iterate over the occupations of this member
        String occupationName = (String)iteratorOcc.next();
        // The first occupation opens the parenthesis, and later ones are joined with a comma.
        if ( index < 1 ) {
          projectTeam = projectTeam + " (" + occupationName;
        } else {
          projectTeam = projectTeam + ", " + occupationName;
        }
        index++;
      }
      projectTeam = projectTeam + ") \\par ";

    }

    rtfTeam = rtfTeam + "}{\\f16 " + projectManager + "\\cell }\\pard\\plain \\widctlpar\\intbl\\adjustright ";
    rtfTeam = rtfTeam + "\\fs20\\lang2057\\cgrid {\\row }\\trowd \\trgaph70\\trleft-70\\trbrdrt";
    rtfTeam = rtfTeam + "\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clvertalt\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx2160\\clvertalt\\clbrdrt";
    rtfTeam = rtfTeam + "\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx4320\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
    rtfTeam = rtfTeam + "\\cltxlrtb \\cellx8460\\pard\\plain ";
    rtfTeam = rtfTeam + "\\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright \\fs20\\lang2055\\cgrid ";
    // The whole team list goes into one cell, with members separated by paragraph breaks.
    rtfTeam = rtfTeam + "{\\b \\cell }{\\b\\f16 Projekteam\\cell }{\\f16 " + projectTeam;
    rtfTeam = rtfTeam + "\\cell }\\pard\\plain \\widctlpar\\intbl\\adjustright \\fs20\\lang2057\\cgrid ";
    rtfTeam = rtfTeam + "{\\row }\\pard\\plain \\s15\\sl-300\\slmult0";
    rtfTeam = rtfTeam + "\\widctlpar\\adjustright \\fs20\\lang2055\\cgrid {";

    return rtfTeam;

  }

}
