/*
 * Builds a comment from JSON, turning "expanded_replies" into child Comments in replyList. Each
 * child gets a parent link back to this comment. replies keeps the server's count, which the JSON
 * can set apart from replyList's size. Missing keys become "", false or 0, and user stays null
 * when the "user" object is absent.
 */
package it.melleren.loquis.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {
    JSONObject item;
    public User user;
    public String message;
    public String timestamp;
    public String commentId;
    public String inReplyOf;
    public Boolean reported;
    public Boolean liked;
    public Integer likes;
    public Integer replies;
    public Comment parent;
    public ArrayList<Comment> replyList = new ArrayList<>();


    /**
     * Leaves every field null apart from an empty replyList.
     */
    public Comment() {

    }

    public Comment(JSONObject jsonObj) {
        item = jsonObj;
        message = jsonObj.optString("message");
        timestamp = jsonObj.optString("timestamp");
        commentId = jsonObj.optString("id");
        inReplyOf = jsonObj.optString("in_reply_of");
        reported = jsonObj.optBoolean("reported");
        liked = jsonObj.optBoolean("liked");
        likes = jsonObj.optInt("likes");
        replies = jsonObj.optInt("replies");
        try {
            // Parsing stops at the first reply that fails, keeping the replies added before it.
            JSONArray replyArray = jsonObj.getJSONArray("expanded_replies");
            for (int i = 0; i < replyArray.length(); i++) {
                JSONObject replyItem = replyArray.getJSONObject(i);
                Comment reply = new Comment(replyItem);
                reply.parent = this;
                this.replyList.add(reply);
            }

        } catch (Exception e) {
        }

        try {
            JSONObject userJSON = jsonObj.getJSONObject("user");
            user = new User(userJSON);
        } catch (Exception e) {
        }
    }


}
