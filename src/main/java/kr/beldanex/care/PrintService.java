/*
 * Runs print jobs in a foreground service, one at a time on a single worker thread. A start intent
 * that carries a "job" JSON string is printed at once. A start without one, such as from the
 * alarm, claims up to three due plans from Queue. A partial wake lock covers the work, and the
 * service stops itself with its start id when the worker finishes. Each outcome is written to the
 * history log and posted as its own notification.
 */
package kr.beldanex.care;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PrintService extends Service {
	static final String CHANNEL = "print_work";
	/**
	 * A single thread queues overlapping starts behind each other, so two jobs never talk to
	 * printers at the same time.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	NotificationManager nm;
	@Override public void onCreate() {
		super.onCreate();
		nm = getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "인쇄 진행 및 결과",
				NotificationManager.IMPORTANCE_DEFAULT));
	}
	/**
	 * Ongoing notifications cannot be swiped away and do not auto-cancel; result notifications do
	 * auto-cancel. Tapping either opens Main with the "history" action.
	 */
	Notification note(String text, boolean ongoing) {
		Intent history = new Intent(this, Main.class).setAction("history");
		PendingIntent open = PendingIntent.getActivity(this, 0, history,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.notice).setContentTitle("프린터 케어")
				.setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
				.setContentIntent(open).setOnlyAlertOnce(true).setOngoing(ongoing)
				.setAutoCancel(!ongoing).setVisibility(Notification.VISIBILITY_PRIVATE).build();
	}
	@Override public int onStartCommand(Intent intent, int flags, int id) {
		Notification first = note("인쇄 준비 중", true);
		// The service may be launched through a foreground-service PendingIntent, so
		// startForeground must run here before any work. API 29 and later also receive a service
		// type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(23, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		else startForeground(23, first);
		PowerManager.WakeLock lock = getSystemService(PowerManager.class)
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kr.beldanex.care:print");
		// The 180 000 ms (three-minute) timeout caps the lock even if a job hangs; the finally
		// block normally releases it sooner.
		lock.acquire(180_000);
		worker.execute(() -> {
			try {
		// A null intent or a missing "job" extra selects the scheduled path.
		String json = intent == null ? null : intent.getStringExtra("job");
		try {
			// Each claim advances or removes the plan it returns, so the next pass sees the next
			// due plan. The loop stops early when none is left.
			if(json == null) for(int taken = 0; taken < 3; ++taken) {
				JSONObject job = Queue.claim(PrintService.this, System.currentTimeMillis());
				if(job == null) break;
				runJob(job, true);
			} else runJob(new JSONObject(json), false);
		} catch(Exception e) {
			// Only claim and JSON parsing failures land here, because runJob reports its own
			// errors.
			report("작업 보류 · " + Printer.message(e));
		}
			} finally {
				// The timed lock may already have expired, and releasing a lock that is not held
				// throws.
				if(lock.isHeld()) lock.release();
				// This stops the service only if no later start arrived, so a newer start keeps it
				// alive.
				stopSelfResult(id);
			}
		});
		return START_NOT_STICKY;
	}
	void report(String text) {
		Queue.log(this, text);
		try {
			// Ids run from 100 to 1 000 099, so each report likely gets a new notification and
			// never replaces foreground notification 23. Without notification permission the entry
			// is still logged.
			nm.notify((int)(SystemClock.uptimeMillis() % 1_000_000) + 100, note(text, false));
		} catch(SecurityException ignored) {}
	}
	void runJob(JSONObject job, boolean wait) throws Exception {
		String head = (wait ? "예약" : "즉시") + " · " + Queue.summary(job);
		if(wait) {
			long due = job.getLong("due");
			// Skips a scheduled job claimed 900 000 ms (15 minutes) or more after its due time, or
			// on a different local date. For example, due 08:00 and claimed 08:20 is skipped.
			if(System.currentTimeMillis() - due >= 15 * 60_000
					|| !Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now())) {
				report(head + " · 15분 대기 기한 또는 날짜 경과로 건너뜀");
				return;
			}
		}
		Queue.log(this, head + " · 확인 시작");
		try {
			Printer printer = new Printer(job.getJSONObject("printer"));
			// Gives Wi-Fi up to five tries, 1.5 s apart, to come back after wake. If all fail,
			// print's own network lookup raises the error.
			if(wait) for(int tries = 0; tries < 5; ++tries) {
				try {
					Printer.lan(this, printer.ip);
					break;
				} catch(IOException network) {
					Thread.sleep(1500);
				}
			}
			report(head + " · " + printer.print(this, job.getInt("pattern"), job.getBoolean("high"),
					job.getInt("copies"), wait));
		} catch(Exception e) {
			report(head + " · " + Printer.message(e));
		}
	}
	@Override public void onDestroy() {
		// Shutdown lets an already queued task finish.
		worker.shutdown();
		super.onDestroy();
	}
	@Override public IBinder onBind(Intent i) {
		return null;
	}
}
