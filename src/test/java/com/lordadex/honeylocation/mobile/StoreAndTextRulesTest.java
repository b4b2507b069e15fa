package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordadex.honeylocation.mobile.c.CellInfo;
import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;
import com.lordadex.honeylocation.mobile.screen.TextLayout;
import com.lordadex.honeylocation.mobile.screens.LocationInfo;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;
import com.lordadex.honeylocation.mobile.sync.RetryingTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the stores, texts and requests that the program rests on. */
public class StoreAndTextRulesTest {
    /**
     * The phone starts once for all tests, so the stores keep what earlier tests wrote. Tests that
     * change a setting put it back.
     */
    private static HoneyLocationMIDlet midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        // An empty location version makes isLocationSupported false, so the position is tracked by
        // cell id.
        midlet = Phone.start("microedition.location.version", "");
        // as if the account had been saved before this start (read once, at the start),
        // set while the splash is shown: the position screen shows the login state
        LocationStore.getInstance().saveConfString("demo", 6);
        LocationStore.getInstance().saveConfString("honey", 7);
        // The static flag is set directly because the saved account is only read at startup.
        Field keysPresent = HoneyLocationMIDlet.class.getDeclaredField("keysPresent");
        keysPresent.setAccessible(true);
        keysPresent.setBoolean(null, true);
    }

    @Test
    public void withoutGpsTheCellIdIsTracked() throws Exception {
        assertFalse(HoneyLocationMIDlet.isLocationSupported());
        MainCanvas position = Phone.waitFor(MainCanvas.class);
        // The cell is stored asynchronously, so the test waits for it instead of checking once.
        Phone.waitUntil("cell stored", () -> CellInfo.getInstance(midlet).getLastCellInfo() != null);
        assertEquals("4711", CellInfo.getInstance(midlet).getLastCellInfo().getCid());
        assertTrue(CellInfo.getInstance(midlet).getLastCellInfo().getRecordId() > 0);
        assertTrue(showsNotLoggedIn(position));
        // its content fits: the scroll thread stops at its first tick
        Phone.waitUntil("position screen still", () -> Phone.field(position, "thread", Thread.class) == null);

        // logging in from the menu turns the position screen to "Logged in" without a fix
        Phone.logIn();
        Phone.waitUntil("position screen logged in", () -> !showsNotLoggedIn(position));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(0);
        Phone.waitUntil("logged out", () -> !midlet.getSyncState().isLoggedIn());
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, Phone.waitFor(MainMenuScreen.class).itemCount());
    }

    /** "Not logged in" is the one red text of the position screen. */
    private static boolean showsNotLoggedIn(MainCanvas canvas) throws Exception {
        Image shown = Phone.field(canvas, "buffer", Image.class);
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getRGB(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        for (int pixel : pixels)
            if ((pixel & 0xFFFFFF) == 0xFF0000)
                return true;
        return false;
    }

    @Test
    public void configurationDefaults() {
        LocationStore store = LocationStore.getInstance();
        assertEquals("eng", store.loadConfString(1));
        assertEquals(8, store.loadConfInt(2).intValue());
        assertEquals("km/h", store.loadConfString(5));
        assertEquals(60, store.loadConfInt(8).intValue());
        assertEquals("Y", store.loadConfString(9));
        assertEquals(0, store.loadConfInt(11).intValue());
        assertNull(store.loadConfString(16));
        store.saveConfString("x", 5);
        // initDefaults only fills missing values, so the unit saved as "x" survives it.
        store.initDefaults();
        assertEquals("x", store.loadConfString(5));
        // Restored so that speedFormatAndRounding sees "km/h".
        store.saveConfString("km/h", 5);
    }

    @Test
    public void positionsBatchesAndMassBatches() {
        LocationStore store = LocationStore.getInstance();
        // 260 positions make one batch of 250 plus 10 left over.
        for (int i = 0; i < 260; i++) {
            LocationSample sample = new LocationSample();
            sample.setLatitude(i);
            sample.setTimestamp(1000 + i);
            store.savePosition(sample);
        }
        Vector batch = store.loadPositions(250);
        assertEquals(250, batch.size());

        // Moves 250 positions into one mass batch record, which leaves 10.
        assertTrue(store.saveMassBatch(250) > 0);
        assertEquals(10, store.countPositions());
        Object[] mass = store.loadMassPositions();
        assertEquals(250, ((Vector) mass[0]).size());
        assertTrue(((LocationSample) ((Vector) mass[0]).lastElement()).getTimestamp() >= 1000);
        // Ten remaining positions are fewer than 250, so no batch is made and the result is -1.
        assertEquals(-1, store.saveMassBatch(250));

        // mass[1] is the record id of the batch; deleting it leaves no batch.
        store.deleteMassPosition((Integer) mass[1]);
        assertNull(store.loadMassPositions());
        // Deleting the loaded positions clears the remaining ten.
        store.deletePositions(store.loadPositions(250));
        assertEquals(0, store.countPositions());
    }

    @Test
    public void cellPositionsAndPictures() {
        LocationStore store = LocationStore.getInstance();
        CellPosition cell = new CellPosition();
        cell.setCid("4711");
        cell.setTimestamp(77);
        store.saveCellPosition(cell);
        CellPosition read = (CellPosition) store.loadCellPositions(250).lastElement();
        // An unset mcc is read back as an empty string, not null.
        assertEquals("", read.getMcc());
        assertEquals("4711", read.getCid());
        store.deleteCellPositions(store.loadCellPositions(250));
        assertEquals(0, store.loadCellPositions(250).size());

        LocationInfo picture = new LocationInfo();
        picture.setIndex(5);
        picture.setFileExtension("png");
        picture.setFileRoot("c/");
        picture.setTime(99);
        LocationSample fix = new LocationSample();
        fix.setLongitude(13.4);
        picture.setPosition(fix);
        picture.setCell(cell);
        store.savePicture(picture);
        // the next picture gets the next index, so its file does not overwrite this one
        assertEquals(6, store.loadConfInt(11).intValue());
        LocationInfo loaded = store.loadPicture();
        // A picture saved without a name loads with an empty name.
        assertEquals("", loaded.getName());
        assertEquals(13.4, loaded.getPosition().getLongitude(), 0);
        assertEquals("4711", loaded.getCell().getCid());
        assertTrue(store.deletePicture(loaded.getRecordId()));
        assertEquals(0, store.countPictures());
        // Entry 18 of listAll is the heading of the picture section.
        assertEquals("--Pictures--", store.listAll()[18]);
    }

    @Test
    public void textFileLinesAndFallbacks() {
        ResourceStore texts = ResourceStore.getInstance();
        texts.load("rules");
        assertEquals("One", texts.getText(1));
        assertEquals("Tw", texts.getText(2));
        // A '#' inside a line stays part of the text.
        assertEquals("a#b", texts.getText(4));
        // An id missing from the file gives null.
        assertNull(texts.getText(999));
        texts.load("eng");
        assertEquals("Log in", texts.getText(40));
        texts.load("de");
        assertEquals("Anmelden", texts.getText(40));
        // Reset to "eng" so later tests read English texts.
        texts.load("eng");
    }

    @Test
    public void textLayoutWrapsAndBreaksLongWords() throws Exception {
        Font font = Font.getDefaultFont();
        TextLayout layout = new TextLayout();
        // The line is three words wide, so eight words need more than two lines.
        layout.setText("one two three four five six seven eight", font, font, font, font.stringWidth("one two three"));
        assertTrue(layout.getLineCount() > 2);
        // the screens size their images by the lines counted: the painted ones must fit
        Image image = Image.createImage(200, 200);
        // paint returns the height used, and dividing by the line height 10 gives the number of
        // painted lines.
        int painted = layout.paint(0, 10, 0, 0, image.getGraphics()) / 10;
        assertTrue(painted > 2 && painted <= layout.getLineCount());
        // "&nbsp;" alone still makes one line, not zero.
        layout.setText("&nbsp;", font, font, font, 100);
        assertEquals(1, layout.getLineCount());
        // A 52-letter bold word wider than 60 is broken across lines.
        layout.setText("<B>abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz</B>", font, font, font, 60);
        assertTrue(layout.getLineCount() > 1);
        // a word of fewer than ten letters that is wider than the line stays whole
        layout.setText("WWWWWW", font, font, font, font.stringWidth("WW"));
        assertEquals("WWWWWW", Phone.field(layout, "lines", String[].class)[0]);
    }

    @Test
    public void speedFormatAndRounding() {
        // 10 m/s is 36 km/h (times 3.6).
        assertEquals("36 km/h", HoneyLocationMIDlet.formatSpeed(10f));
        LocationStore.getInstance().saveConfString("m/s", 5);
        assertEquals("10 m/s", HoneyLocationMIDlet.formatSpeed(10.4f));
        LocationStore.getInstance().saveConfString("km/h", 5);
        assertEquals(3, HoneyLocationMIDlet.round(2.6));
        // 2.6 rounds to 3 but 2.5 rounds to 2, so halves do not round up.
        assertEquals(2, HoneyLocationMIDlet.round(2.5));
    }

    @Test
    public void retryingTaskErrorBranches() {
        Form fallback = new Form("fallback");
        // Code 0 leads to the settings form with texts 78, 84 and 90 after a single call, without
        // retry.
        Failing task = run(new ServiceException(0), null);
        assertTrue(task.getScreen() instanceof ServerSettingsForm);
        assertEquals(Phone.text(78), task.getCallback().getFirst());
        assertEquals(Phone.text(84), task.getCallback().getSecond());
        assertEquals(Phone.text(90), task.getCallback().getThird());
        assertEquals(1, task.calls);

        // Code 6 keeps the task's own form titled "screen" and shows text 89.
        task = run(new ServiceException(6), fallback);
        assertEquals("screen", task.getScreen().getTitle());
        assertEquals(Phone.text(89), task.getCallback().getSecond());
        // Code 3 shows its message on the fallback screen.
        task = run(new ServiceException(3, "down"), fallback);
        assertEquals(fallback, task.getScreen());
        assertEquals("down", task.getCallback().getSecond());

        // An IOException is tried three times in all before the fallback shows text 85.
        task = run(new IOException("refused"), fallback);
        assertEquals(3, task.calls);
        assertEquals(fallback, task.getScreen());
        assertEquals(Phone.text(85), task.getCallback().getSecond());
        // Any other exception shows text 75 and puts "CA3: " and its message into the MIDlet's
        // label.
        task = run(new RuntimeException("bug"), null);
        assertEquals(Phone.text(75), task.getCallback().getSecond());
        assertEquals("CA3: bug", midlet.getLabel());
    }

    private static Failing run(Exception failure, Form fallback) {
        Failing task = new Failing(failure);
        task.setFallbackScreen(fallback);
        task.run();
        return task;
    }

    /** A request that fails as it is told. */
    private static final class Failing extends RetryingTask {
        private final Exception failure;
        int calls;

        Failing(Exception failure) {
            // Each task starts on a form titled "screen", which the code 6 case checks.
            super(midlet, new Form("screen"));
            this.failure = failure;
        }

        public void request(SyncState context) throws IOException, ServiceException {
            calls++;
            // Rethrown as the checked type that request declares, so each error branch of run is
            // reached.
            if (failure instanceof IOException)
                throw (IOException) failure;
            if (failure instanceof ServiceException)
                throw (ServiceException) failure;
            throw (RuntimeException) failure;
        }

        public String getTitle() {
            return "Failing";
        }

        public void cancel() {
        }
    }

}
