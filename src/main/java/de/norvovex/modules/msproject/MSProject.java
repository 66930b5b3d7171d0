/*
 * Loads the ProjectCreation configuration document keyed "Default" once, then builds the Config,
 * Constants and Format objects that the import reads through the getters.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

public class MSProject
{
    
    private Application application;
    
    private Config config;
    
    private Constants constants;
    
    private Format format;
    
    public MSProject( Application application )
    {
        
        this.application = application;
        
        Document configDocument = null;
        try
        {
            configDocument = application.getDocument( new DocumentLink( ".",
                "Config", "ProjectCreation", new Value( "Default" ) ) );
        }
        catch( Exception ex )
        {
            // A failed load is only logged, so Config is then built with a null document.
            application.log( ex,
                "Cannot load configuration document for the MSProject interface" );
        }
        
        config = new Config( configDocument );
        constants = new Constants( application, config );
        // Format gets this instance and is built last, after config and constants are set.
        format = new Format( this );
        
    }
    
    public Format getFormat()
    {
        return format;
    }
    
    public Config getConfig()
    {
        return config;
    }
    
    public Constants getConstants()
    {
        return constants;
    }
    
    public Application getApplication()
    {
        return application;
    }
}
