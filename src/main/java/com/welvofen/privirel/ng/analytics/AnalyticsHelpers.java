/*
 * Static helpers that turn app objects (playables, blocks, watchables, service products,
 * credentials) into analytics labels, custom-dimension maps and e-commerce products and
 * transactions, and send a few events themselves. getDimensions is the hub: the addDimensions
 * overloads build a map through it and copy every entry onto an Analytics event or screen view.
 * getDimensions also writes the resolved screen name back to the application, where Container and
 * FirebaseAnalyticsHelper later read it. initAnalytics queues session-wide dimensions and Firebase
 * user properties. getExperienceLevel has a side effect: each call advances the stored session
 * count.
 */
package com.welvofen.privirel.ng.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.data.Credentials;
import privirel.ng.data.Credentials.CredentialsType;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.Theme;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableGridBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;
import privirel.ng.mediamorph.data.WatchableTrailer;

import static com.welvofen.privirel.ng.analytics.Analytics.event;
import static com.welvofen.privirel.ng.analytics.CustomDimension.*;

public class AnalyticsHelpers
{

    private static final String TAG = AnalyticsHelpers.class.getSimpleName();

    /**
     * Sets up base instance variables for analytics tracking.
     */
    public static void initAnalytics(boolean hasSTB, boolean hasNpvr, boolean stronglyAuthenticated, Long userId, boolean isTelevision, String language, String theme)
    {
        Utility.Log.d(TAG, "initAnalytics: initializing analytics with info: "
                + "hasSTB: %b, hasNpvr: %b, isStronglyAuthenticated: %b", hasSTB, hasNpvr, stronglyAuthenticated);

        // Flags are sent as the strings "true" or "false" via Boolean.toString, and MEDIAMORPH is
        // always queued as "true" whatever the arguments.
        Analytics.queueCustomDimension(STB, Boolean.toString(hasSTB));
        Analytics.queueCustomDimension(NETPVR, Boolean.toString(hasNpvr));
        Analytics.queueCustomDimension(STRONGLY_AUTHENTICATED, Boolean.toString(stronglyAuthenticated));
        Analytics.queueCustomDimension(MEDIAMORPH, Boolean.toString(true));
        Analytics.queueCustomDimension(TELEVISION, Boolean.toString(isTelevision));
        Analytics.queueCustomDimension(LANGUAGE, language);
        Analytics.queueCustomDimension(UI_THEME, theme);

        // Only the netpvr and stb flags become Firebase user properties; the other values reach
        // only the queued custom dimensions.
        FirebaseAnalytics firebase = PrivirelApplication.getInstance().getFirebaseAnalytics();
        firebase.setUserProperty("netpvr", Boolean.toString(hasNpvr));
        firebase.setUserProperty("stb", Boolean.toString(hasSTB));

        // With a null userId no "&uid" is set on the tracker, no USER_ID dimension is queued and
        // no Firebase user ID is set; otherwise the same decimal id is written to all three.
        if (userId != null)
        {
            PrivirelApplication.getInstance().getTracker().set("&uid", userId.toString());
            Analytics.queueCustomDimension(USER_ID, String.valueOf(userId));
            firebase.setUserId(userId.toString());
        }
    }

    /**
     * Creates a playback analytics label depending on the playable type
     *
     * @return Playback label of the playable
     */
    public static String getAnalyticsPlaybackLabel(Playable playable)
    {
        String playbackLabel;

        // The first matching branch wins, so an ongoing recording is labelled "Recording-Ongoing"
        // before the general recording check, and both run before the live and content-type
        // checks.
        if (PlayerUtility.isOngoingRecordingContent(playable))
        {
            playbackLabel = "Recording-Ongoing";
        }
        else if (PlayerUtility.isRecordingContent(playable))
        {
            playbackLabel = "Recording";
        }
        else if (PlayerUtility.isLiveTvContent(playable))
        {
            playbackLabel = "Live";
        }
        else if (playable.getContentType() == Playable.ContentType.WATCHABLE)
        {
            Watchable watchable = (Watchable) playable;
            String playerAnalyticsSubPropertyId = watchable.getPlayerAnalyticsSubPropertyId();
            // A sub-property id "kids" gives "Watchable-kids"; a null id gives plain "Watchable".
            playbackLabel = playerAnalyticsSubPropertyId != null ? ("Watchable-" + playerAnalyticsSubPropertyId) : "Watchable";
        }
        else if (playable.getContentType() == Playable.ContentType.WATCHABLE_TRAILER)
        {
            playbackLabel = "Watchable-Trailer";
        }
        else if (playable.getContentType() == Playable.ContentType.WATCHABLE_EVENT)
        {
            playbackLabel = "Watchable-Event";
        }
        else if (playable.getContentType() == Playable.ContentType.WATCHABLE_TV_PROGRAM)
        {
            playbackLabel = "Watchable-Tv-Program";
        }
        else if (playable.getContentType() == Playable.ContentType.CATCHUP)
        {
            playbackLabel = "CatchUp";
        }
        else if (playable.getContentType() == Playable.ContentType.BOOK)
        {
            playbackLabel = "AudioBook";
        }
        else
        {
            // Any type not matched above yields an empty string rather than null, so callers can
            // put it into a Bundle unchecked.
            playbackLabel = "";
        }

        return playbackLabel;
    }

    public static String getPlayableContentSource(Playable playable)
    {
        Playable.ContentType contentType = playable.getContentType();
        // Each branch casts to the class the check implies: the channel name for recordings, the
        // content name for live streams, the source type for watchables and events, and the
        // parent's source type for trailers. Types not listed return null.
        if (PlayerUtility.isRecordingContent(playable))
        {
            return ((Recording) playable).getChannelName();
        }
        else if (PlayerUtility.isLiveTvContent(playable))
        {
            return ((LiveStream) playable).getContentName();
        }
        else if (contentType == Playable.ContentType.WATCHABLE || contentType == Playable.ContentType.WATCHABLE_EVENT)
        {
            return ((Watchable) playable).getSourceType();
        }
        else if (contentType == Playable.ContentType.WATCHABLE_TRAILER)
        {
            return ((WatchableTrailer) playable).getParent().getSourceType();
        }
        else if (contentType == Playable.ContentType.OFFLINE)
        {
            return "offline";
        }

        return null;
    }

    /**
     * Returns the app user experience level as a string.
     *
     * @return Returns the app user experience level. Either "first time", "beginner", "intermediate", "experienced" or "expert"
     */
    public static String getExperienceLevel(Context context)
    {
        // The stored value counts earlier launches, so adding 1 includes this one: stored 0 gives
        // 1 and "first time", and stored 19 gives 20 and "intermediate".
        int sessionCount = getLaunchCount(context) + 1;
        String experienceLevel;
        if (sessionCount == 1)
        {
            experienceLevel = "first time";
        }
        else if (sessionCount < 20)
        {
            experienceLevel = "beginner";
        }
        else if (sessionCount < 50)
        {
            experienceLevel = "intermediate";
        }
        else if (sessionCount < 100)
        {
            experienceLevel = "experienced";
        }
        else
        {
            experienceLevel = "expert";
        }

        Utility.Log.v(TAG, "getExperienceLevel: count: %d, level: %s", sessionCount, experienceLevel);
        // The incremented count is written back, so every call advances the count by one; two
        // calls in one launch count as two sessions. apply() writes asynchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences("SESSION_COUNT_KEY", Context.MODE_PRIVATE).edit();
        editor.putInt("SESSION_COUNT", sessionCount);
        editor.apply();
        return experienceLevel;
    }

    /**
     * Returns how many times the app has been launched as a simple session count.
     *
     * @return Returns the app session count
     */
    public static int getLaunchCount(Context context)
    {
        // Reads the same preferences file and key that getExperienceLevel writes, defaulting to 0
        // before anything has been stored.
        return context.getSharedPreferences("SESSION_COUNT_KEY", Context.MODE_PRIVATE).getInt("SESSION_COUNT", 0);
    }

    /**
     * Sends a feedback event to Google Analytics, categorising it either as
     * 'negative', 'neutral' or 'positive' feedback, depending on the score.
     *
     * @param userResponse string label representing the user feedback
     * @param scoreGiven   the score given by the user
     */
    public static void sendNpsAnalytics(String userResponse, int scoreGiven)
    {
        // Scores of 6 or less are negative, 7 and 8 are neutral, and 9 or more are positive; for
        // example, 8 gives "neutral-response".
        String scoreType = scoreGiven <= 6 ? "negative-response" : (scoreGiven > 8 ? "positive-response" : "neutral-response");

        event("Feedback", scoreType).label(userResponse).send();
    }

    /**
     * Creates product properties from a watchable
     *
     * @return ProductProperties model created from watchable's properties
     */
    public static ProductProperties createProductProperties(Watchable watchable)
    {
        return new ProductProperties(watchable.getId(), watchable.getName(), watchable.getType());
    }

    public static Product createProduct(ProductProperties productProperties, ServiceProduct serviceProduct)
    {
        // The TVOD path is taken only for a non-subscription product that has properties. A
        // non-subscription product with null properties falls through to the SVOD path.
        if (!serviceProduct.isSubscriptionProduct() && productProperties != null)
        {
            return createTVODProduct(productProperties, serviceProduct);
        } else
        {
            double defaultPrice = 130.00;
            // A price value of zero or less is replaced by 130.00, so a price of 0 is reported as
            // 130.00.
            double price = serviceProduct.getPriceValue().doubleValue() > 0 ? serviceProduct.getPriceValue().doubleValue() :defaultPrice;
            return createSVODProduct(price, serviceProduct.getTypeString(), serviceProduct.getName(), String.valueOf(serviceProduct.getCrmProductId()));
        }
    }

    private static Product createTVODProduct(ProductProperties properties, ServiceProduct serviceProduct)
    {
        // The TVOD product takes the watchable's id and name from the properties, but its price
        // comes from the service product unchanged, with no fallback price.
        return new Product()
                .setId(properties.getId())
                .setName(properties.getName())
                .setCategory("TVOD")
                .setPrice(serviceProduct.getPriceValue())
                .setQuantity(1);
    }

    private static Product createSVODProduct(double price, String category, String name, String id)
    {
        // The id gets a "product-" prefix, so CRM product id 42 becomes "product-42"; the category
        // is the service product's type string.
        return new Product()
                .setId("product-" + id)
                .setName(name)
                .setCategory(category)
                .setPrice(price)
                .setQuantity(1);
    }

    public static ProductAction createTransaction(Double price, Coupon coupon)
    {
        // The transaction id is the current time in milliseconds as a string, so two transactions
        // built in the same millisecond share an id.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(String.valueOf(System.currentTimeMillis()))
                .setTransactionAffiliation("Vuokraamo-android")
                .setTransactionRevenue(price);

        if (coupon != null)
        {
            // The coupon code is the coupon's id rendered as a string; without a coupon no code is
            // set.
            productAction.setTransactionCouponCode(String.valueOf(coupon.getId()));
        }

        return productAction;
    }

    public static ProductAction createTransaction(ServiceProduct serviceProduct, Double price)
    {
        // A zero price gets the same 130.00 fallback that createProduct uses.
        if (price == 0)
        {
            // Default price when none is given
            price = 130.00;
        }

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(String.valueOf(System.currentTimeMillis()))
                .setTransactionAffiliation("Elisaviihde Apps - Ostosovellus")
                .setTransactionRevenue(price);


        // When present, the CRM campaign id is reused as the transaction coupon code.
        if (serviceProduct.getCrmCampaignId() != null)
        {
            productAction.setTransactionCouponCode(serviceProduct.getCrmCampaignId().toString());
        }

        return productAction;
    }

    public static Analytics.Event getProductViewEvent()
    {
        // Builds a detail-action event tagged with the campaign source and medium under "&cs" and
        // "&cm", and attaches the application's e-commerce tracker as an additional tracker.
        return event("e-commerce", "product-view")
                .setProductAction(new ProductAction(ProductAction.ACTION_DETAIL))
                .set("&cs", getCampaignSource())
                .set("&cm", getCampaignMedium())
                .setAdditionalTracker(PrivirelApplication.getInstance().getECommerceTracker());
    }

    public static void sendFavoriteAnalytics(boolean wasFavorite, Watchable watchable)
    {
        // wasFavorite is the state before the toggle, so true produces the "remove favorite"
        // action.
        String favoriteAction = wasFavorite ? "remove favorite" : "set favorite";
        Analytics.Event event = event()
                .category("VOD details")
                .action(favoriteAction)
                .label(watchable.getId())
                .dimension(CONTENT_TYPE, "Watchable")
                .dimension(CONTENT_SOURCE, watchable.getSourceType());

        if (watchable.getSeriesData() != null)
        {
            // Season and episode are packed into one value: season 2, episode 5 gives 2 * 1000 + 5
            // = 2005. Watchables without series data send no value.
            event.value(watchable.getSeriesData().getSeasonNumber() * 1000 + watchable.getSeriesData().getEpisodeNumber());
        }

        event.send();
    }

    public static String getCampaignMedium()
    {
        return Utility.getPlatform() + "_app";
    }

    public static String getCampaignSource()
    {
        // A constant source, paired with getCampaignMedium in getProductViewEvent.
        String campaignSource = "privirel-inapp";

        return campaignSource;
    }

    public static Analytics.Event addDimensions(Analytics.Event event, Map<CustomDimension, String> params)
    {
        if (params != null)
        {
            // The returned event is reassigned each time, so chaining works whether dimension()
            // returns the same object or a new one. Null values, such as a null CONTENT_SOURCE,
            // are passed through as they are.
            for (Map.Entry<CustomDimension, String> entry : params.entrySet())
            {
                event = event.dimension(entry.getKey(), entry.getValue());
            }
        }

        return event;
    }

    public static Analytics.ScreenView addDimensions(Analytics.ScreenView event, Map<CustomDimension, String> params)
    {
        // Same copying as the Event overload; a null map returns the screen view unchanged.
        if (params != null)
        {
            for (Map.Entry<CustomDimension, String> entry : params.entrySet())
            {
                event = event.dimension(entry.getKey(), entry.getValue());
            }
        }

        return event;
    }

    public static Analytics.Event addDimensions(Analytics.Event event, Container container)
    {
        // Passing a null playable yields only container dimensions, but the call still updates the
        // stored screen name.
        return addDimensions(event, getDimensions(null, container));
    }

    public static String getBlockName(Block block)
    {
        // Only stripe and grid titles, and the names of the two listed code blocks, are returned.
        // Every other block gives null, which then becomes a Container's name.
        if (block instanceof WatchableStripeBlock)
        {
            return ((WatchableStripeBlock) block).getTitle();
        }
        else if (block instanceof WatchableGridBlock)
        {
            return ((WatchableGridBlock) block).getTitle();
        }
        else if (block instanceof ViewCodeBlock) {
            ViewCodeBlock codeBlock = (ViewCodeBlock) block;
            String codeIdentifier = codeBlock.getCodeIdentifier();
            if (codeIdentifier != null
                    && (codeIdentifier.equals("stripe-audiobooks-kids") || codeIdentifier.equals("stripe-audiobooks-general"))) {
                return codeBlock.getName();
            }
        }

        return null;
    }

    public static String getContentSource(Block block) {
        // Only stripe blocks with one of the four known UI contexts map to a source label; grid
        // blocks, other blocks and unknown contexts give null.
        if (block instanceof WatchableStripeBlock) {
            String uiContext = ((WatchableStripeBlock) block).getUiContext();
            if (uiContext == null) {
                return null;
            }
            switch (uiContext) {
                case Block.UI_CONTEXT_VUOKRAAMO:
                    return "rentals";
                case Block.UI_CONTEXT_EVV:
                    return "evv";
                case Block.UI_CONTEXT_SPORT:
                    return "sport";
                case Block.UI_CONTEXT_HBO:
                    return "hbo";
            }
        }
        return null;
    }

    public static Analytics.Event addDimensions(Analytics.Event event, Playable playable)
    {
        return addDimensions(event, getDimensions(playable, null));
    }

    public static Analytics.Event addDimensions(Analytics.Event event, Playable playable, Container container)
    {
        return addDimensions(event, getDimensions(playable, container));
    }

    public static Analytics.ScreenView addDimensions(Analytics.ScreenView event, Playable playable, Container container)
    {
        return addDimensions(event, getDimensions(playable, container));
    }

    public static String getContainerType(Block block)
    {
        // Known block classes get fixed labels and any other block falls back to its own
        // getType(), so block must not be null here.
        if (block instanceof WatchableStripeBlock)
        {
            return "stripe";
        }
        else if (block instanceof WatchableGridBlock)
        {
            return "grid";
        }
        else if (block instanceof ViewMenuBlock)
        {
            return "category-picker";
        }

        return block.getType();
    }

    public static void sendSearchQueryAnalytics(String query)
    {
        // The value is the query length, and 0 for a null query: "news" sends 4. The interaction
        // method is always "click".
        Analytics.event("content-browsing", "search")
                .label(query).value(query != null ? query.length() : 0)
                .dimension(CustomDimension.INTERACTION_METHOD, "click").send();
    }

    /** Builds analytics dimensions for the playable and container, and stores the current screen name */
    public static Map<CustomDimension, String> getDimensions(Playable playable, Container container)
    {
        // The screen name starts from the value stored in the application and may be replaced
        // below. Stored "home" with a container whose screen is "movies" ends up storing "movies".
        Map<CustomDimension, String> params = new HashMap<>();
        String screenName = PrivirelApplication.getInstance().getScreenName();

        if (playable != null)
        {
            // without a container or known screen, playback is attributed to the player
            if (container == null && screenName == null)
            {
                screenName = "player";
            }

            // CONTENT_TYPE takes getSourceType(), the same value the switch below uses to pick the
            // content source.
            params.put(CONTENT_NAME, playable.getContentName());
            params.put(CONTENT_TYPE, playable.getSourceType());
            params.put(CONTENT_ID, playable.getContentId());

            boolean isWatchable = playable instanceof Watchable;

            if (isWatchable)
            {
                params.put(CONTENT_SUBTYPE, ((Watchable) playable).getType());
            }

            String contentSource = null;

            // A String switch throws on a null source type, so getSourceType() must not return
            // null. Unlisted sources, or privirel-vod on a non-Watchable, leave contentSource null.
            switch (playable.getSourceType())
            {
                case "privirel-program":
                    contentSource = "recordings";
                    break;
                case "privirel-vod":
                    if (isWatchable)
                    {
                        Watchable watchable = (Watchable) playable;
                        Theme theme = watchable.getTheme();
                        // A VOD watchable reports its theme's primary value when it has a theme,
                        // and "rentals" otherwise.
                        contentSource = theme != null ? theme.getPrimary() : "rentals";
                    }
                    break;
                case "privirel-live":
                    contentSource = "livetv";
                    break;
                case "evv":
                    contentSource = "evv";
                    break;
            }

            // CONTENT_SOURCE is put even when null, so the key is always present for a playable.
            params.put(CONTENT_SOURCE, contentSource);
        }

        if (container != null)
        {
            // A container always overrides the screen name, even when its own screen name is null.
            screenName = container.getScreenName();

            params.put(CONTAINER_ID, container.getId());
            params.put(CONTAINER_NAME, container.getName());
            params.put(CONTAINER_TYPE, container.getType());

            String experimentId = container.getExperimentId();

            // The experiment id is added only when non-empty, while the other container fields are
            // put even if null.
            if (!Utility.isEmpty(experimentId))
            {
                params.put(EXPERIMENT_ID, experimentId);
            }

            params.put(CONTAINER_SCREEN, container.getScreenName());
        }

        // store the most recent screen name
        PrivirelApplication.getInstance().setScreenName(screenName);

        return params;
    }

    public static String getLoginTypeLabel(Credentials credentials)
    {
        // Null credentials give null. Any type other than the three checked, including a null
        // type, gets the final fallback label.
        if (credentials != null)
        {
            CredentialsType type = credentials.getType();

            if (type == CredentialsType.ElisaId)
            {
                return "elisaid";
            }

            if (type == CredentialsType.MobileId)
            {
                return "mobileid";
            }

            if (type == CredentialsType.Smart)
            {
                return "smart";
            }

            return "elisaviihde";
        }

        return null;
    }
}
