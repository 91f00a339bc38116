/*
 * Reads an RSS stream into a DOM and turns each item element into a Message, keeping only items
 * dated later than the newest date saved in the default shared preferences by an earlier
 * successful parse. parse() loads that saved date, opens the stream through getInputStream,
 * records the first title text as the channel name, then fills each Message's title, link,
 * description, date and image URL. Descriptions pass through handleDescription, which subclasses
 * override to rewrite the text and supply an image URL. After a successful parse the newest
 * returned date is written back, so parsing the same feed again returns only newer items.
 */
package com.evririo.rss.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomFeedParser extends BaseFeedParser {

	private static final String SAVED_MESSAGE_DATE = "saved_message";
	
	private SharedPreferences	mPreferences;
	private long				mLastMessageDate;
	
	private String channelName = null;
	private InputStream is;

	public DomFeedParser(String feedUrl, Context context) {
		super(feedUrl);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public List<Message> parse() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse external entities where the parser supports it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		
		List<Message> messages = new ArrayList<Message>();
		// On first run the default of 0 lets every item with a positive timestamp through the
		// filter below.
		mLastMessageDate = mPreferences.getLong(SAVED_MESSAGE_DATE, 0);
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			try 
			{
				is = getInputStream();
			} 
			catch (Exception e) 
			{
				// getChannelName returns this text afterwards, and parse returns null rather than
				// an empty list, so callers must handle null.
				channelName = "Can`t connect and get RSS";
				return null;
			}
			
			Document dom = db.parse(is);
			Element docEle = dom.getDocumentElement();
			
			///
			// channel name
			///
			NodeList rssChannelName = dom.getElementsByTagName("title");
			if (rssChannelName != null && rssChannelName.getLength() > 0) 
			{
			    // getElementsByTagName searches the whole document in document order, so this is
			    // the first title element anywhere in the feed.
			    Node rssChannelNode = rssChannelName.item(0);
			    if (rssChannelNode.getNodeType() == Node.ELEMENT_NODE) {
			    	NodeList rssTitleChList = rssChannelNode.getChildNodes();
			    	int len = rssTitleChList.getLength();
			    	for (int i = 0; i < len; i++) {
			    		Node rssTitleCh = rssTitleChList.item(i);	
			    		int chType = rssTitleCh.getNodeType();
			    		
			    		// Only a plain text child is taken; if none matches, channelName keeps
			    		// whatever value it already had.
			    		if ( chType == Node.TEXT_NODE) {
			    			channelName = rssTitleCh.getNodeValue();
			    				break;
			    		}
			    	}
			    }
			} 
			
			///
			// Get items list
			///
			NodeList nl = docEle.getElementsByTagName("item");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					
					Message msg = new Message();
					
				    Node entry = nl.item(i);
					NodeList props = entry.getChildNodes();
					
					for (int j = 0; j < props.getLength(); j++) {
						Node prop = props.item(j);
						
						String name = prop.getNodeName();
						
						// Parse rss feeds with title
						if (name.equalsIgnoreCase("title")) {
							msg.setTitle(prop.getFirstChild().getNodeValue());
							continue;
						}

						// Parse rss feeds with link
						if (name.equalsIgnoreCase("link"))	{
							msg.setLink(prop.getFirstChild().getNodeValue());
							continue;
						}
						
						// Parse rss feeds with description
						if (name.equalsIgnoreCase("description")) {
							// Join the values of all child nodes of the description
							StringBuilder sb = new StringBuilder();
							NodeList descList = prop.getChildNodes();
							for (int h = 0; h < descList.getLength(); h++) {
								sb.append(descList.item(h).getNodeValue());
							}
							
							 // The base class returns the text unchanged with a null image, so no
							 // image is set from here unless a subclass supplies one.
							 Pair<String, String> handleResult = handleDescription(sb.toString());
							 
							msg.setDescription(handleResult.first);
							if (handleResult.second != null) {
								// Whichever of this or an image element comes later in the item
								// sets the final image URL.
								msg.setImageUrl(handleResult.second);
							}

							continue;
						}
						
						// Parse rss feeds with date
						for (int d = 0; d < DomFeedParser.PUB_DATE.length; d++) {
							if (name.equalsIgnoreCase(DomFeedParser.PUB_DATE[d])) {
								msg.setDateFromString(prop.getFirstChild().getNodeValue());
							}
						}
						
						// Parse rss feeds with some image
						for (int k = 0; k < DomFeedParser.IMAGE.length; k++) {
							if (name.equalsIgnoreCase(DomFeedParser.IMAGE[k])) {
								String imgURL = null;
								NamedNodeMap attributes = prop.getAttributes();
								if (attributes != null && attributes.getLength() > 0) {
									for (int l = 0; l < attributes.getLength(); l++) {
										// Every attribute named url overwrites the previous one,
										// so the last one in the map wins.
										if (attributes.item(l).getNodeName().equals("url")) {
											imgURL = attributes.item(l).getNodeValue();
											msg.setImageUrl(imgURL);
										}
									}
								}
							}
						}
					}
					// Strictly greater: with a saved date of 1000, an item at 1000 is dropped and
					// one at 1001 is kept. An item with no parsable date keeps the Message's
					// construction time and so normally passes.
					if (msg.getDate().getTime() > mLastMessageDate)	{
						messages.add(msg);
					}
				}
			}
			
			// Closes the stream on the success path; the catch below closes it on failure.
			is.close();
		} catch (Exception e) {
			// Any failure, such as an empty title with no first child or a malformed link, closes
			// the stream and returns null, as when the feed can't be fetched; the saved date is
			// left unchanged, so no item is skipped on the next parse.
			if (is != null) {
				try {
					is.close();
				} catch (IOException closeError) {}
			}
			return null;
		}
		
		// Reached only when parsing succeeded, so a failed parse never moves the saved date
		// forward.
		saveLastMessageDate(messages);
		
		return messages;
	}

	/**
	 * Save last messages date into the preferences
	 * @param messages messages
	 */
	private void saveLastMessageDate(List<Message> messages) {
		// An empty result leaves the saved date untouched rather than resetting it.
		if (messages.size() != 0)
			{
			// Keeps the largest timestamp: for items at 500, 900 and 700 the saved value becomes
			// 900.
			long lastDate = 0;
			
			for (Message msg : messages)
			{
				long time = msg.getDate().getTime();
				if (lastDate < time)
					{
					lastDate = time;
				}
			}
			
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(SAVED_MESSAGE_DATE, lastDate);
			// commit writes synchronously, so the new date is stored before parse returns.
			editor.commit();	
		}
	}
	
	public String getChannelName() {
		return channelName;
	}

	@SuppressWarnings("unused")
	private int compare(Node imgNode1, Node imgNode2) {
		if (imgNode1 == null || imgNode2 == null) {
			return -2;
		}
		int img1_width = getNodeIntVal(imgNode1, "width");
		int img1_height = getNodeIntVal(imgNode1, "height");

		int img2_width = getNodeIntVal(imgNode2, "width");
		int img2_height = getNodeIntVal(imgNode2, "height");

		if (img1_height > img2_height && img1_width > img2_width) {
			return -1;
		} else if (img1_height < img2_height && img1_width < img2_width) {
			return 1;
		} else if (img1_height == img2_height && img1_width == img2_width) {
			return 0;
		}
		return 2;
	}

	private int getNodeIntVal(Node imgNode, String name) {
		if (imgNode == null) {
			return -1;
		}
		NamedNodeMap attributes = imgNode.getAttributes();
		if (attributes != null && attributes.getLength() > 0) {
			for (int l = 0; l < attributes.getLength(); l++) {
				if (attributes.item(l).getNodeName().equals(name)) {
					// Integer.parseInt throws NumberFormatException when the attribute is not a
					// whole number.
					return Integer.parseInt(attributes.item(l).getNodeValue());
				}
			}
		}
		// A missing attribute gives -1, the same value as a null node.
		return -1;
	}

	@SuppressWarnings("unused")
	private String getNodeAttrVal(Node imgNode, String name) {
		if (imgNode == null || name == null) {
			return null;
		}
		NamedNodeMap attributes = imgNode.getAttributes();
		if (attributes != null && attributes.getLength() > 0) {
			for (int l = 0; l < attributes.getLength(); l++) {
				if (attributes.item(l).getNodeName().equals(name)) {
					return attributes.item(l).getNodeValue();
				}
			}
		}
		return null;
	}

	/**
	 * Default hook: the description is returned as is, with no image URL.
	 */
	public Pair<String, String> handleDescription(String initialDescription) {
		return new Pair<String, String>(initialDescription, null);
	}
}
