/*
 * Builds a spreadsheet report of sales promotions grouped by project. The single-argument evaluate
 * takes the SalesPromotionHeader collection from the filtered source data, or queries every header
 * when that key is absent, sorts by Project and passes each header to the three-argument evaluate.
 * Each call returns its project link, and the next call takes it as prev, so the project caption
 * is written only at the start of a group and an empty row separates groups. colorize tints the
 * first row and column, and createHTML renders the default worksheet.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.util.ItemString;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class SalesPromotionChart extends ChartBase {

   /**
    * The input filter reads its settings from config/charts/SalesPromotionChart.xml, which is
    * resolved below the ApplicationPath system property.
    */
   public SalesPromotionChart(Application application) {
      super(application,
            new ChartInputDataFilter(application,
                                     new SalesPromotionChartFilter(application),
                                     application.getSystemProperty(
                                           "ApplicationPath").stringValue()
                                     + "/config/charts/"

                                     + "SalesPromotionChart.xml"
            )
      );
   }

   /**
    * These names are the keys that evaluate passes to setFieldValue, so renaming a field means
    * changing both places.
    */
   protected void generateFieldIDs() {
      addField("Project");
      addField("SalesPromotion");
      addField("Type");
      addField("Customer");
      addField("Responsible");
      addField("Reach");
      addField("TargetGroup");
      addField("DateBegin");
      addField("DateEnd");
      addField("Start");
      addField("End");
      setFieldID("MediaValue", -1);
      setFieldID("TravelValue", -1);      
      addField("Cost");
      addField("Area");
      setFieldID("AmountGiftcoupon", -1);
      setFieldID("TravelDuration", -1);
      addField("Employees");
      setFieldID("Description", -1);
      addField("AmountPersons");
      addField("LotteryDate");
      addField("GiftcouponSent");
      setFieldID("Recipients", -1);
      setFieldID("Acknowledgements", -1);
      setFieldID("ManifestSent", -1);
   }

   public SpreadSheet evaluate(Document par) {
      // Prints every source collection and its documents to standard output on each evaluation.
      Hashtable data = getSourceData(par);
      debug(data);
      SpreadSheet sheet = new SpreadSheet();
      sheet.setWorksheetProperty("BORDER", "1");
      CollectionDocument headers = (CollectionDocument) data.get("SalesPromotionHeader");
      Sorting sort = new Sorting(application);
      // Sorting by Project keeps the headers of one project next to each other, which the prev
      // comparison in the per-header evaluate depends on to detect a new group.
      sort.sort("Project", true);
      if (headers == null) {
         Query query = new Query();
         query.setDocumentType("SalesPromotionHeader");
         query.setSorting(sort);
         headers = application.performQuery(query);
      } else {
         headers.sort(sort);
      }
      // Holds the project link of the last header written, and is null before the first one.
      DocumentLink last = null;
      for (int i = 0; i < headers.getDocumentCount(); i++) {
         try {
            Document doc = application.getDocument(headers.getDocumentLink(i));
            last = evaluate(doc, sheet, last);
         } catch (AccessException ex) {
            // A header that cannot be read is reported and skipped, and last keeps the project of
            // the previous header.
            application.handleException(ex);
         } catch (DataNotFoundException ex) {
            application.handleException(ex);
         }
      }

      generateHeaderLine(sheet);
      return sheet;
   }

   public DocumentLink evaluate(Document head, SpreadSheet sheet, DocumentLink prev) {
      // Starts on the first row below everything already written.
      int line = sheet.getMaxY() + 1;
      DocumentLink actProject = head.documentLinkValue("Project");
      // Leaves one empty row when the project changes. For example, with maxY at 4 and the project
      // going from A to B, writing starts at row 6 and row 5 stays blank.
      if (prev != null && !prev.equals(actProject)) {
         line++;
      }
      // SalesPromotionHeader
      if (prev == null || !prev.equals(actProject)) {
         setFieldValue(sheet, "Project", line, application.getCaption(actProject, false));
      }
      setFieldValue(sheet, "SalesPromotion", line, head.stringValue("ID"));
      setFieldValue(sheet, "Type", line, application.getCaption("Document", head.stringValue("Type")));
      setFieldValue(sheet, "TargetGroup", line, application.getCaption("Document", head.stringValue("TargetGroup")));
      setFieldValue(sheet, "Area", line, application.getCaption("Document", head.stringValue("Area")));
      // Customer is written only when a link is present, so the cell stays empty otherwise.
      if (head.documentLinkValue("Customer") != null) {
         setFieldValue(sheet, "Customer", line, application.getCaption(head.documentLinkValue("Customer"), false));
      }
      setFieldValue(sheet, "Responsible", line, application.getCaption(head.documentLinkValue("Responsible"), false));
      setFieldValue(sheet, "Reach", line, head.stringValue("Reach"));
      setFieldValue(sheet, "DateBegin", line, head.stringValue("DateBegin"));
      setFieldValue(sheet, "DateEnd", line, head.stringValue("DateEnd"));
      setFieldValue(sheet, "Start", line, head.stringValue("Start"));
      setFieldValue(sheet, "End", line, head.stringValue("End"));
      setFieldValue(sheet, "Description", line, head.stringValue("Description"));
      setFieldValue(sheet, "AmountGiftcoupon", line, head.stringValue("AmountGiftcoupon"));
      setFieldValue(sheet, "TravelDuration", line, head.stringValue("TravelDuration"));
      setFieldValue(sheet, "MediaValue", line, head.doubleValue("MediaValue"), 2);
      setFieldValue(sheet, "TravelValue", line, head.doubleValue("TravelValue"), 2);
      setFieldValue(sheet, "Cost", line, head.doubleValue("Cost"), 2);
      // Employee captions are joined with "<br>", so the HTML output shows one name per line in a
      // single cell.
      ItemString employeeNames = new ItemString("<br>");
      Collection cols = head.collectionValue("Employees");
      for (int i = 0; i < cols.size(); i++) {
         employeeNames.add(application.getCaption(cols.get(i).documentLinkValue(), false));
      }
      setFieldValue(sheet, "Employees", line, employeeNames.toString());

      // SalesPromotionLine
      cols = head.collectionValue("SalesPromotionLines");
      // Each promotion line writes its fields to the current row and then moves down one row, so
      // the first line shares the header's row. A line that fails to load is reported and does not
      // move the row, so the next line reuses it.
      for (int i = 0; i < cols.size(); i++) {
         DocumentLink link = cols.get(i).documentLinkValue();
         try {
            Document doc = application.getDocument(link);
            setFieldValue(sheet, "LotteryDate", line, doc.stringValue("LotteryDate"));
            setFieldValue(sheet, "GiftcouponSent", line, doc.stringValue("GiftcouponSent"));
            setFieldValue(sheet, "Recipients", line, doc.stringValue("Recipients"));
            setFieldValue(sheet, "Acknowledgements", line, doc.stringValue("Acknowledgements"));
            setFieldValue(sheet, "ManifestSent", line, doc.stringValue("ManifestSent"));
            setFieldValue(sheet, "AmountPersons", line, doc.stringValue("AmountPersons"));
            line++;
         } catch (Exception ex) {
            application.handleException(ex);
         }

      }

      // The caller passes this link back as prev for the next header.
      return actProject;
   }

   /**
    * Fills the whole first row and first column with the header colour. Empty cells are created
    * where none exist, so the colour also shows in gaps.
    */
   public void colorize(SpreadSheet data) {
      data.selectWorksheet("default");
      String fieldHeaderColor = "#8bc5c5";
      for (int i = 0; i <= data.getMaxX(); i++) {
         Cell cell = data.get(i, 0);
         if (cell == null) {
            cell = new Cell("");
            data.set(i, 0, cell);
         }
         cell.setProperty("BGCOLOR", fieldHeaderColor);
      }
      for (int i = 0; i <= data.getMaxY(); i++) {
         Cell cell = data.get(0, i);
         if (cell == null) {
            cell = new Cell("");
            data.set(0, i, cell);
         }
         cell.setProperty("BGCOLOR", fieldHeaderColor);
      }
   }

   public void createImage(SpreadSheet sheet, String pathname, int imageWidth, int rowHeight, int fontsize) {

   }

   public void createHTML(SpreadSheet data, PrintWriter html) {
      data.selectWorksheet("default");
      // Selects the default worksheet and sets its border before the begin, body and end of the
      // HTML are written.
      data.setWorksheetProperty("BORDER", "1");
      data.beginHTML(html);
      data.createHTML(html);
      data.endHTML(html);
   }

   /**
    * Expects every key to be a String and every value a CollectionDocument, otherwise a
    * ClassCastException is thrown. Keys come out in Hashtable enumeration order, not insertion
    * order.
    */
   public static void debug(Hashtable data) {
      Enumeration keys = data.keys();
      while (keys.hasMoreElements()) {
         String key = (String) keys.nextElement();
         CollectionDocument cdoc = (CollectionDocument) data.get(key);
         System.out.println(key);

         for (int i = 0; i < cdoc.getDocumentCount(); i++) {
            System.out.println("--->" + cdoc.getDocument(i));
         }
      }
      System.out.println("-------------------------------------------");
   }
}
