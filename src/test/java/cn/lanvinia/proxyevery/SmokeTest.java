package cn.lanvinia.proxyevery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SmokeTest {
    @Test public void appName() {
        assertEquals("ProxyEvery", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
