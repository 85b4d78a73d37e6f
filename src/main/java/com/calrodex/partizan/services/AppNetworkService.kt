/*
 * Declares the Retrofit endpoints the app calls on its API, with shared constants for sizes,
 * comment actions, query-parameter keys and header names. Query endpoints take a free-form map
 * whose keys are meant to be the PARAMS constants. Post and update endpoints send a Comment or
 * Issue as the request body. Each method returns an unexecuted Call, so the caller chooses whether
 * to run it synchronously or enqueue it.
 */
package com.calrodex.partizan.services

import com.calrodex.partizan.models.Comment
import com.calrodex.partizan.models.Data
import com.calrodex.partizan.models.pojo.ApiSettings
import com.calrodex.partizan.models.pojo.Issue
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface AppNetworkService {

    companion object {
        /**
         * These numbers take effect only where callers put them into a query map, since no
         * endpoint here reads them.
         */
        const val NEWS_RESULTS = 20
        const val COMMENTS_RESULTS = 50
        /**
         * These strings fit the {action} segment of updateComment, giving for example
         * /via/api/v5/comment/like.
         */
        const val COMMENT_LIKE = "like"
        const val COMMENT_DISLIKE = "dislike"
        const val COMMENT_FLAG = "flag"

        // PARAMS
        const val PAGE = "p"
        /**
         * A Map holds one value per key, so each of these parameters can be sent at most once per
         * request.
         */
        const val LIMIT = "l"
        const val DATA_TYPE = "dt"
        const val NEWS_TYPE = "nt"
        const val REGION = "r"
        const val SOURCES = "s"
        const val TAG = "tag"
        const val QUERY = "q"
        const val CATEGORIES = "c"
        const val SUBCATEGORIES = "sc"
        const val IDS = "ids"
        const val ID = "id"
        const val TYPE = "t"
        const val PERIOD = "period"
        const val RETRY = "retry"
        const val URL = "url"
        const val VISIT = "visit"
        const val VIDEO = "v"
        const val HASH = "hash"

        // HEADERS
        const val HEADER_APP = "calrodex_app"
        /**
         * No method here declares a header, so these names are only sent if they are added to
         * requests outside these declarations.
         */
        const val HEADER_USER_ID = "calrodex_user_id"
        const val HEADER_APP_VERSION = "calrodex_app_version"
        const val HEADER_REGION = "calrodex_region"
        const val HEADER_DEV = "calrodex_dev"
    }

    // GET
    @GET("/via/api/v5/news")
    fun fetchNews(@QueryMap params: Map<String, String>): Call<Data>

    @GET("/via/api/v5/comments")
    fun fetchComments(@QueryMap params: Map<String, String>): Call<ArrayList<Comment>>

    @GET("/via/api/v5/settings")
    fun fetchSettings(): Call<ApiSettings>

    @GET("/via/api/v5/video")
    fun fetchVideo(@QueryMap params: Map<String, String>): Call<String>

    /**
     * A leading slash makes each path resolve from the host root of the base URL, so this path has
     * no /via/api/v5 prefix.
     */
    @GET("/snippets")
    fun fetchSnippets(@QueryMap params: Map<String, String>): Call<String>

    // POST
    @POST("/via/api/v5/issue")
    fun reportIssue(@Body issue: Issue): Call<String>

    @POST("/via/api/v5/comment")
    fun postComment(@Body comment: Comment): Call<String>

    /**
     * Retrofit substitutes action into the path and URL-encodes it.
     */
    @POST("/via/api/v5/comment/{action}")
    fun updateComment(@Path("action") action: String, @Body comment: Comment): Call<String>

    /**
     * This sends a PUT with the Comment body to the admin route rather than an HTTP DELETE.
     */
    @PUT("/via/api/admin/v1/comment")
    fun deleteComment(@Body comment: Comment): Call<String>

}
