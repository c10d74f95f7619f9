/*
 * Shows one favorite toggle button for each event team. Teams come from setTeams, and per-team
 * favorite state lives in a map filled by setFavoritesStatus and by successful clicks. A team
 * missing from the map is drawn as not favorite. Binding stores the team in the view tag, which
 * the click listener reads to send the request with source type "evs-team". On success it flips
 * the stored state, clears cached view definitions and redraws every row.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.EventTeam;

public class WatchableEventDetailsFavoriteButtonAdapter extends RecyclerView.Adapter<WatchableButtonViewHolder> {
    private static final String TAG = WatchableEventDetailsFavoriteButtonAdapter.class.getSimpleName();

    private ThemeEvaluator theme;

    public WatchableEventDetailsFavoriteButtonAdapter(ThemeEvaluator theme) {
        this.theme = theme;
    }

    private List<EventTeam> teams;

    /**
     * Keyed by EventTeam objects, so lookups depend on that type's equals and hashCode.
     */
    private Map<EventTeam, Boolean> favoriteStatuses = new HashMap<>();

    public void setTeams(List<EventTeam> teams) {
        this.teams = teams;
        notifyDataSetChanged();
    }

    /**
     * Becomes true once any status is recorded, whether from setFavoritesStatus or from a
     * successful click.
     */
    public boolean hasFavoriteStatuses() {
        return !favoriteStatuses.isEmpty();
    }

    public void setFavoritesStatus(EventTeam team, boolean isFavorite) {
        favoriteStatuses.put(team, isFavorite);
        notifyDataSetChanged();
    }

    @Override
    public WatchableButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return
                WatchableDetailsButtonFactory
                        .getViewHolder(
                                parent,
                                false, theme);
    }

    @Override
    public void onBindViewHolder(WatchableButtonViewHolder holder, int position) {
        final EventTeam team = teams.get(position);
        // A missing entry is drawn as not favorite.
        final Boolean isFavorite = favoriteStatuses.get(team);
        final Resources res = holder.itemView.getContext().getResources();

        holder.update(
                isFavorite != null ? isFavorite : false,
                res.getString(R.string.event_team_add_to_favorites, team.getShortName()),
                res.getString(R.string.event_team_remove_from_favorites, team.getShortName()),
                favoriteClickListener);
        // Overwrites the Boolean tag that the favorite binding just set, so the click listener
        // receives the team rather than the state.
        holder.itemView.setTag(team);
    }

    @Override
    public int getItemCount() {
        // A null or empty team list gives no rows.
        return Utility.isEmpty(teams) ? 0 : teams.size();
    }

    private final View.OnClickListener favoriteClickListener = (v) -> {
        final EventTeam team = (EventTeam) v.getTag();
        final Boolean wasFavorite = favoriteStatuses.get(team);

        final UserPrefsAPI userService = PrivirelApplication.getInstance().getUserPrefsApi();
        final String id = String.valueOf(team.getId());
        // A missing entry counts as not favorite, so the click adds the team as a favorite.
        final Completable action = wasFavorite != null && wasFavorite ?
                userService.removeFavorite(id, "evs-team") :
                userService.setFavorite(id, "evs-team");
        action
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // State changes only on success; errors are logged, and a full refresh
                    // redraws every team button.
                    favoriteStatuses.put(team, !(wasFavorite != null && wasFavorite));

                    // Invalidate cached view definitions
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear(true);
                    // The whole list is refreshed because the clicked team's position is not
                    // tracked here.
                    notifyDataSetChanged();
                }, (e) -> Utility.Log.e(TAG, "Failed to update favorite for team " + id, e));
    };
}
