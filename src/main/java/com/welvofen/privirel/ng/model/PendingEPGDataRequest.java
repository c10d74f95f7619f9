/*
 * Pairs a set of channel ids with a time range and compares two such requests by value, treating
 * the ids as unordered.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.data.TimeRange;

public class PendingEPGDataRequest {
    private int channelIds[];
    private TimeRange timeRange;

    public PendingEPGDataRequest(int channelId[], TimeRange timeRange) {
        // Keeps the caller's array rather than a copy, so later changes to it, or to the array
        // returned by getChannelIds, change equality.
        this.channelIds = channelId;
        this.timeRange = timeRange;
    }

    public int[] getChannelIds() {
        return channelIds;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // An exact class check, so an instance of a subclass never equals this one.
        if (obj.getClass() != PendingEPGDataRequest.class) {
            return false;
        }

        PendingEPGDataRequest o = (PendingEPGDataRequest) obj;
        return channelsMatch(o) && o.timeRange.equals(timeRange);
    }

    /**
     * Two null arrays match, but a single null does not. Otherwise the lengths must be equal and
     * every id here must appear in the other array, so {1, 2} equals {2, 1}.
     */
    private boolean channelsMatch(PendingEPGDataRequest others) {
        if(channelIds == null || others.channelIds == null) {
            return others.channelIds == channelIds;
        }

        if(channelIds.length != others.channelIds.length) {
            return false;
        }
        for(int channelId : channelIds) {
            boolean found = false;
            for(int channelId2 : others.channelIds) {
                if(channelId == channelId2) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                return false;
            }
        }
        return true;
    }
}
