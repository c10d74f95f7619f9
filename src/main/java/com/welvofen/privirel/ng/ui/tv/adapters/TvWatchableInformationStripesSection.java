/*
 * Builds a detail section of up to two rows: a languages row listing subtitle and audio languages,
 * and a people stripe backed by PersonAdapter. setData copies the lists and rebuilds content, a
 * list of view-type codes in which 0 is the languages row and 1 is the people stripe. getItemCount
 * and getItemViewType both read that list. The section reports zero items until
 * setVisibility(true). The people adapter is attached once, when the stripe holder is created, so
 * binding fills only the languages row.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Person;

public class TvWatchableInformationStripesSection extends SectionAdapter.Section {


    private final PersonAdapter adapter;
    /**
     * The section keeps its own copies; the caller's lists are not kept.
     */
    private final List<String> audioLanguages = new ArrayList<>();
    private final List<String> subtitles = new ArrayList<>();
    /**
     * Ordered view-type codes: subtitles with no audio languages and two people give [0, 1], and
     * no languages and no people give [].
     */
    private final List<Integer> content = new ArrayList<>();
    /**
     * Defaults to false, so the section shows nothing until setVisibility(true).
     */
    private boolean visible;

    public TvWatchableInformationStripesSection(Context context, TvStripeBlock.ItemFocusListener focusListener) {
        adapter = new PersonAdapter(context, focusListener);
    }

    /**
     * Must run after adapter.setPeople, because the people row depends on the adapter's current
     * count.
     */
    private void update() {
        content.clear();
        if (!audioLanguages.isEmpty() || !subtitles.isEmpty()) {
            content.add(0);
        }

        if (adapter.getItemCount() > 0) {
            content.add(1);
        }
        notifyDataSetChanged();
    }

    public void setData(List<Person> people, List<String> audioLanguages, List<String> subtitles) {
        adapter.setPeople(people);
        this.audioLanguages.clear();
        // ArrayList.addAll throws NullPointerException on a null list, before update runs.
        this.audioLanguages.addAll(audioLanguages);
        this.subtitles.clear();
        this.subtitles.addAll(subtitles);
        update();
        // update has already notified; this is a second notification of the same change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // While hidden, content is still kept up to date, so making the section visible later
        // shows the current rows.
        if (!visible) {
            return 0;
        }
        return content.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position indexes content directly, with no offset.
        return content.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any code other than 0 builds the people stripe.
        if (viewType == 0) {
            return new LanguagesViewHolder(inflater.inflate(R.layout.tv_watchable_languages, parent, false));

        } else {
            StripeViewHolder stripeViewHolder = new StripeViewHolder(inflater.inflate(R.layout.tv_stripe_block, parent, false));
            stripeViewHolder.recyclerView.setItemAlignmentOffset(0);
            // In Leanback, -1 turns off percent-based item alignment, so only the zero-pixel
            // offset above applies; the window offset below is 3 pixels.
            stripeViewHolder.recyclerView.setItemAlignmentOffsetPercent(-1.0f);

            stripeViewHolder.recyclerView.setWindowAlignmentOffset(3);
            stripeViewHolder.title.setText(R.string.memo_director_actor_info);
            stripeViewHolder.title.setTypeface(null, Typeface.BOLD);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the title is 12dp bold.
            stripeViewHolder.title.setTextSize(1, 12.0f);
            // The adapter is attached once per holder; later changes to people reach the stripe
            // through PersonAdapter itself.
            stripeViewHolder.recyclerView.setAdapter(adapter);
            return stripeViewHolder;


        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stripe holders need no binding, because their title and adapter were set at creation.
        if (holder instanceof LanguagesViewHolder) {

            LanguagesViewHolder languagesViewHolder = (LanguagesViewHolder) holder;

            // Each languages line is hidden when its list is empty and otherwise filled with its
            // bold prefix and joined values.
            if (Utility.isEmpty(subtitles)) {
                languagesViewHolder.subtitles.setVisibility(View.GONE);
            } else {
                languagesViewHolder.subtitles.setVisibility(View.VISIBLE);

                setTextList(subtitles, languagesViewHolder.subtitles, R.string.memo_captions);
            }


            if (Utility.isEmpty(audioLanguages)) {
                languagesViewHolder.audioLanguages.setVisibility(View.GONE);
            } else {
                languagesViewHolder.audioLanguages.setVisibility(View.VISIBLE);
                setTextList(audioLanguages, languagesViewHolder.audioLanguages, R.string.memo_languages);
            }

        }
    }

    private void setTextList(List<String> textlist, TextView target, @StringRes int prefix) {
        if (!Utility.isEmpty(textlist)) {

            String s = TextUtils.join(", ", textlist);
            // The prefix string is bold and the comma-joined list follows it directly: ["English",
            // "German"] gives the bold prefix followed by "English, German".
            target.setText(HtmlCompat.fromHtml("<b>" + target.getContext().getString(prefix) + "</b>" + s, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void stop() {
        super.stop();
    }

    public void setVisibility(boolean visible) {
        // No notify here; the change in row count shows only after a later notify, such as the one
        // from setData.
        this.visible = visible;
    }

    /**
     * Holds the audio language and subtitle text views from tv_watchable_languages.
     */
    private static class LanguagesViewHolder
            extends RecyclerView.ViewHolder {

        private final TextView audioLanguages;
        private final TextView subtitles;

        public LanguagesViewHolder(View itemView) {
            super(itemView);
            audioLanguages = itemView.findViewById(R.id.audio_languages);
            subtitles = itemView.findViewById(R.id.subtitles);
        }
    }

    /**
     * Holds the stripe title and the horizontal grid from tv_stripe_block.
     */
    private static class StripeViewHolder extends RecyclerView.ViewHolder {
        private final HorizontalGridView recyclerView;
        private final TextView title;

        public StripeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.stripe_title);
            recyclerView = itemView.findViewById(R.id.recycler);
        }
    }


}
