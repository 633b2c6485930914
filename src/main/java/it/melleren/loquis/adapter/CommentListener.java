/*
 * Callbacks CommentAdapter uses to pass comment taps out; a true like result makes the row flip
 * its icon.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.Comment;

public interface CommentListener {
    boolean onCommentLikeRequired(Comment comment);
    void onCommentReplyRequired(Comment comment);
    void onCommentReportRequired(Comment comment);
    void onCommentDeleteRequired(Comment comment);
}
