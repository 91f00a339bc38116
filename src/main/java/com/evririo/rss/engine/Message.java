package com.evririo.rss.engine;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Message implements Comparable<Message> {

	/**
	 * Tried in order and the first successful parse wins. These instances are shared and
	 * SimpleDateFormat is not thread-safe.
	 */
	static SimpleDateFormat[] FORMATTER = new SimpleDateFormat[]
			{
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK),
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.UK)
			};
	
	static SimpleDateFormat	OUT_DATE	 		= new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.UK);
	
	/**
	 * Defaults to creation time, which stays if no format parses.
	 */
	private Date	date	 					= new Date();
	private String 	title						;
	private String 	description					;
	private String	originalDate				;
	private String 	imageUrl					;
	private URL    	link						;

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		// A null title throws NullPointerException.
		this.title = title.trim();
	}

	/**
	 * @return the link
	 */
	public URL getLink() {
		return link;
	}

	/**
	 * @param link the link to set
	 */
	public void setLink(String link) {
		try {
			this.link = new URL(link);
		} catch (MalformedURLException e) {
			// A malformed link becomes an unchecked exception that ends the caller's parse.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description.trim();
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}
	
	
	
	/**
	 * @return the formatted date, or the original date string if there is no date
	 */
	public String getDateAsString(){
		return date == null ? originalDate : OUT_DATE.format(date);
	}


	/**
	 * @param strDate the date string to parse
	 */
	public void setDateFromString(String strDate) {
	        // Pads a time zone of two or three digits to four. For example, "+01" becomes "+0100";
	        // seconds are left as they are. originalDate keeps the padded form.
	        while (strDate.matches(".*[+-]\\d{2,3}"))
	        {
	            strDate += "0";
	        }
		originalDate = strDate;
		for (int i = 0; i < FORMATTER.length; i++) {
			try {
				date = FORMATTER[i].parse(strDate.trim());
				break;
			} catch (ParseException e) {}
		}
	}
	
		
	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		//if date was not supplied - we create new one!
		this.date = date == null ? new Date(System.currentTimeMillis()) : date;
	}


	/**
	 * Creates a copy of this instance's title, link, description and date.
	 */
	public Message copy()
	{
		// imageUrl and originalDate are not copied, and the Date object is shared.
		Message message = new Message();
		message.title = title;
		message.link = link;
		message.description = description;
		message.date = date;
		return message;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Title: " + title + 
			   "\nDate: " + getDateAsString() +
			   "\nLink: " + link +
			   "\nDescription: " + description +
			   "\nImg:\n" + imageUrl;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Uses the same four fields as equals; imageUrl does not affect equality.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Message that) {
		if (that == null) {
			return 1;
		}
		// Arguments are reversed, so ascending sorts put the newest message first.
		return that.date.compareTo(this.date);
	}

}
