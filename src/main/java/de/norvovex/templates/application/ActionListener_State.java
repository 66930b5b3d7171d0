/*
 * Handles lifecycle events of a state document, choosing a branch by the event's action command;
 * the event source is the document itself. On creation it fills in the current user and the report
 * date. Before insert it copies the access IDs of the linked project into the state's rights.
 * After insert and before delete it adds or removes a link to this state in the project's "States"
 * collection and saves the project. Validation merges the generic validator's result, a
 * passive-project check and a uniqueness query on "Number", and stores any problem on the
 * document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_State implements ExtendedActionListener {

	/**
	 * Each branch needs an exact match on the command, so an unknown command does nothing. The
	 * source must be a Document, or the cast throws ClassCastException.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {

		Document state = (Document)e.getSource();

        Application application = state.getApplication();
        // The AfterCreate and BeforeInsert branches need an object stored under this application
        // key.
        Projectile projectile = (Projectile)application.getData("Projectile");

        if (e.getActionCommand().equals("AfterCreate")) {

			Document user = projectile.getUser();
			// With no current user only the report date is set, and Employee keeps whatever the
			// new document holds.
			if (user!=null) {

				Value employee = user.getValue("Employee");
				state.setValue( "Employee", new DocumentLink(user));
			}

			DateTime today = application.now();
			// The date is set on every creation, whether or not a user is logged in.
			state.setValue("ReportDate", new Value(today, (byte)4));
		}
		else if (e.getActionCommand().equals("ValidityChecking")) {

			valid(state);
		}
		else if (e.getActionCommand().equals("AcceptChange")) {

			acceptChange(state);
		}
		else if (e.getActionCommand().equals("BeforeInsert")) {

			// States without a project link keep the rights they already have.
			if (state.getValue("Project").documentLinkValue()!=null) {

			    // If the linked project no longer exists, DataNotFoundException is swallowed and
			    // the state is inserted with unchanged rights. Other datastore and access failures
			    // go to the application's handler.
			    try {

                    Document project = application.getDocument( state.getValue("Project").documentLinkValue());
                    AccessManager accessManager = application.getAccessManager();
                    // Only relatives and friends are overwritten below, so every other field of
                    // the returned access format stays as it was.
                    AccessFormat accessFormat = accessManager.getRights(state, true);
                    // The array must hold at least two entries: index 0 feeds relatives and index
                    // 1 feeds friends.
                    Integer[] access = projectile.getAccessIDs( project);
                    accessFormat.relatives = access[0];
                    accessFormat.friends = access[1];
                    state.setAccess( accessFormat);
                } catch (DataNotFoundException ex) {
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
			}
		}
		else if (e.getActionCommand().equals("AfterInsert")) {

			if (state.getValue("Project").documentLinkValue()!=null) {

                try {

                    Document project = application.getDocument(state.getValue("Project").documentLinkValue(), true);
                    // This branch and BeforeDelete keep the project's States list matching the
                    // states that point at it. A failure here is handled, but it does not undo the
                    // insert.
                    project.getValue("States").collectionValue().add( new Value( new DocumentLink( state)), (byte)1);
                    project.save(true);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
			}
		}
		else if (e.getActionCommand().equals("BeforeDelete")) {

			if (state.getValue("Project").documentLinkValue()!=null) {

			    try {

                    Document project = application.getDocument( state.getValue("Project").documentLinkValue(), true);
                    // find returns -1 when the project does not list this state. In that case
                    // nothing is removed, but the project is still saved.
                    int index = project.getValue("States").collectionValue().find( new Value( new DocumentLink(state)));
                    if (index!=-1) project.getValue("States").collectionValue().remove(index);
                    project.save(true);
                } catch (DataNotFoundException ex) {
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
			}
		}
	}

	/**
	 * Collects problems in one DocumentValidity. It returns false and stores that validity when
	 * any check found something, and returns true otherwise.
	 */
	protected boolean valid(Document state) {

        Application application = state.getApplication();
		DocumentValidity validity;

		DocumentValidator validator = new DocumentValidator();
		validity = validator.validate( state);
		// acceptChange runs before the document's own validity is read, so anything it records is
		// merged in below.
		acceptChange(state);

		// null from either source means no problem has been found so far.
		if (validity==null) validity = state.getValidity();
		else validity.add( state.getValidity());

		DocumentLink projectLink = state.documentLinkValue("Project");
		Document stateProject = null;
		if (projectLink!=null) {

            try {

                stateProject = application.getDocument(projectLink);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }

			if (stateProject!=null) {

				Value active = stateProject.getValue( "Active");
				Value passive = new Value("Passive");
				// This check only fires when nothing else was recorded. For example, with Active
				// matching "Passive" and a null validity, a new validity is created for the
				// Project field. If the validator already reported an error, the passive project
				// goes unreported.
				if ((active.compareTo( (byte)0, passive)) && (validity==null)) {

					validity = new DocumentValidity( application, (byte)2, null);
					validity.invalidateField( "Project", (byte)2, "Project states entries can only be created for non-passive projects");
				}
			}
		}

		// States without a Number field, or with a null number, skip the uniqueness query
		// entirely.
		if (state.hasValue("Number") && (!(state.getValue("Number").isNull()))) {

			// Prüfen, ob diese Nummer bereits von einem anderen State verwendet wird
			Query query = new Query();
			// Access control is off, so numbers held by states the current user cannot read still
			// count as taken.
			query.setAccessControl(false);
			query.setDocumentType( "State");
			query.addQueryExpression( new QueryExpression( "Number", (byte)0, state.getValue("Number")));
			query.addQueryExpression( new QueryExpression( "ID", (byte)1, state.getValue("ID")));
			CollectionDocument result = application.performQuery( query);
			// A single match is enough to reject the number.
			if (result.getDocumentCount()>0) {

				// Unlike the passive check, this one also runs when other problems exist, and it
				// appends to them.
				if (validity==null) validity = new DocumentValidity( application, (byte)0, null);
				validity.invalidateField( "Number", (byte)2,
					application.getCaption( "Validity", "The number chosen for this state is already being used by another state") );
			}
		}

		if (validity!=null) {

			state.setValidity( validity);
			return false;
		}
		else {

			return true;
		}
	}

	/**
	 * Called from valid and on the AcceptChange event. As written, it leaves the document's
	 * validity untouched and returns true.
	 */
	protected boolean acceptChange(Document state) {

		DocumentValidity validity=null;

		if (validity!=null) {

			state.setValidity( validity);
			return false;
		}
		else {

			return true;
		}
	}
}
