/*
 * Keeps the app's per-user state in one private SharedPreferences file, one key per setting,
 * behind a stateless object whose methods open that file from the Context they are given. Simple
 * settings are put/get pairs that fall back to a default when nothing is stored. A launch counter,
 * raised by setAppStarted, drives several modulo checks (app-open ad, dialogs, header website,
 * user level). Id collections are string sets that are rewritten by first removing the key and
 * then putting a fresh copy; digested tags are stored as a JSON list and favourite tags as one
 * comma-separated string. initApiSettings parses the JSON saved by setApiSettings, and clean wipes
 * every key at once.
 */
package com.calrodex.partizan.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.text.TextUtils
import com.calrodex.partizan.App
import com.calrodex.partizan.BuildConfig
import com.calrodex.partizan.models.pojo.ApiSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * ApplySharedPref is the lint check that flags commit() where apply() could be used; several
 * methods below commit on purpose, so the caller's thread blocks until the write reaches disk.
 */
@SuppressLint("ApplySharedPref")
object SettingsManager
{
	// Log tag for the Utils.log calls in this object.
	val TAG = SettingsManager::class.java.simpleName

	// Every key below lives in this single file, so clean() resets all of them together.
	private const val PREFERENCES_NAME = "com.calrodex.partizan"

	private const val PREFERENCES_KEY_USER_ID = "user_id"
	private const val PREFERENCES_KEY_COMMENTS_USERNAME = "comments_username"
	private const val PREFERENCES_KEY_MY_COMMENTS = "my_comments"
	private const val PREFERENCES_KEY_LIKED_COMMENTS = "liked_comments"
	private const val PREFERENCES_KEY_DISLIKED_COMMENTS = "disliked_comments"
	private const val PREFERENCES_KEY_APP_VERSION = "app_version"
	private const val PREFERENCES_KEY_LATEST_NEWS = "latest_news"
	private const val PREFERENCES_KEY_POPULAR_TAGS = "popular_tags"
	private const val PREFERENCES_KEY_SOURCES_JSON = "sources_json"
	private const val PREFERENCES_KEY_DIGESTED_TAGS = "digested_tags"
	private const val PREFERENCES_KEY_FAVOURITE_TAGS = "favourite_tags"
	private const val PREFERENCES_KEY_MY_SOURCES = "my_sources"
	private const val PREFERENCES_KEY_FONT_SIZE = "font_size"
	private const val PREFERENCES_KEY_MY_ARCHIVE = "my_archive"
	private const val PREFERENCES_KEY_API_SETTINGS = "api_settings"
	private const val PREFERENCES_KEY_APP_ON_COUNTER = "app_on_counter"
	private const val PREFERENCES_KEY_APP_RATED = "app_rated"
	private const val PREFERENCES_KEY_WEBSITE = "website"
	private const val PREFERENCES_KEY_SHOW_NOTIFICATIONS = "show_notifications"
	private const val PREFERENCES_KEY_LAST_ACTIVE = "last_active"

	// Does nothing when no settings JSON is stored, for example on first run or after clean(). Any
	// exception, such as malformed JSON rejected by Gson, is reported to Crashlytics and
	// swallowed, so startup goes on with whatever settings App already holds.
	fun initApiSettings(app: App)
	{
		try
		{
			val apiSettingsJson = getApiSettings(app)
			if(!TextUtils.isEmpty(apiSettingsJson))
			{
				val apiSettings = Utils.GSON.fromJson(apiSettingsJson, ApiSettings::class.java)
				app.setApiSettings(apiSettings, false)
			}
		} catch(e: Exception)
		{
			FirebaseCrashlytics.getInstance().recordException(e)
			e.printStackTrace()
		}
	}

	fun setLastActive(context: Context)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// Wall-clock time in milliseconds since the epoch.
		editor.putLong(PREFERENCES_KEY_LAST_ACTIVE, System.currentTimeMillis())
		editor.apply()
	}

	fun getLastActive(context: Context): Long
	{
		// With nothing stored the default is the current time, so a caller that computes elapsed
		// time gets roughly zero rather than a huge gap.
		return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getLong(PREFERENCES_KEY_LAST_ACTIVE, System.currentTimeMillis())
	}

	fun setShowNotifications(context: Context, enabled: Boolean)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putBoolean(PREFERENCES_KEY_SHOW_NOTIFICATIONS, enabled)
		editor.apply()
	}

	fun shouldShowNotifications(context: Context): Boolean
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// Notifications count as enabled until setShowNotifications(false) is stored.
		return prefs.getBoolean(PREFERENCES_KEY_SHOW_NOTIFICATIONS, true)
	}

	fun setRated(context: Context, isRated: Boolean = true)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putBoolean(PREFERENCES_KEY_APP_RATED, isRated)
		editor.apply()
	}

	fun isRated(context: Context): Boolean
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// An app counts as unrated until setRated is called.
		return prefs.getBoolean(PREFERENCES_KEY_APP_RATED, false)
	}

	fun setWebsite(context: Context, website: String)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putString(PREFERENCES_KEY_WEBSITE, website)
		editor.apply()
	}

	fun getWebsite(context: Context, isHeader: Boolean): String
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// For header use the site is returned only on launches where the counter is divisible by
		// 3, the same condition as shouldShowAppOpenAd. For example, counter 6 returns the stored
		// site and counter 7 returns "". Counter 0, meaning never started, also passes.
		if(isHeader)
		{
			if(getAppOnCounter(prefs) % 3 != 0)
				return ""
		}

		return prefs.getString(PREFERENCES_KEY_WEBSITE, "") ?: ""
	}

	// Zero means setAppStarted has never run, or clean() has wiped the counter since.
	private fun getAppOnCounter(prefs: SharedPreferences): Int
	{
		return prefs.getInt(PREFERENCES_KEY_APP_ON_COUNTER, 0)
	}

	fun getUserLevel(context: Context): Int
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// Integer division: counters 0 to 5 give level 0, 6 to 11 give level 1, and 13 gives level
		// 2.
		return getAppOnCounter(prefs) / 6
	}

	fun setAppStarted(context: Context)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// apply() updates the in-memory value at once and writes to disk later, so checks made
		// right after this call already see the new count.
		editor.putInt(PREFERENCES_KEY_APP_ON_COUNTER, getAppOnCounter(prefs) + 1)
		editor.apply()
	}

	fun shouldShowAppOpenAd(context: Context): Boolean
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// True every third launch and also at 0. For example, at 12 this and
		// shouldShowNotificationsDialog are both true; at 15 this and shouldShowShareAppDialog are
		// both true.
		return getAppOnCounter(prefs) % 3 == 0
	}

	fun shouldShowNotificationsDialog(context: Context): Boolean
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// True when the counter is a multiple of 4, including 0.
		return getAppOnCounter(prefs) % 4 == 0
	}

	fun shouldShowShareAppDialog(context: Context): Boolean
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// True when the counter is a multiple of 5, including 0.
		return getAppOnCounter(prefs) % 5 == 0
	}

	@SuppressLint("ApplySharedPref")
	fun setUserId(context: Context, userId: String)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putString(PREFERENCES_KEY_USER_ID, userId)
		editor.apply()
	}

	fun getUserId(context: Context): String
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// Empty string when no id has been stored.
		return prefs.getString(PREFERENCES_KEY_USER_ID, "") ?: ""
	}

	fun setFontSize(context: Context, size: Float)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putFloat(PREFERENCES_KEY_FONT_SIZE, size)
		editor.apply()
	}

	fun clean(context: Context)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// Removes every key in the file, including the launch counter, user id, API settings and
		// all stored sets.
		editor.clear()
		editor.apply()
	}

	fun getFontSize(context: Context): Float
	{
		// Falls back to Utils.FONT_SIZE_DEFAULT until a size is saved.
		return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getFloat(PREFERENCES_KEY_FONT_SIZE, Utils.FONT_SIZE_DEFAULT)
	}

	fun setCommentsUsername(context: Context, username: String)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putString(PREFERENCES_KEY_COMMENTS_USERNAME, username)
		editor.apply()
	}

	fun getCommentsUsername(context: Context): String
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		return prefs.getString(PREFERENCES_KEY_COMMENTS_USERNAME, "") ?: ""
	}

	fun getLatestNews(context: Context): String
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		return prefs.getString(PREFERENCES_KEY_LATEST_NEWS, "") ?: ""
	}

	fun setLatestNews(context: Context, json: String)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putString(PREFERENCES_KEY_LATEST_NEWS, json)
		editor.apply()
	}

	fun getSourcesJson(context: Context): String
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		return prefs.getString(PREFERENCES_KEY_SOURCES_JSON, "") ?: ""
	}

	@SuppressLint("ApplySharedPref")
	fun setSourcesJson(context: Context, json: String): Boolean
	{
		val currentSources = getSourcesJson(context)

		// Writes only when nothing is stored yet or the JSON changed. commit() makes the write
		// synchronous.
		if(currentSources.isEmpty() || currentSources != json)
		{
			val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
			val editor = prefs.edit()
			editor.putString(PREFERENCES_KEY_SOURCES_JSON, json)
			editor.commit()
		}

		// The result comes from the old value: true only if something was stored before and the
		// new JSON is longer. For example, 120 chars to 150 gives true, while a first save or
		// identical JSON gives false.
		return currentSources.isNotEmpty() && currentSources.length < json.length
	}

	fun getPopularTags(context: Context): HashSet<String>
	{
		// The empty HashSet default gives callers an empty set instead of null when nothing is
		// stored.
		return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getStringSet(PREFERENCES_KEY_POPULAR_TAGS, HashSet()) as HashSet<String>
	}

	@SuppressLint("ApplySharedPref")
	fun setPopularTags(context: Context, popularTags: ArrayList<String>)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// The key is removed and committed first, so the following put always differs from what is
		// stored and the new set is written.
		editor.remove(PREFERENCES_KEY_POPULAR_TAGS)
		editor.commit()

		val popularTagsEditor = prefs.edit()
		// Copying into a HashSet drops duplicate tags from the list.
		popularTagsEditor.putStringSet(PREFERENCES_KEY_POPULAR_TAGS, HashSet(popularTags))
		popularTagsEditor.apply()
	}

	fun getMySources(context: Context): HashSet<String>
	{
		return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getStringSet(PREFERENCES_KEY_MY_SOURCES, HashSet()) as HashSet<String>
	}

	// Joins the entries in HashSet iteration order, with each one followed by a comma. An empty
	// set gives "", unlike the "0" returned by the comments and archive strings.
	fun getMySourcesString(context: Context): String
	{
		val sourcesSet = getMySources(context)

		val stringBuilder = StringBuilder()

		for(item in sourcesSet)
		{
			stringBuilder.append(item)
			stringBuilder.append(",")
		}

		return stringBuilder.toString()
	}

	@SuppressLint("ApplySharedPref")
	fun addSource(context: Context, source: String)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
		Utils.log(TAG, "addSource() $source")

		// Works on a copy, because SharedPreferences requires that the set returned by
		// getStringSet is never modified.
		val currentSet = HashSet(getMySources(context))
		currentSet.add(source)

		val removerEditor = prefs.edit()
		removerEditor.remove(PREFERENCES_KEY_MY_SOURCES)
		// Remove and put are both committed, so the new set is on disk before this returns.
		removerEditor.commit()

		val editor = prefs.edit()
		editor.putStringSet(PREFERENCES_KEY_MY_SOURCES, currentSet)
		editor.commit()
	}

	@SuppressLint("ApplySharedPref")
	fun removeSource(context: Context, source: String)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
		Utils.log(TAG, "removeSource() $source")

		val currentSet = HashSet(getMySources(context))
		// Removing a source that is absent leaves the set unchanged, but it is still rewritten.
		currentSet.remove(source)

		val editor = prefs.edit()
		editor.remove(PREFERENCES_KEY_MY_SOURCES)
		editor.commit()

		val saverEditor = prefs.edit()
		saverEditor.putStringSet(PREFERENCES_KEY_MY_SOURCES, currentSet)
		saverEditor.commit()
	}

	fun getMyComments(context: Context): HashSet<String>
	{
		return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getStringSet(PREFERENCES_KEY_MY_COMMENTS, HashSet())
				as HashSet<String>
	}

	fun getMyCommentsString(context: Context): String
	{
		var commentsList = ArrayList(getMyComments(context))

		// Entries are parsed as Long, so the sort is numeric: {"9","100"} gives "100,9,". An entry
		// that is not numeric makes toLong throw.
		commentsList.sortByDescending { it.toLong() }

		// Newest (highest) ids first, by number. At most 100 ids are joined, and each is followed
		// by a comma.
		if(commentsList.size > 100)
			commentsList = ArrayList(commentsList.subList(0, 100))

		if(commentsList.isEmpty())
			// "0" stands in for an empty list so the result is never an empty string.
			return "0"

		val stringBuilder = StringBuilder()

		for(item in commentsList)
		{
			stringBuilder.append(item)
			stringBuilder.append(",")
		}

		return stringBuilder.toString()
	}

	@SuppressLint("ApplySharedPref")
	fun addComment(context: Context, newsId: Long)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		// A copy, for the same reason as in addSource: the set from getStringSet must not be
		// changed.
		val currentSet = HashSet(getMyComments(context))
		currentSet.add(newsId.toString())

		val removerEditor = prefs.edit()
		removerEditor.remove(PREFERENCES_KEY_MY_COMMENTS)
		removerEditor.commit()

		val editor = prefs.edit()
		editor.putStringSet(PREFERENCES_KEY_MY_COMMENTS, currentSet)
		editor.apply()
	}

	// Tags go into a list, not a set, so repeats stay; getDigestedTags ranks tags by how often
	// they occur. An empty input returns before any read or write.
	@SuppressLint("ApplySharedPref")
	fun addDigestedTags(context: Context, tags: ArrayList<String>)
	{
		if(tags.isEmpty())
			return

		val currentTagsList = getDigestedTagsList(context)

		try
		{
			// only multi-word tags are collected
			for(item in tags)
				// "partizan" is skipped. The split is on single whitespace characters, so "red
				// star" gives 2 parts and is kept, while "derby" gives 1 and is dropped.
				if(item != "partizan" && item.split(Regex("\\s")).size > 1)
					currentTagsList.add(item)

			// New tags are appended at the end, so once the list passes 200 the cut keeps the
			// newest 200 and drops the oldest entries.
			val tagsListToSave = if(currentTagsList.size > 200)
				ArrayList(currentTagsList.subList(currentTagsList.size - 200, currentTagsList.size))
			else
				currentTagsList

			val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
			val editor = prefs.edit()
			// Saved as a JSON array string that getDigestedTagsList parses back.
			editor.putString(PREFERENCES_KEY_DIGESTED_TAGS, Utils.GSON.toJson(tagsListToSave))
			editor.apply()

		} catch(e: Exception)
		{
			FirebaseCrashlytics.getInstance().recordException(e)
			e.printStackTrace()
		}
	}

	// Returns a new empty list when nothing is stored; otherwise Gson rebuilds the list from JSON.
	// addDigestedTags appends to the returned list before saving it.
	private fun getDigestedTagsList(context: Context): ArrayList<String>
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val json = prefs.getString(PREFERENCES_KEY_DIGESTED_TAGS, "") ?: ""
		if(json.isEmpty())
			return ArrayList()

		val type: Type = object: TypeToken<List<String?>?>() {}.type

		return Utils.GSON.fromJson(json, type)
	}

	fun getDigestedTags(context: Context): List<String>
	{
		val tagsList = getDigestedTagsList(context)
		val tagsMap = HashMap<String, Int>()

		for(item in tagsList)
		{
			var counter = 1

			if(tagsMap.containsKey(item))
				// Counts how often each tag occurs. Tags with equal counts keep HashMap iteration
				// order after the stable sort below.
				counter = tagsMap[item]!! + 1

			tagsMap[item] = counter
		}

		// most frequent tags first
		val sortedMap = tagsMap.toList().sortedByDescending { (_, value) -> value }.toMap()
		Utils.log(TAG, "getDigestedTags: $sortedMap")
		val tagsFromMap = sortedMap.keys.toList()

		// More than 20 distinct tags gives the top 10, 11 to 20 gives the top 5, and 10 or fewer
		// gives all. For example, 25 gives 10, 20 gives 5, and 8 gives 8.
		return if(tagsFromMap.size > 20)
			tagsFromMap.subList(0, 10)
		else if(tagsFromMap.size > 10)
			tagsFromMap.subList(0, 5)
		else
			tagsFromMap
	}

	fun getDigestedTagsString(context: Context): String
	{
		val currentTagsList = getDigestedTags(context)

		if(currentTagsList.isEmpty())
			// With no digested tags the search falls back to "partizan".
			return "partizan"

		val stringBuilder = StringBuilder()
		for(item in currentTagsList)
			// Each tag is followed by a comma, including the last.
			stringBuilder.append(item).append(",")

		val tagsToSearch = stringBuilder.toString()
		Utils.log(TAG, "getDigestedTags: $tagsToSearch")

		return tagsToSearch
	}

	fun getFavouriteTags(context: Context): ArrayList<String>
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val tags = prefs.getString(PREFERENCES_KEY_FAVOURITE_TAGS, "") ?: ""

		val tagsList = ArrayList<String>()

		// Empty parts, such as the one after a trailing comma, are skipped. Entries keep the "*"
		// added by addFavouriteTag, so "b*,a*," gives ["b*", "a*"].
		tags.split(",").forEach {
			if(it.isNotEmpty())
				tagsList.add(it)
		}

		return tagsList
	}

	@SuppressLint("ApplySharedPref")
	fun addFavouriteTag(context: Context, tag: String)
	{
		// The check is a substring test on the set's text form, like "[x, y]", so any tag that
		// appears inside that text passes.
		val popularTags = getPopularTags(context).toString()

		if(!popularTags.contains(tag))
			return // tag isn't actually popular, let's block it

		// Three copies give the tag a count of 3 in getDigestedTags' ranking.
		addDigestedTags(context, arrayListOf(tag, tag, tag)) // add 3x bonus points

		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		var favouriteTags = prefs.getString(PREFERENCES_KEY_FAVOURITE_TAGS, "") ?: ""
		// Moves the tag to the front of a comma-separated list where each entry ends in "*,",
		// dropping any earlier copy first (a whole entry, not the end of another), so the list
		// holds no duplicates. For example, adding "b" to "a*,b*," gives "b*,a*,".
		favouriteTags = "$tag*,${",$favouriteTags".replace(",$tag*,", ",").drop(1)}"

		if(favouriteTags.split(",").size > 10)
			// Caps the list at 10 entries. With exactly 10 entries the trailing comma makes split
			// return 11 parts, so only that comma is cut. Once an 11th entry is added, the cut
			// drops the last and oldest entry.
			favouriteTags = favouriteTags.take(favouriteTags.lastIndexOf(","))

		val editor = prefs.edit()
		editor.putString(PREFERENCES_KEY_FAVOURITE_TAGS, favouriteTags)
		editor.apply()
	}

	@SuppressLint("ApplySharedPref")
	fun deleteFavouriteTags(context: Context)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
		val editor = prefs.edit()
		// Stores an empty string rather than removing the key; getFavouriteTags then returns an
		// empty list.
		editor.putString(PREFERENCES_KEY_FAVOURITE_TAGS, "")
		editor.apply()
	}

	fun getMyArchive(context: Context): HashSet<String>
	{
		return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getStringSet(PREFERENCES_KEY_MY_ARCHIVE, HashSet())
				as HashSet<String>
	}

	// Returns false without writing when the id is already archived, and true after storing a new
	// one.
	fun addArchive(context: Context, newsId: Long): Boolean
	{
		val currentSet = HashSet(getMyArchive(context))
		if(currentSet.contains(newsId.toString()))
			return false

		currentSet.add(newsId.toString())

		setMyArchive(context, currentSet)

		return true
	}

	@SuppressLint("ApplySharedPref")
	fun setMyArchive(context: Context, myArchive: HashSet<String>)
	{
		val prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// The removal is committed synchronously before the new set is put with apply(), so the
		// put always counts as a change.
		editor.remove(PREFERENCES_KEY_MY_ARCHIVE)
		editor.commit()

		val editor2 = prefs.edit()
		editor2.putStringSet(PREFERENCES_KEY_MY_ARCHIVE, myArchive)
		editor2.apply()
	}

	fun getMyArchiveString(context: Context): String
	{
		var archiveList = ArrayList(getMyArchive(context))

		archiveList.sortByDescending { it.toLong() }

		// Same rule as getMyCommentsString: a numeric descending sort, a cap of 100, and "0" when
		// empty.
		if(archiveList.size > 100)
			archiveList = ArrayList(archiveList.subList(0, 100))

		if(archiveList.isEmpty())
			return "0"

		val stringBuilder = StringBuilder()

		for(item in archiveList)
		{
			stringBuilder.append(item)
			stringBuilder.append(",")
		}

		return stringBuilder.toString()
	}

	// Stores the raw JSON unparsed; initApiSettings parses it on the next start.
	fun setApiSettings(context: Context, json: String)
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.putString(PREFERENCES_KEY_API_SETTINGS, json)
		editor.apply()
	}

	fun getApiSettings(context: Context): String
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		return prefs.getString(PREFERENCES_KEY_API_SETTINGS, "") ?: ""
	}

	fun setLikedComments(context: Context, liked: HashSet<String>)
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// Replaces the whole liked set. Callers pass the complete set, not just an addition.
		editor.remove(PREFERENCES_KEY_LIKED_COMMENTS)
		editor.commit()

		val editor2 = prefs.edit()
		editor2.putStringSet(PREFERENCES_KEY_LIKED_COMMENTS, liked)
		editor2.apply()
	}

	fun setDislikedComments(context: Context, disliked: HashSet<String>)
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		editor.remove(PREFERENCES_KEY_DISLIKED_COMMENTS)
		editor.commit()

		val editor2 = prefs.edit()
		editor2.putStringSet(PREFERENCES_KEY_DISLIKED_COMMENTS, disliked)
		editor2.apply()
	}

	fun getLikedComments(context: Context): HashSet<String>
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		// Returns the set straight from getStringSet, so it must not be modified in place; callers
		// copy it before changing it and save the copy with the setter.
		return prefs.getStringSet(PREFERENCES_KEY_LIKED_COMMENTS, HashSet()) as HashSet<String>
	}

	fun getDislikedComments(context: Context): HashSet<String>
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		return prefs.getStringSet(PREFERENCES_KEY_DISLIKED_COMMENTS, HashSet()) as HashSet<String>
	}

	fun setLastKnownVersion(context: Context, version: Long)
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		val editor = prefs.edit()
		// The value is stored as a Long, and getLastKnownVersion compares against it.
		editor.putLong(PREFERENCES_KEY_APP_VERSION, version)
		editor.apply()
	}

	fun getLastKnownVersion(context: Context): Long
	{
		val prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE)

		// A fresh install reports this build's version code as its last known version rather than 0.
		return prefs.getLong(PREFERENCES_KEY_APP_VERSION, BuildConfig.VERSION_CODE.toLong())
	}
}
