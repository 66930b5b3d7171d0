package de.norvovex.accounting;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Vector;

public class AccountingSystem {
	/**
	 * An id of -1 means not yet stored. The old/new amounts are each account's balance right
	 * before and after this transaction at its date. They are not the current totals.
	 */
	public static class TransactionStruct {
		public int id = -1;
		public DateTime date;
		public Value sourceAccount;
		public Value targetAccount;
		public Value currency;
		public double amount;
		public String purpose;
		public double oldAmountSource;
		public double newAmountSource;
		public double oldAmountTarget;
		public double newAmountTarget;
		public String state;
		public Value sourceCurrency;
		public Value targetCurrency;
		public Value sourceDocument;
	}
	
	protected TransactionStruct currentTransaction;
	protected String lastCurrency = null;
	/**
	 * Error codes carried by AccountingException. messageBox maps them to message keys.
	 */
	public static final byte ACCOUNTS_INVALID = 0;
	public static final byte SAME_ACCOUNT = 1;
	public static final byte CURRENCY_INVALID = 2;
	public static final byte AMOUNT_INVALID = 3;
	public static final byte STATE_INVALID = 4;
	public static final byte NO_EXCHANGE_RATE = 5;
	public static final byte DATE_INVALID = 6;
	public static final byte ACCOUNT_LOCKED = 7;
	public static final byte ROLLBACK_FAILED = 8;
	public static final byte AVIS_IN_PAST = 9;
	public static final byte SYSTEM_ERROR = 99;
	protected Application application;
	protected MoneyExchange moneyExchange;
	
	/**
	 * The exchange service is taken from application data under "MoneyExchange".
	 */
	public AccountingSystem(Application application) {
		this.application = application;
		moneyExchange = (MoneyExchange) application.getData("MoneyExchange");
	}
	
	public TransactionStruct performTransaction(DateTime date,
											  Value sourceAccount,
											  Value targetAccount,
											  Value currency,
											  double amount,
											  String purpose,
											  String state,
											  boolean testOnly,
											  boolean force) throws AccountingException {
		TransactionStruct transaction = new TransactionStruct();
		transaction.date = date;
		transaction.sourceAccount = sourceAccount;
		transaction.targetAccount = targetAccount;
		transaction.currency = currency;
		transaction.amount = amount;
		transaction.purpose = purpose;
		transaction.state = state;
		checkTransaction(transaction);
		// Only a VALID or empty state changes balances. Other states, such as AVIS, are saved with
		// all old/new amounts at 0.0.
		if (transaction.state.equals("VALID") ||
		    transaction.state.equals("")) {
			perform(transaction, testOnly);
		}
		// Also runs in test mode, so a test still stores a transaction document.
		save(transaction);
		return transaction;
	}
	
	public void perform(TransactionStruct transaction, boolean testOnly) throws AccountingException {
		currentTransaction = transaction;
		if (!testOnly) {
			boolean sourceLocked = false;
			try {
				boolean ok = false;
				// Both accounts must be held before any balance is touched. If the target lock
				// fails, the source lock is released again, so no single lock stays behind.
				if (lock(transaction.sourceAccount)) {
					sourceLocked = true;
					if (lock(transaction.targetAccount)) {
						ok = true;
					} else {
						unlock(transaction.sourceAccount);
					}
					sourceLocked = false;
				}
				if (!ok) {
					throw new AccountingException(ACCOUNT_LOCKED);
				}
			} catch (DataNotFoundException ex) {
				throw new AccountingException(SYSTEM_ERROR);
			} catch (DatastoreException ex) {
				throw new AccountingException(SYSTEM_ERROR);
			} catch (AccessException ex) {
				throw new AccountingException(SYSTEM_ERROR);
			} catch (ApplicationException ex) {
				throw new AccountingException(SYSTEM_ERROR);
			} finally {
				if (sourceLocked) {
					unlock(transaction.sourceAccount);
				}
			}
		}
		double amountSource = 0.0d;
		double amountTarget = 0.0d;
		transaction.oldAmountTarget = 0.0d;
		transaction.newAmountTarget = 0.0d;
		transaction.oldAmountSource = 0.0d;
		transaction.newAmountSource = 0.0d;
		
		// Convert amount to source and target currencies
		transaction.sourceCurrency = getCurrencyForAccount(transaction.sourceAccount);
		// An account without a readable currency is booked in the transaction currency.
		if (transaction.sourceCurrency == null) {
			transaction.sourceCurrency = transaction.currency;
		}
		transaction.targetCurrency = getCurrencyForAccount(transaction.targetAccount);
		if (transaction.targetCurrency == null) {
			transaction.targetCurrency = transaction.currency;
		}
		// An account whose toString() is null stands for an absent side. It is not converted,
		// locked, balanced or rechained. Its amount stays 0.0.
		if (transaction.sourceAccount.toString() != null) {
			try {
				// The transaction amount is converted into each account's own currency at the
				// transaction date. When the currencies match, amountSource equals amount.
				amountSource = moneyExchange.convert(transaction.amount,
													 getPrintConstant(transaction.currency),
													 getPrintConstant(transaction.sourceCurrency),
													 transaction.date);
			} catch (NoExchangeRateException ex) {
				if (!testOnly) {
					unlock(transaction.sourceAccount);
					unlock(transaction.targetAccount);
				}
				throw new AccountingException(NO_EXCHANGE_RATE);
			}
		}
		if (transaction.targetAccount.toString() != null) {
			try {
				amountTarget = moneyExchange.convert(transaction.amount,
													 getPrintConstant(transaction.currency),
													 getPrintConstant(transaction.targetCurrency),
													 transaction.date);
			} catch (NoExchangeRateException ex) {
				if (!testOnly) {
					unlock(transaction.sourceAccount);
					unlock(transaction.targetAccount);
				}
				throw new AccountingException(NO_EXCHANGE_RATE);
			}
		}
		
		// The totals are the stored running balances across all dates. The old amounts are the
		// balances as of this transaction's date and id. They differ when the transaction is
		// back-dated.
		double sourceTotal = 0.0d;
		double targetTotal = 0.0d;
		transaction.oldAmountTarget = 0.0d;
		transaction.oldAmountSource = 0.0d;
		// Read before any setBalance call, because the rollback below restores exactly these
		// totals.
		sourceTotal = getBalance(transaction.sourceAccount, null, -1);
		targetTotal = getBalance(transaction.targetAccount, null, -1);
		transaction.oldAmountSource = getBalance(transaction.sourceAccount, transaction.date, transaction.id);
		transaction.oldAmountTarget = getBalance(transaction.targetAccount, transaction.date, transaction.id);
		boolean success = true;
		if (success && transaction.sourceAccount.toString() != null) {
			try {
				if (!testOnly) {
					// The stored total is adjusted whatever the state. newAmountSource moves only
					// for a VALID or empty state, so other states book the money but record no
					// change in the chain values.
					setBalance(transaction.sourceAccount, sourceTotal - amountSource);
				}
				if (transaction.state.equals("VALID") || transaction.state.equals("")) {
					transaction.newAmountSource = transaction.oldAmountSource - amountSource;
				} else {
					transaction.newAmountSource = transaction.oldAmountSource;
				}
			} catch (DataNotFoundException ex) {
				application.log(ex);
				success = false;
			} catch (DatastoreException ex) {
				application.log(ex);
				success = false;
			} catch (AccessException ex) {
				application.log(ex);
				success = false;
			} catch (ApplicationException ex) {
				application.log(ex);
				success = false;
			}
		}
		if (success && transaction.targetAccount.toString() != null) {
			try {
				if (!testOnly) {
					setBalance(transaction.targetAccount, targetTotal + amountTarget);
				}
				if (transaction.state.equals("VALID") || transaction.state.equals("")) {
					transaction.newAmountTarget = transaction.oldAmountTarget + amountTarget;
				} else {
					transaction.newAmountTarget = transaction.oldAmountTarget;
				}
			} catch (DataNotFoundException ex) {
				application.log(ex);
				success = false;
			} catch (DatastoreException ex) {
				application.log(ex);
				success = false;
			} catch (AccessException ex) {
				application.log(ex);
				success = false;
			} catch (ApplicationException ex) {
				application.log(ex);
				success = false;
			}
		}
		if (success && !testOnly) {
			try {
				correctTransactions(transaction.sourceAccount, transaction.date, transaction.id, transaction.newAmountSource);
				correctTransactions(transaction.targetAccount, transaction.date, transaction.id, transaction.newAmountTarget);
			} catch (DataNotFoundException ex) {
				application.log(ex);
				success = false;
			} catch (DatastoreException ex) {
				application.log(ex);
				success = false;
			} catch (ApplicationException ex) {
				application.log(ex);
				success = false;
			}
		}
		if (success) {
			if (!testOnly) {
				transaction.state = "VALID";
			}
		} else {
			transaction.newAmountSource = transaction.oldAmountSource;
			transaction.newAmountTarget = transaction.oldAmountTarget;
			if (!testOnly) {
				Exception exception = null;
				// Rollback restores both totals and rechains from the old amounts, with up to 10
				// attempts. An error in every attempt leads to ROLLBACK_FAILED.
				for (int i = 0; i < 10; i++) {
					try {
						setBalance(transaction.targetAccount, targetTotal);
						setBalance(transaction.sourceAccount, sourceTotal);
						correctTransactions(transaction.sourceAccount, transaction.date, transaction.id, transaction.oldAmountSource);
						correctTransactions(transaction.targetAccount, transaction.date, transaction.id, transaction.oldAmountTarget);
						exception = null;
						break;
					} catch (DataNotFoundException ex) {
						application.log(ex);
						exception = ex;
					} catch (DatastoreException ex) {
						application.log(ex);
						exception = ex;
					} catch (AccessException ex) {
						application.log(ex);
						exception = ex;
					} catch (ApplicationException ex) {
						application.log(ex);
						exception = ex;
					}
				}
				if (exception != null) {
					unlock(transaction.sourceAccount);
					unlock(transaction.targetAccount);
					throw new AccountingException(ROLLBACK_FAILED, exception.toString());
				}
			}
		}
		if (!testOnly) {
			unlock(currentTransaction.sourceAccount);
			unlock(currentTransaction.targetAccount);
		}
		if (!success) {
			throw new AccountingException(SYSTEM_ERROR);
		}
	}
	
	/**
	 * Checks run in this order, so the first failing rule decides the error code. A zero amount is
	 * rejected, not only negative ones.
	 */
	public void checkTransaction(TransactionStruct transaction) throws AccountingException {
		if (transaction.date == null) {
			throw new AccountingException(DATE_INVALID);
		}
		if (transaction.sourceAccount.equals(transaction.targetAccount)) {
			throw new AccountingException(SAME_ACCOUNT);
		}
		if (!isValidCurrency(transaction.currency)) {
			throw new AccountingException(CURRENCY_INVALID);
		}
		if (transaction.amount <= 0.0d) {
			throw new AccountingException(AMOUNT_INVALID);
		}
		// Start of today
		DateTime today = new DateTime();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// An AVIS dated before the start of today is rejected. A null state skips this check.
		if (transaction.state != null &&
		    transaction.state.equals("AVIS") &&
		    transaction.date.compare(today) < 0) {
			throw new AccountingException(AVIS_IN_PAST);
		}
	}
	
	/**
	 * A VALID transaction is reversed first by booking the same amount with source and target
	 * swapped, under the same id. The AVIS state keeps the chain values of the counter booking
	 * unchanged, while the totals move back.
	 */
	public void deleteTransaction(TransactionStruct transaction) throws AccountingException{
		if (transaction.state.equals("VALID")) {
			TransactionStruct counterTransaction = new TransactionStruct();
			counterTransaction.date = transaction.date;
			counterTransaction.sourceAccount = transaction.targetAccount;
			counterTransaction.targetAccount = transaction.sourceAccount;
			counterTransaction.currency = transaction.currency;
			counterTransaction.amount = transaction.amount;
			int newId = transaction.id;
			counterTransaction.id = newId;
			counterTransaction.state = "AVIS";
			perform(counterTransaction, false);
		}
		Query query = new Query();
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.setDocumentType("Transaction");
		query.addQueryExpression(new QueryExpression("Transaction", (byte) 0, new Value(transaction.id)));
		CollectionDocument result = application.performQuery(query);
		if (result.getDocumentCount() > 0) {
			Document transactionDoc = result.getDocument(0);
			new DocumentLink(transactionDoc);
			AccessManager accessManager = application.getAccessManager();
			// save() restricts a new transaction's rights to 2 on every level. Here they are set
			// to 5 and saved before delete() is attempted. A failed save is only logged. A failed
			// delete books a reversed VALID transaction again and raises SYSTEM_ERROR.
			AccessFormat rights = accessManager.getRights(transactionDoc, true);
			rights.ownerAccess = 5;
			rights.relativesAccess = 5;
			rights.friendsAccess = 5;
			rights.othersAccess = 5;
			transactionDoc.setAccess(rights);
			try {
				transactionDoc.save(true);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (ApplicationException ex) {
				application.log(ex);
			}
			boolean deleted = false;
			try {
				transactionDoc.delete();
				deleted = true;
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			} catch (ApplicationException ex) {
				application.log(ex);
			}
			if (!deleted) {
				if (transaction.state.equals("VALID")) {
					perform(transaction, false);
				}
				throw new AccountingException(SYSTEM_ERROR);
			}
		}
	}
	
	public void save(TransactionStruct transaction) throws AccountingException{
		int i = 0;
		while (i < 10) {
			// An id of -1 creates a new document with restricted rights. Any other id updates the
			// stored document with that id. If none is found, nothing is written. Source is set
			// only on creation.
			if (transaction.id == -1) {
				// Create transaction
				try {
					Document transactionDoc = application.createDocument("Transaction");
					transactionDoc.setValue("Date", transaction.date);
					transactionDoc.setValue("SourceAccount", transaction.sourceAccount);
					transactionDoc.setValue("TargetAccount", transaction.targetAccount);
					transactionDoc.setValue("Currency", transaction.currency);
					transactionDoc.setValue("Amount", transaction.amount);
					transactionDoc.setValue("Purpose", transaction.purpose);
					transactionDoc.setValue("OldAmountSource", transaction.oldAmountSource);
					transactionDoc.setValue("NewAmountSource", transaction.newAmountSource);
					transactionDoc.setValue("OldAmountTarget", transaction.oldAmountTarget);
					transactionDoc.setValue("NewAmountTarget", transaction.newAmountTarget);
					transactionDoc.setValue("State", transaction.state);
					transactionDoc.setValue("Source", transaction.sourceDocument);
					AccessManager accessManager = application.getAccessManager();
					accessManager.restrictRights(transactionDoc, (byte) 2, (byte) 2, (byte) 2, (byte) 2);
					accessManager.restrictGeneralRights(transactionDoc, (byte) 2, (byte) 2);
					transactionDoc.save(true);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (ApplicationException ex) {
					application.handleException(ex);
				}
			} else {
				// Modify transaction
				Query query = new Query();
				query.setDocumentType("Transaction");
				query.setSpecialProperty("SQL_LoadAll", new Value(true));
				query.addQueryExpression(new QueryExpression("Transaction", (byte) 0, new Value(transaction.id)));
				CollectionDocument result = application.performQuery(query);
				if (result.getDocumentCount() > 0) {
					Document transactionDoc = result.getDocument(0);
					try {
						transactionDoc.setValue("Date", transaction.date);
						transactionDoc.setValue("SourceAccount", transaction.sourceAccount);
						transactionDoc.setValue("TargetAccount", transaction.targetAccount);
						transactionDoc.setValue("Currency", transaction.currency);
						transactionDoc.setValue("Amount", transaction.amount);
						transactionDoc.setValue("Purpose", transaction.purpose);
						transactionDoc.setValue("OldAmountSource", transaction.oldAmountSource);
						transactionDoc.setValue("NewAmountSource", transaction.newAmountSource);
						transactionDoc.setValue("OldAmountTarget", transaction.oldAmountTarget);
						transactionDoc.setValue("NewAmountTarget", transaction.newAmountTarget);
						transactionDoc.setValue("State", transaction.state);
						transactionDoc.save(true);
					} catch (DataNotFoundException ex) {
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (ApplicationException ex) {
						application.handleException(ex);
					}
				}
			}
			return;
		}
	}
	
	/**
	 * Returns null for an absent account, or when the account document is not found. A not-found
	 * account is not reported.
	 */
	public Value getCurrencyForAccount(Value account) {
		Value currency = null;
		if (account.stringValue() == null) {
			return null;
		}
		try {
			Document accountDoc = application.getDocument(account.documentLinkValue());
			currency = accountDoc.getValue("Currency");
		} catch (DataNotFoundException ex) {
		} catch (AccessException ex) {
			application.handleException(ex);
		}
		return currency;
	}
	
	/**
	 * Returns null when the currency document is not found. The null is then passed on to the
	 * conversion.
	 */
	public String getPrintConstant(Value currency) {
		String constant = null;
		try {
			Document currencyDoc = application.getDocument(currency.documentLinkValue());
			constant = currencyDoc.stringValue("PrintConstant");
		} catch (DataNotFoundException ex) {
		} catch (AccessException ex) {
			application.handleException(ex);
		}
		return constant;
	}
	
	/**
	 * A currency is valid only when its document loads. Load failures are reported and then yield
	 * false.
	 */
	public boolean isValidCurrency(Value currency) {
		if (currency == null) {
			return false;
		}
		Document currencyDoc = null;
		try {
			currencyDoc = application.getDocument(currency.documentLinkValue());
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		} catch (AccessException ex) {
			application.handleException(ex);
		}
		if (currencyDoc != null) {
			return true;
		}
		return false;
	}
	
	public String messageBox(AccountingException ex) {
		String message = null;
		if (ex.getType() == ACCOUNTS_INVALID) {
			message = "ERROR_ACCOUNTS_INVALID";
		} else
		if (ex.getType() == SAME_ACCOUNT) {
			message = "ERROR_SAME_ACCOUNT";
		} else
		if (ex.getType() == CURRENCY_INVALID) {
			message = "ERROR_CURRENCY_INVALID";
		}
		if (ex.getType() == AMOUNT_INVALID) {
			message = "ERROR_AMOUNT_INVALID";
		}
		if (ex.getType() == STATE_INVALID) {
			message = "ERROR_STATE_INVALID";
		}
		if (ex.getType() == NO_EXCHANGE_RATE) {
			message = "ERROR_NO_EXCHANGE_RATE";
		}
		if (ex.getType() == DATE_INVALID) {
			message = "ERROR_DATE_INVALID";
		}
		if (ex.getType() == ACCOUNT_LOCKED) {
			message = "ERROR_ACCOUNT_LOCKED";
		}
		if (ex.getType() == ROLLBACK_FAILED) {
			message = "ERROR_ROLLBACK_FAILED";
		}
		if (ex.getType() == AVIS_IN_PAST) {
			message = "ERROR_AVIS_IN_PAST";
		}
		if (ex.getType() == SYSTEM_ERROR) {
			message = "ERROR_SYSTEM_ERROR";
		}
		return message;
	}
	
	/**
	 * Writes the account's running total. An absent account is skipped.
	 */
	protected void setBalance(Value account, double balance) throws DataNotFoundException, DatastoreException, AccessException, ApplicationException {
		if (account.toString() != null) {
			Document accountDoc = application.getDocument(account.documentLinkValue());
			accountDoc.setValue("Amount", balance);
			accountDoc.save(true);
		}
	}
	
	/**
	 * Without a date, this returns the current total. With a date, it returns the balance just
	 * before that date and id, taken from the chain values of the transactions.
	 */
	public double getBalance(Value account, DateTime date, int id) {
		if (account.toString() == null) {
			return 0.0d;
		}
		double balance = 0.0d;
		boolean found = false;
		Query query;
		CollectionDocument result;
		if (date != null) {
			// An unsaved transaction (id -1) is ranked after every stored transaction on the same
			// date. This way all of them count as earlier.
			if (id == -1) {
				id = 99999999;
			}
			// Load latest valid transaction before the given date and id
			query = new Query();
			query.setDocumentType("Transaction");
			query.setSpecialProperty("SQL_LoadAll", new Value(true));
			QueryExpression q1 = new QueryExpression("SourceAccount", (byte) 0, account);
			QueryExpression q2 = new QueryExpression("TargetAccount", (byte) 0, account);
			QueryExpression qx1[] = new QueryExpression[2];
			qx1[0] = q1;
			qx1[1] = q2;
			query.addQueryExpression(new QueryExpression(false, qx1));
			query.addQueryExpression(new QueryExpression("State", (byte) 0, new Value("VALID")));
			q1 = new QueryExpression("Date", (byte) 2, new Value(date));
			q2 = new QueryExpression("Date", (byte) 0, new Value(date));
			QueryExpression q3 = new QueryExpression("Transaction", (byte) 2, new Value(id));
			qx1 = new QueryExpression[2];
			qx1[0] = q2;
			qx1[1] = q3;
			QueryExpression qx2[] = new QueryExpression[2];
			qx2[0] = q1;
			qx2[1] = new QueryExpression(true, qx1);
			q1 = new QueryExpression(false, qx2);
			query.addQueryExpression(q1);
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", false);
			sorting.sort("Transaction", false);
			query.setSorting(sorting);
			result = application.performQuery(query);
			if (result.getDocumentCount() > 0) {
				// Sorted newest first, so row 0 holds the balance right before the requested
				// point. The account's side decides which New value applies.
				Document transaction = result.getDocument(0);
				Value sourceAccount = transaction.getValue("SourceAccount");
				double sourceAmount = transaction.doubleValue("NewAmountSource");
				double targetAmount = transaction.doubleValue("NewAmountTarget");
				if (account.equals(sourceAccount)) {
					balance = sourceAmount;
				} else {
					balance = targetAmount;
				}
				found = true;
			}
			if (!found) {
				// Valid transactions exist only after the date, so the balance started at zero
				query = new Query();
				query.setSpecialProperty("SQL_LoadAll", new Value(true));
				query.setDocumentType("Transaction");
				q1 = new QueryExpression("SourceAccount", (byte) 0, account);
				q2 = new QueryExpression("TargetAccount", (byte) 0, account);
				qx1 = new QueryExpression[2];
				qx1[0] = q1;
				qx1[1] = q2;
				query.addQueryExpression(new QueryExpression(false, qx1));
				query.addQueryExpression(new QueryExpression("State", (byte) 0, new Value("VALID")));
				result = application.performQuery(query);
				if (result.getDocumentCount() > 0) {
					balance = 0.0d;
					found = true;
				}
			}
		}
		// With no date, or no VALID transactions at all for the account, the stored running total
		// is returned.
		if (!found) {
			try {
				Document accountDoc = application.getDocument(account.documentLinkValue());
				balance = accountDoc.doubleValue("Amount");
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}
		return balance;
	}
	
	/**
	 * Rewrites the stored balance chain of every later VALID transaction of this account, starting
	 * from balance. Each step uses the transaction's own Amount. Example: balance 400, then a 50
	 * outflow gives Old 400 / New 350, then a 20 inflow gives Old 350 / New 370.
	 */
	protected void correctTransactions(Value account, DateTime after, int afterId, double balance) throws DataNotFoundException, DatastoreException, ApplicationException {
		if (account.toString() == null) {
			return;
		}
		Vector ids = new Vector();
		Vector amounts = new Vector();
		Query query = new Query();
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.setDocumentType("Transaction");
		QueryExpression q1;
		QueryExpression q2;
		QueryExpression q3;
		QueryExpression qx1[];
		CollectionDocument result = null;
		// A negative afterId filters by date only. Otherwise, rows on the same date are also
		// ordered by transaction id, so the transaction itself is left out of the chain.
		if (afterId < 0) {
			q1 = new QueryExpression("SourceAccount", (byte) 0, account);
			q2 = new QueryExpression("TargetAccount", (byte) 0, account);
			qx1 = new QueryExpression[2];
			qx1[0] = q1;
			qx1[1] = q2;
			query.addQueryExpression(new QueryExpression(false, qx1));
			query.addQueryExpression(new QueryExpression("State", (byte) 0, new Value("VALID")));
			query.addQueryExpression(new QueryExpression("Date", (byte) 4, new Value(after)));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			sorting.sort("Transaction", true);
			query.setSorting(sorting);
			result = application.performQuery(query);
		} else {
			q1 = new QueryExpression("SourceAccount", (byte) 0, account);
			q2 = new QueryExpression("TargetAccount", (byte) 0, account);
			qx1 = new QueryExpression[2];
			qx1[0] = q1;
			qx1[1] = q2;
			query.addQueryExpression(new QueryExpression(false, qx1));
			query.addQueryExpression(new QueryExpression("State", (byte) 0, new Value("VALID")));
			q2 = new QueryExpression("Date", (byte) 4, new Value(after));
			q3 = new QueryExpression("Date", (byte) 0, new Value(after));
			q1 = new QueryExpression("Transaction", (byte) 4, new Value(afterId));
			qx1 = new QueryExpression[2];
			qx1[0] = q3;
			qx1[1] = q1;
			QueryExpression qx2[] = new QueryExpression[2];
			qx2[0] = q2;
			qx2[1] = new QueryExpression(true, qx1);
			q2 = new QueryExpression(false, qx2);
			query.addQueryExpression(q2);
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			sorting.sort("Transaction", true);
			query.setSorting(sorting);
			result = application.performQuery(query);
		}
		// First pass records which side the account is on for each row. "S" marks an outflow and
		// "T" an inflow, so the second pass knows which field pair to rewrite and the sign of the
		// amount.
		for (int i = 0; i < result.getDocumentCount(); i++) {
			Document transaction = result.getDocument(i);
			String id = transaction.stringValue("Transaction");
			Value sourceAccount = transaction.getValue("SourceAccount");
			double amount = transaction.doubleValue("Amount");
			if (account.equals(sourceAccount)) {
				id = "S" + id;
			} else {
				id = "T" + id;
			}
			ids.addElement(id);
			amounts.addElement(new Double(amount));
		}
		for (int i = 0; i < ids.size(); i++) {
			Document transaction = result.getDocument(i);
			String id = (String)ids.elementAt(i);
			double amount = ((Double)amounts.elementAt(i)).doubleValue();
			if (id.charAt(0) == 'S') {
				amount = 0.0d - amount;
				transaction.setValue("OldAmountSource", balance);
				transaction.setValue("NewAmountSource", balance + amount);
			} else {
				transaction.setValue("OldAmountTarget", balance);
				transaction.setValue("NewAmountTarget", balance + amount);
			}
			// The running balance must be advanced after the save, so the next row's Old value
			// equals this row's New value.
			transaction.setNotifyOn(false);
			transaction.save(true);
			balance = balance + amount;
		}
	}
	
	public String isLockedBy(Value account) {
		if (account.toString() == null) {
			return null;
		}
		String user = null;
		try {
			Document accountDoc = application.getDocument(account.documentLinkValue(), true);
			user = accountDoc.stringValue("LockedBy");
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		} catch (AccessException ex) {
			application.handleException(ex);
		}
		// A whitespace-only LockedBy is reported as unlocked.
		if (user != null) {
			if (user.trim().length() == 0) {
				user = null;
			}
		}
		return user;
	}
	
	/**
	 * Claims the account only when LockedBy is null, "" or " ". It then reads the lock again, so
	 * true means the current employee holds it, including when it was already held. An absent
	 * account counts as locked.
	 */
	public boolean lock(Value account) throws DataNotFoundException, DatastoreException, AccessException, ApplicationException {
		if (account.toString() == null) {
			return true;
		}
		Projectile projectile = (Projectile)application.getData("Projectile");
		String user = projectile.getUser().stringValue("Employee");
		Document accountDoc = application.getDocument(account.documentLinkValue(), true); 
		String accountLocked = accountDoc.stringValue("LockedBy");
		if (accountLocked == null || accountLocked.equals("") || accountLocked.equals(" ")) {
			accountDoc.setValue("LockedBy", user);
			accountDoc.save(true);
		}
		String lockedBy = isLockedBy(account);
		if (lockedBy != null) {
			if (lockedBy.equals(user)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears LockedBy without checking who holds it. Failures are reported, not thrown.
	 */
	public void unlock(Value account) {
		if (account.toString() == null) {
			return;
		}
		try {
			Document accountDoc = application.getDocument(account.documentLinkValue(), true);
			accountDoc.setValue("LockedBy", new Value((byte)0));
			accountDoc.save(true);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		} catch (DatastoreException ex) {
			application.handleException(ex);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (ApplicationException ex) {
			application.handleException(ex);
		}
	}
}
