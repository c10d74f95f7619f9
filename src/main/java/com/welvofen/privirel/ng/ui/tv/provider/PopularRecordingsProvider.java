/*
 * Supplies the popular recordings list for a TV row, shown with a popular-card presenter. The
 * constructor loads the list with no type and genre -1 from the program manager and registers on
 * the default event bus. Change events with those same filters then replace the list and refresh
 * the adapter, until close unregisters the provider.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.program.ProgramManager;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.presenters.TvPopularCardPresenter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.RestProgram;

public class PopularRecordingsProvider implements TvPresenterAdapter.Provider {
    private final List<RestProgram> programs = new ArrayList<>();
    private final TvPopularCardPresenter presenter;
    private final RecyclerView.Adapter adapter;

    public PopularRecordingsProvider(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // A null type with genre -1 selects the same list that the event handler below accepts, so
        // the initial load and later updates stay in step.
        programs.addAll(ProgramManager.getInstance().getPopularRecordings(null, -1L));

        EventBus.getDefault().register(this);

        presenter = new TvPopularCardPresenter();
    }

    @Override
    public Object get(int position) {
        return programs.get(position);
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {}

    @Override
    public int size() {
        return programs.size();
    }

    @Override
    public void close() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }

    @Subscribe
    public void onPopularProgramsChangedEvent(ProgramManager.PopularProgramsChangedEvent event) {
        // Events for any other type or genre are another list's, and leave this one as it is.
        if (event.type != null || event.genreId != -1L) return;

        programs.clear();
        // Because the whole list is replaced, the adapter is told the full data set changed rather
        // than being given per-item updates.
        programs.addAll(event.programs);

        adapter.notifyDataSetChanged();
    }
}
