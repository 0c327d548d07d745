/*
 * Checks the track-history screen and the ACC report of device 101 against the stub's position
 * data. Expected positions are read from positions.txt in the copied data folder, dated the way
 * the stub dates them and filtered to each searched period. They are then compared with the
 * markers and polyline on the map and with the labels on screen. Periods are chosen in the
 * top-right dialog, or set through the date and time pickers, and each search is followed by a
 * wait for the loading overlay to go. Playback runs on a timer, so the checks sleep and idle the
 * main looper. Every screen opened is kept for teardown after the test.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.SupportMapFragment;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryJobsTest extends AppTestCase {

    /**
     * The format the screen shows position times in, which the marker titles also carry.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Day offsets in positions.txt are counted from this date.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * Every controller made by open, so that closeScreens can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Ends the playback timer. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
    }

    /** A fix of device 101 in positions.txt: its time (dated as the stand-in does) and speed. */
    private record Fix(LocalDateTime time, String speed) {
    }

    private static List<Fix> fixesOf101() throws IOException {
        List<Fix> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("positions.txt"))) {
            // Field 0 is the device id, field 1 a day offset and a time joined by a space, and
            // field 4 the speed.
            String[] f = line.split("\\|");
            if (f[0].equals("101")) {
                String[] t = f[1].split(" ");
                // A time field of "-1 17:05:30", for example, becomes yesterday at 17:05:30.
                out.add(new Fix(TODAY.plusDays(Integer.parseInt(t[0])).atTime(LocalTime.parse(t[1])), f[4]));
            }
        }
        return out;
    }

    /** The fixes after from and up to to. */
    private static List<Fix> in(List<Fix> fixes, LocalDateTime from, LocalDateTime to) {
        // The start is exclusive and the end inclusive, so a window from 17:00:59 to 17:18 keeps a
        // position at 17:18:00 but not one at 17:00:59.
        return fixes.stream().filter(f -> f.time().isAfter(from) && !f.time().isAfter(to)).collect(Collectors.toList());
    }

    /** Starts the screen with the extra its code reads: a Bundle "deviceid" holding the id. */
    private <T extends Activity> T open(Class<T> type, String deviceid) {
        Bundle extra = new Bundle();
        // The id is put in a Bundle, and that Bundle is added as the extra "deviceid"; the history
        // test later finds the same shape in the intent the screen starts.
        extra.putString("deviceid", deviceid);
        ActivityController<T> c = Robolectric.buildActivity(type,
                new Intent(app(), type).putExtra("deviceid", extra)).setup();
        screens.add(c);
        return c.get();
    }

    /** Picks a period option in the top-right dialog and presses 查找. */
    private static void period(Activity screen, int option) {
        click(screen, R.id.btTopRight);
        // The period dialog is the latest alert shown. Clicking an item only selects it, and the
        // positive button runs the search.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button clicks
    }

    /** Sets the custom period's date and times through their pickers (the seconds stay the screen's own). */
    private static void custom(Activity screen, LocalDate day, int fromHour, int fromMinute, int toHour, int toMinute) {
        // Option 4 is the custom period, which shows the lay_find row with the date, time and find
        // buttons.
        period(screen, 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lay_find).getVisibility());
        click(screen, R.id.btnDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so the month value is lowered by one.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each entry holds the button that opens a time picker, then the hour and minute to set in
        // it: first the start time, then the end.
        int[][] times = {{R.id.btnStaTime, fromHour, fromMinute}, {R.id.btnEndTime, toHour, toMinute}};
        for (int[] t : times) {
            click(screen, t[0]);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(t[1], t[2]);
            time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(screen, R.id.btnFind);
        // The find button stays disabled while a search runs; callers wait for the search to end
        // before looking at results.
        assertFalse(screen.findViewById(R.id.btnFind).isEnabled());
    }

    private static void waitLoaded(HistoryViewActivity history) {
        // The loading overlay going away marks the end of a search, and the find button must be
        // usable again by then.
        waitFor(() -> history.findViewById(R.id.rltLoading).getVisibility() == View.GONE);
        assertTrue(history.findViewById(R.id.btnFind).isEnabled());
    }

    private static List<Overlay> overlays(HistoryViewActivity history) {
        // The history map lives in the fragment with this tag, and its overlays are what the
        // screen drew for the track.
        return ((SupportMapFragment) history.getSupportFragmentManager()
                .findFragmentByTag("baidumap_fragment_history")).getMapView().getMap().getOverlays();
    }

    private static Marker marker(HistoryViewActivity history, int icon) {
        for (Overlay o : overlays(history)) {
            // Markers are told apart by icon: nui0080 for the start, nui0081 for the end and
            // nui0045 for the vehicle, as assertTrack uses them.
            if (o instanceof Marker && ((Marker) o).getIcon().getResourceId() == icon) {
                return (Marker) o;
            }
        }
        return null;
    }

    /** Number of fixes loaded: the track's points, or the lone start marker. */
    private static int loaded(HistoryViewActivity history) {
        for (Overlay o : overlays(history)) {
            // When there is a polyline, its point count is the number of positions loaded. Without
            // one, a start marker counts as one position, and no marker as none.
            if (o.getOptions() instanceof PolylineOptions) {
                return ((PolylineOptions) o.getOptions()).getPoints().size();
            }
        }
        return marker(history, R.drawable.nui0080) == null ? 0 : 1;
    }

    /** The track, its start and end markers and the vehicle at the start show exactly these fixes. */
    private static void assertTrack(HistoryViewActivity history, List<Fix> expected) {
        assertEquals(expected.size(), loaded(history));
        if (expected.isEmpty()) {
            // An empty period must show this toast instead of a track.
            assertEquals("车辆停止.", ShadowToast.getTextOfLatestToast());
            return;
        }
        String first = TIME.format(expected.get(0).time());
        assertEquals(first, marker(history, R.drawable.nui0080).getTitle());
        assertEquals(TIME.format(expected.get(expected.size() - 1).time()), marker(history, R.drawable.nui0081).getTitle());
        // The vehicle marker begins at the first position, titled with its time.
        assertEquals(first, marker(history, R.drawable.nui0045).getTitle());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int progress(HistoryViewActivity history) {
        return ((ProgressBar) history.findViewById(R.id.proEnnn)).getProgress();
    }

    /** Lets a timer tick that is under way finish, then checks time, speed, progress and vehicle agree. */
    private static int settle(HistoryViewActivity history, List<Fix> track) throws InterruptedException {
        // Sleeping past any tick that may be running and then idling the looper lets its posted
        // update land before the labels are read.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = text(history, R.id.lblLocatinTime);
        for (int i = 0; i < track.size(); i++) {
            if (TIME.format(track.get(i).time()).equals(shown)) {
                assertEquals(track.get(i).speed(), text(history, R.id.lblSpeed));
                // Progress is the shown position's index times 100 over the track size, in integer
                // division: with six positions, index 2 gives 33 and index 5 gives 83.
                assertEquals(i * 100 / track.size(), progress(history));
                assertEquals(shown, marker(history, R.drawable.nui0045).getTitle());
                return progress(history);
            }
        }
        // A shown time that matches no expected position fails the test.
        throw new AssertionError("time not in the track: " + shown);
    }

    @Test
    public void historyLoadsEachPeriodInPagesPlaysPausesStopsAndOpensTheAccLog() throws Exception {
        HistoryViewActivity history = open(HistoryViewActivity.class, "101");
        List<Fix> fixes = fixesOf101();

        period(history, 0); // today: 43 fixes, so a full page of 30 and one of 13
        waitLoaded(history);
        // 43 points means the second page was fetched and joined to the first.
        assertEquals(43, loaded(history));
        assertTrack(history, in(fixes, TODAY.atTime(0, 0, 1), TODAY.atTime(23, 59, 59)));
        period(history, 1);
        waitLoaded(history);
        assertTrack(history, in(fixes, TODAY.minusDays(1).atTime(0, 0, 1), TODAY.minusDays(1).atTime(23, 59, 59)));
        for (int hours : new int[] {1, 3}) {
            // The hour periods count back from the moment the search ran, which lies between
            // before and after. sure holds the positions in every such window and maybe those in
            // any of them, with a second's slack for the truncated clock. An exact match is
            // required only when the two agree.
            LocalDateTime before = LocalDateTime.now().withNano(0);
            period(history, hours == 1 ? 2 : 3);
            LocalDateTime after = LocalDateTime.now();
            waitLoaded(history);
            List<Fix> sure = in(fixes, after.minusHours(hours), before);
            List<Fix> maybe = in(fixes, before.minusHours(hours).minusSeconds(1), after);
            if (sure.size() == maybe.size()) {
                assertTrack(history, sure);
            } else { // a fix on the period's edge second
                assertTrue(sure.size() <= loaded(history) && loaded(history) <= maybe.size());
            }
        }

        // a custom date and times (the start's seconds are the screen's, so 17:00:00 is never in)
        custom(history, TODAY.minusDays(1), 17, 0, 17, 18);
        waitLoaded(history);
        // With the screen's seconds on the start, the window begins after 17:00:59; the six
        // positions found here are the track played below.
        List<Fix> track = in(fixes, TODAY.minusDays(1).atTime(17, 0, 59), TODAY.minusDays(1).atTime(17, 18));
        assertEquals(6, track.size());
        assertTrack(history, track);

        // Play disables itself until playback ends or is paused.
        click(history, R.id.btnHistoryPlay);
        assertFalse(history.findViewById(R.id.btnHistoryPlay).isEnabled());
        // Progress 33 is index 2 of six positions (2 * 100 / 6), so at least two ticks have passed
        // before the pause.
        waitFor(() -> progress(history) >= 33);
        click(history, R.id.btnHistoryPause);
        int paused = settle(history, track);
        assertTrue(history.findViewById(R.id.btnHistoryPlay).isEnabled());
        // While paused, the timer must not move on, so after 600 ms the same position is still
        // shown.
        Thread.sleep(600);
        assertEquals(paused, settle(history, track));
        click(history, R.id.btnHistoryPlay); // goes on from the paused point
        waitFor(() -> progress(history) != paused);
        assertTrue(progress(history) > paused);
        // Stop hides the lvTopicLayout panel, and settle must still find the shown time in the
        // track.
        click(history, R.id.btnHistoryStop);
        int stopped = settle(history, track);
        assertEquals(View.GONE, history.findViewById(R.id.lvTopicLayout).getVisibility());
        click(history, R.id.btnHistoryPlay); // starts again from the first point
        // Progress dropping below the stopped value shows playback began again from the first
        // position. It then runs to 100 and re-enables play, leaving index 5 and its speed on
        // screen.
        waitFor(() -> progress(history) < stopped);
        waitFor(() -> progress(history) == 100 && history.findViewById(R.id.btnHistoryPlay).isEnabled());
        assertEquals(TIME.format(track.get(5).time()), text(history, R.id.lblLocatinTime));
        assertEquals("52", text(history, R.id.lblSpeed));

        // Today from 03:00 to 04:00 holds no positions of 101, so the screen shows the stop toast
        // and draws no track.
        custom(history, TODAY, 3, 0, 4, 0);
        waitLoaded(history);
        assertTrack(history, new ArrayList<>());
        serverDown(); // a search failing on the network hides the overlay and allows the next one
        custom(history, TODAY, 3, 0, 4, 0);
        waitLoaded(history);

        click(history, R.id.btnsetAccLog);
        // The ACC log button starts the report with the same deviceid Bundle the history screen
        // was given.
        Intent acc = nextStarted(history, ReportAccRecordActivity.class);
        assertEquals("101", acc.getBundleExtra("deviceid").getString("deviceid"));
    }

    /** The ACC records shown now: start, end and the minutes text of each row. */
    private static List<String> rows(ReportAccRecordActivity report) {
        ListView list = report.findViewById(R.id.lvMessageCenter);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh from the adapter, and its title, time and content are
            // joined into one string for comparison.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.itemMessageTitle)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.itemMessageTime)).getText() + " "
                    + ((TextView) row.findViewById(R.id.itemMessageContent)).getText());
        }
        return out;
    }

    private static int count(ReportAccRecordActivity report) {
        return ((ListView) report.findViewById(R.id.lvMessageCenter)).getAdapter().getCount();
    }

    @Test
    public void accLogShowsDrivingAndStopPeriodsAndSearchesCustomPeriodsAgain() {
        ReportAccRecordActivity report = open(ReportAccRecordActivity.class, "101");
        String today = TODAY + " ";
        // The report loads driving periods by itself on start; two rows are expected.
        waitFor(() -> count(report) == 2);
        assertEquals(List.of(today + "08:00:00 - " + today + "08:42:00 行驶时间 : 42分钟",
                today + "12:00:00 - " + today + "12:32:00 行驶时间 : 32分钟"), rows(report));
        // btnAccOff switches the list to stop periods, which add the place. The minutes are the
        // gap between start and end: 08:42 to 12:00 is 198 minutes.
        click(report, R.id.btnAccOff);
        waitFor(() -> count(report) == 2);
        assertEquals(List.of(today + "08:42:00 - " + today + "12:00:00 停留时间 : 198分钟 地点 : 北京市朝阳区东四环中路",
                today + "12:32:00 - " + today + "14:02:00 停留时间 : 90分钟 地点 : 北京市朝阳区东四环中路"), rows(report));
        click(report, R.id.btnAccOn);

        String yesterday = TODAY.minusDays(1) + " ";
        // The report's custom search uses the same period dialog and pickers as the history
        // screen.
        custom(report, TODAY.minusDays(1), 17, 0, 17, 40);
        waitFor(() -> count(report) == 1);
        assertEquals(List.of(yesterday + "17:03:00 - " + yesterday + "17:33:00 行驶时间 : 30分钟"), rows(report));
        assertTrue(report.findViewById(R.id.btnFind).isEnabled()); // a second search can be made
        custom(report, TODAY.minusDays(1), 9, 0, 9, 20);
        // A second search replaces the rows rather than adding to them.
        waitFor(() -> rows(report).equals(List.of(yesterday + "09:03:00 - " + yesterday + "09:18:00 行驶时间 : 15分钟")));
        click(report, R.id.btnAccOff);
        // Switching to stop periods shows no rows for this search, checked without waiting.
        assertEquals(0, count(report));

        // a new search with no rows empties the list shown; replies without errmsg show no rows
        click(report, R.id.btnAccOn);
        ListView list = report.findViewById(R.id.lvMessageCenter);
        // Back on driving periods, the one row from the 09:00 search is shown again.
        assertEquals(1, list.getCount());
        custom(report, TODAY, 3, 0, 4, 0);
        waitFor(() -> report.findViewById(R.id.btnFind).isEnabled());
        // The empty 03:00 to 04:00 search must clear the row left by the earlier search.
        assertEquals(0, list.getCount());
        // These replies name the table and carry nothing else.
        stub.rawReplies.put("xbd_ReprtDriving", "{\"table\":\"ReportDrivingViewGet\"}");
        stub.rawReplies.put("xbd_ReprtStopDriving", "{\"table\":\"ReportStopDrivingViewGet\"}");
        custom(report, TODAY.minusDays(1), 17, 0, 17, 40);
        waitFor(() -> report.findViewById(R.id.btnFind).isEnabled());
        assertEquals(0, list.getCount());
    }
}
