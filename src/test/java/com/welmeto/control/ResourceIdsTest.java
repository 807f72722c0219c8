/*
 * Reads the R.java that aapt generated as text and reduces it with regular expressions to a map
 * from "type.name" to id. It builds the same map by reflection over the public fields of the
 * compiled R's nested classes, then asserts that the two maps are equal. Any resource missing on
 * one side, or holding a different id, fails the test.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** aapt's R (target/aapt-r) must hold exactly the resources and ids of the compiled R.java. */
public class ResourceIdsTest {
    @Test
    public void aaptAssignsTheIdsOfRJava() throws Exception {
        String generated = Files.readString(Path.of("target/aapt-r/com/welmeto/control/R.java"));
        Map<String, Integer> ids = new HashMap<>();
        // Each match is one nested class: its name, then its body up to a line made of four spaces
        // and a closing brace. DOTALL lets the lazy body span several lines.
        Matcher type = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(generated);
        while (type.find()) {
            Matcher field = Pattern.compile("int (\\w+)=0x([0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                // The hex is parsed as a long and then cast, so eight-digit ids keep their 32-bit
                // pattern, even ones Integer.parseInt would reject.
                ids.put(type.group(1) + "." + field.group(1), (int) Long.parseLong(field.group(2), 16));
            }
        }
        Map<String, Integer> given = new HashMap<>();
        for (Class<?> holder : R.class.getDeclaredClasses()) {
            for (Field field : holder.getFields()) {
                // Static fields, read with a null receiver and keyed the same way as the parsed
                // map.
                given.put(holder.getSimpleName() + "." + field.getName(), field.getInt(null));
            }
        }
        assertEquals(given, ids);
    }
}
