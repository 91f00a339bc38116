/*
 * Unit tests for Message, with no Android runtime. They cover parsing of the date forms found in
 * feeds, the fallback date, copy, equality and hashCode, and the sort order. They also check that
 * a malformed link is rejected.
 */
package com.evririo.rss.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class MessageTest {

    /**
     * The title is padded with spaces on purpose: getTitle is later expected to return it trimmed.
     * The link is built from the title, so two messages with different titles also differ in link.
     */
    private static Message message(String title, String date) {
        Message message = new Message();
        message.setTitle(" " + title + " ");
        message.setLink("http://www.ft.com/content/" + title);
        message.setDescription("text");
        message.setDateFromString(date);
        return message;
    }

    @Test
    public void datesParseInEachFeedForm() {
        // 12:30 on the 2nd of January 2013, UTC
        long expected = 1357129800000L;
        assertEquals(expected, message("a", "Wed, 02 Jan 2013 12:30:00 +0000").getDate().getTime());
        assertEquals(expected, message("a", "2013-01-02T12:30:00+0000").getDate().getTime());
        // 13:30 at offset +01 is 12:30 UTC, so all three forms must parse to the same instant.
        assertEquals(expected, message("a", "Wed, 02 Jan 2013 13:30:00 +01").getDate().getTime());
        // A date with no zone is formatted as day/month/year hour:minute.
        assertEquals("02/01/2013 12:30", message("a", "Wed, 02 Jan 2013 12:30:00").getDateAsString());

        // an unreadable date keeps the time the message was made
        Date before = new Date();
        assertFalse(message("a", "yesterday").getDate().before(before));
    }

    @Test
    public void copyOrderAndEquality() {
        Message older = message("old", "Wed, 02 Jan 2013 09:00:00 +0000");
        Message newer = message("new", "Wed, 02 Jan 2013 12:00:00 +0000");
        assertEquals("old", older.getTitle());

        older.setImageUrl("http://im.ft-static.com/a.jpg");
        Message copy = older.copy();
        assertEquals(older, copy);
        assertEquals(older.hashCode(), copy.hashCode());
        // The copy equals the original and shares its hash, yet its image URL is expected to be
        // null.
        assertNull(copy.getImageUrl());
        copy.setTitle("other");
        assertNotEquals(older, copy);

        List<Message> messages = new ArrayList<Message>(Arrays.asList(older, newer));
        // Sorting puts the newer message first, so the natural order is by date, newest first. A
        // null argument to compareTo gives 1.
        Collections.sort(messages);
        assertEquals(Arrays.asList(newer, older), messages);
        assertEquals(1, newer.compareTo(null));

        // A link that is not a well-formed URL makes setLink throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> older.setLink("not a link"));
    }
}
