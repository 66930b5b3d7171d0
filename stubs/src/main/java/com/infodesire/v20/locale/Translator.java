// Stand-in for the host framework's Translator: written from the callers in both parts.
package com.infodesire.v20.locale;

public class Translator {

}
