/*
 * The rules and error paths that the jobs rest on, grouped by class.
 */
package kr.beldanex.care;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * A zone without daylight-saving changes, so wall times map to instants one to one.
	 */
	static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

	/**
	 * Turns a local date-time in the given zone into epoch milliseconds, the unit Plan.next works
	 * in.
	 */
	static long at(String local, ZoneId zone) { return LocalDateTime.parse(local).atZone(zone).toInstant().toEpochMilli(); }

	/**
	 * Asserts the exception type and returns its message for comparison.
	 */
	static String message(Class<? extends Throwable> type, ThrowingRunnable code) {
		return assertThrows(type, code::run).getMessage();
	}
	/**
	 * Lets test lambdas throw checked exceptions; message adapts it to assertThrows through a
	 * method reference.
	 */
	interface ThrowingRunnable { void run() throws Exception; }

	@Test public void planFindsTheNextTimeInItsRange() {
		// 2027-01-04 is a Monday.
		Plan once = new Plan("2027-01-04", "", "09:00", 0);
		assertEquals(at("2027-01-04T09:00", SEOUL), once.next(at("2027-01-01T00:00", SEOUL), SEOUL));
		// A once plan asked from its own due instant has no later time and returns 0.
		assertEquals(0, once.next(at("2027-01-04T09:00", SEOUL), SEOUL));
		// 10:00 on Monday is after that day's 09:00, so today's time has already passed in the
		// cases below.
		long monday = at("2027-01-04T10:00", SEOUL);
		// Mask 128 counts every other day from the start date: from Jan 4 the candidates are 4, 6,
		// 8, so the next is Jan 6.
		assertEquals(at("2027-01-06T09:00", SEOUL), new Plan("2027-01-04", "2027-01-31", "09:00", 128).next(monday, SEOUL));
		// Starting Jan 3 shifts the candidates to 3, 5, 7, so the next is Jan 5.
		assertEquals(at("2027-01-05T09:00", SEOUL), new Plan("2027-01-03", "2027-01-31", "09:00", 128).next(monday, SEOUL));
		// Mask 5 is bits 0 and 2, Monday and Wednesday, so Wednesday Jan 6 follows.
		assertEquals(at("2027-01-06T09:00", SEOUL), new Plan("2027-01-04", "2027-01-31", "09:00", 5).next(monday, SEOUL));
		// Mask 1 is Monday alone, so the next is the following Monday, Jan 11.
		assertEquals(at("2027-01-11T09:00", SEOUL), new Plan("2027-01-04", "2027-01-31", "09:00", 1).next(monday, SEOUL));
		// The range ends Jan 5 and Wednesday Jan 6 falls outside it, so nothing is left and the
		// result is 0.
		assertEquals(0, new Plan("2027-01-04", "2027-01-05", "09:00", 5).next(monday, SEOUL));
		// 02:30 does not exist in New York on 2026-03-08, so that day is skipped.
		ZoneId york = ZoneId.of("America/New_York");
		// Mask 127 is every day, so the day with no 02:30 is skipped for Mar 9.
		assertEquals(at("2026-03-09T02:30", york),
				new Plan("2026-03-08", "2026-03-10", "02:30", 127).next(at("2026-03-07T12:00", york), york));
		assertEquals("시작일과 종료일을 확인해 주세요.",
				message(IllegalArgumentException.class, () -> new Plan("2027-01-04", "2027-01-03", "09:00", 127)));
		// Mask 129 combines the every-other-day value 128 with a weekday bit and is refused with
		// the range message.
		assertEquals("시작일과 종료일을 확인해 주세요.",
				message(IllegalArgumentException.class, () -> new Plan("2027-01-04", "2027-01-05", "09:00", 129)));
	}

	@Test public void planLabelsItsRepeat() {
		String[] labels = new String[4];
		// Masks 0, 128, 127 and 5 cover the once, every-other-day, daily and weekday labels.
		int[] masks = {0, 128, 127, 5};
		for (int i = 0; i < 4; i++) labels[i] = new Plan("2027-01-04", "2027-01-31", "09:00", masks[i]).label();
		assertArrayEquals(new String[]{"한 번", "격일", "매일", "매주 월·수"}, labels);
	}

	/**
	 * A job on a fixed private-address printer with the given uid, test index 1, normal quality,
	 * one copy.
	 */
	static JSONObject job(String uid) throws Exception {
		return Queue.work(new Printer("10.77.0.2", 8631, "/ipp/print", false, "모델", uid, "준비"), 1, false, 1);
	}

	@Test public void queueAddRefusesBadPlans() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		String tomorrow = LocalDate.now().plusDays(1).toString();
		Plan daily = new Plan(tomorrow, tomorrow, "09:00", 127);
		// A once plan starting yesterday has no future time, so it is refused.
		assertEquals("30초 이상 뒤의 유효한 인쇄 날짜와 시간을 선택하세요.", message(IllegalArgumentException.class,
				() -> Queue.add(app, job("u"), new Plan(LocalDate.now().minusDays(1).toString(), "", "09:00", 0))));
		// A printer without a uid cannot be scheduled.
		assertEquals("장비 고유 번호를 확인할 수 없어 예약할 수 없습니다.",
				message(IllegalArgumentException.class, () -> Queue.add(app, job(""), daily)));
		Queue.add(app, job("u"), daily);
		// The same uid, time and test is refused as a duplicate, while another uid at the same
		// time is accepted below.
		assertEquals("같은 시간에 같은 테스트가 예약돼 있습니다.",
				message(IllegalArgumentException.class, () -> Queue.add(app, job("u"), daily)));
		Queue.add(app, job("other"), daily);
		JSONArray plans = Queue.read(app, "plans");
		while (plans.length() < 48) plans.put(plans.getJSONObject(0));
		Queue.store(app, plans);
		assertEquals("예약은 최대 48개까지 가능합니다.",
				message(IllegalArgumentException.class, () -> Queue.add(app, job("third"), daily)));
	}

	@Test public void queueClaimsDuePlansAndDropsFinishedOnes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		String today = LocalDate.now().toString(), later = LocalDate.now().plusDays(5).toString();
		long now = System.currentTimeMillis();
		// Plan a is daily over five days, b runs once today; both are already due, with a due
		// earlier than b.
		JSONArray plans = new JSONArray()
				.put(job("u").put("id", "a").put("start", today).put("end", later).put("mask", 127).put("time", "00:00").put("due", now - 1000))
				.put(job("u").put("id", "b").put("start", today).put("end", today).put("mask", 0).put("time", "00:00").put("due", now - 500));
		Queue.store(app, plans);
		assertEquals("a", Queue.claim(app, now).getString("id"));
		assertEquals("b", Queue.claim(app, now).getString("id"));
		// With both claimed, no due plan remains.
		assertNull(Queue.claim(app, now));
		plans = Queue.read(app, "plans");
		// b had no time left and was dropped; a was kept and rearmed.
		assertEquals(1, plans.length());
		// a's next time is tomorrow at 00:00 in the system zone.
		assertEquals(at(LocalDate.now().plusDays(1) + "T00:00", ZoneId.systemDefault()), plans.getJSONObject(0).getLong("due"));
		// A zone change drops a plan with no time left.
		Queue.store(app, plans.put(new JSONObject(plans.getJSONObject(0).toString()).put("id", "c").put("end", today).put("mask", 0)));
		// Plan c is a once plan whose 00:00 today has passed, so the recompute drops it and leaves
		// only a.
		Queue.timezone(app);
		assertEquals(1, Queue.read(app, "plans").length());
	}

	@Test public void queueLogKeepsTheNewestForty() {
		Application app = RuntimeEnvironment.getApplication();
		// 41 entries with a cap of 40: the first entry, "기록 0", is the one dropped.
		for (int i = 0; i < 41; i++) Queue.log(app, "기록 " + i);
		JSONArray history = Queue.read(app, "history");
		assertEquals(40, history.length());
		// Newest first, so index 0 is the last entry logged and index 39 is the second.
		assertTrue(history.optString(0).endsWith("기록 40"));
		assertTrue(history.optString(39).endsWith("기록 1"));
	}

	@Test public void printerTakesOnlyPrivateIpv4OnTheSameLan() throws Exception {
		// A leading zero in an octet makes the address malformed.
		assertEquals("IPv4 주소를 확인하세요.", message(IOException.class, () -> Printer.v4("10.01.0.1")));
		assertEquals("IP 숫자 범위 오류", message(IOException.class, () -> Printer.v4("10.0.0.256")));
		// Public, loopback and unspecified addresses are refused.
		for (String refused : new String[]{"8.8.8.8", "127.0.0.1", "0.0.0.0"})
			assertEquals("같은 내부망의 사설 IPv4만 가능합니다.", message(IOException.class, () -> Printer.v4(refused)));
		// The three private ranges and link-local 169.254/16 are accepted.
		for (String taken : new String[]{"10.0.0.1", "172.31.255.1", "192.168.200.9", "169.254.1.1"})
			assertEquals("/" + taken, Printer.v4(taken).toString());
		byte[] host = {10, 77, 0, 1}, printer = {10, 77, 1, (byte) 200};
		assertTrue(Printer.sameLan(host, printer, 23));
		assertFalse(Printer.sameLan(host, printer, 24));
		// A prefix of 0 is refused, and so is a 16-byte IPv6 address.
		assertFalse(Printer.sameLan(host, printer, 0));
		assertFalse(Printer.sameLan(host, new byte[16], 8));
		// Without Lan.wifi the shadow has no network containing the address.
		assertEquals("휴대폰과 프린터를 같은 Wi-Fi에 연결하세요.",
				message(IOException.class, () -> Printer.lan(RuntimeEnvironment.getApplication(), "192.168.0.20")));
	}

	@Test public void printerFindTriesPathsInOrderAndStopsOnRefusal() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Lan.wifi(app);
		String[] stand = Lan.printer();
		// The path "nope" fails and find falls back to /ipp/print.
		Printer found = Printer.find(app, stand[0], Integer.parseInt(stand[1]), "nope", false);
		assertEquals("/ipp/print", found.path);
		// A refused connection on port 1 ends the search with its own message instead of trying
		// further paths.
		assertEquals("연결되지 않음", Printer.message(assertThrows(IOException.class, () -> Printer.find(app, stand[0], 1, "", false))));
	}

	@Test public void printerMessagesNameTheFault() {
		assertEquals("응답 시간 초과", Printer.message(new SocketTimeoutException("x")));
		assertEquals("짧은 설명", Printer.message(new IOException("짧은 설명")));
		// A message of 120 characters is replaced by the generic text plus the exception's simple
		// class name.
		assertEquals("연결 또는 설정 확인 · IOException", Printer.message(new IOException("x".repeat(120))));
		// EOFException gets the generic text even though its message is short.
		assertEquals("연결 또는 설정 확인 · EOFException", Printer.message(new EOFException("끝")));
	}

	/**
	 * Builds an Ipp whose attributes come from name/value pairs, each value split on spaces into a
	 * list.
	 */
	static Ipp ipp(String... pairs) {
		Ipp ipp = new Ipp();
		for (int i = 0; i < pairs.length; i += 2) ipp.values.put(pairs[i], Arrays.asList(pairs[i + 1].split(" ")));
		return ipp;
	}

	/**
	 * The smallest attribute set the mode checks accept: state 3 with both raster formats.
	 */
	static final String[] READY = {"printer-state", "3", "document-format-supported", "image/pwg-raster image/urf"};

	static Ipp ready(String... more) {
		String[] all = Arrays.copyOf(READY, READY.length + more.length);
		System.arraycopy(more, 0, all, READY.length, more.length);
		return ipp(all);
	}

	@Test public void ippModeRefusesWhatThePrinterCannotDo() {
		assertEquals("프린터 상태 확인 필요 · 상태 미확인", message(IOException.class, () -> ipp().mode(false, 0)));
		assertEquals("프린터 상태 확인 필요 · 접수 중지", message(IOException.class,
				() -> ready("printer-is-accepting-jobs", "0").mode(false, 0)));
		// The listed operations lack Print-Job, which has the id 2 in IPP.
		assertEquals("IPP 직접 인쇄 미지원", message(IOException.class, () -> ready("operations-supported", "4 11").mode(false, 0)));
		// A printer that lists only Letter media is refused.
		assertEquals("A4 용지 미지원", message(IOException.class, () -> ready("media-supported", "na_letter_8.5x11in").mode(false, 0)));
		assertEquals("흑백 장비입니다. 검정 테스트를 선택하세요.", message(IOException.class, () -> ready("color-supported", "0").mode(false, 2)));
		// High quality is refused when the printer lists no print-quality-supported values.
		assertEquals("요청한 인쇄 품질을 확인할 수 없습니다.", message(IOException.class, () -> ready().mode(true, 0)));
		// Neither the 150 dpi PWG offer nor the URF offer gives a usable A4 colour mode.
		assertEquals("지원할 A4 컬러 PWG/URF 형식 또는 해상도가 없습니다.", message(IOException.class,
				() -> ready("pwg-raster-document-resolution-supported", "150", "urf-supported", "RS300").mode(false, 0)));
	}

	@Test public void ippModeChoosesFormatAndResolution() throws Exception {
		// With normal quality the lower resolution, 300, is chosen from 300 and 600.
		Ipp.Mode mode = ready("pwg-raster-document-resolution-supported", "300 600").mode(false, 0);
		assertEquals("PWG 300", (mode.urf ? "URF " : "PWG ") + mode.dpi);
		// High quality with print qualities 4 and 5 listed selects 600 dpi and sets quality.
		mode = ready("pwg-raster-document-resolution-supported", "300 600", "print-quality-supported", "4 5").mode(true, 0);
		assertEquals("PWG 600 true", (mode.urf ? "URF " : "PWG ") + mode.dpi + " " + mode.quality);
		// PWG lists only sgray_8, so URF is chosen; its 300-600 range gives 600, and with 600 in
		// printer-resolution-supported resolution is set.
		mode = ready("pwg-raster-document-type-supported", "sgray_8", "pwg-raster-document-resolution-supported", "300",
				"urf-supported", "CP1,SRGB24,RS300-600", "printer-resolution-supported", "600").mode(false, 0);
		assertEquals("URF 600 true", (mode.urf ? "URF " : "PWG ") + mode.dpi + " " + mode.resolution);
	}

	@Test public void ippParseChecksVersionAndRequestId() throws Exception {
		// Nine bytes: version 1.1, status 0, request id 7 and end tag 3.
		byte[] reply = ByteBuffer.allocate(9).putShort((short) 0x0101).putShort((short) 0).putInt(7).put((byte) 3).array();
		assertEquals(0, Ipp.parse(reply, 7, true).status);
		assertEquals("IPP 요청 번호 불일치", message(IOException.class, () -> Ipp.parse(reply, 8, true)));
		// The same valid reply is refused when the last argument is false.
		assertEquals("프린터 모델 확인 실패", message(IOException.class, () -> Ipp.parse(reply, 7, false)));
		// Changing the first byte makes the major version 3, which is refused.
		reply[0] = 3;
		assertEquals("IPP 버전 오류", message(IOException.class, () -> Ipp.parse(reply, 7, true)));
	}

	@Test public void rasterChecksItsRangeAndWritesHeaders() throws Exception {
		// Each case is {dpi, index, copies}: copies 0 or 100, index 6, and 71 or 1201 dpi are all
		// outside the accepted ranges.
		for (int[] bad : new int[][]{{300, 0, 0}, {300, 0, 100}, {300, 6, 1}, {71, 0, 1}, {1201, 0, 1}})
			assertEquals("부수 또는 해상도를 확인하세요.",
					message(IOException.class, () -> Raster.make(false, bad[0], false, bad[1], bad[2])));
		ByteBuffer urf = ByteBuffer.wrap(Raster.make(true, 300, true, 1, 2));
		assertEquals("UNIRAST", new String(urf.array(), 0, 7, "US-ASCII"));
		// The int after the 8-byte magic holds 2, the copies passed to make.
		assertEquals(2, urf.getInt(8));
		assertEquals(List.of(24, 1, 1, 5), List.of((int) urf.get(12), (int) urf.get(13), (int) urf.get(14), (int) urf.get(15)));
		// A4 at 300 dpi: 210 mm / 25.4 × 300 = 2480.3 and 297 mm / 25.4 × 300 = 3507.9, both
		// truncated.
		assertEquals(List.of(2480, 3507, 300), List.of(urf.getInt(24), urf.getInt(28), urf.getInt(32)));
		ByteBuffer pwg = ByteBuffer.wrap(Raster.make(false, 600, false, 0, 1));
		assertEquals("RaS2PwgRaster", new String(pwg.array(), 0, 13, "US-ASCII"));
		// Offsets are shifted by the 4-byte sync word; at 600 dpi A4 is 4960 × 7015, and 4960
		// pixels × 3 bytes give 14880 bytes per line.
		assertEquals(List.of(600, 4960, 7015, 14880), List.of(pwg.getInt(4 + 276), pwg.getInt(4 + 372), pwg.getInt(4 + 376), pwg.getInt(4 + 392)));
		// The page-size name is written into the PWG header as text.
		assertEquals("iso_a4_210x297mm", new String(pwg.array(), 4 + 1732, 16, "US-ASCII"));
	}
}
