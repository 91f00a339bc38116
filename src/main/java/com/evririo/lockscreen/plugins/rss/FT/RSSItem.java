/*
 * Holds the content provider contract for stored feed items: the "feed" table, its column names,
 * the MIME types for item lists and single rows, and a newest-first default order. BaseColumns
 * adds _ID and _COUNT. It also serves as a plain in-memory holder for one item's title,
 * description, date, link and picture.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;

import java.util.Date;

public class RSSItem implements BaseColumns {
	
	/**
	 * Directory type for a list of items and item type for a single row, both under
	 * vnd.evririo.rssitem.
	 */
	public static final String CONTENT_DIR_TYPE = 
			ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evririo.rssitem";
	public static final String CONTENT_ITEM_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evririo.rssitem";
	
	public static final String TABLE_NAME = "feed";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "desc";
	public static final String CREATED_DATE = "created";
	public static final String ORIGINAL_LINK = "link";
	public static final String IMAGE_CACHED_URL = "image_cached_url";
	public static final String IMAGE_EXTERNAL_URL = "image_ext_url";
	
	/**
	 * SyncService stores created as epoch milliseconds, so sorting descending puts the most recent
	 * item first.
	 */
	public static final String DEFAULT_SORT_ORDER = CREATED_DATE + " DESC";
	
	private String mTitle;
	private String mDescription;
	private Date mDate;
	private String mUrl;
	private Drawable mDrawable;
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		this.mDate= date;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public Drawable getPicture() {
		return mDrawable;
	}

	public void setPicture(Drawable drawable) {
		this.mDrawable = drawable;
	}
}
