package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFreeDashboardAndSellerWarning() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        Wait.until(() -> a.getFragmentManager().findFragmentByTag("DM") == null);
        for (int id : new int[]{R.id.btn_documents, R.id.btn_store_dictionary, R.id.btn_customer_dictionary, R.id.btn_reports, R.id.btn_interface, R.id.btn_app_info})
            assertNotNull(a.findViewById(id));
        DialogInfoClass info = (DialogInfoClass) a.getFragmentManager().findFragmentByTag("DialogFragmentInfo");
        assertEquals(R.string.seller_is_not_setup_title, info.getTitleInfo());
        c.pause().stop().destroy();
    }
}
