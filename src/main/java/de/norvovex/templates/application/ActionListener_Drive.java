/*
 * Handles the lifecycle events of a drive document, chosen by the event's action command. On
 * creation it fills the employee, the vehicle, dates, a default mode and costs from the current
 * user and the configuration. When a travel is linked, it copies that travel's data and saves the
 * travel again after each update. Before insertion the drive takes over the linked project's
 * access groups, and deletion is refused once the drive is cashed up. Validity checking orders the
 * dates, derives the distance from the mileage readings and the amount from the drive cost, and
 * blocks amount changes on billed drives.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Drive;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Drive
		implements
		ExtendedActionListener
{


	public void actionPerformed(ActionEvent e) throws Exception
	{

		Document drive = (Document)e.getSource();

		if(e.getActionCommand().equals("AfterCreate")) {

			Application application = drive.getApplication();
			Projectile projectile = (Projectile)application.getData("Projectile");

			// User and vehicle defaults are only filled when no CarCharacteristic is set yet.
			if(drive.getValue("CarCharacteristic").isNull()) {
				// Set default values from the current user
				Document user = projectile.getUser();
				if(user != null) {
					Value employee = user.get("Employee");
					drive.setValue("Employee", new DocumentLink(user));

					// find user's car
					Query query = new Query();
					query.setAccessControl(false);
					query.setDocumentType("Vehicle");
					query.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(new DocumentLink(user))));

					// The query drops access control and matches Vehicle documents whose Employee
					// links to the current user.
					CollectionDocument vehicles = application.performQuery(query);

					// When the user has several vehicles, the first document in the query result
					// is linked as CarCharacteristic.
					if(vehicles.getDocumentCount() > 0) {
						Document vehicleDoc = vehicles.getDocument(0);
						Value carCharacteristic = vehicleDoc.get("CarCharacteristic");
						drive.setValue("CarCharacteristic", new DocumentLink(vehicleDoc));
					}
				}
			}

			DateTime today = application.now();
			drive.setValue("DriveBegin", new Value(today,(byte) 5));
			drive.setValue("DriveEnd", new Value(today,(byte) 5));
			drive.setValue("Alternative",new Value("Miles"));

			if(drive.hasValue("CashUp")) {
				// Reset value for cash up
				drive.setValue("CashUp",new Value(false));
			}

			// Receipt date and status are only preset when a Datev customization exists and the
			// drive has those fields.
			Document datevConfig = projectile.getCustomization("Datev");
			if(datevConfig != null) {
				if(drive.hasValue("ReceiptDate")) {
					drive.setValue("ReceiptDate", new Value(today,(byte) 4));
				}
				if(drive.hasValue("Status")) {
					drive.setValue("Status", new Value("Not Included"));
				}
			}
			
			if(drive.hasValue("Cost")) {
				Document config = projectile.getConfig();
				// The configured standard drive cost is copied only when the configuration has it
				// and it is not null. Otherwise Cost keeps its value.
				if(config != null && config.hasValue("StandardDriveCost") && !config.get("StandardDriveCost").isNull()) {
					drive.setValue("Cost",config.get("StandardDriveCost"));
				}
			}
			
			
		} else if(e.getActionCommand().equals("OnChange_Travel")) {

			Application application = drive.getApplication();
			if(drive.get("Travel") != null && !drive.get("Travel").isNull() && drive.get("Travel").documentLinkValue()!=null ) {

				try {
					// If the travel is missing or not accessible, the exception is swallowed and
					// no fields are copied.
					Document travel = application.getDocument(drive.get("Travel").documentLinkValue());
					drive.setValue("Project",new Value(travel.get("Project")));
					drive.setValue("DriveBegin",new Value(travel.get("TimeBegin")));
					drive.setValue("DriveEnd",new Value(travel.get("TimeEnd")));
					drive.setValue("Purpose",new Value(travel.get("Purpose")));
					drive.setValue("Route",new Value(travel.get("Destination")));
				} catch(DataNotFoundException ex) {
					// NOP
				} catch(AccessException ex) {
					// NOP
				}

				// Project is disabled whenever a travel link is present, even if the travel could
				// not be loaded.
				drive.setProperty("Project","Enabled",new Value(false));

			}

		} else if(e.getActionCommand().equals("ValidityChecking")) {
			valid(drive);

		} else if(e.getActionCommand().equals("AcceptChange")) {

			acceptChange(drive);
		} else if(e.getActionCommand().equals("AfterInsert")) {
			// Nothing to do after insert
		} else if(e.getActionCommand().equals("AfterUpdate")) {

			Application application = drive.getApplication();
			
			if(drive.get("Travel").documentLinkValue()!=null ) {

				// Save the linked travel again
				
				try {
					Document travel = application.getDocument(drive.get("Travel").documentLinkValue(),true);
					// Re-saving the linked travel after each drive update lets the travel process
					// the changed drive.
					travel.save(true);
				} catch(DatastoreException ex) {
					application.handleException(ex);
				} catch(AccessException ex) {
					application.handleException(ex);
				}

			}
		

		} else if(e.getActionCommand().equals("BeforeDelete")) {

			Application application = drive.getApplication();
			
			// Do not allow to delete already cashed up drives in order to preserve
			// integrity.
			
			boolean isBilled = false;
			if(drive.get("CashUp") != null && !drive.get("CashUp").isNull()) {
				isBilled = drive.booleanValue("CashUp");
			}
			
			// If the drive is already cashed up it may not be deleted
			if(isBilled) {
				throw new ApplicationException(new LocalizedString("Error","This drive has already been invoiced and may not be deleted: '$0'",drive.getDisplayName()));
			}

		} else if(e.getActionCommand().equals("BeforeInsert")) {

			Application application = drive.getApplication();

			if(drive.get("Project").documentLinkValue()!=null ) {
				try {
					Document project = application.getDocument(drive.get("Project").documentLinkValue());
					Projectile projectile = (Projectile)drive.getApplication().getData("Projectile");
					AccessManager accessManager = application.getAccessManager();
					// The first two access IDs of the project become the drive's relatives and
					// friends, so the array must hold at least two entries.
					AccessFormat accessFormat = accessManager.getRights(drive,true);
					Integer[] access = projectile.getAccessIDs(project);
					accessFormat.relatives = access[0];
					accessFormat.friends = access[1];
					drive.setAccess(accessFormat);
				} catch(DataNotFoundException ex) {
					// NOP
				} catch(DatastoreException ex) {
					application.handleException(ex);
				} catch(AccessException ex) {
					application.handleException(ex);
				}
			}


		}
	}


	/**
	 * Returns false whenever any validity object is left, whether it comes from the validator, the
	 * document or the checks below.
	 */
	protected boolean valid(Document document)
	{

		Application application = document.getApplication();

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);

		acceptChange(document);

		if(validity==null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}

		DateTime begin = null;
		if(!(document.getValue("DriveBegin").isNull())) {
			begin = new DateTime(document.get("DriveBegin").dateTimeValue());
		}
		DateTime end = null;
		if(!(document.getValue("DriveEnd").isNull())) {
			end = new DateTime(document.get("DriveEnd").dateTimeValue());
		}

		// The wrong-order error is only recorded when no earlier validity exists. Otherwise the
		// existing validity is kept without this field.
		if(begin != null && end != null && begin.compare(end)>0) {
			// Dates of begin and end of drive in wrong order
			if(validity==null) {
				validity = new DocumentValidity(application,(byte) 2,null);
				validity.invalidateField("DriveEnd",(byte) 2,"Dates of begin and end of drive in wrong order");
			}
		}
		double levelOld = 0;
		double levelNew = 0;
		double distance = 0;
		levelOld = document.get("LevelOld").doubleValue();
		levelNew = document.get("LevelNew").doubleValue();

		if(levelOld > levelNew) {
			// Mileage at the end of drive cannot be smaller than that at begin of drive
			if(validity==null) {
				String message = application.getCaption("Error", "Mileage at the end of drive cannot be smaller than that at begin of drive");
				validity = new DocumentValidity(application,(byte) 2,null);
				validity.invalidateField("LevelNew",(byte) 2,message);
			}
		} else {
			// A LevelNew of 0 leaves Distance as it is. For example, readings of 12000 and 12150
			// give a distance of 150.
			if(levelNew != 0) {
				distance = levelNew - levelOld;
				document.setValue("Distance", new Value(distance));
			}
		}


		if(begin != null && end != null) {

			// Only the first element of the cost array returned for the chosen Alternative is
			// stored as Amount. This happens only when both dates are set.
			Drive driveUtil = new Drive(document);
			double driveCostInternal = driveUtil.driveCost(document.stringValue("Alternative"))[0];

			document.setValue("Amount", new Value(driveCostInternal));
		}

		// Only stored drives are compared with their reloaded saved state. New drives skip the
		// billing check.
		if(document.getState() != 0) {

			Document original = null;
			original = new DocumentImpl(document);

			try {
				original.cloneFrom(document,true,false);
				original.reload();
			} catch(DatastoreException ex) {
				application.handleException(ex);
			}

			Value originalAmount = original.get("Amount");
			Value amount = document.get("Amount");

			// A false result from compareTo is taken to mean that the amount differs from the
			// saved one.
			if(!amount.compareTo((byte) 0,originalAmount)) {

				// check whether this drive was not yet billed.
				boolean isBilled = false;
				if(document.get("CashUp") != null && !document.get("CashUp").isNull()) {
					isBilled = document.booleanValue("CashUp");
				}

				// If the drive is already cashed up its amount may not be altered
				if(isBilled) {
					String message = application.getCaption("Error", "This drive has already been invoiced and may not be altered");
					if(validity==null) {
						validity = new DocumentValidity(application,(byte) 2,null);
					} else {
						validity.add(document.getValidity());
					}
					validity.invalidateField("Amount",(byte) 2,message);

				}

			}

		}


		if(validity!=null) {
			document.setValidity(validity);
			return false;
		} else
			return true;
	}

	protected boolean acceptChange(Document document)
	{
		// Accept user inputs and/or compute dependant values here
		DocumentValidity validity = null; // DEFAULT

		if(validity!=null) {
			document.setValidity(validity);
			return false;
		} else
			return true;
	}
}
