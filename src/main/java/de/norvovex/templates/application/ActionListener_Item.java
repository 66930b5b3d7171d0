/*
 * Validates item documents and derives Total from SellingPrice multiplied by the number of
 * repeating periods between DateBegin and DateEnd. Only ValidityChecking and AcceptChange do
 * anything; the other commands listed are empty.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Item implements ExtendedActionListener {
	
	
	

    public void actionPerformed (

            ActionEvent      e ) throws Exception
    {

    	Document        document   = (Document) e.getSource ();

		if( e.getActionCommand().equals ( "ValidityChecking" ) ) {

			valid( document );

		} else if( e.getActionCommand().equals ( "AcceptChange" ) ) {

			acceptChange( document );

		} else if( e.getActionCommand().equals ( "AfterInsert" ) ) {


		} else if( e.getActionCommand().equals ( "BeforeDelete" ) ) {


		}

    }





    protected boolean valid (

            Document      	document ) {

		document.getApplication();

		DocumentValidator 	documentValidator= new DocumentValidator();
		DocumentValidity 	valid			 = documentValidator.validate ( document );

		// Eventuelle Aenderungen noch akzeptieren
		acceptChange ( document );

		if( valid == null ) {
			valid = document.getValidity();
		} else {
			valid.add ( document.getValidity() );
		}


		// Total is recomputed only when all four fields exist. An end date before the begin date
		// leaves Total unchanged and flags DateEnd with severity 2.
		if(document.hasValue("DateBegin") && document.hasValue("DateEnd") && document.hasValue("Period") && document.hasValue("Total")) {
            DateTime            begindate           = new DateTime(document.getValue("DateBegin").dateValue());
            DateTime            enddate             = new DateTime(document.getValue("DateEnd").dateValue());
            Value               price               = document.getValue("SellingPrice");
            Value               period              = document.getValue("Period");
            double              douNetamount        = 0;

            douNetamount = price.doubleValue();
            double dresult = douNetamount;

            if(begindate.compare(enddate) <= 0) {
                // presiod starts at the begin date and moves on one period per pass, counting each
                // period start that is not after the end. Monthly from Jan 1 to Mar 15 counts Jan
                // 1, Feb 1 and Mar 1, which is 3. Equal begin and end dates count 1.
                DateTime            presiod         = begindate;
                int                 dcounterPeriod  = 0;

                // Count the periods between begin and end; unknown periods count once
                while(presiod.compare(enddate) <= 0) {
                    if( period.compareTo( (byte) 0, new Value("Daily") ) ) {
                        presiod.add(Calendar.DAY_OF_YEAR,1);
                    } else if( period.compareTo( (byte) 0, new Value("Weekly") ) ) {
                        presiod.add(Calendar.DAY_OF_YEAR,7);
                    } else if( period.compareTo( (byte) 0, new Value("Monthly") ) ) {
                        presiod.add(Calendar.MONTH,1);
                    } else if( period.compareTo( (byte) 0, new Value("Quartal") ) ) {
                        presiod.add(Calendar.MONTH,3);
                    } else if( period.compareTo( (byte) 0, new Value("Halfyearly") ) ) {
                        presiod.add(Calendar.MONTH,6);
                    } else if( period.compareTo( (byte) 0, new Value("Yearly") ) ) {
                        presiod.add(Calendar.YEAR,1);
                    } else {
                        dcounterPeriod = dcounterPeriod + 1;
                        break;
                    }

                    dcounterPeriod = dcounterPeriod + 1;
                }

                // With a SellingPrice of 50 and 3 periods, Total becomes 150, rounded to 6
                // decimals before it is stored.
                dresult = dresult * (double) dcounterPeriod;

                Value vdresult = new Value(dresult);
                vdresult.round(6);
                document.setValue("Total",vdresult);
            } else {
                if( valid == null ) {
                    valid = new DocumentValidity( document, (byte) 2, null );
                }
                valid.invalidateField( "DateEnd", (byte) 2, "Dates of begin and end of period in wrong order" );
            }
		}


		// Any non-null validity, including the document's own, is stored and returns false.
		if( valid != null ) {

			document.setValidity ( valid );

			return false;
		}

		return true;
    }

    protected boolean acceptChange (

            Document      	document ) {

    	DocumentValidity 	valid			 = null;

		if( valid != null ) {

			document.setValidity ( valid );

			return false;
		}

		return true;
    }


	
}
