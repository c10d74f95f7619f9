/*
 * Extends the program details pane into a full details screen with up to two action buttons. Their
 * labels and click actions depend on the program's state. It inflates its own layout and supports
 * only ExtendedProgramDetailsModelBase models. Its ViewHolder runs the parent update for text and
 * icons, then configures the buttons. The showButtons flag, fixed at construction and true by
 * default, hides both buttons when false.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.tv.R;

public class ProgramDetailsPresenter extends ProgramDetailsPanePresenter {

    private boolean showButtons;

    public ProgramDetailsPresenter() {
        this(true);
    }

    public ProgramDetailsPresenter(boolean showButtons) {
        this.showButtons = showButtons;
    }

    @Override
    public ProgramDetailsPresenter.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Each holder gets the presenter's showButtons flag.
        return new ProgramDetailsPresenter.ViewHolder(inflater.inflate(R.layout.tv_details_program, parent, true), showButtons);
    }

    @Override
    public boolean supports(DetailsModel item) {
        // Narrower than the parent's check. update casts to ExtendedProgramDetailsModelBase, so
        // this keeps other ProgramDetailsModelBase models away from it.
        return item instanceof ExtendedProgramDetailsModelBase;
    }

    static class ViewHolder extends ProgramDetailsPanePresenter.ViewHolder {

        private ConstraintLayout root;
        private Button button1;
        private Button button2;
        private boolean showButtons;

        public ViewHolder(View view, boolean showButtons) {
            super(view);

            // The view is the inflate root, which is the parent, so the parent must be a
            // ConstraintLayout or this cast fails.
            this.root = (ConstraintLayout)view;

            this.showButtons = showButtons;

            LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
            layoutManager.setSmoothScrollbarEnabled(false);

            button1 = (Button)view.findViewById(R.id.button1);
            button2 = (Button)view.findViewById(R.id.button2);

            // Both buttons stay hidden until update decides which ones to show.
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        }

        @Override
        public void removeViews(ViewGroup layout) {
            // Also detaches the two buttons this holder adds to the shared layout.
            super.removeViews(layout);
            layout.removeView(button1);
            layout.removeView(button2);
        }

        @Override
        public void update(ProgramDetailsModelBase item) {
            // Throws ClassCastException for a model that is not an
            // ExtendedProgramDetailsModelBase.
            ExtendedProgramDetailsModelBase details = (ExtendedProgramDetailsModelBase)item;

            super.update(details);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            constraintSet.applyTo(root);

            if (!showButtons) {
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.GONE);
                return;
            }

            // Default state: only button1 visible. The branches below reveal button2 where needed,
            // or hide both.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.GONE);

            // Precedence is playable, then scheduled, then recording buttons, else no buttons. A
            // playable program gets Play, plus a remove button when deletable. For an ongoing
            // recording, that second button removes the timer instead of deleting.
            if (details.isPlayable()) {
                button1.setText(R.string.play);
                button1.setOnClickListener(v -> details.play(v.getContext()));

                if (details.isDeletable()) {
                    if (!details.isOngoing()) {
                        button2.setText(R.string.remove_recording_button_short);
                        button2.setOnClickListener(v -> details.delete());
                    } else {
                        prepareRemoveRecordingButton(details, button2);
                    }

                    button2.setVisibility(View.VISIBLE);
                }
            } else if (details.isScheduled()) {
                prepareRemoveRecordingButton(details, button1);
            } else if (details.displayRecordingButtons()) {
                button1.setText(R.string.record_button);
                button2.setText(R.string.tv_record_continuously);
                button2.setVisibility(View.VISIBLE);

                // When recording is not allowed, both buttons still show but open the promotional
                // login dialog instead.
                if (details.isRecordable()) {
                    button1.setOnClickListener(v -> details.record(false));
                    button2.setOnClickListener(v -> details.record(true));
                } else {
                    View.OnClickListener listener = (v) -> {
                        DialogUtil.displayPromotionalInformationDialog(button1.getContext(), R.string.login_prompt_programs);
                    };

                    button1.setOnClickListener(listener);
                    button2.setOnClickListener(listener);
                }
            } else {
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.GONE);
            }

            // Gives the first button focus so remote navigation starts there; a hidden button does
            // not take focus.
            button1.requestFocus();
        }

        /**
         * The label depends on whether the timer is a wildcard rule; either way, the click removes
         * the timer.
         */
        private static void prepareRemoveRecordingButton(ExtendedProgramDetailsModelBase details, Button button) {
            if (details.isWildcard()) {
                button.setText(R.string.confirm_remove_wildcard_rule_title);
            } else {
                button.setText(R.string.remove_recording_button_short);
            }

            button.setOnClickListener(v -> details.removeTimer());
        }
    }

    /**
     * Adds the state queries and actions the buttons need: playback, deletion, timer removal and
     * recording, once or as a series.
     */
    public static abstract class ExtendedProgramDetailsModelBase extends ProgramDetailsModelBase {
        public abstract boolean isPlayable();
        public abstract void play(Context context);
        public abstract boolean isDeletable();
        public abstract boolean isOngoing();
        public abstract void delete();
        public abstract boolean isScheduled();
        public abstract void removeTimer();
        public abstract boolean isRecordable();

        public abstract boolean isWildcard();
        public abstract void record(boolean series);
        public abstract boolean displayRecordingButtons();
    }


}
