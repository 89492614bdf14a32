package com.cytanor.supersurvey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric with DartSide as the Dart app, running the calls file
 * named by -Dcalls, one call a line: "channel method [JSON arguments]", or "sleep seconds".
 * Run by name only (mvn test -Dtest=Start -Dcalls=FILE); the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("sleep")) {
                dart.await(() -> false, Double.parseDouble(parts[1]));
            } else {
                dart.call(parts[0], parts[1], parts.length < 3 ? null : toValue(new JSONTokener(parts[2]).nextValue()));
                for (Intent started; (started = shadowOf(dart.activity).getNextStartedActivity()) != null; ) {
                    System.out.println("started " + started);
                }
            }
        }
    }

    /** JSON as Flutter's codec hands it over: Map, List, String, Integer, Long, Double, Boolean, null. */
    private static Object toValue(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
