/*
 * Checks two things through the screens and utilities that use them. First,
 * CommDateUtils.getShortTimeStamp should turn a year-month-day string without zero padding into
 * seconds at local midnight. Second, the province, city and district wheels of the location popup
 * on EditUserInfoActivity should work together. Each chooseLocation call starts from the wheels
 * the previous call left, as the expected addresses show.
 */
package cn.solrafen.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solrafen.application.activity.EditUserInfoActivity;
import cn.solrafen.application.utils.CommDateUtils;
import kankan.wheel.widget.WheelView;

/** Rules the app's own classes carry, seen through the screens that use them. */
@RunWith(RobolectricTestRunner.class)
public class DateAndLocationTest {

    /** The warranty screen sends its picked days as String.format("%d-%d-%d", y, m, d) read with "yyyy-MM-dd". */
    @Test
    public void warrantyDaysAreReadAsTheStartOfThatDayInSeconds() throws Exception {
        Calendar day = Calendar.getInstance();
        // clear() zeroes the time fields, so the expected value is local midnight, and dividing by
        // 1000 turns milliseconds into seconds.
        day.clear();
        day.set(2016, Calendar.MARCH, 5);
        // %d writes no leading zeros, so the month is written as 3, not 03; the two-digit pattern
        // still has to read it.
        assertEquals(day.getTimeInMillis() / 1000, CommDateUtils.getShortTimeStamp(String.format("%d-%d-%d", 2016, 3, 5), "yyyy-MM-dd"));
        day.set(2017, Calendar.DECEMBER, 31);
        assertEquals(day.getTimeInMillis() / 1000, CommDateUtils.getShortTimeStamp(String.format("%d-%d-%d", 2017, 12, 31), "yyyy-MM-dd"));
    }

    @Test
    public void choosingAProvinceOffersItsCitiesAndACityItsDistricts() {
        AppRun.backend();
        AppRun.login("13800138000", "123456");
        Activity profile = AppRun.launch(EditUserInfoActivity.class);

        // Turning only the district wheel keeps the first province and city.
        assertEquals("北京市 北京市 东城区", chooseLocation(profile, R.id.id_district, 0));
        // Choosing a new province puts its first city and that city's first district in place.
        assertEquals("广东省 广州市 越秀区", chooseLocation(profile, R.id.id_province, 2));
        assertEquals("广东省 深圳市 罗湖区", chooseLocation(profile, R.id.id_city, 1));
        assertEquals("广东省 深圳市 南山区", chooseLocation(profile, R.id.id_district, 2));
        assertEquals("福建省 福州市 鼓楼区", chooseLocation(profile, R.id.id_province, 4));
        // The pairs are applied left to right: the province is set first, so district index 2 is
        // taken from the new province's district list.
        assertEquals("上海市 上海市 浦东新区", chooseLocation(profile, R.id.id_province, 1, R.id.id_district, 2));
    }

    /** Opens the location chooser, turns the wheels to the given items and confirms: the address shown. */
    private static String chooseLocation(Activity profile, int... wheelAndItem) {
        AppRun.click(profile, R.id.rl_aeui_editLocation);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View root = popup.getContentView();
        // wheelAndItem holds pairs of wheel view id and item index; an odd length would throw on
        // the missing index.
        for (int i = 0; i < wheelAndItem.length; i += 2) {
            ((WheelView) root.findViewById(wheelAndItem[i])).setCurrentItem(wheelAndItem[i + 1]);
        }
        root.findViewById(R.id.btn_lp_confirm).performClick();
        // Confirming must close the popup before the address label is read.
        assertFalse(popup.isShowing());
        return text(profile, R.id.txt_aeui_address);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
