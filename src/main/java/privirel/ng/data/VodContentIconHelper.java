/*
 * Turns an age rating string and a list of content ratings into drawable ids and sized ImageViews.
 * Two static tables map rating strings to drawables, and content ratings are lowercased when set
 * so they match the lowercase keys. An exempt content rating suppresses every icon, and an adult
 * rating swaps the age icon for a denied-18 icon. addAllContentIcons adds the age icon and then
 * the content icons to a parent view, all built by createImageView with default dimensions when
 * the caller passes 0.
 */
package privirel.ng.data;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Provide easy-to-use getters for VOD content icons.
 */
public class VodContentIconHelper {

    public static final String EXEMPT = "exempt";
    public static final String DRUGS = "drugs";
    public static final String DRUGS_INTOXICATION = "drugs_intoxication";
    public static final String ANGUISH = "anguish";
    public static final String ANXIETY = "anxiety";
    public static final String SEX = "sex";
    public static final String SEXUAL_CONTENT = "sexual_content";
    public static final String VIOLENCE = "violence";
    public static final String VIOLENT = "violent";
    public static final String ADULT = "adult";

    /**
     * These tables are public and mutable and are filled once in the static block below. Lookups
     * in them are case-sensitive.
     */
    public static final Hashtable<String, Integer> AgeIconDrawableMap = new Hashtable<String, Integer>();
    public static final Hashtable<String, Integer> ContentRatingDrawableMap = new Hashtable<String, Integer>();

    private String ageRating;
    private List<String> contentRating;

    static {
        // e.g. showcase age rating = 16
        AgeIconDrawableMap.put("S", R.drawable.icon_age_s);
        // Both cases of S are mapped. Ages without an icon of their own share one: 0 and 3 use the
        // S icon, 11 and 13 use 12, and 15 uses 16.
        AgeIconDrawableMap.put("s", R.drawable.icon_age_s);
        AgeIconDrawableMap.put("7", R.drawable.icon_age_7);
        AgeIconDrawableMap.put("12", R.drawable.icon_age_12);
        AgeIconDrawableMap.put("16", R.drawable.icon_age_16);
        AgeIconDrawableMap.put("18", R.drawable.icon_age_18);
        AgeIconDrawableMap.put("0", R.drawable.icon_age_s);
        AgeIconDrawableMap.put("3", R.drawable.icon_age_s);
        AgeIconDrawableMap.put("11", R.drawable.icon_age_12);
        AgeIconDrawableMap.put("13", R.drawable.icon_age_12);
        AgeIconDrawableMap.put("15", R.drawable.icon_age_16);

        // e.g. showcase content rating = [sex, violent]
        ContentRatingDrawableMap.put(DRUGS, R.drawable.icon_drugs);
        // Each synonym pair shares one icon. Exempt and adult have no entry, so they never produce
        // a content icon.
        ContentRatingDrawableMap.put(DRUGS_INTOXICATION, R.drawable.icon_drugs);
        ContentRatingDrawableMap.put(ANGUISH, R.drawable.icon_anguish);
        ContentRatingDrawableMap.put(ANXIETY, R.drawable.icon_anguish);
        ContentRatingDrawableMap.put(SEX, R.drawable.icon_sex);
        ContentRatingDrawableMap.put(SEXUAL_CONTENT, R.drawable.icon_sex);
        ContentRatingDrawableMap.put(VIOLENT, R.drawable.icon_violence);
        ContentRatingDrawableMap.put(VIOLENCE, R.drawable.icon_violence);
    }

    public VodContentIconHelper() {
    }

    public VodContentIconHelper(String ageRating, List<String> contentRating) {
        this.ageRating = ageRating;
        // The no-argument constructor leaves the list null, and every check below handles a null
        // list.
        this.contentRating = getLowerCaseRatings(contentRating);
    }

    public void setContentRating(List<String> contentRating) {
        this.contentRating = getLowerCaseRatings(contentRating);
    }

    /**
     * A null list gives an empty list, and null entries are dropped. ["Sex", null, "VIOLENT"]
     * becomes ["sex", "violent"] under the application locale.
     */
    private List<String> getLowerCaseRatings(List<String> rating) {
        final ArrayList<String> lowerCaseContentRating = new ArrayList<String>();

        if (rating != null) {
            for (String contentValue : rating) {
                if (contentValue != null) {
                    lowerCaseContentRating.add(contentValue.toLowerCase(PrivirelApplication.getLocale()));
                }
            }
        }

        return lowerCaseContentRating;
    }

    public List<String> getContentRating() {
        return contentRating;
    }

    public void setAgeRating(String ageRating) {
        this.ageRating = ageRating;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public boolean isRatedDrugs() {
        // These checks match only the exact constant, so a list holding just drugs_intoxication or
        // violence makes isRatedDrugs or isRatedViolent return false.
        return contentRating != null && contentRating.contains(DRUGS);
    }

    public boolean isRatedAnguish() {
        return contentRating != null && contentRating.contains(ANGUISH);
    }

    public boolean isRatedSex() {
        return contentRating != null && contentRating.contains(SEX);
    }

    public boolean isRatedViolent() {
        return contentRating != null && contentRating.contains(VIOLENT);
    }

    public boolean isRatedAdult() {
        return contentRating != null && contentRating.contains(ADULT);
    }

    public boolean isContentExempt() {
        return contentRating != null && contentRating.contains(EXEMPT);
    }

    public int getAgeRatingIconResId() {
        // A result of 0 means no icon, and getAgeRatingIcon relies on that.
        int resId = 0;

        // Exempt wins over adult, and adult wins over the table. The age string is not lowercased,
        // so "16" gives icon_age_16 and "14" gives 0. A null age gives 0 even when the content is
        // rated adult.
        if (!isContentExempt() && ageRating != null) {
            if (isRatedAdult()) {
                resId = R.drawable.icon_age_18_denied;
            } else if (AgeIconDrawableMap.containsKey(ageRating)) {
                resId = AgeIconDrawableMap.get(ageRating);
            }
        }

        return resId;
    }

    public ImageView getAgeRatingIcon(Context context) {
        return getAgeRatingIcon(context, 0, 0);
    }

    public ImageView getAgeRatingIcon(Context context, int iconSizeDimenRes, int paddingHorizontalDimenRes) {
        ImageView view = null;

        final int age = getAgeRatingIconResId();
        // Callers get null when there is no age icon.
        if (age != 0) {
            view = createImageView(context, age, iconSizeDimenRes, paddingHorizontalDimenRes);
        }

        return view;
    }

    public ArrayList<ImageView> getContentRatingIcons(Context context) {
        return getContentRatingIcons(context, 0, 0);
    }

    public ArrayList<ImageView> getContentRatingIcons(Context context, int iconSizeDimenRes, int paddingHorizontalDimenRes) {
        final ArrayList<ImageView> viewArray = new ArrayList<ImageView>();

        // An exempt list yields no icons. Unknown ratings are skipped, and icons follow list order
        // with repeats kept, so ["sex", "sexual_content"] gives two sex icons.
        if (contentRating != null && !isContentExempt()) {
            for (String rating : contentRating) {
                if (ContentRatingDrawableMap.containsKey(rating.toLowerCase())) {
                    viewArray.add(createImageView(context, ContentRatingDrawableMap.get(rating), iconSizeDimenRes, paddingHorizontalDimenRes));
                }
            }
        }

        return viewArray;
    }

    public void addAllContentIcons(Context context, ViewGroup parentView, int iconSizeDimenRes, int paddingHorizontalDimenRes) {
        final ImageView age = getAgeRatingIcon(context, iconSizeDimenRes, paddingHorizontalDimenRes);

        if (age != null) {
            // The age icon, when present, goes first, followed by the content icons.
            parentView.addView(age);
        }

        for(ImageView contentRatingView : getContentRatingIcons(context, iconSizeDimenRes, paddingHorizontalDimenRes)) {
            parentView.addView(contentRatingView);
        }
    }

    private static ImageView createImageView(
            Context context,
            int drawableRes,
            int iconSizeDimenRes,
            int paddingHorizontalDimenRes) {
        final ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);

        final Resources resources = context.getResources();

        int actualIconSizeDimenRes;
        // 0 selects the default dimension, which is how the two-argument overloads get default
        // sizing.
        if (iconSizeDimenRes == 0) {
            actualIconSizeDimenRes = R.dimen.vod_details_content_rating_icon_size;
        } else {
            actualIconSizeDimenRes = iconSizeDimenRes;
        }

        final int iconSize = resources.getDimensionPixelSize(actualIconSizeDimenRes);

        // The icon is a square of the resolved pixel size, given LinearLayout params.
        final ViewGroup.LayoutParams imageParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        view.setLayoutParams(imageParams);

        int actualPaddingHorizontalDimenRes;
        if (paddingHorizontalDimenRes == 0) {
            actualPaddingHorizontalDimenRes = R.dimen.vod_details_ratings_icon_horizontal_padding;
        } else {
            actualPaddingHorizontalDimenRes = paddingHorizontalDimenRes;
        }

        final int horizontalPadding = resources.getDimensionPixelSize(actualPaddingHorizontalDimenRes);
        // Padding is applied only to the left and right, and adjustViewBounds keeps the drawable's
        // aspect ratio inside the square.
        view.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        view.setAdjustViewBounds(true);

        return view;
    }
}
