/*
 * Shows the TV smart-login screen. It displays a QR code for the activation link, a heading and
 * markdown text from a static view definition, and the auth code emitted by LoginManager's smart
 * login. Both streams are subscribed in onStart and cleared in onStop, which also stops smart
 * login, so each start begins a new session. Bold markdown is drawn by a custom Markwon plugin as
 * text on a padded coloured background.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.ui.login.AccountLoginFragmentBase;
import com.welvofen.privirel.ng.ui.tv.util.ImageUtils;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.SpanFactory;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.commonmark.node.StrongEmphasis;

import privirel.ng.mediamorph.data.CollapsibleTextBlock;
import privirel.ng.mediamorph.data.ViewDefinition;

public class TvSmartLoginFragment extends AccountLoginFragmentBase {

    private TextView title;
    private TextView subtitle;
    private TextView code;

    /**
     * The container is cleared rather than disposed, so the next onStart can add new subscriptions
     * to it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_smart_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        code = view.findViewById(R.id.auth_code);

        final ImageView qrCode = view.findViewById(R.id.qr_code);
        qrCode.setImageBitmap(ImageUtils.createQRCode(
                requireContext().getString(R.string.SMART_LOGIN_ACTIVATION_LINK),
                getResources().getDimensionPixelSize(R.dimen.smart_login_qr_code_width),
                getResources().getDimensionPixelSize(R.dimen.smart_login_qr_code_height)));
    }

    @Override
    public void onStart() {
        super.onStart();

        LoginManager loginManager = LoginManager.getInstance();

        // get text to the top
        disposables.add(PrivirelApplication.getInstance()
                .getViewDefinitionManager()
                .getView("static://tvsmartlogin")
                .flatMap(ViewDefinition::getBlocks)
                .flatMapObservable(Observable::fromIterable)
                .filter(block -> block instanceof CollapsibleTextBlock)
                .firstOrError()
                .cast(CollapsibleTextBlock.class)
                .subscribe(this::populate, err -> {}));

        // Each code emitted by startSmartLogin is displayed. Errors are ignored.
        disposables.add(loginManager.startSmartLogin()
                .subscribe(this::setCode, err -> {}));
    }

    private void setCode(String authCode) {
        // The toast appears only when a code replaces one already shown. onStop does not clear the
        // text, so after a stop and restart with the same view, the first new code also shows the
        // toast.
        if(!TextUtils.isEmpty(code.getText())) {
            Toast.makeText(requireContext(), R.string.tv_smart_login_code_changed, Toast.LENGTH_LONG)
                    .show();
        }

        code.setText(authCode);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.screenView("smart-login-view")
                .send();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Subscriptions end here, so setCode and populate are not called after the fragment stops.
        disposables.clear();

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.stopSmartLogin();
    }

    private void populate(final CollapsibleTextBlock block) {
        title.setText(block.getTitle());

        // A new Markwon instance is built per call. Soft line breaks in the description become new
        // lines, and bold text uses the padded span.
        Markwon markwon = Markwon.builder(subtitle.getContext())
                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                .usePlugin(new PaddedBackgroundColorPlugin(subtitle.getContext()))
                .build();

        markwon.setMarkdown(subtitle, block.getDescription());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view references are dropped once the view is gone. The subscriptions that use them
        // were already cleared in onStop.
        title = null;
        subtitle = null;
        code = null;
    }

    private static class PaddedBackgroundColorSpan extends ReplacementSpan {

        private final RectF rect = new RectF();
        private final int backgroundColor;
        private final int padding;

        public PaddedBackgroundColorSpan(final int backgroundColor, final int padding) {
            this.backgroundColor = backgroundColor;
            this.padding = padding;
        }

        @Override
        public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
                           final Paint.FontMetricsInt fm) {
            // Padding is reserved on each side: with padding 8 and text measuring 100 px, the span
            // takes 116 px.
            return (int) (padding * 2 + paint.measureText(text, start, end));
        }

        @Override
        public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
                         final float x, final int top, final int y, final int bottom, final Paint paint) {
            // The rectangle reaches half the padding above the line top and down to the line
            // bottom. The paint colour is swapped for the fill and then restored, so the text,
            // shifted right by the padding, keeps its own colour.
            rect.set(
                    x,
                    top - (padding / 2f),
                    x + paint.measureText(text, start, end) + padding * 2,
                    bottom);
            final int color = paint.getColor();
            paint.setColor(backgroundColor);
            canvas.drawRect(rect, paint);
            paint.setColor(color);
            canvas.drawText(text, start, end, x + padding, y, paint);
        }
    }

    private static class PaddedBackgroundColorSpanFactory implements SpanFactory {
        private final int color;
        private final int padding;

        PaddedBackgroundColorSpanFactory(final int color, final int padding) {
            this.color = color;
            this.padding = padding;
        }

        @Override
        public Object getSpans(final MarkwonConfiguration configuration, final RenderProps props) {
            // A new span is made for each emphasis node, so each span has its own RectF.
            return new PaddedBackgroundColorSpan(color, padding);
        }
    }

    private static class PaddedBackgroundColorPlugin extends AbstractMarkwonPlugin {
        private final Context context;

        PaddedBackgroundColorPlugin(final Context context) {
            this.context = context;
        }

        @Override
        public void configureSpansFactory(final MarkwonSpansFactory.Builder builder) {
            super.configureSpansFactory(builder);

            // StrongEmphasis (bold) is rendered with the padded span instead of the default.
            // Colour and padding are read from resources when Markwon is built.
            builder.setFactory(
                    StrongEmphasis.class,
                    new PaddedBackgroundColorSpanFactory(
                            context.getResources().getColor(R.color.tv_smart_login_link),
                            context.getResources().getDimensionPixelSize(R.dimen.tv_smart_login_link_padding)));
        }
    }
}
