/*
 * Caches lists of bulletin items per request key and turns raw bulletins into display items with
 * navigation actions. A getter returns whatever is cached at once. When the entry is missing,
 * forced or older than an hour, it also starts the request. The result is converted once
 * ChannelManager has its channel list, then stored on the main thread and pushed to every
 * registered BulletinListener. The loading set keeps one request in flight per key; the key is the
 * string "all", a collection id or the collection object itself.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiConsumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.BulletinAction;
import privirel.ng.mediamorph.data.BulletinListAsyncResource;

public class BulletinManager
{
	private final static String TAG = BulletinManager.class.getSimpleName();
	private final Map<Object, List<BulletinItem>> bulletinItems = new HashMap<>();
	private final Map<Object, Long> lastUpdated = new HashMap<>();
	private final List<BulletinListener> listeners = new CopyOnWriteArrayList<>();
	private final Set<Object> loading = new CopyOnWriteArraySet<>();

	/**
	 * Cold Single, so each subscription asks ChannelManager again. When the list is already loaded
	 * it is emitted at once. Otherwise the call returns null and the listener emits later, or
	 * signals a NullPointerException when the channel load fails. The disposed checks stop a late
	 * callback from signalling a finished subscriber.
	 */
	private final Single<List<Channel>> channels = Single.create(subscriber -> {
		List<Channel> existingChannels = PrivirelApplication.getInstance().getChannelManager()
				.getChannels(new ChannelManager.ChannelListListener()
				{
					@Override
					public void onChannelListAvailable()
					{
						if (!subscriber.isDisposed()) {
							subscriber.onSuccess(PrivirelApplication.getInstance().getChannelManager()
									.getChannels(null));
						}
					}

					@Override
					public void onChannelListError()
					{
						if (!subscriber.isDisposed()) {
							subscriber.onError(new NullPointerException());
						}
					}
				});
		if (existingChannels != null) {
			subscriber.onSuccess(existingChannels);
		}
	});

	/**
	 * Runs after a bulletin request succeeds. It waits for channels, builds the items, then on the
	 * main thread clears the loading mark whatever the outcome. Only success stores the items,
	 * stamps the time and notifies listeners, so a channel-list failure keeps the old cache and
	 * lets the next getter call retry.
	 */
	private final BiConsumer<Object, List<Bulletin>> bulletinResponseListener = (requestIdentity, bulletin) -> channels
			.map(channels -> createBulletinActions(bulletin, channels))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe((items, throwable) -> {
				loading.remove(requestIdentity);
				if (throwable == null) {
					bulletinItems.put(requestIdentity, items);
					lastUpdated.put(requestIdentity, System.currentTimeMillis());
					notifyListeners(requestIdentity);
				}
			});

	public interface BulletinListener
	{
		void bulletinsReceived(Object requestIdentity, List<BulletinItem> items);
	}

	/**
	 * Serializable navigation target. What id holds depends on type: a channel id string for
	 * OpenEpg, a title id for OpenWatchable, a program library id for OpenProgramLibrary, and null
	 * for OpenRentals and OpenEvv.
	 */
	public static class Action implements Serializable
	{
		public final Type type;
		public final String id;
		public final String uiContext;
		public final String titleUrl;

		Action(Type type, String id)
		{
			this(type, id, null);
		}

		Action(Type type, String id, String uiContext)
		{
			this(type, id, uiContext, null);
		}

		Action(Type type, String id, String uiContext, String titleUrl)
		{
			this.type = type;
			this.id = id;
			this.uiContext = uiContext;
			this.titleUrl = titleUrl;
		}


		public enum Type
		{
			OpenEpg,
			OpenRentals,
			OpenProgramLibrary,
			OpenWatchable,
			OpenEvv
		}
	}

	public static class BulletinItem implements Identifiable, Serializable
	{
		public final String id;
		public final String imageUrl;
		public final String title;
		public final Date date;
		public final String description;
		public List<Action> actions = new ArrayList<>();

		@Override
		public String getId()
		{
			return this.id;
		}

		BulletinItem(String id, String imageUrl, String title, Date date, String description)
		{
			this.id = id;
			this.imageUrl = imageUrl;
			this.title = title;
			this.date = date;
			this.description = description;
		}
	}

	/**
	 * Builds one item per bulletin, in input order, even when none of its actions resolves to an
	 * Action.
	 */
	private List<BulletinItem> createBulletinActions(List<Bulletin> allBulletins, List<Channel> channels)
	{
		List<BulletinItem> items = new ArrayList<>();
		ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();
		for (Bulletin bulletin : allBulletins) {
			BulletinItem item = new BulletinItem(bulletin.getId(), bulletin.getImageUrl(), bulletin.getTitle(),
					bulletin.getPublished(), bulletin.getDescription());
			item.actions = new ArrayList<>();
			if (!Utility.isEmpty(bulletin.getActions())) {
				for (BulletinAction action : bulletin.getActions()) {
					List<Action> bulletinActions = createBulletinAction(action, channelManager);
					if (bulletinActions != null) {
						item.actions.addAll(bulletinActions);
					}
				}
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Returns null only for a null action; otherwise a list with zero or one entry. Action types
	 * other than the two handled here give an empty list.
	 */
	private List<Action> createBulletinAction(BulletinAction bulletinAction, ChannelManager channelManager)
	{
		if (bulletinAction == null) {
			return null;
		}
		List<Action> actions = new ArrayList<>();
		String actionId = bulletinAction.getId();
		if (BulletinAction.ActionType.goToChannel == bulletinAction.getActionType() && actionId != null) {
			// An id that is not a number leaves -1, which getChannelData rejects, so no action is
			// added. A numeric id also gives nothing while ChannelManager cannot resolve it yet,
			// because its lookups return null while loading.
			int channelId = -1;
			try {
				channelId = Integer.parseInt(actionId);
			} catch (NumberFormatException ignored) {
				Utility.Log.e(TAG, "failed to read channel id %s", actionId);
			}
			if (channelManager.getChannelData(channelId, null) != null) {
				actions.add(new Action(Action.Type.OpenEpg, actionId));
			}
		} else if (BulletinAction.ActionType.goToApplication == bulletinAction.getActionType()) {
			// Checked in this order: a title URL wins over a bare title id, which wins over the
			// rentals and EVV ids. Only when all of these fail is the action id mapped to a fixed
			// program library id.
			if (bulletinAction.getTitleUrl() != null) {
				actions.add(new Action(Action.Type.OpenWatchable, bulletinAction.getTitleId(),
						mapIdToUiContext(actionId), bulletinAction.getTitleUrl()));
			} else if (bulletinAction.getTitleId() != null) {
				actions.add(new Action(Action.Type.OpenWatchable, bulletinAction.getTitleId(), mapIdToUiContext(actionId)));
			} else if (BulletinAction.RENTALS.equals(actionId)) {
				actions.add(new Action(Action.Type.OpenRentals, null));
			} else if (BulletinAction.EVV.equals(actionId)) {
				actions.add(new Action(Action.Type.OpenEvv, null));
			} else {
				long pvrId = -1;
				if (BulletinAction.AITIO.equals(actionId)) {
					pvrId = 1982;
				} else if (BulletinAction.HBO.equals(actionId)) {
					pvrId = 2171;
				} else if (BulletinAction.CMORE.equals(actionId)) {
					pvrId = 0x7FFFFFFFFFFFFFFDL;
				} else if (BulletinAction.AREENA.equals(actionId)) {
					Utility.Log.d(TAG, "createBulletinAction: skipping areena action");
				} else {
					Utility.Log.e(TAG, "createBulletinAction: unexpected action id: %s", actionId);
				}
				// Ids that matched no branch, including the skipped one, keep -1 and add nothing.
				if (pvrId > 0) {
					actions.add(new Action(Action.Type.OpenProgramLibrary, Long.toString(pvrId)));
				}
			}
		}
		return actions;
	}

	private String mapIdToUiContext(String actionId)
	{
		if (BulletinAction.AITIO.equals(actionId)) {
			return Block.UI_CONTEXT_AITIO;
		} else if (BulletinAction.RENTALS.equals(actionId)) {
			return Block.UI_CONTEXT_VUOKRAAMO;
		} else if (BulletinAction.HBO.equals(actionId)) {
			return Block.UI_CONTEXT_HBO;
		}
		return null;
	}

	private final static long EXPIRATION_LIMIT_IN_MILLIS = 60 * 60 * 1000;

	public BulletinManager()
	{
	}

	public void addListener(BulletinListener listener)
	{
		if ((listener != null) && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(BulletinListener listener)
	{
		if ((listener != null) && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public List<BulletinItem> getAllBulletins()
	{
		return getAllBulletins(false);
	}

	public List<BulletinItem> getAllBulletins(boolean forceRefresh)
	{
		return getBulletins("all", PrivirelApplication.getInstance().getViewApi().getAllBulletins(), forceRefresh);
	}

	/**
	 * The collection object is both cache key and request, so distinct objects for the same
	 * collection get separate cache entries.
	 */
	public List<BulletinItem> getBulletinsByCollection(BulletinListAsyncResource collection, boolean forceRefresh)
	{
		if (forceRefresh) {
			collection.forceRefresh();
		}
		return getBulletins(collection, collection, forceRefresh);
	}

	public List<BulletinItem> getBulletinsByCollectionId(String bulletinId, boolean forceRefresh)
	{
		return getBulletins(bulletinId, PrivirelApplication.getInstance().getViewApi().getBulletinCollection(bulletinId), forceRefresh);
	}

	/**
	 * Returns the cached list, possibly stale or null; fresh data arrives later through
	 * BulletinListener. A missing timestamp counts as -1, so the age test always passes. With a
	 * stamp at T, a call at T + 3,600,000 ms or later reloads. The error handler removes the
	 * loading mark so a failed load can be retried.
	 */
	private List<BulletinItem> getBulletins(Object requestIdentity, Single<List<Bulletin>> request, boolean forceRefresh)
	{
		List<BulletinItem> items = bulletinItems.getOrDefault(requestIdentity, null);
		Long lastUpdatedTimestamp = lastUpdated.getOrDefault(requestIdentity, (long) -1);
		if (lastUpdatedTimestamp == null) {
			lastUpdatedTimestamp = (long) -1;
		}
		if ((items == null || forceRefresh || System.currentTimeMillis() >= lastUpdatedTimestamp + EXPIRATION_LIMIT_IN_MILLIS)
				&& !loading.contains(requestIdentity)) {
			loading.add(requestIdentity);
			request.observeOn(AndroidSchedulers.mainThread())
					.subscribe(bulletin -> bulletinResponseListener.accept(requestIdentity, bulletin), t -> loading.remove(requestIdentity));
		}
		return items;
	}

	/**
	 * Keeps listeners. A request already in flight still stores its result when it completes.
	 */
	public void clear()
	{
		bulletinItems.clear();
		lastUpdated.clear();
		loading.clear();
	}

	/**
	 * Each listener gets the stored list for the key, or an empty list if none is stored.
	 */
	private void notifyListeners(Object requestIdentity)
	{
		for (BulletinListener listener : listeners) {
			listener.bulletinsReceived(requestIdentity, bulletinItems.getOrDefault(requestIdentity, new ArrayList<>()));
		}
	}
}
