/*
 * Error panel added straight into the activity's content view, with a message placed near the
 * bottom of the screen and a close button that keeps focus. The message is either a preformatted
 * string or a string resource id from newInstance, and the string wins when both exist. show
 * stores a dismiss callback and adds the fragment, and close runs that callback and removes the
 * fragment.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BrowseFrameLayout;

import com.welvofen.privirel.tv.R;

/**
 * Error fragment.
 *
 */
public class TvErrorFragment extends DialogFragment
{
	private Runnable dismissListener;
	private View closeButton;
	
	private static final String TITLE_PARAM = "TITLE_PARAM";
	private static final String TEXT_ID_PARAM = "TEXT_ID_PARAM";
	private static final String TEXT_PARAM = "TEXT_PARAM";

	public static TvErrorFragment newInstance(@StringRes int title, @StringRes int message, @Nullable String formattedErrorMessage)
	{
		TvErrorFragment fragment = new TvErrorFragment();
		Bundle args = new Bundle();
		args.putInt(TITLE_PARAM, title);
		args.putInt(TEXT_ID_PARAM, message);
		if(formattedErrorMessage != null) {
			args.putString(TEXT_PARAM, formattedErrorMessage);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.tv_error_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		// The layout's root must be a BrowseFrameLayout, or this cast throws.
		BrowseFrameLayout focusLayout = (BrowseFrameLayout) view;
		// Keep focus on the close button
		focusLayout.setOnFocusSearchListener((focused, direction) -> closeButton);
		TextView message = view.findViewById(R.id.message);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The top margin is the screen height minus 117dp in pixels, so the panel starts 117dp
		// above the bottom edge; at 1080px height and density 2 that is 1080 - 234 = 846.
		mlp.topMargin = (int) (metrics.heightPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117, metrics));
		view.setLayoutParams(mlp);

		final Bundle arguments = getArguments();
		if (arguments != null) {
			if(arguments.containsKey(TEXT_PARAM)) {
				message.setText(arguments.getString(TEXT_PARAM));
			} else {
				// If the id is missing, 0 is used.
				message.setText(arguments.getInt(TEXT_ID_PARAM, 0));
			}
		}
		closeButton = view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(this::close);
		closeButton.requestFocus();
	}

	private void close(View v)
	{
		if (dismissListener!= null) {
			dismissListener.run();
		}
		// Removal is committed even if the activity has already saved its state, in which case the
		// removal is not part of that saved state.
		requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	public void show(final FragmentActivity activity, Runnable dismissListener)
	{
		setDismissListener(dismissListener);
		// Added as a fragment in android.R.id.content rather than through DialogFragment.show, so
		// it appears inside the content view instead of a separate dialog window.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, this).commitAllowingStateLoss();
	}

	public void setDismissListener(Runnable listener)
	{
		this.dismissListener = listener;
	}	
}
