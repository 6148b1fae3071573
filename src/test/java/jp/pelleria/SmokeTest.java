package jp.pelleria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.pelleria.activities.MainActivity;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ShadowLog.stream = System.out;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(BaseApp.getInstance());
        assertTrue(BaseApp.getInstance() instanceof App);
    }
}
