/*
 * One test per job in ../shared/jobs.md, run from Main as a person would, against the printer
 * stand-in (stubs/printer start) and the Lan host stand-in.
 */
package kr.beldanex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static final File SPOOL = new File(System.getProperty("care.spool", "/tmp/care-printer/spool"));
	Application app;
	Main main;

	@Before public void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The fake Wi-Fi is set up before the activity is built so Main sees it from the start;
		// setup() runs the activity through create, start and resume.
		Lan.wifi(app);
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Only direct children of page are scanned, so the delete buttons inside plan rows are not
	 * reachable this way; every matching button is clicked.
	 */
	void click(String label) {
		for (int i = 0; i < main.page.getChildCount(); i++) {
			View view = main.page.getChildAt(i);
			if (view instanceof Button && label.contentEquals(((Button) view).getText())) view.performClick();
		}
		// Idling runs the work that the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the most recently shown dialog, which runs the action passed
	 * to Main.confirm.
	 */
	void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String status() { return main.status.getText().toString(); }

	void add(String address) throws Exception {
		main.ip.setText(address);
		main.port.setText(Lan.printer()[1]);
		// Clearing the status first lets the wait below see this add's own result; both success
		// and failure messages start with "추가".
		main.status.setText("");
		click("직접 추가");
		Lan.until(() -> status().startsWith("추가"));
	}

	/** Schedules the chosen test every day from tomorrow at 09:00 and returns its due time. */
	long schedule() throws Exception {
		// Exact alarms are allowed here so Queue.add succeeds; missingPermissionsAreAskedFor
		// leaves them denied.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		add(Lan.printer()[0]);
		main.start.setText(LocalDate.now().plusDays(1).toString());
		// Weekly repeat with every day still checked gives mask 127, labeled daily.
		main.repeat.setSelection(2);
		click("예약 추가");
		confirm();
		return Queue.read(app, "plans").getJSONObject(0).getLong("due");
	}

	/** Runs PrintService as Android would for intent and waits until the history reports text. */
	void run(Intent intent, String text) throws Exception {
		// Robolectric only records a started service, so the test creates it and delivers the
		// start command itself, with flags 0 and start id 1.
		Robolectric.buildService(PrintService.class, intent).create().startCommand(0, 1);
		// Index 0 of the history is the newest entry.
		Lan.until(() -> Queue.read(app, "history").optString(0).contains(text));
	}

	@Test public void searchFindsThePrinterOnTheLan() throws Exception {
		main.search.performClick();
		assertEquals(1, Lan.answer(main, "_ipp._tcp"));
		Lan.until(() -> main.printers.size() == 1);
		assertEquals("Example Care Test Printer", main.printers.get(0).model);
		assertTrue(main.printers.get(0).uid.startsWith("urn:uuid:"));
		// Advancing the main looper clock by 13 s lets the search reach its end and re-enable the
		// button.
		shadowOf(Looper.getMainLooper()).idleFor(13, TimeUnit.SECONDS);
		assertTrue(main.search.isEnabled());
		assertEquals("검색 완료 · 프린터 1대", status());
	}

	@Test public void addByAddressListsThePrinterOrTellsWhy() throws Exception {
		add("203.0.113.5");
		assertEquals("추가 실패 · 같은 내부망의 사설 IPv4만 가능합니다.", status());
		add("10.0.0");
		assertEquals("추가 실패 · IPv4 주소를 확인하세요.", status());
		add(Lan.printer()[0]);
		assertEquals("추가됨 · Example Care Test Printer", status());
		assertEquals(1, main.printerGroup.getChildCount());
	}

	@Test public void printNowSendsTheTestPage() throws Exception {
		add(Lan.printer()[0]);
		// Counted before printing so the assertion below sees a new spool file.
		int spooled = SPOOL.list().length;
		click("지금 인쇄");
		confirm();
		// Confirming started PrintService with the job extra; the intent is taken from the
		// recorded list.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PrintService.class.getName(), started.getComponent().getClassName());
		run(started, "프린터 접수");
		assertTrue(Queue.read(app, "history").getString(0).contains("즉시 · Example Care Test Printer · 4색 테스트 · 일반 1부 · 프린터 접수 #"));
		assertTrue(SPOOL.list().length > spooled);
	}

	@Test public void scheduleStoresThePlanAndArmsTheAlarm() throws Exception {
		// A start 31 days ahead lies past the default end of today plus 30, so the plan is refused
		// before any dialog opens.
		main.start.setText(LocalDate.now().plusDays(31).toString());
		main.repeat.setSelection(1);
		add(Lan.printer()[0]);
		click("예약 추가");
		assertEquals("시작일과 종료일을 확인해 주세요.", status());
		long due = schedule();
		// The alarm is armed for exactly the stored due time.
		assertEquals("예약됨 · 다음 인쇄 " + Queue.date(due), status());
		assertEquals(due, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test public void plansAreListedAndDeleted() throws Exception {
		long due = schedule();
		// Each row holds the label first and the delete button second, as refresh builds it.
		LinearLayout row = (LinearLayout) main.plans.getChildAt(0);
		assertEquals("Example Care Test Printer · 4색 테스트 · 일반 1부\n매일 · 다음 " + Queue.date(due),
				((android.widget.TextView) row.getChildAt(0)).getText().toString());
		// Deleting goes through Queue.remove; the row leaves the screen only after the looper runs
		// the resulting refresh.
		row.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.plans.getChildCount());
		assertEquals(0, Queue.read(app, "plans").length());
	}

	@Test public void theAlarmPrintsTheDuePlanAndRearmsIt() throws Exception {
		long next = schedule();
		// The alarm's time has come: the stored plan is due a second ago.
		JSONArray plans = Queue.read(app, "plans");
		plans.getJSONObject(0).put("due", System.currentTimeMillis() - 1000);
		Queue.store(app, plans);
		PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
		run(shadowOf(alarm).getSavedIntent(), "프린터 접수");
		assertTrue(Queue.read(app, "history").getString(0).contains("예약 · Example Care Test Printer"));
		// After printing, the plan is rearmed for its next daily time, which is the same tomorrow
		// 09:00 that scheduling first stored.
		assertEquals(next, Queue.read(app, "plans").getJSONObject(0).getLong("due"));
	}

	@Test public void rescheduleRearmsAfterBootAndRecomputesOnZoneChange() throws Exception {
		long due = schedule();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The alarm is cancelled through the PendingIntent Queue.trigger gives, so only the boot
		// broadcast can bring it back.
		alarms.cancel(Queue.trigger(app));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(due, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
		TimeZone zone = TimeZone.getDefault();
		try {
			// After the zone change the plan keeps its 09:00 wall time in the new zone, so its
			// instant shifts; the assertion expects a 9 h shift modulo one day.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
			app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			long moved = Queue.read(app, "plans").getJSONObject(0).getLong("due");
			assertEquals(9 * 3600_000L, (due - moved) % (24 * 3600_000L));
			assertTrue(Queue.read(app, "history").getString(0).contains("시간대 변경"));
		} finally { TimeZone.setDefault(zone); }
	}

	@Test public void aPrintNotificationOpensTheHistory() throws Exception {
		Queue.log(app, "즉시 · 시험 기록");
		PrintService service = Robolectric.buildService(PrintService.class).create().get();
		// The notification's content intent carries the intent that a tap would deliver.
		Intent tap = shadowOf(service.note("끝", false).contentIntent).getSavedIntent();
		Main shown = Robolectric.buildActivity(Main.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.history.getText().toString().endsWith("즉시 · 시험 기록"));
		// Only the activity opened from the notification scrolls to the history; the one from
		// setup stays at the top.
		assertTrue(shown.scroll.getScrollY() > 0);
		assertEquals(0, main.scroll.getScrollY());
	}

	@Test public void missingPermissionsAreAskedFor() throws Exception {
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.POST_NOTIFICATIONS));
		add(Lan.printer()[0]);
		main.start.setText(LocalDate.now().plusDays(1).toString());
		// Exact alarms are not allowed in this test, so confirming the plan fails.
		click("예약 추가");
		confirm();
		assertEquals("알람 및 리마인더 권한을 허용하세요.", status());
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(0, Queue.read(app, "plans").length());
	}

	@Test public void aQueueChangeRefreshesTheScreen() {
		assertEquals("기록 없음", main.history.getText().toString());
		// Logging alone updates the history text, because the change broadcast reaches the started
		// Main.
		Queue.log(app, "예약 · 새 기록");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.history.getText().toString().endsWith("예약 · 새 기록"));
	}
}
