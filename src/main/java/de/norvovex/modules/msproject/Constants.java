/*
 * Supplies the language-specific column headers and literal words that the MS Project
 * import/export writes or expects. A static table, built on the first construction, maps a
 * language name ("German" or "English") to a per-language table from internal codes to output
 * text. Each instance fixes its language when it is built: the application's language, overridden
 * by the config's "MSProject_Language" when that is set. get then resolves a code through both
 * levels and fails loudly on any gap.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.application.Application;

import java.util.Hashtable;

/**
  * Returns constants needed for certain languages in the import/export
  * process.
  */
public class Constants {

    private String language;
    /**
     * Shared by all instances and filled lazily by the first constructor call. It holds nothing
     * until init runs.
     */
    private static Hashtable languages;

    /**
     * The config language wins whenever it is non-null, even if that language has no table. Such a
     * language only fails later, in get.
     */
    public Constants(Application app, Config config) {

        if (languages == null) init();
        language = app.getLanguage();

        if (config.getLanguage() != null) language = config.getLanguage();
    }

    /**
     * Builds a fresh table each call, replacing any earlier one. Besides column names, each
     * language maps literal words used in values (units, yes/no, constraint texts) and the
     * characters ".", ";" and the double quote.
     */
    public static void init() {

        languages = new Hashtable();
        Hashtable c;

        c = new Hashtable();
        languages.put("German", c);

        c.put("Id", "Einmalige_Nr");
        c.put("Name", "Name");
        c.put("Start", "Anfang");
        c.put("End", "Ende");
        c.put("Collective", "Sammelvorgang");
        c.put("Milestone", "Meilenstein");
        c.put("Level", "Gliederungsebene");
        c.put("RessourceNames", "Ressourcennamen");
        c.put("Text1", "Text1");
        c.put("Work", "Arbeit");
        c.put("TrackedWork", "Aktuelle_Arbeit");
        c.put("RemainingWork", "Verbleibende_Arbeit");
        c.put("Predecessors", "Einmalige_Nr_fuer_Vorgaenger");
        c.put("Duration", "Dauer");
        c.put("Share", "Zuordnungseinheiten");
        c.put("Completion", "Zahl19");
        c.put("TimeToCompletion", "Zahl20");
        c.put("UpdatedTimeToCompletion", "Zahl18");
        c.put("CurrentStart", "Aktueller_Anfang");
        c.put("CurrentEnd", "Aktuelles_Ende");
        c.put("SortIndex", "Nr");
        c.put("Constraint", "Einschraenkungsart");

    /////////// Ressources /////////////////////////////////////////////////
        c.put("RessourceId", "Ressource_Einmalige_Nr");
        c.put("RessourceName", "Ressource_Name");
        c.put("RessourceKey", "Ressourcenkuerzel");
        c.put("RessourceStart", "Ressource_Begin");
        c.put("RessourceEnd", "Ressource_Ende");
        c.put("RessourceWork", "Ressource_Arbeit");
        c.put("RessourceTrackedWork", "Ressource_Aktuelle_Arbeit");
        c.put("RessourceRemainingWork", "Ressource_Verbleibende_Arbeit");
        c.put("RessourceCurrentStart", "Ressource_Aktueller_Anfang");
        c.put("RessourceCurrentEnd", "Ressource_Aktuelles_Ende");
        c.put("RessourceCompletion", "Ressource_Zahl19");
        c.put("RessourceTimeToCompletion", "Ressource_Zahl20");
        c.put("RessourceUpdatedTimeToCompletion", "Ressource_Zahl18");

        // Unit and boolean words are rendered in German here, for example "Days" becomes "Tage".
        c.put("Day", "Tag");
        c.put("Days", "Tage");
        c.put("Week", "Woche");
        c.put("Weeks", "Wochen");
        c.put("Hours", "Std.");
        c.put("Yes", "Ja");
        c.put("No", "Nein");
        c.put("as early as possible", "so fr\u00fch wie m\u00f6glich");
        c.put("begin not earlier as", "Anfang nicht fr\u00fcher als");
        // For German, "." maps to ","; the English table keeps ".".
        c.put(".", ",");
        c.put(";", ";");
        c.put("\"", "\"");

        c = new Hashtable();
        languages.put("English", c);

        c.put("Id", "Unique_Id");
        c.put("Name", "Name");
        c.put("Start", "Begin");
        c.put("End", "End");
        c.put("Collective", "Collective");
        c.put("Milestone", "Milestone");
        c.put("Level", "Level");
        c.put("RessourceNames", "Ressourcenames");
        c.put("Text1", "Text1");
        c.put("Work", "Work");
        c.put("RemainingWork", "Remaining_Work");
        c.put("TrackedWork", "Tracked_Work");
        c.put("Predecessors", "Predecessors Unique Id");
        c.put("Duration", "Duration");
        c.put("Share", "Zuordnungseinheiten");
        c.put("Completion", "Number19");
        c.put("TimeToCompletion", "Number20");
        c.put("UpdatedTimeToCompletion", "Number18");
        c.put("CurrentStart", "CurrentStart");
        c.put("CurrentEnd", "CurrentEnd");
        c.put("SortIndex", "No");
        c.put("Constraint", "Constraint");

    /////////// Ressources /////////////////////////////////////////////////
        c.put("RessourceId", "Ressource_Unique_Id");
        c.put("RessourceName", "Ressource_Name");
        c.put("RessourceKey", "Ressource_Key");
        c.put("RessourceStart", "Ressource_Start");
        c.put("RessourceEnd", "Ressource_End");
        c.put("RessourceWork", "Ressource_Work");
        c.put("RessourceTrackedWork", "Ressource_TrackedWork");
        c.put("RessourceRemainingWork", "Ressource_RemainingWork");
        c.put("RessourceCurrentStart", "Ressource_CurrentStart");
        c.put("RessourceCurrentEnd", "Ressource_CurrentEnd");
        c.put("RessourceCompletion", "Ressource_Number19");
        c.put("RessourceTimeToCompletion", "Ressource_Number20");
        c.put("RessourceUpdatedTimeToCompletion", "Ressource_Number18");

        c.put("Day", "Day");
        c.put("Days", "Days");
        c.put("Week", "Week");
        c.put("Weeks", "Weeks");
        c.put("Hours", "Hours");
        c.put("Yes", "Yes");
        c.put("No", "No");
        c.put("as early as possible", "as early as possible");
        c.put("begin not earlier as", "begin not earlier as");
        c.put(".", ".");
        c.put(";", ";");
        c.put("\"", "\"");
    }

    /**
     * Two-step lookup: the language table first, then the code. Example: with language "German",
     * get("Start") returns "Anfang". With language "French", or with an unknown code, a
     * NullPointerException is thrown whose message names the missing language or code.
     */
    public String get(String code) {

        Hashtable h = (Hashtable) languages.get(language);

        if (h == null) throw new NullPointerException("No MSProject constants defined for language '" + language + "'");

        String s = (String) h.get(code);

        if (s == null) throw new NullPointerException("No constant defined for code '" + code + "'");

        return s;
    }
}
