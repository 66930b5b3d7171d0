/*
 * Validates and completes a periodic cost document. valid() runs a fixed sequence on it: it
 * gathers validator findings, checks the supplier and counter-account rule, and sums the linked
 * cost positions into AmountTotal. It then derives whichever of net Amount and gross AmountTotal
 * is missing from the VAT rate, and multiplies the gross amount by the number of periods between
 * DateBegin and DateEnd into Total. Findings collect in one DocumentValidity, which validEnd
 * writes back to the document. calculateNettoTotals and checkPeriodCostPositions give a net period
 * total and a position check that can be called on their own.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.util.Calendar;

public class PeriodicCost {
	protected Document periodicCost;
	
	public PeriodicCost(Document periodicCost) {
		this.periodicCost=periodicCost;
	}
	
	/**
	 * Resolves the Project link. An empty link or a failed load returns null, and the failure goes
	 * to the application's handler.
	 */
	public Document getProject() {
		Value value = periodicCost.getValue("Project");
		if ((value != null) && (!value.isNull())) {
			DocumentLink documentLink = value.documentLinkValue();
			Document document = null;
			Application application = periodicCost.getApplication();
			try {
				document = application.getDocument(documentLink);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			return document;
		}
		return null;
	}

	/**
	 * Starts the shared validity from the validator's result merged with the validity already
	 * stored on the document. It falls back to a fresh object, so later steps always receive a
	 * non-null validity.
	 */
	protected DocumentValidity validBegin() {
		Application application = periodicCost.getApplication();
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(periodicCost);
		acceptChange();
		if (validity == null)
			validity = periodicCost.getValidity();
		else
			validity.add(periodicCost.getValidity());
		if (validity == null)
			validity = new DocumentValidity(application, (byte) 0, null);
		return validity;
	}

	/**
	 * Valid when nothing was recorded or the level is 0. Otherwise the findings are written to the
	 * document and false is returned.
	 */
	protected boolean validEnd(DocumentValidity validity) {
		if ((validity == null) || (validity.getValidity() == 0)) {
			return true;
		}
		periodicCost.setValidity(validity);
		return false;
	}

	/**
	 * The order matters: sumPositions writes AmountTotal before calculateAmounts reads it, and
	 * calculateAmountTotals multiplies the amounts that calculateAmounts has completed.
	 */
	public boolean valid() {
		DocumentValidity validity = validBegin();
		checkDatevValidity(validity);
		sumPositions();
		calculateAmounts(validity);
		calculateAmountTotals(validity);
		return validEnd(validity);
	}

	/**
	 * Applies only when the document has CounterAccount and Supplier fields and the customization
	 * looked up below exists. Exactly one of Supplier and CounterAccount must be filled. Both
	 * empty or both set marks Supplier invalid, while exactly one set returns with no finding.
	 */
	protected void checkDatevValidity(DocumentValidity validity) {
		Application application = periodicCost.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		if (periodicCost.hasValue("CounterAccount")) {
			Document datevConfig = projectile.getCustomization("Datev");
			if ((datevConfig != null) && (periodicCost.hasValue("Supplier"))) {
				if (periodicCost.getValue("Supplier").isNull()
						|| periodicCost.getValue("CounterAccount").isNull()) {
					if ((!periodicCost.getValue("Supplier").isNull())
							|| (!periodicCost.getValue("CounterAccount")
									.isNull()))
						return;
					if (validity == null)
						validity = new DocumentValidity(application, (byte) 2,
								null);
					else
						validity.add(periodicCost.getValidity());
					validity.invalidateField("Supplier", (byte) 2,
							"Either supplier and counter account must be set");
				} else {
					if (validity == null)
						validity = new DocumentValidity(application, (byte) 2,
								null);
					else
						validity.add(periodicCost.getValidity());
					validity.invalidateField("Supplier", (byte) 2,
							"Supplier and counter account may not be set at same time");
				}
			}
		}
	}

	/**
	 * Runs only while Status is empty or "Not Included". AmountTotal becomes the sum of the
	 * positions' AmountPartTotal, and positions that fail to load are skipped. For example, parts
	 * of 59.5 and 59.5 give AmountTotal 119.
	 */
	protected void sumPositions() {
		if (periodicCost.hasValue("PeriodCostPositions")) {
			String status = "Not Included";
			if (!periodicCost.getValue("Status").isNull())
				status = periodicCost.stringValue("Status");
			if (status.equals("Not Included")) {
				Application application = periodicCost.getApplication();

				double lineIntSum = 0.0D;
				double lineExtSum = 0.0D;
				Collection positions = periodicCost
						.collectionValue("PeriodCostPositions");
				for (int i = 0; i < positions.size(); i++) {
					Value lineKey = new Value(positions.get(i)
							.documentLinkValue());
					DocumentLink link = lineKey.documentLinkValue();
					Document positionDoc = null;
					try {
						positionDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					if (positionDoc != null) {
						double amountInt = positionDoc
								.getValue("AmountPart").doubleValue();
						lineIntSum += amountInt;
						double amountExt = positionDoc.getValue(
								"AmountPartTotal").doubleValue();
						lineExtSum += amountExt;
					}
				}
				Value v = new Value(lineExtSum);
				v.round(6);
				periodicCost.getValue("AmountTotal")
						.setValue(v.doubleValue());
			}
		}
	}

	/**
	 * VAT handling is skipped only when the ValueAddedTax field's Visible property reads "0", and
	 * a missing property counts as visible. The rate is the linked VAT document's TaxAmount used
	 * as a percentage, and it stays 0 when that document cannot be loaded.
	 */
	protected void calculateAmounts(DocumentValidity validity) {
		boolean hasVAT = true;
		try {
			String property = null;
			property = periodicCost.getProperty("ValueAddedTax", "Visible")
					.stringValue();
			if ((property != null) && (property.equals("0")))
				hasVAT = false;
		} catch (NullPointerException ex) {
		}
		if (hasVAT) {
			Application application = periodicCost.getApplication();
			Value amount = periodicCost.getValue("Amount");
			Value amountTotal = periodicCost.getValue("AmountTotal");
			Value period = periodicCost.getValue("Period");
			double netto = 0.0D;
			netto = amount.doubleValue();
			double total = 0.0D;
			total = amountTotal.doubleValue();
			double nettoResult = netto;
			double totalResult = total;
			Document original = null;

			double taxAmountDouble = 0.0D;
			DocumentLink link = periodicCost
					.documentLinkValue("ValueAddedTax");
			Document vat = null;
			try {
				vat = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (vat != null) {
				Value taxAmount = vat.getValue("TaxAmount");
				taxAmountDouble = taxAmount.doubleValue();
			}
			// For a document whose state is not 0, a reloaded copy of the stored version shows
			// which of Amount and AmountTotal changed since it was last saved.
			if (periodicCost.getState() != 0) {
				original = new DocumentImpl(periodicCost);
				try {
					original.cloneFrom(periodicCost, true, false);
					original.reload();
				} catch (DatastoreException ex) {
					application.handleException(ex);
				}

				Value originalAmount = original.getValue("Amount");
				Value originalAmountTotal = original
						.getValue("AmountTotal");

				if ((!amount.compareTo((byte) 0, originalAmount))
						&& (!amountTotal.compareTo((byte) 0,
								originalAmountTotal))) {
					// When both amounts changed and neither is zero, they must agree, or Amount is
					// marked invalid. For example, net 100 at rate 19 must have a total of 119.
					if (((netto != 0.0D) && (total != 0.0D))
							&& ((netto != 0.0D) && (total != 0.0D))) {
						Value v1 = new Value(total);
						v1.round(6);
						Value v2 = new Value(netto * (100.0D + taxAmountDouble)
								/ 100.0D);
						v2.round(6);
						if (!v1.compareTo((byte) 0, v2)) {
							if (validity == null)
								validity = new DocumentValidity(application,
										(byte) 2, null);
							else
								validity.add(periodicCost.getValidity());
							validity
									.invalidateField(
											"Amount",
											(byte) 2,
											"The total amount of the periodic cost is not equal to the net amount plus VAT, please delete either amount or total amount");
						}
					}
				} else if ((!amount.compareTo((byte) 0, originalAmount))
						&& (netto > 0.0D)) {
					total = 0.0D;
				} else if ((!amountTotal.compareTo((byte) 0,
						originalAmountTotal))
						&& (total > 0.0D)) {
					netto = 0.0D;
				}
			}

			// Fills whichever side is missing. Net 100 at rate 19 gives AmountTotal 119, and with
			// net 0, a total of 119 gives Amount 100.
			if ((total <= 0.0D) && (netto != 0.0D)) {
				totalResult = netto * (100.0D + taxAmountDouble) / 100.0D;
				Value v = new Value(totalResult);
				v.round(6);
				periodicCost.setValue("AmountTotal", v);
			} else if (netto <= 0.0D) {
				nettoResult = total * 100.0D / (100.0D + taxAmountDouble);
				Value v = new Value(nettoResult);
				v.round(6);
				periodicCost.setValue("Amount", v);
			}
		}
	}

	/**
	 * Counts the period starts from DateBegin to DateEnd inclusive and stores AmountTotal times
	 * that count in Total. If the dates are reversed, DateEnd is marked invalid instead. Monthly
	 * from January 1 to March 15 counts January 1, February 1 and March 1, which is 3 periods. A
	 * Period value not in the list counts as one period.
	 */
	protected void calculateAmountTotals(DocumentValidity validity) {
		DateTime begin = new DateTime(periodicCost.getValue("DateBegin")
				.dateValue());
		DateTime end = new DateTime(periodicCost.getValue("DateEnd").dateValue());
		Value amount = periodicCost.getValue("Amount");
		Value amountTotal = periodicCost.getValue("AmountTotal");
		Value period = periodicCost.getValue("Period");
		double netto = 0.0D;
		netto = amount.doubleValue();
		double total = 0.0D;
		total = amountTotal.doubleValue();
		double nettoResult = netto;
		double totalResult = total;
		Application application = periodicCost.getApplication();
		if (begin.compare(end) <= 0) {
			DateTime rangeDate = begin;
			int periods = 0;
			// Each pass counts the period that starts at rangeDate, then advances rangeDate by one
			// period length.
			while (rangeDate.compare(end) <= 0) {
				if (period.compareTo((byte) 0, new Value("Daily"))) {
					rangeDate.add(Calendar.DAY_OF_YEAR, 1);
				} else if (period.compareTo((byte) 0, new Value("Weekly"))) {
					rangeDate.add(Calendar.DAY_OF_YEAR, 7);
				} else if (period.compareTo((byte) 0, new Value("Monthly"))) {
					rangeDate.add(Calendar.MONTH, 1);
				} else if (period.compareTo((byte) 0, new Value("Quartal"))) {
					rangeDate.add(Calendar.MONTH, 3);
				} else if (period.compareTo((byte) 0, new Value("Halfyearly"))) {
					rangeDate.add(Calendar.MONTH, 6);
				} else {
					// Unknown period: counts as a single period
					if (!period.compareTo((byte) 0, new Value("Yearly"))) {
						periods++;
						break;
					}
					rangeDate.add(Calendar.YEAR, 1);
				}

				periods++;
			}

			nettoResult *= periods;
			totalResult *= periods;
			Value v = new Value(totalResult);
			v.round(6);
			periodicCost.setValue("Total", v);
		} else {
			if (validity == null)
				validity = new DocumentValidity(application, (byte) 2, null);
			validity.invalidateField("DateEnd", (byte) 2,
					"Dates of begin and end of period in wrong order");
		}
	}

	/**
	 * Returns net Amount times the same period count as calculateAmountTotals, without writing
	 * anything. If DateEnd is before DateBegin, the loop never runs and the result is 0.
	 */
	public double calculateNettoTotals() {
		DateTime begin = new DateTime(periodicCost.getValue("DateBegin")
				.dateValue());
		DateTime end = new DateTime(periodicCost.getValue("DateEnd").dateValue());
		Value amount = periodicCost.getValue("Amount");
		Value period = periodicCost.getValue("Period");
		double netto = 0.0D;
		netto = amount.doubleValue();
		double nettoResult = netto;
		Application application = periodicCost.getApplication();

		DateTime rangeDate = begin;
		int periods = 0;
		while (rangeDate.compare(end) <= 0) {
			if (period.compareTo((byte) 0, new Value("Daily"))) {
				rangeDate.add(Calendar.DAY_OF_YEAR, 1);
			} else if (period.compareTo((byte) 0, new Value("Weekly"))) {
				rangeDate.add(Calendar.DAY_OF_YEAR, 7);
			} else if (period.compareTo((byte) 0, new Value("Monthly"))) {
				rangeDate.add(Calendar.MONTH, 1);
			} else if (period.compareTo((byte) 0, new Value("Quartal"))) {
				rangeDate.add(Calendar.MONTH, 3);
			} else if (period.compareTo((byte) 0, new Value("Halfyearly"))) {
				rangeDate.add(Calendar.MONTH, 6);
			} else {
				// Unknown period: counts as a single period
				if (!period.compareTo((byte) 0, new Value("Yearly"))) {
					periods++;
					break;
				}
				rangeDate.add(Calendar.YEAR, 1);
			}

			periods++;
		}

		nettoResult *= periods;

		return nettoResult;
	}

	/**
	 * Returns true and changes nothing, because the local validity it checks starts as null.
	 */
	public boolean acceptChange() {
		DocumentValidity validity = null;
		if (validity != null) {
			periodicCost.setValidity(validity);
			return false;
		}
		return true;
	}

	/**
	 * Returns the summed PercentPart of all positions, and Amount minus their summed AmountPart,
	 * with empty values counting as 0. Without a positions field it returns 100 and 0. For
	 * example, Amount 500 split into 60 percent at 300 and 40 percent at 200 gives 100 and 0.
	 */
	public double[] checkPeriodCostPositions() {

		double overallPercentage = 0.0D;
		// 0 if the positions add up to the amount
		double sumDifference = 0.0D;

		double[] result = new double[2];

		if (!periodicCost.hasValue("PeriodCostPositions")) {
			result[0] = 100.0D;
			result[1] = 0.0D;
			return result;
		}

		Application application = periodicCost.getApplication();

		Collection positions = periodicCost
				.collectionValue("PeriodCostPositions");
		if (!periodicCost.getValue("Amount").isNull())
			sumDifference = periodicCost.doubleValue("Amount");
		for (int i = 0; i < positions.size(); i++) {
			Value lineKey = new Value(positions.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document positionDoc = null;
			try {
				positionDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (positionDoc != null) {
				double perc = 0.0D;
				if (!positionDoc.getValue("PercentPart").isNull())
					perc = positionDoc.getValue("PercentPart").doubleValue();
				overallPercentage += perc;
				double amount = 0.0D;
				if (!positionDoc.getValue("AmountPart").isNull())
					amount = positionDoc.getValue("AmountPart").doubleValue();
				sumDifference -= amount;
			}
		}
		result[0] = overallPercentage;
		result[1] = sumDifference;
		return result;
	}
}
