/*
 * Formats one employee as four '#'-joined fields: personal number, name, first name, and the cost
 * center of the contract valid at the moment of formatting. Each branch adds exactly one entry for
 * the cost center, so a missing contract or cost center gives an empty last field and the field
 * count stays at four. All fields are passed to ExportUtils.format with width 0.
 */
package de.norvovex.modules.aareonSapCo2.employeeExport;

import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.aareonSapCo2.ExportRecord;
import de.norvovex.modules.aareonSapCo2.util.ExportUtils;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;

import java.util.ArrayList;
import java.util.List;

/**
  * An EmployeeRecord stands for one text line in the
  * employee export file.
  */
public class EmployeeRecord implements ExportRecord
{
   private Employee employee;

   
   public EmployeeRecord( Employee employee )
   {
      this.employee = employee;
   }
   

   public String format()
   {
      List line = new ArrayList();
      
      line.add( ExportUtils.format( employee.getPersonalNumber(), true, 0, ' ' ) );
      line.add( ExportUtils.format( employee.getName(), true, 0, ' ' ) );
      line.add( ExportUtils.format( employee.getFirstName(), true, 0, ' ' ) );
      
      DateTime now = new DateTime();
      // Uses the contract valid now, unlike time tracking records, which use the booking date.
      EmployeeContract employeeContract = employee.getContract( now.getTime() );
      if ( employeeContract != null )
      {
         CostCenter costCenter = employeeContract.getCostCenter();
         if ( costCenter != null )
         {
            line.add( ExportUtils.format( costCenter.getId(), true, 0, ' ' ) );
         }
         else
         {
            line.add( "" );
         }
      }
      else
      {
         line.add( "" );
      }

      // Replacing newlines keeps each employee on a single line of the file.
      return CollectionUtils.toString( line, "#" ).replace( '\n', ' ' );
   }
   
   
   
   public Employee getEmployee()
   {
      return employee;
   }
   
   
   
   public void setemployee( Employee employee )
   {
      this.employee = employee;
   }
   
   
   
}
