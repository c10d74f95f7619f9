/*
 * Row holder for WatchableAdapter that finds the row's ConstraintLayout Group view once, at
 * construction, and keeps it in a field.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.view.View;

import androidx.constraintlayout.widget.Group;

import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.tv.R;

public class WatchableViewHolder extends WatchableAdapter.ViewHolder {
    private Group group;

    WatchableViewHolder(View itemView, ThemeEvaluator themeEvaluator) {
        super(itemView);

        group = itemView.findViewById(R.id.group);
    }
}
