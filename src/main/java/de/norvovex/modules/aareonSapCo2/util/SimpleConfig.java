/*
 * Plain in-memory holder for the module settings. Each getter returns what the matching setter
 * last stored, with no validation, path resolution or defaults, so every field is null until it is
 * set. DocumentConfig fills only the four default entities here and uses this object as its cache.
 */
package de.norvovex.modules.aareonSapCo2.util;

import com.infodesire.v20.application.components.impl.SimpleModuleConfig;
import com.infodesire.v20.document.Collection;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.ValueAddedTax;

public class SimpleConfig extends SimpleModuleConfig
        implements AareonSapCo2Config {

    /**
     * Prefixes and exclusion collections are kept as the references given. A caller that changes a
     * collection after setting it also changes what the getter returns.
     */
    private String timeTrackingFilePrefix;
    private String costFilePrefix;
    private String projectFilePrefix;
    private String employeeFilePrefix;
    private Collection nonExportableProjectCategories;
    private Collection nonExportableEmployeeStates;

    /**
     * Directory paths are returned as set, without the fullname resolution that DocumentConfig
     * applies to the same settings.
     */
    private String exportDir;
    private String importDir;
    private String workDir;
    private String archiveDir;

    /**
     * These are the only fields DocumentConfig writes. Each holds the entity resolved from a link,
     * or null when that link was empty or failed to load.
     */
    private Cost defaultCost;
    private Currency defaultCurrency;
    private Employee defaultEmployee;
    private ValueAddedTax defaultTax;

    public String getExportDir() {
        return exportDir;
    }

    public void setExportDir( String exportDir ) {
        this.exportDir = exportDir;
    }

    public String getImportDir() {
        return importDir;
    }

    public void setImportDir( String importDir ) {
        this.importDir = importDir;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir( String workDir ) {
        this.workDir = workDir;
    }

    public String getTimeTrackingFilePrefix() {
        return timeTrackingFilePrefix;
    }

    public void setTimeTrackingFilePrefix( String timeTrackingFilePrefix ) {
        this.timeTrackingFilePrefix = timeTrackingFilePrefix;
    }

    public String getCostFilePrefix() {
        return costFilePrefix;
    }

    public void setCostFilePrefix( String costFilePrefix ) {
        this.costFilePrefix = costFilePrefix;
    }

    public String getProjectFilePrefix() {
        return projectFilePrefix;
    }

    public void setProjectFilePrefix( String projectFilePrefix ) {
        this.projectFilePrefix = projectFilePrefix;
    }

    public String getEmployeeFilePrefix() {
        return employeeFilePrefix;
    }

    public void setEmployeeFilePrefix( String employeeFilePrefix ) {
        this.employeeFilePrefix = employeeFilePrefix;
    }

    public Collection getNonExportableProjectCategories() {
        return nonExportableProjectCategories;
    }

    /**
     * Stores the given collection reference itself; null is accepted and later returned as is.
     */
    public void setNonExportableProjectCategories(
            Collection nonExportableProjectCategories ) {
                
        this.nonExportableProjectCategories = nonExportableProjectCategories;
    }

    public Collection getNonExportableEmployeeStates() {
        return nonExportableEmployeeStates;
    }

    public void setNonExportableEmployeeStates(
            Collection nonExportableEmployeeStates ) {
                
        this.nonExportableEmployeeStates = nonExportableEmployeeStates;
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public void setArchiveDir( String archiveDir ) {
        this.archiveDir = archiveDir;
    }
    
    public Cost getDefaultCost() {
        return defaultCost;
    }

    /**
     * The setters overwrite without checks, so passing null clears a default that DocumentConfig
     * would otherwise return.
     */
    public void setDefaultCost( Cost defaultCost ) {
        this.defaultCost = defaultCost;
    }

    public Currency getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency( Currency defaultCurrency ) {
        this.defaultCurrency = defaultCurrency;
    }

    public Employee getDefaultEmployee() {
        return defaultEmployee;
    }

    public void setDefaultEmployee( Employee defaultEmployee ) {
        this.defaultEmployee = defaultEmployee;
    }

    public ValueAddedTax getDefaultTax() {
        return defaultTax;
    }

    public void setDefaultTax( ValueAddedTax defaultTax ) {
        this.defaultTax = defaultTax;
    }
    
}
