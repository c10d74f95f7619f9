/*
 * Renders a one-row marketing section with a title, a subtitle, two optional markdown
 * descriptions, an optional image and, optionally, a button that opens a fixed external app
 * package or its store page. All content is set once in onCreateViewHolder, since getItemCount is
 * always 1. onBindViewHolder only turns off focus on the large views when the button is shown, so
 * remote navigation lands on the button.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.StoreUtil;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.jetbrains.annotations.NotNull;

import io.noties.markwon.Markwon;

import privirel.ng.mediamorph.data.ProductMarketingBlock;

public class TvProductMarketingBlock extends SectionAdapter.Section
{
    private ProductMarketingBlock blockDefinition;
    /**
     * When true, the button is shown, wired up and focused, and onBindViewHolder makes the other
     * views unfocusable.
     */
    private boolean displayViaplayButton;

    public TvProductMarketingBlock(ProductMarketingBlock blockDefinition, boolean displayViaplayButton)
    {
        this.blockDefinition = blockDefinition;
        this.displayViaplayButton = displayViaplayButton;
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.tv_product_marketing_block, parent, false);
        ViewHolder holder = new ViewHolder(view);

        holder.title.setText(blockDefinition.getTitle());
        holder.subtitle.setText(blockDefinition.getSubtitle());
        // A null description leaves the TextView as the layout defines it; Markwon parses the
        // markdown and sets the styled result on the view.
        if(blockDefinition.getDescription() != null)
        {
            Markwon.create(parent.getContext()).setMarkdown(holder.description, blockDefinition.getDescription());
        }

        if(blockDefinition.getDescriptionAlternative() != null)
        {
            Markwon.create(parent.getContext()).setMarkdown(holder.altDescription, blockDefinition.getDescriptionAlternative());
        }

        // The image loads only when one exists and its link is non-empty; otherwise the ImageView
        // keeps its layout default.
        if(blockDefinition.getMarketingImage() != null && !TextUtils.isEmpty(blockDefinition.getMarketingImage().getHref()))
        {
            Picasso.get()
                    .load(blockDefinition.getMarketingImage().getHref())
                    .transform(new Transformation()
                    {
                        @Override
                        public Bitmap transform(Bitmap source)
                        {
                            // Hack to force xhdpi resources to be used in TV app.
                            source.setDensity(DisplayMetrics.DENSITY_XHIGH);
                            return source;
                        }

                        @Override
                        public String key()
                        {
                            // Picasso adds this key to its cache key, so density-adjusted bitmaps
                            // are cached apart from untransformed loads of the same URL.
                            return "xhdpi";
                        }
                    })
                    .into(holder.marketingImage);
        }
        // The title takes focus first; if the button is shown, it then requests focus and keeps
        // it.
        holder.title.requestFocus();

        if(displayViaplayButton)
        {
            holder.viaplayButton.setVisibility(View.VISIBLE);
            holder.viaplayButton.setOnClickListener(view1 ->
            {
                Analytics.event("viaplay", "open").send();
                // The analytics event is sent before StoreUtil is asked to open the app package
                // from the clicked view's context.
                StoreUtil.openAppOrStore(view1.getContext(), "com.viaplay.android");
            });
            holder.viaplayButton.requestFocus();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position)
    {
        // Disable focus for TextViews and ImageView, otherwise focus will traverse to them (as they're bigger elements).
        if(displayViaplayButton)
        {
            ViewHolder myHolder = (ViewHolder) holder;
            // Without this, D-pad focus can move from the button onto these larger views. When the
            // button is hidden, they keep their default focusability.
            myHolder.title.setFocusable(false);
            myHolder.subtitle.setFocusable(false);
            myHolder.description.setFocusable(false);
            myHolder.altDescription.setFocusable(false);
            myHolder.marketingImage.setFocusable(false);
        }
    }

    @Override
    public int getItemCount()
    {
        return 1;
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView subtitle;
        TextView description;
        TextView altDescription;
        ImageView marketingImage;

        Button viaplayButton;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            description = itemView.findViewById(R.id.description);
            altDescription = itemView.findViewById(R.id.alt_description);
            marketingImage = itemView.findViewById(R.id.marketing_image);

            viaplayButton = itemView.findViewById(R.id.viaplay_button);
        }
    }
}
