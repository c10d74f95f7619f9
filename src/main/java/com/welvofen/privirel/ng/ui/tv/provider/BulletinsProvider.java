/*
 * Supplies a row adapter with bulletins from the application's bulletin manager. It picks one
 * query from the block definition and keeps that query's key in requestId. The constructor fills
 * the list from the manager's current data. Later bulletinsReceived callbacks carrying the same
 * key replace the list and dispatch a diff to the adapter. close detaches the listener that the
 * constructor registered.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.presenters.BulletinViewPresenter;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;

public class BulletinsProvider implements TvPresenterAdapter.Provider, BulletinManager.BulletinListener {
    private final List<BulletinManager.BulletinItem> bulletins = new ArrayList<>();
    private final BulletinViewPresenter presenter;
    private final RecyclerView.Adapter adapter;
    private final BulletinCollectionBlock blockDefinition;
    /**
     * Key that matches manager callbacks to this provider; stays null when the block has neither
     * content nor a non-empty collection id.
     */
    private Object requestId;

    public BulletinsProvider(RecyclerView.Adapter adapter, BulletinCollectionBlock blockDefinition) {
        PrivirelApplication.getInstance().getBulletinManager().addListener(this);

        this.adapter = adapter;
        this.blockDefinition = blockDefinition;

        List<BulletinManager.BulletinItem> current = null;
        // Checks run in order: no block means every bulletin, then the block's content, then a
        // non-empty collection id; the first that applies wins.
        if (blockDefinition == null) {
            requestId = "all";
            current = PrivirelApplication.getInstance().getBulletinManager().getAllBulletins();
        } else if (blockDefinition.getContent() != null) {
            requestId = blockDefinition.getContent();
            current = PrivirelApplication.getInstance().getBulletinManager()
                    .getBulletinsByCollection(blockDefinition.getContent(), false);
        } else if (!Utility.isEmpty(blockDefinition.getCollectionId())) {
            requestId = blockDefinition.getCollectionId();
            current = PrivirelApplication.getInstance().getBulletinManager().getBulletinsByCollectionId(
                    blockDefinition.getCollectionId(), true);
        }

        // If no branch applied, the row starts empty.
        if (current != null) {
            bulletins.addAll(current);
        }

        presenter = new BulletinViewPresenter();
    }

    @Override
    public Object get(int position) {
        return bulletins.get(position);
    }

    @Override
    public int size() {
        return bulletins.size();
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {
        // Not supported
    }

    @Override
    public void close() {
        PrivirelApplication.getInstance().getBulletinManager().removeListener(this);
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }

    @Override
    public void bulletinsReceived(Object requestId, List<BulletinManager.BulletinItem> bulletins) {
        // Every registered listener receives each result, so anything with a different key is
        // dropped; with a null key only null-keyed callbacks pass.
        if (!Objects.equals(requestId, this.requestId)) {
            return;
        }
        if (bulletins == null) {
            // A null result is treated as empty, which diffs into removal of every item.
            bulletins = new ArrayList<>();
        }

        // The diff must read the old contents before they are cleared below; dispatching after the
        // swap lets the adapter see the new size when it applies the changes.
        DiffUtil.DiffResult res = DiffUtil.calculateDiff(
                new IdentifiableListDiffUtilCallback(this.bulletins, bulletins));

        // Update list and dispatch diff
        this.bulletins.clear();
        this.bulletins.addAll(bulletins);

        res.dispatchUpdatesTo(adapter);
    }

    @Override
    public int getItemViewType() {
        return 0;
    }
}
