/*
 * Fills an RTF offer template from an offer document and the documents it links to: its project,
 * currencies, tax, lines, employees and invoice recipients. writeData first replaces single
 * placeholders (service period, binding date, currency, net, tax and total amounts), then walks
 * the offer lines once, summing Job lines into two TreeMaps and setting every other line aside in
 * specialAmounts. Those collections then feed three repeating tables: Positionen (day units and
 * amounts per project and unit, then other positions), Leistungen (per kind of service, cost
 * centre and department, plus Budget lines) and LeistungEmpfaenger (each invoice recipient's
 * share). getFooter supplies the signature block that is repeated once per recipient and inserted
 * as Footer.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Employee;
import de.norvovex.project.OfferHeader;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Has only static methods and no fields, so each call of writeData works only on the template and
 * document passed in.
 */
public class PrintOffer_NetCologne {

    /**
     * Writes its result into the template in place and returns nothing. Failed lookups of linked
     * documents are passed to handleException or ignored, so a missing project, tax, employee or
     * customer leaves placeholders empty or at a fallback text rather than stopping the print.
     */
    public static void writeData( TemplateReplacer template, Document document ) {

        Application   application     = document.getApplication();
        Projectile    projectile      = (Projectile) application.getData( "Projectile" );
        Document      customization   = projectile.getCustomization( "Projectile" );
        OfferHeader   header          = new OfferHeader( document );
        CollectionDocument    lines         = header.getLines();
        lines.getDocumentCount();
        double        factor          = 0.0;
        // Digit count passed to writeDigits for every position number.
        int           precision       = 2;    // Stellen der Positionsnummer
        projectile.getSystemDocument();
        String        addLineFeed     = "\\par";

        // Für Leistungszeitraum
        String        serviceStart           = "";
        String        serviceEnd             = "";
        String        serviceTimespan        = "";

        // Für Bindefrist
        String        bindingPeriod          = "";

        Document          project         = null;
        Document      projectCurrency = null;
        boolean   projectCurrIsSystemCurr = false;
        // Stays 1.0 in this method, so every multiplication by exchangeRate leaves the amount as
        // it is.
        double    exchangeRate            = 1.0;  // Umrechnungskurs bezogen auf die Systemwährung

        // The service period is only filled when both planned dates are set. For example, begin A
        // and end B give "A - B". Otherwise LeistungsZeitraum is replaced with an empty string.
        if( ! document.getValue( "Project" ).isNull() ) {
          try {
            project = application.getDocument( document.documentLinkValue( "Project" ) );

            if( project != null ) {
              // hasValue is tested first so that getValue is only asked for a field the project
              // has. When no currency is linked, projectCurrency stays null.
              if( project.hasValue( "Currency" ) && ! project.getValue( "Currency" ).isNull() ) {
                projectCurrency = application.getDocument( project.documentLinkValue( "Currency" ) );
              }

              if( ! project.getValue( "ProjectBeginDatePlanning" ).isNull() && ! project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
                  serviceStart    = project.dateValue( "ProjectBeginDatePlanning" ).getDateString();
                  serviceEnd      = project.dateValue( "ProjectEndDatePlanning" ).getDateString();
                  serviceTimespan = serviceStart + " - " + serviceEnd;
              }
          }
        } catch( AccessException e ) {
            application.handleException( e );
        } catch( DatastoreException e ) {
          application.handleException( e );
        }
      }

      // Leistungszeitraum ersetzen
      template.replace( "LeistungsZeitraum", serviceTimespan );

      // Bindefrist ermitteln
      if( ! document.getValue( "ValidUntilDate" ).isNull() ) {
        bindingPeriod = document.dateValue( "ValidUntilDate" ).getDateString();
      }

      // Bindefrist ersetzen
      template.replace( "Bindefrist", bindingPeriod );

      // Ermitteln, ob auf Systemwährung zurückgerechnet werden muss
      if( projectCurrency != null && ! projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency().stringValue( "Currency" ) ) ) {
        projectCurrIsSystemCurr = true;
      }

      // Beträge holen
      double amount      = document.doubleValue( "Amount" );
      double totalAmount = document.doubleValue( "OfferTotal" );

      // Ermitteln, wie genau Projektwährung gedruckt werden soll
      int    decimals = 2;
      String uuStr    = "";
      String cStr     = "";

      // Chooses precision and print constant: the default currency's when the flag is false,
      // otherwise the project currency's. For example, a project in a currency other than the
      // default prints with that currency's CurrencyPrecision and PrintConstant.
      if( ! projectCurrIsSystemCurr ) {
        decimals = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
        uuStr    = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        cStr     = uuStr;
      } else {
        decimals = projectCurrency.intValue( "CurrencyPrecision" );
        uuStr    = projectCurrency.stringValue( "PrintConstant" );
        cStr     = uuStr;
      }

      cStr = uuStr;

      // Prüfen, ob Euro mit "Euro" oder mit korrektem Eurosymbol gedruckt werden soll
      if( customization != null && customization.hasValue( "PrintEuroSymbol" ) && customization.booleanValue( "PrintEuroSymbol" ) && uuStr.equals( "EUR" ) ) {
        cStr = "\\'80";
      }

      template.replace( "Waehrung", cStr );
      // Net amount, formatted with the precision chosen above.
      template.replace( "Nettobetrag", StringUtils.printPrecision( amount * exchangeRate, decimals ) );

      DocumentLink  taxLink = document.documentLinkValue( "ValueAddedTax" );
      Document          tax     = null;

      // If the tax document cannot be read, tax stays null and the tax rate printed below falls
      // back to 0.0.
      try {
        tax = application.getDocument( taxLink );
      } catch( AccessException e ) {
        application.handleException( e );
      } catch( DataNotFoundException e) {
        application.handleException( e );
      }

      double    taxAmount = 0.0;

      if( tax != null ) {
       taxAmount = tax.doubleValue( "TaxAmount" );
      }

      // Mehrwertsteuer auf dem Beleg ändert sich nicht bei Druck in anderer Währung
      template.replace( "MwSt", new Value( taxAmount ).stringValue() );

      // der Wert wird so zurückgerechnet, wie der Anwender ihn sieht!
      factor = Value.round( totalAmount, decimals ) - Value.round( amount, decimals );

      template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( factor * exchangeRate, decimals ) );
      template.replace( "Gesamtbetrag", StringUtils.printPrecision( totalAmount * exchangeRate, decimals ) );

      // Information über Projekt in Stundenzetteltabelle
      String projectNumber     = "";
      String projectName       = "";
      String offerNumber       = "";
      String offerDescription  = "";

      // Nummer des Angebots holen
      offerNumber = document.stringValue( "Offer" );

      // Info über Angebot
      if( ! document.getValue( "Description" ).isNull() ) {
        offerDescription = document.stringValue( "Description" );
      }

      // Loads the project again for its number and name. Lookup errors are swallowed here, so both
      // fields stay empty when the project cannot be read.
      if( ! document.getValue( "Project" ).isNull() ) {
        try  {
          Document project2 = application.getDocument( document.documentLinkValue( "Project" ) );

          if( project2 != null ) {
            projectNumber = project2.stringValue( "Number" );
            projectName   = project2.stringValue( "Description" );
          }
        } catch( AccessException e ) {
        } catch( DataNotFoundException e ) {
        }
      }

      // Projektnummer ermitteln
      template.replace( "NummerProjekt", projectNumber );
      template.replace( "ProjektBezeichnung", projectName );
      template.replace( "AngebotsNummer", offerNumber );
      template.replace( "AngebotsDescription", offerDescription );

      // Stundenzettel ausgeben
      TreeMap       kindOfServiceMap  = new TreeMap();
      TreeMap       projectUnitsMap    = new TreeMap();
      Vector        specialAmounts  = new Vector();
      // Summed without the per-line rounding used in the maps.
      double        payDayHoursSum  = 0.0; // Anzahl der Tageseinheiten

      // Each offer line goes to exactly one place: into both maps when it is a Job line with a
      // loadable employee and project, otherwise into specialAmounts.
      for( int x = 0; x < lines.getDocumentCount(); x++ ) {

        Document    element = lines.getDocument( x );
        Document  line = null;

        // The line's Source link points to the underlying record. If that record is not found,
        // line stays null and the element falls to the else branch below.
        try {
          line = application.getDocument(element.getValue( "Source").documentLinkValue());
        } catch( DataNotFoundException e ) {
        } catch( DatastoreException e ) {
          application.handleException( e );
        } catch( AccessException e ) {
          application.handleException( e );
        }

        DocumentLink  emplLink = null;
        Document    empl     = null;

        Collection  unitCollV = null;

        String costCentreKey = "";
        String divisionKey   = "";
        String kindOfService = "";
        String unitKey       = "";

        // Nur Job-Zeilen
        if( line != null && line.getType().equals( "Job" ) ) {
          try {
            emplLink = line.documentLinkValue("Employee");
            empl = application.getDocument(emplLink);
          } catch( DataNotFoundException e ) {
          } catch( AccessException e ) {
            application.handleException( e );
          }

          // Without an employee there is no working-day length, so the line is printed as an other
          // position.
          if( empl == null ) {
            specialAmounts.addElement( element );
            continue;
          }

          Employee  employeeUtil = new Employee( empl );
          double    dailyLimit   = employeeUtil.getCalendar().getWorkingHoursDay(); // Wie viele Stunden macht ein Arbeitstag bei diesem Mitarbeiter?

          // Wenn das 0 ist, einfach mal von 8 Stunden ausgehen!
          if( dailyLimit <= 0 ) {
           dailyLimit = 8.0;
          }

          DocumentLink  projectLink      = null;
          Document          jobProject       = null;

          projectLink = line.documentLinkValue("Project");

          try {
            jobProject = application.getDocument( projectLink );
          } catch( DataNotFoundException e ) {
          } catch( AccessException e ) {
            application.handleException( e );
          }

          // A Job without a loadable project cannot be keyed by project, so it is treated as an
          // other position.
          if( jobProject == null ) {
            specialAmounts.addElement( element );
            continue;
          }

          // Only the caption of the employee's first Unit is used. An employee with no units is
          // grouped under "Keine Unit".
          if( empl.collectionValue( "Unit" ).size() > 0 ) {
            unitCollV = empl.collectionValue( "Unit" );
            unitKey  = application.getCaption( unitCollV.get( 0 ).documentLinkValue() );
          } else {
            unitKey = "Keine Unit";
          }

          String projectKey = jobProject.stringValue( "Project" );
          SimpleCompoundComparable projectUnitsKey = new SimpleCompoundComparable( projectKey, unitKey );

          double[] projectUnitElements2 = new double[ 2 ];

          // Day units are rounded to 3 decimals per line. For example, 4 hours on an 8-hour day
          // give 0.5.
          projectUnitElements2[ 0 ] = Value.round( element.doubleValue("Hours") / dailyLimit, 3 );
          projectUnitElements2[ 1 ] = element.doubleValue("AmountExternal");

          // Erster Eintrag für den Projekt-Key
          if( ! projectUnitsMap.containsKey( projectUnitsKey ) ) {
            projectUnitsMap.put( projectUnitsKey, projectUnitElements2 );
          } else { // Mehrere Einträge unter einem Key unterstützt das Objekt nicht
            double[] temp = new double[ 2 ];
            temp = (double []) projectUnitsMap.get( projectUnitsKey );

            // hoursSum und amountSum schreiben
            temp[ 0 ] = temp[ 0 ] + Value.round( element.doubleValue("Hours") / dailyLimit, 3 );
            temp[ 1 ] = temp[ 1 ] + element.doubleValue("AmountExternal");

            projectUnitsMap.put( projectUnitsKey, temp );
          }

          // Leistungsarten ermitteln
          if( ! line.getValue( "KindOfService" ).isNull() ){
            kindOfService = line.stringValue( "KindOfService" );
          } else {
            kindOfService = "Keine Leistungsart";
          }

          if( ! empl.getValue( "CostCenter" ).isNull() ) {
            costCentreKey = empl.stringValue( "CostCenter" );
          } else {
            costCentreKey = "Keine Kostenstelle";
          }

          if( ! empl.getValue( "Department" ).isNull() ) {
            divisionKey = empl.stringValue( "Department" );
          } else {
            divisionKey = "Keine Abteilung";
          }

          // Groups by kind of service, then cost centre, then department, all taken from the line
          // and its employee.
          SimpleCompoundComparable serviceKey = new SimpleCompoundComparable( kindOfService, costCentreKey, divisionKey );

          double[] lineSums = new double[ 2 ];

          lineSums[ 0 ] = Value.round( element.doubleValue("Hours") / dailyLimit, 3 );
          lineSums[ 1 ] = element.doubleValue("AmountExternal");

          // Same accumulate-or-insert pattern as the project/unit map above.
          if( ! kindOfServiceMap.containsKey( serviceKey ) ) {   // Summieren, wenn Key schon da ist
            kindOfServiceMap.put( serviceKey, lineSums );
          } else {
            double[] sums = new double[ 2 ];

            sums = (double []) kindOfServiceMap.get( serviceKey );

            // hoursSum und amountSum schreiben
            sums[ 0 ] = sums[ 0 ] + Value.round( element.doubleValue( "Hours" ) / dailyLimit, 3 );
            sums[ 1 ] = sums[ 1 ] + element.doubleValue( "AmountExternal" );

            kindOfServiceMap.put( serviceKey, sums );
          }

          // Unrounded, so SummeStunden can differ slightly from the sum of the rounded rows.
          payDayHoursSum += element.doubleValue( "Hours" ) / dailyLimit;
        } else {
          // Lines whose source cannot be loaded or is not a Job are collected here, as are Job
          // lines without employee or project. They are printed as other positions without day
          // units.
          specialAmounts.addElement( element );
        }
      }

      // A single running counter is shared by the project/unit rows and the other positions, so
      // numbering continues across both blocks.
      int aNumber = 1;

      // Positionen je Projekt und Unit ausgeben
      String oldRecordCompoundProjectUnit = "";

      // Each map entry produces one numbered row. A bold project heading row without a number is
      // inserted whenever the project key differs from the previous entry's.
      for( Iterator i = projectUnitsMap.keySet().iterator(); i.hasNext(); ) {
        SimpleCompoundComparable key = (SimpleCompoundComparable) i.next();

        double[] sums = new double[ 2 ];

        sums              = (double []) projectUnitsMap.get( key );
        String projectKey = (String) key.getComparable( 0 );
        String unitKey    = (String) key.getComparable( 1 );

        // Rebuilds a link to the project from its Project key so that its Description can be
        // printed in the heading.
        DocumentLink projectLink = new DocumentLink( ".", "Default", "Project", new Value( projectKey ) );
        Document project2  = null;

        try {
          project2 = application.getDocument( projectLink );
        } catch( DataNotFoundException e ) {
        } catch( AccessException e ) {
          application.handleException( e );
        }

        // For example, keys arriving as (P1,A), (P1,B), (P2,A) print: heading P1, rows 1 and 2,
        // heading P2, row 3. The heading is written as four column calls with blanks before the
        // data row.
        if( ! projectKey.equals( oldRecordCompoundProjectUnit ) ) {
          template.replacePosition( "Positionen", "Position","");
          template.replacePosition( "Positionen", "Bezeichnung", "\\b " + project2.stringValue( "Description" ));
          template.replacePosition( "Positionen", "Anzahl", "" );
          template.replacePosition( "Positionen", "Gesamt-Betrag", "" );
          template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( aNumber++, precision ) );
          template.replacePosition( "Positionen", "Bezeichnung", unitKey );
          // Day units are formatted with the currency precision chosen above, not with a fixed
          // count of decimals.
          template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( sums[ 0 ] * exchangeRate, decimals ) );
          template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( sums[ 1 ] * exchangeRate, decimals ) );
        } else {
            template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( aNumber++, precision ) );
            template.replacePosition( "Positionen", "Bezeichnung", unitKey );
            template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( sums[ 0 ] * exchangeRate, decimals ) );
            template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( sums[ 1 ] * exchangeRate, decimals ) );
          }

        oldRecordCompoundProjectUnit = projectKey;
      }

      // Sonstige Beträge
      for( int y = 0; y < specialAmounts.size(); y++ ) {

        Document    element = (Document) specialAmounts.elementAt( y );
        String    desc    = element.stringValue( "Description" );
        // Rounded to 2 decimals before formatting with the currency precision.
        double    amount2 = Value.round( element.doubleValue( "AmountExternal" ), 2 );

        if( y == 0 ) {
          template.replacePosition( "Positionen", "Position", "" );
          template.replacePosition( "Positionen", "Bezeichnung", "\\b Sonstige Positionen" );
          template.replacePosition( "Positionen", "Anzahl", "" );
          template.replacePosition( "Positionen", "Gesamt-Betrag", "" );
        }

        template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( aNumber++, precision ) );
        template.replacePosition( "Positionen", "Bezeichnung", desc );
        template.replacePosition( "Positionen", "Anzahl", "");
        template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( amount2 * exchangeRate, decimals ) );
      }

      // For example, three 1-hour lines on a 3-hour day print rows of 0.333 each, while this total
      // prints 1.00 from the unrounded sum.
      template.replace( "SummeStunden", StringUtils.printPrecision( payDayHoursSum, 2 ) );

      // genannte Records noch einmal ausgeben, diesmal aber zusammengefasst

      String addCCString = " ";
      String showDiv     = " ";
      String hrsString   = " ";
      String betsString  = " ";

      // Running totals for the Leistungen table, printed as AufwandSumme and PreisSumme.
      double sumAdder    = 0.0;
      double hrsAdder    = 0.0;

      // Leistungsarten je Kostenstelle und Abteilung ausgeben
      for( Iterator i = kindOfServiceMap.keySet().iterator(); i.hasNext(); ) {
          SimpleCompoundComparable key = (SimpleCompoundComparable) i.next();
          double[] sums = new double[ 2 ];

        sums           = (double []) kindOfServiceMap.get( key );
        String kindOfService2 = (String) key.getComparable(0);
        String costCentreKey2 = (String) key.getComparable(1);
        String divisionKey2   = (String) key.getComparable(2);
        hrsString      = StringUtils.printPrecision( sums[ 0 ], 2 );
        betsString     = StringUtils.printPrecision( sums[ 1 ], 2 );

        template.replacePosition( "Leistungen", "Kostenstelle", costCentreKey2 );
        template.replacePosition( "Leistungen", "Abteilung", divisionKey2 );
        template.replacePosition( "Leistungen", "Leistungsart", kindOfService2 );
        template.replacePosition( "Leistungen", "Aufwand", hrsString );
        template.replacePosition( "Leistungen", "Preis", betsString );

        hrsAdder = hrsAdder + sums[ 0 ];
        sumAdder = sumAdder + sums[ 1 ];
      }

        // Second pass over the special amounts. The source record is loaded again, and only Budget
        // records get a Leistungen row. Other leftovers appear only in Positionen.
        for( int y = 0; y < specialAmounts.size(); y++ ) {

        Document    element = (Document) specialAmounts.elementAt( y );
        String    desc    = element.stringValue( "Description" );
        String    costCentreKey2 = "";
        double    amount2 = Value.round( element.doubleValue( "AmountExternal" ), 2 );
        Document    line = null;

        try {
          line = application.getDocument(element.getValue( "Source").documentLinkValue());
        } catch( DataNotFoundException e ) {
        } catch( DatastoreException e ) {
          application.handleException( e );
        } catch( AccessException e ) {
          application.handleException( e );
        }

        // In a Budget row the description goes into the Abteilung column and the quantity stays
        // empty. Its amount adds to PreisSumme but not to AufwandSumme.
        if( line != null && line.getType().equals( "Budget" ) ) {
          if( ! line.getValue( "CostCenter" ).isNull() ) {
            costCentreKey2 = line.stringValue( "CostCenter" );
          } else {
            costCentreKey2 = "Keine Kostenstelle";
          }

          template.replacePosition( "Leistungen", "Kostenstelle", costCentreKey2 );
          template.replacePosition( "Leistungen", "Abteilung", desc );
          template.replacePosition( "Leistungen", "Leistungsart", "" );
          template.replacePosition( "Leistungen", "Aufwand", "" );
          template.replacePosition( "Leistungen", "Preis", StringUtils.printPrecision( amount2 * exchangeRate, decimals ) );

          sumAdder = sumAdder + amount2;
        }
      }

      // Both totals are printed with 2 decimals.
      template.replace( "AufwandSumme", StringUtils.printPrecision( hrsAdder, 2 ) );
      template.replace( "PreisSumme", StringUtils.printPrecision( sumAdder, 2 ) );

      // Prozentangabe Leistungsempfänger holen

      String      costArea     = " ";
      String      costZentre     = " ";
      String      percString     = " ";
      String      empfString     = " ";
      String      percAdder      = " ";
      String      empfAdder     = " ";

      // Number of signature footers. It stays 1 when the project has no invoice recipients.
      int      recipientsFooter   = 1;

      double    percentage     = 0.0;
      double    amountBet       = 0.0;
      double    percentageSum = 0.0;
      double    amountSum      = 0.0;

      // The project is loaded a third time. AccessException and DataNotFoundException are caught
      // without reporting, so on failure the recipient rows, their sums and the footer are not
      // written.
      if( ! document.getValue( "Project" ).isNull() ) {
        try {
        project = application.getDocument( document.documentLinkValue( "Project" ) );

         // falls keine Rechnungsempfänger genannt sind, wird der Prozentsatz `percentage` auf `100%` gesetzt

           if( project != null ) {

             // With no invoice recipients, the project's customer takes the full net amount at
             // 100%.
             if( project.collectionValue( "InvoiceRecipients" ).size() < 1 ) {
               amountBet = document.doubleValue( "Amount" );
               percentage = 100.0;

               amountSum += amountBet;
               percentageSum += percentage;

               // The 100% row is only written when the project has a customer, but the sums above
               // already include 100 and the amount in either case.
               if( ! project.getValue( "Customer" ).isNull() ) {
                 Document customer = application.getDocument( project.documentLinkValue( "Customer" ) );

                 if( ! customer.getValue( "CostCenter" ).isNull() && customer.hasValue( "CostCenter" )) {
                   costZentre = customer.stringValue( "CostCenter" );
                 } else {
                   costZentre = " ";
                 }

                 if( ! customer.getValue( "Customer1" ).isNull() ) {
                   costArea = customer.stringValue( "Customer1" );
                 } else {
                   costArea = " ";
                 }

                 // A null Amount is printed as "0.00" instead of being formatted.
                 if( ! document.getValue( "Amount" ).isNull() ) {
                   amountBet = document.doubleValue( "Amount" );
                   empfString = StringUtils.printPrecision( amountBet, 2 );
                 } else {
                   empfString = "0.00";
                 }

                template.replacePosition( "LeistungEmpfaenger", "Kostenstelle", costZentre );
                template.replacePosition( "LeistungEmpfaenger", "Bereich", costArea );
                template.replacePosition( "LeistungEmpfaenger", "ProzentTeil", "100.00" );
                template.replacePosition( "LeistungEmpfaenger", "Preis", empfString );
               }
              } else {
                Collection recipients = project.collectionValue( "InvoiceRecipients" );
                // Counts every recipient, including those whose row is skipped below, so each one
                // gets its own signature footer.
                recipientsFooter = recipients.size();

                 // Each recipient's share is the net Amount times its Percentage divided by 100.
                 // For example, 1000.00 at 25 gives 250.00.
                 for( int x2 = 0; x2 < recipients.size(); x2++ ) {
                   DocumentLink emplink = recipients.get( x2 ).documentLinkValue();
                   Document recipient = null;

                   try {
                     recipient = application.getDocument( emplink );
                   } catch( DataNotFoundException e ) {
                   } catch( DatastoreException e ) {
                     application.handleException( e );
                   } catch( AccessException e ) {
                     application.handleException( e );
                   }

                   if( recipient != null) {

                     // When Percentage is empty, percentage is 0.0 and its text is blank.
                     if( ! recipient.getValue( "Percentage" ).isNull() ) {
                       percentage = recipient.doubleValue( "Percentage" );
                       percString = StringUtils.printPrecision( percentage, 2 );
                     } else {
                       percentage = 0.0;
                       percString = " ";
                     }

                     // A row is only printed, and counted in the sums, when the recipient links to
                     // a customer.
                     if( ! recipient.getValue( "Customer" ).isNull() ) {
                       Document recipientCust = application.getDocument( recipient.documentLinkValue("Customer"));

                       // If the customer has no CostCenter, the column is filled with a single
                       // blank; a missing Customer1 is handled the same way for the area column.
                       if( ! recipientCust.getValue( "CostCenter" ).isNull() && recipientCust.hasValue( "CostCenter" )) {
                          costZentre = recipientCust.stringValue( "CostCenter" );
                       } else {
                         costZentre = " ";
                       }

                       if( ! recipientCust.getValue( "Customer1" ).isNull() ) {
                          costArea = recipientCust.stringValue( "Customer1" );
                       } else {
                         costArea = " ";
                       }

                       if( ! document.getValue( "Amount" ).isNull() ) {
                         amountBet = document.doubleValue( "Amount" );
                         amountBet = (amountBet * percentage) / 100.00;
                         empfString = StringUtils.printPrecision( amountBet, 2 );
                       } else {
                         empfString = "0.00";
                       }

                     template.replacePosition( "LeistungEmpfaenger", "Kostenstelle", costZentre );
                     template.replacePosition( "LeistungEmpfaenger", "Bereich", costArea );
                     template.replacePosition( "LeistungEmpfaenger", "ProzentTeil", percString );
                     template.replacePosition( "LeistungEmpfaenger", "Preis", empfString );

                     // These sums only count recipients whose row is printed.
                     amountSum += amountBet;       // Teilsummen der einzelnen Recipients/Empfänger summieren
                     percentageSum += percentage;  // Hier auch
                     }
                   }
                 }
            }
           // These totals and the footer are only written when the project was loaded.
           percAdder = StringUtils.printPrecision( percentageSum, 2 ); // Summenwerte für Kostenstelle
           empfAdder = StringUtils.printPrecision( amountSum, 2 );
           // auch diese Daten ersetzen
           template.replace( "EmpfaengerProzentSumme", percAdder );
           template.replace( "EmpfaengerPreisSumme", empfAdder );

           // For example, three recipients produce three copies of the signature block.
           String footer = getFooter( recipientsFooter ); // Für jeden Recipient wird ein Footer gedruckt

           template.replace( "Footer", footer );
          }
        } catch( AccessException e ) {
        } catch( DataNotFoundException e ) {
        }
      }
    }

    /**
     * Returns x copies of a fixed RTF signature block, each with lines for the service provider
     * and the service recipient. When x is 0 or negative, the loop does not run and an empty
     * string is returned.
     */
    protected static String getFooter( int x ) {

        String returnString = "";
        String footerPart = "";

        // The fragment contains RTF control words and braces that close and reopen groups, so it
        // has to be inserted where the template's surrounding braces match it.
        footerPart = footerPart + "\\par ";
        footerPart = footerPart + "\\par \\tab \\tab \\tab \\tab \\tab }{\\ul \\tab \\tab \\tab \\tab \\tab \\tab ";
        footerPart = footerPart + "\\par }{\\f1 \\tab \\tab \\tab \\tab \\tab \\tab     Datum\\tab        Vertreter(in) ";
        footerPart = footerPart + "\\par \\tab \\tab \\tab \\tab \\tab \\tab \\tab                   Leistungsgeber ";
        footerPart = footerPart + "\\par ";
        footerPart = footerPart + "\\par ";
        footerPart = footerPart + "\\par \\tab \\tab \\tab \\tab \\tab }{\\f1\\ul \\tab \\tab \\tab \\tab \\tab \\tab ";
        footerPart = footerPart + "\\par }{\\f1 \\tab \\tab \\tab \\tab \\tab \\tab     Datum\\tab  Leistungsempf\\'e4nger ";
        footerPart = footerPart + "\\par ";
        footerPart = footerPart + "\\par ";
        footerPart = footerPart + "\\par ";

        // Strings are concatenated in a loop, so the cost grows with the number of recipients. For
        // example, getFooter(2) returns footerPart twice in a row.
        for( int i = 0; i < x; i++ ) {
          returnString = returnString + footerPart;
        }
        return returnString;
    }
}
