/*
 * Robolectric tests that start the app the way a launcher does and drive it by touches on its
 * number buttons and clicks on dialog buttons. They then read the counters, the total, the
 * last-number button, background colours and the "MainActivity" preferences. Each test gets a
 * fresh start from launch(), and helpers find a number's cell by its table position. Spins are
 * saved as a comma-terminated history string, so calling launch() again restarts the app over that
 * saved state; this is how persistence, history conversion and spins-ago colouring are checked.
 * Every touch or click is followed by idling the main looper, so posted work has run before an
 * assertion.
 */
package com.welverel.stratubas.roulettecounter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can push a configuration change through the same activity's lifecycle.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The app's colour list, which tests index by a number's count or, in spins-ago mode, by tens
     * of spins; colors[2] is the background after two hits.
     */
    private String[] colors;

    @Before
    public void launch() throws Exception {
        // Tests call this again to restart the app: controller and activity are replaced, while
        // preferences written before the call survive.
        controller = LauncherStart.launch();
        activity = controller.get();
        colors = activity.getResources().getStringArray(R.array.colors_array);
    }

    private void relaunch(String history, boolean spinsAgo) throws Exception {
        // Clears every saved key, then stores a history marked with a historyType so the start
        // takes it unconverted, plus the mode flag. commit writes synchronously, so the values are
        // in place when launch reads them.
        prefs().edit().clear().putString("historyType", "buttonLabel").putString("historyString", history)
                .putBoolean("isShowingSpinsAgo", spinsAgo).commit();
        launch();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Row first, then column, within the table; each cell's child 0 shows the number and child 1
     * its counter.
     */
    private ViewGroup cell(int row, int column) {
        TableLayout table = activity.findViewById(R.id.my_table_layout);
        return (ViewGroup) ((TableRow) table.getChildAt(row)).getChildAt(column);
    }

    /** A number's button in the 6x6 table, whose numbers run down each column. */
    private ViewGroup number(int number) {
        // Only right in the 6x6 layout: 17 gives row 16 % 6 = 4 and column 16 / 6 = 2, while 0 has
        // its own button outside the table.
        return number == 0 ? activity.findViewById(R.id.button_zero) : cell((number - 1) % 6, (number - 1) / 6);
    }

    private static String text(View group, int child) {
        return ((TextView) ((ViewGroup) group).getChildAt(child)).getText().toString();
    }

    private String counter(int number) {
        return text(number(number), 1);
    }

    private String total() {
        return ((TextView) activity.findViewById(R.id.text_view_total)).getText().toString();
    }

    /**
     * Throws ClassCastException if a background is not a plain colour drawable.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void tap(View view) {
        // A bare ACTION_DOWN at the origin, not a click, is enough to record a spin or to trigger
        // undo, clear, menu and total.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs whatever the touch posted to the main looper before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void tap(int... numbers) {
        for (int number : numbers) {
            tap(number(number));
        }
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        Dialog dialog = dialog();
        // Either AlertDialog class may be the one shown, so the button is taken through whichever
        // type it is.
        click(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which));
    }

    private void openSettings() {
        tap(activity.findViewById(R.id.button_menu));
        // The menu dialog's negative button leads into settings; its positive button starts a
        // reset.
        press(BUTTON_NEGATIVE);
    }

    /** Settings, then its colours button: the swatches and the reset view all share one parent. */
    private ViewGroup openColorsList() {
        openSettings();
        // The colours button is the third child of the row that holds the spins-ago toggle.
        click(((ViewGroup) dialog().findViewById(R.id.button_spins_ago).getParent()).getChildAt(2));
        // Returns the list's container, whose children are one swatch per colour in index order,
        // plus the reset view.
        return (ViewGroup) dialog().getWindow().getDecorView().findViewWithTag("reset_colors").getParent();
    }

    @Test
    public void startShowsTheTableAndControlsAtZero() {
        for (int number = 0; number <= 36; number++) {
            assertEquals(String.valueOf(number), text(number(number), 0));
            assertEquals("0", counter(number));
        }
        assertEquals("0", total());
        for (int id : new int[] {R.id.button_x, R.id.button_undo, R.id.button_menu, R.id.button_total}) {
            assertTrue(text(activity.findViewById(id), 0).length() > 0);
        }
    }

    @Test
    public void recordingASpinCountsAndColoursItsNumber() {
        tap(17, 17, 0);
        assertEquals("2", counter(17));
        // A count of 2 selects colors[2] as the background.
        assertEquals(Color.parseColor(colors[2]), color(number(17)));
        assertEquals("1", counter(0));
        View last = activity.findViewById(R.id.button_last_number);
        assertEquals("0", text(last, 0));
        assertEquals("1", text(last, 1));
        assertEquals("3", total());
    }

    @Test
    public void lastNumberButtonRecordsThatNumberAgain() {
        tap(5);
        tap(activity.findViewById(R.id.button_last_number));
        assertEquals("2", counter(5));
        assertEquals("2", text(activity.findViewById(R.id.button_last_number), 1));
        // Each spin is appended as the number and a comma, oldest first.
        assertEquals("5,5,", prefs().getString("historyString", null));
    }

    @Test
    public void undoRemovesTheNewestAndClearTheOldestAndBothIgnoreAnEmptyHistory() {
        tap(5, 7, 9);
        tap(activity.findViewById(R.id.button_undo));
        assertEquals("0", counter(9));
        assertEquals("5,7,", prefs().getString("historyString", null));
        // X drops the oldest spin, the opposite end from undo.
        tap(activity.findViewById(R.id.button_x));
        assertEquals("0", counter(5));
        assertEquals("1", counter(7));
        assertEquals("7,", prefs().getString("historyString", null));
        // The second undo and the clear after it meet an empty history and must change nothing.
        tap(activity.findViewById(R.id.button_undo));
        tap(activity.findViewById(R.id.button_undo));
        tap(activity.findViewById(R.id.button_x));
        assertEquals("0", total());
        assertEquals("", prefs().getString("historyString", null));
    }

    @Test
    public void menuResetsOnlyAfterYesAndOpensSettings() {
        tap(5, 7);
        // The total dialog's answers, each pressed on the newest dialog, leave the counters as
        // they were.
        tap(activity.findViewById(R.id.button_total));
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("1.3.3-free"));
        press(BUTTON_POSITIVE);
        press(BUTTON_NEGATIVE);
        assertEquals("1", counter(5));
        tap(activity.findViewById(R.id.button_menu));
        // A reset needs two positive answers, the second on the confirming dialog.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("0", counter(5));
        assertEquals("0", total());
        assertEquals("", prefs().getString("historyString", null));
        openSettings();
        assertTrue(dialog().findViewById(R.id.button_toggle_layout).isShown());
    }

    @Test
    public void spinsAgoModeCountsFromTheLastTimeEachNumberCame() {
        tap(5, 7, 5);
        openSettings();
        TextView toggle = dialog().findViewById(R.id.button_spins_ago);
        assertEquals(activity.getString(R.string.toggle_show_spins_ago), toggle.getText().toString());
        click(toggle);
        assertEquals(activity.getString(R.string.toggle_show_totals), toggle.getText().toString());
        // Spins-ago shows how many spins have passed since a number last came: 5 is newest, so 0;
        // 7 is one back; and 1 and 0 never came, so they show the whole history length, 3.
        assertEquals("0", counter(5));
        assertEquals("1", counter(7));
        assertEquals("3", counter(1));
        assertEquals("3", counter(0));
        tap(1);
        assertEquals("0", counter(1));
        assertEquals("1", counter(5));
        // 36 has never come, so it follows the history length, now 4.
        assertEquals("4", counter(36));
        tap(activity.findViewById(R.id.button_undo));
        assertEquals("0", counter(5));
        assertEquals("1", counter(7));
        assertEquals("3", counter(1));
        assertEquals("3", counter(36));
        click(toggle);
        // Back in totals mode the counters come from the history left after the undo, so 5 shows 2
        // and 1 shows 0.
        assertEquals("2", counter(5));
        assertEquals("0", counter(1));
        assertEquals("0", counter(36));
    }

    @Test
    public void layoutSwitchesTo3x12InBothOrientationsAndKeepsTheCounters() {
        tap(36, 1);
        openSettings();
        TextView toggle = dialog().findViewById(R.id.button_toggle_layout);
        click(toggle);
        assertEquals(activity.getString(R.string.toggle_6x6_layout), toggle.getText().toString());
        // Portrait 3x12 has 12 rows of 3, and row r, column c holds 3r + c + 1: row 11, column 2
        // is 36 and row 1, column 0 is 4.
        assertEquals("36", text(cell(11, 2), 0));
        assertEquals("1", text(cell(11, 2), 1));
        assertEquals("4", text(cell(1, 0), 0));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // The change may recreate the activity, so the reference is fetched again.
        activity = controller.get();
        // Landscape turns the table into 3 rows of 12, where column c, row r holds 3c + 3 - r: row
        // 0, column 11 is 36 and row 2, column 0 is 1.
        assertEquals("36", text(cell(0, 11), 0));
        assertEquals("1", text(cell(0, 11), 1));
        assertEquals("1", text(cell(2, 0), 0));
        assertEquals("1", text(cell(2, 0), 1));
        assertEquals("3", text(cell(0, 0), 0));
        assertEquals("2", total());
    }

    @Test
    public void pickedColourIsSavedAndRepaintsSwatchAndButtons() {
        tap(5);
        ViewGroup list = openColorsList();
        for (int i = 0; i < colors.length; i++) {
            // Each swatch is labelled with its index, and the last one adds a plus.
            assertEquals(i + (i == colors.length - 1 ? "+" : ""), text(list.getChildAt(i), 0));
        }
        click(list.getChildAt(1));
        press(BUTTON_NEGATIVE);
        // Cancelling the picker stores nothing.
        assertEquals(null, prefs().getString("color1", null));

        click(list.getChildAt(1));
        View hue = dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        // A touch halfway down the hue bar moves the picker off its starting colour, so OK has a
        // new colour to save.
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, hue.getMeasuredHeight() / 2f, 0));
        press(BUTTON_POSITIVE);
        int picked = Color.parseColor(prefs().getString("color1", null));
        assertNotEquals(Color.parseColor(colors[1]), picked);
        assertEquals(picked, color(((ViewGroup) list.getChildAt(1)).getChildAt(0)));
        assertEquals(picked, color(number(5)));
        // The last-number button also takes the colour of its count.
        assertEquals(picked, color(activity.findViewById(R.id.button_last_number)));
    }

    @Test
    public void restoringDefaultColoursAsksFirst() {
        prefs().edit().putString("color1", "#123456").commit();
        tap(5);
        // A saved color1 overrides the default colour for a count of 1.
        assertEquals(Color.parseColor("#123456"), color(number(5)));
        ViewGroup list = openColorsList();
        View reset = list.findViewWithTag("reset_colors");
        click(reset);
        press(BUTTON_NEGATIVE);
        assertEquals("#123456", prefs().getString("color1", null));
        click(reset);
        press(BUTTON_POSITIVE);
        // A confirmed reset removes the saved key, so a count of 1 falls back to colors[1] on both
        // the table and the swatch.
        assertEquals(null, prefs().getString("color1", null));
        assertEquals(Color.parseColor(colors[1]), color(number(5)));
        assertEquals(Color.parseColor(colors[1]), color(((ViewGroup) list.getChildAt(1)).getChildAt(0)));
    }

    @Test
    public void pickerOpensOnTheTappedSwatchColourInSpinsAgoMode() throws Exception {
        relaunch("", true);
        prefs().edit().putString("color2", "#123456").commit();
        ViewGroup list = openColorsList();
        // In spins-ago mode the swatch labels are ranges of ten spins.
        assertEquals("20-29", text(list.getChildAt(2), 0));
        click(list.getChildAt(2));
        // The picker starts from the saved colour, not the default.
        assertEquals(Color.parseColor("#123456"), color(dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_oldColor)));
        press(BUTTON_POSITIVE);
        assertEquals("#123456", prefs().getString("color2", null));
    }

    @Test
    public void historyIsSavedAndRebuiltAtStart() throws Exception {
        tap(5, 17, 0);
        assertEquals("5,17,0,", prefs().getString("historyString", null));
        // A new start reads the saved history back, and the counters, total and last number match
        // the spins.
        launch();
        assertEquals("1", counter(5));
        assertEquals("1", counter(17));
        assertEquals("1", counter(0));
        assertEquals("0", counter(1));
        assertEquals("3", total());
        assertEquals("0", text(activity.findViewById(R.id.button_last_number), 0));
    }

    @Test
    public void oldButtonLabelHistoryIsConvertedOnce() throws Exception {
        // With no historyType key, the start converts the history, mapping 12 to 2 here, and saves
        // the result.
        prefs().edit().clear().putString("historyString", "12,7,").commit();
        launch();
        assertEquals("1", counter(2));
        assertEquals("1", counter(7));
        assertEquals("0", counter(12));
        assertEquals("2,7,", prefs().getString("historyString", null));
        // A second start finds the converted history and does not convert it again, so 2 keeps its
        // spin.
        launch();
        assertEquals("1", counter(2));
        assertEquals("0", counter(12));
    }

    @Test
    public void spinsAgoColoursGoByTensAndStopAtTheLastColour() throws Exception {
        // This history holds 114 spins: 1 first, then 75 zeros, then 3, then 37 zeros. So 3 came
        // 37 spins ago and 1 came 113 spins ago.
        relaunch("1," + "0,".repeat(75) + "3," + "0,".repeat(37), true);
        assertEquals("37", counter(3));
        // 37 spins falls in the 30-39 band, which is colors[3].
        assertEquals(Color.parseColor(colors[3]), color(number(3)));
        assertEquals("113", counter(1));
        // 113 spins lies beyond the last band, so the colour stays at the last entry; 0, spun
        // last, gets colors[0].
        assertEquals(Color.parseColor(colors[colors.length - 1]), color(number(1)));
        assertEquals(Color.parseColor(colors[0]), color(number(0)));
    }
}
