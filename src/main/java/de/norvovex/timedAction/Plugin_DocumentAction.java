package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.chart.Chart;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
* This is a Plugin for the TimedAction class.
 * This plugin will make a Chart for a given Documenttype.
  * Needed Attributes on Action:
  * * DocumentType (String) the chart type, listed in AvailableCharts
  * * Configuration (Link) the chart configuration document
 **/
class Plugin_DocumentAction implements TimedActionPlugin {

    /** TimedActionManager */
    protected TimedActionManager manager = Server.getServer().getTimedActionManager();

    /** Backreference to 'owner' */
    protected TimedAction2 timedActions;

    /**
     * Create Instance of this Plugin
     *
     * @param summary Reference to TimedAction-Object
     */
    public Plugin_DocumentAction (Application app, TimedAction2 summary) {
        timedActions = summary;
    }

    /**
     * Checks if the TimedAction doesHandle this Plugin-Type
     * The action fits if its DocumentType is contained in the
     * collection "AvailableCharts".
     *
     * @param action The action ro check
     * @retval boolean True if it fits
     */
    public boolean doesHandle (Document action) {

        // The action is handled only when DocumentType is non-empty and listed in the
        // AvailableCharts collection.
        String chart = action.stringValue("DocumentType");

        if (chart != null)
        if (!chart.equals(""))
        if (action.getApplication().getCollectionManager().getCollection("AvailableCharts").contains(new Value(chart)))
        return true;

        return false;
    }


    /**
     * This action will not be splitted.
     *
     * @return boolean TRUE if the action-object will be splitted into single
     *                  actions, one per user, FALSE if the single
     *                  performAction-method will be called directly.
     */
    public boolean isActionSplittedByUsers (Document action) {
        return false;
    }


    /**
     * Performs the Action. This is only the single action.
     * The chart result files are mailed to every recipient.
     *
     * @param app Reference to application
     * @param action The Action
     * @param source The Source-Object the Action references, if set
     * @param recipients The Recipients from the Action-Object. If Option to let the document
     *                   recipient as only recipient, this will be set!
     * @param mailTable Mails will be inserted into this list for sending
     */
    public void performAction (Application application, Document action,
                                      Document source, CollectionDocument recipients,
                                       Hashtable mailTable) {

      Projectile projectile = (Projectile) application.getData("Projectile");
      projectile.getUser();

      action.stringValue("DocumentType");
      DocumentLink parameters = action.documentLinkValue("Configuration");
      if (parameters != null) {
          parameters.setAccessControl(false);
      }
      else {
          return;
      }
      Document chartDocument = null;
      try {
          // For an action in state 0 the configuration is read through the link itself. In any
          // other state it is fetched through the application and reloaded when its own state is
          // 1.
          if (action.getState() == 0) {
              chartDocument = parameters.getDocument();
          }
          else {
              chartDocument = application.getDocument(parameters);
              if (chartDocument.getState() == 1) {
                  chartDocument.reload();
              }
          }
      }
      catch (AccessException e) {
          // Without access to the configuration the action ends with no mail and no log entry.
          return;
      }
      catch (DatastoreException e) {
          application.handleException(e);
          return;
      }

      AccessManager accessManager = application.getAccessManager();
      application.getUserId();
      application.getUser().getName();
      int creatorId = -1;

      try {
          // A NullPointerException from the owner lookup ends the action without any mail, as
          // happens when the action has no owning user.
          creatorId = accessManager.getUserByName(accessManager.getOwnerName(action)).getId();
      }
      catch (NullPointerException e) {
          // runAction is without user! ( a common case i think...)
          return;
      } catch (DatastoreException e) {
        application.handleException(e);
        return;
      }

      if (chartDocument.hasValue("IDQL")) {
          // Inputdata is cleared only when IDQL holds a non-null value, while addIDQL runs
          // whenever the IDQL field exists.
          if (!chartDocument.getValue("IDQL").isNull()) chartDocument.collectionValue("Inputdata").clear();

          // idql returns a valid parameterset, but nobody want to see this...

          ChartUtils.addIDQL(chartDocument);
      }

      String chartAction = chartDocument.stringValue("ChartAction");

      // if a chartperiod is set, it overwrites Start and End
      if (chartDocument.stringValue("ChartPeriod") != null) {
        // Start and End are overwritten before the view and the chart are built, so both see the
        // period's dates.
        String period = chartDocument.stringValue("ChartPeriod");
        TimePeriod tp = DateUtils.createPeriod (period);

        chartDocument.setValue("Start", tp.getStart());
        chartDocument.setValue("End", tp.getEnd());
      }

        View view = null;
        //Now we open a view, by the vieweditor defined to show only this Document,
        //this will be a new view!


        try {

            // With a DefaultView property, a new view of that name is created. Before- and
            // AfterViewCreation actions run only once it exists, and their failures are logged
            // without stopping the chart.
            if (chartDocument.getProperty("DefaultView") != null ) {

                String viewName = chartDocument.getProperty("DefaultView").stringValue();

                if (viewName != null && viewName.trim().length() > 0) {
                    view = application.getViewManager().newView(
                    viewName,
                    chartDocument);
                    if (view != null) {
                        if (chartDocument.getProperty("BeforeViewCreation") != null ) {
                            String action2 = chartDocument.getProperty("BeforeViewCreation").stringValue();
                            try {
                                application.performViewAction(view, action2);
                            }
                            catch (Exception e) {application.log(e);}
                        }
                        if (chartDocument.getProperty("AfterViewCreation") != null ) {
                            String action2 = chartDocument.getProperty("AfterViewCreation").stringValue();
                            try {
                                application.performViewAction(view, action2);
                            }
                            catch (Exception e) {application.log(e);}
                        }
                    }
                }
            }

            // Fallback order is an existing view for the document, then a new empty view. On this
            // path the Before and After actions run before setDocument and install.
            if (view == null) {
                view = application.getViewManager().getViewForDocument(new DocumentLink(chartDocument));
                // if no view is found for the document, a new one is created

                if (view == null) view = application.getViewManager().createView();
                if (chartDocument.getProperty("BeforeViewCreation") != null ) {
                    String action2 = chartDocument.getProperty("BeforeViewCreation").stringValue();
                    try {
                        application.performViewAction(view, action2);
                    }
                    catch (Exception e) {application.log(e);}
                }
                if (chartDocument.getProperty("AfterViewCreation") != null ) {
                    String action2 = chartDocument.getProperty("AfterViewCreation").stringValue();
                    try {
                        application.performViewAction(view, action2);
                    }
                    catch (Exception e) {application.log(e);}
                }
                view.setDocument(chartDocument);
                view.install ((byte) 0, true);
            }

            // create chart
            Chart chart = ChartRegistry.createChart(application, chartDocument.getType() , chartAction );
            chart.setPerformingSource("TimedAction");

            if (chart instanceof ReportBasedChart) {
                ReportBasedChart report = (ReportBasedChart)chart;
                Document reportDefinitions[] = report.createReportSamples();
                Map reportSample = new HashMap();
                Map reportResultHeader = new HashMap();

                for (int i=0; i<reportDefinitions.length; i++) {
                    Document k = reportDefinitions[i];
                    ReportDefinition reportDefinition[] = ChartUtils.findReportDefinitions(k);

                    // Only the first definition found for each sample is kept. An empty array
                    // throws, the outer catch logs it, and no mail goes out.
                    reportSample.put(k, reportDefinition[0]);
                }
                report.setReportDefinitions(reportSample);
            }

            ChartResult result = chart.execute(chartDocument, false);

            // und raus mit dem bild...
            String subject = action.stringValue("MailSubject");
            // A missing MailSubject falls back to a caption, so no mail is queued with a null
            // subject.
            if (subject == null) subject = application.getCaption("TimedActions","No Subject") ;
            // The display name of the chart document is the sorting value for every mail of this
            // run.
            String sorting = chartDocument.getDisplayName();

            // Every recipient gets the same result files. A mail failure for one recipient is
            // logged, and the rest continue.
            for (int i= 0; i<recipients.getDocumentCount(); i++) {
               try {
                   manager.addMail(mailTable, recipients.getDocumentLink(i),
                       subject, sorting, result.getFiles() );
               }catch (EMailException e) {application.log (e);}
            }
        }

        catch (Exception e) {
            // Any exception from view setup, chart execution or mailing is logged and ends the
            // action. Mails already placed in mailTable stay there.
            application.log(e);
        }

    }
    /**
     * Performs the Action. This is only the single action.
     * This is _NEVER_ used in this Plugin!
     *
     * @param app Reference to application
     * @param action The Action
     * @param source The Source-Object the Action references, if set
     * @param recipient The Recipient from the Action-Object
     * @param mailTable Mails will be inserted into this list for sending
     */
    public void performAction (Application application, Document action,
                                      Document source, DocumentLink recipient,
                                       Hashtable mailTable) {
          //DOES NOTHING!
    }

    /**
     * Checks for the given Document, if it contains informations
     * to create a single action for. In this Plugin the action
     * itself is the only source.
     *
     * @param action The Action to select the sources from
     * @param app Reference to application
     * @retval CollectionDocument Sources
     */
    public CollectionDocument getSources (Application application, Document action) {
        // The action document is the only source, so performAction reads its configuration from
        // the action itself.
        CollectionDocument co = new CollectionDocumentImpl (application,"");
        co.addDocument(action); // wird evtl. gebraucht...
        return co;
    }

    /** This method will deliver the MailRecipients for the given action!
     * If splitUsers is TRUE, only this single user will be passed as source.
     * (also getRecipient could deliver more than one User!)
     * the entrys of Recipient are not checked!
     * @param app Reference to application
     * @param action The Action to process
     * @param source The Document to process
     * @retval CollectionDocument Recipients
     */
    public CollectionDocument getRecipients (Application application, Document action, Document source) {
        // die verteilerliste wird aus den eigenschaften der action gebildet.

        return timedActions.getEmployees(application, action);

    }

}
