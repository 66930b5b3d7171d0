/*
 * Models one time-tracking entry on top of TimePeriod: it holds either a start/end range or a bare
 * hour count in hours, never both, plus booking details such as type, name, notes, colors,
 * customer, occupation, location, contract and cost unit. Setters for start and end turn an
 * hours-only entry into a range, open() and close() handle an entry that is still running, and
 * isUniteAble with uniteWith merges matching entries. cutOutDependent returns the parts that lie
 * outside another period. Optional assessable and normalized times travel with the entry and are
 * recomputed when it is closed, united or cut.
 */
package de.norvovex.tracking_2;

import java.util.Calendar;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.Constants;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

public class DependentTimePeriod extends TimePeriod implements TimeTrackerConstants {

	/**
	 * Labels for timeMode (0 START_END, 2 START_ONLY, 1 END_ONLY) and for mode (0 HOURS, 1
	 * HALFDAY, 2 DAY); debug() uses them to print both bytes as text.
	 */
	public static final Constants boundsMap = new Constants();
	public static final Constants modeMap   = new Constants();
	
	
	
	static {
		
		boundsMap.add((byte) 0        , "START_END");
		boundsMap.add((byte) 2	      , "START_ONLY");
		boundsMap.add((byte) 1        , "END_ONLY"  );

		modeMap.add((byte) 0			, "HOURS"  );
		modeMap.add((byte) 1			, "HALFDAY");
		modeMap.add((byte) 2			, "DAY"    );
		
	}
	
	
	
	private TTType type;
	private String name;
	private String note;
	private String internalNote;
	protected DocumentLink customer;
	protected DocumentLink occupation;
	protected String location;
	protected DocumentLink contract;
	protected DocumentLink costUnit;
	private String subType;
	/**
	 * Non-null marks an hours-only entry: isHoursOnly tests this, getStart and getEnd then return
	 * null, and getHours returns this value instead of the range length.
	 */
	protected Double hours;
	
	/**
	 * Null means no assessable time has been set; getAssessableTime then returns a Value built
	 * from (byte) 2 instead of a number.
	 */
	private Double assessableTime;
	
	/**
	 * Kept like assessableTime: null means unset, and close, uniteWith and cutOutDependent
	 * recompute it only when it is set.
	 */
	private Double normalizedTime;
	
	/**
	 * Set by open() and cleared by close(); while it is true, end is a copy of start, and
	 * isUniteAble rejects the entry.
	 */
	protected boolean open;
	private DateTime day;
	/**
	 * Printed through boundsMap; getTimeMode reports 0 for hours-only entries, and close() resets
	 * it to 0.
	 */
	protected byte timeMode;
	/**
	 * Only mode 0 lets setStart and setEnd change the bounds, and equals and isUniteAble accept
	 * only entries with mode 0.
	 */
	protected byte mode;		// how was this timetracker-entry created?
		
	protected String color;
	protected String bgColor;
	
	/**
	 * Same as the full constructor with contract and cost unit left null.
	 */
	public DependentTimePeriod( DateTime day, DateTime start, DateTime end, Double hours, TTType type, String name, String note, String internalNote, 
			String color, String bgColor, DocumentLink customer, DocumentLink occupation, String location,
			byte mode, Object data ) {
		this( day, start, end, hours, type, name, note, internalNote, color, bgColor, customer, occupation, location,
			null, null, mode, data );
	}

	/**
	 * Either start/end or hours may be given. Passing hours together with either bound throws
	 * NullPointerException. With hours null the range is set through super.set, and every new
	 * entry starts closed with timeMode 0.
	 */
	public DependentTimePeriod( DateTime day, DateTime start, DateTime end, Double hours, TTType type, String name, String note, String internalNote, 
			String color, String bgColor, DocumentLink customer, DocumentLink occupation, String location,
			DocumentLink contract, DocumentLink costUnit, byte mode, Object data ) {
		
		if ( ( start != null || end != null ) && hours != null ) {
			throw new NullPointerException( "Invalid initialization of DependentTimePeriod with start/end and hours" );
		}
		else if ( hours == null ) {
			// normal initialization of TimePeriod
			super.set( start, end );
		}

		// set values
		this.day         = day;
		this.hours	     = hours;
		this.data	     = data;
		this.type        = type;
		this.name        = name;
		this.note        = note;
		this.internalNote = internalNote;
		this.color		 = color;
		this.bgColor	 = bgColor;
		this.customer    = customer;
		this.occupation  = occupation;
		this.open	     = false;
		this.timeMode    = (byte) 0;
		this.mode	     = mode;
		this.location    = location;
		this.contract    = contract;
		this.costUnit    = costUnit;
		
		// remove seconds & milliseconds since time-tracking will not go that far 
		this.start.set( Calendar.MILLISECOND, 0 );
		this.start.set( Calendar.SECOND, 0 );
		this.end.set( Calendar.MILLISECOND, 0 );
		this.end.set( Calendar.SECOND, 0 );
	}
	
	
	/**
	 * Copy constructor: bounds, links and the Double values are copied into new objects, so
	 * in-place changes made through getStartObject or getEndObject on the copy leave the original
	 * alone. day, data, type and the strings are shared with the original.
	 */
	public DependentTimePeriod(DependentTimePeriod original){
		if (original.start != null) {
			start = new DateTime(original.start);
		}
		if (original.end != null) {
			end = new DateTime(original.end);
		}
		if (original.hours != null) {
			hours = new Double(original.hours.doubleValue());
		}
		day = original.day;
		type = original.type;
		name = original.name;
		note = original.note;
		internalNote = original.internalNote;
		color = original.color;
		bgColor = original.bgColor;
		timeMode = original.timeMode;
		if (original.customer != null){
			customer = new DocumentLink(original.customer);
		}
		if (original.occupation != null){
			occupation = new DocumentLink(original.occupation);
		}
		location = original.location;
		if (original.contract != null){
			contract = new DocumentLink(original.contract);
		}
		if (original.costUnit != null){
			costUnit = new DocumentLink(original.costUnit);
		}
		subType = original.subType;
		mode = original.mode;
		data = original.data;
		open = original.open;
		if (original.assessableTime != null){
			assessableTime = new Double(original.assessableTime.doubleValue());
		}
		if (original.normalizedTime != null){
			normalizedTime = new Double(original.normalizedTime.doubleValue());
		}
	}
	
	// compares all stored values except for the data object !
	public boolean equals(DependentTimePeriod original){
		// (start != null || end != null) && hours != null can never been!
		if (open && !original.open){
			// Only an open entry compared with a closed one fails here; a closed entry compared
			// with an open one goes on to the later checks.
			return false;
		}else if (type != original.type){
			return false;
		}else if (!(name.equals(original.name))){
			return false;
		}else if (start == null && original.start != null){
			return false;
		}else if (start != null && original.start == null){
			return false;
		}else if (end == null && original.end != null){
			return false;
		}else if (end != null && original.end == null){
			return false;
		}else if (start.compare(original.start) != 0){
			return false;
		}else if (!open && end.compare(original.end) != 0){
			return false;
		}else if (hours != null || original.hours != null){	// "hours" has to be null on both sides
			return false;
		}else if (customer != null && (original.customer == null || !customer.equals(original.customer)) 
				|| customer == null && original.customer != null){
			// contract, cost unit, notes, colors and subType are not part of this comparison.
			return false;
		}else if (occupation != null && (original.occupation == null || !occupation.equals(original.occupation)) 
				|| occupation == null && original.occupation != null){
			return false;
		}else if ((location == null && original.location != null) || (location != null && !location.equals(original.location))){
			return false;
		}else if ((mode != original.mode) || (mode != 0)){	// they have to be the same mode and the mode has to be "HOURS"
			return false;
		}else{
			return true;
		}
	}
	
	public byte getTimeMode() {
		// Hours-only entries always report 0, whatever setTimeMode stored.
		if ( isHoursOnly() ) {
			return (byte) 0;
		}
		
		return timeMode;
	}
	

	public void setTimeMode( byte mode ) {
		this.timeMode = mode;
	}
	
	
	public boolean isOpen() {
	    return open;
	}
	
	
	/**
	 * set end = start, because an open TimePeriod has 0.0 hours.
	 * 
	 * 
	 */
	public void open() {
	    
	    // Hours-only entries cannot be opened; the call returns without any change.
	    if ( hours != null ) {
	        return;
	    }
	    
	    open = true;
	    // A fresh copy, so the open entry spans zero time from start until close() sets the real
	    // end.
	    end = new DateTime( start );
	}
	
	
	/**
	 * sets the open = false and the end of this timeperiod
	 * 
	 * 
	 * @param end
	 */
	public void close( DateTime end ) {
	    
	    // Ignored for hours-only entries, just like open().
	    if ( hours != null ) {
	        return;
	    }
	    
	    open = false;
	    this.end = new DateTime( end );
		// Seconds and milliseconds are cut off, as the constructor does, so the stored end stays
		// at a whole minute.
		this.end.set(Calendar.SECOND, 0);
		this.end.set(Calendar.MILLISECOND, 0);
	    set( start, this.end );
	    
	    setTimeMode( (byte) 0 );
	    
	    // If there are not combined values, set them to the new values.
	    if (assessableTime != null){
	    	// A time that is already set is replaced by getHours() of the closed range, so any
	    	// earlier adjustment is lost; an unset time stays null.
	    	assessableTime = new Double(getHours());
	    }
	    if (normalizedTime != null){
	    	normalizedTime = new Double(getHours());
	    }
	}
	
	
	public void setStart( DateTime start ) {
	    
	    // Entries with mode other than 0 keep their bounds; the call is ignored without notice.
	    if ( mode != 0 ) {
	        return;
	    }
	    
	    this.start = new DateTime( start );
		this.start.set(Calendar.SECOND, 0);
		this.start.set(Calendar.MILLISECOND, 0);
	    
	    // change time mode to START_END
	    if ( hours != null ) {
	        // An hours-only entry becomes a range of the same length: start 08:00 with hours 1.5
	        // gives end 09:30. The minute count is truncated to int, so 1.26 hours (75.6 minutes)
	        // becomes 75 minutes.
	        end = new DateTime( this.start );
	        end.add( Calendar.MINUTE, ( int ) ( hours * 60.0 ) );
	        hours = null;
	    }
	    
	    // While open, the range collapses to the new start so the entry keeps zero length.
	    if ( isOpen() ) {
	        set( this.start, this.start );
	    }
	    else {
	        
	        // will leave hours == null, 
	        // since start/end-time is not open and mode == HOURS
	        set( this.start, end );
	    }
	}
	
	
	public void setEnd( DateTime end ) {
	    
	    // Same guard as setStart: only mode 0 entries can be moved.
	    if ( mode != 0 ) {
	        return;
	    }
	    
	    this.end = new DateTime( end );
		this.end.set(Calendar.SECOND, 0);
		this.end.set(Calendar.MILLISECOND, 0);
	    
	    if ( hours != null ) {
	        // For an hours-only entry start is derived backwards from the new end: end 17:00 with
	        // hours 2 gives start 15:00, again with whole minutes truncated. Unlike setStart, the
	        // open flag is not checked here.
	        start = new DateTime( this.end );
	        start.add( Calendar.MINUTE, ( int ) ( hours * 60.0 * -1.0 ) );
	        hours = null;
	    }
	    
	    // will leave hours == null, 
	    // since start/end-time is not open and mode == HOURS
	    set( start, this.end );
	}

	
	public DateTime getStart() {
		// Returns a copy, so callers cannot change this entry through it; hours-only entries have
		// no bounds and give null.
		if ( isHoursOnly() ) {
			return null;
		}
		
		return new DateTime( start );
	}
	

	public DateTime getEnd() {
		if ( isHoursOnly() ) {
			return null;
		}
		
		return new DateTime( end );
	}

	
	/**
	 * Should NOT BE COPIED SINCE ONLY INTERNAL USE !!!
	 * 
	 * 
	 * 
	 * @return DateTime start
	 */
	public DateTime getStartObject() {
		// Returns the live field, so changes made to it change this entry directly; null for
		// hours-only entries.
		if ( isHoursOnly() ) {
			return null;
		}
		
		return start;
	}
	

	/**
	 * Should NOT BE COPIED SINCE ONLY INTERNAL USE !!!
	 * 
	 * 
	 * 
	 * @return DateTime end
	 */
	public DateTime getEndObject() {
		if ( isHoursOnly() ) {
			return null;
		}
		
		return end;
	}
	
	/**
	 * Checks in order: equal type, name, note, internal note, color and bgColor (two nulls count
	 * as equal), neither entry open, equal customer, occupation, contract and cost unit, and mode
	 * 0 on both sides. Two hours-only entries are then unitable without comparing location or
	 * range. An hours-only entry never unites with a range, and two ranges also need equal
	 * locations and an overlap.
	 */
	public boolean isUniteAble( DependentTimePeriod t ) {
	    
	    // Type
	    if ( type != t.type ) {
	        return false;
	    }
	    
	    // Name
	    if ( name == null && t.name == null 
	            || 
	            name != null && name.equals( t.name ) ) {
	        // Empty statement: matching names fall through to the next check.
	        ;
	    }
	    else {
	        return false;
	    }
	    
	    // Note
	    if ( note == null && t.note == null 
	            || 
	            note != null && note.equals( t.note ) ) {
	        ;
	    }
	    else {
	        return false;
	    }
	    
	    // Internal Note
	    if ( internalNote == null && t.internalNote == null
	            || 
	            internalNote != null && internalNote.equals( t.internalNote ) ) {
	        ;
	    }
	    else {
	        return false;
	    }
	    
	    // Color
	    if ( color == null && t.color == null 
	            ||
	            color != null && color.equals( t.color ) ) {
	        ;
	    }
	    else {
	        return false;
	    }
		// bgColor
		if ( bgColor == null && t.bgColor == null
				||
				bgColor != null && bgColor.equals( t.bgColor ) ) {
			;
		}
		else {
			return false;
		}

	    // open
	    if ( open || t.open ) {
	        return false;
	    }
	    
	    // customer
	    if ( customer != null && ( t.customer == null || ! customer.equals( t.customer ) )
	            || customer == null && t.customer != null ) {
	        return false;
	    }
	    
	    // occupation
	    if ( occupation != null && ( t.occupation == null || ! occupation.equals( t.occupation ) )
	            || occupation == null && t.occupation != null ) {
	        return false;
	    }
	    
	    // contract
	    if ( contract != null && ( t.contract == null || ! contract.equals( t.contract ) )
	            || contract == null && t.contract != null ) {
	        return false;
	    }
	    
	    // cost unit
	    if ( costUnit != null && ( t.costUnit == null || ! costUnit.equals( t.costUnit ) )
	            || costUnit == null && t.costUnit != null ) {
	        return false;
	    }
	    
	    // mode
	    if ( mode != t.mode || mode != 0 ) {
	        return false;
	    }
	    
	    
	    if ( hours != null && t.hours != null ) {
	        // Two hours-only entries are merged by adding their hours in uniteWith, so location
	        // and overlap are not needed.
	        return true;
	    }
	    // if one is HOURS and the other one isn't
	    else if  ( hours != null ^ t.hours != null ) {
	        return false;
        }
	    
	    
	    // Location
	    if ( location == null && t.location != null
	            || 
	            location != null && ! location.equals( t.location ) ) { 
	        return false;
	    }

	    
	    // Final test for two ranges: they must overlap according to TimePeriod.overlaps.
	    return super.overlaps( t );
	}
	
	
	/**
	 * Adds the hours of two hours-only entries, or lets TimePeriod join two ranges; when that join
	 * fails, nothing else changes and false is returned.
	 */
	public boolean uniteWith( DependentTimePeriod t ) {
	    
	    // Fehler, wenn beide nicht unite-able sind
	    if ( ! isUniteAble( t ) ) {
	        return false;
	    }
	    
	    boolean unite = true;
	    
	    if ( hours != null && t.hours != null ) {
	        hours = new Double( hours.doubleValue() + t.hours.doubleValue() );
	    }
	    else {
	        unite = super.uniteWith( t );
	    }
	    
	    if ( unite ) {
			// A missing side counts as 0, and the sum is capped by the merged length: merged 3
			// hours with assessable times 1 and 2.5 gives 3.5, so 3 is stored; 1 with an unset
			// time gives 1.
			if ( assessableTime != null || t.assessableTime != null ) {
				double ass1 = 0;
				if ( assessableTime != null ) {
					ass1 = assessableTime.doubleValue();
				}
				double ass2 = 0;
				if ( t.assessableTime != null ) {
					ass2 = t.assessableTime.doubleValue();
				}
				if ( getHours() > ass1 + ass2 ) {
					assessableTime = new Double( ( ass1 + ass2 ) );
				}
				else {
					assessableTime = new Double( getHours() );
				}
			}
			// Same rule as for assessableTime: sum of both sides, capped by getHours() of the
			// merged entry.
			if ( normalizedTime != null || t.normalizedTime != null ) {
				double norm1 = 0;
				if ( normalizedTime != null ) {
					norm1 = normalizedTime.doubleValue();
				}
				double norm2 = 0;
				if ( t.normalizedTime != null ) {
					norm2 = t.normalizedTime.doubleValue();
				}
				if ( getHours() > norm1 + norm2 ) {
					normalizedTime = new Double( ( norm1 + norm2 ) );
				}
				else {
					normalizedTime = new Double( getHours() );
				}
			}
		}
	    
	    return unite;
	}
	
	
	public TTType getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}

	
	public void setType( TTType type ) {
	    this.type = type;
	}

	
	public void setName( String name ) {
	    this.name = name;
	}
	
	
	public String getNote() {
		return note;
	}

	
	public String getInternalNote() {
		return internalNote;
	}

	
	public void setNote( String note ) {
	    this.note = note;
	}
	
	
	public void setInternalNote( String internalNote ) {
	    this.internalNote = internalNote;
	}

	
	public Object getData() {
		return data;
	}
	
	
	public DocumentLink getCustomer() {
		return customer;
	}

	
	public void setCustomer( DocumentLink customer ) {
	    this.customer = customer;
	}
	
	
	public DocumentLink getOccupation() {
		return occupation;
	}

	
	public void setOccupation( DocumentLink occupation ) {
	    this.occupation = occupation;
	}
	
	
	public DocumentLink getContract() {
		return contract;
	}

	
	public void setContract( DocumentLink contract ) {
	    this.contract = contract;
	}
	
	
	public DocumentLink getCostUnit() {
		return costUnit;
	}

	
	public void setCostUnit( DocumentLink costUnit ) {
	    this.costUnit = costUnit;
	}
	
	
	public String getSubType() {
		return subType;
	}

	
	public void setSubType( String subType ) {
	    this.subType = subType;
	}
	
	
	public double getHours() {
	    // Hours-only entries return their stored count; ranges return the length computed by
	    // TimePeriod.
	    if ( hours != null ) {
	        return hours.doubleValue();
	    }
		
		return super.getHours();
	}
	
	
	 public void setTimeInHours( double time ) {
	     // Hours-only entries just replace their count; ranges let TimePeriod adjust the bounds.
	     if ( hours != null ) {
	         hours = new Double( time );
	     }
	     else {
	         super.setTimeInHours( time );
	     }
	 }
	
	
	
	/**
	 * Returns a set of TimePeriod-Objects which represent the Times of this Object
	 * outside of period. Cases: 
	 * 
	 * - overlaps completely: 			return empty array
	 * - overlaps not at all: 			return unchanged object in array
	 * - overlaps start and/or end: 	return up to two periods 
	 *  
	 * 
	 * 
	 * @param period
	 * @return the remaining parts of this period
	 */
	public DependentTimePeriod[] cutOutDependent( TimePeriod period ) {
	    
	    // no overlap -> return unchanged object
	    if ( ! overlaps( period ) ) {
	        
		    DependentTimePeriod periods[] = new DependentTimePeriod[ 1 ];
		    periods[ 0 ] = this;
		    return periods;
	    }
		// zero-length closed period -> return an empty array
	    else if ( getHours() == 0 && ! open ) {
		    return new DependentTimePeriod[ 0 ];
	    }
        
	    
	    // Counts the remaining pieces: a tail when period ends strictly inside this range (not on
	    // its end), and a head when period starts strictly inside it (not on its start). This
	    // 08:00-12:00 cut by 10:00-11:00 gives two pieces, 11:00-12:00 first and then 08:00-10:00;
	    // a period that covers the whole range gives an empty array.
	    int counter = 0;
	    
	    // Check for overlap of (start and/or end) -> split this into two parts (maximum)
	    if ( isInside( period.getEnd() ) && period.getEnd().compare( end ) != 0 ) {
	        ++counter;
	    }
	    if ( isInside( period.getStart() ) && period.getStart().compare( start ) != 0 ) {
	        ++counter;
	    }
	    
	    
	    // initialize canvas
	    DependentTimePeriod periods[] = new DependentTimePeriod[ counter ];

	    // fill canvas
	    counter = 0;

	    if ( isInside( period.getEnd() ) && period.getEnd().compare( end ) != 0 ) {
	        periods[ counter ] = new DependentTimePeriod( this );
	        // mode is forced to 0 so setStart is not ignored, then restored to the original mode.
	        periods[ counter ].mode = 0;
	        periods[ counter ].setStart( new DateTime( period.getEnd() ) );
	        periods[ counter ].mode = mode;
	        if (assessableTime != null){
	        	// Each piece gets its own length as assessable or normalized time, not a share of
	        	// the original value.
	        	periods[counter].setAssessableTime(new Value(periods[counter].getHours()));
	        }
	        if (normalizedTime != null){
	        	periods[counter].setNormalizedTime(new Value(periods[counter].getHours()));
	        }
	        ++counter;
	    }
	    if ( isInside( period.getStart() ) && period.getStart().compare( start ) != 0 ) {
	        periods[ counter ] = new DependentTimePeriod( this );
	        // Same handling as the tail: mode 0 so setEnd works, then the original mode is put
	        // back.
	        periods[ counter ].mode = 0;
	        periods[ counter ].setEnd( new DateTime( period.getStart() ) );
	        periods[ counter ].mode = mode;
	        if (assessableTime != null){
	        	periods[counter].setAssessableTime(new Value(periods[counter].getHours()));
	        }
	        if (normalizedTime != null){
	        	periods[counter].setNormalizedTime(new Value(periods[counter].getHours()));
	        }
	    }

		return periods;
	}
	
	/**
	 * The form the newer Table calls, with the time tracker the period belongs to: the pieces are
	 * cut as cutOutDependent( period ) cuts them.
	 */
	public DependentTimePeriod[] cutOutDependent( TimePeriod period, TimeTrackerBase base ) {
		// The base argument is not used; the cut is the same as the single-argument form.
		return cutOutDependent( period );
	}
	
	/**
	 * 
	 * Setzt die berechenbare Zeit auf den übergebenen Wert.
	 * 
	 */
	public void setAssessableTime(Value assessableTime){
		// Both a null argument and a Value whose isNull() is true clear the field.
		if (assessableTime != null && !assessableTime.isNull()){
			this.assessableTime = new Double(assessableTime.doubleValue());
		}else{
			this.assessableTime = null;
		}
	}
	
	/**
	 * 
	 * Gibt die eventuell auf dieser Zeiterfassung liegende Zeit zurück, die nicht
	 * auf Arbeitszeitkonto gebucht werden soll, sondern auf einem anderen.
	 * 
	 * NULL bedeutet hier, dass keine berechenbare Zeit gesetzt wurde!
	 * 
	 */
	public Value getAssessableTime(){
		if (assessableTime == null){
			return new Value((byte) 2);
		}else{
			return new Value(assessableTime.doubleValue());
		}
	}
	
	/**
	 * 
	 * Setzt die normalisierte Zeit auf den übergebenen Wert.
	 * 
	 */
	public void setNormalizedTime(Value normalizedTime){
		// Same rule as setAssessableTime: null or an isNull() Value clears the field.
		if (normalizedTime != null && !normalizedTime.isNull()){
			this.normalizedTime = new Double(normalizedTime.doubleValue());
		}else{
			this.normalizedTime = null;
		}
	}
	
	/**
	 * 
	 * Gibt die eventuell für diesen Tag auf dieser Zeiterfassung liegende normalisierte Zeit
	 * zurück.
	 * 
	 * NULL bedeutet hier, dass keine normalisierte Zeit gesetzt wurde!
	 * 
	 */
	public Value getNormalizedTime(){
		if (normalizedTime == null){
			return new Value((byte) 2);
		}else{
			return new Value(normalizedTime.doubleValue());
		}
	}
	
	/**
	 * Half-open test: ranges that only touch do not count. This 08:00-10:00 and other 10:00-12:00
	 * give false, because the other start is not before end and the other end is not within this
	 * range.
	 */
	public boolean trueOverlapDependent( DependentTimePeriod timePeriod ) {
	    boolean overlap = false;
        if ( timePeriod.getStart().compare( start ) >= 0 && timePeriod.getStart().compare( end ) < 0 ) {
            overlap = true;
        }
        if ( timePeriod.getEnd().compare( start ) > 0 && timePeriod.getEnd().compare( end ) <= 0 ) {
            overlap = true;
        }
        if ( timePeriod.getEnd().compare( end ) >= 0 && timePeriod.getStart().compare( start ) <= 0 ) {
            overlap = true;
        }
        return overlap;
	}
	
	
	/**
	 * Inclusive test: ranges that only touch count as overlapping, so the 08:00-10:00 and
	 * 10:00-12:00 example gives true here.
	 */
	public boolean overlapDependent(TimePeriod timePeriod) {
		if (timePeriod.getStart().compare(start) >= 0 && timePeriod.getStart().compare(end) <= 0) {
			return true;
		} else if (timePeriod.getEnd().compare(start) >= 0 && timePeriod.getEnd().compare(end) <= 0) {
			return true;
		} else if (timePeriod.getEnd().compare(end) >= 0 && timePeriod.getStart().compare(start) <= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setDay( int year, int day ) {
	    
        // Hours-only entries have no bounds to move, so the day stays unchanged.
        if ( hours != null ) {
            return;
        }
	    
	    // Starts from a new DateTime and sets day of year, year and midnight, so d is the first
	    // moment of the chosen day.
	    DateTime d = new DateTime();
	    d.set( Calendar.DAY_OF_YEAR, day );
	    d.set( Calendar.YEAR, year );
    	d.set( Calendar.HOUR_OF_DAY, 0 );
    	d.set( Calendar.MINUTE, 0 );
    	d.set( Calendar.SECOND, 0 );
    	d.set( Calendar.MILLISECOND, 0 );

    	this.day = new DateTime( d );
	    
	    
        // Kontrolle: start und end IN d
    	if ( start.compare( d ) == -1 ) {
    	    start = new DateTime( d );
    	}
    	if ( end.compare( d ) == -1 ) {
    	    end = new DateTime( d );
    	}
    	
    	d.add( Calendar.DAY_OF_YEAR, 1 );
        if ( start.compare( d ) == 1 ) {
            start = new DateTime( d );
        }
        if ( end.compare( d ) == 1 ) {
            end = new DateTime( d );
        }
        
        set( start, end );
	}
	
	
	public boolean isHoursOnly() {
		return hours != null;
	}

	
	public String getLocation() {
		return location;
	}
	
	
	public void setLocation( String location ) {
	    this.location = location;
	}
	
	
	public DateTime getDay() {
		return day;
	}
	
	
	public byte getMode() {
		return mode;
	}
	
	
	public String debug() {
		StringBuffer result = new StringBuffer();
		result.append( "DependentTimePeriod " );
		
		// One line with the date, start and end times, name, hours, an open marker, the type, and
		// timeMode and mode as labels from boundsMap and modeMap.
		result.append( start.getDateString() + ": " + start.getTimeString() + "-" + end.getTimeString() );
		result.append( " '" + name + "' = " + getHours() + "h " );
		
		if ( open ) {
			result.append( " (open) " );
		}
		
		result.append( type + ", " + boundsMap.map( timeMode ) + ", " + modeMap.map( mode ) );
		
		return result.toString();
	}
	
	
	public void setColor( String color ) {
	    this.color = color;
	}
	

	public String getColor() {
		return this.color;
	}
	
	public void setBGColor( String color ) {
		this.bgColor = color;
	}
	
	
	public String getBGColor() {
		return this.bgColor;
	}
	
}
