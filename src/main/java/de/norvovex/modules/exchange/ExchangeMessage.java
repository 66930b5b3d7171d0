package de.norvovex.modules.exchange;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.message.MappedStringsMessage;
import com.infodesire.v20.message.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * A request of the Exchange daemon's insert, update or delete queue: the Exchange entry id and the
 * link of the Projectile contact. The key is the link, so requests for one contact count as
 * duplicates.
 */
public class ExchangeMessage extends MappedStringsMessage {

	public static final String TYPE = "ExchangeMessage";

	public ExchangeMessage( String entryId, DocumentLink documentLink ) {
		super( documentLink.toStorageString(), strings( entryId, documentLink ), TYPE, 0 );
	}

	/** The same request read back from a queue. */
	public ExchangeMessage( Message message ) {
		super( message );
	}

	private static Map strings( String entryId, DocumentLink documentLink ) {
		Map strings = new HashMap();
		strings.put( "EntryId", entryId );
		strings.put( "DocumentLink", documentLink.toStorageString() );
		return strings;
	}

	public String getEntryId() {
		return (String) getStrings().get( "EntryId" );
	}

	public DocumentLink getDocumentLink() {
		return new DocumentLink( (String) getStrings().get( "DocumentLink" ) );
	}

}
