/*
 * Full-screen confirmation dialog with a title, a message and up to two buttons, all given as
 * string resource ids through newInstance. onCreateView places the message and the button frame
 * from the message's font metrics, fills the texts from the arguments and hides a button whose id
 * was not given. Clicks report to the ConfirmationDialogListener set through show or setListener
 * and then dismiss the dialog.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.ui.ConfirmationDialog.ConfirmationDialogListener;
import com.welvofen.privirel.tv.R;

/**
 * Confirmation dialog fragment.
 */
public class TvConfirmationFragment extends DialogFragment
{
	/**
	 * Held only in this field, not in the arguments bundle, so it has to be set again on any new
	 * instance.
	 */
	private ConfirmationDialogListener listener;

	private static final String TITLE_PARAM = "TITLE_PARAM";
	private static final String TEXT_PARAM = "TEXT_PARAM";
	private static final String BUTTON1_PARAM = "BUTTON1_PARAM";
	private static final String BUTTON2_PARAM = "BUTTON2_PARAM";

	/**
	 * Title and message are required; a null button id leaves that key out of the bundle, which
	 * hides the button.
	 */
	public static TvConfirmationFragment newInstance(@StringRes int title, @StringRes int message, @StringRes Integer button1, @StringRes Integer button2)
	{
		TvConfirmationFragment fragment = new TvConfirmationFragment();
		Bundle args = new Bundle();
		args.putInt(TITLE_PARAM, title);
		args.putInt(TEXT_PARAM, message);
		if(button1 != null) {
			args.putInt(BUTTON1_PARAM, button1);
		}
		if(button2 != null) {
			args.putInt(BUTTON2_PARAM, button2);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.tv_confirmation_fragment, container, false);
		TextView title = v.findViewById(R.id.title);
		TextView message = v.findViewById(R.id.message);
		Button button1 = v.findViewById(R.id.button1);
		Button button2 = v.findViewById(R.id.button2);

		// The margin is measured to the first baseline: the dimension plus the ascent, which is
		// negative. With a 60px dimension and an ascent of -20 the top margin is 40px, so the
		// baseline sits 60px below the view above it.
		Paint.FontMetricsInt fontMetricsInt = getFontMetricsInt(message);
		setTopMargin(message, getResources().getDimensionPixelSize(R.dimen.lb_error_under_image_baseline_margin) + fontMetricsInt.ascent);

		int marginTop = getResources().getDimensionPixelSize(R.dimen.lb_error_under_message_baseline_margin);
		// The descent is positive and is subtracted so the gap runs from the message's last
		// baseline; a 50px dimension with a 6px descent gives a 44px margin.
		marginTop -= fontMetricsInt.descent;

		View buttonFrame = v.findViewById(R.id.buttonFrame);
		setTopMargin(buttonFrame, marginTop);
		final Bundle arguments = getArguments();
		// Without arguments the texts stay as inflated and both buttons remain visible.
		if (arguments != null) {
			title.setText(arguments.getInt(TITLE_PARAM));
			message.setText(arguments.getInt(TEXT_PARAM));
			if (arguments.containsKey(BUTTON1_PARAM)) {
				button1.setText(arguments.getInt(BUTTON1_PARAM));
			} else {
				button1.setVisibility(View.GONE);
			}
			if (arguments.containsKey(BUTTON2_PARAM)) {
				button2.setText(arguments.getInt(BUTTON2_PARAM));
			} else {
				button2.setVisibility(View.GONE);
			}
		}

		// The listener is set through show or setListener; without one a click only dismisses.
		// button2 confirms with a null argument.
		button1.setOnClickListener(view -> {
            if (listener != null) {
                listener.onUserCanceled();
            }
            dismiss();
        });
		button2.setOnClickListener(view -> {
            if (listener != null) {
                listener.onUserConfirmed(null);
            }
            dismiss();
        });

		return v;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A translucent full-screen theme without a title bar makes the dialog cover the whole
		// screen.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	public void show(final FragmentActivity activity, ConfirmationDialogListener listener)
	{
		setListener(listener);
		show(activity.getSupportFragmentManager(), "ERROR_CONFIRMATION_TAG");
	}

	public void setListener(ConfirmationDialogListener listener)
	{
		this.listener = listener;
	}

	/**
	 * A Paint with the view's text size and typeface gives the font metrics before any layout
	 * pass, and they do not depend on the text set later.
	 */
	private static Paint.FontMetricsInt getFontMetricsInt(TextView textView) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textView.getTextSize());
		paint.setTypeface(textView.getTypeface());
		return paint.getFontMetricsInt();
	}

	/**
	 * The view's layout params must be MarginLayoutParams or the cast throws; setting them again
	 * requests a new layout with the margin.
	 */
	private static void setTopMargin(View buttonFrame, int marginTop) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)buttonFrame.getLayoutParams();
		mlp.topMargin = marginTop;
		buttonFrame.setLayoutParams(mlp);
	}


}
