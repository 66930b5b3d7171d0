/*
 * Maps resource names between MS Project and Projectile and reads the per-import/export settings
 * held in one config document. Two translation tables, one for employees and one for occupations,
 * hold entries of the form "external=internal", and "*=" marks a fallback entry. The constructor
 * makes sure each table has such a fallback before any lookup runs. ressource2internal and
 * internal2ressource walk the same tables in opposite directions, and the remaining getters read
 * single settings, supplying defaults where a value is blank or missing.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

/**
  * Configuration for one import/export.
  */
public class Config {

    private Document        configDocument;
    private Application     application;
    private Projectile      projectile;

    /**
     * Adds a "*=" entry to a table only if no entry there starts with "*=". The employee fallback
     * is the current user's Employee value and the occupation fallback is the default occupation's
     * Occupation value, so both Projectile data items must be present.
     */
    public Config(Document document) {

        configDocument = document;
        application = document.getApplication();
        projectile = ((Projectile) application.getData("Projectile"));

        Collection t = document.collectionValue("EmployeeTranslationTable");
        String s = null;
        String t2;
        for (int i = 0; i < t.size(); i++) {

            t2 = t.get(i).stringValue();
            if (t2.startsWith("*=")) { s = t2.substring(2); break; }
        }
        if (s == null) {
            t.add(Value.create("*=" + projectile.getUser().stringValue("Employee")));
        }

        t = document.collectionValue("OccupationTranslationTable");
        s = null;
        for (int i = 0; i < t.size(); i++) {

            t2 = t.get(i).stringValue();
            if (t2.startsWith("*=")) { s = t2.substring(2); break; }
        }
        if (s == null) {
            t.add(Value.create("*=" + projectile.getDefaultOccupation().getDocument().stringValue("Occupation")));
        }
    }
    
  /**
    * Convert a ressource name/key from MSProject into a Projectile.
    * "Employee"-Name resp. Occupation-Key.
    */
    public String ressource2internal(String rin, boolean employee) {

        // Lookup order is an explicit mapping, then a name that already exists in Projectile, then
        // the wildcard, then the input unchanged. Example: with ["Bob=BSM", "*=Admin"], "Bob"
        // gives "BSM", an existing employee "Ann" gives "Ann", and an unknown "Zed" gives "Admin".
        Collection tt = (employee ? (Collection) configDocument.collectionValue("EmployeeTranslationTable") : (Collection) configDocument.collectionValue("OccupationTranslationTable"));

        String t = null;
        for (int i = 0; i < tt.size(); i++) {

            String p = tt.get(i).stringValue();
            // An exact match returns at once. Its result is everything after the first '='.
            if (p.startsWith(rin + '=')) return p.substring(p.indexOf('=') + 1);
            
            // The scan does not stop at a wildcard, so if the table holds several "*=" entries the
            // last one wins.
            if (p.startsWith("*=")) t = p.substring(2);
        }

        if (exists(rin, employee)) return rin;
        if (t != null) return t;
        return rin;
    }

  /**
    * Inverse operation to ressource2internal(String, boolean)
    */
    public String internal2ressource(String rin, boolean employee) {

        Collection tt = (employee ? (Collection) configDocument.collectionValue("EmployeeTranslationTable") : (Collection) configDocument.collectionValue("OccupationTranslationTable"));

        String t = null;

        for (int i = 0; i < tt.size(); i++) {

            String p = tt.get(i).stringValue();
        }

        for (int i = 0; i < tt.size(); i++) {

            String p = tt.get(i).stringValue();
            // Matches on the right-hand side and returns the left side up to the first '='.
            // Example: "Bob=BSM" with "BSM" gives "Bob".
            if (p.endsWith("=" + rin)) return p.substring(0, p.indexOf('='));

            // An entry ending in "=*" supplies the fallback, and the last such entry wins. Without
            // one, the input is returned unchanged.
            if (p.endsWith("=*")) t = p.substring(0, p.length() - 2);
        }

        if (t != null) return t;
        return rin;
    }
    
  /**
    * Return the config "language".
    */
    public String getLanguage() {

        return configDocument.stringValue("MSProject_Language");
    }

  /**
    * Return the string with which multiple values are separated.
    */
    public String getMultiValueSeparator() {

        String s = configDocument.stringValue("MSProject_MultiValueSeparator");
        // A null, empty or whitespace-only setting falls back to ";".
        if (s != null && s.trim().length() > 0) return s;
        else return ";";
    }

  /**
    * Return the config document on which this class works.
    */
    public Document getDocument() {

        return configDocument;
    }

  /**
    * Check if the given name exists in projectile as "Employee" or Occupation.
    */
    private boolean exists(String rin, boolean employee) {

        // Looks up the key in the Default Employee or Occupation store with access control
        // switched off. A successful load means the name exists. A denied or not-found lookup
        // yields false quietly, while other datastore errors are logged before returning false.
        DocumentLink dl = (employee ? new DocumentLink(".", "Default", "Employee", Value.create(rin)) : new DocumentLink(".", "Default", "Occupation", Value.create(rin)));
        dl.setAccessControl(false);
        try {application.getDocument(dl); return true;} catch (AccessException ex) {}
        catch (DataNotFoundException ex) {}
        catch (DatastoreException ex) {application.log(ex);}
        return false;
    }
    
  /**
    * Return the "UseProcesses" flag; it is created as false if missing.
    */
    public boolean useProcesses() {
    
        // A missing flag is created as false and saved at once. If that fails, the error is
        // swallowed and the flag is still read.
        if (!configDocument.hasValue("UseProcesses")) {
        
            try {
            
                configDocument.addValue("UseProcesses", new Value(false), false);
                configDocument.save(true);
            } catch (Exception ex) {}
        }
        return configDocument.booleanValue("UseProcesses");
    }
}
