/*
 * Base for the feed parsers: keeps the feed's address and opens a stream on it for a subclass to
 * parse.
 */
package com.evririo.rss.engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds the feed's address and the element names that the DOM parser compares, ignoring case,
 * with the item's child node names.
 */
public abstract class BaseFeedParser implements FeedParser {

	/**
	 * Item date elements, in the forms that Message's formats parse.
	 */
	protected static final String[] PUB_DATE = { "pubDate", "dc:date" };
	/**
	 * Item elements whose "url" attribute names the item's image.
	 */
	protected static final String[] IMAGE = { "enclosure", "media:content", "media:thumbnail" };

	private final String feedUrl;

	protected BaseFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Opens the feed; a malformed address or a failed fetch throws.
	 */
	protected InputStream getInputStream() throws IOException {
		// URL.openStream connects and returns the response body; the caller owns the stream and
		// must close it.
		return new URL(feedUrl).openStream();
	}
}
