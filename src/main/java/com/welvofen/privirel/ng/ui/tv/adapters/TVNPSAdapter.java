/*
 * Provides a single-row feedback section that asks for a score from 0 to 10, sends it and then
 * shows a thank-you text. The row exists only if the feedback manager said to prompt when the
 * section was constructed, and only until the score is sent. Creating the view records a view
 * event, calls reset on the feedback manager, builds eleven value views and wires the send button.
 * A value click stores the score and reveals the send button; pressing send reports analytics,
 * posts the score through the REST API, swaps in the thanks text and marks the section finished.
 * The view fields are shared by these callbacks and are set only in onCreateViewHolder.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.tv.util.ImageUtils;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.CredentialManager;

public class TVNPSAdapter extends SectionAdapter.Section {
    /**
     * The value view currently marked selected, kept so the next click can clear it.
     */
    private TextView scoreView = null;
    private TextView textView = null;
    private Button sendButton = null;
    private LinearLayout valueList = null;
    /**
     * Set from the clicked value's tag; the send button becomes visible only after such a click.
     */
    private int score;
    /**
     * Set once send is pressed; getItemCount then drops to 0.
     */
    private boolean finished = false;
    /**
     * Read once in the constructor, so later changes in the feedback manager do not affect this
     * instance.
     */
    private boolean showing = false;

    public TVNPSAdapter() {
        showing = PrivirelApplication.getInstance().getFeedbackManager().shouldShowFeedbackPrompt();
    }

    @Override
    public int getItemCount() {
        return showing && !finished ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup p, int i) {
        Analytics.event("Feedback", "view").send();
        PrivirelApplication.getInstance().getFeedbackManager().reset();
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.tv_nps, p, false);
        valueList = v.findViewById(R.id.tv_nps_values);
        // When the list itself takes focus, it passes focus on to its eighth child, which
        // createNumberValues adds with tag and text 7.
        valueList.setOnFocusChangeListener((view, b) -> {
            if (b) {
                valueList.getChildAt(7).requestFocus();
            }
        });
        sendButton = v.findViewById(R.id.tv_nps_send);
        // Hidden until a value is picked, so send cannot take focus before score is set.
        sendButton.setVisibility(View.INVISIBLE);
        textView = v.findViewById(R.id.nps_question);
        createNumberValues();
        addClickListeners();
        ((ImageView) v.findViewById(R.id.nps_qr)).setImageBitmap(ImageUtils.createQRCode(v.getContext().getString(R.string.YHTEISO_HTTP_LINK), 80, 80));

        textView.setOnFocusChangeListener((v1, hasFocus) -> {
            if (!hasFocus) {
                // Refresh and hide; posted, as the focus also leaves while the list scrolls, when it takes no changes
                textView.post(() -> notifyItemChanged(0));
            }
        });

        return new RecyclerView.ViewHolder(v) {
        };
    }

    /**
     * Binding is empty because the single row's views are built and kept in onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    private void createNumberValues() {
        final Context context = valueList.getContext();
        // Resource ids for the value views. The array must hold at least 11 entries or ids[i]
        // fails below, and entries that are not resources give id 0.
        final TypedArray array = context.getResources().obtainTypedArray(R.array.tv_nps_numbers);
        final int[] ids = new int[array.length()];
        for (int i = 0; i < array.length(); i++)
            ids[i] = array.getResourceId(i, 0);
        array.recycle();

        // Eleven values, 0 through 10 inclusive; each tag holds the integer score that is read
        // back on click.
        for (int i = 0; i <= 10; i++) {
            TextView btn = new TextView(context);
            btn.setTag(i);
            btn.setId(ids[i]);
            btn.setText(Integer.toString(i));
            btn.setPadding(10, 0, 10, 0);
            btn.setTextSize(12);

            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setFocusableInTouchMode(true);
            btn.setBackgroundResource(R.drawable.tv_nps_value_selector);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one value stays selected: the previous one is cleared before the
                    // clicked one is marked.
                    if (scoreView != null) {
                        scoreView.setSelected(false);
                    }

                    score = (Integer) v.getTag();
                    scoreView = (TextView) v;
                    v.setSelected(true);

                    if (sendButton != null) {
                        sendButton.setVisibility(View.VISIBLE);
                        // Focus moves to send so the next press confirms the chosen score.
                        sendButton.requestFocus();
                    }
                }
            });
            valueList.addView(btn);
        }
    }

    public void addClickListeners() {
        sendButton.setOnClickListener((view) -> {
            AnalyticsHelpers.sendNpsAnalytics(PrivirelApplication.getInstance().getString(R.string.feedback_question_tv), score);
            Analytics.event("Feedback", "submit").send();
            // The feedback text is empty and no reply email is requested; only the score carries
            // information.
            sendFeedback(view.getContext(), "", false, score);
            // Disabled after the first press, so this view cannot send again.
            sendButton.setEnabled(false);
            finished = true;
        });
    }

    private void createThanksView() {
        textView.setText(R.string.inline_nps_thanks);
        textView.setFocusable(true);
        textView.requestFocus();
        textView.setTextColor(Color.WHITE);
        valueList.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * If the package version cannot be read, appVersion stays null and is still passed on. The
     * request's completion and errors are ignored, and the manager reset and thanks view follow at
     * once without waiting for it.
     */
    private void sendFeedback(Context context, String feedback, boolean returnEmail, Integer score) {
        Long userId = CredentialManager.getInstance(context).getEntertainmentCredentialsId();
        String appVersion = null;

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Do nothing
        }

        PrivirelApplication.getInstance().getRestAPI()
                .sendNPSFeedback(score, feedback, userId, appVersion, returnEmail)
                .subscribe(() -> {
                }, (error) -> {
                    // Do nothing
                });
        PrivirelApplication.getInstance().getFeedbackManager().reset(true);
        createThanksView();
    }
}
