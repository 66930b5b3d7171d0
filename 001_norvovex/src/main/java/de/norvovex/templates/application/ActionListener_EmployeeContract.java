/*
 * Handles the lifecycle commands that the document framework sends for an employee contract, and
 * picks the action by comparing the event's command string. When an employee is chosen, the
 * contract's defaults come from the employee's branch calendar if the employee has no contracts
 * yet, and otherwise from the last entry of the employee's Contracts collection. Before insert and
 * before update it creates rights; after insert it recomputes the employee's time accounts. valid
 * runs the standard validator and then adds checks for overlapping contracts, date order and
 * vacation. It builds one DocumentValidity only when a check fails and stores it on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContract;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_EmployeeContract implements ExtendedActionListener {
    

    /**
     * Each command is tested with equals in turn, so an unrecognised command does nothing. The
     * event source must be a Document, or the cast throws ClassCastException.
     */
    @Override
	public void actionPerformed(ActionEvent e) throws Exception {
    
        Document employeeContract = (Document)e.getSource();
        Application app = employeeContract.getApplication();
        // The Projectile object is read from application data under the key "Projectile". Only the
        // OnChange_Employee branch uses it, to reach the branch calendar.
        Projectile projectile = (Projectile) app.getData("Projectile");
        
        if (e.getActionCommand().equals("ValidityChecking"))
            valid(employeeContract);
        
        else if (e.getActionCommand().equals("AfterCreate")) {
            EmployeeContract.setFieldEnabled(employeeContract);
        }
        
        else if (e.getActionCommand().equals("AcceptChange"))
           acceptChange(employeeContract);
        
        else if (e.getActionCommand().equals("OnChange_Employee")) {                     
            // If no employee is linked, nothing is filled in.
            if (employeeContract.documentLinkValue("Employee")!=null) {                   
                        
                DocumentLink employeeLink = employeeContract.documentLinkValue("Employee");
                // Access control is switched off on the link before loading, so reading the
                // employee does not depend on the link's access check.
                employeeLink.setAccessControl(false);
                try {
                    
                    Document employee = app.getDocument(employeeLink);
                    // Whether this collection is empty decides where the defaults come from: the
                    // calendar for an employee's first contract, the previous contract otherwise.
                    Collection contracts = employee.collectionValue("Contracts");
                    
                    if (contracts.size()==0) {
                        // The calendar is looked up by the employee's Filiale string.
                        Document calendar = projectile.getCalendar(employee.stringValue("Filiale")).getDocument();
                        employeeContract.setValue("MaxSpecialTime",calendar.getValue("MaxSpecialTime"));
                        employeeContract.setValue("MinSpecialTime",calendar.getValue("MinSpecialTime"));
                        employeeContract.setValue("MaxFlexibleWorkingHours",calendar.getValue("MaxFlexibleWorkingHours"));
                        employeeContract.setValue("MinFlexibleWorkingHours",calendar.getValue("MinFlexibleWorkingHours"));
                        employeeContract.setValue("Period",calendar.getValue("Period"));
                        // A Period that the calendar left null or blank falls back to "Monthly".
                        if (employeeContract.stringValue("Period")==null||(employeeContract.stringValue("Period").trim().equals("")))
                            employeeContract.setValue("Period","Monthly");

                        // This runs only when both the calendar and the contract carry
                        // FlexibleTimeRequirement.
                        if (calendar.hasValue("FlexibleTimeRequirement")&&employeeContract.hasValue("FlexibleTimeRequirement")) {
                            // The weekly requirement becomes a daily one. For example, 40 with
                            // WorkingDaysWeek 5 gives 8.0. A null WorkingDaysWeek keeps the
                            // default of 5, and a value of 0 leaves the requirement undivided
                            // instead of dividing by zero.
                            int days = 5;
                            if (!calendar.getValue("WorkingDaysWeek").isNull())
                                days =calendar.intValue("WorkingDaysWeek");
                            
                            double flexTimeDay = calendar.doubleValue("FlexibleTimeRequirement");
                            if (days>0)
                                flexTimeDay/=days;
                            
                            employeeContract.setValue("FlexibleTimeRequirement",new Value(flexTimeDay));
                        }
                        


                        if (employee!=null) {
                            new Employee(employee);
                            
                            employeeContract.setValue("WorkTime",employee.getValue("WorkTime"));
                            // Daily hours are scaled by the WorkTime percentage. For example,
                            // WorkingHoursDay 8 and WorkTime 50 give 4.0.
                            double hours =  calendar.doubleValue("WorkingHoursDay")*employee.doubleValue("WorkTime")/100;
                            
                            // Unlike the default of 5 above, a missing WorkingDaysWeek here means
                            // all seven days get planned hours.
                            double days = 7;
                            if (!calendar.getValue("WorkingDaysWeek").isNull())
                                days = calendar.doubleValue("WorkingDaysWeek");
                            

                            // The chain fills days from Monday upward, up to the day count. With
                            // days = 5, Monday to Friday are set; Saturday needs more than 5 and
                            // Sunday more than 6. Since days is a double, 5.5 would also set
                            // Saturday.
                            if (days>6 && employeeContract.hasValue("PlannedTimeSunday"))
                                employeeContract.setValue("PlannedTimeSunday", new Value(hours));
                            if (days>5 && employeeContract.hasValue("PlannedTimeSaturday"))
                                employeeContract.setValue("PlannedTimeSaturday", new Value(hours));
                            if (days>4 && employeeContract.hasValue("PlannedTimeFriday"))
                                employeeContract.setValue("PlannedTimeFriday", new Value(hours));
                            if (days>3 && employeeContract.hasValue("PlannedTimeThursday"))
                                employeeContract.setValue("PlannedTimeThursday", new Value(hours));
                            if (days>2 && employeeContract.hasValue("PlannedTimeWednesday"))
                                employeeContract.setValue("PlannedTimeWednesday", new Value(hours));
                            if (days>1 && employeeContract.hasValue("PlannedTimeTuesday"))
                                employeeContract.setValue("PlannedTimeTuesday", new Value(hours));
                            if (days>0 && employeeContract.hasValue("PlannedTimeMonday"))
                                employeeContract.setValue("PlannedTimeMonday", new Value(hours));
                        }
                    }
                    else {
                        // The last element in the collection's own order is taken as the previous
                        // contract, so that order decides which contract is copied.
                        DocumentLink lastContractLink = contracts.get(contracts.size()-1).documentLinkValue();
                        lastContractLink.setAccessControl(false);
                        Document lastContract = app.getDocument(lastContractLink);


                        // This path copies more than the calendar path does: salary, prices,
                        // vacation, capability and WorkTime come straight from the previous
                        // contract.
                        employeeContract.setValue("MaxSpecialTime",lastContract.getValue("MaxSpecialTime"));
                        employeeContract.setValue("MinSpecialTime",lastContract.getValue("MinSpecialTime"));
                        employeeContract.setValue("MaxFlexibleWorkingHours",lastContract.getValue("MaxFlexibleWorkingHours"));
                        employeeContract.setValue("MinFlexibleWorkingHours",lastContract.getValue("MinFlexibleWorkingHours"));
                        employeeContract.setValue("Period",lastContract.getValue("Period"));
                        employeeContract.setValue("Salary",lastContract.getValue("Salary"));
                        employeeContract.setValue("InternalPrice",lastContract.getValue("InternalPrice"));
                        employeeContract.setValue("ExternalPrice",lastContract.getValue("ExternalPrice"));
                        employeeContract.setValue("YearlyVacation",lastContract.getValue("YearlyVacation"));
                        employeeContract.setValue("MaxCapability",lastContract.getValue("MaxCapability"));
                        employeeContract.setValue("WorkTime",lastContract.getValue("WorkTime"));

                        // Optional fields are copied only when the new contract defines them.
                        if (employeeContract.hasValue("FlexibleTimeRequirement"))
                            employeeContract.setValue("FlexibleTimeRequirement",lastContract.getValue("FlexibleTimeRequirement"));
                        
                        if (employeeContract.hasValue("PlannedTimeSunday"))
                            employeeContract.setValue("PlannedTimeSunday", lastContract.getValue("PlannedTimeSunday"));
                        
                        if (employeeContract.hasValue("PlannedTimeSaturday"))
                            employeeContract.setValue("PlannedTimeSaturday", lastContract.getValue("PlannedTimeSaturday"));
                        
                        if (employeeContract.hasValue("PlannedTimeFriday"))
                            employeeContract.setValue("PlannedTimeFriday", lastContract.getValue("PlannedTimeFriday"));
                        
                        if (employeeContract.hasValue("PlannedTimeThursday"))
                            employeeContract.setValue("PlannedTimeThursday", lastContract.getValue("PlannedTimeThursday"));
                        
                        if (employeeContract.hasValue("PlannedTimeWednesday"))
                            employeeContract.setValue("PlannedTimeWednesday", lastContract.getValue("PlannedTimeWednesday"));
                        
                        if (employeeContract.hasValue("PlannedTimeTuesday"))
                            employeeContract.setValue("PlannedTimeTuesday", lastContract.getValue("PlannedTimeTuesday"));
                        if (employeeContract.hasValue("PlannedTimeMonday"))
                            employeeContract.setValue("PlannedTimeMonday", lastContract.getValue("PlannedTimeMonday"));
                        
                    }
                } catch (Exception ex) {
                    // Any failure while loading or copying goes to ExceptionHandler. Values set
                    // before the failure stay on the contract.
                    ExceptionHandler.handle(ex);
                }
            }
        }
        
        else if (e.getActionCommand().equals("BeforeInsert")) {
            // Rights are created both before insert and before update.
            EmployeeContract.createRights(employeeContract);
        }
        else if (e.getActionCommand().equals("AfterInsert")
             ||e.getActionCommand().equals("AfterUpdate")
             ||e.getActionCommand().equals("AfterDelete")
             ||e.getActionCommand().equals("AfterReload")  )  {
            
            // Only an insert recomputes the employee's time accounts. Update, delete and reload
            // just refresh which fields are enabled.
            if (e.getActionCommand().equals("AfterInsert")) {
                DocumentLink employeeLink = employeeContract.documentLinkValue("Employee");
                updateEmployeeTimeAccounts(employeeLink,app);
            }
            
            EmployeeContract.setFieldEnabled(employeeContract);
          
            // This runs after setFieldEnabled. When all three fields exist and the state is
            // non-zero, removing their Enabled property overrides whatever setFieldEnabled decided
            // for them.
            if ((employeeContract.hasValue("ExternalPrice"))&&(employeeContract.hasValue("SalaryMonth"))&&employeeContract.hasValue("SalaryMonthAdd"))
                if (employeeContract.getState()!=0)
                    for (int i=0;i<employeeContract.size();i++) {
                       if (employeeContract.getName(i).equals("ExternalPrice")||(employeeContract.getName(i).equals("SalaryMonth"))||(employeeContract.getName(i).equals("SalaryMonthAdd")))
                            employeeContract.removeProperty(i,"Enabled");
                    }
        }
        
        else if (e.getActionCommand().equals("BeforeUpdate")) {
            EmployeeContract.createRights(employeeContract);
        }
        else if (e.getActionCommand().equals("BeforeDelete")) {

        }
    }

   
    
    /**
     * Returns false and stores the validity on the document when any check fails, and true
     * otherwise. The validity stays null until the validator or a later check reports a problem.
     */
    protected boolean valid(Document employeeContract) {
        Application app = employeeContract.getApplication();
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity =  validator.validate(employeeContract);    
        acceptChange(employeeContract);                 
        
        // look for other contracts of the same employee whose period overlaps this one
        Query query = new Query();
  	    // The overlap search ignores access control, so contracts the current user cannot see
  	    // still count as conflicts.
  	    query.setAccessControl(false);
  	    query.setDocumentType("EmployeeContract");
        // Only contracts of the same employee are searched.
        query.addQueryExpression(new QueryExpression("Employee",(byte) 0, employeeContract.getValue("Employee")));
        // When the state is non-zero, an extra condition on this document's own EmployeeContract
        // value is added to the query.
        if (employeeContract.getState()!=0) 
            query.addQueryExpression(new QueryExpression("EmployeeContract", (byte) 1,employeeContract.getValue("EmployeeContract")));
        
        
        // Two different time conditions are built, depending on whether this contract has an end
        // date.
        if (employeeContract.dateTimeValue("ContractEnd")==null) {
            QueryExpression begin = new QueryExpression("ContractBegin",(byte) 5, employeeContract.getValue("ContractBegin"));

            QueryExpression q1 = new QueryExpression("ContractBegin",(byte) 3,employeeContract.getValue("ContractBegin"));
            QueryExpression q2 = new QueryExpression("ContractEnd",(byte) 0,new Value((byte) 8));
            QueryExpression q12 = new QueryExpression(true,q1,q2);

            QueryExpression q3 = new QueryExpression("ContractBegin",(byte) 5, employeeContract.getValue("ContractBegin"));
            QueryExpression q4 = new QueryExpression("ContractEnd",(byte) 5, employeeContract.getValue("ContractBegin"));
            QueryExpression q34 = new QueryExpression(false,q3,q4);
            
            QueryExpression timeRestriction = new QueryExpression(false,begin,new QueryExpression(false,q12,q34));

            query.addQueryExpression(timeRestriction);
        }
        else {
            QueryExpression q1 = new QueryExpression("ContractBegin",(byte) 5,employeeContract.getValue("ContractBegin"));
            QueryExpression q2 = new QueryExpression("ContractBegin",(byte) 3,employeeContract.getValue("ContractEnd"));
            QueryExpression beginInPeriod =new  QueryExpression(true,q1,q2);

            q1 = new QueryExpression("ContractEnd",(byte) 5,employeeContract.getValue("ContractBegin"));
            q2 = new QueryExpression("ContractEnd",(byte) 3,employeeContract.getValue("ContractEnd"));
            QueryExpression endInPeriod =new  QueryExpression(true,q1,q2);

            q1 = new QueryExpression("ContractBegin",(byte) 3,employeeContract.getValue("ContractBegin"));
            q2 = new QueryExpression("ContractEnd",(byte) 5,employeeContract.getValue("ContractEnd"));
            QueryExpression exceedsPeriod =new  QueryExpression(true,q1,q2);

            // The three date-range conditions are passed together through the constructor that
            // takes an array of expressions.
            QueryExpression[] overlapsPeriod = new QueryExpression[3];
            overlapsPeriod[0] = beginInPeriod;
            overlapsPeriod[1] = endInPeriod;
            overlapsPeriod[2] = exceedsPeriod;

            q1 = new QueryExpression("ContractBegin",(byte) 3,employeeContract.getValue("ContractBegin"));
            q2 = new QueryExpression("ContractEnd",(byte) 0,new Value((byte) 8));
            QueryExpression timeRestriction =new QueryExpression(false,new QueryExpression(true,q1,q2),new QueryExpression(false,overlapsPeriod));

            query.addQueryExpression(timeRestriction);
        }
        
        
        
        // Any hit at all raises the error, and the number of conflicting contracts is not
        // reported.
        CollectionDocument allOverlapping = app.performQuery(query);
        
        if (allOverlapping.getDocumentCount()!=0) {
            if (validity == null)
		validity = new com.infodesire.v20.document.DocumentValidity(app, (byte) 0,"");
            validity.invalidateField("ContractBegin",(byte) 2,app.getCaption("Error","Contract overlaps with other Contract(s) for this employee"));
        }
        
        
        // The order check runs only when both dates are set. A begin that compares greater than
        // the end is rejected.
        if (!employeeContract.getValue("ContractEnd").isNull()&&!employeeContract.getValue("ContractBegin").isNull())
            if (employeeContract.dateTimeValue("ContractBegin").compare(employeeContract.dateTimeValue("ContractEnd"))>0) {
                if (validity == null)
                    validity = new com.infodesire.v20.document.DocumentValidity(app, (byte) 0,"");
                validity.invalidateField("ContractBegin",(byte) 2,app.getCaption("Error","Begin and End of Contract in wrong order"));
            }
        

        if (employeeContract.hasValue("TotalVacation")) {
            
            // Exactly one of TotalVacation and YearlyVacation may be set. Both null, or both
            // filled, makes the XOR false, so the negation is true and the field is flagged.
            if (!(employeeContract.getValue("TotalVacation").isNull()^employeeContract.getValue("YearlyVacation").isNull())) {
                if (validity == null)
                    validity = new com.infodesire.v20.document.DocumentValidity(app, (byte) 0,"");
                validity.invalidateField("TotalVacation",(byte) 2,app.getCaption("Error","One and only one of the following fields must be set: TotalVacation, YearlyVacation"));      
            }

            // A TotalVacation amount requires the contract to have an end date.
            if ((!employeeContract.getValue("TotalVacation").isNull())&&(employeeContract.getValue("ContractEnd").isNull())) {
                if (validity == null)
                    validity = new com.infodesire.v20.document.DocumentValidity(app, (byte) 0,"");
                validity.invalidateField("ContractEnd",(byte) 2,app.getCaption("Error","If TotalVacation is used, ContractEnd may not be null"));
            }
        }
        
        
        // Values above 365 are rejected; 365 itself passes.
        if ((employeeContract.hasValue("YearlyVacation"))&&(!employeeContract.getValue("YearlyVacation").isNull())

                &&employeeContract.doubleValue("YearlyVacation")>365) {
            if (validity == null)
                validity = new com.infodesire.v20.document.DocumentValidity(app, (byte) 0,"");
            validity.invalidateField("YearlyVacation",(byte) 2,app.getCaption("Error","No values greater then 365 are allowed for a year"));
        }
           
        
        
        if (validity != null) {
            employeeContract.setValidity(validity);
            return false;
        }
        else 
            return true;
    }
    
    
    protected boolean acceptChange(Document state) {
        DocumentValidity validity = null;
          
   
        if (validity != null) {
            state.setValidity(validity);
            return false;
        }
        else 
            return true;
    }
    
    /**
     * Loads the employee without an access check. When DateEntryFlexibleTime is set, it resets the
     * time accounts and recalculates from the day after that date; when it is null, nothing
     * changes.
     */
    private void updateEmployeeTimeAccounts(DocumentLink employeeLink, Application app) throws Exception {
        employeeLink.setAccessControl(false);
        Document employee = app.getDocument(employeeLink);
        DateTime lastBookingDate = employee.dateValue("DateEntryFlexibleTime");

        if (lastBookingDate != null) {
            new Employee(employee).resetTimeAccounts();
            DateTime date = new DateTime(lastBookingDate);
            // Recalculation starts one day after the stored date.
            date.add(Calendar.DAY_OF_MONTH, 1);
            new Employee(employee).calculateAndSetTimes(date);
        }
    }

}
