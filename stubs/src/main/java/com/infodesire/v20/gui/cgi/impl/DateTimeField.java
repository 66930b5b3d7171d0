// Stand-in for the host framework's DateTimeField: the date/time input of a view. The program only asks
// (by reflection) whether it has previous/next buttons; this stand-in has none.
package com.infodesire.v20.gui.cgi.impl;

public class DateTimeField {
}
