// Stand-in for the host framework's UserPreferences: written from the callers in both parts.
package com.infodesire.v20.userpref;

public class UserPreferences {

}
