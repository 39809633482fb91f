/*
 * Tests that run the Raspis MIDlet end to end. Each test builds its state through helpers that
 * fill the route and time forms and press their commands. It then checks the result in one of four
 * places: the route list, the MIDlet's package fields, the record stores named "R_<route
 * id>_<column>", or the strings drawn on a recording Graphics. Every helper reads the screen
 * through screen(), which waits until the phone's event thread has run all queued events. start()
 * must run first so that midlet and phone point at a freshly launched instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs Raspis in MicroEmulator's headless phone, with a new memory record store each test, and
 * works its screens as a user does: a command goes to the screen's listener as on its soft key,
 * a key to the canvas. The route forms label their command "ОК" in Cyrillic, the time forms "OK".
 */
public class RaspisTest {
	/**
	 * The running MIDlet; tests read its package fields such as ListRoute, arrayRoute and
	 * arrayRouteID directly.
	 */
	private Raspis midlet;
	/**
	 * Dispatches commands and key codes into the emulated display.
	 */
	private DisplayAccess phone;

	@Before
	public void start() {
		// Launches the emulator on the Raspis class. MIDletBridge then reports that instance as
		// the current MIDlet.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Raspis"});
		midlet = (Raspis) MIDletBridge.getCurrentMIDlet();
		phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	@Test
	public void startListsStoredRoutesByNameWithoutCountDigit() throws Exception {
		// Records are written straight to the store as a kind digit followed by the name in UTF-8.
		// The expected list is sorted by name and drops the digit.
		RecordStore routes = RecordStore.openRecordStore("Route", false);
		for (String route : new String[] {"3Центр", "1Аэропорт", "4Вокзал"}) {
			byte[] data = route.getBytes("UTF-8");
			routes.addRecord(data, 0, data.length);
		}
		// startApp is called again so the MIDlet reads the records added above.
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertEquals("[Аэропорт, Вокзал, Центр]", listed());
	}

	@Test
	public void addRouteAsksColumnNamesOfTwoAndThreeRoutes() throws Exception {
		addRoute("Центр", 1);
		addRoute("Вокзал", 4);
		addRoute("Рынок", 2, "Север", "Юг");
		addRoute("Парк", 3, "А", "Б", "В");
		assertEquals("[Вокзал, Парк, Рынок, Центр]", listed());
		// arrayRoute keeps the kind digit before each name, in the same sorted order as the list.
		assertEquals("[4Вокзал, 3Парк, 2Рынок, 1Центр]", Arrays.toString(midlet.arrayRoute));
		// Index 1 of the sorted list is Парк. Its name is painted red and its column names blue.
		open(1);
		assertEquals("[ff0000 Парк, 0000ff А, 0000ff Б, 0000ff В]", painted());
	}

	@Test
	public void renameKeepsKind() throws Exception {
		addRoute("Аэропорт", 1);
		addRoute("Центр", 2, "А", "Б");
		// Index 1 is Центр, second by name. After it is renamed to Берег, its kind 2 digit stays.
		select(1);
		press("Изменить");
		TextField name = (TextField) ((Form) screen()).get(0);
		assertEquals("Центр", name.getString());
		name.setString("Берег");
		press("ОК");
		assertEquals("[Аэропорт, Берег]", listed());
		assertEquals("[1Аэропорт, 2Берег]", Arrays.toString(midlet.arrayRoute));
	}

	@Test
	public void deleteRemovesRouteAndItsScheduleStores() throws Exception {
		addRoute("Аэропорт", 1);
		addRoute("Вокзал", 3, "А", "Б", "В");
		addRoute("Центр", 1);
		open(1);
		press("Назад");
		// The trailing underscore keeps another route's stores from matching. For example, prefix
		// "R_1_" does not occur in "R_12_3".
		String stores = "R_" + midlet.arrayRouteID[1] + "_";
		// Opening and leaving a three-column route leaves a store for column 3.
		assertTrue(Arrays.toString(RecordStore.listRecordStores()).contains(stores + "3"));
		select(1);
		press("Удалить");
		assertEquals("[Аэропорт, Центр]", listed());
		// After the deletion, the selection falls back to the first route.
		assertEquals(0, midlet.ListRoute.getSelectedIndex());
		assertFalse(Arrays.toString(RecordStore.listRecordStores()).contains(stores));
	}

	@Test
	public void openPaintsSortedTimesWithComingHourInRed() throws Exception {
		Calendar now = Calendar.getInstance();
		// Times are taken relative to now. At 10:00 (600) the keys are 480, 630 and 720: 08:00
		// black, 10:30 red, 12:00 black.
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		TreeMap<Integer, String> colors = new TreeMap<Integer, String>();
		// The red time is clamped to 23:59, so at 23:50 it is 1439 rather than 1460.
		colors.put(Math.min(minutes + 30, 23 * 60 + 59), "ff0000");
		if (minutes >= 120) {
			colors.put(minutes - 120, "000000");
		}
		if (minutes + 120 < 24 * 60) {
			colors.put(minutes + 120, "000000");
		}
		addRoute("Центр", 2, "Север", "Юг");
		open(0);
		// Added in order; the phone's record store hands them back newest first.
		String rows = "";
		// TreeMap iterates by minute, so the expected rows come in time order.
		for (Map.Entry<Integer, String> time : colors.entrySet()) {
			addTime(0, "", time.getKey());
			rows += ", " + time.getValue() + " " + hhmm(time.getKey());
		}
		assertEquals("[ff0000 Центр, 0000ff Север, 0000ff Юг" + rows + "]", painted());
	}

	@Test
	public void upAndDownPageWithinPageCount() throws Exception {
		addRoute("Центр", 1);
		open(0);
		// Forty times fill more than one page.
		for (int i = 0; i < 40; i++) {
			addTime(0, "", i);
		}
		mCanvas canvas = (mCanvas) screen();
		assertTrue(canvas.MaxList > 1);
		// UP on the first page must leave CurrList at 1, the lowest page.
		key(Canvas.UP);
		assertEquals(1, canvas.CurrList);
		// One press more than MaxList shows that DOWN stops at the last page.
		for (int i = 0; i <= canvas.MaxList; i++) {
			key(Canvas.DOWN);
		}
		assertEquals(canvas.MaxList, canvas.CurrList);
		key(Canvas.UP);
		assertEquals(canvas.MaxList - 1, canvas.CurrList);
	}

	@Test
	public void addTimeStoresTimeAndAttributesInChosenColumn() throws Exception {
		addRoute("Аэропорт", 1);
		addRoute("Вокзал", 3, "А", "Б", "В");
		addRoute("Центр", 4);
		open(0);
		// A one-column route stores the attributes after the time, as "07:05эк".
		addTime(0, "эк", 7 * 60 + 5);
		press("Назад");
		open(1);
		// Column index 2 of a three-column route is store 3.
		addTime(2, "", 8 * 60 + 10);
		press("Назад");
		open(2);
		press("Добавить");
		Form form = (Form) screen();
		// On a kind 4 route, OK on an empty form keeps the same form shown. The same holds below
		// with only the first date set, and nothing is stored.
		press("OK");
		((DateField) form.get(0)).setDate(new Date(0));
		press("OK");
		assertSame(form, screen());
		press("Назад");
		// Kind 4 stores the departure in column 1 and the arrival with its attributes in column 2.
		addTime(0, "ск", 9 * 60, 10 * 60 + 30);
		assertEquals("[07:05эк]", records(0, 1));
		assertEquals("[] [] [08:10]", records(1, 1) + " " + records(1, 2) + " " + records(1, 3));
		assertEquals("[09:00] [10:30ск]", records(2, 1) + " " + records(2, 2));
	}

	@Test
	public void deleteTimeByNumberInChosenColumn() throws Exception {
		addRoute("Аэропорт", 1);
		addRoute("Вокзал", 2, "А", "Б");
		open(0);
		addTime(0, "", 9 * 60);
		addTime(0, "", 7 * 60);
		addTime(0, "", 8 * 60);
		// Numbers count times in sorted order. Of 07:00, 08:00 and 09:00, number 2 removes 08:00,
		// while number 9 matches nothing and removes nothing.
		deleteTime(-1, "2");
		deleteTime(-1, "9");
		assertEquals("[07:00, 09:00]", records(0, 1));
		press("Назад");
		open(1);
		addTime(0, "", 7 * 60);
		addTime(1, "", 9 * 60);
		addTime(1, "", 8 * 60);
		// Column 1 of the two-column route holds 08:00 and 09:00, and number 1 removes 08:00.
		deleteTime(1, "1");
		assertEquals("[07:00] [09:00]", records(1, 1) + " " + records(1, 2));
	}

	@Test
	public void deletingDepartureArrivalPairKeepsOtherPairs() throws Exception {
		addRoute("Центр", 4);
		open(0);
		addTime(0, "", 10 * 60, 11 * 60);
		addTime(0, "", 8 * 60, 9 * 60);
		addTime(0, "", 12 * 60, 13 * 60);
		// Pair 2 of the sorted pairs 08/09, 10/11 and 12/13 is removed from both arrays together.
		deleteTime(-1, "2");
		assertEquals("[08:00, 12:00] [09:00, 13:00]",
				Arrays.toString(midlet.arrayThisRoute1) + " " + Arrays.toString(midlet.arrayThisRoute2));
	}

	@Test
	public void storeFailureShowsItsTextInErrorAlert() throws Exception {
		addRoute("Центр", 1);
		RecordStore times = RecordStore.openRecordStore("R_" + midlet.arrayRouteID[0] + "_1", true);
		// An unpadded "7:5" makes the MIDlet's parsing fail when the route opens.
		times.addRecord("7:5".getBytes("UTF-8"), 0, 3);
		times.closeRecordStore();
		open(0);
		// The alert field is private, so reflection reads it to check that it carries the
		// exception text.
		Field alert = Raspis.class.getDeclaredField("alert");
		alert.setAccessible(true);
		assertTrue(((Alert) alert.get(midlet)).getString().startsWith("java.lang.StringIndexOutOfBoundsException"));
	}

	@Test
	public void aboutShowsProgramAlert() throws Exception {
		// This command is on the route list shown at start.
		press("О программе...");
		Alert about = (Alert) screen();
		assertEquals("О программе", about.getTitle());
		assertTrue(about.getString().startsWith("Программа \"Расписание\""));
	}

	@Test
	public void backReturnsToPreviousScreenAndExitEnds() throws Exception {
		addRoute("Центр", 1);
		// Back from each form returns to the screen it was opened from.
		for (String form : new String[] {"Добавить", "Изменить"}) {
			press(form);
			press("Назад");
			assertSame(midlet.ListRoute, screen());
		}
		open(0);
		Displayable canvas = screen();
		for (String form : new String[] {"Добавить", "Удалить"}) {
			press(form);
			press("Назад");
			assertSame(canvas, screen());
		}
		press("Назад");
		assertSame(midlet.ListRoute, screen());
		// Exit ends the MIDlet, so the bridge no longer reports it as current.
		press("Выход");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * kind is 1-based and selects choice kind-1. A column-names form only appears when columns are
	 * given.
	 */
	private void addRoute(String name, int kind, String... columns) throws Exception {
		press("Добавить");
		Form form = (Form) screen();
		((TextField) form.get(0)).setString(name);
		((ChoiceGroup) form.get(1)).setSelectedIndex(kind - 1, true);
		press("ОК");
		if (columns.length > 0) {
			form = (Form) screen();
			assertEquals(columns.length, form.size());
			for (int i = 0; i < columns.length; i++) {
				((TextField) form.get(i)).setString(columns[i]);
			}
			press("ОК");
		}
		assertSame(midlet.ListRoute, screen());
	}

	/** Fills the schedule's add form: the column where it asks, the times in minutes, attributes. */
	private void addTime(int column, String attributes, int... times) throws Exception {
		press("Добавить");
		Form form = (Form) screen();
		int item = 0;
		// Only multi-column routes put a column ChoiceGroup first; without it the date fields
		// start at item 0.
		if (form.get(0) instanceof ChoiceGroup) {
			((ChoiceGroup) form.get(item++)).setSelectedIndex(column, true);
		}
		for (int time : times) {
			// Only hour and minute matter, set in the default time zone on the epoch date.
			Calendar date = Calendar.getInstance();
			date.setTime(new Date(0));
			date.set(Calendar.HOUR_OF_DAY, time / 60);
			date.set(Calendar.MINUTE, time % 60);
			((DateField) form.get(item++)).setDate(date.getTime());
		}
		((TextField) form.get(item)).setString(attributes);
		press("OK");
		assertTrue(screen() instanceof mCanvas);
	}

	/**
	 * A negative column skips the choice for routes whose form has none. The number always goes in
	 * the last item.
	 */
	private void deleteTime(int column, String number) throws Exception {
		press("Удалить");
		Form form = (Form) screen();
		if (column >= 0) {
			((ChoiceGroup) form.get(0)).setSelectedIndex(column, true);
		}
		((TextField) form.get(form.size() - 1)).setString(number);
		press("OK");
		assertTrue(screen() instanceof mCanvas);
	}

	private void select(int route) {
		midlet.ListRoute.setSelectedIndex(route, true);
	}

	private void open(int route) throws Exception {
		select(route);
		// SELECT_COMMAND is what the list sends when an entry is chosen.
		phone.commandAction(List.SELECT_COMMAND, midlet.ListRoute);
		assertTrue(screen() instanceof mCanvas);
	}

	/** Hands the current screen's command with this label to its listener, as its soft key does. */
	private void press(String label) throws Exception {
		Displayable current = screen();
		// Labels must match exactly, so a Latin "OK" and a Cyrillic "ОК" are different commands.
		for (Object ui : phone.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				phone.commandAction(command, current);
				return;
			}
		}
		// If no command matches, the test fails with the current screen's title.
		fail(label + " is not on " + current.getTitle());
	}

	private void key(int gameAction) throws Exception {
		// getKeyCode maps the game action to this device's key; the screen() call that follows
		// waits for the repaint.
		phone.keyPressed(((Canvas) screen()).getKeyCode(gameAction));
		screen();
	}

	/** The screen shown once the phone's event thread has run all that was queued before. */
	private Displayable screen() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The callSerially runnable runs only after the events queued before it. A thread that
		// stays blocked for five seconds fails the test.
		midlet.display.callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return midlet.display.getCurrent();
	}

	private String listed() throws Exception {
		assertSame(midlet.ListRoute, screen());
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < midlet.ListRoute.size(); i++) {
			names.add(midlet.ListRoute.getString(i));
		}
		return names.toString();
	}

	/** The records of a schedule store, sorted. */
	private String records(int route, int column) throws Exception {
		RecordStore store = RecordStore.openRecordStore("R_" + midlet.arrayRouteID[route] + "_" + column, false);
		ArrayList<String> times = new ArrayList<String>();
		// Zero-padded "HH:MM" strings sort lexically in time order, so sorting here removes any
		// reliance on store order.
		for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
			times.add(new String(e.nextRecord(), "UTF-8"));
		}
		store.closeRecordStore();
		Collections.sort(times);
		return times.toString();
	}

	private String painted() throws Exception {
		// The canvas paints straight onto the recorder, which captures the strings in drawing
		// order.
		Recorder g = new Recorder();
		((mCanvas) screen()).paint(g);
		return g.drawn.toString();
	}

	private static String hhmm(int minutes) {
		// For example, 605 gives "10:05".
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Graphics that keeps each string drawn as "RRGGBB text". */
	private static class Recorder extends Graphics {
		final ArrayList<String> drawn = new ArrayList<String>();
		/**
		 * The last color set; it prefixes each drawn string.
		 */
		private int color;

		public void setColor(int rgb) {
			color = rgb;
		}

		public int getColor() {
			return color;
		}

		public Font getFont() {
			return Font.getDefaultFont();
		}

		public void setFont(Font font) {
		}

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 0;
		}

		public int getClipHeight() {
			return 0;
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		}

		public void drawString(String text, int x, int y, int anchor) {
			// The %06x format pads the color to six hex digits, so blue 0xff becomes "0000ff".
			drawn.add(String.format("%06x %s", color, text));
		}
	}
}
