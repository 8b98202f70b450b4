/*
 * Stores scheduled print plans and a run history in the "local" SharedPreferences as JSON arrays.
 * Each plan holds the job, its Plan fields and the next due time. arm keeps one exact alarm set
 * for the earliest due plan, which starts PrintService. claim hands a due plan to the service and
 * advances or drops it. Methods that change data are synchronized on the class, and most of them
 * re-arm the alarm and broadcast a change.
 */
package kr.beldanex.care;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Persistence and conversion of user-approved work into due schedules.
final class Queue {
	static SharedPreferences prefs(Context c) { return c.getSharedPreferences("local", Context.MODE_PRIVATE); }
	static JSONArray read(Context c, String key) {
		// A missing key yields an empty array; corrupt stored JSON raises an error instead of
		// being reset.
		try { return new JSONArray(prefs(c).getString(key, "[]")); }
		catch(Exception e) { throw new IllegalStateException("보관 기록을 읽을 수 없습니다."); }
	}
	/**
	 * Formats month, day, weekday and 24-hour time in the Korean locale and the device's time
	 * zone.
	 */
	static String date(long t) {
		return Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("MM.dd (E) HH:mm", Locale.KOREA));
	}
	static void change(Context c) {
		// The broadcast is limited to this package.
		c.sendBroadcast(new Intent("kr.beldanex.care.CHANGE").setPackage(c.getPackageName()));
	}
	static synchronized void log(Context c, String text) {
		JSONArray next = new JSONArray().put(date(System.currentTimeMillis()) + "   " + text);
		JSONArray old = read(c, "history");
		// Adds up to 39 older entries behind the newest, keeping at most 40 entries, newest first.
		for(int i = 0; i < Math.min(39, old.length()); ++i) next.put(old.optString(i));
		prefs(c).edit().putString("history", next.toString()).commit();
		change(c);
	}
	static boolean allowed(Context c) {
		// Below API 31, exact alarms need no special permission.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
	}
	static PendingIntent trigger(Context c) {
		Intent i = new Intent(c, PrintService.class).setAction("kr.beldanex.care.ALARM");
		// A fixed request code with FLAG_UPDATE_CURRENT always yields the same PendingIntent, so
		// each arm replaces the one alarm instead of adding another.
		return PendingIntent.getForegroundService(c, 187, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	static synchronized void arm(Context c) {
		AlarmManager alarms = c.getSystemService(AlarmManager.class);
		JSONArray plans = read(c, "plans");
		long earliest = Long.MAX_VALUE;
		for(int i = 0; i < plans.length(); ++i)
			earliest = Math.min(earliest, plans.optJSONObject(i).optLong("due", Long.MAX_VALUE));
		PendingIntent pending = trigger(c);
		if(earliest == Long.MAX_VALUE) { alarms.cancel(pending); return; }
		// Without exact-alarm permission, the existing alarm is left as it is.
		if(!allowed(c)) return;
		alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
				Math.max(earliest, System.currentTimeMillis() + 1500), pending);
	}
	static Plan plan(JSONObject values) throws JSONException {
		return new Plan(values.getString("start"), values.getString("end"),
				values.getString("time"), values.getInt("mask"));
	}
	static JSONObject work(Printer printer, int pattern, boolean high, int copies) throws JSONException {
		return new JSONObject().put("printer", printer.json()).put("pattern", pattern)
				.put("high", high).put("copies", copies);
	}
	static String summary(JSONObject job) throws JSONException {
		// Indexes Raster.names by pattern, so an out-of-range pattern throws.
		return job.getJSONObject("printer").getString("model") + " · "
				+ Raster.names[job.getInt("pattern")] + " · "
				+ (job.getBoolean("high") ? "고품질" : "일반") + " " + job.getInt("copies") + "부";
	}
	static synchronized long add(Context c, JSONObject job, Plan plan) throws Exception {
		if(!allowed(c)) throw new IllegalArgumentException("알람 및 리마인더 권한을 허용하세요.");
		// Adding 29 999 ms means the first occurrence is at least about 30 s away. next returns 0
		// when there is none.
		long due = plan.next(System.currentTimeMillis() + 29999, ZoneId.systemDefault());
		if(due == 0) throw new IllegalArgumentException("30초 이상 뒤의 유효한 인쇄 날짜와 시간을 선택하세요.");
		Printer printer = new Printer(job.getJSONObject("printer"));
		// A uid is required because print rejects scheduled jobs that have none.
		if(printer.uid.isEmpty()) throw new IllegalArgumentException("장비 고유 번호를 확인할 수 없어 예약할 수 없습니다.");
		JSONArray plans = read(c, "plans");
		if(plans.length() >= 48) throw new IllegalArgumentException("예약은 최대 48개까지 가능합니다.");
		for(int i = 0; i < plans.length(); ++i) {
			JSONObject old = plans.getJSONObject(i);
			// A duplicate has the same due time, printer uid and pattern.
			if(old.getLong("due") == due && old.getJSONObject("printer").getString("uid").equals(printer.uid)
					&& old.getInt("pattern") == job.getInt("pattern"))
				throw new IllegalArgumentException("같은 시간에 같은 테스트가 예약돼 있습니다.");
		}
		// put changes the caller's JSONObject itself.
		JSONObject saved = job.put("id", UUID.randomUUID().toString())
				.put("start", plan.start.toString()).put("end", plan.end.toString())
				.put("mask", plan.mask).put("time", plan.time.toString()).put("due", due);
		String previous = plans.toString();
		store(c, plans.put(saved));
		// If arming fails, the previous list is restored, so no plan stays saved without an alarm.
		try { arm(c); } catch(RuntimeException e) { store(c, new JSONArray(previous)); throw e; }
		change(c);
		return due;
	}
	static void store(Context c, JSONArray data) {
		if(!prefs(c).edit().putString("plans", data.toString()).commit())
			throw new IllegalStateException("예약 저장 실패");
	}
	static synchronized void remove(Context c, String id) {
		JSONArray old = read(c, "plans");
		// Removes only the first match. An unknown id still rewrites the list and re-arms.
		for(int i = 0; i < old.length(); ++i) if(id.equals(old.optJSONObject(i).optString("id"))) {
			old.remove(i); break;
		}
		store(c, old);
		arm(c); change(c);
	}
	static synchronized void timezone(Context c) throws Exception {
		JSONArray old = read(c, "plans");
		// Going backwards keeps remove(i) from shifting entries that have not been visited yet.
		for(int i = old.length() - 1; i >= 0; --i) {
			JSONObject item = old.getJSONObject(i);
			// now - 1 lets an occurrence at exactly the current millisecond still count. Plans
			// with no future occurrence are dropped.
			long next = plan(item).next(System.currentTimeMillis() - 1, ZoneId.systemDefault());
			if(next > 0) item.put("due", next); else old.remove(i);
		}
		store(c, old);
		arm(c);
		log(c, "시간대 변경 · 현재 시각으로 예약을 다시 계산했습니다.");
	}
	/**
	 * Returns one due plan per call. The copy is taken before the due time advances, so the caller
	 * sees the due it reached, which runJob checks for staleness. Storing and re-arming before
	 * returning keeps a crash during printing from repeating this occurrence.
	 */
	static synchronized JSONObject claim(Context c, long now) throws Exception {
		JSONArray old = read(c, "plans");
		for(int i = 0; i < old.length(); ++i) {
			JSONObject item = old.getJSONObject(i);
			if(item.getLong("due") > now) continue;
			JSONObject copy = new JSONObject(item.toString());
			long next = plan(item).next(now, ZoneId.systemDefault());
			if(next == 0) old.remove(i); else item.put("due", next);
			store(c, old);
			arm(c); change(c);
			return copy;
		}
		// Re-arms even when nothing is due, such as after an early alarm.
		arm(c);
		return null;
	}
}
