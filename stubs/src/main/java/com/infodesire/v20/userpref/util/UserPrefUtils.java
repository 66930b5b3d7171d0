// Stand-in for the host framework's UserPrefUtils: a preference with several values as one value
// list.
package com.infodesire.v20.userpref.util;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.userpref.UserPreferences;

public class UserPrefUtils {

  /** All values of the name, in order. */
  public static ValueList getValues( UserPreferences preferences, String name ) {
    ValueListImpl values = new ValueListImpl();
    int count = preferences.count( name );
    for( int i = 0; i < count; i++ ) {
      values.add( preferences.get( name, i ) );
    }
    return values;
  }

  /** Makes the list's values the values of the name. */
  public static void setValues( UserPreferences preferences, String name, ValueList values ) {
    preferences.remove( name );
    for( Value value : values ) {
      preferences.add( name, value );
    }
  }

}
