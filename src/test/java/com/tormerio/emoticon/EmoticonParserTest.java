/*
 * Points AppContext at the test application so the parser can read the bundled emoji list. It then
 * expects only the two known tags to be reported, and a text without any known tag to give null
 * rather than an empty array.
 */
package com.tormerio.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tormerio.util.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** "[name]" tags in a message's text naming an emoji of the bundled set (assets emoticon/emoji/items). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmoticonParserTest {

    @Test
    public void tagsOfBundledEmojiAreFoundWithPlaceAndLength() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();

        JSONArray tags = EmoticonParser.parseEmoticonTags("hi [smile] [nope] [a[HEART] [wink");

        assertEquals(2, tags.length());
        JSONObject first = tags.getJSONObject(0);
        // [smile] starts at index 3 and spans 7 characters with its brackets; in [a[HEART] the tag
        // is expected to begin at the inner bracket, index 20.
        assertEquals(3, first.getInt("from"));
        assertEquals(7, first.getInt("length"));
        assertEquals("smile", first.getString("name"));
        JSONObject second = tags.getJSONObject(1);
        assertEquals(20, second.getInt("from"));
        assertEquals(7, second.getInt("length"));
        assertEquals("HEART", second.getString("name"));
        assertNull(EmoticonParser.parseEmoticonTags("no [emoji] here"));
    }
}
