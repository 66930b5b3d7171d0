/*
 * Handles calendar document events; only validity checking does work, creation does nothing.
 * During validation exactly one missing working-time figure is derived from the other two, rounded
 * to two decimals and written back before the generic validator runs, so the validator sees the
 * completed values. The result reaches the caller through the document's validity, since the
 * boolean from valid is not used in actionPerformed.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_Calendar implements ExtendedActionListener {

        public void actionPerformed( ActionEvent e ) throws Exception {

            Document document = ( Document ) e.getSource();

            if ( e.getActionCommand().equals( "AfterCreate" ) ) {

            }
            else if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
              valid(document);
            }
            else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
              acceptChange(document);
            }
        }

        protected boolean valid(Document document) {
          document.getApplication();
          // simple calculation/conversion
          Value hoursDay = document.getValue("WorkingHoursDay");
          Value hoursWeek = document.getValue("WorkingHoursWeek");
          Value daysWeek = document.getValue("WorkingDaysWeek");
          double hoursDayDbl = hoursDay.doubleValue();
          double hoursWeekDbl = hoursWeek.doubleValue();
          double daysWeekDbl = daysWeek.doubleValue();
          // Each branch fires only when exactly one of the three values is zero; with two or more
          // zeros, or none, nothing is derived. Example: 40 hours per week over 5 days gives 8.0
          // hours per day.
          if( hoursDayDbl==0 && hoursWeekDbl!=0 && daysWeekDbl!=0 ) {
            hoursDayDbl = hoursWeekDbl/daysWeekDbl;
            Value v = new Value(hoursDayDbl);
            // Rounding keeps two decimals, for example 40 hours over 3 days gives 13.33 rather
            // than 13.333.
            v.round(2); // TODO: get round digits from application, probably from format
            document.setValue("WorkingHoursDay", v);
          }
          else if( hoursDayDbl!=0 && hoursWeekDbl==0 && daysWeekDbl!=0 ) {
            // Example: 5 days at 7.5 hours gives 37.5 hours per week.
            hoursWeekDbl = daysWeekDbl*hoursDayDbl;
            Value v = new Value(hoursWeekDbl);
            v.round(2);
            document.setValue("WorkingHoursWeek", v);
          }
          else if( hoursDayDbl!=0 && hoursWeekDbl!=0 && daysWeekDbl==0 ) {
            // Example: 38 hours per week at 8 hours per day gives 4.75 days.
            daysWeekDbl = hoursWeekDbl/hoursDayDbl;
            Value v = new Value(daysWeekDbl);
            v.round(2);
            document.setValue("WorkingDaysWeek", v);
          }


            DocumentValidator validator = new DocumentValidator();
            DocumentValidity validity = validator.validate( document );
            acceptChange(document);
            if ( validity == null ) validity = document.getValidity();
            else validity.add(document.getValidity());
            if (validity != null) {
                document.setValidity( validity );
                return false;
            }
            else return true;
        }

        protected boolean acceptChange(Document document) {
          DocumentValidity validity = null;
          if (validity != null) {
            document.setValidity( validity );
            return false;
          }
          else return true;
        }

}
