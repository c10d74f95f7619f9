package com.welvofen.privirel.ng.model;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.AppCenterService;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.squareup.picasso.Transformation;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import privirel.model.TimeTools;
import privirel.ng.data.Channel;

public class AppUtility {

    /**
     * Matches a name ending in a space and a parenthesised token without whitespace. "Movie (K16)"
     * gives group 1 "Movie" and group 2 "K16". The $ anchor means only a trailing pair matches.
     */
    private static final java.util.regex.Pattern contentRatingPattern = Pattern.compile("(.*) \\((\\S+)\\)$");

    private static final Handler handler = new Handler();
    private static Locale defaultLocale = new Locale("fi","FI");

    private static Map<String, Locale> locales;

    private static boolean appCenterStarted =  false;

    public static boolean connectedToWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns a formatted duration based on a given length in milliseconds
     */
    public static String getFormattedDuration(Context context, long length) {
        // length is in milliseconds and is truncated to whole minutes. 5,430,000 ms is 90 minutes,
        // which gives 1 hour and 30 minutes.
        int minutes_int = (int) length / 60000;
        int hours = minutes_int / 60;
        int minutes = minutes_int % 60;
        // Exactly one hour is shown as 60 minutes with the under-hour string. Under an hour shows
        // minutes only, whole hours above one use the even-hour string, and anything else shows
        // hours and minutes.
        return hours == 1 && minutes == 0 ?
                context.getString(R.string.duration_under_hour, 60) :
                hours == 0 ?
                        context.getString(R.string.duration_under_hour, minutes) :
                        hours > 1 && minutes == 0 ?
                                context.getString(R.string.duration_even_hour,
                                        hours) :
                                context.getString(R.string.duration, hours,
                                        minutes);
    }

    /**
     * Loads a channel logo image to a given imageview
     *
     * @param channelId     Id of the channel
     * @param channelLogo   ImageView where the logo will be displayed
     * @param listener      Channellistener, can be null if not needed
     * @param fragment      Context used for the rendering
     * @param transformation Image transformation, null if not needed
     * @return True if successful, false otherwise
     */
    public static boolean loadChannelLogo(int channelId, ImageView channelLogo, ChannelManager.ChannelListListener listener,
                                          Context fragment, Transformation transformation) {
        return loadChannelLogo(channelId, channelLogo, listener, fragment, 0, transformation);
    }

    /**
     * Loads a channel logo image to a given imageview
     *
     * @param channelId     Id of the channel
     * @param channelLogo   ImageView where the logo will be displayed
     * @param listener      Channellistener, can be null if not needed
     * @param fragment      Context used for the rendering
     * @param defaultDrawableId Resource id for the drawable used in case the logo is not found
     * @param transformation Image transformation, null if not needed
     * @return True if successful, false otherwise
     */
    public static boolean loadChannelLogo(int channelId, ImageView channelLogo, ChannelManager.ChannelListListener listener,
                                          Context fragment, int defaultDrawableId, Transformation transformation) {
        // A null channel yields no URL, so the default drawable is shown or the view is cleared.
        Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(channelId, listener);

        return loadChannelLogo(channel, channelLogo, null, null, fragment, defaultDrawableId, transformation);
    }

    /**
     * Loads a channel logo image to a given imageview
     *
     * @param channel       Channel data
     * @param channelLogo   ImageView where the logo will be displayed
     * @param fragment      Context used for the rendering, nothing is loaded if it is null
     * @param transformation Image transformation, null if not needed
     * @return True if successful, false otherwise
     */
    public static boolean loadChannelLogo(Channel channel, ImageView channelLogo, Context fragment, Transformation transformation) {
        return loadChannelLogo(channel, channelLogo, null, null, fragment, 0, transformation);
    }

    /**
     * Loads a channel logo image to a given imageview
     *
     * @param channel       Channel data
     * @param channelLogo   ImageView where the logo will be displayed
     * @param preferredWidth Preferred width for the image, can be null to default to the ordinary channel_logo_width
     * @param preferredHeight Preferred height for the image, can be null to default to the ordinary channel_logo_height
     * @param fragment      Context used for the rendering, nothing is loaded if it is null
     * @param defaultDrawableId Resource id for the drawable used in case the logo is not found
     * @param transformation Image transformation, null if not needed
     * @return True if successful, false otherwise
     */
    public static boolean loadChannelLogo(Channel channel, ImageView channelLogo, Integer preferredWidth, Integer preferredHeight,
                                          Context fragment, int defaultDrawableId, Transformation transformation) {
        String logoUrl;

        // Returns false without touching anything when the view or the context is null.
        if(channelLogo != null && fragment != null){
            logoUrl = getChannelLogoUrl(channel, preferredWidth, preferredHeight, fragment.getResources());
            if (channel != null && !TextUtils.isEmpty(channel.getName())) {
                channelLogo.setContentDescription(channel.getName());
            }
            if(logoUrl != null) {
                ImageLoader.loadImage(fragment, logoUrl, channelLogo, defaultDrawableId, transformation);
                return true;
            }else{
                // A default of 0 means no fallback resource, so the previous image is removed.
                if(defaultDrawableId != 0) {
                    channelLogo.setImageResource(defaultDrawableId);
                }
                else{
                    channelLogo.setImageDrawable(null);
                }
            }
        }
        return false;
    }

    public static String getChannelLogoUrl(int channelId, Resources resources,
                                           ChannelManager.ChannelListListener listener) {
        Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(channelId, listener);

        return getChannelLogoUrl(channel, resources);
    }

    /**
     * Gets a logo url for a given channel without preferred image sizes
     *
     * @param channel   Channel data
     * @param resources Resources where the image sizes are used if they are not given
     * @return Channel logo url
     */
    public static String getChannelLogoUrl(Channel channel, Resources resources) {
        return getChannelLogoUrl(channel, null, null, resources);
    }

    /**
     *  Gets a logo url with a given preference of image sizes
     *
     * @param channel   Channel data
     * @param preferredWidth Preferred width for the image, can be null to default to the ordinary channel_logo_width
     * @param preferredHeight Preferred height for the image, can be null to default to the ordinary channel_logo_height
     * @param resources Resources where the image sizes are used if they are not given
     * @return Channel logo url
     */
    public static String getChannelLogoUrl(Channel channel, Integer preferredWidth, Integer preferredHeight, Resources resources) {
        // An explicit size wins. Resources are read only for a dimension that is missing.
        int width_resource = preferredWidth == null ? resources.getInteger(R.integer.channel_logo_width) : preferredWidth;
        int height_resource = preferredHeight == null ? resources.getInteger(R.integer.channel_logo_height) : preferredHeight;

        if(channel != null) {
            return channel.getLogoURL(width_resource, height_resource);
        }
        return null;
    }

    public static String getExpirationTimeText(Resources resources, Date from, Date to) {
        // Both instants are converted in the system zone, so day boundaries follow the device's
        // time zone.
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(from.getTime()), ZoneId.systemDefault());
        ZonedDateTime expirationDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(to.getTime()), ZoneId.systemDefault());
        LocalDate expirationDay = expirationDate.toLocalDate();

        // Years, months and days count calendar dates between the two days and ignore the time of
        // day.
        Period timeUntilExpiration = Period.between(startDate.toLocalDate(), expirationDay);

        // Measured from the current wall-clock time on the expiration day to the expiration
        // instant. Expiring at 18:30 while it is 14:00 gives 270 minutes, i.e. 4 hours 30 minutes.
        // If the clock time is later than the expiration time, the value is negative and neither
        // unit is shown.
        long minutes = expirationDay.atTime(LocalTime.now(ZoneId.systemDefault())).until(expirationDate, ChronoUnit.MINUTES);

        int years = timeUntilExpiration.getYears();
        int months = timeUntilExpiration.getMonths();
        int days = timeUntilExpiration.getDays();
        int hours = (int) (minutes / 60);
        int minutesOfHour = (int) (minutes % 60);

        // Units are ordered largest first, and the loop prints the first positive one.
        List<Pair<Integer, Integer>> formatList = new ArrayList<>();
        formatList.add(Pair.create(years, R.plurals.expiration_time_year));
        formatList.add(Pair.create(months, R.plurals.expiration_time_month));
        formatList.add(Pair.create(days, R.plurals.expiration_time_day));
        formatList.add(Pair.create(hours, R.plurals.expiration_time_hour));
        formatList.add(Pair.create(minutesOfHour, R.plurals.expiration_time_minute));


        StringBuilder filledTimeFormat = new StringBuilder(resources.getString(R.string.expiration_time_prefix));
        boolean isSingularEnded = false;
        for (int i = 0; i < formatList.size(); i++) {
            Pair<Integer, Integer> pair = formatList.get(i);
            // For example, 1 year, 2 months prints both, 2 years, 2 months prints only the years,
            // and 1 year, 0 months, 5 days prints only the year. If every unit is zero, only the
            // prefix is returned.
            if (pair.first > 0 && (!isSingularEnded || i == 1)) {
                filledTimeFormat
                        .append(" ")
                .append(resources.getQuantityString(pair.second, pair.first, pair.first));
                // Only a single year may be followed by the months, otherwise one unit is shown
                if (i != 0 || pair.first != 1) {
                    break;
                }
                isSingularEnded = true;
            }
        }
        return filledTimeFormat.toString();
    }


    public static CharSequence getWhenText(Context context, Date date) {
        int res;
        TimeTools.RelativeDay relativeDay = TimeTools.getRelativeDay(date);
        // Any other relative day uses the earlier-time format.
        switch (relativeDay) {
            case Yesterday: {
                res = R.string.nfp_timer_yesterday_time;
                break;
            }
            case Today: {
                res = R.string.nfp_timer_today_time;
                break;
            }
            case Tomorrow: {
                res = R.string.nfp_timer_tomorrow_time;
                break;
            }
            default: {
                res = R.string.nfp_timer_earlier_time;
                break;
            }
        }
        return TimeTools.formatDate(context.getResources().getString(res), date);
    }

    public static void deleteRecording(long programId,
                                       Action listener,
                                       Consumer<Throwable> errorListener) {
        // On success a removal event is posted and the newest recordings cache is invalidated
        // before the caller's listener runs. Both callbacks may be null.
        PrivirelApplication.getInstance().getRestAPI().deleteRecording(programId)
                .subscribe(
                        () -> {
                            EventBus.getDefault().post(new RecordingsRemovedActionEvent(new long[]{programId}));
                            PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();

                            if (listener != null) {
                                listener.run();
                            }
                        },
                        error -> {
                            if (errorListener != null) {
                                errorListener.accept(error);
                            }
                        });
    }

    public static Matcher getContentNameMatcher(String contentName) {
        // finds the last occurrence of a substring within parentheses (normally the age rating)
        Matcher m;
        if (contentName == null) {
            return null;
        }
        m = contentRatingPattern.matcher(contentName);
        if (m.find()) {
            return m;
        } else {
            return null;
        }
    }


    /**
     * Sizes are listed best first and always end with medium and small. Density 2.0 with one
     * column gives xLarge, large, medium, small. Density 1.5 with two columns gives medium, small.
     */
    public static ArrayList<String> determinePreferredCoverSizes(int columnCount, float pixelDensity) {
        ArrayList<String> covers = new ArrayList<>();
        if (pixelDensity >= 2 && columnCount == 1) {
            covers.add("xLarge");
        }
        if (pixelDensity > 1.5 || (pixelDensity == 1.5 && columnCount == 1)) {
            covers.add("large");
        }
        Collections.addAll(covers, "medium", "small");
        return covers;
    }

    public static void setupNotificationChannels() {
        // Notification channels exist only from Android O. Creating a channel with an existing id
        // again does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(R.string.notification_channel_id_push_notifications_general,
                    R.string.notification_channel_push_notifications_general_name,
                    R.string.notification_channel_push_notifications_general_description,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    true);

            createNotificationChannel(R.string.notification_channel_id_reminders,
                    R.string.notification_channel_reminders_name,
                    R.string.notification_channel_reminders_description,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    true);
            createNotificationChannel(R.string.notification_channel_id_cast,
                    R.string.notification_channel_cast_name,
                    R.string.notification_channel_cast_description,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    false);
            createNotificationChannel(R.string.notification_channel_id_recommendations,
                    R.string.notification_channel_recommendations_name,
                    R.string.notification_channel_recommendations_description,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    true);
        }
    }

    /**
     * @param channelId           channel id
     * @param channelName         channel name
     * @param channelDescription  channel description
     * @param importance          importance level
     * @param enableDirectFeedback Should this channel make sound, lights or vibrate the device.
     *                            This should be true for all the user facing notifications.
     *                            This should be false for e.g. cast service notification which already has notification controls for the user.
     */
    private static void createNotificationChannel(int channelId, int channelName, int channelDescription, int importance, boolean enableDirectFeedback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = PrivirelApplication.getInstance().getApplicationContext();

            String id = context.getString(channelId);
            String name = context.getString(channelName);
            String description = context.getString(channelDescription);

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);

            if (!enableDirectFeedback) {
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static Map<String, Locale> getLocaleMap() {
        // Built on first use and reused after that.
        if (locales == null) {
            final Map<String, Locale> newLocales = new HashMap<>();
            newLocales.put("fi", new Locale("fi","FI"));
            newLocales.put("en", new Locale("en","US"));
            newLocales.put("sv", new Locale("sv","SE"));
            locales = newLocales;
        }
        return locales;
    }

    public static Locale getCurrentLocale() {
        // Before the application instance exists, the fi_FI default is used.
        if (PrivirelApplication.getInstance() == null) {
            return defaultLocale;
        }
        String language = SettingsUtil.getLocaleName(PrivirelApplication.getInstance());
        Map<String, Locale> locales = getLocaleMap();
        // A missing or unknown language name falls back to the default locale.
        if (language != null && locales.containsKey(language)) {
           return  locales.get(language);
        } else {
            return defaultLocale;
        }
    }

    public static Context wrapContextWithLocale(Context context, Locale locale) {
        final Resources resources = context.getResources();
        // Works on a copy, so the resources' own configuration is left unchanged.
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static void startAppCenter(Application app , boolean automationTest) {
        // Starts App Center once per process. Later calls return early.
        if (appCenterStarted) return;
        appCenterStarted = true;
        List<Class<? extends AppCenterService>> services = new ArrayList<>();
        services.add(com.microsoft.appcenter.analytics.Analytics.class);
        services.add(com.microsoft.appcenter.crashes.Crashes.class);
        if (!services.isEmpty()) {
            AppCenter.start(app, "<APP_CENTER_APP_SECRET>", services.toArray(new Class[0]));
        }
    }
    public static int getLoginPromptTextId() {
        // The remote config flag selects which login prompt text is shown.
        return RemoteConfig.getInstance().getBoolean("remove_free_offer")
                ? R.string.login_prompt_text_subscribe
                : R.string.login_prompt_text;

    }
    public static Configuration applyOverrideConfigurationFromBaseContext(Context base, Configuration overrideConfiguration) {
        // Changes and returns the same object that was passed in. A null configuration is returned
        // unchanged.
        if (overrideConfiguration != null) {
            final int uiMode = overrideConfiguration.uiMode;
            // Always create configuration with updated application locale.
            overrideConfiguration.setTo(base.getResources().getConfiguration());
            // But don't lose the initially defined UI Mode.
            overrideConfiguration.uiMode = uiMode;
        }
        return overrideConfiguration;
    }

}
