/*
 * Builds a user from a JSON object whose keys differ by source, with later keys overriding earlier
 * ones. The name is taken from name, display_name and username in rising priority.
 */
package it.melleren.loquis.model;

import org.json.JSONObject;

public class User {

    public Integer userId;
    public String picture;
    public String name;

    JSONObject item;

    public User(){



    }

    public User (JSONObject userInfo){
        item = userInfo;
        // Missing keys give optInt's 0 and optString's empty string.
        userId = userInfo.optInt("id");
        picture = userInfo.optString("picture_280");
        name = userInfo.optString("name");

        try {
            name = userInfo.getString("display_name");
        } catch (Exception e){

        }

        try {
            name = userInfo.getString("username");
        } catch (Exception e){

        }

        try {
            // All three keys are read in one try, so if user_name is missing, userId is already
            // replaced while name and picture keep their earlier values.
            userId = userInfo.getInt("user_id");
            name = userInfo.getString("user_name");
            picture = userInfo.getString("user_picture");
        } catch (Exception e){

        }
    }
}
