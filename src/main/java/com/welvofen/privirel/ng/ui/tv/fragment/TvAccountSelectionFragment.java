/*
 * Shows credentials as a column of buttons and passes the one the user picks to the listener
 * inherited from AccountLoginFragmentBase. newInstance copies the list into the arguments,
 * onCreate reads it back, and onStart builds an adapter over it, which needs the grid found in
 * onCreateView. Each bound button carries its credential as its tag, and the click handler reads
 * the credential back from that tag.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.login.AccountLoginFragmentBase;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.authentication.PrivirelCredential;

public class TvAccountSelectionFragment extends AccountLoginFragmentBase
{
	private VerticalGridView selectionView;
	private List<PrivirelCredential> accounts;

	/**
	 * The list is copied into an ArrayList because a Bundle stores parcelable lists only in that
	 * form.
	 */
	public static TvAccountSelectionFragment newInstance(List<PrivirelCredential> list)
	{
		TvAccountSelectionFragment f = new TvAccountSelectionFragment();
		Bundle b = new Bundle();
		b.putParcelableArrayList("accounts", new ArrayList<>(list));
		f.setArguments(b);
		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.tv_account_selection_fragment, container, false);
		selectionView = v.findViewById(R.id.selection_view);
		return v;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was made through newInstance; with no arguments getArguments
		// returns null and this throws.
		accounts = getArguments().getParcelableArrayList("accounts");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A new adapter is attached on every start, rebuilt from the same argument list.
		selectionView.setAdapter(new UserSelectionAdapter(accounts));
	}

	private class UserSelectionAdapter extends RecyclerView.Adapter<UserSelectionAdapter.SelectionViewHolder>
	{
		public class SelectionViewHolder extends RecyclerView.ViewHolder
		{
			private Button button;

			public SelectionViewHolder(Button button)
			{
				super(button);
				this.button = button;
			}

			public Button getButton()
			{
				return button;
			}
		}

		private List<PrivirelCredential> accounts;

		public UserSelectionAdapter(List<PrivirelCredential> accounts)
		{
			this.accounts = accounts;
		}

		/**
		 * Every row has one view type, and the layout resource id itself is used as that type so
		 * onCreateViewHolder can inflate it directly.
		 */
		@Override
		public int getItemViewType(int row)
		{
			return R.layout.tv_user_selection_button;
		}

		@Override
		public SelectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			Button button = (Button) inflater.inflate(viewType, viewGroup, false);
			// The reported selection is 1-based: picking the second of three accounts sends label
			// "2 - 3" and value 2. indexOf matches by equals and gives 0 for a credential not in
			// the list.
			button.setOnClickListener(view -> {
				PrivirelCredential credential = (PrivirelCredential) view.getTag();
				if(credential != null) {
					int selection = accounts.indexOf(credential) + 1;
					Analytics.event("account", "select-privirel-credentials").label(selection + " - " + accounts.size()).value(selection).send();
					listener.select(credential);
				}
			});
			return new SelectionViewHolder(button);
		}

		@Override
		public void onBindViewHolder(SelectionViewHolder selectionViewHolder, int i)
		{
			Button b = selectionViewHolder.getButton();
			// Positions run from 0 to getItemCount() - 1, so the modulo leaves the index
			// unchanged.
			PrivirelCredential credential = accounts.get(i % accounts.size());
			b.setText(credential.getUsername());
			b.setTag(credential);
		}

		@Override
		public int getItemCount()
		{
			return accounts.size();
		}
	}
}
