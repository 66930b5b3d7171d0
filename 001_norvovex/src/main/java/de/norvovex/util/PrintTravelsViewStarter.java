/*
 * Builds and shows a form for choosing optional start and end dates, projects, employees and
 * travels, then handles two button commands on it. "searching" fills the Travels field: it
 * collects the chosen projects (or all projects from a query when none are chosen) and passes them
 * through the Projectile helpers. It then runs one Travel query per project, filtered by employees
 * and dates, and links every result into Travels. "perform" joins the RTF export of each travel in
 * Travels into one file under the user's charts folder, offers it for download and closes the
 * view. The view's document is the only state the two commands share.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;
import de.norvovex.views.travel.Print_TravelCost;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

/**
 * It allows to print a range of travels.
 *
 */
public class PrintTravelsViewStarter
extends GeneralAction {

    /**
     * Lombok's SneakyThrows lets checked exceptions from this method propagate without a throws
     * clause.
     */
    @SneakyThrows
    public void perform (Object actionSource) {

        View view = application.getViewManager().createView();
        view.setProperty(  "Caption",
                            new Value( application.getCaption(  "Document",
                                                                "Print Travels"))
                            );

        // The fields added below are the values the listener later reads back by the same names
        // ("Start", "End", "Projects", "Employees", "Travels"), so renaming one here means
        // renaming it in the listener too.
        Document data = view.getDocument(true);
        try {

            // The listener treats a date as unset while getValue(...).isNull() is true and
            // otherwise reads it with dateValue, so either date may stay empty.
            data.addValue("Start", new Value( (byte)4 ), false);
            data.addValue("End", new Value( (byte)4 ), false);
            // Projects, Employees and Travels get the same six properties and differ only in Query
            // and AllowedDocumentType. The listener reads Projects elements with documentLinkValue
            // and turns each found travel into a DocumentLink before adding it to Travels, so
            // these fields must keep holding document links.
            data.addValue("Projects", new Value( new Collection(application)), false);
            data.setProperty("Projects", "Query", new Value( "Projects" ) );
            data.setProperty("Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty("Projects", "IsSelectBox", new Value( "1" ) );
            data.setProperty("Projects", "AllowDuplicates", new Value( false ) );
            data.setProperty("Projects", "ShowNew", new Value( false ) );
            data.setProperty("Projects", "AutoTranslate", new Value( false ) );
            data.setProperty("Projects", "AllowedDocumentType", new Value( "Project" ) );

            data.addValue("Employees", new Value( new Collection(application)), false);
            data.setProperty("Employees", "Query", new Value( "Employees" ) );
            data.setProperty("Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty("Employees", "IsSelectBox", new Value( "1" ) );
            data.setProperty("Employees", "AllowDuplicates", new Value( false ) );
            data.setProperty("Employees", "ShowNew", new Value( false ) );
            data.setProperty("Employees", "AutoTranslate", new Value( false ) );
            data.setProperty("Employees", "AllowedDocumentType", new Value( "Employee" ) );


            data.addValue("Travels", new Value( new Collection(application)), false);
            data.setProperty("Travels", "Query", new Value( "Travels" ) );
            data.setProperty("Travels", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty("Travels", "IsSelectBox", new Value( "1" ) );
            data.setProperty("Travels", "AllowDuplicates", new Value( false ) );
            data.setProperty("Travels", "ShowNew", new Value( false ) );
            data.setProperty("Travels", "AutoTranslate", new Value( false ) );
            data.setProperty("Travels", "AllowedDocumentType", new Value( "Travel" ) );
        } catch( DuplicateValueException ex ) {
        }

        ViewComponent c;
        // Row trace: Start is on row 1, End on 2, Projects on 3, and Employees with the Searching
        // button on 4. Then row += 3 puts Travels and the Perform button together on row 7. Labels
        // use the value 0 before row, fields 2 and buttons 4.
        int row = 1;

        c = view.createViewComponent((byte)1, "StartLabel", 0, row, 1, 1);
        c.setCaption( application.getCaption(  "Document", "Start" ));
        c = view.createViewComponent((byte)3, "Start", 2, row, 1, 1);

        ++row;
        c = view.createViewComponent((byte)1, "EndLabel", 0, row, 1, 1);
        c.setCaption( application.getCaption(  "Document", "End" ));
        c = view.createViewComponent((byte)3, "End", 2, row, 1, 1);

        ++row;
        c = view.createViewComponent((byte)1, "ProjectsLabel", 0, row, 1, 1);
        c.setCaption(application.getCaption(  "Document", "Projects" ));
        c = view.createViewComponent((byte)3, "Projects", 2, row, 1, 1);

        ++row;
        c = view.createViewComponent((byte)1, "EmployeesLabel", 0, row, 1, 1);
        c.setCaption( application.getCaption(  "Document", "Employees" ));
        c = view.createViewComponent((byte)3, "Employees", 2, row, 1, 1);
        c = view.createViewComponent((byte)2, "Searching", 4, row, 1, 1);
        c.setCaption( application.getCaption(  "Application", "Searching" ));
        c.setOnAction("actionEvent:searching");

        row += 3;
        c = view.createViewComponent((byte)1, "TravelsLabel", 0, row, 1, 1);
        c.setCaption( application.getCaption(  "Document", "Travels" ));
        c = view.createViewComponent((byte)3, "Travels", 2, row, 1, 1);


        c = view.createViewComponent((byte)2, "Perform", 4, row, 1, 1);
        c.setCaption( application.getCaption(  "Perform" ));
        c.setOnAction("actionEvent:perform");

        // The listener is attached only after the view is shown. If showing fails, the exception
        // is handled and the method returns, so no listener is ever set.
        try {
            application.showView(view);
        } catch( ApplicationException ex ) {
            application.handleException(ex);
            return;
        }


        // set action listener
        view.setActionListener(new ExtendedActionListener() {
            int timesClicked = 0;

            public void actionPerformed(ActionEvent e)
            throws Exception {

                // The source is the view itself, so document is the same document whose fields
                // were set up above.
                View view = (View)e.getSource();
                Document document = view.getDocument();


                // The command strings match the text after "actionEvent:" in the setOnAction calls
                // of the Searching and Perform buttons.
                if (e.getActionCommand().equals("searching")) {

                    Projectile projectile =
                    (Projectile)application.getData( "Projectile" );


                    // search for travels

                    // start, end
                    DateTime start = null;
                    // Each date is read only when set. The three-way branch further down picks the
                    // time filter from which of start and end are non-null.
                    if (document.getValue("Start").isNull() == false) {
                        start = document.dateValue("Start");
                    }
                    DateTime end = null;
                    if (document.getValue("End").isNull() == false) {
                        end = document.dateValue("End");
                    }


                    // projects
                    CollectionDocument projects = new CollectionDocumentImpl(application);
                    // Both collections are read once here. Employees is checked per project below,
                    // and when it is empty no employee filter is added.
                    Collection projectsCollection = document.collectionValue("Projects");
                    Collection employeesCollection = document.collectionValue("Employees");

                    // if no projects are choosen, load all projects
                    if (projectsCollection.size() == 0) {
                        // The query path replaces the empty CollectionDocumentImpl made above with
                        // the query result, so the two branches produce projects by different
                        // routes.
                        Query q = new Query();
                        q.setDocumentType("Project");
                        q.setSpecialProperty("SQL_LoadAll", new Value(true));
                        // only projects without parent project
                        q.add(Query.exp("ParentProject", "=", new Value((byte)8)));

                        projects = application.performQuery(q);
                    } else {
                        // get projects
                        for (int p=0; p<projectsCollection.size(); ++p) {
                            Document projectDoc = null;
                            DocumentLink link = projectsCollection.get(p).documentLinkValue();
                            // Access control is switched on before loading each link. A project
                            // the user may not read raises AccessException and is skipped
                            // silently. A DatastoreException is logged and the project is skipped
                            // as well, so a failed link never stops the search.
                            link.setAccessControl( true );
                            try {projectDoc = application.getDocument(link);}
                            catch( AccessException ex ) {projectDoc = null;}
                            catch( DatastoreException ex ) {
                                application.log(ex);
                                projectDoc = null;
                            }
                            if (projectDoc != null) {

                                projects.addDocument(projectDoc);
                            }
                        }

                    }
                    // Both branches end here. The collected projects are handed to getTopProjects
                    // and then to addSubProjects, and each result replaces projects. The travel
                    // loop below uses only this final set.
                    projects = projectile.getTopProjects(projects);
                    projects = projectile.addSubProjects(projects);


                    // travels of all projects
                    CollectionDocument travels = new CollectionDocumentImpl(application, "");

                    // One Travel query is built and run per project. Each query gets the same
                    // employee and time filters, so for 3 projects and 2 employees there are 3
                    // queries, each holding two employee alternatives.
                    for (int i=0; i<projects.getDocumentCount(); ++i) {
                        // build query
                        Query travelQuery = new Query();
                        // Access control on the query applies the same rule as the project loading
                        // above, this time to the travels themselves.
                        travelQuery.setAccessControl(true);
                        travelQuery.setDocumentType("Travel");

                        // set project
                        travelQuery.add(
                                Query.exp("Project", "=", new Value(projects.getDocumentLink(i)))
                                );

                        // set employees
                        if (employeesCollection.size() > 0) {
                            // One "Employee =" expression is built per selected employee. They are
                            // wrapped in a single QueryExpression with flag false, the same flag
                            // used below to combine the three time cases.
                            int empSize = employeesCollection.size();
                            QueryExpression[] qes1 = new QueryExpression[empSize];
                            for (int empIndex=0; empIndex<empSize; ++empIndex) {
                                Value empValue = employeesCollection.get(empIndex);
                                qes1[empIndex] = Query.exp("Employee", "=", empValue);
                            }
                            travelQuery.addQueryExpression(
                                new QueryExpression(
                                    false, qes1
                                )
                            );
                        }

                        // set time
                        if ( (start != null) && (end != null) ) {
                            // 1. start in period
                            // 2. end in period
                            // (3. eclosure)

                            QueryExpression[] qes1 = new QueryExpression[2];
                            QueryExpression[] qes2 = new QueryExpression[2];
                            QueryExpression[] qes3 = new QueryExpression[2];
                            // With both dates set, the time filter is three compounds, each
                            // holding two conditions on TimeEnd and TimeBegin, combined by an
                            // outer expression with flag false. Pair 1 compares both fields with
                            // start, pair 2 both with end, and pair 3 compares TimeEnd with end
                            // and TimeBegin with start.
                            QueryExpression[] qesCompound = new QueryExpression[3];

                            // 1. 1. end, 1. 2. start
                            qes1[0] = new QueryExpression(
                                    "TimeEnd", (byte)5, new Value(start)
                                );
                            qes1[1] = new QueryExpression(
                                    "TimeBegin", (byte)3, new Value(start)
                                );
                            // Each pair is joined with flag true, unlike the outer expression and
                            // the employee group, which use false.
                            qesCompound[0] = new QueryExpression(
                                true, qes1
                            );

                            // 2. 1. end, 2. 2. start
                            qes2[0] = new QueryExpression(
                                    "TimeEnd", (byte)5, new Value(end)
                                );
                            qes2[1] = new QueryExpression(
                                    "TimeBegin", (byte)3, new Value(end)
                                );
                            qesCompound[1] = new QueryExpression(
                                true, qes2
                            );

                            // 3. enclosure
                            qes3[0] = new QueryExpression(
                                    "TimeEnd", (byte)3, new Value(end)
                                );
                            qes3[1] = new QueryExpression(
                                    "TimeBegin", (byte)5, new Value(start)
                                );
                            qesCompound[2] = new QueryExpression(
                                true, qes3
                            );

                            // set expression!!!
                            travelQuery.addQueryExpression(
                                new QueryExpression(
                                    false, qesCompound
                                )
                            );
                        }

                        // only start date set
                        else if (start != null) {
                            // With only a start date, a single condition is added: TimeEnd against
                            // start, using the same operator code as the first condition of pair
                            // 1.
                            QueryExpression queryExpression = new QueryExpression("TimeEnd", (byte)5,
                                    new Value(start));
                            travelQuery.addQueryExpression(queryExpression);
                        }
                        // only end date set
                        else if (end != null) {
                            // With only an end date, a single condition is added: TimeBegin
                            // against end, using the same operator code as the second condition of
                            // pair 2. With neither date set, no time condition is added at all.
                            QueryExpression queryExpression = new QueryExpression("TimeBegin", (byte)3,
                                    new Value(end));
                            travelQuery.addQueryExpression(queryExpression);
                        }


                        // sort by TimeBegin
                        Sorting sorting = new Sorting(application);
                        // Sorting is set per query, so travels are ordered by TimeBegin within
                        // each project. Results are appended in project order, so the full list is
                        // grouped by project rather than sorted overall.
                        sorting.sort("TimeBegin", true);
                        travelQuery.setSorting(sorting);

                        // perform query
                        travels.add(
                            application.performQuery(travelQuery), false, (byte)1
                        );
                    }

                    // give data to the view.
                    for (int t=0; t<travels.getDocumentCount(); ++t) {
                        // Each found travel is stored in the form's Travels field as a link to its
                        // document, ready for the perform command.
                        Document travelDoc = travels.getDocument(t);
                        Value v = new Value(new DocumentLink(travelDoc));
                        document.collectionValue( "Travels" ).add(v, (byte)1);
                        }


                }
                else if (e.getActionCommand().equals("perform")) {

                    // write only, if there are travels
                    CollectionDocument travels = null;
                    // Nothing is written when Travels is empty. In both cases the view is closed
                    // at the end of this branch.
                    if (document.collectionValue( "Travels" ).size() > 0) {
                        // Make sure we have the directory where we can place the file to be downloaded!
                        // If not, create it now!!!
                        String userName = ((Projectile)application.getData( "Projectile" )).getUser().stringValue("Employee");
                        // The employee name becomes the folder name: spaces turn into underscores
                        // first, then purifyFileName is applied. For example "Ann Lee" becomes
                        // "Ann_Lee" before purification.
                        if (userName.indexOf(" ") > -1) {userName = userName.replace(' ', '_');}
                        userName = StringUtils.purifyFileName(userName);
                        String pathName =
                        application.getSystemProperty("ApplicationPath").stringValue()
                        +File.separatorChar+"charts"
                        +File.separatorChar+userName;
                        // mkdirs creates ApplicationPath/charts/<user> with any missing parents.
                        // When the folder already exists it does nothing, so repeated prints reuse
                        // the folder.
                        new File(pathName).mkdirs();

                        // The file name part comes from the current date string, purified the same
                        // way as the user name. Two prints on the same date therefore produce the
                        // same file name.
                        String printName = new DateTime().getDateString();
                        printName = StringUtils.purifyFileName(printName);

                        String printFileName = ""; // this is the path and filename at the server
                        String url = ""; // this is the path and filename as URL, to be displayed

                        // This path must match the folder made above and the "$charts/<user>"
                        // fileset below, or the download will not find the file.
                        printFileName =
                        application.getSystemProperty("ApplicationPath").stringValue()
                        + "/charts/" + userName + "/TravelCost_" + printName + ".rtf";

                        // Now we have the full path and file name.  This object will point to that file on disk:
                        FileOutputStream outFile = new FileOutputStream( printFileName );
                        // The finally block closes the output file even if writing a travel fails
                        // midway.
                        try {

                        // Now write the RTF header
                        outFile.write(getRTFHeader().getBytes());

                        travels = new CollectionDocumentImpl(application, "");

                        Collection travelsCollection = document.collectionValue( "Travels" );

                        // add each element
                        for (int i=0; i<travelsCollection.size(); ++i) {
                            // Each Travels entry is resolved back from its link. Links that yield
                            // null are skipped, so the file holds only travels that still resolve.
                            Document travel =
                            travelsCollection.get(i).documentLinkValue().getDocument();

                            if (travel != null) {

                                travels.addDocument(travel);
                                // write travel cost file
                                String fileName;
                                // writeData writes one travel's cost RTF to a separate file and
                                // returns its name. The bytes of that file are piped unchanged
                                // into the combined output right after the header or the previous
                                // travel.
                                fileName = Print_TravelCost.writeData( travel, application, false );


                                // read bytes from created file and write to output
                                FileInputStream inFile = new FileInputStream( fileName );
                                try {
                                    FileUtils.pipe( inFile, outFile );
                                } finally {
                                    inFile.close();
                                }
                            }
                        } // end for ...

                        // The closing brace ends the group that the header's "{\rtf1" opens, so it
                        // must be written after the last travel and before the stream is closed.
                        String rtfClosing = "} ";
                        outFile.write(rtfClosing.getBytes());
                        } finally {
                            outFile.close();
                        }

                        // open file!
                        url = ((ServletApplication)application).getServletURL();
                        url = url + "File?f=$charts/" + userName + "/TravelCost_" + printName + ".rtf";
                        url = ((URLRewriter)application).rewrite(url);

                        // The fileset points at the same "$charts/<user>" folder and lists only
                        // this run's file. It is shown in a FilesetView with the TravelExpenses
                        // caption and the "_new" target.
                        DownloadableFileset fileset =
                        new DownloadableFileset(
                            "$charts/" + userName, (ServletApplication)application, false
                        );
                        fileset.add("TravelCost_" + printName + ".rtf");

                        FilesetView filesetView = new FilesetView(
                                (ServletApplication)application,
                                application.getCaption( "Application", "TravelExpenses" ),
                                fileset,
                                "_new"
                                );

                        // A failure to show the download view is handled here and does not stop
                        // the view from being closed below.
                        try  {
                            application.show(filesetView);
                        }
                        catch( ApplicationException ex ) {
                            application.handleException(ex);
                        }

                    } // end if size > 0



                    // close the view
                    application.close(view);
                }
            }
        });

    }


    /**
     * Builds the RTF headline for the exported document
     * @return The RTF content.
     */

    private String getRTFHeader () {

        String header = "";
        // ItemString joins the parts with "\n", and RTF readers ignore plain line breaks between
        // control words. The header opens the document group but does not close it, so the caller
        // must append content and a final "}".
        ItemString is = new ItemString("\n");

        is.add("{\\rtf1\\ansi\\ansicpg1252\\uc1 \\deff16\\deflang1033\\deflangfe1031{\\fonttbl{\\f0\\froman\\fcharset0\\fprq2{\\*\\panose 02020603050405020304}Times New Roman;}{\\f14\\fnil\\fcharset2\\fprq2{\\*\\panose 05000000000000000000}Wingdings;}");
        is.add("{\\f16\\froman\\fcharset0\\fprq2{\\*\\panose 00000000000000000000}Lucidabright;}{\\f52\\froman\\fcharset238\\fprq2 Times New Roman CE;}{\\f53\\froman\\fcharset204\\fprq2 Times New Roman Cyr;}{\\f55\\froman\\fcharset161\\fprq2 Times New Roman Greek;}");
        is.add("{\\f56\\froman\\fcharset162\\fprq2 Times New Roman Tur;}{\\f57\\froman\\fcharset186\\fprq2 Times New Roman Baltic;}}{\\colortbl;\\red0\\green0\\blue0;\\red0\\green0\\blue255;\\red0\\green255\\blue255;\\red0\\green255\\blue0;\\red255\\green0\\blue255;\\red255\\green0\\blue0;");
        is.add("\\red255\\green255\\blue0;\\red255\\green255\\blue255;\\red0\\green0\\blue128;\\red0\\green128\\blue128;\\red0\\green128\\blue0;\\red128\\green0\\blue128;\\red128\\green0\\blue0;\\red128\\green128\\blue0;\\red128\\green128\\blue128;\\red192\\green192\\blue192;}{\\stylesheet{");
        is.add("\\nowidctlpar\\adjustright \\f16\\lang1031 \\snext0 Normal;}{\\s1\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\outlinelevel0\\adjustright \\b\\f16\\fs48\\lang1031 \\sbasedon15 \\snext16 heading 1;}{\\s2\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl1\\outlinelevel1\\adjustright ");
        is.add("\\b\\f16\\fs36\\lang1031 \\sbasedon15 \\snext16 heading 2;}{\\s3\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl2\\outlinelevel2\\adjustright \\b\\f16\\fs28\\lang1031 \\sbasedon15 \\snext16 heading 3;}{\\s4\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl3\\outlinelevel3\\adjustright ");
        is.add("\\b\\f16\\lang1031 \\sbasedon15 \\snext16 heading 4;}{\\s5\\sb240\\sa283\\keepn\\nowidctlpar\\ls1\\ilvl4\\outlinelevel4\\adjustright \\b\\f16\\fs20\\lang1031 \\sbasedon15 \\snext16 heading 5;}{\\s6\\sb240\\sa283\\keepn\\nowidctlpar\\adjustright \\b\\f16\\fs14\\lang1031 ");
        is.add("\\sbasedon15 \\snext16 heading 6;}{\\*\\cs10 \\additive Default Paragraph Font;}{\\s15\\sb240\\sa283\\keepn\\nowidctlpar\\adjustright \\f16\\fs28\\lang1031 \\sbasedon0 \\snext16 \\'dcberschrift;}{\\s16\\sa283\\nowidctlpar\\adjustright \\f16\\lang1031 \\sbasedon0 \\snext16 ");
        is.add("Body Text;}{\\s17\\nowidctlpar\\adjustright \\i\\f16\\lang1031 \\sbasedon0 \\snext17 Absender;}{\\s18\\sa283\\nowidctlpar\\adjustright \\f16\\lang1031 \\sbasedon16 \\snext18 Tabellen Inhalt;}{\\s19\\qc\\sa283\\nowidctlpar\\adjustright \\b\\f16\\lang1031 \\sbasedon18 \\snext19 ");
        is.add("Tabellen \\'dcberschrift;}{\\s20\\sa283\\nowidctlpar\\brdrb\\brdrdb\\brdrw15\\brdrcf15 \\adjustright \\f16\\fs12\\lang1031 \\sbasedon0 \\snext16 Horizontale Linie;}{\\s21\\nowidctlpar\\tqc\\tx4818\\tqr\\tx9637\\adjustright \\f16\\lang1031 \\sbasedon0 \\snext21 header;}{");
        is.add("\\s22\\nowidctlpar\\tqc\\tx4818\\tqr\\tx9637\\adjustright \\f16\\lang1031 \\sbasedon0 \\snext22 footer;}{\\*\\cs23 \\additive \\lang1033 \\sbasedon10 footnote reference;}{\\*\\cs24 \\additive \\ul\\cf13\\lang1033 Besuchter Internet Link;}{\\*\\cs25 \\additive \\ul\\cf9\\lang1033 ");
        is.add("Internet Link;}}{\\info{\\title Reisekostenabrechnung Reise  <}{\\author m}{\\operator m}{\\creatim\\yr2002\\mo3\\dy22\\hr18\\min16}{\\revtim\\yr2004\\mo1\\dy8\\hr13\\min26}{\\version13}{\\edmins0}{\\nofpages2}{\\nofwords515}{\\nofchars2938}{\\*\\company i}{\\nofcharsws0} ");
        is.add("{\\vern113}}\\paperw11905\\paperh16837\\margl1134\\margr567\\margt851\\margb993 \\deftab1134\\widowctrl\\ftnbj\\aenddoc\\hyphhotz425\\hyphcaps0\\viewkind1\\viewscale100 \\fet0\\sectd \\sbknone\\linex0\\headery567\\footery567\\colsx709\\pgbrdropt32\\sectdefaultcl {\\footer ");

        // The last two parts add a footer paragraph to the section set up just before, and they
        // close the footer's groups.
        is.add("\\pard\\plain \\s22\\qc\\nowidctlpar\\tqc\\tx4818\\tqr\\tx9637\\adjustright \\f16\\lang1031 {\\fs18 ");
        is.add("\\par }} ");

        header = is.toString();
        return header;
    }

}
