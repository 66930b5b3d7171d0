/*
 * Base listener for chart documents. New charts are named with the application's caption for Chart
 * and the document type, deleting a chart removes its result directory, and a change of the chart
 * action refreshes its sortable fields.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.FileUtils;

import java.awt.event.ActionEvent;

public class DefaultChartActionListener extends DefaultActionListener {

  public void afterCreate(ActionEvent actionEvent, Document document) {

    Application application = document.getApplication();
    document.setValue("Name", new Value(application.getCaption("Chart", document.getType())));

  }

  public void afterDelete(ActionEvent actionEvent, Document document) {

    // The directory comes from ChartResult for this document and is removed after the document
    // itself is deleted.
    FileUtils.rmdir(ChartResult.getChartDirectory(document));

  }

  public void onChange_ChartAction(ActionEvent actionEvent, Document document) throws BaseException {

    ChartUtils.updateSortableFields(document);

  }

}
