/*
 * Shows a description in a frameless dialog over a blurred snapshot of the activity window. The
 * text arrives as a string argument or as a URI whose content is fetched through the app's REST
 * API. Either way it is rendered as Markdown by setText. onCreateDialog takes the blur before the
 * dialog shows; on show the root scroll view is sized to the bitmap, and a pre-draw listener
 * centres text shorter than the scroll area.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.ng.ui.util.Blur;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.noties.markwon.Markwon;
import io.noties.markwon.movement.MovementMethodPlugin;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class DescriptionDialogFragment extends DialogFragment {
    private static final String TAG = DescriptionDialogFragment.class.getSimpleName();
    private ScrollView scrollView;
    private TextView textView;


    /**
     * Each factory stores exactly one of the two keys; onViewCreated checks the description key
     * first.
     */
    public static DescriptionDialogFragment newInstance(String description) {
        DescriptionDialogFragment fragment = new DescriptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_description", description);
        fragment.setArguments(args);
        return fragment;
    }

    public static DescriptionDialogFragment newInstance(@NonNull Uri uri) {
        DescriptionDialogFragment fragment = new DescriptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_uri", uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expaded_description_layout, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root of the inflated layout is cast straight to ScrollView, so the layout must have
        // a ScrollView at its root.
        scrollView = (ScrollView) view;
        textView = view.findViewById(R.id.description);

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // A plain string renders at once; a URI starts an asynchronous fetch whose result renders
        // later.
        if (bundle.containsKey("key_description")) {
            setText(bundle.getString("key_description"));
        } else if (bundle.containsKey("key_uri")) {
            // Observed on the main thread because setText writes to the view; a failed fetch is
            // ignored and the text stays empty.
            PrivirelApplication.getInstance().getRestAPI().getContent(bundle.getString("key_uri"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setText, throwable -> {});
        }
    }

    private void setText(String text) {
        // A new Markwon per call; the none plugin keeps Markwon from installing a movement method
        // on the text view.
        Markwon markwon = Markwon.builder(textView.getContext()).usePlugin(MovementMethodPlugin.none()).build();
        markwon.setMarkdown(textView, text);
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        WindowManager.LayoutParams windowManager = new WindowManager.LayoutParams();
        windowManager.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(windowManager);

        // Blur of the activity's decor view as it looks before this dialog shows, radius 40,
        // sampling 2, with a tint colour.
        Blur.BlurFactor factor = new Blur.BlurFactor();
        View decorView = requireActivity().getWindow().getDecorView();
        factor.width = decorView.getWidth();
        factor.height = decorView.getHeight();
        factor.radius = 40;
        factor.sampling = 2;
        factor.color = 0x80222222;
        final Bitmap bitmap = Blur.of(decorView, factor);

        dialog.setOnShowListener(dialog1 -> {
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            // There is no action row here, so the scroll area takes the full bitmap height.
            scrollView.getLayoutParams().height = bitmap.getHeight();
            scrollView.getLayoutParams().width = bitmap.getWidth();

            // Keeps returning true without acting until text is present, which covers URI content
            // arriving after the dialog has shown; after that it removes itself.
            textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (TextUtils.isEmpty(textView.getText())) {
                        return true;
                    }
                    textView.getViewTreeObserver().removeOnPreDrawListener(this);

                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                    // Short text gets a top padding that centres it, e.g. scroll 1080 and text 480
                    // give (1080 − 480) / 2 = 300; longer text gets equal top and bottom padding
                    // from a resource.
                    if (textView.getMeasuredHeight() < scrollView.getHeight()) {
                        textView.setPadding(0, (scrollView.getHeight() - textView.getHeight()) / 2, 0, 0);
                    } else {
                        int verticalPadding = textView.getResources().getDimensionPixelSize(R.dimen.description_vertical_padding);
                        textView.setPadding(0, verticalPadding, 0, verticalPadding);
                    }
                    return true;
                }
            });
        });

        return dialog;
    }
}
