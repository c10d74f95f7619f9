/*
 * Logs Firebase events for playback ("watch"), rentals, product purchases and the user's services,
 * building a Bundle of parameters for each. logPlayEvent reuses the labels and content source from
 * AnalyticsHelpers and the screen name that getDimensions last stored in the application.
 * logServicesEvent spreads the service types over as many "services" events as needed.
 */
package com.welvofen.privirel.ng.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.ng.data.AccountInformation;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.RestProgram;

public class FirebaseAnalyticsHelper
{

    public static void logPlayEvent(Playable playable)
    {
        // A null playable logs nothing.
        if (playable == null)
        {
            return;
        }

        Bundle params = new Bundle();
        params.putString("content_type", AnalyticsHelpers.getAnalyticsPlaybackLabel(playable));
        String contentName = playable.getContentName();

        if (PlayerUtility.isLiveTvContent(playable))
        {
            LiveStream liveStream = (LiveStream) playable;
            LiveEPGDataManager liveEPGDataManager = LiveEPGDataManager.getInstance();
            // For live TV, the program airing now on that channel replaces the stream's name; if
            // no program is found, the stream's own content name is kept.
            RestProgram currentProgram = liveEPGDataManager.getProgramAt(liveStream.getChannelId(), new Date());

            // If could find current program, then use it
            if (currentProgram != null)
            {
                contentName = currentProgram.getName();
            }
        }

        params.putString("content_name", contentName);
        params.putString("content_id", playable.getContentId());
        String screenName = PrivirelApplication.getInstance().getScreenName();
        // The screen name may be null and is put as it is.
        params.putString("screen_name", screenName);
        String contentSource = AnalyticsHelpers.getPlayableContentSource(playable);
        // content_source is left out entirely rather than sent as null.
        if (contentSource != null)
        {
            params.putString("content_source", contentSource);
        }
        PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("watch", params);
    }

    public static void logRentEvent(String contentName, String contentId)
    {
        // The arguments are passed straight into the Bundle without any checks.
        Bundle params = new Bundle();
        params.putString("content_name", contentName);
        params.putString("content_id", contentId);
        PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("rent", params);
    }

    public static void logProductPurchaseEvent(String serviceId)
    {
        Bundle params = new Bundle();
        params.putString("content_source", serviceId);
        PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("purchase", params);
    }

    public static void logServicesEvent(AccountInformation info)
    {
        if (info == null)
        {
            return;
        }

        AccountInformation.RestService[] services = info.getServices();
        if (services == null)
        {
            return;
        }

        List<Bundle> allParamSets = new ArrayList<>();
        Bundle params = new Bundle();

        for (AccountInformation.RestService service : services)
        {
            // Services with a null or empty type are skipped. Each other type becomes a boolean
            // key set to true.
            if (TextUtils.isEmpty(service.type))
            {
                continue;
            }

            if (service.type.length() > 40)
            {
                // Truncation modifies the service object itself, so the caller's
                // AccountInformation sees the shortened type afterwards.
                service.type = service.type.substring(0, 40);
            }

            // Duplicate types are added only once, and two types sharing the same first 40
            // characters collapse into a single key.
            if (!params.containsKey(service.type))
            {
                params.putBoolean(service.type, true);
            }

            // A full bundle of 25 keys is set aside and a new one started: 60 distinct types give
            // bundles of 25, 25 and 10, so three events.
            if (params.size() == 25)
            {
                allParamSets.add(params);
                params = new Bundle();
            }
        }

        // The partly filled last bundle is kept. If no type was valid, no event is logged.
        if (!params.isEmpty())
        {
            allParamSets.add(params);
        }

        for (Bundle p : allParamSets)
        {
            PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("services", p);
        }
    }
}
