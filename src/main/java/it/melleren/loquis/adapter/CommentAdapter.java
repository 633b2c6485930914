/*
 * Renders the comments of a poi (loquis) with author, text, relative time, like count and buttons
 * for like, reply, report and delete. Each tap is forwarded to a CommentListener. The constructor
 * attaches the adapter to the given RecyclerView with a linear layout manager, so it is usable as
 * soon as it is built. In collapsed mode only the first collapsedModeItemCount comments are
 * counted; toggleCollapseMode switches between that and the full list. Report and delete share one
 * click timestamp, which acts as a one-second debounce across all rows.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Comment;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.MyViewHolder> {
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView textView1;
        TextView textView2;
        TextView textView3;
        TextView textViewLikes;
        ImageView imageView;
        ImageView buttonLike;
        RelativeLayout panel;
        TextView buttonReply;
        ImageView buttonReport;
        ImageView buttonDelete;
        LinearLayoutCompat leftLayout;
        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            textView2 = view.findViewById(R.id.text_view2);
            textView3 = view.findViewById(R.id.text_view3);
            textViewLikes = view.findViewById(R.id.text_viewLikes);
            imageView = view.findViewById(R.id.image_view);
            buttonLike = view.findViewById(R.id.buttonLike);
            panel = view.findViewById(R.id.card_poi);
            buttonReply = view.findViewById(R.id.buttonReply);
            buttonReport = view.findViewById(R.id.buttonReport);
            buttonDelete = view.findViewById(R.id.buttonDelete);
            leftLayout = view.findViewById(R.id.leftLayout);
        }
    }
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    public CommentListener commentListener;
    public List<Comment> commentList;
    Context context;
    /**
     * Owner of this poi, who may delete any comment on it. If it is null when binding, the owner
     * check throws inside the inner try. The delete button then stays hidden unless the viewer
     * wrote the comment.
     */
    public Poi loquis;
    /**
     * Shared by the report and delete buttons of every row. A tap on either, within 1000 ms of the
     * last accepted tap anywhere in the list, is dropped.
     */
    private long lastClickTime = 0;
    private int lastLoadedPage = 0;
    public String identifier = null;
    public boolean collapsedMode = true;
    /**
     * Row cap used while collapsedMode is true.
     */
    public int collapsedModeItemCount = 5;

    public CommentAdapter(
            Context context,
            List<Comment> commentList,
            CommentListener commentListener,
            RecyclerView recyclerView,
            int orientation) {
        this.context    = context;
        this.commentListener = commentListener;
        this.commentList   = commentList;
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context, orientation,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
    }

    public void setList(List<Comment> commentList)   {
        this.commentList = commentList;
        notifyDataSetChanged();
    }

    @Override
    public CommentAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Guards against a position beyond the current list, such as one requested after a shorter
        // list was swapped in.
        if (commentList == null || position >= commentList.size()) {
            return;
        }
        // Any failure while binding (missing user, unparsable timestamp, null loquis) is logged.
        // The row's buttons are then cleared; its other views keep what the recycled holder showed.
        try {

            Comment comment = commentList.get(position);
            holder.textView1.setText(comment.user.name);
            holder.textView2.setText(comment.message);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The stored timestamp carries no zone, so it is read as UTC before conversion to
            // epoch milliseconds. getRelativeTimeSpanString then renders it relative to now, for
            // example "5 minutes ago".
            LocalDateTime dateTime = LocalDateTime.parse(comment.timestamp, formatter);
            long timeMs = dateTime.atOffset(ZoneOffset.UTC).toInstant().toEpochMilli();
            String time = DateUtils.getRelativeTimeSpanString(timeMs).toString();
            holder.textView3.setText(time);

            String likes = comment.likes + " " + context.getString(R.string.Like);
            holder.textViewLikes.setText(likes);

            int likeIcon = comment.liked ? R.drawable.baseline_favorite_black_18 : R.drawable.baseline_favorite_border_black_18;
            holder.buttonLike.setImageResource(likeIcon);

            // A comment already reported hides its report button.
            int reportVisibility = comment.reported ? View.GONE : View.VISIBLE;
            holder.buttonReport.setVisibility(reportVisibility);

            // Hidden first, so a recycled holder never keeps a delete button shown for an earlier
            // row. It is shown again only for the comment's author or the poi's owner.
            holder.buttonDelete.setVisibility(View.GONE);
            try {
                int myUserId = UserManager.getInstance().userId();
                // The || short-circuits, so the author of a comment sees delete even when loquis
                // is null.
                boolean commentOfferByMe = (comment.user.userId == myUserId) || (loquis.userId == myUserId);
                reportVisibility = commentOfferByMe ? View.VISIBLE : View.GONE;
                holder.buttonDelete.setVisibility(reportVisibility);
            }
            catch (Exception ignored) {}

            // The left layout is shown only for replies, meaning comments that have a parent.
            if (comment.parent == null) {
                holder.leftLayout.setVisibility(View.GONE);
            } else {
                holder.leftLayout.setVisibility(View.VISIBLE);
            }

            // load user image
            if (comment.user.picture.length() > 0) {
                new DownloadImageTask(holder.imageView)
                        .execute(comment.user.picture);
            } else {
                holder.imageView.setImageResource(R.drawable.placeholder_small);
            }

            holder.buttonReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (commentListener != null) {
                        // Replying to a reply targets its parent, so replies stay one level deep
                        // under a top-level comment.
                        if (comment.parent != null) {
                            commentListener.onCommentReplyRequired(comment.parent);
                        }
                        else {
                            commentListener.onCommentReplyRequired(comment);
                        }
                    }
                }
            });

            holder.buttonLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (commentListener != null) {
                        // Only when the listener returns true are the liked flag and the icon
                        // flipped locally. The like count text is left as bound.
                        boolean result = commentListener.onCommentLikeRequired(comment);
                        // faking user feedback
                        if (result) {
                            comment.liked = !comment.liked;
                            int icon = comment.liked ? R.drawable.baseline_favorite_black_18 : R.drawable.baseline_favorite_border_black_18;
                            holder.buttonLike.setImageResource(icon);
                        }
                    }
                }
            });

            holder.buttonReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // elapsedRealtime is monotonic, so changes to the wall clock cannot break the
                    // debounce.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        LLog.log("AudioPlayer buttonPlay skip");
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    if (commentListener != null) {
                        commentListener.onCommentReportRequired(comment);
                    }
                }
            });

            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        LLog.log("AudioPlayer buttonPlay skip");
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    if (commentListener != null) {
                        commentListener.onCommentDeleteRequired(comment);
                    }
                }
            });
        }
        catch (Exception e) {
            // Clearing the listeners stops click handlers left over from the holder's previous
            // comment from acting on this row.
            LLog.log("comment adapter " + e.getLocalizedMessage());
            holder.buttonDelete.setVisibility(View.GONE);
            holder.buttonReply.setOnClickListener(null);
            holder.buttonLike.setOnClickListener(null);
            holder.buttonReport.setOnClickListener(null);
            holder.buttonDelete.setOnClickListener(null);
        }
    }

    /**
     * Example: 12 comments in collapsed mode give 5 rows, 3 comments give 3 rows, and expanded
     * mode gives all 12.
     */
    @Override
    public int getItemCount() {
        if (commentList == null || (commentList.size() == 0)) {
            return  0;
        }
        int count = commentList.size();
        if (collapsedMode) {
            if (count >= collapsedModeItemCount) {
                return collapsedModeItemCount;
            }
        }
        return  count;
    }

    public void enablePrefetch() {
        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int total = layoutManager.getItemCount();
                    int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    LLog.log("prefetch " + last + "/" + total);
                    if (total == last + 4 && total > 0 && total % 20 == 0) {
                        int newPage = (total / 20) + 1;
                        if (lastLoadedPage != newPage) {
                            LLog.log("prefetch LOAD not implemented");
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            LLog.log("prefetch " + e.getLocalizedMessage());
        }
    }

    /**
     * The item count changes, so the whole list is redrawn.
     */
    public void toggleCollapseMode() {
        collapsedMode = !collapsedMode;
        notifyDataSetChanged();
    }
}
