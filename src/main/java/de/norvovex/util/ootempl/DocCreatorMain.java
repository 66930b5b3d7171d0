package de.norvovex.util.ootempl;

import com.sun.star.comp.helper.BootstrapException;

import de.norvovex.util.ootempl.impll.DocCreatorImpl;

import java.io.File;
import java.io.IOException;

public class DocCreatorMain {

	public static void main(String[] args) throws IOException, Exception, BootstrapException {

		// The file to create is the first argument, e.g. 111.odt.
		DocCreatorImpl d = new DocCreatorImpl(new File(args[0]));
		
		d.addText("Hallo");
		d.createTable(2, "AlterMitarbeiter");
		d.setTableValue(0, 0, "Name");
		d.setTableValue(0, 1, "Alter");
		d.newRow();
		// Data row cells hold placeholders of the form $name:format, where the part after the
		// colon selects a format.
		d.setTableValue(1, 0, "$Name:format");
		d.setTableValue(1, 1, "$Alter:format");
		d.save();
		// The UNO bridge keeps the JVM alive, so the run ends here.
		System.exit(0);
	}

}
