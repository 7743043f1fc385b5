// Stand-in for the host's data object serialization. The stand-in's format: Base64 of UTF-8 JSON,
// an array of objects, whose nested arrays are entry collections.
package kd.bos.servicehelper.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializeUtil {
    public static Object[] deserialize(String text, MainEntityType type) {
        try {
            JsonNode array = new ObjectMapper().readTree(new String(Base64.getDecoder().decode(text.trim()),
                    StandardCharsets.UTF_8));
            Object[] objects = new Object[array.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = toObject(array.get(i), new DynamicObject(type.getName()));
            }
            return objects;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static DynamicObject toObject(JsonNode node, DynamicObject object) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isArray()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (JsonNode row : value) {
                    toObject(row, rows.addNew());
                }
            } else if (value.isObject()) {
                object.set(field.getKey(), toObject(value, new DynamicObject(field.getKey())));
            } else if (value.isIntegralNumber()) {
                object.set(field.getKey(), value.asLong());
            } else if (value.isNumber()) {
                object.set(field.getKey(), new BigDecimal(value.asText()));
            } else if (value.isBoolean()) {
                object.set(field.getKey(), value.asBoolean());
            } else if (!value.isNull()) {
                object.set(field.getKey(), value.asText());
            }
        }
        return object;
    }
}
