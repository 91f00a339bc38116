/*
 * Treats each item description as HTML: Html.fromHtml turns it into styled text, the characters
 * held by image spans are removed, and line breaks and tabs are normalised. The constructor flag
 * decides whether an image span's source is returned as the item's image URL, which DomFeedParser
 * then stores on the Message.
 */
package com.evririo.rss.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Pair;

public class DomHTMLFeedParser extends DomFeedParser {

	private boolean mGetImageFromDescription = false;
	
	public DomHTMLFeedParser(String feedUrl, boolean getImageFromDescription, Context context) {
		super(feedUrl, context);
		mGetImageFromDescription = getImageFromDescription;
	}
	
	@Override
	public Pair<String, String> handleDescription(String initialDescription) {
		// Parse the HTML formatted description
		Spanned descriptionSpanned = Html.fromHtml(initialDescription);
		
		// Remove all the images
		ImageSpan images[] = descriptionSpanned.getSpans(0, descriptionSpanned.length(), ImageSpan.class);

		StringBuffer noImageHTML = new StringBuffer(descriptionSpanned.toString());
		String imageUrl = null;
		
		// Deleting from the last span back to the first keeps the start and end offsets, which
		// were read from the unmodified Spanned, valid for the ranges not yet deleted.
		for (int i = images.length - 1; i >= 0; i--)  {
		    noImageHTML.delete(descriptionSpanned.getSpanStart(images[i]), descriptionSpanned.getSpanEnd(images[i]));
		
	     	Drawable imageDrawable = images[i].getDrawable();
		
		    if (mGetImageFromDescription && (imageDrawable != null)) {
		        // Because the loop runs downward, the last assignment comes from the lowest-index
		        // span with a non-null drawable.
		        imageUrl = images[i].getSource();
		    }
		}
		
		// drop line breaks and turn tabs into spaces
		String descriptionNoNewLine = noImageHTML.toString().replace("\n", "");
		// For example, "a\r\n\tb" becomes "ab" after this step, and line breaks never turn into
		// spaces.
		String descriptionNoCarriageReturns = descriptionNoNewLine.replace("\r", "");
		String description = descriptionNoCarriageReturns.replace("\t", " ");
		
		return new Pair<String, String>(description, imageUrl);
	}

}
