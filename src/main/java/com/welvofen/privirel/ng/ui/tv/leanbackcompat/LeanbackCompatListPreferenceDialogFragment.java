/*
 * Shows a list preference's entries as a focusable single-choice list inside the leanback
 * preference layout. The preference is looked up again by its key in the target fragment each time
 * the view is created. A click runs the change listener, stores the value if it agrees, then pops
 * the back stack either way. The list starts on the current value's row.
 */
package com.welvofen.privirel.ng.ui.tv.leanbackcompat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.tv.R;

/**
 * The choice of a list preference as a settings page: its title above its entries, the current one selected.
 * Picking an entry sets the preference, when its listener agrees, and goes back. The preference is found by
 * its key in the target fragment.
 */
public class LeanbackCompatListPreferenceDialogFragment extends Fragment {
    /**
     * The preference key is passed to the fragment through this argument.
     */
    private static final String ARG_KEY = "key";

    public static LeanbackCompatListPreferenceDialogFragment newInstanceSingle(String key) {
        LeanbackCompatListPreferenceDialogFragment fragment = new LeanbackCompatListPreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target fragment must be a PreferenceFragmentCompat, and the key argument must be set, or
     * requireArguments throws.
     */
    private ListPreference getPreference() {
        PreferenceFragmentCompat target = (PreferenceFragmentCompat) getTargetFragment();
        return target.findPreference(requireArguments().getString(ARG_KEY));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leanback_preference_fragment, container, false);
        // The heading is the dialog title, or the preference title when there is none.
        ListPreference preference = getPreference();
        ((TextView) view.findViewById(R.id.decor_title)).setText(preference.getDialogTitle() != null
                ? preference.getDialogTitle() : preference.getTitle());
        // The list is inflated with main_frame as parent for layout parameters, then added to it.
        VerticalGridView list = (VerticalGridView) inflater.inflate(R.layout.leanback_preferences_list,
                (ViewGroup) view.findViewById(R.id.main_frame), false);
        ((ViewGroup) view.findViewById(R.id.main_frame)).addView(list);
        CharSequence[] entries = preference.getEntries();
        CharSequence[] values = preference.getEntryValues();
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                // Rows are made focusable so the D-pad can move between them.
                item.setFocusable(true);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView item = (TextView) holder.itemView;
                item.setText(entries[position]);
                // A row is checked when its value equals the stored value.
                String value = values[position].toString();
                ((Checkable) item).setChecked(value.equals(preference.getValue()));
                item.setOnClickListener(v -> {
                    // When the listener refuses, the value stays unchanged but the page still
                    // closes.
                    if (preference.callChangeListener(value)) {
                        preference.setValue(value);
                    }
                    getParentFragmentManager().popBackStack();
                });
            }

            @Override
            public int getItemCount() {
                // Null entries give an empty list.
                return entries == null ? 0 : entries.length;
            }
        });
        // findIndexOfValue gives -1 when no entry matches, and Math.max turns that into the first
        // row; for example, a null value selects row 0.
        list.setSelectedPosition(Math.max(0, preference.findIndexOfValue(preference.getValue())));
        return view;
    }
}
