package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.BackgroundAction;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.Chart;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.report.ReportMaker;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Base class for action listeners in chart views.
 */
public class ActionListener_ChartBase
      extends DefaultViewActionListener
  {

    /**
     * Refreshes the query list before delegating to the default handling.
     */
    public void actionPerformed(ActionEvent e)
        throws Exception
      {
        // Assumes the event comes from a View; any other source throws a ClassCastException.
        View view = (View)e.getSource();

        // get application
        Application application = view.getApplication();
        // The query list is rebuilt before delegating, so whatever handler the superclass
        // dispatches to sees only the current, readable IDQL queries.
        refreshIDQLQueries(application);
        super.actionPerformed(e);
      }


    //------------------------------------------------------------------------------

    /**
     * Adds instances to be analyzed. This is the first part of the freetext action.
     */
    public void addDocuments(ActionEvent e, View view)
      {
        Application application = view.getApplication();
        Document document = view.getDocument();
        String freetext = document.stringValue("Freetext");
        String type = document.stringValue("DocumentType");
        // With no type chosen, the freetext query runs once for every entry of the collection
        // behind the DocumentType field, and all results accumulate in Inputdata.
        if (type == null)
          {
            String collectionName = view.get("DocumentType").getCollection();
            com.infodesire.v20.document.Collection types =
              application.getCollectionManager().getCollection(collectionName);

            for (int i = 0; i < types.size(); i++)
              {
                // Each run merges into Inputdata through query(), which skips values already
                // present, so types that return the same entries don't duplicate them.
                query(freetext, types.get(i).stringValue(), application, document);
              }
          }
        else
          {
            query(freetext, type, application, document);
          }

        // Redisplayed only once, after all queries have merged their results.
        view.redisplay();
      }


    //------------------------------------------------------------------------------

    /**
     * Performs post processing operations after the view has been created
     *
     * @param   e      action event
     * @param   view   the chart view
     *
     */
    public void afterViewCreation(ActionEvent e, View view)
        throws BaseException
      {
        // get application
        Application application = view.getApplication();

        // get chart settings document
        Document document = view.getDocument();

        // set title
        String nameString = application.getCaption("Document", document.getType());
        // The caption is the localized name of the settings document's type, so every chart type
        // gets its own title.
        view.setProperty("Caption", new Value(nameString));

        // add sort hints to default collection view
        ChartUtils.updateSortableFields(document);

        // Redisplayed after the sort hints are added, so the collection view shows them.
        view.redisplay();
      }


    //------------------------------------------------------------------------------

    /**
     * In case of changes to the period the associates start and end properties are updated
     */
    public void onConfirm_ChartPeriod(ActionEvent e, View view)
      {
        // get chart settings document
        com.infodesire.v20.document.Document configuration = view.getDocument();
        String periodName = configuration.stringValue("ChartPeriod");
        // An empty period leaves Start and End as they are.
        if (periodName == null)
          return;
        // Any period name other than UntilNow is resolved by DateUtils into a fixed start and end.
        // UntilNow leaves Start empty and sets End to today's date.
        if (!periodName.equals("UntilNow"))
          {
            // get time period for new period name
            TimePeriod period = DateUtils.createPeriod(periodName);

            // update start and end fields
            configuration.setValue("Start", period.getStart());
            // Start and End are both overwritten, so manual edits to them are lost whenever the
            // period is confirmed again.
            configuration.setValue("End", period.getEnd());
          }
        else
          {
            // clear start time
            configuration.setValue("Start", "");

            // get current date
            DateTime now = new DateTime();
            // setMidnight(true) puts End on the current date at midnight rather than at the
            // current time of day.
            now.setMidnight(true);

            // set end time to current date
            configuration.setValue("End", now);
          }
      }


    //------------------------------------------------------------------------------

    /**
     * Creates and adds a query.
     */
    public void setQuery(ActionEvent e, View view)
      {
        // get current chart document
        Document document = view.getDocument();
        ChartUtils.addIDQL(document);
      }


    //------------------------------------------------------------------------------

    /**
     * REfreshes the querylist
     */
    protected void refreshIDQLQueries(Application application)
      {
        Collection queries =
          application.getCollectionManager().getCollection("IDQLQueries");
        // Cleared first and rebuilt from scratch on every call, so queries that were deleted or
        // are no longer accessible disappear from the list.
        queries.clear();

        // perform read all query
        Query query = Query.create(true, "IDQLQuery");
        // Reads every IDQLQuery document from the Settings store.
        CollectionDocument result = application.perform(query, "Settings");
        for (int i = 0; i < result.getDocumentCount(); i++)
          {
            Document idqlQuery = result.getDocument(i);
            // Only queries with an access level of at least 2 are listed. The others are left out
            // without notice.
            if (idqlQuery.getAccess() >= 2)
              queries.add(idqlQuery.getValue("Name"));
          }
        // Sorted after filling, so the displayed order does not depend on the order of the query
        // result.
        queries.sort(application);
      }


    //------------------------------------------------------------------------------

    /**
     * Validates the job and merges the result with its current validity
     */
    protected DocumentValidity valid(Document job)
      {
        // now that changes have been made, we have to perform and action
        // that resets the validity (the simplest way to do this is using an internal one)
        DocumentValidator validator = new DocumentValidator();
        // The validator's result is taken before the validity is reset. It is then merged with
        // whatever acceptChange leaves on the job.
        DocumentValidity validity = validator.validate(job);

        // reset validity
        job.setValidity(null);

        // create a new, valid one
        acceptChange(job);

        // append to prevalidity an return
        if (validity == null)
            validity = job.getValidity();
        else
            validity.add(job.getValidity());

        // A null result means neither the validator nor acceptChange reported anything. In that
        // case the job keeps the null validity from the reset above.
        if (validity != null)
          {
            job.setValidity(validity);
            return validity;
          }
        else
            return validity;
      }


    //------------------------------------------------------------------------------

    /**
     * Dummy validator
     *
     * @param  job  the document to check
     * @return  true if the document was accepted
     */
    protected boolean acceptChange(Document job)
      {
        // check for nullable attributes
        DocumentValidity validity = null;

        if (validity != null)
          {
            job.setValidity(validity);
            return false;
          }

        // With the local validity fixed at null, this version always accepts the job and leaves
        // its validity untouched.
        return true;
      }

    /**
     * A helper method for executing a query
     */
    protected void query(String freetext,
                         String type, Application application, Document document)
      {
        // set up query
        Query q = new Query();
        // Matching ignores case. The first call for a chart sets Inputdata to the result's
        // Entries; later calls append only values that Inputdata does not already contain.
        q.setCaseSensitive(false);
        q.setDocumentType(type);
        q.setFreetext(freetext);

        // perform freetext query
        CollectionDocument result = application.performQuery(q);

        // if there has not been a document returned for the chart
        if (document.collectionValue("Inputdata") == null)
          {
            // create Inputdata collection and set it
            document.setValue("Inputdata", result.getValue("Entries"));
          }
        else
          {
            // otherwise add non-redundant entries to chart

            // retrieve lately added documents
            Collection c = result.collectionValue("Entries");
            // retrieve existing richdata collection
            Collection all = document.collectionValue("Inputdata");

            // process all newly added documents
            for (int i = 0; i < c.size(); i++)
              {
                // get item
                Value v = c.get(i);
                // check for duplicates
                if (!all.contains(v))
                  // add it to inputdata
                  all.add(v);
              }
          }
      }


    //------------------------------------------------------------------------------

    /**
     * Creates the chart requested by the graphical user interface. This method
     * simply calls <code>doChart(ActionEvent)</code>.
     *
     * @see #doChart(ActionEvent)
     */
    protected void doChart(String chartType, ActionEvent actionEvent)
        throws BaseException
      {
        // The chart type is read again from the view document's ChartAction field inside
        // doChart(ActionEvent).
        doChart(actionEvent);
      }


    //------------------------------------------------------------------------------

    /**
     * Creates the chart requested by the graphical user interface.
     */
    protected void doChart(ActionEvent e)
          throws BaseException
      {
        // extract dialog
        View view = (View)e.getSource();

        // get settings
        Document document = view.getDocument();

        // extract application
        Application application = view.getApplication();

        // extract chart type
        String chartDocumentType = document.getType();

        // store settings
        String chartType = document.stringValue("ChartAction");

        // the following will contain the chart's configuration parameters;
        // at the moment, for customer view, the parameters are identical
        // with the view document
        Document parameters = view.getDocument();

        // The reflection exceptions caught below are checked exceptions raised by creating the
        // chart. Each is wrapped with its cause, so callers only have to handle BaseException.
        try
          {
            // use registry to create chart instance
            Chart chart = ChartRegistry.createChart(application, chartDocumentType, chartType);

            // Report-based charts run through their own doChart, which gets the parameters so
            // report definitions for subviews can be injected. All other charts go straight to
            // doChart(Chart, View).
            if (chart instanceof ReportBasedChart)
                // in case of report based charts, we also need to inject the
                // report definitions for subviews
                ((ReportBasedChart)chart).doChart(chart, parameters, view);
            else
                doChart(chart, view);
          }
        catch (IllegalAccessException ex)
          {
            throw new BaseException(ex);
          }
        catch (InstantiationException ex)
          {
            throw new BaseException(ex);
          }
        catch (InvocationTargetException ex)
          {
            throw new BaseException(ex);
          }
        catch (NoSuchMethodException ex)
          {
            throw new BaseException(ex);
          }
      }


    //------------------------------------------------------------------------------

    /**
     * Executes the chart, optionally using rich data layouts.
     *
     * @param v  from-view currently handling the event
     */
    protected void doReportBasedChart(ReportBasedChart chart, Map reportDefintionsBySample,
          View v)
        throws BaseException
      {
        /////////////////////////////////////////////////////
        // Step 3: pass layout information (at the moment
        //         it's the report designer document) to
        //         controller and execute
        /////////////////////////////////////////////////////

        // pass layout information
        chart.setReportDefinitions(reportDefintionsBySample);

        // execute chart controller
        doChart(chart, v);
      }


    //------------------------------------------------------------------------------

    /**
     * Executes the chart, using nominal configuration.
     *
     * @param v  from-view currently handling the event
     */
    protected void doChart(Chart chart, View v)
        throws BaseException
      {
        // extract Application instance
        Application application = v.getApplication();

        // the following will contain the chart's configuration parameters;
        // at the moment, for customer view, the parameters are identical
        // with the view document
        Document parameters = v.getDocument();

        // let chart do its work
        ChartResult result = chart.execute(parameters, true);

        // A null result shows nothing and reports no error.
        if (result != null)
          {
            // Only a result flagged valid opens its view. Otherwise the error message is shown on
            // the view that triggered the chart.
            if (result.getValid())
              // if indication for validity has been set, display result view
              application.show(result.getView());
            else
              // otherwise display an error
              v.showError(result.getErrorMessage());
          }
      }

    //------------------------------------------------------------------------------

    /**
     * The chart is immediately performed
     */
    public void performNow(ActionEvent e, View view)
        throws Exception
      {
        // get chart document
        Document document = view.getDocument();
        Application application = document.getApplication();

        // Without a selected chart, only an error is shown.
        if (document.getValue("ChartAction").isNull())
          {
            view.showError("Chart", "Please select a chart");
          }
        else
          {
            // The action to run is the document property named "Action_" plus the ChartAction
            // value. For example, ChartAction "X" runs the string stored under "Action_X".
            Value action = document.getProperty("Action_" + document.stringValue("ChartAction"));
            application.performViewAction(view, action.stringValue());
          }

      }


    //------------------------------------------------------------------------------

    /**
     * The chart is performed at a particular timepoint
     */
    public void timedAction(ActionEvent e, View view)
        throws Exception
      {

        // get chart document
        Document document = view.getDocument();
        Application application = document.getApplication();

        if (document.getValue("ChartAction").isNull())
          {
            view.showError("Chart", "Please select a chart");
          }
        else
          {

            //check for timed actions based on this chart and alternatively generate a new one.
            Query query = Query.create(true, "TimedAction");
            // Finds only timed actions whose DocumentType equals the chart document's type, so an
            // existing one is offered instead of creating another.
            query.add(Query.exp("DocumentType", "=", new Value(document.getType())));

            CollectionDocument timedActions =
                application.perform(query, "Default");
            // A new timed action is created only when none exists. It is shown here, not saved.
            if (timedActions.getDocumentCount() == 0)
              {
                Document a = AbstractChart.createTimedAction(document);
                application.show(a);
              }
            else
                application.show(timedActions);
          }

      }


    //------------------------------------------------------------------------------

    /**
     * The chart is performed in background
     */
    public void performBackground(ActionEvent e, View view)
        throws Exception
      {
        // get chart document
        Document document = view.getDocument();
        Application application = document.getApplication();

        if (document.getValue("ChartAction").isNull())
          {
            view.showError("Chart", "Please select a chart");
          }
        else
          {
            // create the action document for this chart
            Document actionDocument = AbstractChart.createTimedAction(document);

            // After the background run, AfterChartAction shows the chart document and its first
            // result.
            AfterChartAction afterChartAction = new AfterChartAction(this, document);
            BackgroundAction backgroundAction = new BackgroundAction(actionDocument, afterChartAction);
            // The action is only queued on the time server. The message below appears at once,
            // before the chart has necessarily run.
            application.getTimeServer().addTransientAction(backgroundAction);
            view.showMessage(application.getCaption("System", "Your action will be performed in background"));
          }

      }


    //------------------------------------------------------------------------------

    /**
     * Opens the report designer with sample data of the selected chart
     */
    public void reportDesigner(ActionEvent e, View view)
        throws Exception
      {
        // get chart document
        Document document = view.getDocument();
        Application application = document.getApplication();

        String chartDocumentType = document.getType();
        String chartType = document.stringValue("ChartAction");

        // ChartAction is checked for a null string value here, rather than with isNull.
        if (chartType == null)
          {
            view.showError("Chart", "Please select a chart");
          }
        else
          {
            // Reflection exceptions from creating the chart propagate unwrapped here, since this
            // method declares Exception.
            Chart chart = ChartRegistry.createChart(application, chartDocumentType, chartType);
            if (chart instanceof ReportBasedChart)
              {
                // collect the report samples into a collection
                Document[] reportSamples = ((ReportBasedChart)chart).createReportSamples();
                // All report samples are collected, in order, into one collection document, which
                // ReportMaker then opens as its data.
                CollectionDocument data = new CollectionDocumentImpl(application);
                for (int i = 0; i < reportSamples.length; i++)
                  {
                    data.addDocument(reportSamples[i]);
                  }
                application.show(new ReportMaker(data));
              }
            else
                view.showInfo("Chart", "This chart does not support reports");
          }

      }



    //------------------------------------------------------------------------------

    /**
     * Executes after a chart action
     */
    static class AfterChartAction
          extends Action
      {

        // global fields
        private Document chartDocument;
        private final ActionListener_ChartBase listener;

        //------------------------------------------------------------------------------

        public AfterChartAction(ActionListener_ChartBase listener, Document chartDocument)
          {
            // Named after the chart document's toString and labelled with its display name.
            super(chartDocument.toString(),
                  new LocalizedString(null, chartDocument.getDisplayName()),
                  null, true, true, null, null, null, null, null, null);
            this.listener = listener;
            this.chartDocument = chartDocument;
          }


        //------------------------------------------------------------------------------

        public void perform(Application application)
        throws Exception
          {
            try
              {
                // The chart document is shown first. Then only the first entry of Results, if
                // there is one, is opened as well.
                application.show(chartDocument);
                com.infodesire.v20.document.Collection results = chartDocument.collectionValue("Results");
                if (results.size() > 0)
                  {
                    // If that result cannot be read or found, only the chart document stays shown.
                    try
                      {
                        Document result = application.getDocument(
                          results.get(0).documentLinkValue());
                    application.show(result);
                      }
                    catch (AccessException ex)
                      {
                      }
                    catch (DataNotFoundException ex)
                      {
                      }
                  }
              }
            catch (ApplicationException ex)
              {
                // Application errors are displayed instead of being propagated to the time server.
                application.show(ex);
              }
          }

      }

  }
