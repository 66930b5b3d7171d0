package de.norvovex.project.printing;

import com.infodesire.v20.application.components.ConfigDatastore;

/**
 * The printing settings registered with the server: the settings stored in the config
 * datastore, found by getComponentOfType(PrintingSettings.class).
 */
public class PrintingOptions extends DefaultPrintingSettings
{

	public PrintingOptions( ConfigDatastore configDatastore )
	{
		super( configDatastore );
	}

}
