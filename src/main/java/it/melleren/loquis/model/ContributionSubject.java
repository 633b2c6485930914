/*
 * Reads a subject's name and id from JSON; missing keys become empty strings.
 */
package it.melleren.loquis.model;

import org.json.JSONObject;

public class ContributionSubject {
    public String name;
    public String id;

    ContributionSubject(JSONObject jsonObj){
        name = jsonObj.optString("name");
        id = jsonObj.optString("id");
    }
}
