/*
 * The app's one screen, built in code: searches the LAN or takes a printer by address, prints a
 * test page now through PrintService, adds and deletes scheduled plans in Queue, and shows the
 * plans and the print history. Network work runs on a background pool and posts back to the main
 * thread; the lists are redrawn on each kr.beldanex.care.CHANGE broadcast while the screen shows.
 */
package kr.beldanex.care;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
	/**
	 * Each printer's radio row gets the id of its list position plus one (add sets the id to the
	 * size after appending), and work() subtracts one to read it back, so this list must only grow
	 * and keep its order.
	 */
	final List<Printer> printers = new ArrayList<>();
	/**
	 * Printer probes run on these four threads; onDestroy shuts the pool down so it takes no new
	 * tasks.
	 */
	final ExecutorService net = Executors.newFixedThreadPool(4);
	/**
	 * The search in progress, if any; search() closes it before starting another, and onDestroy
	 * closes it too.
	 */
	Discovery discovery;
	LinearLayout page, plans;
	ScrollView scroll;
	TextView status, history, historyTitle;
	Button search;
	EditText ip, port, path, copies, start, end, time;
	Switch tls;
	RadioGroup printerGroup;
	Spinner pattern, repeat;
	CheckBox high;
	/**
	 * Index i is the weekday written at position i of the label string, so the first box is Monday
	 * and sets bit 0 in mask(), the third sets bit 2.
	 */
	final CheckBox[] days = new CheckBox[7];
	/**
	 * Registered only between onStart and onStop, so the lists are redrawn on a change only while
	 * the screen is started.
	 */
	final BroadcastReceiver changed = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) { refresh(); }
	};

	/**
	 * Each helper appends its view to page as it creates it, so the order of these calls is the
	 * order on screen.
	 */
	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(32, 16, 32, 32);
		scroll = new ScrollView(this);
		scroll.addView(page);
		setContentView(scroll);
		status = text("검색 버튼을 누르거나 주소를 입력하세요.");
		search = button("프린터 검색", this::search);
		ip = field("IP 주소 (예: 192.168.0.20)", "", InputType.TYPE_CLASS_TEXT);
		port = field("포트", "631", InputType.TYPE_CLASS_NUMBER);
		path = field("경로 (예: ipp/print)", "", InputType.TYPE_CLASS_TEXT);
		tls = new Switch(this);
		tls.setText("보안 연결 (IPPS)");
		page.addView(tls);
		button("직접 추가", this::manual);
		text("프린터");
		printerGroup = new RadioGroup(this);
		page.addView(printerGroup);
		pattern = spinner(Raster.names);
		high = new CheckBox(this);
		high.setText("고품질");
		page.addView(high);
		copies = field("부수 (1~99)", "1", InputType.TYPE_CLASS_NUMBER);
		button("지금 인쇄", this::printNow);
		text("예약");
		// The schedule range defaults to today through 30 days later; a start date past that end
		// is refused when the plan is built.
		start = field("시작일 (yyyy-MM-dd)", LocalDate.now().toString(), InputType.TYPE_CLASS_TEXT);
		end = field("종료일 (yyyy-MM-dd)", LocalDate.now().plusDays(30).toString(), InputType.TYPE_CLASS_TEXT);
		time = field("시각 (HH:mm)", "09:00", InputType.TYPE_CLASS_TEXT);
		// The chosen position becomes the plan's mask in mask(): 0 for once, 128 for every other
		// day, weekday bits for the third.
		repeat = spinner(new String[]{"한 번", "격일", "요일 반복"});
		LinearLayout week = new LinearLayout(this);
		for (int i = 0; i < 7; i++) {
			days[i] = new CheckBox(this);
			days[i].setText("월화수목금토일".substring(i, i + 1));
			// All seven days start checked, so the weekly repeat defaults to mask 127, which the
			// plan labels as daily.
			days[i].setChecked(true);
			week.addView(days[i]);
		}
		page.addView(week);
		button("예약 추가", this::schedule);
		text("예약 목록");
		plans = new LinearLayout(this);
		plans.setOrientation(LinearLayout.VERTICAL);
		page.addView(plans);
		historyTitle = text("인쇄 기록");
		history = text("");
		// Notification permission is requested at runtime only on API 33 and later, the first
		// level that has it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		// Handles a launch from a notification; onNewIntent covers the case where this screen
		// already exists.
		show(getIntent());
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		show(intent);
	}

	/** A notification opens the screen with the "history" action, which scrolls to the history. */
	void show(Intent intent) {
		// The scroll is posted so it runs after layout; before layout historyTitle.getTop() is
		// still 0.
		if (intent != null && "history".equals(intent.getAction()))
			scroll.post(() -> scroll.scrollTo(0, historyTitle.getTop()));
	}

	@Override protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("kr.beldanex.care.CHANGE");
		// From API 33 a receiver for a non-system action must declare whether it is exported; not
		// exported means only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(changed, filter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(changed, filter);
		// Redraws once on start because changes made while stopped sent their broadcast when no
		// receiver was registered.
		refresh();
	}

	@Override protected void onStop() {
		unregisterReceiver(changed);
		super.onStop();
	}

	@Override protected void onDestroy() {
		// Tasks already running on the pool may still finish after this point.
		if (discovery != null) discovery.close();
		net.shutdown();
		super.onDestroy();
	}

	/**
	 * text, button, field and spinner all create a view, append it to page and return it for later
	 * reads.
	 */
	TextView text(String value) {
		TextView view = new TextView(this);
		view.setText(value);
		page.addView(view);
		return view;
	}

	Button button(String label, Runnable action) {
		Button view = new Button(this);
		view.setText(label);
		view.setOnClickListener(v -> action.run());
		page.addView(view);
		return view;
	}

	EditText field(String hint, String value, int type) {
		EditText view = new EditText(this);
		view.setHint(hint);
		view.setText(value);
		view.setInputType(type);
		page.addView(view);
		return view;
	}

	Spinner spinner(String[] items) {
		Spinner view = new Spinner(this);
		view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
		page.addView(view);
		return view;
	}

	/**
	 * Disables the search button so only one search runs; it stays disabled until searchDone runs.
	 */
	void search() {
		if (discovery != null) discovery.close();
		search.setEnabled(false);
		status.setText("프린터 검색 중…");
		(discovery = new Discovery(this)).start();
	}

	void searchDone() {
		search.setEnabled(true);
		// The count covers the whole list, so printers added by address are included.
		status.setText("검색 완료 · 프린터 " + printers.size() + "대");
	}

	/**
	 * A bad port is reported before any network work starts; address and path problems come back
	 * through probe's failure branch.
	 */
	void manual() {
		try {
			int number = Integer.parseInt(port.getText().toString().trim());
			status.setText("프린터 확인 중…");
			probe(ip.getText().toString().trim(), number, path.getText().toString().trim(), tls.isChecked(), true);
		} catch (NumberFormatException e) {
			status.setText("포트 번호를 확인하세요.");
		}
	}

	/** Reads the printer off the main thread; only a manual add reports its failure. */
	void probe(String address, int number, String rp, boolean secure, boolean manual) {
		// Printer.find blocks on the network, so it runs on the pool and hands the result back
		// with runOnUiThread, since views may only be touched on the main thread.
		net.execute(() -> {
			try {
				Printer found = Printer.find(this, address, number, rp, secure);
				runOnUiThread(() -> add(found, manual));
			} catch (Exception e) {
				// Probes started by a search pass manual as false, so their failures leave the
				// status untouched.
				if (manual) runOnUiThread(() -> status.setText("추가 실패 · " + Printer.message(e)));
			}
		});
	}

	void add(Printer found, boolean manual) {
		// A printer is a duplicate when its URI matches, or when it has a non-empty uid equal to
		// one already listed; an empty uid never matches, so such printers are told apart by URI
		// alone.
		for (Printer p : printers)
			if (p.uri().equals(found.uri()) || !found.uid.isEmpty() && found.uid.equals(p.uid)) return;
		printers.add(found);
		RadioButton row = new RadioButton(this);
		// Ids run 1, 2, 3… in order of adding, keeping id 0 unused; the first row added is checked
		// at once.
		row.setId(printers.size());
		row.setText(found.model + "\n" + found.uri() + " · " + found.state);
		printerGroup.addView(row);
		if (printers.size() == 1) printerGroup.check(1);
		if (manual) status.setText("추가됨 · " + found.model);
	}

	JSONObject work() throws Exception {
		int checked = printerGroup.getCheckedRadioButtonId();
		// getCheckedRadioButtonId returns -1 when nothing is checked, so any value below 1 means
		// no printer is chosen.
		if (checked < 1) throw new IllegalArgumentException("프린터를 먼저 찾아 선택하세요.");
		// A non-numeric copies field throws NumberFormatException here, which input() turns into
		// the field hint.
		return Queue.work(printers.get(checked - 1), pattern.getSelectedItemPosition(), high.isChecked(),
				Integer.parseInt(copies.getText().toString().trim()));
	}

	/**
	 * The action runs only on the positive button; cancel just closes the dialog.
	 */
	void confirm(String title, String message, Runnable action) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("확인", (d, w) -> action.run()).setNegativeButton("취소", null).show();
	}

	void printNow() {
		try {
			// The job is built before the dialog opens, so edits made while it is shown do not
			// change what is sent.
			JSONObject job = work();
			confirm("지금 인쇄", Queue.summary(job), () -> {
				// The job crosses to PrintService as its JSON text in the "job" extra.
				startForegroundService(new Intent(this, PrintService.class).putExtra("job", job.toString()));
				status.setText("인쇄 요청 · 결과는 알림과 인쇄 기록에 표시됩니다.");
			});
		} catch (Exception e) { status.setText(input(e)); }
	}

	/**
	 * For example, Monday and Wednesday checked give 1 | 4 = 5, and all seven give 127.
	 */
	int mask() {
		// Position 0 gives 0 (once) and position 1 gives 128 (every other day).
		if (repeat.getSelectedItemPosition() < 2) return repeat.getSelectedItemPosition() * 128;
		int mask = 0;
		for (int i = 0; i < 7; i++) if (days[i].isChecked()) mask |= 1 << i;
		// Weekly repeat with no day checked would never print, so it is refused here.
		if (mask == 0) throw new IllegalArgumentException("요일을 하나 이상 선택하세요.");
		return mask;
	}

	void schedule() {
		try {
			JSONObject job = work();
			// Building the plan checks the dates, time and mask; a bad range throws before any
			// dialog is shown.
			Plan plan = new Plan(start.getText().toString().trim(), end.getText().toString().trim(),
					time.getText().toString().trim(), mask());
			confirm("예약 추가", Queue.summary(job) + "\n" + plan.label() + " " + plan.time, () -> {
				try {
					// Queue.add returns the next due time, which is shown formatted by Queue.date.
					status.setText("예약됨 · 다음 인쇄 " + Queue.date(Queue.add(this, job, plan)));
				} catch (Exception e) {
					status.setText(input(e));
					// When exact alarms are not permitted, the failure message is shown and the
					// system settings page for this package is opened so the user can grant it;
					// the plan is not stored.
					if (!Queue.allowed(this)) startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
							Uri.parse("package:" + getPackageName())));
				}
			});
		} catch (Exception e) { status.setText(input(e)); }
	}

	static String input(Exception e) {
		// Parse failures from any of the fields share one hint, since the exception does not say
		// which field was wrong.
		if (e instanceof NumberFormatException || e instanceof DateTimeParseException)
			return "날짜(yyyy-MM-dd), 시각(HH:mm), 부수와 포트를 확인하세요.";
		// Validation errors carry a message meant for the user and are shown as they are;
		// everything else goes through Printer.message.
		return e instanceof IllegalArgumentException || e instanceof IllegalStateException
				? e.getMessage() : Printer.message(e);
	}

	/**
	 * Rebuilds the plan rows from stored data each time instead of editing them in place, so a
	 * deleted plan disappears only when the change broadcast triggers the next refresh.
	 */
	void refresh() {
		plans.removeAllViews();
		try {
			JSONArray saved = Queue.read(this, "plans");
			for (int i = 0; i < saved.length(); i++) {
				JSONObject plan = saved.getJSONObject(i);
				LinearLayout row = new LinearLayout(this);
				TextView label = new TextView(this);
				label.setText(Queue.summary(plan) + "\n" + Queue.plan(plan).label() + " · 다음 "
						+ Queue.date(plan.getLong("due")));
				// Width 0 with weight 1 lets the label take the space the wrap-content delete
				// button leaves.
				row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
				Button delete = new Button(this);
				delete.setText("삭제");
				String id = plan.getString("id");
				// The id is captured per row, so each button removes only its own plan.
				delete.setOnClickListener(v -> Queue.remove(this, id));
				row.addView(delete);
				plans.addView(row);
			}
			JSONArray lines = Queue.read(this, "history");
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < lines.length(); i++) text.append(lines.getString(i)).append('\n');
			// An empty history shows a placeholder; trim drops the final newline.
			history.setText(text.length() == 0 ? "기록 없음" : text.toString().trim());
		} catch (Exception e) { status.setText(input(e)); }
	}
}
