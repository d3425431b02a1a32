package com.fc.tjlib.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    public static class Task {
        public String IDTask;
        public int JTNum;
        public String[] ScreenshotsDir;
        public List<Pic> DemoPicList;
        public Pic Logo;

        public static class Pic {
            public String Src;
        }
    }

    @Test
    public void fillsNestedClassesArraysAndListsFromAJSONObjectOrText() throws Exception {
        JSONObject json = new JSONObject("{\"IDTask\":\"12\",\"JTNum\":\"2\",\"ScreenshotsDir\":[\"DCIM\",\"Pictures\"],"
                + "\"DemoPicList\":[{\"Src\":\"http://h/a.png\"},{\"Src\":\"http://h/b.png\"}],\"Logo\":{\"Src\":\"l.png\"}}");
        Task task = JsonParser.fromJson(json, Task.class);
        assertEquals("12", task.IDTask);
        assertEquals(2, task.JTNum);
        assertEquals("Pictures", task.ScreenshotsDir[1]);
        assertEquals("http://h/b.png", task.DemoPicList.get(1).Src);
        assertEquals("l.png", JsonParser.fromJson(json.toString(), Task.class).Logo.Src);

        assertNull(JsonParser.fromJson("", Task.class));
        assertNull(JsonParser.fromJson("{\"DemoPicList\":\"none\"}", Task.class));
    }
}
