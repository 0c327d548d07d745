/*
 * Checks the report screens: the report menu's links to the message centre and the daily mileage
 * report, message order and read marks, and the mileage bars with the 30-day limit on the date
 * range. It also covers the alarm switches and their saved state, recovery from malformed replies,
 * and the panorama layout. Rows are read by asking a list's adapter for a fresh view, so the
 * checks see what the adapter renders from its current data. Dates are picked in the real
 * DatePickerDialog and confirmed with its positive button, so the report reloads the way it does
 * for a user.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirex.sdxbd.db.DayMileInfo;
import com.mivirex.sdxbd.db.MessageInfo;
import com.mivirex.sdxbd.db.SettingInfo;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportJobsTest extends AppTestCase {

    private static ListAdapter adapter(android.app.Activity activity, int id) {
        return ((ListView) activity.findViewById(id)).getAdapter();
    }

    /**
     * getView with no view to reuse inflates a new row from the adapter's current item, which
     * works even when the ListView has laid out no children.
     */
    private static View row(android.app.Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks a date in the report's date dialog the way a user does, and confirms it. */
    private static void pickDate(ReportDayMileActivity report, int field, LocalDate date) {
        click(report, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0 while LocalDate's start at 1, so March (3) is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the confirmation, including the date-set callback,
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportMenuOpensMessagesAndMileage() {
        MainViewActivity home = start(MainViewActivity.class, login("zhangsan", "123456"));
        // The total label leaving "0" shows that the devices have loaded before the menu is used.
        waitFor(() -> !((TextView) home.findViewById(R.id.lblTotalNumber)).getText().toString().equals("0"));
        ((GridView) home.findViewById(R.id.gridMenu)).performItemClick(null, 2, 2);
        // Grid cell 2 opens the report menu, which is started from the very intent the home screen
        // sent.
        ReportCenterActivity menu = start(ReportCenterActivity.class, nextStarted(home, ReportCenterActivity.class));
        ListView rows = menu.findViewById(R.id.lvSetting);
        assertEquals("信息中心", text(row(menu, R.id.lvSetting, 0), R.id.itemName));
        // Row 0 leads to the message centre and row 1 to the mileage report.
        rows.performItemClick(null, 0, 0);
        nextStarted(menu, MessageViewActivity.class);
        rows.performItemClick(null, 1, 1);
        nextStarted(menu, ReportDayMileActivity.class);
    }

    @Test
    public void messagesListNewestFirstAndAClickMarksOneRead() {
        login("zhangsan", "123456");
        MessageViewActivity messages = start(MessageViewActivity.class);
        waitFor(() -> adapter(messages, R.id.lvMessageCenter).getCount() > 0);
        ListAdapter list = adapter(messages, R.id.lvMessageCenter);
        // zhangsan's five alarms; the one whose text names the monitoring centre is not listed
        assertEquals(5, list.getCount());
        // Alarm types expected in list order, newest message first.
        String[] types = {"A05", "A03", "A06", "A02", "A01"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], ((MessageInfo) list.getItem(i)).getAlarmtype2());
        }
        View first = row(messages, R.id.lvMessageCenter, 0);
        assertEquals("京A12345", text(first, R.id.itemMessageTitle));
        assertEquals("信息类型:震动报警 内容:停放时检测到震动", text(first, R.id.itemMessageContent));
        // imgRead is shown for an unread message: row 0 is unread and row 2 is already read.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgRead).getVisibility());
        assertEquals(View.GONE, row(messages, R.id.lvMessageCenter, 2).findViewById(R.id.imgRead).getVisibility());

        ((ListView) messages.findViewById(R.id.lvMessageCenter)).performItemClick(null, 0, 0);
        // Clicking a row marks it read, and its icon disappears once the update is applied. A
        // freshly started screen still reports the message read, so the mark was stored, while row
        // 1 stays unread.
        waitFor(() -> row(messages, R.id.lvMessageCenter, 0).findViewById(R.id.imgRead).getVisibility() == View.GONE);
        MessageViewActivity again = start(MessageViewActivity.class);
        waitFor(() -> adapter(again, R.id.lvMessageCenter).getCount() == 5);
        assertTrue(((MessageInfo) adapter(again, R.id.lvMessageCenter).getItem(0)).isRead());
        assertTrue(!((MessageInfo) adapter(again, R.id.lvMessageCenter).getItem(1)).isRead());
    }

    @Test
    public void dayMileageShowsABarPerDayAndRefusesOver30Days() {
        login("zhangsan", "123456");
        ReportDayMileActivity report = start(ReportDayMileActivity.class);
        LocalDate today = LocalDate.now();
        // The start date defaults to seven days before today, and the first load lists three
        // devices.
        assertEquals(today.minusDays(7).toString(), ((TextView) report.findViewById(R.id.txtStartDate)).getText());
        waitFor(() -> adapter(report, R.id.lvReportCenter).getCount() == 3);

        // Narrowing the range to two days gives each device two data points, which the wait checks
        // on the first row.
        pickDate(report, R.id.txtStartDate, today.minusDays(3));
        pickDate(report, R.id.txtEndDate, today.minusDays(2));
        waitFor(() -> ((DayMileInfo) adapter(report, R.id.lvReportCenter).getItem(0)).data.size() == 2);
        View car = row(report, R.id.lvReportCenter, 0);
        assertEquals("车牌号码 ：京A12345", text(car, R.id.itemItem01));
        // the horizontal list holds one bar view a day, left to right
        ViewGroup bars = (ViewGroup) ((ViewGroup) car.findViewById(R.id.listData)).getChildAt(0);
        assertEquals(2, bars.getChildCount());
        // The bar label is the date as MM/dd: substring(5) drops the year and its dash, and the
        // remaining dash becomes a slash.
        String mmdd = today.minusDays(3).toString().substring(5).replace('-', '/');
        assertEquals(mmdd, text(bars.getChildAt(0), R.id.txtTime).trim());
        // The row's total equals the sum of its two daily bars. The sum must be positive, so two
        // zero bars cannot pass the total check.
        int miles = Integer.parseInt(text(bars.getChildAt(0), R.id.txtData))
                + Integer.parseInt(text(bars.getChildAt(1), R.id.txtData));
        assertTrue(miles > 0);
        assertEquals("总里程 ：" + miles + " 公里", text(car, R.id.itemItem04));
        View bike = row(report, R.id.lvReportCenter, 1);
        assertEquals("0", text(((ViewGroup) ((ViewGroup) bike.findViewById(R.id.listData)).getChildAt(0)).getChildAt(0),
                R.id.txtData)); // 京B54321 has no fixes on that day

        // With the end date still two days back, a start 40 days back spans 38 days, and the
        // report refuses it with a toast.
        pickDate(report, R.id.txtStartDate, today.minusDays(40));
        assertEquals("错误 : 查询天数不能超过30天", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmSwitchesShowTheStoredFlagsAndAClickIsKept() {
        login("zhangsan", "123456");
        SettingViewActivity settings = start(SettingViewActivity.class);
        // The wait ends when the stored flags have loaded, with item 0 expected to be "1".
        waitFor(() -> ((SettingInfo) adapter(settings, R.id.lvAlarmSetting).getItem(0)).getDesc().equals("1"));
        StringBuilder flags = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            flags.append(((SettingInfo) adapter(settings, R.id.lvAlarmSetting).getItem(i)).getDesc());
        }
        // The eight switches in list order. The third is "0" and so shows the close drawable.
        assertEquals("11010111", flags.toString());
        View a03 = row(settings, R.id.lvAlarmSetting, 2).findViewById(R.id.itemArrow);
        assertEquals(R.drawable.close, shadowOf(a03.getBackground()).getCreatedFromResId());

        ((ListView) settings.findViewById(R.id.lvAlarmSetting)).performItemClick(null, 0, 0);
        // A click flips switch 0 from on to off. The reopened screen waits on item 1 instead,
        // because item 0 is now expected to be "0".
        View a01 = row(settings, R.id.lvAlarmSetting, 0).findViewById(R.id.itemArrow);
        assertEquals(R.drawable.close, shadowOf(a01.getBackground()).getCreatedFromResId());
        SettingViewActivity again = start(SettingViewActivity.class);
        waitFor(() -> ((SettingInfo) adapter(again, R.id.lvAlarmSetting).getItem(1)).getDesc().equals("1"));
        assertEquals("0", ((SettingInfo) adapter(again, R.id.lvAlarmSetting).getItem(0)).getDesc());
    }

    @Test
    public void malformedRepliesShowAFailureAndCrashNoAlarmScreen() {
        login("zhangsan", "123456");
        // Three broken replies: an alarm list with a table name but no rows, a settings reply with
        // only a total, and a setting update that is not JSON.
        stub.rawReplies.put("xbd_DeviceInfoGetAlarm", "{\"table\":\"DeviceAlarmViewGet\"}");
        stub.rawReplies.put("xbd_UserInfoGetSetting", "{\"total\":0}");
        stub.rawReplies.put("xbd_UserInfoSetting", "error {}");
        start(MessageViewActivity.class);
        SettingViewActivity settings = start(SettingViewActivity.class);
        ((ListView) settings.findViewById(R.id.lvAlarmSetting)).performItemClick(null, 1, 1);
        // Clicking a switch sends the update, and the garbled reply must end in a toast. Passing
        // shows that neither screen failed on the bad loads.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void panoShowsItsLayout() {
        PanoViewActivity pano = start(PanoViewActivity.class);
        View content = pano.findViewById(android.R.id.content);
        // The content's first child is the layout root, and its first child is the title TextView.
        assertEquals("全景", ((TextView) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(0)).getText());
    }
}
