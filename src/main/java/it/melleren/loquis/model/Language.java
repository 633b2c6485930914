/*
 * Builds a language's display name and code from the language_name and language keys, without
 * throwing on a missing key.
 */
package it.melleren.loquis.model;

import org.json.JSONObject;

public class Language {
    public String name;
    public String code;

    Language(JSONObject item) {
        name = item.optString("language_name");
        code = item.optString("language");
    }
}
