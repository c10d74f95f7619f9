/*
 * Fetches view definitions through the application's ViewAPI, or builds fallback details views
 * locally, and caches them in a 10-entry LRU keyed by URL. getView defers its cache lookup until
 * subscription. It serves an entry younger than 600 seconds and otherwise fetches and stores the
 * result under the chosen cache mode. Each result is stored under the requested URL and, when
 * different, under its self href. hasView and clear read and prune that same cache; nothing else
 * touches it.
 */
package com.welvofen.privirel.ng.model.mediamorph;

import androidx.collection.LruCache;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.time.Instant;
import java.util.Map;

import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.mediamorph.data.ViewDefinition;

/**
 * Handles ViewDefinitions:
 * - loads them via ViewApi.getView
 * - keeps small cache of view definitions
 */
public class ViewDefinitionManager {

    /**
     * NORMAL entries go stale after 600 seconds. NEVER_EXPIRE entries stay valid for hasView and
     * survive clear(true). NO_CACHE results are fetched but never stored.
     */
    public enum CacheMode {
        NORMAL,
        NEVER_EXPIRE,
        NO_CACHE
    }

    // Size-limited cache; entries may be marked never-expiring
    private final LruCache<String, ViewDefinitionManager.ViewDefinitionEntry> viewDefinitions = new LruCache<>(10);

    public ViewDefinitionManager() {
    }

    public Single<ViewDefinition> getView(final String url) {
        return getView(url, CacheMode.NORMAL);
    }

    /**
     * A null url returns null instead of a Single, so callers must check before subscribing.
     */
    public Single<ViewDefinition> getView(String url, CacheMode cacheMode) {
        if (url == null) {
            return null;
        }

        // defer repeats the lookup on each subscription, so a Single subscribed later sees the
        // cache as it is then.
        return Single.defer(
                () -> {
                    ViewDefinitionEntry entry = this.viewDefinitions.get(url);
                    // Freshness here is age alone: stored at t = 0 s, it is served at 599 s and
                    // fetched again at 600 s.
                    if (entry != null && Instant.now().isBefore(entry.time.plusSeconds(600))) {
                        return Single.just(entry.viewDefinition);
                    }
                    // The entry is stored only when the fetch succeeds; an error leaves the cache
                    // unchanged.
                    return getView(PrivirelApplication.getInstance().getViewApi(), url)
                            .doOnSuccess(viewDefinition -> handleViewDefinitionEntry(url, viewDefinition, cacheMode));

                });
    }

    private Single<ViewDefinition> getView(final ViewAPI viewAPI, final String url) {
        if (url.equals("static://rentalpage")) {
            return viewAPI.getRentalPage();
        } else if (url.equals("static://evv")) {
            return viewAPI.getEVVLandingPage();
        } else if (url.equals("static://hbo")) {
            return viewAPI.getHboPage();
        } else if (url.equals("static://frontpage")) {
            return viewAPI.getFrontPage();
        } else if (url.equals("static://sport")) {
            return viewAPI.getSportPage();
        } else if (url.equals("static://sovellusmarketing")) {
            return viewAPI.getSovellusMarketingPage();
        } else if (url.equals("static://sovelluselisaidpromo")) {
            return viewAPI.getSovellusElisaIDPromoPage();
        } else if (url.equals("static://sportmarketing")) {
            return viewAPI.getSportMarketingPage();
        } else if (url.equals("static://hbomarketing")) {
            return viewAPI.getHBOMarketingPage();
        } else if (url.equals("static://tvrecommended")) {
            return viewAPI.getTvRecommendedPage();
        } else if (url.equals("static://tvsmartlogin")) {
            return viewAPI.getTvSmartLoginPage();
        } else if (url.equals("static://evvmarketing")) {
            return viewAPI.getEvvMarketingPage();
        } else if (url.equals("static://onboarding")) {
            return viewAPI.getOnboardingPage();
        } else if (url.equals("static://contentfultestpage")) {
            return viewAPI.getTestPage();
        } else if (url.equals("static://recordings")) {
            return viewAPI.getRecordingsPage();
        } else if (url.startsWith("static://fallbackdetailspage")) {
            String watchableUrl =
                    ViewDefinitionManagerUtil.INSTANCE.getWatchableUrlFromDefaultDetailsViewUrl(url);
            String type =
                    ViewDefinitionManagerUtil.INSTANCE.getTypeFromDefaultDetailsViewUrl(url);
            return Single.just(
                    ViewDefinitionManagerUtil.INSTANCE.createDefaultDetailsViewViewDefinitionForWatchableUrl(
                            watchableUrl != null ? watchableUrl : "", type != null ? type : ""));
        } else {
            // Any URL not matched above is fetched by URL.
            return viewAPI.getView(url);
        }
    }

    public boolean hasView(String url) {
        if (url == null) {
            return false;
        }
        ViewDefinitionManager.ViewDefinitionEntry entry = viewDefinitions.get(url);
        // Unlike getView, a never-expiring entry counts as present whatever its age.
        return entry != null && entry.isValid();
    }

    public void clear() {
        this.clear(false);
    }

    public void clear(boolean keepIndefinite) {
        if (keepIndefinite) {
            // The snapshot is a copy, so it survives evictAll. Never-expiring entries go back with
            // their original timestamps, in the snapshot's least-recently-used-first order.
            Map<String, ViewDefinitionEntry> snapshot = viewDefinitions.snapshot();
            viewDefinitions.evictAll();
            for (Map.Entry<String, ViewDefinitionEntry> entry : snapshot.entrySet()) {
                ViewDefinitionEntry definitionEntry = entry.getValue();
                if (definitionEntry.neverExpires()) {
                    viewDefinitions.put(entry.getKey(), definitionEntry);
                }
            }
        } else {
            viewDefinitions.evictAll();
        }
    }

    private void handleViewDefinitionEntry(String originalUrl, ViewDefinition viewDefinition, CacheMode cacheMode) {
        if (cacheMode == CacheMode.NO_CACHE) { return; }
        // The single entry object is shared by both keys, so they share one timestamp but take two
        // of the ten LRU slots.
        ViewDefinitionEntry entry = new ViewDefinitionEntry(viewDefinition, cacheMode == CacheMode.NEVER_EXPIRE);

        // store by original URL
        viewDefinitions.put(originalUrl, entry);

        // Also store by self href when it differs from the original URL
        if (viewDefinition.getSelf() != null &&
                !originalUrl.equals(viewDefinition.getSelf().getHref())) {
            viewDefinitions.put(viewDefinition.getSelf().getHref(), entry);
        }
    }

    private static class ViewDefinitionEntry {
        private ViewDefinition viewDefinition;
        private Instant time;
        private boolean neverExpires;

        ViewDefinitionEntry(ViewDefinition viewDefinition, boolean neverExpires) {
            this.viewDefinition = viewDefinition;
            // The timestamp is set when the fetch succeeds, and the 600-second age is measured
            // from it.
            this.time = Instant.now();
            this.neverExpires = neverExpires;
        }

        boolean isValid() {
            // Stored at t = 0 s, a NORMAL entry is valid at 599 s and invalid from 600 s on.
            return neverExpires || Instant.now().isBefore(this.time.plusSeconds(600));
        }

        boolean neverExpires() {
            return this.neverExpires;
        }
    }
}
