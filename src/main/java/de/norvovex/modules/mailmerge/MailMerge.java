/*
 * Callback the mail-merge dialog calls with the selected configuration document, which may be
 * null.
 */
package de.norvovex.modules.mailmerge;

import com.infodesire.v20.document.Document;

public interface MailMerge {
	
	public final static String NORMAL = "normal";
	public final static String SUM = "sum";
	
	public String saveLetterData(Document config);

}
