/*
 * Wraps a Gson JsonObject as a flat key/value store. Setters add primitives and return the same
 * instance so calls can be chained, get returns a Value that converts the stored element, and
 * parse, toEncoded and toUTF8 convert between the object and JSON text or UTF-8 bytes.
 */
package io.aldaza;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class Json {

    private final JsonObject jsonObject;

    public Json() {
        jsonObject = new JsonObject();
    }

    /**
     * Copies the top-level entries into a new object, so a later set or remove on either Json
     * leaves the other unchanged; the element objects themselves are shared.
     */
    public Json(Json rhs) {
        jsonObject = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : rhs.jsonObject.entrySet()) {
            jsonObject.add(entry.getKey(), entry.getValue());
        }
    }

    private Json(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public boolean has(String key) {
        return jsonObject.has(key);
    }

    /**
     * For an absent key Gson returns null, so the Value wraps null and its converters and checks
     * then throw; call has first.
     */
    public Value get(String key) {
        return new Value(jsonObject.get(key));
    }

    public Json set(String key, int value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    public Json set(String key, double value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    public Json set(String key, String value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    public Json set(String key, boolean value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    public void remove(String key) {
        jsonObject.remove(key);
    }

    public static Json parse(String encoded) {
        // getAsJsonObject throws when the top level of the text is not an object, e.g. for "[1]".
        return new Json(new JsonParser().parse(encoded).getAsJsonObject());
    }

    public static Json parse(byte[] utf8) {
        return parse(new String(utf8, StandardCharsets.UTF_8));
    }

    public String toEncoded() {
        return jsonObject.toString();
    }

    public byte[] toUTF8() {
        return toEncoded().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Inner class, so each Value also holds a reference to the Json that created it.
     */
    public class Value {

        private final JsonElement value;

        private Value(JsonElement value) {
            this.value = value;
        }

        public int toInt() {
            return value.getAsInt();
        }

        public long toLong() {
            return value.getAsLong();
        }

        public double toDouble() {
            return value.getAsDouble();
        }

        public boolean toBoolean() {
            return value.getAsBoolean();
        }

        @Override
        public String toString() {
            // getAsString also renders numbers and booleans as text, e.g. the number 5 gives "5".
            return value.getAsString();
        }

        public boolean isNumber() {
            // getAsJsonPrimitive throws for objects and arrays, so these checks answer only for
            // primitive elements.
            return value.getAsJsonPrimitive().isNumber();
        }

        public boolean isString() {
            return value.getAsJsonPrimitive().isString();
        }

        public boolean isBoolean() {
            return value.getAsJsonPrimitive().isBoolean();
        }

        @Override
        public boolean equals(Object value) {
            // Given another Value, compares the wrapped elements; otherwise compares the wrapped
            // element with the argument itself, so a Value equals the JsonElement it holds.
            if (value instanceof Value) {
                return Objects.equals(this.value, ((Value) value).value);
            } else {
                return this.value.equals(value);
            }
        }

        @Override
        public int hashCode() {
            // Objects.hashCode gives 0 for a null element, which matches the null handling of
            // Objects.equals above.
            return Objects.hashCode(value);
        }

    }

}
