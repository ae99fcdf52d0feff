package com.om.freevpn.proxy.azavpn.org;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsMainFragmentInContainer() {
        Application app = RuntimeEnvironment.getApplication();
        AppVpnService service = Robolectric.setupService(AppVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppVpnService.class), service.onBind(null));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }
}
