/*
 * Publishes recommended titles to the TV home screen. On Android O and later they go into a
 * preview channel of programs; on older versions they are posted as recommendation notifications.
 * installRecommendationsService creates the channel and schedules a daily job, and that job's
 * service subscribes to updateRecommendations. The pipeline fetches a fixed view definition at
 * most once per 24 hours, takes its first block, resolves the block's watchables and passes them
 * to the version-specific writer. The SharedPreferences file "channel" holds the state shared
 * between these steps: the setup flag, the channel id, the last run time and the ids of the
 * inserted preview programs.
 */
package com.welvofen.privirel.ng.ui.tv.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.welvofen.privirel.ng.ui.tv.TvBlockActivity;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableStripeBlock;

public class RecommendationUtil {
    private final static String TAG = "RecommendationUtil";

    /**
     * The setup_done flag is written only after both steps, so setup runs once per app data
     * lifetime. Below O no channel is created, but the job is still scheduled.
     */
    public static void installRecommendationsService(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("setup_done", false)) { //only install once
            Utility.Log.d(TAG, "install recommendation service");
            createChannel(context);
            schedule(context);
            prefs.edit().putBoolean("setup_done", true).apply();
        }
    }

    private static void schedule(final Context context) {
        ComponentName serviceName = new ComponentName(context, RecommendationBuilderService.class);
        // Job id 2479 is kept across reboots, repeats every 24 hours (86,400,000 ms) and waits for
        // any network connection.
        JobInfo.Builder builder = new JobInfo.Builder(2479, serviceName)
                .setPersisted(true)
                .setPeriodic(24 * 60 * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.schedule(builder.build());
    }

    /**
     * Creates a preview channel that opens the main activity, gives it the launcher icon as its
     * logo and requests that it be shown. It saves the channel id under channel_id for later
     * program and name updates.
     */
    private static void createChannel(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Channel.Builder builder = new Channel.Builder();
        builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setAppLinkIntent(new Intent(context, TvMainActivity.class));

        ContentResolver resolver = context.getContentResolver();
        Uri channelUri = resolver.insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
        long channelId = ContentUris.parseId(channelUri);

        // The launcher drawable is drawn into a bitmap of its intrinsic size, because the logo
        // store takes a Bitmap.
        Drawable sourceLogo = context.getDrawable(R.mipmap.ic_launcher);
        Bitmap logo = Bitmap.createBitmap(sourceLogo.getIntrinsicWidth(), sourceLogo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(logo);
        sourceLogo.setBounds(0, 0, c.getWidth(), c.getHeight());
        sourceLogo.draw(c);
        ChannelLogoUtils.storeChannelLogo(context, channelId, logo);
        TvContractCompat.requestChannelBrowsable(context, channelId);

        SharedPreferences prefs = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
        prefs.edit().putLong("channel_id", channelId).apply();
    }

    /**
     * Emits the watchables that were written, or completes empty when the last run was too recent.
     * Because of defer, the time check happens at each subscription rather than when the Maybe is
     * built.
     */
    public static Maybe<List<Watchable>> updateRecommendations(final Context context) {
        return Maybe.defer(() -> {
            SharedPreferences prefs = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
            long lastRun = prefs.getLong("last_run", 0);
            long timeSinceLast = System.currentTimeMillis() - lastRun;
            // Runs when more than 24 hours have passed, or when the last run is older than the
            // current boot. For example, booted 2 h ago with the last run 5 h ago gives 5 h > 2 h,
            // so it runs. A missing last_run of 0 gives a huge difference and passes. A clock set
            // back makes the difference negative, so the update is skipped.
            if (timeSinceLast > 24 * 60 * 60 * 1000L || timeSinceLast > SystemClock.elapsedRealtime()) {
                // The time is stored before fetching, so a run whose fetch later fails still
                // counts toward the 24-hour window.
                prefs.edit().putLong("last_run", System.currentTimeMillis()).apply();
                return getRecommendationBlock();
            }
            return Maybe.empty();
        }).compose(block -> {
            // Below O, the view definition is reduced to its stripe block here. The O path does
            // that itself after renaming the channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return runUpdateLollipop(context, block.compose(RecommendationUtil::viewDefinitionToBlock));
            } else {
                return runUpdateOreo(context, block);
            }
        });
    }

    /**
     * The steps run in order: the channel is renamed from the view description, the first block's
     * style picks the poster aspect ratio, and then the block's watchables are written as programs
     * if there are any.
     */
    private static Maybe<List<Watchable>> runUpdateOreo(final Context context, final Maybe<ViewDefinition> block) {
        // A one-element array lets the lambdas share the ratio. It starts at 5 and becomes 0 for a
        // landscape block.
        final int[] aspectRatio = {5};

        return block.doOnSuccess(view-> {
            updateChannelName(context, view.getDescription());
        })
                .compose(RecommendationUtil::viewDefinitionToBlock)
                .doOnSuccess(stripeBlock -> {
                    if (stripeBlock.getItemBlockStyle() == ItemBlockStyle.LANDSCAPE) {
                        aspectRatio[0] = 0;
                    }
                })
                .compose(RecommendationUtil::blockToContent)
                .doOnSuccess(recommended -> {
                    if (!Utility.isEmpty(recommended)) {
                        setRecommendationsOreo(context, aspectRatio[0], recommended);
                    }
                });
    }

    /**
     * Replaces the channel's programs. It deletes the programs whose ids the previous call saved,
     * inserts one program per watchable and saves the new ids as a JSON list under preview_data. A
     * missing channel_id reads as -1.
     */
    private static void setRecommendationsOreo(final Context context, final int aspectRatio, final List<Watchable> recommended) {
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences prefs = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
        long channelId = prefs.getLong("channel_id", -1);

        Gson g = new Gson();
        List<Long> previousPreviews = g.fromJson(prefs.getString("preview_data", "[]"), new TypeToken<ArrayList<Long>>() {
        }.getType());
        // Gson can return null, for example for a stored "null", so this falls back to an empty
        // list.
        if (previousPreviews == null)
            previousPreviews = new ArrayList<>();
        for (long id : previousPreviews) {
            resolver.delete(TvContractCompat.buildPreviewProgramUri(id), null, null);
        }
        // The list is reused to collect only this batch's ids, so the next call deletes exactly
        // these programs.
        previousPreviews.clear();
        PreviewProgram.Builder builder;
        for (Watchable watchable : recommended) {
            builder = new PreviewProgram.Builder();
            Intent intent = getIntent(context, watchable);
            builder.setChannelId(channelId)
                    .setType(TvContractCompat.PreviewPrograms.TYPE_TV_SERIES)
                    .setTitle(watchable.getName())
                    .setDescription(watchable.getDescription())
                    .setContentId(watchable.getId())
                    .setIntent(intent);

            String uriStr = getImageUrl(watchable);
            if (uriStr != null) {
                // A watchable without a cover image is inserted without poster art.
                builder.setPosterArtAspectRatio(aspectRatio).setPosterArtUri(Uri.parse(uriStr));
            }
            Uri inserted = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
            long parsedId = ContentUris.parseId(inserted);
            previousPreviews.add(parsedId);
        }
        prefs.edit().putString("preview_data", g.toJson(previousPreviews)).apply();
    }

    /**
     * Returns the default cover image scaled to a height of 720, or null when the watchable has no
     * default cover.
     */
    private static String getImageUrl(final Watchable watchable) {
        Image coverImage = watchable.getDefaultCoverImage();
        String uri = null;
        if (coverImage != null) {
            uri = coverImage.getScalerImageByHeight(720);
        }
        return uri;
    }

    /**
     * Both writers use this intent. It opens the block activity, passing the watchable's view link
     * as the view_key extra.
     */
    private static Intent getIntent(final Context context, final Watchable watchable) {
        Intent intent = new Intent(context, TvBlockActivity.class);
        intent.putExtra("view_key", watchable.getViewDefinition().getLink().getHref());
        return intent;
    }

    /**
     * Renames the saved channel by updating its row with the description as the display name. It
     * repeats the type and app link used at creation.
     */
    private static void updateChannelName(final Context context, final String description) {
        SharedPreferences prefs = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
        long channelId = prefs.getLong("channel_id", -1);

        Channel.Builder builder = new Channel.Builder();
        builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setAppLinkIntent(new Intent(context, TvMainActivity.class))
                .setDisplayName(description);
        Uri uri = TvContractCompat.buildChannelUri(channelId);
        ContentResolver resolver = context.getContentResolver();
        resolver.update(uri, builder.build().toContentValues(), null, null);
    }

    /**
     * Results move to the io scheduler because the writer loads images synchronously with Picasso,
     * which must not run on the main thread.
     */
    private static Maybe<List<Watchable>> runUpdateLollipop(final Context context, final Maybe<WatchableStripeBlock> block) {
        return block.compose(RecommendationUtil::blockToContent)
                .observeOn(Schedulers.io())
                .doOnSuccess(recommended -> {
                    if (!Utility.isEmpty(recommended)) {
                        setRecommendationsLollipop(context, recommended);
                    }
                });
    }

    /**
     * Posts one ongoing notification per watchable, at most four. reqCode serves as both the
     * PendingIntent request code and the notification id.
     */
    private static void setRecommendationsLollipop(final Context context, final List<Watchable> recommended) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        int reqCode = 0;
        String channelId = context.getString(R.string.notification_channel_id_recommendations);

        for (Watchable watchable : recommended) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(watchable.getName())
                    .setContentText(watchable.getDescription())
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setColor(ContextCompat.getColor(context, R.color.tv_bg_blue))
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setContentIntent(PendingIntent.getActivity(context, reqCode, getIntent(context, watchable), flags));
            builder.setAutoCancel(false).setSmallIcon(R.mipmap.ic_launcher);
            String uriStr = getImageUrl(watchable);
            // If the image load fails, the error is logged and the notification is posted without
            // a large icon.
            if (uriStr != null) {
                try {
                    builder.setLargeIcon(Picasso.get().load(uriStr).get());
                } catch (IOException e) {
                    Utility.Log.e(TAG, "error", e);
                }
            }

            Notification notification = new NotificationCompat.BigPictureStyle(builder).build();
            Utility.Log.d(TAG, "add recommendation " + watchable.toString());
            notificationManager.notify(reqCode, notification);
            // Ids 0 to 3 are reused on each run, so new notifications replace earlier ones that
            // have the same id. A list of six watchables posts only the first four.
            reqCode++;
            if (reqCode >= 4)
                break;
        }
    }

    /**
     * Resolves a stripe block to its content's watchables. toSingle turns an empty Maybe into a
     * NoSuchElementException error, which reaches the subscriber's error handler.
     */
    private static Maybe<List<Watchable>> blockToContent(final Maybe<WatchableStripeBlock> block) {
        return block.flatMapSingle(WatchableStripeBlock::getContent).toSingle()
                .flatMap(Content::getWatchables)
                .toMaybe();
    }

    /**
     * Fetches the view definition registered under a fixed key through the application's view
     * definition manager.
     */
    private static Maybe<ViewDefinition> getRecommendationBlock() {
        return PrivirelApplication.getInstance().getViewDefinitionManager().getView("static://tvrecommended").toMaybe();
    }

    /**
     * Keeps only the first block. An empty block list completes empty, and a first block of
     * another type fails the cast with a ClassCastException.
     */
    private static Maybe<WatchableStripeBlock> viewDefinitionToBlock(final Maybe<ViewDefinition> view) {
        return view.flatMapSingle(ViewDefinition::getBlocks).flatMap(blocks -> {
            if (Utility.isEmpty(blocks)) {
                return Maybe.empty();
            } else {
                return Maybe.just(blocks.get(0));
            }
        }).cast(WatchableStripeBlock.class);
    }
}
