// Stand-in for the host framework's IntroAccessManager: written from the callers in both parts.
package com.infodesire.v20.intro.access;

public class IntroAccessManager {

}
