/*
 * Base for TV details screens that pair a vertical grid of rows with a details pane. onViewCreated
 * builds an empty SectionAdapter, lets the subclass fill it through setupStripes, attaches it to
 * the grid, fixes the grid's alignment and then hands the subclass's presenter and model to the
 * pane. Subclasses supply the presenter, the model and the rows, while the base owns the layout
 * and the alignment.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.ui.TvDetailsPaneView;
import com.welvofen.privirel.tv.R;

public abstract class TvAbstractDetailsFragment extends Fragment
{
	protected abstract DetailsPresenter getPresenter();
	protected abstract DetailsModel getModel();
	/**
	 * Called on each view creation, before the adapter is attached to the grid, so rows added here
	 * are present from the first layout; the size passed is the default card width in pixels, read
	 * from resources.
	 */
	protected abstract void setupStripes(SectionAdapter rowsAdapter, int dimensionPixelSize);
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_details, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		VerticalGridView grid = view.findViewById(R.id.list);
		
		SectionAdapter rowsAdapter = new SectionAdapter();

		final int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
		setupStripes(rowsAdapter, dimensionPixelSize);
			
		grid.setAdapter(rowsAdapter);

		// Align items and window by fixed offsets only, without edge alignment
		grid.setItemAlignmentOffset(0);
        grid.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
        grid.setWindowAlignmentOffset(0);
        grid.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        grid.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);

        // The presenter is set before the model, the same order TvDetailsBrowseFragment uses when
        // it fills its pane.
        TvDetailsPaneView details = view.findViewById(R.id.details);
        details.setPresenter(getPresenter());
        details.setModel(getModel());
	}
}
