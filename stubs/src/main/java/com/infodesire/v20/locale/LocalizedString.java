// Stand-in for the host framework's LocalizedString: a text given by a category and a key, shown
// through a Translator (a caption is its key unless a translation is given), with $0, $1, ...
// replaced by the arguments. A null category means the key is literal text. Parts appended
// follow it.
package com.infodesire.v20.locale;

public class LocalizedString extends LocalizeableChain {

  private final String category;
  private final String key;
  private final Object[] args;

  public LocalizedString( String category, String key, Object... args ) {
    this.category = category;
    this.key = key;
    this.args = args == null ? new Object[ 0 ] : args;
  }

  /** An empty chain to append to. */
  public static LocalizeableChain empty() {
    return new LocalizeableChain();
  }

  public String getCategory() {
    return category;
  }

  public String getKey() {
    return key;
  }

  public Object[] getArguments() {
    return args;
  }

  public String toString( Translator translator ) {
    String text = key;
    if( category != null && translator != null && key != null ) {
      String caption = translator.getCaption( category, key );
      if( caption != null ) {
        text = caption;
      }
    }
    if( text == null ) {
      text = "";
    }
    // Highest index first, so $1 does not eat the start of $10.
    for( int i = args.length - 1; i >= 0; i-- ) {
      Object a = args[ i ];
      String s = a instanceof LocalizeableObject ? ( (LocalizeableObject) a ).toString( translator ) : String.valueOf( a );
      text = text.replace( "$" + i, s );
    }
    return text + super.toString( translator );
  }

}
