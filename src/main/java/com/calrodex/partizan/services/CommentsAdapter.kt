/*
 * Shows a list of Comment objects as item_comment rows in a RecyclerView. onCreateViewHolder
 * inflates each row and sizes its text, and onBindViewHolder fills the row: avatar, meta line,
 * message, vote counts, and like or dislike icons chosen from the rated-id sets loaded at
 * construction. Whether mOnLoadMoreListener is set picks the mode: a feed with topic headers,
 * reply buttons, eight-line messages and paging, or a plain thread view. Set the listeners before
 * any rows are created, because onCreateViewHolder reads mOnLoadMoreListener. Taps on a row go
 * through one shared click listener to the click and rate listeners.
 */
package com.calrodex.partizan.services

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.partizan.App
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.Comment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.ArrayList
import java.util.HashSet

/**
 * A null commentsList is treated as an empty list.
 */
class CommentsAdapter(private val mApp: App, private val commentsList: ArrayList<Comment>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Read once at construction and applied only in onCreateViewHolder, so a later change affects
     * only rows created after it.
     */
    var fontSize: Float = SettingsManager.getFontSize(mApp)
    /**
     * Comment ids stored as strings, loaded once in init; this class only checks them with
     * contains.
     */
    var mLikedComments: HashSet<String>
    var mDislikedComments: HashSet<String>

    /**
     * Non-null means feed mode: topic headers, reply buttons, truncated messages and onLoadMore
     * paging.
     */
    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnCommentClickListener: OnCommentClickListener? = null
    var mOnCommentRateListener: OnCommentRateListener? = null
    /**
     * When false, onBindViewHolder stops asking for more pages.
     */
    var mMoreCommentsAvailable = true
    var mLargeScreen = false

    init {
        mLikedComments = SettingsManager.getLikedComments(mApp)
        mDislikedComments = SettingsManager.getDislikedComments(mApp)
    }

    override fun getItemCount(): Int {
        // Returns 0 for a null list, so a null list binds no rows.
        return commentsList?.size ?: 0
    }

    /**
     * Shows the first letter of the name on a background colored by the name's hash
     */
    private fun setAvatar(name: String, textView: AppCompatTextView) {
        // For a blank name nothing is set, and the view keeps its earlier text and color.
        if (name.isBlank()) return
        textView.text = Character.toUpperCase(name.trim().first()).toString()
        val colors: TypedArray = textView.context.resources.obtainTypedArray(R.array.avatar_colors)
        // The name's hash picks a palette entry, e.g. hash 21 with an 8-color array gives index 5;
        // Color.GRAY is the fallback if that entry is not a color.
        val color = colors.getColor(Math.abs(name.hashCode()) % colors.length(), Color.GRAY)
        // A TypedArray must be recycled after use; the color value was already copied out.
        colors.recycle()
        (textView.background as GradientDrawable).setColor(color)
    }

    private fun isOwnComment(userId: String?): Boolean {
        return userId == Utils.getUserId(mApp)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates CommentHolder instances.
        val commentHolder = holder as CommentHolder
        val comment = commentsList?.get(position)
        if (comment != null) {
            if (mOnLoadMoreListener != null) {
                // A header is shown only where the topic changes, e.g. items 3 and 4 with the same
                // topic show it at 3 only. Both branches set visibility because holders are
                // reused.
                if (position > 0 && comment.topic == commentsList!![position - 1].topic) {
                    commentHolder.mNewsTitle.visibility = View.GONE
                } else {
                    commentHolder.mNewsTitle.text = comment.topic
                    commentHolder.mNewsTitle.visibility = View.VISIBLE
                }
            } else {
                // Thread mode has no headers and no replies.
                commentHolder.mNewsTitle.visibility = View.GONE
                commentHolder.mCommentReply.visibility = View.GONE
            }

            setAvatar(comment.username, commentHolder.mAvatar)
            // Masking drops the alpha byte, so the HTML color is six hex digits, e.g. 0xFF808080
            // becomes "#808080".
            val grey = String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(mApp, R.color.gray))
            // The meta resource is filled with the username, the gray color and the formatted
            // time, then parsed as HTML.
            commentHolder.mUsername.text = HtmlCompat.fromHtml(mApp.getString(R.string.html_comment_meta, comment.username, grey, Utils.formatTime(mApp, comment.timestamp)), HtmlCompat.FROM_HTML_MODE_COMPACT)

            commentHolder.mMessage.text = comment.message
            commentHolder.mCommentLike.text = comment.likesCount.toString()
            commentHolder.mCommentDislike.text = comment.dislikesCount.toString()

            // Own comments get muted counts and no flag or reply buttons.
            if (isOwnComment(comment.userId)) {
                commentHolder.mCommentLike.setTextColor(ContextCompat.getColor(mApp, R.color.black_smooth))
                commentHolder.mCommentDislike.setTextColor(ContextCompat.getColor(mApp, R.color.black_smooth))
                commentHolder.mCommentFlag.visibility = View.GONE
                commentHolder.mCommentReply.visibility = View.GONE
            } else {
                commentHolder.mCommentLike.setTextColor(ContextCompat.getColor(mApp, R.color.main_color))
                commentHolder.mCommentDislike.setTextColor(ContextCompat.getColor(mApp, R.color.main_color))
                commentHolder.mCommentFlag.visibility = View.VISIBLE
                // In thread mode reply stays hidden by the earlier branch.
                if (mOnLoadMoreListener != null) {
                    commentHolder.mCommentReply.visibility = View.VISIBLE
                }
            }

            when {
                // Order matters: liked wins if an id is in both sets, and the disabled icons show
                // only for own comments that have no rating.
                mLikedComments.contains(comment.id.toString()) -> {
                    commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0)
                    commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
                }
                mDislikedComments.contains(comment.id.toString()) -> {
                    commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                    commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disliked, 0, 0, 0)
                }
                isOwnComment(comment.userId) -> {
                    commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_disabled, 0, 0, 0)
                    commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike_disabled, 0, 0, 0)
                }
                else -> {
                    commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                    commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
                }
            }

            // One listener serves all five buttons, switching on view id. It captures this bind's
            // comment and holder.
            val onClickListener = View.OnClickListener { view ->
                when (view.id) {
                    R.id.comment_news_title -> mOnCommentClickListener?.onCommentTitleClick(comment.newsId)
                    R.id.comment_reply -> mOnCommentClickListener?.onCommentReplyClick(comment)
                    R.id.comment_flag -> mOnCommentRateListener?.onCommentFlagClick(comment)
                    // Ignored for own or already-liked comments. The rate listener is told first,
                    // then the icons and counts update at once.
                    R.id.comment_like -> if (!isOwnComment(comment.userId) && !mLikedComments.contains(comment.id.toString())) {
                        mOnCommentRateListener?.onCommentLikeClick(comment)
                        commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0)
                        commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
                        try {
                            // Counts are read back from the displayed text; a non-numeric text
                            // throws and is caught below.
                            var likesCount = commentHolder.mCommentLike.text.toString().toInt()
                            var dislikesCount = commentHolder.mCommentDislike.text.toString().toInt()
                            commentHolder.mCommentLike.text = (++likesCount).toString()
                            // A previous dislike is taken back, floored at zero, e.g. 5 likes and
                            // 2 dislikes become 6 and 1.
                            if (mDislikedComments.contains(comment.id.toString())) commentHolder.mCommentDislike.text = if (dislikesCount > 0) (--dislikesCount).toString() else "0"
                            // The new counts are written back to the model so a later rebind shows
                            // the same numbers.
                            comment.likesCount = commentHolder.mCommentLike.text.toString().toInt()
                            comment.dislikesCount = commentHolder.mCommentDislike.text.toString().toInt()
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            e.printStackTrace()
                        }
                    }
                    // Mirror of the like case: ignored for own or already-disliked comments.
                    R.id.comment_dislike -> if (!isOwnComment(comment.userId) && !mDislikedComments.contains(comment.id.toString())) {
                        mOnCommentRateListener?.onCommentDislikeClick(comment)
                        commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                        commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disliked, 0, 0, 0)
                        try {
                            var likesCount = commentHolder.mCommentLike.text.toString().toInt()
                            var dislikesCount = commentHolder.mCommentDislike.text.toString().toInt()
                            commentHolder.mCommentDislike.text = (++dislikesCount).toString()
                            // A previous like is taken back, floored at zero.
                            if (mLikedComments.contains(comment.id.toString())) commentHolder.mCommentLike.text = if (likesCount > 0) (--likesCount).toString() else "0"
                            comment.likesCount = commentHolder.mCommentLike.text.toString().toInt()
                            comment.dislikesCount = commentHolder.mCommentDislike.text.toString().toInt()
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            e.printStackTrace()
                        }
                    }
                }
            }

            // Listeners are set again on every bind so a reused view never acts on an older
            // comment.
            commentHolder.mNewsTitle.setOnClickListener(onClickListener)
            commentHolder.mCommentReply.setOnClickListener(onClickListener)
            commentHolder.mCommentFlag.setOnClickListener(onClickListener)
            commentHolder.mCommentLike.setOnClickListener(onClickListener)
            commentHolder.mCommentDislike.setOnClickListener(onClickListener)
        }

        // Runs even when the item is null. It fires only at exactly 25 from the end, e.g. position
        // 75 of 100; lists under 25 items never match.
        if (mMoreCommentsAvailable && position == itemCount - 25) mOnLoadMoreListener?.onLoadMore()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_comment, parent, false)
        val commentHolder = CommentHolder(view)
        // Feed mode caps messages at 8 lines; thread mode removes the cap, since holders from
        // another adapter setup would not share this value.
        if (mOnLoadMoreListener != null) {
            commentHolder.mNewsTitle.visibility = View.VISIBLE
            commentHolder.mMessage.maxLines = 8
        } else {
            commentHolder.mMessage.maxLines = Integer.MAX_VALUE
        }

        // Each size is converted from px to sp and multiplied by the factor, e.g. 14sp at 1.2
        // becomes 16.8sp; the textSize setter takes sp.
        if (fontSize != Utils.FONT_SIZE_DEFAULT) {
            commentHolder.mNewsTitle.textSize = Utils.pxToSp(mApp, commentHolder.mNewsTitle.textSize) * fontSize
            commentHolder.mUsername.textSize = Utils.pxToSp(mApp, commentHolder.mUsername.textSize) * fontSize
            commentHolder.mMessage.textSize = Utils.pxToSp(mApp, commentHolder.mMessage.textSize) * fontSize
            commentHolder.mCommentReply.textSize = Utils.pxToSp(mApp, commentHolder.mCommentReply.textSize) * fontSize
            commentHolder.mCommentFlag.textSize = Utils.pxToSp(mApp, commentHolder.mCommentFlag.textSize) * fontSize
            commentHolder.mCommentLike.textSize = Utils.pxToSp(mApp, commentHolder.mCommentLike.textSize) * fontSize
            commentHolder.mCommentDislike.textSize = Utils.pxToSp(mApp, commentHolder.mCommentDislike.textSize) * fontSize
        }
        return commentHolder
    }

    /**
     * Looks up the row's views once so binding avoids repeated findViewById calls.
     */
    class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mNewsTitle: AppCompatTextView = itemView.findViewById(R.id.comment_news_title)
        var mCommentReply: AppCompatTextView = itemView.findViewById(R.id.comment_reply)
        var mCommentFlag: AppCompatTextView = itemView.findViewById(R.id.comment_flag)
        var mCommentLike: AppCompatTextView = itemView.findViewById(R.id.comment_like)
        var mCommentDislike: AppCompatTextView = itemView.findViewById(R.id.comment_dislike)
        val mAvatar: AppCompatTextView = itemView.findViewById(R.id.comment_avatar)
        val mUsername: AppCompatTextView = itemView.findViewById(R.id.comment_meta)
        val mMessage: AppCompatTextView = itemView.findViewById(R.id.comment_text)
    }

    /**
     * Used to load more comments
     */
    interface OnLoadMoreListener {
        /**
         * Called from onBindViewHolder when the bound position is 25 from the end and
         * mMoreCommentsAvailable is true.
         */
        fun onLoadMore()
    }

    /**
     * Used to handle comment clicks
     */
    interface OnCommentClickListener {
        /**
         * Gets the newsId of the tapped comment's header.
         */
        fun onCommentTitleClick(newsId: Long)
        fun onCommentReplyClick(comment: Comment?)
        fun onCommentDelete(comment: Comment)
    }

    interface OnCommentRateListener {
        /**
         * Called before the adapter changes the icons and counts, and only for comments that are
         * not the user's own.
         */
        fun onCommentLikeClick(comment: Comment)
        fun onCommentDislikeClick(comment: Comment)
        fun onCommentFlagClick(comment: Comment)
    }

    companion object {
        private val LOG_TAG: String = CommentsAdapter::class.java.simpleName
        /**
         * Public read-only alias for the class's simple name.
         */
        val TAG: String get() = LOG_TAG
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so a held row is rebound only to its own position
        // and every new position gets a freshly created row.
        return position
    }
}
