/*
 * Lets the user choose between two login methods, each handed to the hosting
 * TvAccountRegisterActivity, and shows an error message when it is created after a failed smart
 * login. newInstance stores the optional LoginResult, onCreate turns only SmartLoginFailure into
 * an error string, and onViewCreated shows it. onStop hides the message and clears the id, so a
 * view built again later shows no error.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.LoginManager.LoginListener.LoginResult;
import com.welvofen.privirel.ng.ui.tv.TvAccountRegisterActivity;
import com.welvofen.privirel.tv.R;

public class TvLoginTypeSelectionFragment extends Fragment
{
	/**
	 * 0 means no error to show.
	 */
	private int errorStringResId;
	private TextView errorMessage;

	public static TvLoginTypeSelectionFragment newInstance(LoginResult result)
	{
		TvLoginTypeSelectionFragment f = new TvLoginTypeSelectionFragment();
		Bundle b = new Bundle();
		if(result != null) {
			b.putSerializable("result", result);
		}
		f.setArguments(b);
		return f;		
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.tv_login_type_selection, container, false);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		errorStringResId = 0;
		Bundle arguments = getArguments();
		// Any other result, or none, leaves the id at 0.
		if(arguments != null && arguments.containsKey("result") && (LoginResult) arguments.getSerializable("result") == LoginResult.SmartLoginFailure) {
			errorStringResId = R.string.tv_smart_login_failure;
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		view.findViewById(R.id.login).setOnClickListener(this::login);
		view.findViewById(R.id.smart).setOnClickListener(this::smart);
		((TextView) view.findViewById(R.id.tip)).setText(HtmlCompat.fromHtml(
				getString(R.string.tv_login_tip),
			HtmlCompat.FROM_HTML_MODE_COMPACT));
		errorMessage = view.findViewById(R.id.login_error_message);
		if(errorStringResId != 0) {
			errorMessage.setVisibility(View.VISIBLE);
			errorMessage.setText(errorStringResId);
		}
	}

	private void smart(View v)
	{
		// Both click handlers cast the host, so it must be a TvAccountRegisterActivity.
		Analytics.event("account", "select-login-method").label("smart").send();
		((TvAccountRegisterActivity) requireActivity()).startSmartLogin();
	}

	private void login(View v)
	{
		Analytics.event("account", "select-login-method").label("elisaviihde").send();
		((TvAccountRegisterActivity) requireActivity()).startLogin();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		errorMessage.setVisibility(View.GONE);
		errorStringResId = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.screenView("login-method-selection-view").send();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The field is cleared so the destroyed view is not kept alive; onStop runs before this,
		// so it never sees null here.
		errorMessage = null;
	}
}
