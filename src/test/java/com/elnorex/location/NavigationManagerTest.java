package com.elnorex.location;

import static com.elnorex.run.RunScreen.fix;
import static org.junit.Assert.assertEquals;

import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.run.RunScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Navigation and the spoken updates along a run of RunScreen.corner(): 600 m north to a right turn,
 * then 600 m east. Needs the servers of stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {

    @Test
    public void waypointsReachedOrPassedAreSpokenOnceAndEachKilometreOnceWithTheTimeToGo() throws Exception {
        RunScreen.start("5ft 7in - 170cm", 51.500, -0.100, 5);
        RunActivity screen = RunScreen.openRoute(RunScreen.route("Corner Loop", RunScreen.corner()), false, false);
        RunScreen.countdownToRun();
        List<Integer> legs = new ArrayList<>();
        // From the start north, cutting the corner 33 m inside it (never within 20 m of the turn),
        // then east to the end: 1 km is done at the fix on -0.0929, and again at -0.0922.
        double[][] fixes = { { 51.5000, -0.1000 }, { 51.5018, -0.1000 }, { 51.5045, -0.1000 }, { 51.5051, -0.0985 },
                { 51.5054, -0.0971 }, { 51.5054, -0.0957 }, { 51.5054, -0.0943 }, { 51.5054, -0.0929 },
                { 51.5054, -0.0922 }, { 51.5054, -0.0914 } };
        for (double[] at : fixes) {
            fix(at[0], at[1], 5, 0, 10);
            legs.add(RunManager.getInstance().currentWaypointIndex);
        }

        assertEquals(Arrays.asList(0, 0, 0, 1, 1, 1, 1, 1, 1, 3), legs);
        assertEquals("0,1,2,", RunManager.getInstance().run.pointsCompleted);
        assertEquals(Arrays.asList("Starting Corner Loop", "Turn right", "1 kilometre completed ",
                ", at a 1 minute and 8 second pace", ", with 6 seconds to go.", "End of route"), RunScreen.spoken());
        RunScreen.stopAndConfirm(screen);
    }
}
