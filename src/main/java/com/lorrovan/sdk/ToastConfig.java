/*
 * Reads presentation settings from a key-value map. Each getter returns the map's entry when it
 * has the expected type, and a built-in default otherwise. All getters share one lookup, so a
 * missing key, a null value or a value of the wrong type each give the default.
 */
package com.lorrovan.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * How toasts and modals are presented: the server's values where it sent them, plain defaults
 * otherwise. Durations and delays are in milliseconds, sizes in points.
 */
class ToastConfig {

    /**
     * Kept as passed in, not copied. The no-argument constructor supplies an empty map, so every
     * getter then returns its default.
     */
    private final Map<String, Object> values;

    ToastConfig() {
        this(new HashMap<String, Object>());
    }

    ToastConfig(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Any Number is accepted and truncated by intValue, so 2.7 sent as a double gives 2. A String
     * such as "2" is not parsed and gives the fallback.
     */
    private int number(String key, int fallback) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    int defaultDisplayPosition() {
        return number("default_display_position", 2);
    }

    int defaultAnimationIn() {
        return number("default_animation_in", 1);
    }

    int defaultAnimationOut() {
        return number("default_animation_out", 8);
    }

    int defaultWidth() {
        return number("default_width", 320);
    }

    int defaultHeight() {
        return number("default_height", 60);
    }

    int presentationDelay() {
        return number("presentation_delay", 0);
    }

    /**
     * Only a String is taken here; a number under this key gives the default.
     */
    String backgroundColor() {
        Object value = values.get("background_color");
        return value instanceof String ? (String) value : "00000080";
    }

    int resumeDelay() {
        return number("resume_delay", 500);
    }

    int exitDuration() {
        return number("exit_duration", 300);
    }

    int entryDuration() {
        return number("entry_duration", 300);
    }

    int defaultDuration() {
        return number("default_duration", 3000);
    }
}
