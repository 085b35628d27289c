/*
 * Stand-in for the host platform's entity metadata: an entity's name and the fields that the
 * module's metadata.properties lists for it ("ENTITY.fields=a,b,c"). Also reads that file for the host.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class MainEntityType {

    private static final Properties METADATA = new Properties();

    static {
        try (InputStream in = MainEntityType.class.getResourceAsStream("/metadata.properties")) {
            if (in != null) {
                METADATA.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();

    private MainEntityType(String name) {
        this.name = name;
        for (String field : METADATA.getProperty(name + ".fields", "").split(",")) {
            if (!field.trim().isEmpty()) {
                fields.put(field.trim(), field.trim());
            }
        }
    }

    public static MainEntityType of(String name) {
        return new MainEntityType(name);
    }

    /** A value of metadata.properties, or null. */
    public static String readMetadata(String key) {
        return METADATA.getProperty(key);
    }

    public String getName() {
        return name;
    }

    /** Field name to field (here the field's name). */
    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getAllFields() {
        return fields;
    }
}
