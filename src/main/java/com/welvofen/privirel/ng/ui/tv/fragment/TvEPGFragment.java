/*
 * Shows a TV program guide: a grid of programs per channel with a channel-logo column beside it,
 * an info panel for the selected program, and a row of control buttons for info, play, play from
 * the beginning, record and rule recording. When started, it registers with the EPG data manager
 * and loads the channel list. The channel ids and a time range go to the manager, which calls back
 * onChannelDataChanged for each channel. That method pads the programs with empty cells and hands
 * them to the grid adapter. Scrolling moves the range, the day label and the channel column.
 * Adapter selection opens or closes the controls, and the selected Program is stored as the
 * controls' tag, where every button handler reads it.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimersChangedEvent;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.adapters.TvEpgAdapter;
import com.welvofen.privirel.ng.ui.tv.model.ProgramDetailsModel;
import com.welvofen.privirel.ng.ui.tv.ui.TvEpgLayoutManager;
import com.welvofen.privirel.ng.ui.tv.util.ProgramGridUtils;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.core.Observable;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Folder;
import privirel.ng.data.Program;
import privirel.ng.data.Series;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;

/**
 * Listens for EPG data, channel-list availability and activity key events. The key listener is
 * only attached between onResume and onPause.
 */
public class TvEPGFragment extends Fragment
		implements EPGDataManager.EPGDataListener, ChannelManager.ChannelListListener, TvMainActivity.KeyEventListener
{
	private static final String TAG = TvEPGFragment.class.getSimpleName();

	private RecyclerView epg;
	private TvEpgLayoutManager epgLayout;
	private TvEpgAdapter epgAdapter;
	private TvEpgChannelsAdapter channelAdapter;
	private View epgView;
	private View daySelector;
	private TextView title;
	private TextView genre;
	private TextView metadata;
	private TextView description;
	private ImageView thumbnail;
	private ViewGroup controls;
	private TextView controlsInfo;
	private View info;
	private Float savedInfoTranslation; // Used to save/restore info panel's position.
	private TextView dayText;
	private String dayString;
	private ZonedDateTime lastDayUpdate = null;
	private DateFormatter dateFormatter;

	// Buttons
	private View playButton;
	private View playBeginningButton;
	private ImageView recordButton;
	private ImageView wildcardButton;

	/**
	 * Time range requested from the EPG data manager; scrolling moves it to cover the middle of
	 * the visible window.
	 */
	private TimeRange range;
	/**
	 * Outer bounds of the guide: 14 days before the start of today to 8 days after it. They limit
	 * grid scrolling and bound the empty filler cells.
	 */
	private Date limitStart, limitEnd;

	/**
	 * Ids passed with range to the data manager; set only once a channel list has been obtained.
	 */
	private int[] channelIdList;
	/**
	 * Channel id to Channel, used for channel names in the metadata line and for the live player.
	 */
	private Map<Integer, Channel> channels;

	private View loading;

	/**
	 * A null row/column pair means the adapter cleared its selection, so the controls are closed;
	 * otherwise the controls open for that cell.
	 */
	private TvEpgAdapter.OnItemSelectedListener selectedListener = (Pair<Integer, Integer> rowColumn) -> {
		if (rowColumn != null) {
			openControls(epgAdapter.getItem(rowColumn.first, rowColumn.second));
		} else {
			closeControls();
		}
	};
	private int controlsFocusViewId = -1; // ID of the view within controls that was focused last.
	private static final String KEY_CHANNEL_ID = "key_channel_id";
	private static final String KEY_SAVED_INFO_TRANSLATION = "info_translation";
	private static final String KEY_CONTROLS_FOCUS_VIEW_ID = "controls_focus_view_id";

	private int focusChannel = -1; // Channel to focus when EPG content has been loaded.

	/**
	 * The channel id is read back only in onCreate, and only on a fresh creation, to focus that
	 * channel's row once its data arrives.
	 */
	public static Fragment newInstance(int channelId) {
		Fragment fragment = new TvEPGFragment();

		Bundle bundle = new Bundle();
		bundle.putInt(KEY_CHANNEL_ID, channelId);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Registration here is paired with the removal in onPause; the casts require the host activity
	 * to be a TvMainActivity.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Analytics.screenView("epg-view").send();
		((TvMainActivity) getActivity()).addKeyEventHandler(this);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((TvMainActivity) getActivity()).removeKeyEventHandler(this);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * info is null if the view was never created, so only the focus id is saved then.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (info != null) {
			outState.putFloat(KEY_SAVED_INFO_TRANSLATION, info.getTranslationY());
		}
		outState.putInt(KEY_CONTROLS_FOCUS_VIEW_ID, controlsFocusViewId);
	}

	/**
	 * Builds the adapters and the starting range before any view exists, and restores saved panel
	 * position and controls focus.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Date now = new Date();
		range = new TimeRange(now, now);
		// The range starts as a single instant at now and is widened with the same 24 that the
		// scroll listener later passes to moveRangeToCover.
		range.expandRangeBackwardsAndForwards(24);
		dateFormatter = new DateFormatter(requireContext());
		epgAdapter = new TvEpgAdapter(requireContext(), selectedListener);
		// Every kind of adapter change is routed to adapterDataChanged, so the info panel and
		// buttons follow whatever data is under the selection.
		epgAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged()
			{
				adapterDataChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount)
			{
				adapterDataChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
			{
				adapterDataChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount)
			{
				adapterDataChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount)
			{
				adapterDataChanged();
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
			{
				adapterDataChanged();
			}

		});
		channelAdapter = new TvEpgChannelsAdapter();
		// Bundle.getFloat returns 0 when the key is absent, so a state saved without an info view
		// restores a translation of 0.
		savedInfoTranslation = savedInstanceState != null ? savedInstanceState.getFloat(KEY_SAVED_INFO_TRANSLATION) : null;
		controlsFocusViewId = savedInstanceState != null ? savedInstanceState.getInt(KEY_CONTROLS_FOCUS_VIEW_ID, -1) : -1;

		Bundle arguments = getArguments();
		// Ignored on recreation from saved state, so a restored screen does not jump back to the
		// channel it was first opened for.
		focusChannel = arguments != null && savedInstanceState == null ? arguments.getInt(KEY_CHANNEL_ID, -1) : -1;
	}

	/**
	 * Recording changes alter button visibility and icons, so the selected program is redrawn.
	 */
	@Subscribe
	public void onTimersChangedEvent(TimersChangedEvent event)
	{
		adapterDataChanged();
	}

	@Subscribe
	public void onTimerChangedEvent(TimerChangedEvent event)
	{
		adapterDataChanged();
	}

	/**
	 * After data changes the layout's selected position may point past the current rows or items,
	 * so it is bounds-checked before getItem.
	 */
	private void adapterDataChanged()
	{
		Pair<Integer, Integer> selection = epgLayout.getSelectedPosition();
		if (selection != null && selection.first < epgAdapter.getRowCount() && selection.second < epgAdapter.getItemCount(selection.first)) {
			TvEpgAdapter.ProgramView selectedProgram = epgAdapter.getItem(selection.first, selection.second);
			updateInfo(selectedProgram);
			if (!selectedProgram.isEmpty() && controls.getVisibility() == View.VISIBLE) {
				setControlsButtonsStates(selectedProgram.getProgram());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.tv_epg, container, false);
	}

	/**
	 * Wires the grid, the channel column, the info panel, the day selector and the controls
	 * buttons. It also routes focus searches in the root through focusSearch.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		((BrowseFrameLayout) view).setOnFocusSearchListener(this::focusSearch);

		epg = view.findViewById(R.id.epg);
		epgLayout = (TvEpgLayoutManager) epg.getLayoutManager();

		// One row plus its spacing. The same value is the controls row height and the extra scroll
		// that lets the last grid row move above the controls.
		int controlsHeight = getResources().getDimensionPixelSize(R.dimen.tv_epg_row_height) + getResources().getDimensionPixelSize(R.dimen.tv_epg_row_spacing);
		epgLayout.addExtraScroll(controlsHeight);

		info = view.findViewById(R.id.info);

		// Setup general parameters of the grid

		epg.setAdapter(epgAdapter);

		epgLayout.setInfoPanel(info);

		// With no animator, rebinding cells on data changes is not animated.
		epg.setItemAnimator(null);
		epg.addOnScrollListener(scrollListener);
		// Large pool and cache sizes keep many bound cells around, since horizontal scrolling
		// moves many program cells at once; the pool limit applies to view type 0.
		RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
		pool.setMaxRecycledViews(0, 200);
		epg.setRecycledViewPool(pool);
		epg.setItemViewCacheSize(200);
		// The grid opens with its window aligned to the current time.
		epgLayout.setWindowStart(ProgramGridUtils.alignToWindow(ZonedDateTime.now(), epgLayout.getWindowSize()).toEpochSecond() * 1000);

		ZonedDateTime nowDay = ProgramGridUtils.getStartOfDay(ZonedDateTime.now());
		ZonedDateTime endDay = nowDay.plusDays(8);
		limitStart = Date.from(nowDay.minusDays(14).toInstant());
		limitEnd = Date.from(endDay.toInstant());

		epgLayout.setLimits(limitStart.getTime(), limitEnd.getTime());

		epg.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
			{

			}
		});

		// The channel column is not scrolled by touch: its touch interceptor consumes every event.
		// It follows the grid through the scroll listener below.
		RecyclerView channels = view.findViewById(R.id.channels);
		channels.setLayoutManager(new LinearLayoutManager(view.getContext()));
		channels.setAdapter(channelAdapter);

		epgLayout.setPaddingBuddy(channels);

		// Disable scrolling for channel list
		channels.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener()
		{
			@Override
			public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e)
			{
				return true;
			}
		});
		// Each logo gets a bottom offset of the grid's row spacing, and the last also gets the
		// extra scroll, so both columns have the same total height. For example, a spacing of 8
		// and an extra scroll of 120 give the last logo 128.
		channels.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
			{
				int lastItemMargin = parent.getChildAdapterPosition(view) == (channelAdapter.getItemCount() - 1) ? epgLayout.getExtraScroll() : 0;
				outRect.set(0, 0, 0, epgLayout.getRowSpacing() + lastItemMargin);
			}
		});
		// Mirrors grid scrolling; the column uses a vertical LinearLayoutManager, so only dy moves
		// it.
		epg.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
			{
				channels.scrollBy(dx, dy);
			}
		});

		// Invalidating decorations re-runs getItemOffsets so the last logo's margin is recomputed
		// after the selection moves.
		epgLayout.setSelectedItemListener((int row, int column) -> {
			channels.invalidateItemDecorations(); // Trigger updating the padding of the last channel
			updateInfo(epgAdapter.getItem(row, column));
		});

		title = info.findViewById(R.id.title);
		genre = info.findViewById(R.id.genre);
		metadata = info.findViewById(R.id.metadata);
		description = info.findViewById(R.id.description);
		thumbnail = info.findViewById(R.id.thumbnail);
		daySelector = view.findViewById(R.id.day_selector);

		// Consume clicks
		daySelector.setOnClickListener((View v) -> {
		});

		dayText = daySelector.findViewById(R.id.day_text);
		// Starts on the "now" label; the scroll listener replaces it once the grid scrolls.
		dayText.setText(R.string.epg_tv_now);

		controls = view.findViewById(R.id.controls);
		// Height is set in code to match the extra scroll computed above.
		controls.getLayoutParams().height = controlsHeight;

		// Controls buttons
		View infoButton = controls.findViewById(R.id.info_button);
		infoButton.setOnClickListener(this::openInfo);
		// Shared by all control buttons; it records the last focused button id so
		// onSaveInstanceState and restoreControlsFocus can return to it.
		View.OnFocusChangeListener focusListener = (View v, boolean hasFocus) -> {
			if (hasFocus) {
				controlsFocusViewId = v.getId();
			}
		};
		infoButton.setOnFocusChangeListener(focusListener);

		playBeginningButton = controls.findViewById(R.id.play_from_beginning_button);
		playBeginningButton.setOnClickListener((View v) -> play(v, true));
		playBeginningButton.setOnFocusChangeListener(focusListener);

		playButton = controls.findViewById(R.id.play_button);
		playButton.setOnClickListener((View v) -> play(v, false));
		playButton.setOnFocusChangeListener(focusListener);

		recordButton = controls.findViewById(R.id.record_button);
		recordButton.setOnClickListener(this::toggleRecord);
		recordButton.setOnFocusChangeListener(focusListener);

		wildcardButton = controls.findViewById(R.id.continuous_record_button);
		wildcardButton.setOnClickListener(this::toggleWildcard);
		wildcardButton.setOnFocusChangeListener(focusListener);

		controlsInfo = controls.findViewById(R.id.controls_info);

		// Set the saved translation of the info view.
		if (savedInfoTranslation != null) {
			info.setTranslationY(savedInfoTranslation);
			savedInfoTranslation = null;
		}

		restoreControlsFocus();

		info.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				// ensure that pre-draw callback is only called once per use
				info.getViewTreeObserver().removeOnPreDrawListener(this);
				channels.invalidateItemDecorations(); // Prevent clipping of last channel.
				return true;
			}
		});

		epgView = view.findViewById(R.id.epg_layout);
		loading = view.findViewById(R.id.loading);
	}

	/**
	 * Does nothing unless a controls button id was saved. It reopens the controls for the
	 * adapter's selected cell and focuses that button. It is called after view creation and again
	 * after the first data load.
	 */
	public void restoreControlsFocus()
	{
		if (controlsFocusViewId != -1) {
			TvEpgAdapter.ProgramView selectedProgram = epgAdapter.getSelectedItem();
			if (selectedProgram != null) { // Shouldn't be null but checked just in case.
				updateInfo(selectedProgram);
				openControls(selectedProgram);
				controls.findViewById(controlsFocusViewId).requestFocus();
			}
		}
	}

	/**
	 * Keeps the requested range and the day label in step with the visible time window. For a
	 * window from 10:00 to 13:00, the midpoint is 11:30; the range is moved to cover it, and new
	 * programs are requested only when the range actually changed.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
		{
			Pair<Long, Long> timeWindow = epgLayout.getCurrentTimeWindow();
			if (timeWindow == null) {
				return; // shouldn't happen
			}

			long windowMid = timeWindow.first + (timeWindow.second - timeWindow.first) / 2;

			boolean rangeChanged = ProgramGridUtils.moveRangeToCover(range, windowMid, 24);
			if (rangeChanged) {
				requestMorePrograms();
			}
			long currentTime = System.currentTimeMillis();
			// The day of the window start is used to rebuild the day string only when that day
			// changes, which avoids formatting on every scroll step.
			ZonedDateTime zonedDateTime = ProgramGridUtils.getZonedDateTime(timeWindow.first).truncatedTo(ChronoUnit.DAYS);

			if (!zonedDateTime.equals(lastDayUpdate)) {
				dayString = dateFormatter.getDayNameWithDateAndTodayTomorrowSpecialHandling(new Date(timeWindow.first));
				lastDayUpdate = zonedDateTime;
			}


			// When the current time lies inside the visible window, the label shows "now" instead
			// of the day name.
			if (timeWindow.first < currentTime && timeWindow.second > currentTime) {
				dayText.setText(R.string.epg_tv_now);
			} else {
				dayText.setText(dayString);
			}
		}
	};

	/**
	 * Returns the view that should receive focus, or null to let the default focus search decide.
	 * Custom handling covers the controls row and the day selector.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	private View focusSearch(View focused, int direction)
	{
		View controlsFocus = controls.findFocus();
		// Up or Down leaves the controls. Clearing the selection makes the adapter report no
		// selection, which closes the controls through selectedListener.
		if (controlsFocus == focused) { // Controls buttons
			if (direction == android.view.View.FOCUS_UP) {
				// Close controls and move focus to the open program
				epgLayout.setAllowStealFocus(true);
				epgAdapter.clearSelection();
				return epgLayout.findSelectedView();
			} else if (direction == android.view.View.FOCUS_DOWN) {
				// Close controls, clear selection and allow epg to manage it's own focus
				epgLayout.setAllowStealFocus(true);
				epgAdapter.clearSelection();
				return epgLayout.onInterceptFocusSearch(epgLayout.findSelectedView(), direction);
			}
			// Left and right move between control buttons, skipping buttons that are not visible
			// and staying put at either end. For children [info, play-from-beginning (GONE), play,
			// record] with info focused, Right tries index 1, skips it and lands on play.
			int currentIndex = -1;
			// Find the position of the old focused view
			for (int i = 0; i < controls.getChildCount(); i++) {
				if (controls.getChildAt(i) == focused) {
					currentIndex = i;
					break;
				}
			}
			// Calculate the index of the wanted view
			if (direction == android.view.View.FOCUS_LEFT) {
				currentIndex--;
			} else {
				currentIndex++;
			}
			// Check that wanted view is within range and visible
			while (currentIndex >= 0 && currentIndex < controls.getChildCount() &&
					controls.getChildAt(currentIndex).getVisibility() != View.VISIBLE) {
				if (direction == android.view.View.FOCUS_LEFT) {
					currentIndex--;
				} else {
					currentIndex++;
				}
			}
			// Get the wanted or return the old focused view if not in range.
			return (currentIndex < 0 || currentIndex >= controls.getChildCount()) ? focused : controls.getChildAt(currentIndex);
		} else if (focused == daySelector) { // Day selector
			if (direction == android.view.View.FOCUS_UP) {
				return focused;
			} else if (direction == android.view.View.FOCUS_DOWN) {
				// Allow epgLayout to manage where the focus will go
				epgLayout.setAllowStealFocus(true);
				View selected = epgLayout.findSelectedView(true);
				return selected == null ? epg : selected;
			}
			// Left and right scroll the grid by time while the day selector keeps focus, so the
			// grid must not take focus.
			epgLayout.setAllowStealFocus(false);
			Pair<Long, Long> timeWindow = epgLayout.getCurrentTimeWindow();

			if (timeWindow == null || timeWindow.first == null) {
				return focused;
			}

			// Jump targets. A window starting at 20:00 jumps Left to 18:00 the same day. From
			// 15:00, Left goes to 18:00 of the previous day, unless the aligned current time lies
			// strictly between the two, in which case it stops at the current time. When the
			// window starts exactly at 18:00, neither first test passes, so Left and Right go a
			// whole day.
			ZonedDateTime now = ProgramGridUtils.alignToWindow(ZonedDateTime.now(), epgLayout.getWindowSize());
			ZonedDateTime current = ProgramGridUtils.getZonedDateTime(timeWindow.first).truncatedTo(ChronoUnit.HOURS);
			// Left/right jump between the 18:00 marks of the days
			ZonedDateTime magicHour = current.truncatedTo(ChronoUnit.DAYS).withHour(18);
			ZonedDateTime target = now;

			if ((direction == android.view.View.FOCUS_LEFT && magicHour.isBefore(current)) || (direction == android.view.View.FOCUS_RIGHT && magicHour.isAfter(current))) {
				target = magicHour;
			} else if (direction == android.view.View.FOCUS_LEFT) {
				ZonedDateTime next = magicHour.minus(1, ChronoUnit.DAYS);
				// Stop at the current time when it lies between here and the next mark
				if (!now.isBefore(current) || !now.isAfter(next)) {
					target = next;
				}
			} else {
				ZonedDateTime next = magicHour.plus(1, ChronoUnit.DAYS);
				// Stop at the current time when it lies between here and the next mark
				if (!now.isAfter(current) || !now.isBefore(next)) {
					target = next;
				}
			}

			// The layout takes epoch milliseconds.
			epgLayout.scrollToTime(target.toEpochSecond() * 1000);

			return focused; // keep focus in place
		} else {
			return null;
		}
	}

	/**
	 * The program comes from the controls' tag set by openControls. With no recording state, it
	 * adds a rule built from the program name on that channel in folder 0; otherwise it removes
	 * the timer for that program id. The button is hidden while the state is SCHEDULED.
	 */
	private void toggleWildcard(View view)
	{
		Program program = (Program) controls.getTag();
		if (program == null) {
			return;
		}

		if (TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()) == TimerManager.RecordingState.NOT_SET) {
			String pattern = TvAppUtility.generateRule(program.getName());
			TimerManager.getInstance().addWildcard(
					pattern,
					program.getChannelId(),
					new Folder(0));
		} else {
			TimerManager.getInstance().removeTimer(program.getProgramId());
		}
	}

	/**
	 * Adds a single timer when none is set and removes it otherwise; the button is hidden while
	 * the state is WILDCARD.
	 */
	private void toggleRecord(View view)
	{
		Program program = (Program) controls.getTag();
		if (program == null) {
			return;
		}

		if (TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()) == TimerManager.RecordingState.NOT_SET) {
			TimerManager.getInstance().addTimer(program, 0);
		} else {
			TimerManager.getInstance().removeTimer(program.getProgramId());
		}
	}

	/**
	 * An ongoing or finished recording opens the recording player, honouring fromBeginning.
	 * Otherwise live play opens only for an ongoing program on a channel with live access, and
	 * that path does not use fromBeginning.
	 */
	private void play(View view, boolean fromBeginning)
	{
		Program program = (Program) controls.getTag();
		if (program == null) {
			return;
		}

		Recording rec = program.getRecording();
		if (rec != null && (rec.getState() == Recording.RecordingState.ongoing || rec.getState() == Recording.RecordingState.finished)) {
			PlayerHelper.openRecordingPlayer(view.getContext(), rec, fromBeginning);
		} else {
			Channel data = PrivirelApplication.getInstance().getChannelManager().getLiveChannelData(program.getChannelId(), null);
			if (program.isOngoing() && data != null && data.hasLiveTvAccess()) {
				PlayerHelper.openLiveStreamPlayer(view.getContext(), channels.get(program.getChannelId()));
			}
		}
	}

	private void openInfo(View view)
	{
		Program program = (Program) controls.getTag();
		if (program == null) {
			return;
		}
		((TvActivityInterface) getActivity()).showDetails(new ProgramDetailsModel(program));
	}

	/**
	 * An empty cell clears the panel and makes the controls INVISIBLE rather than GONE, so the row
	 * keeps its space. A real program fills the panel, sets the button states and shows the
	 * controls.
	 */
	private void updateInfo(TvEpgAdapter.ProgramView program)
	{
		if (program.isEmpty()) {
			title.setText(null);
			metadata.setText(null);
			description.setText(null);
			genre.setText(null);
			thumbnail.setImageResource(R.drawable.placeholder_grid);
			controls.setVisibility(View.INVISIBLE);
		} else {
			title.setText(program.getName());
			description.setText(program.getDescription());

			Program p = program.getProgram();
			genre.setText(buildGenreAndAvailabilityString(p));
			metadata.setText(buildMetadataString(p));

			String coverUrl = program.getCoverUrl();

			if (coverUrl != null) {
				ImageLoader.loadImage(requireContext(), coverUrl, thumbnail, R.drawable.placeholder_grid, null);
			} else {
				thumbnail.setImageResource(R.drawable.placeholder_grid);
			}

			setControlsButtonsStates(p);

			controls.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Produces for example "date  |  time  |  channel  |  episode  |  duration"; the episode part
	 * and its separator are omitted when getEpisode returns null.
	 */
	private String buildMetadataString(Program program)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormatter.formatDate(program.getStartTime()));
		sb.append("  |  ");
		sb.append(dateFormatter.formatTime(program.getStartTime()));
		sb.append("  |  ");
		sb.append(channels.get(program.getChannelId()).getName());
		sb.append("  |  ");
		String episode = getEpisode(program.getSeries(), program.getName());
		if (episode != null) {
			sb.append(episode);
			sb.append("  |  ");
		}
		sb.append(AppUtility.getFormattedDuration(requireContext(), program.getDuration()));

		return sb.toString();
	}

	/**
	 * Season or episode values of 0 or less count as absent. For example, season 2 episode 5 picks
	 * season_episode, season 0 episode 5 picks episode, and both 0 give null. The format arguments
	 * are always season, episode and title in that order.
	 */
	private String getEpisode(Series series, String title)
	{
		if (series == null) {
			return null;
		}
		int id = 0;
		if (series.getEpisode() > 0 && series.getSeason() > 0) {
			id = R.string.season_episode;
		} else if (series.getEpisode() > 0) {
			id = R.string.episode;
		} else if (series.getSeason() > 0) {
			id = R.string.season;
		}

		if (id == 0) {
			return null;
		}
		return getString(id, series.getSeason(), series.getEpisode(), title);

	}

	/**
	 * An expiration text is added for recordings that are not merely scheduled and have an end of
	 * validity. It follows the genre after " | ", or stands alone when the genre is empty.
	 */
	private String buildGenreAndAvailabilityString(Program program)
	{
		String genre = TvAppUtility.buildGenreString(program.getGenres());

		Recording recording = program.getRecording();
		if (recording != null && recording.getState() != Recording.RecordingState.scheduled && recording.getValidTo() != null) {
			String expirationText = AppUtility.getExpirationTimeText(getResources(), new Date(), recording.getValidTo());
			if (TextUtils.isEmpty(genre)) {
				genre = expirationText;
			} else {
				genre = genre + " | " + expirationText;
			}
		}

		return genre;
	}

	/**
	 * Empty cells never open controls. Focus stealing is turned off so the grid does not take
	 * focus back, and the focus request is posted so it runs after the current focus change
	 * completes.
	 */
	private void openControls(TvEpgAdapter.ProgramView program)
	{
		if (program.isEmpty()) {
			return;
		}

		epgLayout.setAllowStealFocus(false);
		controls.post(() -> {
			if (controls.findFocus() == null) { // Prevents stealing focus loss from <i> button
				controls.requestFocus();
			}
		});
		// Every button handler reads the program from this tag.
		controls.setTag(program.getProgram());
	}

	/**
	 * Play from the beginning needs a playable program that has a recording. Record is hidden for
	 * a rule recording and the rule button for a single timer, so only the active kind is shown.
	 * The info text appears only when nothing can be played or recorded.
	 */
	private void setControlsButtonsStates(Program program)
	{
		boolean canPlay = canPlay(program);
		playBeginningButton.setVisibility(canPlay && program.getRecording() != null ? View.VISIBLE : View.GONE);
		playButton.setVisibility(canPlay ? View.VISIBLE : View.GONE);

		Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(program.getChannelId(), null);
		TimerManager.RecordingState state = TimerManager.getInstance().determineProgramRecordingState(program.getProgramId());
		boolean canRecord = channel != null && channel.isRecordable() && !program.isEnded();

		recordButton.setVisibility(canRecord && state != TimerManager.RecordingState.WILDCARD ? View.VISIBLE : View.GONE);
		recordButton.setImageResource(state == TimerManager.RecordingState.SCHEDULED ? R.drawable.ic_tv_epg_record_active : R.drawable.ic_tv_epg_record);

		wildcardButton.setVisibility(canRecord && state != TimerManager.RecordingState.SCHEDULED ? View.VISIBLE : View.GONE);
		wildcardButton.setImageResource(state == TimerManager.RecordingState.WILDCARD ? R.drawable.ic_tv_epg_record_rule_active : R.drawable.ic_tv_epg_record_rule);

		controlsInfo.setVisibility(!canRecord && !canPlay ? View.VISIBLE : View.GONE);
		controlsInfo.setText(program.isEnded() ? R.string.tv_epg_unable_to_record_ended : R.string.tv_unable_to_record_channel);
	}

	/**
	 * An ongoing or finished recording is always playable. Live play needs an ongoing program,
	 * live access and a channel id absent from the comma-separated remote-config list. Matching is
	 * on whole split entries, so with "12,34" channel 34 is excluded but 3 is not.
	 */
	private boolean canPlay(Program program)
	{
		Recording rec = program.getRecording();
		if (rec != null && (rec.getState() == Recording.RecordingState.ongoing || rec.getState() == Recording.RecordingState.finished)) {
			return true;
		}

		if (program.isOngoing()) {
			Channel data = PrivirelApplication.getInstance().getChannelManager().getLiveChannelData(program.getChannelId(), null);
			if (data == null) {
				return false;
			}
			String channelIdStr = String.valueOf(data.getId());
			String excluded = RemoteConfig.getInstance().getString("excluded_live_channels");
			// Live play also requires that the channel id not be listed in the remote config's
			// comma-separated `excluded_live_channels`.
			return data.hasLiveTvAccess() && !Arrays.asList(excluded.split(",")).contains(channelIdStr);
		}
		return false;
	}

	/**
	 * Focus is handed back to the grid's selected cell before the selection is cleared.
	 */
	private void closeControls()
	{
		epgLayout.setAllowStealFocus(true);
		epgLayout.focusSelectedView();
		epgAdapter.clearSelection();
	}

	/**
	 * The grid stays hidden behind the loading view until onChannelDataChanged first delivers
	 * data.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		PrivirelApplication.getInstance().getEPGDataManager().addListener(this);
		updateChannelList();
		epgAdapter.start();
		epgView.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.VISIBLE);
	}

	/**
	 * The panel position is kept for the next onViewCreated; a controls focus id is forgotten if
	 * focus has already left the controls.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		PrivirelApplication.getInstance().getEPGDataManager().removeListener(this);
		savedInfoTranslation = info.getTranslationY();
		epgAdapter.stop();

		if (controls.findFocus() == null) { // No focus within controls so won't save it.
			controlsFocusViewId = -1;
		}
	}

	/**
	 * A null list means the channels are not ready; onChannelListAvailable calls this again later.
	 * RxJava's toMap keeps the last channel for a duplicated id.
	 */
	@SuppressWarnings("unchecked")
	private void updateChannelList()
	{
		ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();
		List<Channel> channels = channelManager.getChannels(this, 4);
		if (channels != null) {
			this.channels = Observable.fromIterable(channels).toMap(Channel::getChannelId).blockingGet();
			epgAdapter.setChannelList(channels);
			channelAdapter.setChannelList(requireContext(), channels);
			channelIdList = ChannelManager.getChannelIds(channels);
			requestMorePrograms();
		}
	}

	/**
	 * Sends the current channel ids and range to the data manager, which answers through
	 * onChannelDataChanged.
	 */
	private void requestMorePrograms()
	{
		EPGDataManager man = PrivirelApplication.getInstance().getEPGDataManager();
		man.setActiveChannelTimeRange(channelIdList, range);
	}

	@Override
	public void onChannelListAvailable()
	{
		// The callback can arrive when the fragment is not attached, where requireContext in
		// updateChannelList would throw.
		if (isAdded()) {
			updateChannelList();
		}
	}

	@Override
	public void onChannelListError()
	{
		// Not used
	}

	/**
	 * Builds one gap-free row per channel from limitStart to limitEnd. For programs 10:00–11:00
	 * and 11:30–12:00, the row becomes filler up to 10:00, the first program, filler from 11:00 to
	 * 11:30, the second program, then filler to limitEnd.
	 */
	@Override
	public void onChannelDataChanged(int channelId, Program[] programs)
	{

		// Split all programs in the window in parts
		List<TvEpgAdapter.ProgramView> programViews = new ArrayList<>();
		for (Program p : programs) {
			// Programs are split into window-sized pieces before sorting, so the pieces, not whole
			// programs, are what the grid lays out.
			programViews.addAll(TvEpgAdapter.ProgramView.split(p, epgLayout.getWindowSize()));
		}
		// Sort by visible start time
		Collections.sort(programViews, (o1, o2) -> o1.getViewStartTime().compareTo(o2.getViewStartTime()));

		if (!programViews.isEmpty()) {

			TvEpgAdapter.ProgramView previous = programViews.get(0);
			List<TvEpgAdapter.ProgramView> cleanProgramDate = new ArrayList<>(TvEpgAdapter.ProgramView.generateEmpty(channelId, limitStart, previous.getViewStartTime(), epgLayout.getWindowSize()));

			for (TvEpgAdapter.ProgramView next : programViews) {

				// A piece ending no later than the previous one is still added but does not become
				// the new previous, so later gaps are measured from the furthest end seen.
				if (next.getViewEndTime().after(previous.getViewEndTime())) { // Checks if there is actually any remaining time in next program.

					if (previous.getViewEndTime().before(next.getViewStartTime())) { // Check for any time gaps between previous end time and next start time
						Utility.Log.d(TAG, "channel " + channelId + " gap " + next.getViewEndTime() + " " + next.getViewStartTime());
						cleanProgramDate.addAll(TvEpgAdapter.ProgramView.generateEmpty(channelId, previous.getEndTime(), next.getStartTime(), epgLayout.getWindowSize()));
					}

					previous = next;
				}
				cleanProgramDate.add(next);
			}

			if (previous.getViewEndTime().before(limitEnd)) {
				cleanProgramDate.addAll(TvEpgAdapter.ProgramView.generateEmpty(channelId, previous.getViewEndTime(), limitEnd, epgLayout.getWindowSize()));
			}

			programViews = cleanProgramDate;

		}

		// A channel with no programs gets a full row of empty cells, so every row spans the same
		// limits.
		if (programViews.isEmpty()) { // Empty channel, fill with empty nodes.
			programViews.addAll(TvEpgAdapter.ProgramView.generateEmpty(channelId, limitStart, limitEnd, epgLayout.getWindowSize()));
		}

		epgAdapter.setChannelPrograms(channelId, programViews.toArray(new TvEpgAdapter.ProgramView[0]));

		// Only the first data delivery reveals the grid; focus is requested after layout through
		// post so the selected cell view exists.
		if (epgView.getVisibility() != View.VISIBLE) {
			epgView.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			epgView.post(() -> {
				View selectedView = epgLayout.findSelectedView(true);
				if (selectedView != null) {
					selectedView.requestFocus();
				}
				restoreControlsFocus();
			});
		}

		// The row index is found in the channel adapter's list, which has the same order as the
		// grid's rows; focusChannel is then reset so this happens once.
		if (focusChannel == channelId) {
			List<Channel> list = channelAdapter.channels;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getChannelId() == focusChannel) {
					epgLayout.focusRow(i);
					break;
				}
			}
			focusChannel = -1;
		}

	}

	private static class ChannelViewHolder extends RecyclerView.ViewHolder
	{
		final private ImageView logo;

		ChannelViewHolder(View itemView)
		{
			super(itemView);
			logo = itemView.findViewById(R.id.logo);
		}
	}


	/**
	 * Supplies the logo column; it is given the same channel list as the grid adapter, so
	 * positions match grid rows.
	 */
	private static class TvEpgChannelsAdapter extends RecyclerView.Adapter<ChannelViewHolder>
	{
		private List<Channel> channels = new ArrayList<>();

		@NonNull
		@Override
		public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return new ChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_epg_channel, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position)
		{
			Channel channel = channels.get(position);
			Context context = holder.logo.getContext();
			AppUtility.loadChannelLogo(channel, holder.logo, context, null);
		}

		@Override
		public int getItemCount()
		{
			return channels.size();
		}

		/**
		 * Logos are prefetched through Picasso before the list is replaced, so binding finds them
		 * already requested.
		 */
		void setChannelList(Context context, List<Channel> channelList)
		{

			for (Channel channel : channelList) {
				String channelLogoUrl = AppUtility.getChannelLogoUrl(channel, context.getResources());
				if (channelLogoUrl != null) {
					Picasso.get().load(channelLogoUrl).fetch();
				}
			}

			channels.clear();
			channels.addAll(channelList);
			notifyDataSetChanged();
		}
	}

	/**
	 * Only Back is handled. Inside the controls it closes them, inside the grid it moves focus to
	 * the day selector, and elsewhere it returns false so the activity handles it.
	 */
	@Override
	public boolean onKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (controls.findFocus() != null) {
				closeControls();
				return true;
			} else if (epg.findFocus() != null) {
				daySelector.requestFocus();
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

}
