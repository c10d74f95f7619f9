/*
 * Represents a program search hit with a channel id and start time, and turns it into an upcoming
 * Program whose end time is the start plus the inherited duration.
 */
package privirel.ng.data;

import android.text.format.DateUtils;

import java.util.Date;

public class ProgramSearchResult extends SearchResult{

	private int channelId;
	private Date startTimeUTC;

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public Date getStartTimeUTC() {
		return startTimeUTC;
	}

	public void setStartTimeUTC(Date startTime) {
		this.startTimeUTC = startTime;
	}

	public Program convertToProgram(){
		Program program = new Program();
		program.setProgramId(id);
		program.setName(title);
		program.setStatus(RestProgram.ProgramStatus.upcoming);
		program.setStartTime(startTimeUTC);
		// Duration is treated as seconds, so 1800 puts the end 30 minutes after the start.
		// startTimeUTC must be set first, because getTime is called on it.
		program.setEndTime(new Date(startTimeUTC.getTime() + duration * DateUtils.SECOND_IN_MILLIS));
		program.setDescription(description);
		program.setChannelId(channelId);
		return program;
	}
}
