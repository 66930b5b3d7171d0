/*
 * Wraps one EmployeeContract document as an EmployeeContractModel entity and reads and writes each
 * property straight from named document fields. The cost center and employee references are held
 * twice. The model superclass caches the entity, and the document holds a link field. The setters
 * update both, the protected load methods resolve the link through DocumentEntityFactory.load, and
 * reload() resets the cached cost center. An instance built from a Datastore has no document and
 * only serves find(), which turns an id into a new document-backed instance.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EmployeeContractModel;

import java.awt.Color;
import java.util.Date;

/**
 * Entity view of an "EmployeeContract" document. Getters and setters read and write its fields
 * directly.
 */
public class EmployeeContractDocument extends EmployeeContractModel implements DocumentBasedEntity {

    /**
     * Null only in the finder instance built from a Datastore; every other constructor path sets
     * it.
     */
    private Document document;
    private Application application;
    /**
     * Supplies the datastore name that find() puts into its lookup link.
     */
    private Datastore datastore;

    /**
     * Leaves document null. Only find() works on an instance built this way, since every other
     * member dereferences document.
     */
    public EmployeeContractDocument(Datastore datastore) {
        this.datastore = datastore;
        application = datastore.getApplication();
    }

    /**
     * Takes application and datastore from the document itself, so a wrapped instance can also
     * answer find().
     */
    public EmployeeContractDocument(Document document) {
        this.document = document;
        application = document.getApplication();
        datastore = document.getDatastore();
    }

    @Override
    public String getId() {
        // The id lives in the field named like the document type; find() looks contracts up by
        // that same field.
        return document.stringValue("EmployeeContract");
    }

    @Override
    public String getCaption(boolean includeType) {
        return document.getDisplayName(includeType);
    }

    @Override
    public Entity find(String id) {

        // The link is built from the datastore name, the EmployeeContract name and the id wrapped
        // as a Value. Access control is switched off so that rights are not checked when it is
        // resolved.
        final DocumentLink link = new DocumentLink(".", datastore.getName(), "EmployeeContract",
                Value.create(id));
        link.setAccessControl(false);
        // Unlike DocumentEntityFactory.load, a missing document also yields null rather than
        // BrokenLinkException, so a caller cannot tell a refused lookup from an absent contract.
        try {
            final Document document = application.getDocument(link);
            return new EmployeeContractDocument(document);
        } catch (final AccessException ex) {
            return null;
        } catch (final DataNotFoundException ex) {
            return null;
        }
    }

    @Override
    public Date getBegin() {
        // Null when the field holds no date.
        final DateTime date = document.dateValue("ContractBegin");
        return date == null ? null : date.getTime();
    }

    @Override
    public void setBegin(Date begin) {
        // Stores the date wrapped as a DateTime; getBegin() turns it back with getTime().
        document.setValue("ContractBegin", new DateTime(begin));
    }

    @Override
    public Date getEnd() {
        // Same null handling as getBegin().
        final DateTime date = document.dateValue("ContractEnd");
        return date == null ? null : date.getTime();
    }

    @Override
    public void setEnd(Date end) {
        document.setValue("ContractEnd", new DateTime(end));

    }

    @Override
    public boolean getHasCostCenter() {
        // Only checks that the link field has a value and does not resolve it, so a link whose
        // target is gone still counts as present.
        return document.hasValue("CostCenterDocument");
    }

    /**
     * Updates the cached model value before the document field, so both agree. A non-null entity
     * must be a CostCenterDocument, otherwise the cast fails.
     */
    @Override
    public void setCostCenter(CostCenter entity) {
        super.setCostCenter(entity);
        if (entity == null) {
            // empty link value clears the reference
            document.setValue("CostCenterDocument", new Value((byte) 8));
        } else {
            document.setValue("CostCenterDocument", ((CostCenterDocument) entity).getDocument()
                    .createDocumentLink());
        }
    }

    @Override
    protected void loadCostCenter() {
        Application application = document.getApplication();
        // setCostCenter then rewrites the document field, so a null result, including one from a
        // refused lookup, stores the empty link value. On a BrokenLinkException the exception is
        // only logged and setCostCenter is not called.
        try {
            setCostCenter((CostCenter) DocumentEntityFactory.load(document, "CostCenterDocument"));
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public boolean getHasSapEffortType() {
        return document.hasValue("SAPEffortType");
    }

    @Override
    public String getSapEffortType() {
        return document.stringValue("SAPEffortType");
    }

    @Override
    public void setSapEffortType(String sapEffortType) {
        document.setValue("SAPEffortType", sapEffortType);
    }

    /**
     * @return the wrapped document
     */
    public Document getDocument() {
        return document;
    }

    @Override
    public void save() throws ApplicationException, DatastoreException {
        document.save(true, false);
    }

    /**
     * Denied access is logged, not thrown, so callers get no error when nothing was deleted.
     */
    @Override
    public void remove() throws ApplicationException, DatastoreException {
        try {
            // Only AccessException is caught; anything else that delete throws reaches the caller.
            document.delete(true, true, ArchiveManagerContainer.DEFAULT);
        } catch (AccessException ex) {
            document.getApplication().log(ex);
        }
    }

    @Override
    public double getMaxCapability() {
        return document.doubleValue("MaxCapability");
    }

    @Override
    public void setMaxCapability(double maxCapability) {
        document.setValue("MaxCapability", maxCapability);
    }

    @Override
    public double getWorkTime() {
        return document.doubleValue("WorkTime");
    }

    @Override
    public void setWorkTime(double workTime) {
        document.setValue("WorkTime", workTime);
    }

    /**
     * True as soon as any one weekday holds a value. False only when all seven are empty.
     */
    @Override
    public boolean getHasWeekdayCapacities() {
        // The checks stop at the first set day. For example, if only Friday holds 4.0, Monday to
        // Thursday are checked and found empty, Friday makes the result true, and Saturday and
        // Sunday are never read.
        return !document.getValue("PlannedTimeMonday").isNull()
                || !document.getValue("PlannedTimeTuesday").isNull()
                || !document.getValue("PlannedTimeWednesday").isNull()
                || !document.getValue("PlannedTimeThursday").isNull()
                || !document.getValue("PlannedTimeFriday").isNull()
                || !document.getValue("PlannedTimeSaturday").isNull()
                || !document.getValue("PlannedTimeSunday").isNull();
    }

    @Override
    public double getPlannedTimeMonday() {
        // This getter does not check for an empty field; use getHasWeekdayCapacities() to learn
        // whether any weekday is set at all.
        return document.doubleValue("PlannedTimeMonday");
    }

    @Override
    public void setPlannedTimeMonday(double plannedTimeMonday) {
        document.setValue("PlannedTimeMonday", plannedTimeMonday);
    }

    @Override
    public double getPlannedTimeTuesday() {
        return document.doubleValue("PlannedTimeTuesday");
    }

    @Override
    public void setPlannedTimeTuesday(double plannedTimeTuesday) {
        document.setValue("PlannedTimeTuesday", plannedTimeTuesday);
    }

    @Override
    public double getPlannedTimeWednesday() {
        return document.doubleValue("PlannedTimeWednesday");
    }

    @Override
    public void setPlannedTimeWednesday(double plannedTimeWednesday) {
        document.setValue("PlannedTimeWednesday", plannedTimeWednesday);
    }

    @Override
    public double getPlannedTimeThursday() {
        return document.doubleValue("PlannedTimeThursday");
    }

    @Override
    public void setPlannedTimeThursday(double plannedTimeThursday) {
        document.setValue("PlannedTimeThursday", plannedTimeThursday);
    }

    @Override
    public double getPlannedTimeFriday() {
        return document.doubleValue("PlannedTimeFriday");
    }

    @Override
    public void setPlannedTimeFriday(double plannedTimeFriday) {
        document.setValue("PlannedTimeFriday", plannedTimeFriday);
    }

    @Override
    public double getPlannedTimeSaturday() {
        return document.doubleValue("PlannedTimeSaturday");
    }

    @Override
    public void setPlannedTimeSaturday(double plannedTimeSaturday) {
        document.setValue("PlannedTimeSaturday", plannedTimeSaturday);
    }

    @Override
    public double getPlannedTimeSunday() {
        return document.doubleValue("PlannedTimeSunday");
    }

    @Override
    public void setPlannedTimeSunday(double plannedTimeSunday) {
        document.setValue("PlannedTimeSunday", plannedTimeSunday);
    }

    /**
     * Drops the cached cost center so the next access reads the link from the reloaded document.
     */
    @Override
    public void reload() throws DatastoreException {
        document.reload();
        // Calls the superclass setter, not this class's override, so the link field just read by
        // reload() is not overwritten with the empty link value.
        super.setCostCenter(null);
    }

    @Override
    public double getYearlyVacation() {
        return document.doubleValue("YearlyVacation");
    }

    @Override
    public void setYearlyVacation(double yearlyVacation) {
        document.setValue("YearlyVacation", yearlyVacation);
    }

    @Override
    public double getTotalVacation() {
        return document.doubleValue("TotalVacation");
    }

    @Override
    public boolean getHasYearlySalary() {
        // Checks only that the field exists, while getHasTotalVacation() also requires a non-null
        // value.
        return document.hasValue("YearlySalary");
    }

    @Override
    public void setTotalVacation(double totalVacation) {
        document.setValue("TotalVacation", totalVacation);
    }

    /**
     * Returns 0 when no salary is stored; use getHasYearlySalary() to tell that apart from a
     * stored 0.
     */
    @Override
    public double getYearlySalary() {
        // For example, with no YearlySalary field the result stays 0, and with 52000 stored it
        // returns 52000.
        double yearlySalary = 0;
        if (getHasYearlySalary()) {
            yearlySalary = document.doubleValue("YearlySalary");
        }
        return yearlySalary;
    }

    /**
     * A non-null entity must be an EmployeeDocument, otherwise the cast fails.
     */
    @Override
    public void setEmployee(Employee entity) {
        // As in setCostCenter, the cached model value is set first and the link field is written
        // afterwards.
        super.setEmployee(entity);
        if (entity == null) {
            // empty link value clears the reference
            document.setValue("Employee", new Value((byte) 8));
        } else {
            document.setValue("Employee", ((EmployeeDocument) entity).getDocument()
                    .createDocumentLink());
        }
    }

    @Override
    protected void loadEmployee() {

        try {
            // A broken employee link is only logged and setEmployee is skipped. A null result from
            // a missing or refused link still goes through setEmployee and writes the empty link
            // value.
            setEmployee((Employee) DocumentEntityFactory.load(document, "Employee"));
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public double getSalary() {
        // Read without the presence check that getYearlySalary() applies.
        return document.doubleValue( "Salary" );
    }

    @Override
    public void setSalary(double salary) {
        document.setValue("Salary", salary);
    }

    @Override
    public String getSection() {
        return document.stringValue("Section");
    }

    @Override
    public void setSection(String section) {
        document.setValue("Section", section);
    }

    /**
     * True when the vacation is given for the whole contract rather than per year.
     */
    public boolean getHasTotalVacation() {
        // Both conditions must hold: the field exists and its value is not null.
        // getTotalVacation() reads the field without this check.
        return document.hasValue( "TotalVacation" ) && !document.getValue( "TotalVacation" ).isNull();
    }

    @Override
    public LocalizedString getStateValue() {
        return document.getStateValue();
    }

    @Override
    public Color getStateColor() {
        return document.getStateColor();
    }
    
    @Override
    public boolean recalculateFigures(FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated) {
        // All three arguments go unchanged to the document, and its result is returned as is.
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }
    
}
