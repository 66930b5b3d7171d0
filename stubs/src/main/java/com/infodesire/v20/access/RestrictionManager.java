// Stand-in for the host framework's RestrictionManager: the server component the program registers
// its restrictions (rules on what may be changed) with.
package com.infodesire.v20.access;

public class RestrictionManager {

}
