/*
 * Wraps a direct cost document to read its linked cost document, its net and gross amounts and its
 * cash-up flag. Static helpers test whether a cost's employee is external and sum the direct costs
 * of a project.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import java.util.Vector;

public class DirectCost {

  protected Document directCost;

  public DirectCost(Document directCost) {

    this.directCost = directCost;

  }
  
  /**
   * Returns null for an empty Cost link; a failed load is passed to the application's exception
   * handling and also gives null.
   */
  public Document getCost() {

    Value value = directCost.getValue("Cost");

    if (value == null || value.isNull()) {
      return null;
    }

    DocumentLink documentLink = value.documentLinkValue();

    Document document = null;

    Application application = directCost.getApplication();

    try {
      document = application.getDocument(documentLink);
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }

    return document;
  }

  public double getAmountNetto() {

    return directCost.doubleValue("Amount");
  }

  public double getAmountBrutto() {

    return directCost.doubleValue("AmountTotal");
  }

  public boolean isCashUp() {

    boolean cashUp = false;

    Value cashUpSet = directCost.getValue("CashUp");

    // A missing CashUp value counts as false.
    if (cashUpSet != null) {
      cashUp = cashUpSet.booleanValue();
    }

    return cashUp;
  }
  
  /**
   * Ist der Employee Freelancer, External oder AbstractExternal
   */
  public static boolean isExternalEffort(Document directCost) {

    boolean effortExternal = false;

    Application application = directCost.getApplication();

    Document employee = null;

    DocumentLink employeeLink = directCost.documentLinkValue("Employee");
    // The employee is loaded with access control off; if loading fails, the error goes to the
    // application handler and the result stays false.
    employeeLink.setAccessControl(false);

    try {
      employee = application.getDocument(employeeLink);
      // Only the Status values Freelancer, External and AbstractExternal count as external.
      if (employee != null
          && (employee.stringValue("Status").equals("Freelancer")
              || employee.stringValue("Status").equals("External")
              || employee.stringValue("Status").equals("AbstractExternal"))) {
        effortExternal = true;
      }
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }

    return effortExternal;
  }
  
  public static double getDirectCosts(Document project) {

    double costs = 0.0D;
    
    Project projectUtil = new Project(project);
    
    CollectionDocument directCosts = projectUtil.getActualOfType(true, true,
        "DirectCost", new Vector(), new Vector());
    
    // Sums Amount over the DirectCost documents returned for the project, skipping empty amounts;
    // no documents give 0.0.
    for (int i = 0; i < directCosts.getDocumentCount(); i++) {
      
      Document directCostDoc = directCosts.getDocument(i);
      
      if (!directCostDoc.getValue("Amount").isNull()) {
        costs += directCostDoc.doubleValue("Amount");
      }
    }
    
    return costs;
  }
  
}
