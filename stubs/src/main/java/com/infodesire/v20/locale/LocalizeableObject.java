// Stand-in for the host framework's LocalizeableObject: written from the callers in both parts.
package com.infodesire.v20.locale;

public class LocalizeableObject {

}
