/*
 * Binds a list of Person entries to TV item views. Each view shows the person's name and a
 * portrait loaded through Picasso at a fixed pixel height read from resources. setPeople replaces
 * the list and redraws everything. onCreateViewHolder wires each view to the shared focus
 * highlight and passes focus changes, with the bound Person taken from the view tag, to the
 * optional listener. Portrait width follows the image aspect ratio, so every card has the same
 * height.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Person;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.ViewHolder> {
    /**
     * The adapter's own copy of the people; setPeople refills it, so later changes to the caller's
     * list do not reach the adapter.
     */
    private final List<Person> data = new ArrayList<>();
    private final BrowseItemFocusHighlight highlight;
    /**
     * Portrait height in pixels, used both to request the image and as the resize height.
     */
    private int imageH;
    private TvStripeBlock.ItemFocusListener focusListener;

    public PersonAdapter(Context context, TvStripeBlock.ItemFocusListener focusListener) {
        this.focusListener = focusListener;
        this.highlight = new BrowseItemFocusHighlight(2, false);
        Resources resources = context.getResources();
        imageH = resources.getDimensionPixelSize(R.dimen.tv_person_portrait_height);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_person, parent, false));

        // The tag read here is the Person set in onBindViewHolder, so a recycled view reports
        // whichever person it currently shows.
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            highlight.onItemFocused(view, hasFocus);
            if (focusListener != null) {
                focusListener.onViewDefinitionFocused(view.getTag());
            }
        });

        highlight.onInitializeView(holder.itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(PersonAdapter.ViewHolder holder, int position) {
        Person item = data.get(position);
        holder.itemView.setTag(item);
        holder.name.setText(item.getName());
        float imageAspectRatio;
        RequestCreator picasso;

        // With no images the placeholder drawable is loaded with a fixed 0.75 ratio; otherwise the
        // first image is loaded with its own original ratio.
        if (Utility.isEmpty(item.getPersonImages())) {
            picasso = Picasso.get().load(R.drawable.cast_placeholder);
            imageAspectRatio = 0.75f;
        } else {
            final Image image = item.getPersonImages().get(0);
            picasso = Picasso.get().load(image.getScalerImage(0, imageH));
            imageAspectRatio = image.getOriginalAspectRatio();
        }

        // Width is the ratio times imageH, truncated: with imageH 300 and ratio 0.75 the request
        // is 225 by 300. centerCrop fills that box, and the placeholder also covers loading and
        // failure.
        picasso
                .resize((int) (imageAspectRatio * imageH), imageH)
                .centerCrop()
                .placeholder(R.drawable.cast_placeholder)
                .error(R.drawable.cast_placeholder)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * A null list throws from addAll after the old entries are already cleared.
     */
    public void setPeople(List<Person> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);

            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
        }
    }
}
