// Stand-in for the host framework's RestrictionManager: the server component the program registers
// its restrictions (rules on what may be changed) with; it holds each restriction's setting by name.
package com.infodesire.v20.access;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestrictionManager {

  private final Map<String, String> restrictions = new LinkedHashMap<String, String>();

  /** Registers (or replaces) the setting of the named restriction. */
  public synchronized void register( String name, String access ) {
    restrictions.put( name, access );
  }

}
