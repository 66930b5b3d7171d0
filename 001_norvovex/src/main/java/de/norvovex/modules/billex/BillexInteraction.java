package de.norvovex.modules.billex;

import com.infodesire.v20.document.Document;

/**
 * The constructor fixes event, source, target and export, and they cannot change afterwards. Only
 * the result can be changed, through setResult.
 */
public class BillexInteraction
  implements BillexConstants
{

  /** Source, if applicable. */
  private Document source;

  /** Target, if applicable. */
  private Document target;

  /** Event type this interaction is about. */
  private byte event;

  /**
   * Flag that indicates export behavior.
   */
  private boolean export;

  /**
   * Result type of the interaction. The default value is
   * {@link #ACTION_CONTINUE}.
   */
  private byte result = ACTION_CONTINUE;

  /**
   * Constructs an instance.
   * 
   * @param event Event type of the interaction.
   * @param source Source, if applicable.
   * @param target Target document, if applicable.
   * @param export Export flag.
   */
  protected BillexInteraction( byte event, Document source, Document target,
    boolean export )
  {
    // Values are stored unchecked: event may be any byte, and source and target may be null.
    setEvent( event );
    setSource( source );
    setTarget( target );
    setExport( export );
  }

  /**
   * Returns the target.
   * 
   * @return Target Document.
   */
  public Document getTarget()
  {
    return target;
  }

  private void setTarget( Document target )
  {
    this.target = target;
  }

  /**
   * Returns the source.
   * 
   * @return Source document.
   */
  public Document getSource()
  {
    return source;
  }

  private void setSource( Document source )
  {
    this.source = source;
  }

  /**
   * Returns the event type.
   * 
   * @return Event type of the interaction.
   */
  public byte getEvent()
  {
    return event;
  }

  private void setEvent( byte event )
  {
    this.event = event;
  }

  /**
   * Returns the export flag.
   * 
   * @return Export flag.
   */
  public boolean getExport()
  {
    return export;
  }

  private void setExport( boolean export )
  {
    this.export = export;
  }

  /**
   * Returns the result of the interaction.
   * 
   * @return Result.
   */
  public byte getResult()
  {
    // Stays ACTION_CONTINUE unless setResult is called.
    return result;
  }

  /**
   * Sets the result of the interaction.
   * 
   * @param result Result of the interaction.
   */
  public void setResult( byte result )
  {
    // Any byte is accepted, not only the ACTION constants.
    this.result = result;
  }
}
