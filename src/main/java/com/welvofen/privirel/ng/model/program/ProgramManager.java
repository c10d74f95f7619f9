/*
 * Keeps an in-memory cache of popular programs, grouped by program type and genre and refreshed
 * from the REST API at most once every 15 minutes per group. A read through
 * getPopularRecordings(type, genreId) starts a refresh when the group is stale and returns
 * whatever list is cached right now, which is empty before the first response. When a response
 * arrives, the programs are stored by id and filtered and ordered into an id list for the group. A
 * PopularProgramsChangedEvent with the resolved list is then posted on the default EventBus, so
 * readers learn of new data from the event rather than from the return value.
 */
package com.welvofen.privirel.ng.model.program;

import androidx.collection.LongSparseArray;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import privirel.model.TimeTools;
import privirel.ng.data.PopularProgram;
import privirel.ng.data.RestProgram;

public class ProgramManager {

    /**
     * Holds every program received, keyed by program id, including those filtered out of the group
     * lists; the group lists store only ids that are resolved through this map.
     */
    private final LongSparseArray<PopularProgram> programMap = new LongSparseArray<>();
    private final Map<ProgramClass, List<Long>> popularPrograms = new HashMap<>();
    /**
     * Time in milliseconds of the last processed response per group. It is written only after a
     * response is handled, so each call made while a request is pending or after a failure starts
     * another request.
     */
    private final Map<ProgramClass, Long> popularProgramsUpdated = new HashMap<>();

    private static ProgramManager instance;

    public static ProgramManager getInstance() {
        if (instance == null)
            instance = new ProgramManager();

        return instance;
    }

    private ProgramManager() {
    }

    public List<PopularProgram> getPopularRecordings(RestProgram.Type type, long genreId) {
        ProgramClass pc = new ProgramClass(type, genreId);
        // The refresh is asynchronous, so the list returned below comes from the previous
        // response.
        updatePopularRecordings(pc);
        return getPopularRecordings(popularPrograms.get(pc));
    }

    /**
     * Null or empty input gives an empty immutable list; otherwise the ids are resolved in order
     * into an unmodifiable list.
     */
    public List<PopularProgram> getPopularRecordings(List<Long> ids) {
        if (ids == null || ids.isEmpty())
            return Collections.emptyList();
        List<PopularProgram> programs = new ArrayList<>(ids.size());
        for (Long id : ids) {
            programs.add(programMap.get(id));
        }
        return Collections.unmodifiableList(programs);
    }

    private void updatePopularRecordings(final ProgramClass programClass) {
        Long updated = popularProgramsUpdated.get(programClass);
        // Example: a group updated 14 minutes ago is served from the cache; at 15 minutes (900000
        // ms) or more, or if it was never updated, a new request is made.
        if (updated == null || System.currentTimeMillis() - updated >= 15 * 60 * 1000 /* 15 min */) {
            // Only the type string from ProgramClass.getType is sent with the request; the genre
            // only separates the cache entries.
            PrivirelApplication.getInstance().getRestAPI().getPopularPrograms(programClass.getType())
                    .subscribe(programs -> processReceivedPopularProgramsList(programClass, programs), throwable -> {
                    });
        }
    }

    private void processReceivedPopularProgramsList(ProgramClass programClass, List<PopularProgram> response) {
        List<Long> idList = new ArrayList<>(response.size());
        List<Long> onGoing = new ArrayList<>();
        List<Long> upcoming = new ArrayList<>();
        Date[] dates = TimeTools.getEndOfTodayAndTomorrow(null);
        for (PopularProgram program : response) {
            PopularProgram prevProgram = programMap.get(program.getProgramId());
            programMap.put(program.getProgramId(), program);
            if (prevProgram != null) {
                mergePrograms(prevProgram, program);
            }
            // A program that ends before dates[0] goes to the ongoing list; otherwise it goes to
            // upcoming only if it starts before dates[1]; any other program stays in programMap
            // but is left out of the group.
            if (program.getEndTime().before(dates[0])) {
                onGoing.add(program.getProgramId());
            } else if (program.getStartTime().before(dates[1])) {
                upcoming.add(program.getProgramId());
            }
        }
        // Ongoing ids come first, then upcoming ones, each in response order.
        idList.addAll(onGoing);
        idList.addAll(upcoming);
        popularPrograms.put(programClass, idList);
        popularProgramsUpdated.put(programClass, System.currentTimeMillis());
        EventBus.getDefault().post(new PopularProgramsChangedEvent(programClass, getPopularRecordings(idList)));
    }

    private void mergePrograms(PopularProgram oldProgram, PopularProgram newProgram) {

    }

    /**
     * Cache key that pairs a program type, possibly null, with a genre id; equals and hashCode
     * both use these two fields, so it works as a HashMap key.
     */
    private static class ProgramClass {

        private RestProgram.Type type;
        private long genreId;

        private ProgramClass(RestProgram.Type type, long genreId) {
            this.type = type;
            this.genreId = genreId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProgramClass that = (ProgramClass) o;

            if (genreId != that.genreId) return false;
            if (type != that.type) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            // Folds the 64-bit genre id into 32 bits by XOR of its high and low halves, the same
            // way Long.hashCode does.
            result = 31 * result + (int) (genreId ^ (genreId >>> 32));
            return result;
        }

        /**
         * Maps a null type to "all"; any type other than series or movie throws
         * IllegalStateException.
         */
        public String getType() {
            if (type == null) {
                return "all";
            } else if (type == RestProgram.Type.series) {
                return "series";
            } else if (type == RestProgram.Type.movie) {
                return "movie";
            } else
                throw new IllegalStateException();
        }
    }

    public static class PopularProgramsChangedEvent {

        public final RestProgram.Type type;
        public final long genreId;
        public final List<PopularProgram> programs;

        /**
         * Copies the type and genre out of the private key class so that subscribers can read
         * them.
         */
        private PopularProgramsChangedEvent(ProgramClass programClass, List<PopularProgram> programs) {
            this.type = programClass.type;
            this.genreId = programClass.genreId;
            this.programs = Collections.unmodifiableList(programs);
        }
    }


}
