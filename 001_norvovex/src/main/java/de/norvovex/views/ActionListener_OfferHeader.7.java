package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class ActionListener_OfferHeader
 implements   ExtendedActionListener
{   
  
  
  
  
  public String project2RTFList ( String index, Document document, String price, String currency, Document offerLine ) {   
  
    String result = "";  
    if ( document.getType().equals( "Project" ) ) {  
      
      
      String projectDescription = "";  
      if ( document.hasValue( "Description" ) && !document.get( "Description" ).isNull() )            
        projectDescription = document.stringValue( "Description" );    
    
    Document detail = document.getAdditionalInformation( false );    
    String additionalText = "";  
    if ( detail != null ) {  
      // Keys run Text01 to Text09 with a zero pad, so the loop must stop before 10; Text10 is read
      // on its own below because "Text0" + 10 would give Text010.
      for ( int i = 1; i < 10; i++ ) {  
        if ( detail.hasValue( "Text0" + new Value( i ).stringValue() )  
            && !detail.get( "Text0" + new Value( i ).stringValue() ).isNull() ) {  
          additionalText = additionalText + detail.get( "Text0" + new Value( i ).stringValue() ).stringValue() + " ";  
        }  
      }  
      if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull() ) {  
        additionalText = additionalText + detail.get( "Text10" ).stringValue() + " ";  
      }  
    }  
    
    /*  
     *   
     *  Code für Main List  
     *   
     */  
    String mainTopic = "";  
    
    mainTopic = mainTopic + "\\par {\\listtext\\pard\\plain\\s1 \\b\\f1\\fs28\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5\\tab}}";  
    mainTopic = mainTopic + "\\pard\\plain \\s1\\qj\\fi-1134\\li1134\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab";  
    mainTopic = mainTopic + "\\tx432\\tx851\\ls47\\outlinelevel0\\adjustright \\b\\f1\\fs28\\lang1031\\cgrid {\\page ";  
    mainTopic = mainTopic + "{\\*\\bkmkstart _Toc532377476}{\\*\\bkmkstart _Toc433691178}{";  
    mainTopic = mainTopic + "\\*\\bkmkstart _Toc433794330}" + projectDescription + "{\\*\\bkmkend _Toc532377476}";  
    mainTopic = mainTopic + "\\par }\\pard\\plain \\s19\\qj\\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031";  
    // The fragment ends inside an open group for the body text. Whatever is appended after it
    // continues in that formatting until a closing brace.
    mainTopic = mainTopic + "\\cgrid {" + additionalText;  
    
    result = mainTopic;  
  }  
  else {  
    
    String jobDescription = "";  
    if ( document.hasValue( "Description" ) && !document.get( "Description" ).isNull() )            
      jobDescription = document.stringValue( "Description" );    
    String additionalText = "";  
    // Without an offer line there is no extra text, and only the description, price and currency
    // follow.
    if ( offerLine != null ) {  
      Document detail = offerLine.getAdditionalInformation( false );  
      if ( detail != null ) {  
        for ( int i = 1; i < 10; i++ ) {  
          if ( detail.hasValue( "Text0" + new Value( i ).stringValue() )  
              && !detail.get( "Text0" + new Value( i ).stringValue() ).isNull() ) {  
            additionalText = additionalText + detail.get( "Text0" + new Value( i ).stringValue() ).stringValue() + " ";  
          }  
        }  
        if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull() ) {  
          additionalText = additionalText + detail.get( "Text10" ).stringValue() + " ";  
        }  
      }  
    }  
    
    /*  
     *   
     *  Code für Sub List  
     *   
     */  
    String subTopic = "";  
    subTopic = subTopic + "\\par {\\*\\bkmkstart _Toc532377477}{\\listtext\\pard\\plain\\s2 ";  
    subTopic = subTopic + "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5.1\\tab}}\\pard\\plain ";  
    subTopic = subTopic + "\\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab\\tx576\\tx851";  
    subTopic = subTopic + "\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";  
    subTopic = subTopic + "{\\*\\bkmkend _Toc532377477}";  
    subTopic = subTopic + "\\par }\\pard\\plain \\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031\\cgrid {" + additionalText;  
    
    String paragraph = "";  
    // The leading brace here closes the group opened after the additional text.
    paragraph = paragraph + "\\par \\par }\\pard \\qj\\nowidctlpar\\widctlpar\\adjustright {\\fs20 Aufwand für die Beispielfirma ";  
    paragraph = paragraph + "\\par " + document.stringValue( "Description" );  
    paragraph = paragraph + "\\par " + price + " " + currency;  
    
    result = subTopic + paragraph;  
  }  
    
  return result;  
  
}  
  
public void putProjectContainers( Document project, Hashtable projectContainers ) {  
    
  // Maps every project in the tree to its direct subprojects. The recursion goes as deep as the
  // subproject tree does.
  CollectionDocument subprojects = new Project( project ).getSubprojects( false, false );  
  projectContainers.put( project, subprojects );  
  for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {  
    putProjectContainers( subprojects.getDocument( i ), projectContainers );  
  }  
    
}  
  
  
public String getContainerList( Document project, Hashtable projectContainers, Hashtable projectJobs, Hashtable relevantProjects, String indent, String oldResult, String currency ) {  
  
  // Get Subprojects  
  
  String result = "";  
  Enumeration e = projectContainers.keys();  
  // Every project reached in the walk must be a key in projectContainers, as filled by
  // putProjectContainers. Otherwise there is no subproject collection to iterate.
  CollectionDocument subprojects = (CollectionDocument) projectContainers.get( project );  
  
  // Each nesting level adds four spaces before the description.
  indent = indent + "    ";  
  
  for ( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {  
    
    // Get current Project  
    
    Document containerDoc = subprojects.getDocument( subprojectIndex );  
    // The tables are keyed by DocumentLink, so a fresh link is built for each lookup.
    if ( relevantProjects.containsKey( new DocumentLink( containerDoc ) ) ) {  
      
      result = result + indent + containerDoc.stringValue( "Description" );  
      
      // Summ Jobs  
      Vector positions = null;  
      if ( projectJobs.get( new DocumentLink( containerDoc ) ) != null ) {  
        positions = (Vector) projectJobs.get( new DocumentLink( containerDoc ) );  
      }  
      
      if ( positions != null ) {  
        double posSum = 0;  
        for ( int posIndex = 0; posIndex < positions.size(); posIndex++ ) {  
          Document pos = (Document) positions.elementAt( posIndex );  
          posSum = posSum + pos.doubleValue( "AmountExternal" );  
        }  
        // The sum of the jobs' external amounts is printed with two decimals. Projects without
        // jobs get a bare row.
        result = result + " \\tab " + currency + " \\tab " + StringUtils.printPrecision( posSum, 2 ) + " \\par ";  
      }  
      else {  
        result = result + " \\par ";  
      }  
    }  
    // The walk also descends into projects that are not relevant, so their relevant descendants
    // still get a row.
    result = result + getContainerList( containerDoc, projectContainers, projectJobs, relevantProjects, indent, result, currency );  
    
  }  
  
  return result;  
}  
  
public void assessProjects( Hashtable projectJobs, Hashtable relevantProjects, Application application ) {  
    
  Enumeration e = projectJobs.keys();  
  while ( e.hasMoreElements() ) {  
    DocumentLink projectLink = (DocumentLink) e.nextElement();  
    // Only the keys are read, through containsKey in getContainerList. The stored value is never
    // used.
    relevantProjects.put( projectLink, "dddd" );  
    
    Document project = null;  
    try {  
      
      project = application.getDocument( projectLink );  
      
    }  
    catch ( DatastoreException ex ) {  
      application.handleException( ex );  
    }  
    catch ( AccessException ex ) {  
      application.handleException( ex );  
    }  
        
    // Walks up to the root, so every ancestor of a project with jobs is marked too. This lets
    // getContainerList print the full path down to each job-bearing project.
    while ( ( project = new Project( project ).getParent( false ) ) != null ) {  
      relevantProjects.put( new DocumentLink( project ), "dddd" );  
    }  
    
  }  
}  
  
  
public String getPositionsList( CollectionDocument allLines, Application application, String currency ) {  
  
  String result = "";  
  Document sourceDoc;  
  for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {  
    
    Document lineDoc = allLines.getDocument( i );  
    sourceDoc = null;  
    
    // Get Sourcedoc  
    
    if ( lineDoc.hasValue( "Source" ) && !lineDoc.get( "Source" ).isNull() ) {  
      
      DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );  
      
      try {  
        sourceDoc = application.getDocument( sourceLink );  
      }  
      catch ( AccessException ex ) {  
        application.handleException( ex );  
        // A line whose source cannot be loaded is left out of the list entirely.
        continue;  
      }  
      catch ( DataNotFoundException ex ) {  
        application.handleException( ex );  
        continue;  
      }  
    }  
    
    
    
    /*  
     *   
     * Bei Job keine einzelnen Zeilen  
     *   
     */  
    if ( sourceDoc == null || !sourceDoc.getType().equals( "Job" ) ) {  
      // Only lines with no source, or a source other than a Job, get their own row.
      result = result + "  " + lineDoc.stringValue( "Description" );  
      result = result + " \\tab " + currency + " " + " \\tab ";  
      result = result + StringUtils.printPrecision( lineDoc.doubleValue( "AmountExternal" ), 2 ) + " \\par ";  
    }  
  }  
  return result;  
}  
  
  
protected String letterForNumber( int i ) {  
  String letter = "";  
  // Maps 0 to 'A' and 25 to 'Z', wrapping so that 26 gives 'A' again and 27 gives 'B'. This holds
  // only for non-negative i.
  int j = ( i % 26 ) + 65;  
  char[] c = new char[] { (char) j  };  
  letter = new String( c );  
  return letter;  
}  
  
public String formatDate( DateTime date, boolean withDay ) {  
  String formatedDate = "";  
  DateTime rawDate = new DateTime( date );  
  String tag = new Value( rawDate.get( Calendar.DATE ) ).toString();  
  String jahr = new Value( rawDate.get( Calendar.YEAR ) ).toString();  
  String monat = "";  
  // Calendar months start at 0, so 0 is January and 11 is December.
  int monatInt = rawDate.get( Calendar.MONTH );  
  if ( monatInt == 0 ) {  
    monat = "Januar";  
  }  
  else {  
    if ( monatInt == 1 ) {  
      monat = "Februar";  
    }  
    else {  
      if ( monatInt == 2 ) {  
        monat = "März";  
      }  
      else {  
        if ( monatInt == 3 ) {  
          monat = "April";  
        }  
        else {  
          if ( monatInt == 4 ) {  
            monat = "Mai";  
          }  
          else {  
            if ( monatInt == 5 ) {  
              monat = "Juni";  
            }  
            else {  
              if ( monatInt == 6 ) {  
                monat = "Juli";  
              }  
              else {  
                if ( monatInt == 7 ) {  
                  monat = "August";  
                }  
                else {  
                  if ( monatInt == 8 ) {  
                    monat = "September";  
                  }  
                  else {  
                    if ( monatInt == 9 ) {  
                      monat = "Oktober";  
                    }  
                    else {  
                      if ( monatInt == 10 ) {  
                        monat = "November";  
                      }  
                      else {  
                        if ( monatInt == 11 ) {  
                          monat = "Dezember";  
                        }  
                      }  
                    }  
                  }  
                }  
              }  
            }  
          }  
        }  
      }  
    }  
  }  
    
  // With the day, 5 March 2024 prints as "5. März 2024"; without it, as "März 2024".
  if ( withDay ) {  
    formatedDate = tag + ". " + monat + " " + jahr;  
  }  
  else {  
    formatedDate = monat + " " + jahr;  
  }  
    
  return formatedDate;  
}  
    
   
  
protected TreeMap structurePositions ( CollectionDocument allLines, Application application ) {  
    
  // A TreeMap keeps the groups sorted by their key text, which sets the print order.
  TreeMap printLines = new TreeMap();  
  
  int i, bestellIndex = 1;  
  for ( i = 0; i < allLines.getDocumentCount(); i++ ) {  
    Document line = allLines.getDocument( i );  
    /*  
     *   0 = Description 1 = Quantity 2 = Amount 3 = Amount
     */  
    Value[] array = new Value[4];  
    array[0] = new Value( "" );  
    array[1] = new Value( 0.0d );  
    array[2] = new Value( 0.0d );  
    array[3] = new Value( 0.0d );  
    
    Document sourceDoc = null;  
    try {  
      sourceDoc = application.getDocument( line.get( "Source" ).documentLinkValue() );  
    }  
    catch ( DataNotFoundException ex ) {  
    }  
    catch ( DatastoreException ex ) {  
      application.handleException( ex );  
    }  
    catch ( AccessException ex ) {  
      application.handleException( ex );  
    }  
    
    if ( sourceDoc != null ) {  
      if ( sourceDoc.getType().equals( "Job" ) ) {  
        Document project = null;  
        if ( !sourceDoc.get( "Project" ).isNull() ) {  
          try {  
            project = application.getDocument( sourceDoc.get( "Project" ).documentLinkValue() );  
          }  
          catch ( DataNotFoundException ex ) {  
          }  
          catch ( DatastoreException ex ) {  
            application.handleException( ex );  
          }  
          catch ( AccessException ex ) {  
            application.handleException( ex );  
          }  
        }  
        
        Document employee = null;  
        // Default working day used when the job has no employee or the employee cannot be loaded.
        double hoursPerDay = 8.0d;  
        if ( !sourceDoc.get( "Employee" ).isNull() ) {  
          
          // Arbeitszeit pro Tag des tatsächlichen Mitarbeiters ermitteln  
          try {  
            employee = application.getDocument( sourceDoc.get( "Employee" ).documentLinkValue() );  
            if ( employee != null ) {  
              Employee empUtil = new Employee( employee );  
              // Uses the working time valid at the current date, not at the date of the line.
              hoursPerDay = empUtil.getWorkingTimeDay( new DateTime() );  
              
              // A stored working time of zero or less would make the quantity above divide by
              // zero, so it falls back to 8 hours.
              if ( hoursPerDay <= 0.0d ) {  
                // Zur Sicherheit, falls Arbeitszeit 0 Stunden gespeichert worden ist  
                hoursPerDay = 8.0d;  
              }  
            }  
          }  
          catch ( DataNotFoundException ex ) {  
          }  
          catch ( DatastoreException ex ) {  
            application.handleException( ex );  
          }  
          catch ( AccessException ex ) {  
            application.handleException( ex );  
          }  
          
        }  
        
        array[ 0 ] = new Value( sourceDoc.stringValue( "Description" ) );  
        // Quantity is shown in days, for example 12 hours at 8 hours per day gives 1.5.
        array[ 1 ] = new Value( line.doubleValue( "Hours" ) / hoursPerDay );  
        // The day rate is worked out only for positive hours, which avoids a division by zero.
        // With no hours, slot 2 keeps its 0.0 default. For example, 1200 over 12 hours at 8 hours
        // per day gives 800.
        if ( line.doubleValue( "Hours" ) > 0 ) {  
          array[ 2 ] = new Value( line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" ) * hoursPerDay );  
        };  
        array[ 3 ] = new Value( line.stringValue( "AmountExternal" ) );  
        if ( project != null ) {  
          String projectName = project.stringValue( "Description" );  
          // Lines are grouped by project description, not by project identity, so two projects
          // with the same description share one group. Jobs and budgets without a loadable project
          // are never added to the map.
          if ( !printLines.containsKey( projectName ) ) {  
            Vector vector = new Vector();  
            vector.addElement( array );  
            printLines.put( projectName, vector );  
          }  
          else {  
            Vector v = (Vector) printLines.get( projectName );  
            v.addElement( array );  
            printLines.put( projectName, v );  
          }  
        }  
      }  
      if ( sourceDoc.getType().equals( "Budget" ) ) {  
        Document project = null;  
        if ( !sourceDoc.get( "Project" ).isNull() ) {  
          try {  
            project = application.getDocument( sourceDoc.get( "Project" ).documentLinkValue() );  
          }  
          catch ( DataNotFoundException ex ) {  
          }  
          catch ( DatastoreException ex ) {  
            application.handleException( ex );  
          }  
          catch ( AccessException ex ) {  
            application.handleException( ex );  
          }  
        }  
        array[0] = new Value( sourceDoc.stringValue( "Description" ) );  
        // Budgets and source-less lines count as quantity 1 at their full amount.
        array[1] = new Value( 1 );  
        array[2] = new Value( line.doubleValue( "AmountExternal" ) );  
        array[3] = new Value( line.stringValue( "AmountExternal" ) );  
        if ( project != null ) {  
          String projectName = project.stringValue( "Description" );  
          if ( !printLines.containsKey( projectName ) ) {  
            Vector vector = new Vector();  
            vector.addElement( array );  
            printLines.put( projectName, vector );  
          }  
          else {  
            Vector v = (Vector) printLines.get( projectName );  
            v.addElement( array );  
            printLines.put( projectName, v );  
          }  
        }  
      }  
    }  
    else {  
      String description = line.stringValue( "Description" );  
      array[0] = new Value( description );  
      array[1] = new Value( 1 );  
      array[2] = new Value( line.doubleValue( "AmountExternal" ) );  
      array[3] = new Value( line.stringValue( "AmountExternal" ) );  
      // A line without a source document forms its own group under its own description. Lines with
      // equal descriptions are merged into one group.
      if ( !printLines.containsKey( description ) ) {  
        Vector vector = new Vector();  
        vector.addElement( array );  
        printLines.put( description, vector );  
      }  
      else {  
        Vector v = (Vector) printLines.get( description );  
        v.addElement( array );  
        printLines.put( description, v );  
      }  
    }  
  }  
  return printLines;  
}  
  
  
private void changeProbability( Document offerHeader ) {  
  
  Application application = offerHeader.getApplication();  
  // The value is edited in a separate document, so cancelling the dialog leaves the offer header
  // unchanged.
  Document dialogData = new DocumentImpl( application );  
  try {  
    dialogData.addValue( "Probability", offerHeader.get( "Probability" ), false );  
  }  
  catch ( DuplicateValueException ex ) {  
  }  
  class ProbabilityListener  
   implements   ExtendedActionListener  
  {  
    private Document offerHeader;  
    public ProbabilityListener( Document offerHeader ) {  
      this.offerHeader = offerHeader;  
    }  
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {  
      View view = (View) actionEvent.getSource();  
      Application application = view.getApplication();  
      if ( actionEvent.getActionCommand().equals( "OK" ) ) {  
        Document dialogData = view.getDocument();  
        
        double probability = dialogData.doubleValue( "Probability" );  
        // Clamps to the range 0 to 100, so 120 becomes 100 and -5 becomes 0.
        if ( probability < 0 ) {  
          probability = 0;  
        }  
        else {  
          if ( probability > 100 ) {  
            probability = 100;  
          }  
        }  
        offerHeader.setValue( "Probability", probability );  
        // The offer header is saved before the dialog closes. The message shows the clamped value.
        offerHeader.save( true );  
        application.close( view );  
        application.getCurrentView().showMessage( application.getCaption( "Document", "Probability" ) + " = " + probability + "%" );  
      }  
      else {  
        application.close( view );  
      }  
    }  
  }  
  try {  
    application.show( new SimpleInputDialog( application.getCaption( "Document", "Probability" ), dialogData, new ProbabilityListener( offerHeader ) ) );  
  }  
  catch ( ApplicationException ex ) {  
    application.show( ex );  
  }  
}  
  
  
}
