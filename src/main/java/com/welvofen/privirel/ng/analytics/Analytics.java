/*
 * Static factories start a hit, callers chain setters on it, and send() finishes it. Each Hit
 * subclass passes the base class method references bound to its own GA builder. This lets the
 * shared setters and send() work with both event and screen-view builders, which share no common
 * type. The one state every hit shares is the static dimension queue, which is guarded by locking
 * on the map itself.
 */
package com.welvofen.privirel.ng.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Google Analytics hits: events and screen views, with custom dimensions. A hit goes to the
 * application's tracker, and also to an additional tracker when one is given. Dimensions queued
 * with queueCustomDimension go with the next hit. Until the application has a tracker nothing is
 * sent.
 */
public class Analytics {

    /**
     * Keyed by dimension, so queuing the same dimension twice before a send keeps only the later
     * value. Every access locks on this map.
     */
    private static final Map<CustomDimension, String> queuedDimensions = new EnumMap<>(CustomDimension.class);

    public static Event event() {
        return new Event(new HitBuilders.EventBuilder());
    }

    public static Event event(String category, String action) {
        return event().category(category).action(action);
    }

    public static ScreenView screenView(String screenName) {
        return new ScreenView(screenName, new HitBuilders.ScreenViewBuilder());
    }

    public static void queueCustomDimension(CustomDimension dimension, String value) {
        synchronized (queuedDimensions) {
            queuedDimensions.put(dimension, value);
        }
    }

    /**
     * Acts on the app-wide GoogleAnalytics instance, so it covers every tracker, not only the one
     * that hits are sent to.
     */
    public static void optOut(boolean optOut) {
        GoogleAnalytics.getInstance(PrivirelApplication.getInstance()).setAppOptOut(optOut);
    }

    /**
     * T is the concrete subclass (Event extends Hit<Event>), so the shared setters return that
     * type and a chain can go on with category, label and the like.
     */
    public abstract static class Hit<T extends Hit<T>> {
        private final BiConsumer<Integer, String> customDimension;
        private final BiConsumer<String, String> field;
        private final Supplier<Map<String, String>> build;
        private Tracker additionalTracker;

        /**
         * The subclass binds all three functions to one builder instance, so the dimensions,
         * fields and build() all act on that same builder.
         */
        Hit(BiConsumer<Integer, String> customDimension, BiConsumer<String, String> field,
                Supplier<Map<String, String>> build) {
            this.customDimension = customDimension;
            this.field = field;
            this.build = build;
        }

        /**
         * Unchecked, but it holds because every subclass passes itself as T.
         */
        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T dimension(CustomDimension dimension, String value) {
            customDimension.accept(dimension.getIndex(), value);
            return self();
        }

        public T set(String key, String value) {
            field.accept(key, value);
            return self();
        }

        public T setAdditionalTracker(Tracker tracker) {
            additionalTracker = tracker;
            return self();
        }

        /**
         * Queued dimensions are applied after those set through dimension(), so for a shared index
         * the builder gets the queued value last. The queue is emptied even when the application
         * has no tracker, and those values then go with no hit.
         */
        public void send() {
            synchronized (queuedDimensions) {
                for (Map.Entry<CustomDimension, String> e : queuedDimensions.entrySet()) {
                    customDimension.accept(e.getKey().getIndex(), e.getValue());
                }
                queuedDimensions.clear();
            }
            // Built once, so both trackers receive the same map.
            Map<String, String> hit = build.get();
            Tracker tracker = PrivirelApplication.getInstance().getTracker();
            if (tracker != null) {
                send(tracker, hit);
            }
            if (additionalTracker != null) {
                send(additionalTracker, hit);
            }
        }

        /**
         * Lets a subclass prepare the tracker before each send. Only ScreenView overrides it.
         */
        void send(Tracker tracker, Map<String, String> hit) {
            tracker.send(hit);
        }
    }

    public static final class Event extends Hit<Event> {
        private final HitBuilders.EventBuilder builder;

        private Event(HitBuilders.EventBuilder builder) {
            // These references capture this builder, the same one the event setters below write
            // to.
            super(builder::setCustomDimension, builder::set, builder::build);
            this.builder = builder;
        }

        public Event category(String category) {
            builder.setCategory(category);
            return this;
        }

        public Event action(String action) {
            builder.setAction(action);
            return this;
        }

        public Event label(String label) {
            builder.setLabel(label);
            return this;
        }

        public Event value(long value) {
            builder.setValue(value);
            return this;
        }

        public Event addProduct(Product product) {
            builder.addProduct(product);
            return this;
        }

        public Event setProductAction(ProductAction action) {
            builder.setProductAction(action);
            return this;
        }
    }

    public static final class ScreenView extends Hit<ScreenView> {
        private final String screenName;

        private ScreenView(String screenName, HitBuilders.ScreenViewBuilder builder) {
            super(builder::setCustomDimension, builder::set, builder::build);
            this.screenName = screenName;
        }

        /**
         * The screen name is set on each target tracker just before that tracker sends, because
         * the built map carries no screen name.
         */
        @Override
        void send(Tracker tracker, Map<String, String> hit) {
            tracker.setScreenName(screenName);
            tracker.send(hit);
        }
    }
}
