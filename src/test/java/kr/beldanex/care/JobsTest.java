/*
 * One test per job in ../shared/jobs.md, run from Main as a person would, against the printer
 * stand-in (stubs/printer start) and the Lan host stand-in.
 */
package kr.beldanex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	Main main;

	@Before public void open() throws Exception {
		Lan.wifi(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test public void searchFindsThePrinterOnTheLan() throws Exception {
		main.search.performClick();
		assertEquals(1, Lan.answer(main, "_ipp._tcp"));
		Lan.until(() -> main.printers.size() == 1);
		assertEquals("Example Care Test Printer", main.printers.get(0).model);
		assertTrue(main.printers.get(0).uid.startsWith("urn:uuid:"));
		shadowOf(Looper.getMainLooper()).idleFor(13, TimeUnit.SECONDS);
		assertTrue(main.search.isEnabled());
		assertEquals("검색 완료 · 프린터 1대", main.status.getText().toString());
	}
}
