/*
 * Shows a details pane whose content views come from a swappable presenter and are filled from a
 * model that refreshes asynchronously, with a masked cover image. A one-shot pre-draw listener
 * captures the cover's dimensions each time it is armed. updateViews binds the model only when a
 * presenter that supports it is set and the model has all its data; the image also needs the
 * measured size. setModel subscribes to model updates, and each update calls updateViews.
 * Detaching from the window disposes that subscription and stops the model.
 */
package com.welvofen.privirel.ng.ui.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welvofen.privirel.ng.ui.picasso.transformations.AlphaMaskTransformation;
import com.welvofen.privirel.ng.ui.picasso.transformations.AspectRatioTransformation;
import com.welvofen.privirel.ng.ui.picasso.transformations.ScaleTransformation;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.TvCoverImageSource;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.disposables.Disposable;

public class TvDetailsPaneView extends ConstraintLayout {

    private DetailsModel model;

    private ImageView cover;
    private Disposable disposable;
    private DetailsPresenter presenter;
    private DetailsPresenter.ViewHolder viewHolder;
    private int coverWidth;
    private int coverHeight;
    /**
     * Guards setPresenter. While it is true, nested setPresenter and setModel calls, such as ones
     * made during binding, are ignored.
     */
    private boolean presenterSetup = false;

    public TvDetailsPaneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvDetailsPaneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                com.welvofen.privirel.R.styleable.TvDetailsPaneView);
        // first attribute of the styleable: the layout to inflate
        int layoutId = styledAttrs.getResourceId(0, R.layout.tv_details_pane);
        styledAttrs.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layoutId, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cover = findViewById(R.id.cover);
        // Arms the one-shot listener that records the cover size before the first draw.
        cover.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        // The first presenter's isValid check is therefore handed a null holder.
        viewHolder = null;
    }

    public void  setPresenter(final DetailsPresenter presenter) {
        setPresenter(presenter, false);
    }

    public void setPresenter(final DetailsPresenter presenter, final boolean forceUpdateSize) {
        if (presenterSetup) {
            return;
        }
        // Cancels any cover load still pending from the previous presenter, so its image cannot
        // arrive after the switch.
        Picasso.get().cancelRequest(cover);

        presenterSetup = true;
        this.presenter = presenter;
        // If the new presenter rejects the current holder, the holder's views are removed and
        // replaced by a holder the presenter creates.
        if (!presenter.isValid(viewHolder)) {
            if (viewHolder != null) {
                viewHolder.removeViews(this);
            }
            viewHolder = presenter.createViewHolder(LayoutInflater.from(getContext()), this);
        }
        // With forceUpdateSize, binding waits for the next pre-draw so the cover is measured
        // first. Otherwise it binds now using the last recorded size.
        if (forceUpdateSize) {
            cover.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        } else {
            updateViews();
        }

        presenterSetup = false;
    }

    private void updateViews() {
        if (presenter != null && presenter.supports(model)) {
            if (model != null && model.getHasAllData()) {
                presenter.bindViewHolder(viewHolder, model);

                // The sizes stay 0 until the first pre-draw. Until then the data binds but the
                // image load is skipped, and the listener calls this method again once the cover
                // is measured.
                if (coverWidth > 0 && coverHeight > 0) {
                    final TvCoverImageSource source = presenter.getCoverImageSource(model, coverWidth);

                    loadImage(source);
                }
            }
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removes itself so it runs once per arming. Returning true lets the draw continue.
            cover.getViewTreeObserver().removeOnPreDrawListener(this);

            coverWidth = cover.getWidth();
            coverHeight = cover.getHeight();

            updateViews();

            return true;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the model subscription and stops the model. A later setModel subscribes again.
        if (disposable != null) {
            disposable.dispose();
        }
        if (model != null) {
            model.stop();
        }
    }

    private void loadImage(final TvCoverImageSource source) {
        if (source.isEmpty()) {
            cover.setImageDrawable(null);
        } else {
            // The transformations run in the order listed: fit to the measured cover size, scale,
            // then mask with the tv_detail_image_mask drawable.
            Picasso.get().load(source.getUrl())
                    .transform(new AspectRatioTransformation(coverWidth, coverHeight, 0.01F))
                    .transform(new ScaleTransformation(coverWidth, coverHeight))
                    .transform(new AlphaMaskTransformation(BitmapFactory.decodeResource(getResources(), R.drawable.tv_detail_image_mask), 0.7F))
                    .into(cover);
        }
    }

    public DetailsPresenter getContent() {
        return presenter;
    }

    public void setModel(final DetailsModel model) {
        if (presenterSetup)
            return;
        this.model = model;
        // The previous model's subscription is disposed, so only the current model's updates
        // rebind the views.
        if (disposable != null) {
            disposable.dispose();
        }
        if (model != null) {
            disposable = model.update()
                    .subscribe(r -> updateViews());
        }
    }

    public DetailsModel getModel() {
        return model;
    }

    /**
     * Swaps the inflated layout for another one. It finds the cover again, re-arms the size
     * listener and clears the holder, so the next setPresenter checks a null holder. The presenter
     * and model are kept.
     */
    public void resetLayout(int layoutId) {
        this.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(layoutId, this, true);

        cover = findViewById(R.id.cover);
        cover.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        viewHolder = null;
    }
}
