/*
 * Shows one bulletin in a frameless dialog over a blurred snapshot of the activity window. The
 * details model travels as a Parcelable argument and is read in onCreate. onViewCreated fills the
 * title, the date and the Markdown description, builds one button per bulletin action and sends a
 * view analytics event. Each button carries its action plus the bulletin id and title as view
 * tags. The click listeners read those tags back to send a select event, switch the main
 * activity's page or open a watchable, and then dismiss. onCreateDialog takes the blur before the
 * dialog shows; on show it sizes the scroll area to that bitmap and centres short content.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.model.BulletinDetailsModel;
import com.welvofen.privirel.ng.ui.util.Blur;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.noties.markwon.Markwon;
import io.noties.markwon.movement.MovementMethodPlugin;

import java.text.SimpleDateFormat;

public class BulletinDialogFragment extends DialogFragment {
    /**
     * Stays null when arguments are missing or lack the key; onViewCreated then leaves every view
     * unfilled and adds no buttons.
     */
    private BulletinDetailsModel bulletinDetailsModel;

    private LinearLayout contentView;
    private ScrollView scrollView;
    private TextView titleView;
    private TextView dateView;
    private TextView textView;
    private ViewGroup actionLayout;
    /**
     * Created once per fragment instance from the date pattern resource and the app locale, and
     * reused if the view is recreated.
     */
    private SimpleDateFormat formatter;

    /**
     * The model goes into the argument bundle so a fragment recreated through the empty
     * constructor still gets it back in onCreate.
     */
    public static BulletinDialogFragment newInstance(BulletinDetailsModel detailsModel) {
        BulletinDialogFragment detailsDialogFragment = new BulletinDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_DETAILS_MODEL, detailsModel);
        detailsDialogFragment.setArguments(args);
        return detailsDialogFragment;
    }

    public BulletinDialogFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments onCreate returns before setStyle, so the dialog keeps the default
        // style.
        if (bundle == null) {
            return;
        }

        if (bundle.containsKey(KEY_DETAILS_MODEL)) {
            bulletinDetailsModel = bundle.getParcelable(KEY_DETAILS_MODEL);
        }

        // Must run before the dialog is built in onCreateDialog for the frameless style and theme
        // to apply.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_details_bulletin_expanded, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = view.findViewById(R.id.bulletin_content);
        scrollView = view.findViewById(R.id.bulletin_scrollview);
        titleView = view.findViewById(R.id.bulletin_title);
        dateView = view.findViewById(R.id.date);
        textView = view.findViewById(R.id.description);
        actionLayout = view.findViewById(R.id.actions);
        // Stays hidden unless addButtons handles at least one action.
        actionLayout.setVisibility(View.GONE);

        if (formatter == null) {
            formatter = new SimpleDateFormat(getContext().getResources().getString(R.string.bulletin_date_format), PrivirelApplication.getLocale());
        }

        if (bulletinDetailsModel != null) {
            // A missing date hides the date line instead of leaving an empty row.
            if (bulletinDetailsModel.getBulletin().date != null) {
                setText(formatter.format(bulletinDetailsModel.getBulletin().date), dateView);
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }

            setText(bulletinDetailsModel.getBulletin().description, textView);
            setText(bulletinDetailsModel.getBulletin().title, titleView);
            // Reads the model again for the id and title that every button stores for its select
            // event.
            addButtons();

            // Sent from onViewCreated, so it fires again whenever the view is recreated.
            Analytics.event("communication", "view")
                    .dimension(CustomDimension.CONTAINER_NAME, bulletinDetailsModel
                            .getBulletin().title)
                    .dimension(CustomDimension.CONTAINER_ID, bulletinDetailsModel.getBulletin().id)
                    .dimension(CustomDimension.CONTAINER_TYPE, "news").send();
        }
    }

    /**
     * The action id must parse as an int for TvEPGFragment.newInstance, and the parse happens
     * after the event is sent; the guide page switch comes before dismiss.
     */
    private final View.OnClickListener epgListener = v -> {
        BulletinManager.Action action = (BulletinManager.Action) v.getTag(R.id.bulletin_action_id);
        Analytics.Event event = getNewsSelectGAEvent(v);
        event.dimension(CustomDimension.CONTENT_ID, action.id);
        event.dimension(CustomDimension.CONTENT_SOURCE, "epg");
        event.dimension(CustomDimension.CONTENT_TYPE, "channel");
        event.send();
        // requireActivity throws when the fragment is detached, and the cast requires the host to
        // be TvMainActivity.
        TvMainActivity activity = (TvMainActivity) requireActivity();
        activity.changePage(R.string.tab_guide, TvEPGFragment.newInstance(Integer.parseInt(action.id)));
        BulletinDialogFragment.this.dismiss();
    };

    private final View.OnClickListener rentalListener = v -> {
        getNewsSelectGAEvent(v).send();
        ((TvMainActivity) getActivity()).onMenuActionChangePage(R.string.tab_vods);
        BulletinDialogFragment.this.dismiss();
    };

    /**
     * Loads the watchable by titleUrl when present, otherwise by id and uiContext. The select
     * event is sent only on success because its dimensions come from the watchable; on error the
     * dialog simply stays open.
     */
    private final View.OnClickListener watchableListener = v -> {
        BulletinManager.Action action = (BulletinManager.Action) v.getTag(R.id.bulletin_action_id);
        (action.titleUrl != null
                ? PrivirelApplication.getInstance().getWatchableApi().getWatchable(action.titleUrl)
                : PrivirelApplication.getInstance().getWatchableApi().getTitle(action.id, action.uiContext))
                .subscribe(watchable -> {
                    AnalyticsHelpers.addDimensions(getNewsSelectGAEvent(v), watchable).send();
                    WatchableUtil.openWatchableDetails(watchable, null, v.getContext(), null, null);
                    BulletinDialogFragment.this.dismiss();
                }, throwable -> {});
    };

    /**
     * The event is sent first, then the action id is parsed as a long product id. When MetaFactory
     * has no program library metadata for it, the page does not change and the dialog stays open.
     */
    private final View.OnClickListener libraryListener = v -> {
        getNewsSelectGAEvent(v).send();
        long productId = Long.parseLong(((BulletinManager.Action) v.getTag(R.id.bulletin_action_id)).id);
        MetaFactory.MetaProgramLibrary metadata = MetaFactory.productIdToProgramLibraryMetaData(productId);
        if (metadata != null) {
            // Three specific category ids choose the tab title; any other category keeps 0.
            int titleId = 0;
            if (metadata.svodCategoryId == 9223372036854775804L) {
                titleId = R.string.program_library_play;
            } else if (metadata.svodCategoryId == 9223372036854775803L) {
                titleId = R.string.program_library_sport;
            } else if (metadata.svodCategoryId == 426L) {
                titleId = R.string.tab_hbo;
            }
            ((TvMainActivity) getActivity()).onMenuActionChangePage(titleId);
            BulletinDialogFragment.this.dismiss();
        }
    };

    private final View.OnClickListener evvListener = v -> {
        getNewsSelectGAEvent(v).send();
        ((TvMainActivity) getActivity()).onMenuActionChangePage(R.string.tab_evv);
        BulletinDialogFragment.this.dismiss();
    };
    
    private void addButtons() {
        // Starts from an empty row so only the buttons built below appear.
        actionLayout.removeAllViews();
        for (BulletinManager.Action action : bulletinDetailsModel.getBulletin().actions) {
            Button button = new Button(new ContextThemeWrapper(getContext(), R.style.TvDetailsButtonStyle), null, R.style.TvDetailsButtonStyle);
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setAllCaps(true);
            button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            switch (action.type) {
                case OpenEpg:
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.bulletin_open_epg);
                    button.setOnClickListener(epgListener);
                    break;

                case OpenRentals:
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.bulletin_open_rentals);
                    button.setOnClickListener(rentalListener);
                    break;

                case OpenEvv:
                    button.setText(R.string.bulletin_open_evv);
                    button.setOnClickListener(evvListener);
                    break;

                // Only two product ids get a label and the library listener; any other id still
                // adds a button but hides it, and a non-numeric id throws while building.
                case OpenProgramLibrary:
                    button.setVisibility(View.VISIBLE);
                    int textId = -1;
                    long productId = Long.parseLong(action.id);
                    if (productId == 9223372036854775805L) {
                        textId = R.string.bulletin_open_cmore;
                    } else if (productId == 2171L) {
                        textId = R.string.bulletin_open_hbo;
                    }
                    if (textId != -1) {
                        button.setText(textId);
                        button.setOnClickListener(libraryListener);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                    break;

                case OpenWatchable:
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.bulletin_open_watchable);
                    button.setOnClickListener(watchableListener);
                    break;

                // Other action types still get a button and tags, but no text and no click
                // listener.
                default:
                    break;
            }
            // Every listener reads the action from this tag. getNewsSelectGAEvent casts the id and
            // title tags to String.
            button.setTag(R.id.bulletin_action_id, action);
            button.setTag(R.id.bulletin_item_id, bulletinDetailsModel.getBulletin().id);
            button.setTag(R.id.bulletin_item_title, bulletinDetailsModel.getBulletin().title);
            // Set per action, so the row shows as soon as any action exists, even if every button
            // in it is hidden.
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.addView(button);
        }
    }
    
    /**
     * Static and built only from the clicked view's tags; callers add their own content dimensions
     * before send.
     */
    private static Analytics.Event getNewsSelectGAEvent(View v) {
        return Analytics.event("communication", "select")
                .dimension(CustomDimension.CONTAINER_NAME, (String) v.getTag(R.id.bulletin_item_title))
                .dimension(CustomDimension.CONTAINER_ID, (String) v.getTag(R.id.bulletin_item_id))
                .dimension(CustomDimension.CONTAINER_TYPE, "news");
    }

    private void setText(String string, TextView view) {
        // A new Markwon per call; the none plugin keeps Markwon from installing a movement method
        // on the view.
        Markwon markwon = Markwon.builder(view.getContext()).usePlugin(MovementMethodPlugin.none()).build();
        markwon.setMarkdown(view, string);
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The snapshot comes from the activity's decor view at dialog creation, so the background
        // shows the screen as it was before the dialog, blurred with radius 40, sampling 2 and a
        // tint colour.
        Blur.BlurFactor factor = new Blur.BlurFactor();
        View decorView = requireActivity().getWindow().getDecorView();
        factor.width = decorView.getWidth();
        factor.height = decorView.getHeight();
        factor.radius = 40;
        factor.sampling = 2;
        factor.color = 0x80222222;
        final Bitmap bitmap = Blur.of(decorView, factor);

        // Full width, height wrapping content, centred; applied to the window before it shows.
        WindowManager.LayoutParams windowManager = new WindowManager.LayoutParams();
        windowManager.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(windowManager);

        // Runs after the view exists, so the view fields set in onViewCreated are filled by now.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            int verticalPadding = contentView.getResources().getDimensionPixelSize(R.dimen.bulletin_vertical_padding);
            // Scroll height is the bitmap height minus the action row and padding, e.g. 1080 − 120
            // − 60 = 900.
            scrollView.getLayoutParams().height = bitmap.getHeight() - actionLayout.getHeight() - verticalPadding;
            scrollView.getLayoutParams().width = bitmap.getWidth();

            // Acts on the first pre-draw that finds description text, then removes itself so the
            // padding is computed once; returning true lets every frame draw.
            contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (TextUtils.isEmpty(textView.getText())) {
                        return true;
                    }
                    contentView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Shorter content is pushed down to sit centred, e.g. scroll 900, content 400,
                    // actions 120, padding 60 give (900 − 400 − 120 − 60) / 2 = 160; taller
                    // content gets equal top and bottom padding instead.
                    if (contentView.getMeasuredHeight() < scrollView.getHeight()) {
                        contentView.setPadding(0, (scrollView.getHeight() - contentView.getHeight() - actionLayout.getHeight() - verticalPadding) / 2, 0, 0);
                    } else {
                        contentView.setPadding(0, verticalPadding, 0, verticalPadding);
                    }
                    return true;
                }
            });

            // Focus goes to the scroll view; the top reset is posted so it runs on a later pass of
            // the message loop than this show callback.
            scrollView.requestFocus();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0,0);
                }
            });
        });

        return dialog;
    }

    /**
     * Key shared by newInstance when writing the model and onCreate when reading it.
     */
    private final static String KEY_DETAILS_MODEL = "key_model";
}
