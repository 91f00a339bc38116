/*
 * Runs under Robolectric and checks two things about the app's generated R class and its packaged
 * resources. Every id that R declares must map back to its own entry name and type. A few resource
 * values must hold the content the code relies on.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyIdOfRJavaResolvesByNumberAndByName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // R.class.getClasses() gives R's nested classes, one per resource type. Each public field
        // there is a static int id, so getInt(null) reads it without an instance. getIdentifier
        // takes the nested class's simple name (such as string) as the resource type.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), res.getResourceEntryName(id));
                assertEquals(id, res.getIdentifier(field.getName(), type.getSimpleName(), pkg));
            }
        }
        assertEquals("content://" + res.getString(R.string.authority) + "/feed", res.getString(R.string.content_uri));
        assertEquals(1800, res.getInteger(R.integer.ga_dispatchPeriod));
        assertFalse(res.getBoolean(R.bool.ga_debug));
        assertNotNull(res.getDrawable(R.drawable.rss_icon, null));
    }
}
