package de.norvovex.project.printing;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

/**
 * One printable line of an offer, invoice, delivery note or confirmation. A topic position carries
 * only a name and prints its other columns blank.
 */
public class Position
{
	/**
	 * defines the possible units for positions
	 */
	public static String HOURS 			= "h";
	public static String MANDAYS		= "Pd";
	public static String PIECE			= "pcs";
	public static String FIX_PRICE		= "Fixed price";


	/**
	 * position index number
	 */
	private String positionIndex;

	/**
	 * position name
	 */
	private String name;

	/**
	 * position prize
	 */
	private double totalPrice;

	/**
	 * position price per whatever
	 */
	private double pricePerUnit;

	/**
	 * amount of whatever ( hours, mandays, )
	 */
	private double numberUnits;


	/**
	 * string which says the unit belonging to this position.
	 * some of the units are fix defined, but one
	 * can add a user defined unit
	 */
	private String unitPosition;


	/**
	 * flag to determine if this position is the topic of 
	 * a following sub postions. This flag is used to
	 * print a topic and following sub positions with the
	 * same layout as other normal positions.
	 */
	private boolean isTopicPosition;

	/**
	 * currency this position is addressed in
	 */
	private String currency;
	
	/**
	 * flag which can be used to enforce an empty line
	 * between position a and b
	 */
	private boolean forceEmptyLine;
	
	/**
	 * String which can hold optional notes or remarks
	 */
	private String note;



	/**
	 * Constructor.
	 * Sets up a position depending on the given document type.
	 */
	public Position( Document document, String displayCurrency )
	{
		if ( document.getType().equals( "OfferLine" ) ||
			 document.getType().equals( "InvoiceLine" ) ||
			 document.getType().equals( "DeliveryNoteLine" ) ||
			 document.getType().equals( "ConfirmationLine" ) )
		{
			this.positionIndex 	= document.stringValue( "Position" );
			this.name 			= document.stringValue( "Description" );
			this.numberUnits 	= document.doubleValue( "Hours" );
			// Without a stored unit price it is derived from amount over hours, for example 1200 /
			// 8 = 150. Zero hours give 0 instead of dividing by zero.
			if ( document.hasValue( "UnitPrice" ) )
			{
				this.pricePerUnit 	= document.doubleValue( "UnitPrice" );
			}
			else
			{
				double unitPrice = 0.0;
				double hours = document.doubleValue( "Hours" );
				double amount = document.doubleValue( "AmountExternal" );
				
				if ( hours != 0.0 )
				{
					unitPrice = amount / hours;
				}
				this.pricePerUnit= unitPrice;
			}
			this.totalPrice 	= document.doubleValue( "AmountExternal" );
			this.unitPosition	= "";
			this.isTopicPosition= false;
		}
		
		else if (  document.getType().equals( "Project" ) )
		{
			// Only the name and topic flag are set here. The index and unit stay null, and the
			// numbers stay 0.
			this.name 			= document.getDisplayName( false );
			this.isTopicPosition= true;
		}
		
		else
		{
			// Unknown document types produce an empty, non-topic position.
			this.positionIndex = "";
			this.name = "";
			this.numberUnits = 0.0;
			this.pricePerUnit = 0.0;
			this.totalPrice = 0.0;
			this.unitPosition = "";
			this.isTopicPosition= false;
		}
		
		this.currency		= displayCurrency;
		// The note always starts empty, so the first addNote yields ", text" with a leading
		// separator.
		this.note			= "";
	}


	public String getPositionIndex()
	{
		return this.positionIndex;
	}

	public void setPositionIndex( String positionIndex )
	{
		this.positionIndex = positionIndex;
	}


	public String getName()
	{
		return this.name;
	}

	public void setName( String name )
	{
		this.name = name;
	}


	public double getTotalPrice()
	{
		return this.totalPrice;
	}

	public void setTotalPrice( double totalPrice )
	{
		this.totalPrice = totalPrice;
	}

	/**
	 * Adds to the total instead of replacing it, so several lines can be merged into one position.
	 */
	public void addTotalPrice( double totalPrice )
	{
		this.totalPrice += totalPrice;
	}


	public double getPricePerUnit()
	{
		return this.pricePerUnit;
	}

	public void setPricePerUnit( double pricePerUnit )
	{
		this.pricePerUnit = pricePerUnit;
	}

	
	public double getNumberUnits()
	{
		return this.numberUnits;
	}

	public void setNumberUnits( double numberUnits )
	{
		this.numberUnits = numberUnits;
	}
	
	/**
	 * Adds to the unit count. Merging lines must call this together with addTotalPrice, so that
	 * the printed unit price stays total over units.
	 */
	public void addNumberUnits( double numberUnits )
	{
		this.numberUnits += numberUnits;
	}
	
	
	public String getUnitPosition()
	{
		return this.unitPosition;
	}

	public void setUnitPosition( String unitPosition )
	{
		this.unitPosition = unitPosition;
	}
	
	
	public boolean getIsTopicPosition()
	{
		return this.isTopicPosition;
	}

	public void setIsTopicPosition( boolean isTopicPosition )
	{
		this.isTopicPosition = isTopicPosition;
	}
	
	
	public String getCurrency()
	{
		return this.currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}
	
	
	public boolean getForceEmptyLine()
	{
		return this.forceEmptyLine;
	}

	public void setForceEmptyLine(boolean forceEmptyLine)
	{
		this.forceEmptyLine = forceEmptyLine;
	}

	
	public String getNote()
	{
		return this.note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}
	
	
	public void addNote(String note)
	{
		this.note += ( ", " + note );
	}
	
	
	/**
	 * calls the corresponding template replacer methods to 
	 * print the line of the position to the rtf file.
	 * 
	 * @param templateReplacer	Replacer to replace the wild cards in the template files 
	 * 							with the real values for the current position
	 * @param application	reference to the application object
	 */
	public void printMe( TemplateReplacer templateReplacer, Application application )
	{
		// Requires a PrintingSettings component to be registered. Its precision sets the decimals
		// of the unit count only, while prices always use 2 decimals.
		PrintingSettings printingSettings = (PrintingSettings)application.getComponentOfType( PrintingSettings.class );
		int printPrecisionTime = printingSettings.getPrintingPrecisionTime();
		
		/*
		 * print the position index
		 */
		if ( getIsTopicPosition() || getForceEmptyLine() )
		{
			// Topic positions and forced empty lines get every column filled with an empty value
			// before the name is written, so their index is never printed.
			templateReplacer.replacePosition( "Positionen", "Position", "" );
			templateReplacer.replacePosition( "Positionen", "Bezeichnung", "" );
			templateReplacer.replacePosition( "Positionen", "Anzahl", "" );
			templateReplacer.replacePosition( "Positionen", "Einheit", "" );
			templateReplacer.replacePosition( "Positionen", "Preis/Einheit", "" );
			templateReplacer.replacePosition( "Positionen", "Gesamt-Betrag", "" );
			templateReplacer.replacePosition( "Positionen", "WHR", "" );
			templateReplacer.replacePosition( "Positionen", "ZusatzBemerkung", "" );
			templateReplacer.replacePosition( "Positionen", "Position", "" );
		}
		else
		{
			templateReplacer.replacePosition( "Positionen", "Position", getPositionIndex() );
		}

		
		/*
		 * print the name of the position
		 */
		templateReplacer.replacePosition( "Positionen", "Bezeichnung", getName() );
		// This reads the field directly, which has the same value as getIsTopicPosition().
		if ( !isTopicPosition )
		{
			
			// Number of units
			templateReplacer.replacePosition( "Positionen", "Anzahl", 
					StringUtils.printPrecision( getNumberUnits(), printPrecisionTime ) );

			// Price per unit
			double pricePerUnit = getPricePerUnit();
			double calcPU = 0.0;
			// When units are non-zero, the printed unit price is always total / units and
			// overrides the stored one. For example, 1000 / 8 prints 125.00 even if 120 was
			// stored. With zero units the stored price is printed.
			if ( getNumberUnits() != 0.0 )
			{
				calcPU = getTotalPrice() / getNumberUnits();
				if ( pricePerUnit != calcPU )
				{
					pricePerUnit = calcPU;
				}
			}
		
			// unit position, for example h
			templateReplacer.replacePosition( "Positionen", "Einheit", 
					application.getCaption( "Printing", this.getUnitPosition() ) );
			
			// Price per unit
			templateReplacer.replacePosition( "Positionen", "Preis/Einheit", 
						StringUtils.printPrecision(pricePerUnit, 2) );

			// Total price of this position
			templateReplacer.replacePosition( "Positionen", "Gesamt-Betrag", 
						StringUtils.printPrecision( getTotalPrice(), 2 ) );
	
			// Currency
			templateReplacer.replacePosition( "Positionen", "WHR", getCurrency() );			
			
			templateReplacer.replacePosition( "Positionen", "ZusatzBemerkung", getNote() );
			
		}
		else
		{
			// Topic rows still replace every column, with empty values, so no placeholder is left
			// over in the template.
			templateReplacer.replacePosition( "Positionen", "Anzahl", "" );
			templateReplacer.replacePosition( "Positionen", "Einheit", "" );
			templateReplacer.replacePosition( "Positionen", "Preis/Einheit", "" );
			templateReplacer.replacePosition( "Positionen", "Gesamt-Betrag", "" );
			templateReplacer.replacePosition( "Positionen", "WHR", "" );
			templateReplacer.replacePosition( "Positionen", "ZusatzBemerkung", "" );
		}
	}
}
