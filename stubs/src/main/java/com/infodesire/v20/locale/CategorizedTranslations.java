// Stand-in for the host framework's CategorizedTranslations: written from the callers in both parts.
package com.infodesire.v20.locale;

public class CategorizedTranslations {

}
