package com.welvofen.privirel.ng.ui.tv.util;

import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.tv.fragment.TvBlockFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvPlayDetailsFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvPlaySeriesDetailsFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvProgramDetailsFragment;
import com.welvofen.privirel.ng.ui.tv.model.PlayProgramDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.PlaySeriesDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.ProgramDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModelBase;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Genre;
import privirel.ng.mediamorph.data.GroupLink;

/**
 * Helpers of the TV screens: the details screen of an item, texts and rules built from programmes, and which
 * links the TV app can open.
 */
public class TvAppUtility {

    /**
     * The screen that shows the details of a details model: catch-up programmes and series, guide programmes and
     * recordings get their details screens, and a watchable its own page. Null for anything else.
     */
    public static Fragment getDetailsFragment(Parcelable item) {
        if (item instanceof PlayProgramDetailsModel) {
            return TvPlayDetailsFragment.newInstance(item);
        } else if (item instanceof PlaySeriesDetailsModel) {
            return TvPlaySeriesDetailsFragment.newInstance(item);
        } else if (item instanceof ProgramDetailsModel) {
            return TvProgramDetailsFragment.newInstance(item);
        } else if (item instanceof WatchableDetailsModelBase) {
            return TvBlockFragment.newInstance(((WatchableDetailsModelBase) item).getWatchable());
        }
        return null;
    }

    /**
     * The wildcard pattern of a series rule: every programme whose name starts with the series name.
     */
    public static String generateRule(String name) {
        return (name == null ? "" : name.trim()) + "*";
    }

    /**
     * The genre names joined with commas.
     */
    public static String buildGenreString(List<Genre> genres) {
        List<String> names = new ArrayList<>();
        if (genres != null) {
            for (Genre genre : genres) {
                if (genre != null && !TextUtils.isEmpty(genre.getName())) {
                    names.add(genre.getName());
                }
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Cover sizes to pick programme images by, best first, for one column on this screen.
     */
    public static List<String> getCoverSizeOptions() {
        return AppUtility.determinePreferredCoverSizes(1,
                PrivirelApplication.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * Whether the TV app can open the link: a view or web link that has an address.
     */
    public static boolean isLinkSupported(GroupLink link) {
        if (link == null || link.getLinkType() == null || TextUtils.isEmpty(link.getHref())) {
            return false;
        }
        return link.getLinkType() == GroupLink.LinkType.VIEW_LINK || link.getLinkType() == GroupLink.LinkType.HYPERLINK;
    }
}
