package com.evririo.lockscreen.plugins.rss.FT;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evririo.rss.engine.DomHTMLFeedParser;
import com.evririo.rss.engine.FeedParser;
import com.evririo.rss.engine.Message;

import java.util.List;

public class SyncService extends IntentService {
		
	private static final String TAG = SyncService.class.getSimpleName();
	public SyncService() {
		super("SyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Synck started");
		String updateUrl = getString(R.string.feed_url);
		List<Message> feed = getFeed(updateUrl);
		if (feed != null) {
			String authority = getString(R.string.authority);
			Uri CONTENT_URI = Uri.parse("content://"+authority+"/feed");
			// The array is sized to the feed and filled in list order. An empty feed passes an
			// empty array to bulkInsert.
			ContentValues cvals[] = new ContentValues[feed.size()];
			int i = 0;
			for (Message m : feed) {
				ContentValues values = new ContentValues();
				values.put(RSSItem.TITLE, m.getTitle());
				values.put(RSSItem.DESCRIPTION, m.getDescription());
				// The date is stored as epoch milliseconds so RSSItem.DEFAULT_SORT_ORDER can sort
				// on it numerically.
				values.put(RSSItem.CREATED_DATE, m.getDate().getTime());
				values.put(RSSItem.ORIGINAL_LINK, m.getLink().toString());
				values.put(RSSItem.IMAGE_EXTERNAL_URL, m.getImageUrl());
				cvals[i++] = values;
			}
			int count = getContentResolver().bulkInsert(CONTENT_URI, cvals);
			Log.d(TAG, "Inserted "+count);
		}
	}
	
	private List<Message> getFeed(String urlstr) {
		boolean getImageFromDescription = true;
		FeedParser parser = new DomHTMLFeedParser(urlstr, getImageFromDescription, getApplicationContext());
		return parser.parse();
	}

}
