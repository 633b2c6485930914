package it.melleren.loquis.model;

import org.json.JSONObject;

/**
 * A channel category from /categories. selected marks the categories that are among the user's
 * interests.
 */
public class Category {
    public String id;
    public String name;
    public String picture;
    public boolean selected = false;

    /**
     * Fields are read in order and the first missing one stops the parse, leaving it and the
     * following fields null; a category without an id is dropped by its callers.
     */
    public Category(JSONObject obj) {
        try {
            id = obj.getString("id");
            name = obj.getString("name");
            picture = obj.getString("picture");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
