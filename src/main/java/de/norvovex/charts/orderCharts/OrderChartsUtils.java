/*
 * Sums tracked hours of a job for order charts, optionally limited to requested units through the
 * contracts of the job's employee. Both getActualTimeForUnit overloads fetch or reuse those
 * contracts via a caller-owned cache and test each time-tracking document with ttRelevant. They
 * return a two-element array: index 0 holds the summed Time, index 1 the hours of periods flagged
 * as resource time. The first overload queries the tracking documents itself, while the second
 * judges one document the caller already holds. ttRelevant picks the contract valid on the
 * tracking date through getMatchingContract and compares its unit value with the requested units.
 */
package de.norvovex.charts.orderCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.TimeTracking;

import java.util.Map;

public class OrderChartsUtils {

    /**
     * Counts TimeTracking documents of the job with Time above zero and, where given, a Date
     * between begin and end inclusive; a null bound leaves that side open. Resource hours are
     * gathered only when the job has a ResourceItem.
     */
    public static double[] getActualTimeForUnit(Document job, ValueList units, DateTime begin, DateTime end, Map<String, CollectionDocument> contractsCache) {

        double time = 0;
        double resourceTime = 0;
        boolean hasResource = false;
        if (!job.getValue("ResourceItem").isNull()) {
            hasResource = true;
        }
        String jobId = job.stringValue("Job");
        Application application = job.getApplication();
        CollectionDocument employeeContractsCD = new CollectionDocumentImpl(application);
        // Contracts are cached per job id, so a chart calling this repeatedly for one job loads
        // the employee's contracts once; the caller owns the map.
        if (contractsCache.containsKey(jobId)) {
            employeeContractsCD = contractsCache.get(jobId);
        } else {
            employeeContractsCD = getEmployeeContracts(job, application);
            contractsCache.put(jobId, employeeContractsCD);
        }
        Query query = new Query();
        query.setDocumentType("TimeTracking");
        // With access control off, every tracking entry of the job is counted whatever the current
        // user's rights.
        query.setAccessControl(false);
        query.add(Query.exp("Job", "=", job.getValue("Job")));
        query.add(Query.exp("Time", ">", new Value(0.0)));
        if (begin != null) {
            query.add(Query.exp("Date", ">=", new Value(begin)));
        }
        if (end != null) {
            query.add(Query.exp("Date", "<=", new Value(end)));
        }
        CollectionDocument tts = application.performQuery(query);
        for (int i = 0; i < tts.getDocumentCount(); i++) {
            Document ttDoc = tts.getDocument(i);
            boolean useTime = ttRelevant(ttDoc, units, employeeContractsCD);
            if (useTime) {
                time += ttDoc.doubleValue("Time");
                if (hasResource) {
                    TimeTracking ttUtil = new TimeTracking(ttDoc);
                    // Only periods whose internal note is exactly "1" are resource time: periods
                    // of 2h with note "1", 3h without a note and 1.5h with note "1" add 3.5 to
                    // resourceTime, while time still receives the document's full Time value.
                    for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
                        if (ttUtil.getInternalNote(period) != null && ttUtil.getInternalNote(period).equals("1")) {
                            resourceTime += ttUtil.getPeriod(period).getHours();
                        }
                    }
                }
            }
        }
        return new double[]{time, resourceTime};
    }

    /**
     * The cache key is read from the tracking document's Job value, but contracts are loaded from
     * the job argument, so the cache stays consistent only when both name the same job.
     */
    public static double[] getActualTimeForUnit(Document timeTracking, Document job, ValueList units, Map<String, CollectionDocument> contractsCache) {

        double time = 0;
        double resourceTime = 0;
        boolean hasResource = false;
        if (!job.getValue("ResourceItem").isNull()) {
            hasResource = true;
        }
        String jobId = timeTracking.stringValue("Job");
        Application application = timeTracking.getApplication();
        CollectionDocument employeeContractsCD = new CollectionDocumentImpl(application);
        if (contractsCache.containsKey(jobId)) {
            employeeContractsCD = contractsCache.get(jobId);
        } else {
            employeeContractsCD = getEmployeeContracts(job, application);
            contractsCache.put(jobId, employeeContractsCD);
        }
        boolean useTime = ttRelevant(timeTracking, units, employeeContractsCD);
        if (useTime) {
            time += timeTracking.doubleValue("Time");
            if (hasResource) {
                TimeTracking ttUtil = new TimeTracking(timeTracking);
                for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
                    if (ttUtil.getInternalNote(period) != null && ttUtil.getInternalNote(period).equals("1")) {
                        resourceTime += ttUtil.getPeriod(period).getHours();
                    }
                }
            }
        }
        return new double[]{time, resourceTime};
    }

    /**
     * Follows the job's Employee link and resolves each entry of the employee's Contracts list
     * with access control off. Datastore errors are logged and access errors ignored; either one
     * leaves that employee or contract out, so the result can be empty.
     */
    private static CollectionDocument getEmployeeContracts(Document job, Application application) {
        CollectionDocument employeeContractsCD = new CollectionDocumentImpl(application);
        Document employeeDoc = null;
        ValueList employeeContractsVL = new ValueListImpl(application);
        try {
            employeeDoc = job.followLink("Employee", false);
        } catch (DatastoreException ex) {
            application.log(ex);
        } catch (AccessException ex) {
        }
        if (employeeDoc != null) {
            employeeContractsVL = employeeDoc.collectionValue("Contracts");
            for (int contractIndex = 0; contractIndex < employeeContractsVL.size(); contractIndex++) {
                Document employeeContractDoc = null;
                try {
                    DocumentLink link = employeeContractsVL.get(contractIndex).documentLinkValue();
                    link.setAccessControl(false);
                    employeeContractDoc = application.getDocument(link);
                    if (employeeContractDoc != null) {
                        employeeContractsCD.addDocument(employeeContractDoc);
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                }
            }
        }
        return employeeContractsCD;
    }

    /**
     * With no units requested or no contracts known, every entry counts; otherwise the contract
     * valid on the entry's date decides. No matching contract excludes the entry, a contract
     * without a unit value includes it, and one with a unit value includes it only if units
     * contains it. Example: units [A] and a contract with unit B on that date give false.
     */
    private static boolean ttRelevant(Document ttDoc, ValueList units, CollectionDocument employeeContractsCD) {
        boolean useTime = false;
        if (units == null || units.size() < 1) {
            useTime = true;
        } else {
            if (employeeContractsCD.getDocumentCount() < 1) {
                useTime = true;
            } else {
                Document matchingContract = getMatchingContract(ttDoc.dateValue("Date"), employeeContractsCD);
                if (matchingContract != null) {
                    Value contractUnit = null;
                    if (matchingContract.hasValue("LauerSpecialUnit") && !matchingContract.getValue("LauerSpecialUnit").isNull()) {
                        contractUnit = matchingContract.getValue("LauerSpecialUnit");
                        if (units.contains(contractUnit)) {
                            useTime = true;
                        }
                    } else {
                        useTime = true;
                    }
                }
            }
        }
        return useTime;
    }

    /**
     * Matches when ContractBegin is on or before the date and ContractEnd is null or on or after
     * it, both ends inclusive. If several contracts match, the last one in collection order wins;
     * if none does, the result is null.
     */
    private static Document getMatchingContract(DateTime date, CollectionDocument contracts) {
        Document matchingContract = null;
        for (int i = 0; i < contracts.getDocumentCount(); i++) {
            Document contractDoc = contracts.getDocument(i);
            DateTime contractBegin = contractDoc.dateValue("ContractBegin");
            if (contractBegin.compare(date) <= 0) {
                if (contractDoc.getValue("ContractEnd").isNull()) {
                    matchingContract = contractDoc;
                } else {
                    DateTime contractEnd = contractDoc.dateValue("ContractEnd");
                    if (date.compare(contractEnd) <= 0) {
                        matchingContract = contractDoc;
                    }
                }
            }
	}
	return matchingContract;
    }
}
