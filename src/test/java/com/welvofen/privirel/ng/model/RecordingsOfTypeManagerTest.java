/*
 * Checks that after a login the movie-type and series-type recording managers each hold only their
 * own recordings, compared as sets of names.
 */
package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.ng.data.rapi.Recording;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RecordingsOfTypeManagerTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    /**
     * Asks the manager to update, then waits until its cache is not empty. A cache that stays
     * empty fails by timeout. The names go into a TreeSet; Set equality compares contents only, so
     * order and set type don't matter.
     */
    private static Set<String> names(RecordingsOfTypeManager manager) {
        manager.update(null);
        TestApp.until(() -> !manager.getCachedData().isEmpty());
        return manager.getCachedData().stream().map(Recording::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void moviesAndSeriesComeApart() {
        TestApp.login("user1", "pass1");
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();

        assertEquals(Set.of("Kesäyön tarina", "Tähtien sota-aika", "Yöelokuva: Pakkasyö"),
                names(app.getMovieTypeRecordingsManager()));
        assertEquals(Set.of("Metsien salaisuudet", "Muumit", "Rannikkovartio"),
                names(app.getSeriesTypeRecordingsManager()));
    }
}
