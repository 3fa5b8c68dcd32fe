/*
 * Pins the labels TimeUtil gives to past instants, the day offset isYeaterday reports, and which
 * strings PhoneNumberUtil accepts as phone numbers.
 */
package cn.solrafen.application.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed and chat list label times with these rules. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {
    private static final long HOUR = 3600 * 1000L;

    @Test
    public void friendlyTimeBucketsTodayByElapsedTimeAndOlderByDays() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("", TimeUtil.friendlyTime(now + HOUR));
        assertEquals("45秒前", TimeUtil.timeLogic(now - 45 * 1000L));
        // 150 seconds is 2.5 minutes, yet the label shows 2, so the minute count is rounded down.
        assertEquals("2分钟前", TimeUtil.timeLogic(now - 150 * 1000L));
        assertEquals("2小时前", TimeUtil.timeLogic(now - 2 * HOUR));
        assertEquals("4天前", TimeUtil.friendlyTime(now - 4 * 24 * HOUR));
    }

    @Test
    public void isYeaterdayComparesWithTheStartOfTheDay() throws Exception {
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so 5
        // is June.
        Date noon = new Date(2026 - 1900, 5, 10, 12, 0);
        assertEquals(0, TimeUtil.isYeaterday(new Date(2026 - 1900, 5, 10, 0, 0), noon));
        // 23:00 the day before is only 13 hours from noon yet gives -1, so the count is by
        // calendar day, not by 24-hour spans.
        assertEquals(-1, TimeUtil.isYeaterday(new Date(2026 - 1900, 5, 9, 23, 0), noon));
        assertEquals(-2, TimeUtil.isYeaterday(new Date(2026 - 1900, 5, 8, 23, 0), noon));
    }

    @Test
    public void phoneNumbersNeedElevenDigitsStartingWithOne() {
        assertEquals(true, PhoneNumberUtil.verificationPhone("13800000000"));
        assertEquals(false, PhoneNumberUtil.verificationPhone("23800000000"));
        assertEquals(false, PhoneNumberUtil.verificationPhone("1380000000"));
    }
}
