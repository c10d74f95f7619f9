/*
 * Parses a scheduled programme from JSON with genres, series and an image, writes it to a Parcel
 * and reads a copy back. The assertions are made on the copy, so they cover both reading the JSON
 * and the parcel round trip.
 */
package privirel.ng.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    @Test
    public void scheduledProgramWithImagesSurvivesAParcel() {
        Program program = Program.readProgram(JsonParser.parseString("{\"id\":5,\"name\":\"News\","
                + "\"startTimeUTC\":1000,\"endTimeUTC\":2000,\"genres\":[{\"id\":3,\"name\":\"Talk\"}],"
                + "\"series\":{\"seriesId\":9,\"season\":2,\"episode\":4},"
                + "\"images\":{\"landscape\":{\"16x9\":{\"small\":\"http://img/s.jpg\"}}}}").getAsJsonObject());

        Parcel parcel = Parcel.obtain();
        program.writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned at its end. Rewinding to 0 lets createFromParcel
        // read from the first field.
        parcel.setDataPosition(0);
        Program copy = Program.CREATOR.createFromParcel(parcel);

        // The image is found by its size key, "small", from the landscape 16x9 entry in the JSON.
        assertEquals("http://img/s.jpg", copy.getMetadataImages().get("small").get(0).url);
        assertEquals("Talk", copy.getGenres().get(0).getName());
        assertEquals(4, copy.getSeries().getEpisode());
        assertEquals(9, copy.getSeries().getSeriesId());
    }
}
