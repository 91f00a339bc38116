package com.evririo.rss.engine;

import java.util.List;

/**
 * A {@code FeedParser} parses an {@link Message} object. This interface allows
 * multiple implementations to exist using different techniques, while still
 * allowing the plugin code to use a common API.
 */
public interface FeedParser {

	/**
	 * DomFeedParser returns null here when the feed cannot be fetched.
	 */
	public List<Message> parse();

	public String getChannelName();
}
