/*
 * Draws a hero block: a background image passed through a top-align and an alpha-mask
 * transformation, a title, a subtitle and one action button. `createViewHolder` inflates the hero
 * layout into the shared parent. The `ViewHolder` fixes the button's click behaviour once, and
 * `update` decides on every bind what the button shows and holds as its tag. A tag holding a
 * `GroupLink` opens that link, and a tag holding an `ActionHeroModel` starts `PurchaseActivity`.
 * The presenter's `forceFocus` flag, changed through `setForceFocus`, is passed to every `update`
 * and lets it pull focus to a visible button.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground;
import com.welvofen.privirel.ng.ui.picasso.transformations.AlphaMaskTransformation;
import com.welvofen.privirel.ng.ui.picasso.transformations.TopAlignTransformation;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.ng.ui.tv.model.ActionHeroModel;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.HeroViewModel;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.stream.Collectors;

import kotlin.Pair;

import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.Action;
import privirel.ng.mediamorph.data.CFCrmProduct;
import privirel.ng.mediamorph.data.GroupLink;

public class HeroViewPresenter implements DetailsPresenter {

    /**
     * Starts as true, so binds move focus to the button until `setForceFocus(false)` is called.
     */
    private boolean forceFocus = true;

    @Override
    public TvCoverImageSource getCoverImageSource(@NonNull DetailsModel data, int size) {
        // Returns a source with a null URL for every model; the hero draws its own background in
        // `update`.
        return new TvCoverImageSource(null);
    }


    @NonNull
    @Override
    public DetailsPresenter.ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new HeroViewPresenter.ViewHolder(inflater.inflate(R.layout.tv_hero_block, parent, true));
    }

    /**
     * Both casts are unchecked: `data` must be a `HeroViewModel` and the holder must come from
     * this presenter, else a `ClassCastException` is thrown. `supports` and `isValid` test exactly
     * these two conditions.
     */
    @Override
    public void bindViewHolder(@NonNull DetailsPresenter.ViewHolder viewHolder, @NonNull DetailsModel data) {
        ((HeroViewPresenter.ViewHolder)viewHolder).update((HeroViewModel)data, forceFocus);
    }

    @Override
    public boolean isValid(@NonNull DetailsPresenter.ViewHolder viewHolder) {
        return viewHolder instanceof HeroViewPresenter.ViewHolder;
    }

    @Override
    public boolean supports(@NonNull DetailsModel data) {
        return data instanceof HeroViewModel;
    }

    static class ViewHolder implements DetailsPresenter.ViewHolder {
        private final ImageView heroImage;
        private final View info;
        private final TextView title;
        private final TextView subtitle;
        private final TextView readMoreButton;

        public ViewHolder(View view) {
            this.heroImage = view.findViewById(R.id.hero_image);
            this.info = view.findViewById(R.id.info);
            this.title = view.findViewById(R.id.title);
            this.subtitle = view.findViewById(R.id.subtitle);
            this.readMoreButton = view.findViewById(R.id.read_more);

            // The listener reads the button's tag on each click, so whichever tag the latest
            // `update` set decides the action; any other tag, including null, does nothing.
            this.readMoreButton.setOnClickListener(v -> {
                Object tag = v.getTag();

                // Link clicks are logged with the link's href as the analytics label before the
                // link is opened.
                if (tag instanceof GroupLink) {
                    GroupLink link = (GroupLink)tag;
                    Analytics.event("content-engagement", "select-hero-action").label(link.getHref()).send();

                    WatchableUtil.openGroupLink(link, v.getContext(), null);
                }
                else if (tag instanceof ActionHeroModel) {
                    Analytics.event("content-engagement", "select-hero-action").label("purchase").send();

                    ActionHeroModel model = (ActionHeroModel) tag;

                    // Only the first action button's CRM products are used, each mapped to a pair
                    // of product ID and campaign ID in list order.
                    List<Pair<Integer, Integer>> crmProductAndCampaignIds = model.getActionButtons().get(0).getCrmProducts().stream()
                            .map((CFCrmProduct in) -> new Pair<>(in.getCrmProductId(), in.getCrmCampaignId())).collect(Collectors.toList());

                    // The purchase screen receives the product pairs and the model's background
                    // image as its dialog background.
                    CrmProductPurchaseModelInitParams params = new CrmProductPurchaseModelInitParams(
                            crmProductAndCampaignIds, false,
                            new PurchaseDialogBackground(model.getBackgroundImage()));

                    Intent intent = new Intent(v.getContext(), PurchaseActivity.class);
                    // The params object is put under the extra key "params".
                    intent.putExtra("params", params);
                    v.getContext().startActivity(intent);
                }


            });
        }

        @Override
        public void removeViews(@NonNull ViewGroup parent) {
            // Only the hero image and the info view are detached from the parent.
            parent.removeView(heroImage);
            parent.removeView(info);
        }

        public void update(HeroViewModel model, boolean forceFocus) {
            Link heroImageUrl = model.getBackgroundImage();
            // A null background link starts no load, so the image view keeps whatever it showed
            // before.
            if(heroImageUrl != null) {
                // The top-align transformation runs first; the alpha mask, decoded from
                // `tv_hero_image_mask` on each bind, is applied to its result.
                Picasso.get().load(heroImageUrl.getHref())
                        .transform(new TopAlignTransformation(2.5396826f))
                        .transform(new AlphaMaskTransformation(BitmapFactory.decodeResource(title.getResources(), R.drawable.tv_hero_image_mask), 0.7f))
                        .into(heroImage);
            }

            title.setText(model.getTitle());
            subtitle.setText(model.getSubTitle());

            boolean visible = false;


            // A main link takes precedence: a model that has a link and is also a purchasable
            // `ActionHeroModel` still gets the link button.
            if (model.hasLink()) {
                visible = true;
                GroupLink link = model.getMainLink();

                // View links, and links with an empty title, show the generic "read more" text
                // instead of the link's own title.
                if (link.getLinkType() == GroupLink.LinkType.VIEW_LINK || Utility.isEmpty(link.getTitle())) {
                    readMoreButton.setText(R.string.read_more);
                } else {
                    readMoreButton.setText(link.getTitle());
                }

                // The tag set here drives the click listener set up in the constructor.
                readMoreButton.setTag(link);
            } else  if (model instanceof ActionHeroModel) {

                ActionHeroModel actionHeroModel = (ActionHeroModel)model;

                if (actionHeroModel.hasPurchasable()) {
                    visible = true;
                    readMoreButton.setText(actionHeroModel.getPurchaseTitle());
                    readMoreButton.setTag(actionHeroModel);
                }
            }

            // Visibility needs both an action and a complete model. For example, a model with a
            // link whose `getHasAllData()` returns false keeps the button GONE.
            if (visible && model.getHasAllData()) {
                readMoreButton.setVisibility(View.VISIBLE);
            } else {
                readMoreButton.setVisibility(View.GONE);
            }

            // Checked after visibility is settled, so focus is only requested for a button that is
            // actually shown.
            if (forceFocus && readMoreButton.getVisibility() == View.VISIBLE) {
                readMoreButton.requestFocus();
            }
        }
    }

    /**
     * Takes effect on the next `bindViewHolder`; views already bound are not refocused.
     */
    public void setForceFocus(boolean b) {
        forceFocus = b;
    }
}
