package de.norvovex.util.ootempl;

import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;

/**
 * Opens one office file in a local office (started by Bootstrap.bootstrap(), as in PDFConvLocal),
 * hidden, for reading or changing it through UNO.
 */
public class OOHelper {

	private File ooFile;

	public OOHelper( File ooFile ) {
		this.ooFile = ooFile;
	}

	/** The desktop of a local office, started if none runs. */
	public XDesktop getDesktop() throws Exception {
		XComponentContext xContext = Bootstrap.bootstrap();
		XMultiComponentFactory xServiceManager = xContext.getServiceManager();
		Object desktop = xServiceManager.createInstanceWithContext( "com.sun.star.frame.Desktop", xContext );
		return UnoRuntime.queryInterface( XDesktop.class, desktop );
	}

	/** Loads the file, hidden; an empty file gives a new, empty Writer document. */
	public XComponent getOOComponent( XDesktop xDesktop ) throws Exception {
		XComponentLoader xCompLoader = UnoRuntime.queryInterface( XComponentLoader.class, xDesktop );
		PropertyValue hidden = new PropertyValue();
		hidden.Name = "Hidden";
		hidden.Value = Boolean.TRUE;
		String url = ooFile.length() == 0 ? "private:factory/swriter" : getURL( ooFile );
		return xCompLoader.loadComponentFromURL( url, "_blank", 0, new PropertyValue[] { hidden } );
	}

	public XTextDocument getTextDocument( XComponent xComponent ) {
		return UnoRuntime.queryInterface( XTextDocument.class, xComponent );
	}

	/** The file's URL as the office takes it (file:///...). */
	public static String getURL( File file ) {
		return file.getAbsoluteFile().toURI().toString().replaceFirst( "^file:/+", "file:///" );
	}

}
