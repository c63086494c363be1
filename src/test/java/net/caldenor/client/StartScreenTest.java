/*
 * Checks the first screen: the toolbar, the version label, the login form, the drawer's contents
 * and closing the drawer with back. It also checks the landscape layout, how the service type
 * changes the product list and the premium_multi box, checkboxes that save as soon as they are
 * tapped, and saved settings loaded back into the form.
 */
package net.caldenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.caldenor.client.activities.LoginFragment;
import net.caldenor.client.core.ConfigManager;
import stubs.Host;

public class StartScreenTest extends AppTest {
    private List<String> items(int id) {
        return items(((AutoCompleteTextView) view(id)).getAdapter());
    }

    @Test
    public void startShowsToolbarVersionLoginFormAndDrawer() {
        assertEquals("v1.7", ((TextView) view(R.id.version_print)).getText().toString());
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue(shown() instanceof LoginFragment);

        NavigationView nav = view(R.id.nav_view);
        // The drawer menu holds seven items, and its header has the call and free test buttons.
        assertEquals(7, nav.getMenu().size());
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.call_btn));
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.free_test_btn));
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so one pump is enough.
        drawer.openDrawer(GravityCompat.START, false);
        Host.pump();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // Back closes the drawer with an animation. Each frame runs computeScroll and moves the
        // clock 20 ms, giving 60 frames of 20 ms, or 1.2 seconds, to finish the slide.
        for (int frame = 0; frame < 60; frame++) { // the frames that draw the drawer's slide
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheFormSideBySide() {
        ViewGroup form = (ViewGroup) ((ViewGroup) shown().getView()).getChildAt(0);
        // The land qualifier loads the landscape layout, whose form root is a horizontal
        // LinearLayout.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) form).getOrientation());
        assertEquals(4, items(R.id.service_type).size());
    }

    @Test
    public void serviceTypeSwapsProductListAndCheckboxesSaveAtOnce() {
        assertEquals(List.of("모모 고정IP", "모모 유동IP", "KT 유동IP", "KT 고정IP"), items(R.id.service_type));
        pick(R.id.service_type, "모모 유동IP");
        // Each dynamic service type fills the product dropdown with its own products.
        assertEquals(List.of("서울", "부산"), items(R.id.dynamic_product));
        assertTrue(view(R.id.dynamic_product_form).isEnabled());
        pick(R.id.service_type, "KT 유동IP");
        assertEquals(List.of("KT 서울", "KT 부산"), items(R.id.dynamic_product));
        assertEquals(View.GONE, view(R.id.premium_multi).getVisibility());
        pick(R.id.service_type, "KT 고정IP");
        // Static types disable the product field, and only the premium type shows premium_multi.
        assertFalse(view(R.id.dynamic_product_form).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.premium_multi).getVisibility());

        view(R.id.idpw_save_chk).performClick();
        view(R.id.autologin_chk).performClick();
        view(R.id.premium_multi).performClick();
        ConfigManager cm = ConfigManager.getInstance(main);
        // Each checkbox writes to ConfigManager as soon as it is tapped, with no login.
        assertTrue(cm.getIdpassSave() && cm.getAutoLogin() && cm.getPremiumMulti());
    }

    @Test
    public void savedSettingsFillTheForm() throws Exception {
        // Settings are written between stop and start so the new form reads them. The stored codes
        // dynamic and busan are shown by their display names.
        Host.stop();
        ConfigManager cm = ConfigManager.getInstance(main);
        cm.setIdpassSave(true);
        cm.setUserid("user2");
        cm.setPassword("pass2");
        cm.setServiceType("dynamic");
        cm.setDynamicProduct("busan");
        main = Host.start();

        assertEquals("user2", ((EditText) view(R.id.userid)).getText().toString());
        assertEquals("pass2", ((EditText) view(R.id.password)).getText().toString());
        assertTrue(((CheckBox) view(R.id.idpw_save_chk)).isChecked());
        assertEquals("모모 유동IP", ((TextView) view(R.id.service_type)).getText().toString());
        assertEquals("부산", ((TextView) view(R.id.dynamic_product)).getText().toString());
    }
}
