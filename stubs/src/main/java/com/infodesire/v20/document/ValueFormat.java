// Stand-in for the host framework's ValueFormat: turns a value into text for output.
package com.infodesire.v20.document;

public interface ValueFormat {

  String format( Value value );

}
