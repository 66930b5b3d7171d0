// Stand-in for the host framework's LocalizeableObject: something shown as text in a language.
package com.infodesire.v20.locale;

public interface LocalizeableObject {

  String toString( Translator translator );

}
