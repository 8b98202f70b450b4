/*
 * Start example (README): launches Main under Robolectric on the Lan host stand-in, presses
 * "프린터 검색" against the printer stand-in (stubs/printer start) and prints what the screen shows.
 * With -Dcare.print=true it then prints a test page now and prints the history and the spool.
 */
package kr.beldanex.care;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test public void start() throws Exception {
		Lan.wifi(RuntimeEnvironment.getApplication());
		// setup() takes the activity through create, start and resume, so the views used below
		// exist before any click.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.search.performClick();
		Lan.answer(main, "_ipp._tcp");
		Lan.answer(main, "_ipps._tcp");
		// Found printers must be listed before the main looper is advanced and the screen is
		// printed.
		Lan.until(() -> !main.printers.isEmpty());
		// Advances the main looper 13 seconds, running any main-thread work due by then, so the
		// printed screen shows its results.
		shadowOf(Looper.getMainLooper()).idleFor(13, TimeUnit.SECONDS);
		screen(main.scroll);
		// Stops unless the property is true and a printer was found, since the next step picks the
		// group's first child.
		if (!Boolean.getBoolean("care.print") || main.printers.isEmpty()) return;
		main.printerGroup.check(main.printerGroup.getChildAt(0).getId());
		// Finds the button by its visible text among the page's touchable views; every match is
		// clicked.
		for (View view : main.page.getTouchables())
			if (view instanceof TextView && "지금 인쇄".contentEquals(((TextView) view).getText())) view.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work queued by the dialog's confirm button.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services instead of running them, so the intent is taken
		// here and the service is created and started by hand.
		Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(PrintService.class, job).create().startCommand(0, 1);
		// Waits until the newest history entry no longer ends with "확인 시작"; an empty history
		// yields that default, so the wait continues.
		Lan.until(() -> !Queue.read(main, "history").optString(0, "확인 시작").endsWith("확인 시작"));
		System.out.println("인쇄 기록: " + Queue.read(main, "history").getString(0));
		// list() returns null when the directory is missing, which is printed as "-".
		String[] spool = new File(System.getProperty("care.spool", "/tmp/care-printer/spool")).list();
		System.out.println("spool: " + (spool == null ? "-" : Arrays.toString(spool)));
	}

	/**
	 * Walks the view tree depth first, printing each EditText as hint and text and each other
	 * TextView as its text.
	 */
	static void screen(View view) {
		if (view instanceof EditText)
			System.out.println(((EditText) view).getHint() + ": " + ((EditText) view).getText());
		else if (view instanceof TextView)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i));
	}
}
