/*
 * Hosts a subclass-supplied browse fragment in a child container beside a details pane, and
 * updates the pane with each item given to setCurrentItem. Items go through a BehaviorSubject that
 * keeps the latest one; while the fragment is started, each item is applied on the main thread
 * with a fresh presenter from the subclass. onStop saves the pane's current model, and
 * onViewCreated reapplies it when the view is built again.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.ui.TvDetailsPaneView;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

public abstract class TvDetailsBrowseFragment extends Fragment
{
    /**
     * A BehaviorSubject replays its latest item to a new subscriber, so an item set while stopped
     * is applied at the next onStart.
     */
    private Subject<DetailsModel> itemSubject = BehaviorSubject.create();
    private Disposable disposable = null;
    protected abstract DetailsPresenter getPresenter(DetailsModel model);
    protected abstract Fragment getBrowseFragment();
    private TvDetailsPaneView details;
    private DetailsModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_content_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        details = view.findViewById(R.id.details);
        if(model != null) {
            details.setPresenter(getPresenter(model));
            details.setModel(model);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag check keeps a second browse fragment from being added when the child manager
        // already holds one, for example after restoring state.
        if(fragmentManager.findFragmentByTag("details") == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.browse_container, getBrowseFragment(), "details")
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because of the replay, the latest item is applied again on every start, even when it
        // matches the model already shown.
        disposable = itemSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    this.model = model;
                    details.setPresenter(getPresenter(model));
                    details.setModel(model);
                }, error -> {
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The subscription is disposed before the model is read, so no new item can replace the
        // pane's model after it is saved.
        disposable.dispose();
        model = details.getModel();
    }

    public void setCurrentItem(@NonNull DetailsModel item) {
        itemSubject.onNext(item);
    }
}
