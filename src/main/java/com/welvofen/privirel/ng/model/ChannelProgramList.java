package com.welvofen.privirel.ng.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

/** Class that holds all available program data for a channel **/
public class ChannelProgramList {
	private int channelId;
	/** Programs in this channel **/
	private List<Program> programs;
	/** Time ranges that have been fetched for this channel **/
	private List<TimeRange> programTimeRanges;

	/** Constructor 
	 * 
	 * @param channelId Channel ID
	 */
	public ChannelProgramList(int channelId)
	{
		this.channelId = channelId;
		programs = new ArrayList<Program>();
		programTimeRanges = new ArrayList<TimeRange>();
	}
	
	public int getChannelId() {
		return channelId;
	}
	
	/**
	 * Returns an array containing programs that overlap the given time range, or null
	 * if this channel list does not cover the entire time range.
	 * @param range Time range
	 * @return Programs or null
	 */
	public Program[] getProgramsForTimeRange(TimeRange range) {
		// A null result means "not fetched" and an empty array means "fetched, no programs".
		// Coverage must come from a single stored range.
		if (programTimeRangesCoverTimeRange(range)) {
			List<Program> matchPrograms = new ArrayList<Program>();
			for (Program p : programs) {
				if (range.overlaps(p.getStartTime(), p.getEndTime())) matchPrograms.add(p);
			}
			return matchPrograms.toArray(new Program[matchPrograms.size()]);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Updates this object's data with the given program array. Only updates programs with matching channel ID.
	 * 
	 * @param newPrograms Data to update
	 * @param timeRange Time range that represents what the update covers
	 */
	public void updatePrograms(Program[] newPrograms, TimeRange timeRange) {
		// Merge new programs, getting rid of duplicates
		Set<Program> programSet = new HashSet<Program>();
		// Duplicates are judged by Program equals/hashCode. Programs of other channels are
		// dropped, but the time range still counts as fetched.
		programSet.addAll(programs);
		for (Program p : newPrograms) {
			if (p.getChannelId() == channelId) programSet.add(p);
		}
		// Sort the resulting program data
		programs.clear();
		programs.addAll(programSet);
		// Uses Program's natural ordering.
		Collections.sort(programs);
		
		// Calculate new program time ranges
		updateProgramTimeRanges(timeRange);
	}
	
	private boolean programTimeRangesCoverTimeRange(TimeRange range) {
		// Check whether some of the listed time ranges totally cover given range
		for (TimeRange pr : programTimeRanges) {
			if (pr.covers(range)) return true;
		}
		return false;
	}
	
	private void updateProgramTimeRanges(TimeRange timeRange) {
		// The new interval calculated from the given start and end date
		TimeRange newInterval = new TimeRange(timeRange.getBegin(), timeRange.getEnd());
		
		if (programTimeRanges.size() == 0) {
			programTimeRanges.add(newInterval);
		}
		else {
			Iterator<TimeRange> iterator = programTimeRanges.iterator();
			TimeRange next;
			// Stored ranges stay pairwise non-overlapping because every range overlapping the new
			// one is absorbed and removed. E.g. stored 10–12 and 14–16 plus a new 11–15 leave one
			// range, 10–16.
			while(iterator.hasNext()) {
				next = iterator.next();

				// Check whether this time range overlaps the given time range
				if (next.overlaps(newInterval)) {
					// Overlaps; join ranges
					if (next.getBegin().before(newInterval.getBegin()))
						newInterval.setBegin(next.getBegin());
					if (next.getEnd().after(newInterval.getEnd()))
						newInterval.setEnd(next.getEnd());
					// Remove this time range as it is now fully covered by the new interval
					iterator.remove();
				}
			}
			
			programTimeRanges.add(newInterval);
		}
	}
}
