/*
 * Exposes a holiday record stored in an infodesire document as a HolidayModel entity, with most
 * properties read from or written to named document fields on each call. The begin and end dates
 * are also held in the superclass. Their getters fill them from the document on first use, their
 * setters write both places, and reload clears them so the next get reads the refreshed document.
 * As with the employee wrapper, an instance built from a Datastore has no document and is only
 * usable for find.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.HolidayModel;

import java.util.Date;

public class HolidayDocument
        extends HolidayModel
        implements DocumentBasedEntity {

    private Document    document;
    private Application application;
    private Datastore   datastore;

    public HolidayDocument(Datastore datastore) {

        this.datastore = datastore;
        application = datastore.getApplication();
    }

    public HolidayDocument(Document document) {

        this.document = document;
        application = document.getApplication();
        datastore = document.getDatastore();
    }

    @Override
    public Date getDateBegin() {

        // The begin date is cached only once it is non-null, so a record without a begin date is
        // read from the document again on every call.
        if (super.getDateBegin()==null) {

            super.setDateBegin(document.getValue("DateBegin").javaDateValue());
        }

        return super.getDateBegin();
    }

    @Override
    public void setDateBegin(Date dateBegin) {

        // The document and the cached copy are updated together, so the getter, which prefers the
        // cache, agrees with what save will write.
        document.setValue("DateBegin", new DateTime(dateBegin));
        super.setDateBegin(dateBegin);
    }

    @Override
    public String getFiliale() {

        return document.stringValue("Filiale");
    }

    public void setFiliale(String filiale) {

        document.setValue("Filiale", filiale);
    }

    @Override
    public String getDescription() {

        return document.stringValue("Description");
    }

    @Override
    public void setDescription(String description) {

        document.setValue("Description", description);
    }

    /**
     * Records whether the end date has been read. A separate flag is needed because null is a
     * valid end date, and a null test like the one for the begin date would keep re-reading it.
     */
    private boolean dateEndLoaded = false;

    @Override
    public Date getDateEnd() {

        if (!dateEndLoaded) {

            super.setDateEnd(document.getValue("DateEnd").javaDateValue());
            dateEndLoaded = true;
        }

        return super.getDateEnd();
    }

    @Override
    public void setDateEnd(Date dateEnd) {

        document.setValue("DateEnd", new DateTime(dateEnd));
        super.setDateEnd(dateEnd);
    }

    @Override
    public boolean getHalfDay() {

        return document.booleanValue("HalfDay");
    }

    @Override
    public void setHalfDay(boolean halfDay) {

        document.setValue("HalfDay", halfDay);
    }

    @Override
    public String getNote() {

        return document.stringValue("Note");
    }

    @Override
    public void setNote(String note) {

        document.setValue("Note", note);
    }

    @Override
    public String getId() {

        // The identifier is the value of the document field named Holiday.
        return document.stringValue("Holiday");
    }

    @Override
    public String getCaption(boolean includeType) {

        return document.getDisplayName(includeType);
    }

    @Override
    public Entity find(String id) {

        DocumentLink link = new DocumentLink(".", datastore.getName(), "Holiday", Value.create(id));
        link.setAccessControl(false);

        // An access failure and a missing record both give null.
        try {

            Document document = application.getDocument(link);
            return new HolidayDocument(document);
        }
        catch (AccessException ex) {

            // ERROR_LOG choose appropriate log mechanism
            return null;
        }
        catch (DataNotFoundException ex) {

            return null;
        }
    }

    @Override
    public Document getDocument() {

        return document;
    }

    @Override
    public void save()
            throws ApplicationException, DatastoreException {

        document.save(true, false);
    }

    @Override
    public void remove()
            throws ApplicationException, DatastoreException {

        // ERROR_LOG: cope with acces rights
        try {
            document.delete(true, true);

        }
        catch (AccessException ex) {

            // An access failure is logged here and not rethrown, unlike in the employee wrapper,
            // so the caller gets no exception.
            document.getApplication().log(ex);
        }
    }

    @Override
    public void reload()
            throws DatastoreException {

        // The document is refreshed and the cached begin and end dates are cleared so they are
        // read again.
        document.reload();
        super.setDateBegin(null);
        super.setDateEnd(null);
        // Resetting the flag is needed too, since otherwise getDateEnd would keep returning the
        // null just set instead of reading the document.
        dateEndLoaded = false;
    }
}
