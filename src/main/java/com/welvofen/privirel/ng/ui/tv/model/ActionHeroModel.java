/*
 * Builds a hero details model from an ActionHeroBlock whose title, subtitle and background come
 * straight from the block instead of a loaded carousel. The constructor scans the action buttons
 * to pick a navigable link and to decide whether product data still has to be fetched. When it
 * does, update() asks WatchablePurchaseUtil for the buttons' products, keeps the first one, and
 * republishes the model through the inherited onUpdateSubject. The hasAllData and loading flags
 * and the subject are shared with HeroViewModel.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.Action;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.Purchasable;

public class ActionHeroModel extends HeroViewModel {
    private ActionHeroBlock block;
    private Disposable disposable;

    /**
     * Set in the constructor only; when several buttons carry a supported link, the last one in
     * the list wins because the loop overwrites it.
     */
    private GroupLink mainLinkEntry = null;

    public ActionHeroModel(ActionHeroBlock block) {
        super(null);

        this.block = block;

        // Complete by default; it is cleared only for a button without a supported link that has
        // CRM products while the user is strongly authenticated.
        hasAllData = true;
        loading = false;

        if (!Utility.isEmpty(block.getActionButtons())) {
            for (Action a : block.getActionButtons()) {
                if (TvAppUtility.isLinkSupported(a.getMainLinkEntry())) {
                    mainLinkEntry = a.getMainLinkEntry();
                } else {
                    if (!Utility.isEmpty(a.getCrmProducts()) && CredentialManager
                            .getInstance(PrivirelApplication.getInstance()).isStronglyAuthenticated()) {
                        hasAllData = false;
                    }
                }
            }
        }

        if (hasAllData) {
            // The subject already holds this model as its default, so this emits the same object
            // again to mark it complete.
            onUpdateSubject.onNext(this);
        }
    }

    @Override
    public Observable<DetailsModel> update() {
        // Returns without fetching once products are resolved or a load is flagged, so repeated
        // calls do not start duplicate requests.
        if (hasAllData || loading) {
            return onUpdateSubject;
        }

        // Kept so stop() can cancel the product request.
        disposable = WatchablePurchaseUtil.getProductsForActions(block.getActionButtons())
                                          .doAfterTerminate(() -> {
                                              loading = false;
                                          })
                                          .subscribe(purchasables -> {
                                                         // Set even when no products came back, so an empty
                                                         // result is not fetched again.
                                                         hasAllData = true;

                                                         // A null or empty list leaves purchasable null, so
                                                         // hasPurchasable() returns false and
                                                         // getPurchaseTitle() returns null.
                                                         if (!Utility.isEmpty(purchasables)) {
                                                             /*
                                                             We support only one purchasable button
                                                              */
                                                             purchasable = purchasables.get(0);
                                                         }

                                                         onUpdateSubject.onNext(this);
                                                     },
                                                     throwable -> {

                                                     }
                                          );

        // Subscribers get the current model at once and a second emission when products arrive.
        return onUpdateSubject;
    }

    @Override
    public void stop() {
        if (disposable != null) {
            disposable.dispose();
            // Cleared so a later update() can subscribe again while hasAllData is still false.
            disposable = null;
        }
    }

    @Override
    public boolean hasLink() {
        // The link was already checked with TvAppUtility.isLinkSupported in the constructor, so a
        // null check is enough here.
        return mainLinkEntry != null;
    }

    @Override
    public GroupLink getMainLink() {
        return mainLinkEntry;
    }

    @Override
    public String getTitle() {
        return block.getTitle();
    }

    @Override
    public String getSubTitle() {
        return block.getSubtitle();
    }

    @Override
    public Link getBackgroundImage() {
        return block.getBackgroundImage();
    }

    private Purchasable purchasable;

    public boolean hasPurchasable() {
        return purchasable != null;
    }

    public String getPurchaseTitle() {
        return purchasable != null ? purchasable.getActionTitle() : null;
    }

    public List<Action> getActionButtons() {
        return block.getActionButtons();
    }
}
