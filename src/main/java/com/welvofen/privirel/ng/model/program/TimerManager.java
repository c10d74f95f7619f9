/*
 * Keeps a process-wide cache of ongoing and scheduled recordings, wildcard rules and the
 * recordings each rule matched, and sends add and remove requests for timers and wildcard rules to
 * the REST API. The public add and remove methods end in run, which runs the work at once or
 * queues it while a refresh is in progress. The private overload tags an OperationChain, calls the
 * API, and on success reloads the cache through refresh or updateTimerInfo before it completes the
 * chain. Per-program operations pass through gateTimerOperation, so a second operation on a busy
 * program id is dropped. getTimer, getWildcardRule and determineProgramRecordingState read
 * whatever the last reload stored.
 */
package com.welvofen.privirel.ng.model.program;

import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.ng.data.Folder;
import privirel.ng.data.RestProgram;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.ModifyWildcardRuleParameters;
import privirel.ng.restapi.RestAPI;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class TimerManager {

	/**
	 * Created lazily by getInstance; reset clears it so the next call builds a new manager, and
	 * that manager starts its own refresh.
	 */
	private static TimerManager instance;
	/**
	 * Cached recordings keyed by program id, rebuilt from ongoing plus scheduled recordings on
	 * each refresh and patched per program by updateTimerInfo and verifyRecordingAvailability.
	 */
	private final LongSparseArray<Recording> timers = new LongSparseArray<>();
	/**
	 * Recordings grouped by the rule id that produced them; only recordings that are wildcards and
	 * carry a rule id are listed.
	 */
	private final LongSparseArray<List<Recording>> wildcardMatches = new LongSparseArray<>();
	/**
	 * Wildcard rules keyed by rule id, replaced as a whole at the end of each successful refresh.
	 */
	private final LongSparseArray<WildcardRule> wildcardRules = new LongSparseArray<>();
	/**
	 * The chain currently working on each program id; the entry is removed by the callback that
	 * gateTimerOperation registers with doAfter.
	 */
	private final LongSparseArray<OperationChain> timerOperationsInProgress = new LongSparseArray<>();
	/**
	 * Operations deferred by run while refreshing is true; they run in order and the list is
	 * cleared by the refresh chain's doAfter callback.
	 */
	private final List<Runnable> refreshQueue = new ArrayList<>();
	private final Pattern programNamePattern = Pattern.compile("(.*) \\((\\S+)\\)$");
	/**
	 *  Prevent modifying the app state while the entire state is being updated
	 *  Queue all changes until refresh is complete and execute them one by one
	 */
	private boolean refreshing = false;

	/**
	 * Starts loading the cache at once, with a chain that has no listener.
	 */
	private TimerManager() {
		refresh(OperationChain.newChain(), false);
	}

	public static TimerManager getInstance() {
		if(instance == null)
			instance = new TimerManager();
		return instance;
	}

	public static void reset() {
		if(instance != null) {
			EventBus.getDefault().unregister(instance);
			instance = null;
		}
	}

	public Recording getTimer(long programId) {
		return timers.get(programId);
	}

	public WildcardRule getWildcardRule(long id) {
		return wildcardRules.get(id);
	}

	public void addTimer(final RestProgram program, final long folderId) {
		addTimer(program, folderId, (OnOperationCompletedListener) null);
	}

	public void addTimer(final RestProgram program, final long folderId, final OnOperationCompletedListener listener) {
		run(() -> addTimer(program, folderId, OperationChain.newChain(listener)));
	}

	public void addWildcard(final String rule, final int channelId, final Folder folder) {
		addWildcard(rule, channelId, folder,
				new HashSet<>(Arrays.asList(WildcardRule.Day.values())),
				(OnOperationCompletedListener) null);
	}

	public void addWildcard(final String rule, final int channelId, final Folder folder, final OnOperationCompletedListener listener) {
		addWildcard(rule, channelId, folder, new HashSet<>(Arrays.asList(WildcardRule.Day.values())), listener);
	}

	public void addWildcard(final String rule, final int channelId,
							final Folder folder, final Set<WildcardRule.Day> days,
							final OnOperationCompletedListener listener) {
		run(() -> addWildcard(rule, channelId, folder, days, OperationChain.newChain(listener)));
	}

	public void removeWildcard(final long wildcardId, final OnOperationCompletedListener listener) {
		run(() -> removeWildcard(wildcardId, OperationChain.newChain(listener)));
	}

	/**
	 * Resolves the recording's rule id first, refetching the recording when the cached one has
	 * none; if no rule id is found, a fresh chain for the listener is completed with a Throwable
	 * instead.
	 */
	public void removeWildcard(final Recording recording, final OnOperationCompletedListener listener) {
		if(recording == null)
			return;
		missingRuleIdWorkaround(recording.getProgramId(),
				rec -> {
					try {
						if(rec == null)
							throw new Throwable();
						removeWildcard(rec.getRuleId(), listener);
					} catch(Throwable e) {
						OperationChain.newChain(listener).complete(e);
					}
				});
	}

	public void removeTimer(final long programId) {
		removeTimer(programId, (OnOperationCompletedListener) null);
	}

	public void removeTimer(final long programId, final OnOperationCompletedListener listener) {
		run(() -> removeTimer(programId, OperationChain.newChain(listener)));
	}

	/**
	 * Method to determine the state of program from recording. There can be a specific recording of
	 * individual program or the program is recorded because they match the wildcard.
	 *
	 * @param id Unique program id to be fetched
	 * @return State of the program can be SCHEDULED, WILDCARD and NOT_SET
	 */
	public RecordingState determineProgramRecordingState(long id) {
		final Recording recording = timers.get(id);
		if (recording != null) {
			if (recording.isWildcard()) {
				return RecordingState.WILDCARD;
			}
			return RecordingState.SCHEDULED;
		} else {
			return RecordingState.NOT_SET;
		}

	}

	/**
	 * Stores the given recording as the cached timer for its program and posts an event for how it
	 * differs from the previous entry. For example, with nothing cached an individual recording
	 * gives added; a cached individual replaced by a wildcard recording gives wildcardAdded; a
	 * cached wildcard replaced by an individual one gives wildcardRemoved, using the old rule id.
	 * An equal recording posts nothing, and a null rule id gives an event with a null rule.
	 */
	public void verifyRecordingAvailability(final Recording recording) {
		if(recording != null) {
			final Recording currentRecording = timers.get(recording.getProgramId());
			timers.put(recording.getProgramId(), recording);
			TimerChangedEvent event = null;
			if (!recording.equals(currentRecording)) {
				if(currentRecording == null) {
					if(recording.getType() == Recording.RecordingType.individual) {
						event = TimerChangedEvent.added(recording.getProgramId());
					} else {
						// keyword || series recording
						event = TimerChangedEvent.wildcardAdded(recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null);
					}
				} else {
					if(currentRecording.getType() == recording.getType()) {
						if(recording.getType() == Recording.RecordingType.wildcard) {
							event = TimerChangedEvent.wildcardUpdated(recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null);
						} else {
							event = TimerChangedEvent.individualUpdated(recording.getProgramId());
						}
					} else if(currentRecording.getType() != recording.getType()) {
						if(recording.getType() == Recording.RecordingType.wildcard) {
							event = TimerChangedEvent.wildcardAdded(recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null);
						}
						else {
							event = TimerChangedEvent.wildcardRemoved(currentRecording.getRuleId() != null ? wildcardRules.get(currentRecording.getRuleId()) : null);
						}
					}
				}

			}

			if(event != null) {
				EventBus.getDefault().post(event);
				// Wildcard actions also post a general TimersChangedEvent; individual ones post
				// only the specific event.
				if (event.action == TimerChangedEvent.Action.WILDCARD_UPDATED ||
						event.action == TimerChangedEvent.Action.WILDCARD_ADDED ||
						event.action == TimerChangedEvent.Action.WILDCARD_REMOVED) {

					EventBus.getDefault().post(new TimersChangedEvent());

				}
			}
		}

	}

	private void addWildcard(final String rule, final int channelId,
							 final Folder folder,
							 final Set<WildcardRule.Day> days,
							 final OperationChain chain) {
		// An identical rule (same channel, text, folder id and day set) is reused instead of
		// creating another: an inactive one is re-enabled, an active one completes the chain at
		// once. folder must not be null.
		int n = wildcardRules.size();
		for(int i = 0; i < n; i++) {
			WildcardRule r = wildcardRules.valueAt(i);
			if(r.getChannelId() == channelId
					&& TextUtils.equals(r.getWildcard(), rule)
					&& folder.getId() == r.getFolderId()
					&& days.equals(r.getDays())) {
				if(!r.isActive())
					enableWildcardRule(r.getId(), true, chain);
				else
					chain.complete(this);
				return;
			}
		}
		chain.add(OperationChain.Operation.ADD_WILDCARD);
		PrivirelApplication.getInstance().getRestAPI().addWildcardRule(rule, channelId, folder.getId(), days).
				subscribe(
						wildcardId -> {
							PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
							// The returned rule id is stored on the chain under wildcardId;
							// refresh then reloads recordings and rules before the chain
							// completes.
							chain.setParameter("wildcardId", wildcardId);
							refresh(chain, true);
						},
						error -> chain.complete(error));
		// A rule limited to fewer than 7 days is also reported as an analytics event.
		if(days.size() < 7)
			Analytics.event("Recordings", "recording weekdays changed").send();
	}

	private void removeWildcard(long wildcardId, final OperationChain chain) {
		chain.add(OperationChain.Operation.REMOVE_WILDCARD);
		// The rule object is read before removal because refresh replaces wildcardRules and would
		// drop it.
		chain.setParameter("wildcard", wildcardRules.get(wildcardId));
		PrivirelApplication.getInstance().getRestAPI().removeWildcardRule(wildcardId).
				subscribe(
						() -> refresh(chain, true),
						error -> chain.complete(error));
	}

	/**
	 * When the rule removal reports back, the outer program chain is completed with this manager
	 * whatever that result was; the removal itself runs on its own chain through the public
	 * overload.
	 */
	private void removeWildcard(Recording recording, final OperationChain chain) {
		removeWildcard(recording, new OnOperationCompletedListener() {
			@Override
			public void onCompleted(TimerOperationResult result) {
				chain.complete(TimerManager.this);
			}
		});
	}

	/**
	 * Only toggles the active flag of an existing rule, then reloads the cache.
	 */
	private void enableWildcardRule(long wildcardId, boolean enabled, final OperationChain chain) {
		chain.add(OperationChain.Operation.UPDATE_WILDCARD);
		chain.setParameter("wildcardId", wildcardId);
		PrivirelApplication.getInstance().getRestAPI()
				.modifyWildcardRule(
						new ModifyWildcardRuleParameters(wildcardId).setActive(enabled)
				).subscribe(
					() -> refresh(chain, true),
					error -> chain.complete(error)
				);
	}

	/**
	 * Reloads the whole cache: ongoing and scheduled recordings first, then all wildcard rules.
	 * Basic users return at once without touching the chain. refreshing is set here and cleared by
	 * the doAfter callback, which also runs the queued operations, so public operations issued in
	 * the meantime wait for the reload.
	 */
	private void refresh(final OperationChain chain, boolean updateVersion) {
		if(CredentialManager.getInstance(PrivirelApplication.getInstance()).isBasicUser()) {
			return;
		}
		refreshing = true;
		chain.doAfter(() -> {
			refreshing = false;
			for(Runnable r : refreshQueue)
				r.run();
			refreshQueue.clear();
		});
		chain.add(OperationChain.Operation.REFRESH);
		// The zero-delay timer plus observeOn moves every following step, including the cache
		// writes, onto the main thread.
		Completable.timer(0, TimeUnit.MILLISECONDS)
				// Make sure to call on the main thread
				.observeOn(AndroidSchedulers.mainThread())
				.andThen(Single.just(PrivirelApplication.getInstance()))
				// If we have been logged out, the rest api may not be available
				// If this is destroyed for any reason, the error will be picked up by the subscribe method
				.flatMap(app -> {
					RestAPI api = app.getRestAPI();
					// A missing REST API, as after logout, becomes an error, so the chain
					// completes with that error.
					return api != null ? Single.just(api) : Single.error(new Throwable());
				}).doOnSuccess(api -> {
					PrivirelApplication.getInstance().getEPGDataManager().refreshData();
					PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
				})
				// Ongoing and scheduled recordings in the same list
				.flatMap(api -> {
					// Integer.MAX_VALUE as page size asks for every recording in one page; zip
					// fetches both states together and appends the scheduled list to the ongoing
					// one.
					GetRecordingsParameters parameters = new GetRecordingsParameters().state(Recording.RecordingState.ongoing).pageOffset(0).pageSize(Integer.MAX_VALUE).includeMetadata(false);
					return Single.zip(
							api.getRecordings(parameters),
							api.getRecordings(parameters.state(Recording.RecordingState.scheduled)),
							(ongoing,scheduled) -> {
								ongoing.addAll(scheduled);
								return ongoing;
							});
				}).doOnSuccess(recordings -> {
					// Clearing first means recordings the server no longer returns drop out of the
					// cache.
					timers.clear();
					wildcardMatches.clear();
					for(Recording r : recordings) {
						timers.put(r.getProgramId(), r);
						Long ruleId = r.getRuleId();
						if(r.isWildcard() && ruleId != null) {
							// An index below zero means no list exists yet for this rule.
							if(wildcardMatches.indexOfKey(ruleId) < 0)
								wildcardMatches.put(ruleId, new ArrayList<>());
							wildcardMatches.get(ruleId).add(r);
						}
					}
				}).flatMap(list -> PrivirelApplication.getInstance().getRestAPI().getWildcardRules(null, null))
				// flatMap and subscribe exceptions are passed to the subscribers error callback
				.subscribe(rules -> {
					wildcardRules.clear();
					for(WildcardRule rule : rules)
						wildcardRules.put(rule.getId(), rule);
					chain.complete(TimerManager.this);
				}, error -> chain.complete(error));
	}

	/**
	 * @param programId program the operation targets
	 * @param operation chain of the operation to start
	 * @return true if another operation is in progress already, and false if the operation should start normally
	 */
	private boolean gateTimerOperation(long programId, OperationChain operation) {
		// get with the operation as default returns the operation itself when nothing is stored,
		// so any other chain means another operation holds this program. Example: removeTimer(5)
		// twice in a row; the first stores chain A, the second gets A back for its chain B,
		// returns true, and its caller returns without touching B.
		OperationChain chain = timerOperationsInProgress.get(programId, operation);
		if(chain != operation)
			return true;
		timerOperationsInProgress.put(programId, operation);
		operation.doAfter(() -> timerOperationsInProgress.remove(programId));
		return false;
	}

	private void addTimer(final RestProgram program, long folderId, final OperationChain chain) {
		if(gateTimerOperation(program.getProgramId(), chain))
			return;
		chain.setParameter("programId", program.getProgramId());
		chain.add(OperationChain.Operation.ADD_TIMER);
		PrivirelApplication.getInstance().getRestAPI().addRecording(program.getProgramId(), folderId).
				subscribe(
						id -> {
							PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
							if(program.isOngoing()) {
								PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
							}
							updateTimerInfo(program.getProgramId(), chain, true);
						},
						error -> chain.complete(error)
				);
	}

	private void removeTimer(final long programId, final OperationChain chain) {
		if(gateTimerOperation(programId, chain))
			return;
		chain.setParameter("programId", programId);
		// Scheduled timers are deleted directly, wildcard-driven ones remove the whole rule, and
		// programs with nothing cached complete at once.
		RecordingState state = determineProgramRecordingState(programId);
		if(state == RecordingState.SCHEDULED) {
			chain.add(OperationChain.Operation.REMOVE_TIMER);
			AppUtility.deleteRecording(programId, () -> updateTimerInfo(programId, chain, true), error -> chain.complete(error));
		} else if(state == RecordingState.WILDCARD)
			removeWildcard(timers.get(programId), chain);
		else
			chain.complete(this);
	}

	/**
	 * Refetches one recording and patches the cache and EPG data without a full refresh. A null
	 * recording and a 404 response both count as removal; any other error completes the chain with
	 * that error.
	 */
	private void updateTimerInfo(final long programId, final OperationChain chain, final boolean updateVersion) {
		Completable.timer(0, TimeUnit.MILLISECONDS)
				// Make sure to call on the main thread
				.observeOn(AndroidSchedulers.mainThread())
				// Fetch the recording
				.andThen(PrivirelApplication.getInstance().getRestAPI().getRecording(programId))
				.subscribe(
						recording -> {
							if(recording != null) {
								timers.put(recording.getProgramId(), recording);
								PrivirelApplication.getInstance().getEPGDataManager().addRecording(recording);
							}
							else {
								timers.remove(programId);
								PrivirelApplication.getInstance().getEPGDataManager().refreshData();
							}
							chain.complete(TimerManager.this);
						},
						e -> {
							if(RetrofitUtil.getStatusCode(e) == 404) {
								// Timer was probably removed
								timers.remove(programId);
								PrivirelApplication.getInstance().getEPGDataManager().refreshData();
								chain.complete(TimerManager.this);
							} else
								chain.complete(e);
						}
				);
	}

	// Fetches the recording again when the cached one has no rule id
	private void missingRuleIdWorkaround(long programId, Consumer<Recording> listener) {
		Recording recording = timers.get(programId);
		if(recording == null || recording.getRuleId() == null) {
			// The refetch uses a fresh chain, outside the gate and refresh queue. The listener
			// gets the refetched recording if it carries a rule id; otherwise it gets null.
			updateTimerInfo(programId, OperationChain.newChain(obj -> missingRuleIdWorkaroundDone(timers.get(programId), listener)), false);
		} else
			missingRuleIdWorkaroundDone(recording, listener);
	}

	private void missingRuleIdWorkaroundDone(Recording recording, Consumer<Recording> listener) {
		// A recording with no rule id cannot name a wildcard, so it is passed on as null.
		if(recording != null && recording.getRuleId() == null)
			recording = null;
		// Anything the listener throws is discarded.
		try {
			listener.accept(recording);
		} catch(Throwable e) {

		}
	}

	/**
	 * While a refresh runs, the operation is queued instead, so it acts on the reloaded cache.
	 */
	private void run(Runnable runnable) {
		if(!refreshing)
			runnable.run();
		else
			refreshQueue.add(runnable);
	}

	public interface OnOperationCompletedListener {
		void onCompleted(TimerOperationResult result);
	}

	public enum RecordingState {

		/**
		 * Recording state has not been set
		 */
		NOT_SET,

		/**
		 * recording is based on wildcard
		 */
		WILDCARD,

		/**
		 * Program is scheduled to be recorded
		 */
		SCHEDULED

	}

}
