/*
 * Reads a place's id, name and coordinates from JSON; a missing or mistyped key stops reading
 * there, leaving that field and the later ones null.
 */
package it.melleren.loquis.model;

import java.util.Observable;

import org.json.JSONObject;

public class LoquisPlace extends Observable {
    public String id;
    public String name;
    public Double lat;
    public Double lon;

    public LoquisPlace(JSONObject obj) {
        try {
            id = obj.getString("id");
            name = obj.getString("name");
            lat = obj.getDouble("latitude");
            lon = obj.getDouble("longitude");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
