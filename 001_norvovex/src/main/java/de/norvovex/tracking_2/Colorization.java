/*
 * Splits a tracked time period into colored pieces, using color definitions filed by period type
 * and item name. addDefinition stores each definition in typeMap. The public colorize gathers the
 * definitions that apply to a period and builds a tree whose nested keys are their conditions. It
 * then walks that tree recursively. At each node checkCondition narrows the times to those meeting
 * the condition, child nodes take their parts first, and the node's own colors are applied to what
 * is left, while parts no definition takes are returned with null colors.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.project.Employee;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Colorization implements TimeTrackerConstants {
 
  
  /**
   * Maps a type name, or "*" for any type, to a map from item name, or "*" for any item, to the
   * list of ColorStructs defined there.
   */
  protected Map typeMap = new HashMap();


  /**
   * Supplies the job state, employee, calendar and restrictions that conditions and ColorStructs
   * rely on.
   */
  private TimeTrackerBase timeTracker;



  public Colorization( TimeTrackerBase timeTracker ) {
    this.timeTracker = timeTracker;
  }
  


  /**
   * Returns the pieces of period on the given day, each a DependentTimePeriod carrying the color
   * of the definition that took it, or null colors if none did.
   */
  public DependentTimePeriod[] colorize( DependentTimePeriod period, 
                                         Day periods,
                                         boolean allowEmpty ) {
    
    boolean open = period.isOpen();
    
    // create conditions by type
    Map conditionMap = new HashMap();
    // Wildcard definitions are added before type-level ones, which come before exact-item ones. So
    // at the same condition path their colors come first in the "COLOR" list and win overlaps.
    Map itemMap = getMap( typeMap, "*" );
    List conditions = getList( itemMap, "*" );
    addConditions( conditionMap, conditions );
    // getMap creates and keeps an empty entry for a type name not seen before, so lookups also
    // grow typeMap.
    itemMap = getMap( typeMap, period.getType().getName() );
    conditions = getList( itemMap, "*" );
    addConditions( conditionMap, conditions );
    conditions = getList( itemMap, period.getName() );
    addConditions( conditionMap, conditions );
    
    period = new DependentTimePeriod( period );
    TimePeriods times = new TimePeriods();
    times.add( period );
    
    List result = new ArrayList();
    // The recursive call returns the parts that received a color, and cutting them out leaves the
    // uncolored remainder.
    times = times.cutOut( colorize( result, periods, period, times, conditionMap, allowEmpty ) );
    
    for( int i = 0; i < times.periodCount(); ++i ) {
      TimePeriod cPeriod = times.getPeriod( i );
      // Zero-hour pieces are dropped unless allowEmpty is set or the period is open.
      if( cPeriod.getHours() == 0.0 && !allowEmpty && !open ) continue;
      DependentTimePeriod colorized
        = new DependentTimePeriod( period );
      colorized.setStart( cPeriod.getStart() );
      colorized.setEnd( cPeriod.getEnd() );
      colorized.setColor( null );
      colorized.setBGColor( null );
      result.add( colorized );
    }
    
    DependentTimePeriod[] array = new DependentTimePeriod[result.size()];
    for( int i = 0; i < result.size(); ++i ) {
      array[i] = (DependentTimePeriod)result.get( i );
    }

    return array;

  }



  /**
   * Colors one node of the condition tree. In conditions, each condition key maps to a child node
   * and "COLOR" maps to this node's ColorStructs. Colored pieces are appended to result, and the
   * returned set is the part of times that this node or its children colored.
   */
  protected TimePeriods colorize( List result,
                                  Day periods,
                                  DependentTimePeriod period, 
                                  TimePeriods times,
                                  Map conditions,
                                  boolean allowEmpty ) {

    boolean open = period.isOpen();

    Iterator keys = conditions.keySet().iterator();

    // Holds the node's input so that the claimed part can be worked out at the end, after times
    // has been narrowed.
    TimePeriods original = new TimePeriods( times );

    while( keys.hasNext() ) {

      String key = (String)keys.next();

      if( key.equals( "COLOR" ) ) continue;

      // Each child sees only what earlier siblings left unclaimed, narrowed to its own condition.
      // HashMap iteration order decides which sibling goes first.
      TimePeriods conditionPeriods
        = checkCondition( key, new DependentTimePeriod( period ), periods, times );

      times = times.cutOut(
                           colorize( result,
                                     periods,
                                     new DependentTimePeriod( period ),
                                     conditionPeriods, 
                                     getMap( conditions, key ),
                                     allowEmpty ) );
    }

    // left tracks what this node has not yet colored, and each colored piece is cut out of it.
    TimePeriods left = new TimePeriods( times );

    List colors = getList( conditions, "COLOR" );

    for( int j = 0; j < colors.size(); ++j ) {

      ColorStruct color = (ColorStruct)colors.get( j );

      if( color != null ) {
        // Each color works on the node's input reduced by left and on its own Restriction. Pieces
        // taken by earlier colors are removed from left, so later colors in the list cannot take
        // them again.
        times = color.cut( original.cut( left ), periods );
      }

      for( int i = 0; i < times.periodCount(); ++i ) {
        TimePeriod cPeriod = times.getPeriod( i );
        if( cPeriod.getHours() == 0.0 && !allowEmpty && !open ) continue;
        DependentTimePeriod colorized
          = new DependentTimePeriod( period );
        colorized.setStart( cPeriod.getStart() );
        colorized.setEnd( cPeriod.getEnd() );
        if( color == null ) {
          colorized.setColor( null );
          colorized.setBGColor( null );
        } else {
          colorized.setColor( color.getColor() );
          colorized.setBGColor( color.getBGColor() );
        }
        result.add( colorized );
        TimePeriods temp = new TimePeriods();
        temp.add( new TimePeriod( colorized ) );
        left = left.cutOut( temp );
      }
    }

    // Claimed part is the input minus what stays uncolored. Example: input 8:00–12:00, one color
    // takes 9:00–10:00, so left is 8–9 and 10–12, and 9–10 is returned.
    TimePeriods set = original.cutOut( left );

    return set;

  }
  
  
  /**
   * Returns the part of times that meets one named condition for this period and day, where an
   * empty set means none. "*" and any name not handled below keep all of times.
   */
  protected TimePeriods checkCondition( String condition,
                                     DependentTimePeriod period,
                                     Day periods,
                                     TimePeriods times  ) {
    
    TimePeriods result = new TimePeriods( times );
    
    if( condition.equals( "*" ) ) {
    } else if( condition.equals( "JobActualClosed" ) ) {
      // Keeps all times only for a job that the tracker reports closed on this day.
      if( period.getType() != TTType.JOB ) return new TimePeriods();
      if( !timeTracker.isJobClosed( period.getName(), periods.getDay() ) ) {
        return new TimePeriods();
      }
    } else if( condition.equals( "WorkingTimeMonthFulFilled" ) ) {
      // Worked hours for the month are the employee's working time without overtime from the first
      // of the month to yesterday, plus today's presence entries other than OverTime.
      Employee employee = new Employee( timeTracker.getEmployee() );

      DateTime startTime = new DateTime( periods.getDay() );
      DateTime endTime = new DateTime( periods.getDay() );
      startTime.set( Calendar.DAY_OF_MONTH, 1 );
      endTime.add( Calendar.DAY_OF_MONTH, -1 );
      double workingTime = 0D;
      // Skips the lookup when the start lies after the end, as on the first of the month, where
      // yesterday falls in the previous month.
      if( startTime.compare( endTime ) != 1 ) {
        workingTime = employee.workTimeExceptOverTime( startTime, endTime );
      }

      Map dayTimes = periods.getTimes();
      Map presences = (Map)dayTimes.get( "Presence" );
      TimePeriods actualDay = new TimePeriods();
      if( presences != null ) {
        Iterator presenceKeys = presences.keySet().iterator();
        while( presenceKeys.hasNext() ) {
          String key = (String)presenceKeys.next();
          if( key.equals( "OverTime" ) ) continue;
          List entries = (List)presences.get( key );
          for( int j = 0; j < entries.size(); ++j ) {
            actualDay.add( (TimePeriod)entries.get( j ) );
          }
        }
      }
      workingTime += (double)actualDay.getTimeInHours();

      // Last day of the month is the first plus one month minus one day, e.g. 1 March gives 31
      // March.
      endTime = new DateTime( startTime );
      endTime.add( Calendar.MONTH, 1 );
      endTime.add( Calendar.DAY_OF_MONTH, -1 );

      // Target hours for the month. Example: 8 hours a day over 20 working days gives 160.
      double required = timeTracker.getCalendar().getWorkingHoursDay()*
        timeTracker.getCalendar().getWorkingDays( startTime, endTime );

      // Once the worked hours exceed the target, all times qualify whatever the period's type.
      if( required < workingTime ) return result;
      if( period.getType() != TTType.PRESENCE ) return new TimePeriods();
      if( period.getName().equals( "OverTime" ) ) return new TimePeriods();

      // Otherwise this presence's periods are consumed in order until the target is crossed; if
      // they run out first, nothing qualifies. Example: required 160, workingTime 158 and a 3-hour
      // period ending 17:00 give hours = 1, so the period becomes 16:00–17:00 and is returned with
      // the remaining periods.
      times = new TimePeriods( times );
      while( required >= workingTime ) {
        if( times.periodCount() == 0 ) {
          return new TimePeriods();
        }
        TimePeriod localPeriod = new TimePeriod( (TimePeriod)times.getPeriod( 0 ) );
        // This removes from and rewrites a local copy of times, not the caller's set.
        times.remove( 0 );
        double hours = localPeriod.getHours();
        if( workingTime + hours > required ) {
          hours = workingTime + hours - required;
          // Split time period
          DateTime start = new DateTime( localPeriod.getEnd() );
          // The int cast truncates to whole minutes, e.g. 1.51 hours becomes 90 minutes.
          start.add( Calendar.MINUTE, (int)-(hours*60D) );
          localPeriod.setStart( start );
          times.add( localPeriod );
          return new TimePeriods( times );
        }
        workingTime += hours;
      }
    }
    
    return result;

  } 
  
  
  protected void addConditions( Map map, List conditions ) {

    for( int i = 0; i < conditions.size(); ++i ) {
      
      addCondition( map, (ColorStruct)conditions.get( i ) );
      
    }

  }


  
  /**
   * Walks or creates one nested map per condition, in the struct's sorted order, and appends the
   * struct to the "COLOR" list at the end. A struct with no conditions lands in the root node's
   * list.
   */
  protected void addCondition( Map map, ColorStruct color ) {
    
    Map conditionMap = map;
    
    for( int i = 0; i < color.conditionCount(); ++i ) {
      conditionMap = getMap( conditionMap, color.getCondition( i ) );
    }

    List conditions = getList( conditionMap, "COLOR" );

    conditions.add( color );
    
  }
  
  
  
  /**
   * The Type string serves both as the typeMap key and, through TTType.forName, as the struct's
   * type. The Item string is both the inner key and the struct's name.
   */
  public void addDefinition( Document definitionDocument ) throws ClassNotFoundException {

    Map itemMap = getMap( typeMap, definitionDocument.stringValue( "Type" ) );
    List conditions = getList( itemMap, definitionDocument.stringValue( "Item" ) );

    ColorStruct color
      = new ColorStruct(TTType.forName(definitionDocument.stringValue("Type")),
                        definitionDocument.stringValue("Item"),
                        definitionDocument.collectionValue("Conditions"),
                        definitionDocument.stringValue("TextColor"),
                        definitionDocument.stringValue("BGColor"),
                        definitionDocument, definitionDocument.stringValue( "Name" ));

    conditions.add( color );

  }

  
  
  protected class ColorStruct {
    
    protected com.infodesire.v20.document.Collection conditions;
    protected String color;
    protected String bgColor;
    protected TTType type;
    protected String name;
    protected String colorName;
    protected Restriction times;


    public ColorStruct( TTType type,
                         String name,
                         com.infodesire.v20.document.Collection conditions, 
                         String color, 
                         String bgColor,
			 Document document, String colorName ) throws ClassNotFoundException {
	// Conditions are sorted with the application's Sorting, so the order of nested keys in
	// addCondition follows that sorting rather than the definition's order.
	this.conditions = new com.infodesire.v20.document.Collection(conditions);
	Sorting sorting = new Sorting(document.getApplication());
	this.conditions.sort( sorting );

      if( color == null || color.trim().equals( "" ) ) this.color = null;
      else this.color = java.lang.Integer.valueOf(color, 16).toString();
      if( bgColor == null || bgColor.trim().equals( "" ) ) this.bgColor = null;
      else this.bgColor = java.lang.Integer.valueOf(bgColor, 16).toString();
      // Built from the whole definition document, and cut later applies it.
      this.times
        = timeTracker.createRestriction(document);
      this.type = type;
      this.name = name;
      this.colorName = colorName;
      
    }
    
    
    public String getColor() {
      return color;
    }
    
    
    public String getBGColor() {
      return bgColor;
    }

    
    public int conditionCount() {
      return conditions.size();
    }
    
    
    public String getCondition( int i ) {
      return conditions.get( i ).stringValue();
    }
    
    
    public TimePeriods cut( TimePeriods periods, Day dependent ) {
      // Restricts periods for this struct's type and item name on the given day.
      TimePeriods p = times.restrict( periods, dependent, type, name, false );
      return p;
    }
    
    
  }
    

  /**
   * Returns the nested map under name, storing a new empty one first if it is missing.
   */
  private static Map getMap( Map map, String name ) {
    Map result = (Map)map.get( name );
    if( result == null ) {
      result = new HashMap();
      map.put( name, result );
    }
    return result;
  }
  
  
  /**
   * Returns the list under name, storing a new empty one first if it is missing.
   */
  private static List getList( Map map, String name ) {
    List result = (List)map.get( name );
    if( result == null ) {
      result = new ArrayList();
      map.put( name, result );
    }
    return result;
  }
  

}
