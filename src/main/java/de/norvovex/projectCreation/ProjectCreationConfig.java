package de.norvovex.projectCreation;

import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

/**
 * The settings of the project creation wizard, read from the "ProjectCreation" customization
 * (config/ProjectCreation_Default.xml): ImportOptions, TemplateDirectory and the occupation and
 * employee translation tables ("key=value" entries).
 */
public class ProjectCreationConfig implements ApplicationComponent {

    private Projectile projectile;

    public ProjectCreationConfig( Projectile projectile ) {
        this.projectile = projectile;
    }

    /**
     * The customization; without it the wizard cannot work.
     */
    protected Document getDocument() {
        Document document = projectile.getCustomization( "ProjectCreation" );
        if ( document == null )
            throw new NullPointerException( "ProjectCreation definition required in config" );
        return document;
    }

    public ValueList getImportOptions() {
        return getDocument().collectionValue( "ImportOptions" );
    }

    public String getTemplateDirectory() {
        return getDocument().stringValue( "TemplateDirectory" );
    }

    public ValueList getOccupationTranslationTable() {
        return getDocument().collectionValue( "OccupationTranslationTable" );
    }

    /**
     * Null when the customization has no table.
     */
    public ValueList getEmployeeTranslationTable() {
        Document document = getDocument();
        return document.hasValue( "EmployeeTranslationTable" )
            ? document.collectionValue( "EmployeeTranslationTable" ) : null;
    }

}
