/*
 * Contract shared by the details presenters. `supports` chooses a presenter for a model,
 * `createViewHolder` inflates its views into a shared parent, `bindViewHolder` fills them,
 * `isValid` confirms a holder came from this presenter, and `removeViews` detaches the views
 * again.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;

public interface DetailsPresenter {
    @NonNull ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent);
    void bindViewHolder(@NonNull ViewHolder viewHolder, @NonNull DetailsModel data);
    TvCoverImageSource getCoverImageSource(@NonNull DetailsModel data, int maxSize);

    interface ViewHolder {
        void removeViews(@NonNull ViewGroup parent);
    }

    boolean isValid(@NonNull ViewHolder viewHolder);
    boolean supports(@NonNull DetailsModel data);
}
