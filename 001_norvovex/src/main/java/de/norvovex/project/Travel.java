/*
 * Computes reimbursement amounts for a travel document and splits the travel into booking
 * positions. Instance methods read fields of the wrapped document, while the static methods take
 * any travel document as a parameter. Drives, receipts, foods and the flat-rate document are
 * linked documents fetched through the Application. When a fetch fails, the exception goes to
 * application.handleException and that entry is skipped. Daily allowances come from
 * getHoursAndFullDays, whose first-day hours, last-day hours and whole days are mapped onto the
 * 24, 14 and 8 hour tiers of the linked FlatRate document. splitTravelForDatev combines these
 * helpers into a Vector of newly built position documents followed by the linked receipts.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.datev.CostCenterException;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Vector;

/**
 * Wraps one travel document for the instance methods; the static methods need no instance and work
 * on whatever document they are given.
 */
public class Travel {

    /**
     * Every instance method reads this reference; it is never replaced after construction.
     */
    protected Document travel;

    public Travel (Document travel) {

        // No null check is made, so a null document makes any instance method throw a
        // NullPointerException at its first field access.
        this.travel = travel;

    }

    // Return begin date time
    public DateTime getTimeBegin() {

        Value begin = travel.getValue("TimeBegin");
        // A missing value, a null-flagged value and a string of only spaces are all treated as
        // unset, so callers need only test the result for null.
        if (begin == null || begin.isNull() || begin.stringValue().trim().equals("")) {
            return null;
        }
        return begin.dateTimeValue();

    }

    // Return end date time
    public DateTime getTimeEnd() {

        Value end = travel.getValue("TimeEnd");
        // Uses the same unset rules as getTimeBegin; both methods must return non-null before the
        // night and flat-rate calculations do any date math.
        if (end == null || end.isNull() || end.stringValue().trim().equals("")) {
            return null;
        }
        return end.dateTimeValue();

    }

    // Return sum of catering expenses
    public double getCateringExpenses() {

        // travelCost adds this value unchanged to both the internal and the external amount.
        return travel.doubleValue("CateringExpenses");

    }

    // Return /Sum column value
    public double getTravelSum() {

        return travel.doubleValue("Sum");

    }

    // Return value of /CashUp column
    public boolean isCashUp() {

        boolean cashUp = false;
        Value cashUpSet = travel.getValue("CashUp");
        // An absent CashUp value yields false instead of failing.
        if (cashUpSet != null) {
            cashUp = cashUpSet.booleanValue();
        }
        return cashUp;

    }

    // Return content of /Drives column
    public Collection getDrives() {

        // Each element is read as a document link and resolved to a drive document by
        // calculateTravelExpenses and travelCost.
        Collection collection = travel.getValue("Drives").collectionValue();
        return collection;

    }

    // Return content of /Receipts column
    public Collection getReceipts() {

        // Each element is a document link that is resolved to a receipt document by
        // calculateReceiptExpenses and travelCost.
        Collection collection = travel.getValue("Receipts").collectionValue();
        return collection;

    }

    // Return number of overnight stays
    public int calculateOverNightStays() {

        DateTime beginDateTime = getTimeBegin();
        DateTime endDateTime = getTimeEnd();

        // extract date without time
        int nights = 0;
        // If either time is unset the count stays 0, and no date math is done.
        if (beginDateTime != null && endDateTime != null) {

            long msecBegin = beginDateTime.getTime().getTime();
            long msecEnd = endDateTime.getTime().getTime();

            // Dividing epoch milliseconds by the length of a day (86400000) gives the day number
            // counted from UTC midnight. For example, 10:00 UTC on day 2 (208800000 ms) gives
            // beginDay 2.
            int beginDay = (int)(msecBegin / 86400000L);
            int endDay = (int)(msecEnd / 86400000L);

            // The count is the number of UTC midnights crossed, whatever the clock times are. For
            // example, a begin on day 2 at 10:00 and an end on day 3 at 09:00 give 1 night. Day
            // boundaries here are UTC, not the local calendar days that getHoursAndFullDays
            // compares.
            nights = endDay - beginDay;

        }
        return nights;

    }

    // Calculates total sum of travel expenses, based on sum of cost of all drives
    public double calculateTravelExpenses()  {

        Application application = travel.getApplication();
        Projectile projectile = (Projectile)application.getData("Projectile");

        double travelExpenses = 0;
        double distanceSum = 0;
        Collection drives = getDrives();
        // Drives whose fetch throws or returns null add neither cost nor distance to the totals.
        for (int i = 0; i < drives.size(); i++) {

            Value driveKey = new Value(drives.get(i).documentLinkValue());
            DocumentLink link = driveKey.documentLinkValue();

            Document drive = null;
            try {
                // A DatastoreException or AccessException is passed to the application's handler
                // and drive stays null, so the loop moves on to the next link.
                drive = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            if (drive != null) {
                String alternative = "";
                Drive driveUtil = new Drive(drive);
                alternative = driveUtil.getAlternative();
                // Index 0 of the driveCost pair is the internal amount; travelCost adds index 1 to
                // the external side.
                travelExpenses += driveUtil.driveCost(alternative)[0];
                // Only drives that were fetched add to distanceSum, which sets the passenger fee
                // below.
                distanceSum += drive.doubleValue("Distance");
            }
        }

        // Add passenger fees
        travelExpenses += getPassengerExpenses(travel, distanceSum);

        // The result is the sum of the internal drive costs plus distanceSum times the configured
        // passenger rate times PassengerNumber.
        return travelExpenses;

    }

    // Calculates total sum of receipt expenses, based on receipts related to travel
    public double calculateReceiptExpenses() {

        Application application = travel.getApplication();

        double receiptExpenses = 0;
        Collection receipts = getReceipts();
        // Receipts that cannot be fetched are skipped, so the sum covers only the receipts that
        // could be read.
        for (int i = 0; i < receipts.size(); i++) {

            Value receiptKey = new Value(receipts.get(i).documentLinkValue());
            DocumentLink link = receiptKey.documentLinkValue();

            Document receipt = null;
            try {
                receipt = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            if (receipt != null) {
                Receipt receiptUtil = new Receipt(receipt);
                // Only net amounts are summed here; travelCost uses the gross amount on its
                // external side by default.
                receiptExpenses += receiptUtil.getAmountNetto();
            }
        }
        return receiptExpenses;

    }

    // Recalculate travel expenses by flat rate
    public double recalculateFlatRate(Document document) {

        // The flat-rate inputs (FlatRate, Foods, FlatRateOvernightStay, NumberOvernightStay) come
        // from the document argument. The begin and end times and the hour split come from the
        // wrapped travel.
        double catExpenses = 0;
        Application application =  travel.getApplication();

        Value country = document.getValue("FlatRate");

        boolean flatRateBox = false;

        // calculate all hour for all periods
        DateTime beginDateTime = getTimeBegin();
        DateTime endDateTime = getTimeEnd();

        double dailyFlatRates = 0;
        // Without both times, no allowance or overnight amount is added at this stage.
        if (beginDateTime != null && endDateTime != null) {

            long travelTime = 0;
            int travelInt = 0;

            double catExpensesFirstDay = 0;
            double catExpensesLastDay = 0;
            String allowance24 = "";
            String allowance14 = "";
            String allowance8 = "";
            int hoursFirstDay = 0;
            int hoursLastDay = 0;
            int wholeDays = 0;

            int[] hoursAndDays = new int[3];
            // The returned array holds the first-day hours, the last-day hours and the count of
            // whole days in between, in that order.
            hoursAndDays = getHoursAndFullDays(travel);
            hoursFirstDay = hoursAndDays[0];
            hoursLastDay  = hoursAndDays[1];
            wholeDays     = hoursAndDays[2];

            double all24 = 0;
            double all14 = 0;
            double all8 = 0;
            double flatRateAmount = 0;

            // fetch travel FlatRate
            DocumentLink countryFlatRateLink = document.documentLinkValue( "FlatRate");
            Document countryFlatRate = null;
            // If the link is missing or the fetch fails, all four rates stay 0, so every allowance
            // and the overnight amount come out as 0.
            if (countryFlatRateLink != null) {

                try {
                    countryFlatRate = application.getDocument( countryFlatRateLink );
                }
                catch (DatastoreException ex) {
                    application.handleException( ex );
                }
                catch (AccessException ex) {
                    application.handleException( ex );
                }
                if (countryFlatRate != null) {
                    all24 = countryFlatRate.doubleValue("DailyAllowance24Internal");
                    all14 = countryFlatRate.doubleValue("DailyAllowance14Internal");
                    all8 = countryFlatRate.doubleValue("DailyAllowance08Internal");
                    flatRateAmount = countryFlatRate.doubleValue("OvernightStayInternal");
                }
            }

            // Tiers are exactly 24 hours for all24, 14 to 23 hours for all14, and 8 to 13 hours
            // for all8; under 8 hours earns nothing. A value of 24 fails both later tests, so only
            // one tier ever applies per day. For example, 16 hours earns all14.
            if (hoursFirstDay == 24) {
                catExpensesFirstDay += all24;
            }
            if (hoursFirstDay < 24 && hoursFirstDay >= 14) {
                catExpensesFirstDay += all14;
            }
            else if (hoursFirstDay < 14 && hoursFirstDay >= 8) {
                catExpensesFirstDay += all8;
            }

            if (hoursLastDay == 24) {
                catExpensesLastDay += all24;
            }
            if (hoursLastDay < 24 && hoursLastDay >= 14) {
                catExpensesLastDay += all14;
            }
            else if (hoursLastDay < 14 && hoursLastDay >= 8) {
                catExpensesLastDay += all8;
            }

            // Example: 2 whole days, 16 first-day hours and 10 last-day hours, with all24 28,
            // all14 14 and all8 6, give 2*28 + 14 + 6 = 76.
            catExpenses = (wholeDays * all24) + catExpensesFirstDay + catExpensesLastDay;
            // The allowance-only total is kept apart before the overnight amount is added, because
            // the breakfast check below compares against it.
            dailyFlatRates = (wholeDays * all24) + catExpensesFirstDay + catExpensesLastDay;

            // count overnight stay
            flatRateBox = document.booleanValue("FlatRateOvernightStay");
            int nights = document.intValue("NumberOvernightStay");

            double amount = 0;

            amount = nights * flatRateAmount;
            // Overnight stays count only when the box is set. For example, 2 nights at a rate of
            // 20 add 40.
            if (flatRateBox == true)  {
                catExpenses += amount;
            }

        }

        // reduce flat rates for provided breakfast
        Collection foods = document.collectionValue("Foods");

        double minusBreakfastHotel = 0;

        // Only foods that can be fetched and whose FoodCost is exactly BreakfastHotel with a
        // non-null Amount are summed for the reduction.
        for (int i = 0; i < foods.size(); i++) {
            Value foodValue = foods.get(i);

            DocumentLink link = foodValue.documentLinkValue();
            link.setAccessControl(false);

            Document food = null;

            try {
                food = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            if (food != null) {
                if (food.getValue("FoodCost") != null && !food.getValue("FoodCost").isNull() && food.stringValue("FoodCost").equals("BreakfastHotel")) {
                    if (food.getValue("Amount") != null && !food.getValue("Amount").isNull()) {
                        minusBreakfastHotel += food.doubleValue("Amount");
                    }
                }
            }
        }
        // The whole breakfast sum is subtracted only when the allowances (without overnight)
        // exceed it; otherwise nothing is subtracted. For example, with allowances of 76,
        // breakfasts of 10 reduce the result by 10, while breakfasts of 80 reduce it by nothing.
        if (dailyFlatRates > minusBreakfastHotel) {
            catExpenses -= minusBreakfastHotel;
        }

        return catExpenses;

    }

    // Calculates travel costs
    public double[] travelCost() {

        // Calling this without an argument uses gross receipt amounts on the external side.
        return travelCost(false);

    }

    // Calculates travel costs
    public double[] travelCost(boolean useNetto) {

        // Index 0 collects the internal amount and index 1 the external amount.
        double[] result = {0, 0};

        Application application = travel.getApplication();

        double amountInternal = 0;
        double amountExternal = 0;

        // Catering expenses
        double cateringExpenses = getCateringExpenses();
        // Catering expenses count the same on both sides.
        amountInternal  += cateringExpenses;
        amountExternal  += cateringExpenses;

        // process drives
        Collection drives = getDrives();

        // process receipts
        Collection receipts = getReceipts();

        double distanceSum = 0;
        double[] driveCost = {0, 0};
        for (int i = 0; i < drives.size(); i++) {

            Value driveKey = new Value(drives.get(i).documentLinkValue());
            DocumentLink link = driveKey.documentLinkValue();

            Document drive = null;
            try {
                drive = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            if (drive != null) {
                Drive driveUtil = new Drive(drive);
                // Each drive yields an internal and external cost pair for its chosen alternative;
                // drives that cannot be fetched add nothing.
                driveCost     = driveUtil.driveCost(driveUtil.getAlternative());
                amountInternal += driveCost[0];
                amountExternal += driveCost[1];
                distanceSum += drive.doubleValue("Distance");
            }
        }

        // Add passenger fees
        amountInternal += getPassengerExpenses(travel, distanceSum);
        // The passenger fee is computed again with the same inputs, so both sides receive the same
        // amount.
        amountExternal += getPassengerExpenses(travel, distanceSum);

        for (int i = 0; i < receipts.size(); i++) {

            Value receiptKey = new Value(receipts.get(i).documentLinkValue());
            DocumentLink link = receiptKey.documentLinkValue();
            Document receipt = null;

            try {
                receipt = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            if (receipt != null) {
                Receipt receiptUtil = new Receipt(receipt);
                // Internal always takes the net amount. External takes gross unless useNetto is
                // set; for example, a receipt with net 100 and gross 119 adds 100 internally and
                // either 119 or 100 externally.
                amountInternal += receiptUtil.getAmountNetto();
                if (useNetto == false) {
                    amountExternal += receiptUtil.getAmountBrutto();
                }
                else {
                    amountExternal += receiptUtil.getAmountNetto();
                }
            }
        }
        result[0] = amountInternal; result[1] = amountExternal;

        return result;

    }

    // Calculates travel distance costs
    public static double[] getTravelDistanceCost(Document travel) {

        // Mirrors the drive and passenger part of travelCost without catering or receipts. It
        // works on any travel document, and splitTravelForDatev uses index 0 of its result.
        double[] result = {0, 0};

        Application application = travel.getApplication();

        double amountInternal = 0;
        double amountExternal = 0;

        // process drives
        Collection drives = travel.collectionValue("Drives");

        double distanceSum = 0;
        double[] driveCost = {0, 0};
        for (int i = 0; i < drives.size(); i++) {

            Value driveKey = new Value(drives.get(i).documentLinkValue());
            DocumentLink link = driveKey.documentLinkValue();

            Document drive = null;
            try {
                drive = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            // Drives that cannot be fetched contribute neither cost nor distance.
            if (drive != null) {
                Drive driveUtil = new Drive(drive);
                driveCost      = driveUtil.driveCost(driveUtil.getAlternative());
                amountInternal += driveCost[0];
                amountExternal += driveCost[1];
                distanceSum += drive.doubleValue("Distance");
            }
        }

        // Add passenger fees
        amountInternal += getPassengerExpenses(travel, distanceSum);
        amountExternal += getPassengerExpenses(travel, distanceSum);

        result[0] = amountInternal; result[1] = amountExternal;

        return result;

    }

    // Calculate passenger expenses
    protected static double getPassengerExpenses(Document travel, double distanceSum) {

        Application application = travel.getApplication();
        Projectile projectile = (Projectile)application.getData("Projectile");

        double passengerSum = 0;

        // Add passenger fees
        int passengerNumber = travel.intValue("PassengerNumber");
        // Without a config document or a non-null DistanceFlatRatePassenger value the rate stays
        // 0, so the fee is 0.
        double distanceFlatRatePassenger = 0;
        Document config = projectile.getConfig();

        // Get flat rate for passenger
        if (config != null && config.getValue("DistanceFlatRatePassenger") != null && !config.getValue("DistanceFlatRatePassenger").isNull()) {
            distanceFlatRatePassenger = config.doubleValue("DistanceFlatRatePassenger");
        }
        // For example, 300 km at a rate of 0.02 with 2 passengers gives 12. A PassengerNumber of 0
        // gives 0.
        passengerSum = distanceSum * distanceFlatRatePassenger * passengerNumber;

        return passengerSum;

    }

    // Returns a dedicated number of hours and days to calculate expenses
    public static int[] getHoursAndFullDays(Document travel) {

        // The array starts as all zeros and is returned as is when a time is null-flagged.
        int[] result = new int[3];
        int hoursFirstDay = 0;
        int hoursLastDay = 0;
        int wholeDays = 0;

        // TimeBegin and TimeEnd must exist as values. If either one is null, no hours or days are
        // counted.
        DateTime beginDateTime = new DateTime();
        DateTime endDateTime = new DateTime();

        if (travel.getValue("TimeBegin").isNull() || travel.getValue("TimeEnd").isNull()) {
            return result;
        }

        if (travel.getValue("TimeBegin").isNull() == false) {
            beginDateTime = travel.dateTimeValue("TimeBegin");
        }
        if (travel.getValue("TimeEnd").isNull() == false) {
            endDateTime = travel.dateTimeValue("TimeEnd");
        }

        // calculate days till dates
        DateTime tb = new DateTime(beginDateTime);
        // Only the hour is fixed, to 11 on the begin date and 12 on the end date, so daysTill is
        // taken between the two dates with begin an hour before end within the day.
        tb.set(Calendar.HOUR_OF_DAY, 11);
        DateTime te = new DateTime(endDateTime);
        te.set(Calendar.HOUR_OF_DAY, 12);
        // A daysTill of 0 or 1 counts as neighbouring days. From 2 upward, the whole days between
        // the first and last day are daysTill minus 1.
        int daysTill = (int) tb.daysTill(te);

        // The same-day test compares only the day of the year.
        int beginDay = beginDateTime.get(Calendar.DAY_OF_YEAR);
        int endDay = endDateTime.get(Calendar.DAY_OF_YEAR);

        long msecs = 0;

        // both dates on same day
        if (beginDay == endDay) {

            // Partial hours are cut off, so 08:30 to 17:10 (8 h 40 min) gives 8. The last-day
            // hours and whole days stay 0, so only the first day can earn a tier.
            msecs = endDateTime.getTime().getTime() - beginDateTime.getTime().getTime();
            hoursFirstDay = new Value(msecs / 3600000L).intValue();

            // begin and end on neighbored calendar day
        }
        else

        if (daysTill < 2) {

            DateTime midnight = null;
            midnight = new DateTime(beginDateTime.getTime().getTime());
            // Hour 24 with minutes, seconds and milliseconds zeroed marks the midnight that ends
            // the begin day. That midnight splits the time into first-day and last-day hours.
            midnight.set(Calendar.HOUR_OF_DAY, 24);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);

            msecs = midnight.getTime().getTime() - beginDateTime.getTime().getTime();
            // For example, a begin at 15:00 and an end the next day at 10:30 give 9 first-day
            // hours and 10 last-day hours, with no whole days.
            hoursFirstDay = new Value(msecs / 3600000L).intValue();

            msecs = endDateTime.getTime().getTime() - midnight.getTime().getTime();
            hoursLastDay = new Value(msecs / 3600000L).intValue();

            // else multiple days in between
        }
        else {

            DateTime midnightFirst = null;
            DateTime midnightLast = null;
            midnightFirst = new DateTime(beginDateTime);
            midnightLast = new DateTime(endDateTime);

            // The first day runs up to the midnight that ends it, and the last day runs from the
            // midnight that starts it, so the days in between are counted only as whole days.
            midnightFirst.set(Calendar.HOUR_OF_DAY, 24);
            midnightFirst.set(Calendar.MINUTE, 0);
            midnightFirst.set(Calendar.SECOND, 0);
            midnightFirst.set(Calendar.MILLISECOND, 0);

            midnightLast.set(Calendar.HOUR_OF_DAY, 0);
            midnightLast.set(Calendar.MINUTE, 0);
            midnightLast.set(Calendar.SECOND, 0);
            midnightLast.set(Calendar.MILLISECOND, 0);

            msecs = midnightFirst.getTime().getTime() - beginDateTime.getTime().getTime();
            // A begin at exactly 00:00 gives 24 hours and so earns the all24 tier; any later begin
            // gives fewer.
            hoursFirstDay = new Value(msecs / 3600000L).intValue();

            msecs = endDateTime.getTime().getTime() - midnightLast.getTime().getTime();
            hoursLastDay = new Value(msecs / 3600000L).intValue();

            // calculate number of days between
            wholeDays = daysTill - 1;

        }
        // Callers rely on this order: index 0 for first-day hours, 1 for last-day hours and 2 for
        // whole days.
        result[0] = hoursFirstDay;
        result[1] = hoursLastDay;
        result[2] = wholeDays;

        return result;

    }

    // calculate Reimbursement for overnight stays
    public static double getOvernightExpenses(Document travel) {

        Application application = travel.getApplication();

        double overNightFlatRateAmount = 0.0;
        double overNightReimbursement = 0.0;

        int nights = 0;

        boolean useFlatRate = travel.booleanValue("FlatRateOvernightStay");
        // The reimbursement is 0 unless the overnight flat-rate flag is set.
        if (useFlatRate == false) return overNightFlatRateAmount;

        // A null night count leaves nights at 0, so the result is 0.
        if (travel.getValue("NumberOvernightStay").isNull() == false) {
            nights = travel.intValue("NumberOvernightStay");
        }

        // The rate stays 0 when FlatRate is unset, the fetch fails or OvernightStayInternal is
        // null.
        if (travel.getValue("FlatRate").isNull() == false) {

            // calculate overnight expenses reimbursement
            DocumentLink flatRateLink = travel.documentLinkValue("FlatRate");
            Document flatRateDoc = null;


            if (flatRateLink != null) {
                try {
                    flatRateDoc = application.getDocument(flatRateLink);
                }
                catch (DatastoreException ex) {
                    application.handleException(ex);
                }
                catch (AccessException ex) {
                    application.handleException(ex);
                }
                if (flatRateDoc != null) {
                    if (flatRateDoc.getValue("OvernightStayInternal").isNull() == false) {
                        overNightFlatRateAmount = flatRateDoc.doubleValue("OvernightStayInternal");
                    }
                }
            }
        }
        // For example, 3 nights at 20 give 60.
        overNightReimbursement = nights * overNightFlatRateAmount;

        return overNightReimbursement;

    }

    // Calculate reimbursement for daily expenses
    public static double getDailyExpenses(Document travel) {

        Application application = travel.getApplication();

        // get sums from Flat Rate doc
        double all24 = 0;
        double all14 = 0;
        double all8 = 0;

        // Each rate is read only when its value is non-null, so a missing tier earns 0 while the
        // other tiers still apply.
        if (travel.getValue("FlatRate").isNull() == false) {

            // fetch travel FlatRate
            DocumentLink flatRateLink = travel.documentLinkValue( "FlatRate");
            Document flatRateDoc = null;

            if (flatRateLink != null) {
                try {
                    flatRateDoc = application.getDocument( flatRateLink );
                }
                catch (DatastoreException ex) {
                    application.handleException( ex );
                }
                catch (AccessException ex) {
                    application.handleException( ex );
                }
                if (flatRateDoc != null ) {
                    if (flatRateDoc.getValue("DailyAllowance24Internal").isNull() == false) {
                        all24 = flatRateDoc.doubleValue("DailyAllowance24Internal");
                    }
                    if (flatRateDoc.getValue("DailyAllowance14Internal").isNull() == false) {
                        all14 = flatRateDoc.doubleValue("DailyAllowance14Internal");
                    }
                    if (flatRateDoc.getValue("DailyAllowance08Internal").isNull() == false) {
                        all8 = flatRateDoc.doubleValue("DailyAllowance08Internal");
                    }
                }
            }
        }

        // calculate daily expenses
        double catExpenses = 0;
        int hoursFirstDay = 0;
        int hoursLastDay = 0;
        int wholeDays = 0;

        int[] hoursAndDays = new int[3];
        hoursAndDays = getHoursAndFullDays(travel);
        hoursFirstDay = hoursAndDays[0];
        hoursLastDay  = hoursAndDays[1];
        wholeDays     = hoursAndDays[2];

        // These are the same tier rules as recalculateFlatRate, but with no overnight amount and
        // no breakfast reduction.
        if (hoursFirstDay == 24) {
            catExpenses += all24;
        }
        if (hoursFirstDay < 24 && hoursFirstDay >= 14) {
            catExpenses += all14;
        }
        else if (hoursFirstDay < 14 && hoursFirstDay >= 8) {
            catExpenses += all8;
        }

        if (hoursLastDay == 24) {
            catExpenses += all24;
        }
        if (hoursLastDay < 24 && hoursLastDay >= 14) {
            catExpenses += all14;
        }
        else if (hoursLastDay < 14 && hoursLastDay >= 8) {
            catExpenses += all8;
        }

        // For example, 1 whole day at 28, plus 14 for a 15-hour first day, plus nothing for a
        // 5-hour last day, gives 42.
        catExpenses += (wholeDays * all24);

        return catExpenses;

    }

    // Calculate reimbursement for meals
    public static double getMealExpenses(Document travel) {

        Application application = travel.getApplication();

        double mealExpenses = 0.0;

        // Foods that cannot be fetched, or that have no FoodCost or Amount, do not change the sum.
        Collection foods = travel.collectionValue("Foods");
        for (int i = 0; i < foods.size(); i++) {
            Value foodValue = foods.get(i);

            DocumentLink link = foodValue.documentLinkValue();
            link.setAccessControl(false);

            Document food = null;

            try {
                food = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            if (food != null) {
                if (food.getValue("FoodCost") != null && !food.getValue("FoodCost").isNull()) {
                    // Hotel breakfasts are subtracted and every other food cost is added. For
                    // example, a breakfast of 5 and a dinner of 12 give 7; a breakfast alone gives
                    // -5.
                    if (food.stringValue("FoodCost").equals("BreakfastHotel")) {
                        if (food.getValue("Amount") != null && food.getValue("Amount").isNull() == false) {
                            mealExpenses -= food.doubleValue("Amount");
                        }
                    }
                    else {
                        if (food.getValue("Amount") != null && food.getValue("Amount").isNull() == false) {
                            mealExpenses += food.doubleValue("Amount");
                        }
                    }
                }
            }
        }
        return mealExpenses;
    }

    // Split original travel document into vector with several derived documents (TravelOvernight, TravelKilometer, TravelAdvance, TravelCatering) and its receipts
    public static Vector splitTravelForDatev(Document travel) throws CostCenterException {

        Application application = travel.getApplication();
        Vector splitPositions = new Vector();

        // Without the customization document none of the four derived positions are built, and the
        // result holds only the receipts.
        Projectile projectile = (Projectile) application.getData("Projectile");
        Document datevConfig = projectile.getCustomization("Datev");
        if (datevConfig != null) {

            // ************************************************************
            // TravelOverNight
            // ************************************************************
            if (datevConfig.hasValue("UebernachtungsKonto") && !datevConfig.getValue("UebernachtungsKonto").isNull()) {

                String overnightAccount = datevConfig.stringValue("UebernachtungsKonto");

                // Uebernachtungskosten
                double amount = getOvernightExpenses(travel);

                // Summe > 0 => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelOvernightDoc;

                    // If adding a value raises DuplicateValueException, the catch leaves this
                    // position out of the Vector and the split goes on.
                    try {
                        travelOvernightDoc = new DocumentImpl(application);
                        travelOvernightDoc.setType("TravelOvernight");
                        // Travel, Employee, Purpose, ReceiptDate and CounterAccount are copied
                        // from the travel as its Value objects, in the same way for all four
                        // derived positions.
                        travelOvernightDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelOvernightDoc.addValue("Account", new Value(overnightAccount), false);
                        travelOvernightDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelOvernightDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelOvernightDoc.addValue("Sum", new Value(amount), false);
                        // This helper is called once Travel, Account, Employee, Purpose and Sum
                        // are set, and before the booking text is added.
                        DatevUtils.kostenstellenHolen(travelOvernightDoc);

                        String bookingText = "Uebernachtungskst. Reise " + travel.stringValue("Travel");
                        travelOvernightDoc.addValue("BookingText", new Value(bookingText), false);
                        travelOvernightDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelOvernightDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelOvernightDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

            // ************************************************************
            // TravelKilometer
            // ************************************************************
            if (datevConfig.hasValue("KilometerErstattung") && !datevConfig.getValue("KilometerErstattung").isNull()) {

                // The amount is index 0 of getTravelDistanceCost, meaning the internal drive costs
                // plus the passenger fee.
                String kilometerAccount = datevConfig.stringValue("KilometerErstattung");

                // Kilometererstattungskosten
                double amount = getTravelDistanceCost(travel)[0];

                // Summe > 0 => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelKilometerDoc;

                    try {
                        travelKilometerDoc = new DocumentImpl(application);
                        travelKilometerDoc.setType("TravelKilometer");
                        travelKilometerDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelKilometerDoc.addValue("Account", new Value(kilometerAccount), false);
                        travelKilometerDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelKilometerDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelKilometerDoc.addValue("Sum", new Value(amount), false);
                        DatevUtils.kostenstellenHolen(travelKilometerDoc);

                        String bookingText = "Kilometererst. Reise " + travel.stringValue("Travel");
                        travelKilometerDoc.addValue("BookingText", new Value(bookingText), false);
                        travelKilometerDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelKilometerDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelKilometerDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

            // ************************************************************
            // TravelAdvance
            // ************************************************************
            if (datevConfig.hasValue("Vorschuss") && !datevConfig.getValue("Vorschuss").isNull()) {

                String advanceAccount = datevConfig.stringValue("Vorschuss");

                // Vorschuss
                double amount = 0.0;
                // A missing or null Advance leaves the amount at 0, so no position is built.
                if (travel.hasValue("Advance") && !travel.getValue("Advance").isNull()) {
                    amount = travel.doubleValue("Advance");
                }

                // Summe > 0 (Vorschuss wird negativ verbucht) => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelAdvanceDoc;

                    try {
                        travelAdvanceDoc = new DocumentImpl(application);
                        travelAdvanceDoc.setType("TravelAdvance");
                        travelAdvanceDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelAdvanceDoc.addValue("Account", new Value(advanceAccount), false);
                        travelAdvanceDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelAdvanceDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        // For example, an Advance of 200 is booked with a Sum of -200.
                        travelAdvanceDoc.addValue("Sum", new Value(0 - amount), false); // negativ verbuchen
                        DatevUtils.kostenstellenHolen(travelAdvanceDoc);

                        String bookingText = "Vorschuss. Reise " + travel.stringValue("Travel");
                        travelAdvanceDoc.addValue("BookingText", new Value(bookingText), false);
                        travelAdvanceDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelAdvanceDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelAdvanceDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

            // ************************************************************
            // TravelCatering
            // ************************************************************
            if (datevConfig.hasValue("Verpflegungsmehraufwand") && !datevConfig.getValue("Verpflegungsmehraufwand").isNull()) {

                // The amount combines the daily allowances with the meal balance from
                // getMealExpenses. For example, allowances of 76 with a hotel breakfast of 5 give
                // 71, and a position is built only if that total is positive.
                String advanceAccount = datevConfig.stringValue("Verpflegungsmehraufwand");

                // Verpflegungsmehraufwand
                double amount = getDailyExpenses(travel);
                amount += getMealExpenses(travel);

                // Summe > 0 => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelCateringDoc;

                    try {
                        travelCateringDoc = new DocumentImpl(application);
                        travelCateringDoc.setType("TravelCatering");
                        travelCateringDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelCateringDoc.addValue("Account", new Value(advanceAccount), false);
                        travelCateringDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelCateringDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelCateringDoc.addValue("Sum", new Value(amount), false);
                        DatevUtils.kostenstellenHolen(travelCateringDoc);

                        String bookingText = "VMA Reise " + travel.stringValue("Travel");
                        travelCateringDoc.addValue("BookingText", new Value(bookingText), false);
                        travelCateringDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelCateringDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelCateringDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

        }

        // ************************************************************
        // Receipts
        // ************************************************************
        Collection receipts = travel.collectionValue("Receipts");

        // Receipts follow the derived positions and keep their collection order. Receipts that
        // cannot be fetched are skipped.
        for (int i = 0; i < receipts.size(); i++) {

            DocumentLink link = receipts.get(i).documentLinkValue();
            link.setAccessControl(false);
            Document receiptDoc = null;

            if (link != null) {
                try {
                    receiptDoc = application.getDocument(link);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if (receiptDoc != null) {

                    // A receipt without a cost center or counter account throws
                    // CostCenterException carrying its display name. That aborts the whole split,
                    // so no Vector is returned, not even the positions already built.
                    if (receiptDoc.getValue("CostCenter").isNull()) {
                        throw new CostCenterException (new LocalizedString("Error", "Receipt has no cost center: '$0'", receiptDoc.getDisplayName(false)));
                    }

                    if (receiptDoc.getValue("CounterAccount").isNull()) {
                        throw new CostCenterException (new LocalizedString("Error", "Receipt has no counter account: '$0'", receiptDoc.getDisplayName(false)));
                    }

                    // Add receiptDoc to split
                    splitPositions.addElement(receiptDoc);

                }
            }

        } // for all receipts

        // The order is overnight, kilometer, advance and catering (each only when built), followed
        // by the fetched receipts.
        return splitPositions;

    }

}
