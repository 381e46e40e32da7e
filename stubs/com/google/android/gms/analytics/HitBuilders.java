/*
 * Stand-in for Google Analytics (Google Play services, not served by any registry): HitBuilders,
 * the builders of screen view, exception and event hits, each a map of hit parameters.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map keys here are plain words such as hitType and category, unlike the Google Analytics SDK,
 * whose builders fill measurement protocol parameters such as &t and &ec.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public ScreenViewBuilder() {
            params.put("hitType", "screenview");
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public ExceptionBuilder() {
            params.put("hitType", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            params.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            params.put("fatal", Boolean.toString(fatal));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public EventBuilder() {
            params.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }
}
