/*
 * Counts roulette spins on a grid of number buttons plus a zero button, recording each tapped
 * number in a history list that is saved to SharedPreferences as a comma-separated string. init
 * inflates the chosen layout, maps each label to a button index and wires the taps, then
 * constructs the history, whose constructor replays the saved spins onto the counters. Each
 * counter shows either how often its number came up or, in spins-ago mode, how many spins have
 * passed since it last did. Its background color comes from a palette indexed by that value, which
 * preferences can override. Layout, mode and color changes are written to preferences and applied
 * by rerunning init or by recoloring every button.
 */
package com.welverel.stratubas.roulettecounter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import yuku.ambilwarna.AmbilWarnaDialog;

@SuppressWarnings("Convert2Diamond")
public class MainActivity extends AppCompatActivity {
    /**
     * Counter TextView of each counted button, keyed by button index: grid cells in row-major
     * order from 0, then the zero button at the next index, so keys run without gaps and size()
     * bounds every loop over them.
     */
    private SparseArray<TextView> counterViews;
    /**
     * Background FrameLayout of each counted button, with the same keys as counterViews; its first
     * child is the label TextView.
     */
    private SparseArray<FrameLayout> buttonViews;
    /**
     * Maps a roulette number's label text, such as "17" or "0", to the button index used by the
     * two arrays above.
     */
    private HashMap<String, Integer> labelToButtonIndex;


    /**
     * Views of the control that repeats the most recent number; filled in init and rewritten by
     * updateLastButtonAndTotal.
     */
    private FrameLayout lastNumberButton;
    private TextView lastNumberButtonLabel;
    private TextView lastNumberButtonCounter;
    private TextView totalTextView;

    /**
     * True when counters show spins since each number last appeared rather than how often it
     * appeared; read from preferences in init.
     */
    private boolean isShowingSpinsAgo;

    /**
     * Builder for the main menu dialog, recreated by each init and reconfigured by every
     * showMainMenu call.
     */
    private AlertDialog.Builder builder;
    /**
     * Spun numbers, oldest first; every add, remove(int) and clear writes it back to preferences.
     */
    private ArrayListThatSaves history;
    /**
     * Replaced by a fresh editor before each batch of writes, which are committed with apply.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences myPrefs;
    /**
     * Either "6x6" or "3x12"; it chooses the layout resource and the label formula in
     * getButtonLabel.
     */
    private String tableDimensions;
    private boolean isPortrait;

    /**
     * Collects the views under root whose tag equals the given string, depth first, listing a
     * group's matching descendants before the group itself, so the returned order follows the
     * layout's child order.
     */
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> outputViews = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                outputViews.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                outputViews.add(child);
            }

        }
        return outputViews;
    }

    /**
     * Maps a counter value to a palette color. In spins-ago mode each color covers ten values, so
     * 27 spins ago uses index 2. The index is then clamped, so a value past the last entry gets
     * the last color and a negative one gets the first.
     */
    private int getColorFromNumber(Integer number) {
        if (isShowingSpinsAgo) {
            number /= 10;
        }

        String[] colorsArray = getResources().getStringArray(R.array.colors_array);

        // Clamp the number into the range of available colors
        number = (colorsArray.length > number) ? number : colorsArray.length - 1;
        number = (number >= 0) ? number : 0;

        // A saved "color<index>" preference, stored as "#RRGGBB", overrides the default from
        // colors_array.
        return Color.parseColor(myPrefs.getString("color" + number.toString(), colorsArray[number]));
    }

    /**
     * Adds amount to the number shown in a button's counter and recolors it; a counter whose text
     * isn't an integer is left untouched.
     */
    private void incrementButton(int buttonIndex, int amount) {
        int oldCounter = 0;
        TextView counterToIncrement = counterViews.get(buttonIndex);
        try {
            oldCounter = Integer.parseInt((counterToIncrement.getText().toString()));
        } catch (NumberFormatException e) {
            return;
        }
        setCounterOfButton(buttonIndex, oldCounter + amount);
    }

    /**
     * Writes the counter text and repaints the background from the same value, so counter and
     * color stay in step.
     */
    private void setCounterOfButton(int buttonIndex, int counter) {
        TextView counterToSet = counterViews.get(buttonIndex);
        FrameLayout buttonToColor = buttonViews.get(buttonIndex);
        counterToSet.setText(String.valueOf(counter));
        buttonToColor.setBackgroundColor(getColorFromNumber(counter));
    }

    /**
     * Adding zero rewrites each counter unchanged but recolors it under the current mode and
     * palette, then refreshes the last-number control and total.
     */
    private void refreshAllButtonColors() {
        incrementAllButtons(0);
    }

    private void incrementAllButtons(int amount) {
        // The count includes the zero button, because its index follows the grid without a gap.
        int size = buttonViews.size();
        for (int i = 0; i < size; i++) {
            incrementButton(i, amount);
        }
        updateLastButtonAndTotal();
    }

    private void setCounterOfAllButtons(int counter) {
        int size = buttonViews.size();
        for (int i = 0; i < size; i++) {
            setCounterOfButton(i, counter);
        }
        updateLastButtonAndTotal();
    }

    /**
     * Rebuilds spins-ago counters from history: each starts at the history size, and a number
     * found in history then loses its last index plus one. With history [5, 7, 5], 5 gets 3 - 3 =
     * 0 and 7 gets 3 - 2 = 1, while numbers never spun show 3.
     */
    private void updateButtonsInSpinsAgoMode() {
        setCounterOfAllButtons(history.size());
        Integer i;
        // Only numbers 0 to 99 are scanned, and each one found in history must be a key of
        // labelToButtonIndex.
        for (i = 0; i <= 99; i++) {
            int latestIndex = history.lastIndexOf(i);
            if (latestIndex >= 0) {
                int buttonIndex = labelToButtonIndex.get(String.valueOf(i));
                int spinsAgo = latestIndex + 1;
                incrementButton(buttonIndex, -spinsAgo);
            }
        }
    }

    /**
     * Copies the label, counter and color of the newest spun number's button onto the last-number
     * control, or those of the zero button when history is empty, and shows the history size as
     * the total.
     */
    private void updateLastButtonAndTotal() {
        int thisButtonIndex = 0;
        // history is null during the first init, when the history constructor calls back here in
        // spins-ago mode before the field is assigned.
        if (history != null && history.size() != 0) {
            thisButtonIndex = history.get(history.size() - 1);
        }

        final String thisButtonLabel = String.valueOf(thisButtonIndex);
        // History holds numbers, not indices, so the number becomes its label and then a button
        // index.
        thisButtonIndex = labelToButtonIndex.get(thisButtonLabel);

        int counter = Integer.parseInt((String) (counterViews.get(thisButtonIndex).getText()));
        lastNumberButtonLabel.setText(((TextView) (buttonViews.get(thisButtonIndex).getChildAt(0))).getText());
        lastNumberButtonCounter.setText(String.valueOf(counter));
        lastNumberButton.setBackgroundColor(getColorFromNumber(counter));
        final int finalThisButtonIndex = thisButtonIndex;
        // Set anew on every refresh, replacing any earlier listener; a tap records the shown
        // number again, exactly as tapping that number's own button would.
        lastNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                history.add(Integer.valueOf(thisButtonLabel));
                if (isShowingSpinsAgo) {
                    incrementAllButtons(1);
                    setCounterOfButton(finalThisButtonIndex, 0);
                } else {
                    incrementButton(finalThisButtonIndex, 1);
                }

                updateLastButtonAndTotal();
            }
        });

        int spins = 0;
        if (history != null) {
            spins = history.size();
        }
        totalTextView.setText(String.valueOf(spins));

    }

    /**
     * Turns a cell position into its roulette number. In 3x12 portrait, rows read left to right,
     * so row 0 gives 1, 2, 3. In 3x12 landscape, numbers climb up each column: row 0 column 0
     * gives 3 and row 2 column 0 gives 1. Otherwise each column holds six consecutive numbers, so
     * row 0 column 1 gives 7.
     */
    private String getButtonLabel(int row, int column) {
        String label = "";
        switch (tableDimensions) {
            case "3x12":
                if (isPortrait) {
                    label = String.valueOf((row * 3) + (column + 1));
                } else {
                    label = String.valueOf(((3 - row) + (column * 3)));
                }
                break;
            case "6x6":
            default:
                label = String.valueOf(((row + 1) + (column * 6)));
                break;
        }


        return label;
    }

    /**
     * Saves the other table dimension, relabels the clicked button to offer the switch back, and
     * reruns init so the new layout is inflated and the saved history is replayed onto it.
     */
    public void toggleLayout(View view) {

        // Any value other than "6x6" switches to "6x6".
        String newTableDimensions = tableDimensions.equals("6x6") ? "3x12" : "6x6";
        prefsEditor = myPrefs.edit();
        prefsEditor.putString("tableDimensions", newTableDimensions);
        prefsEditor.apply();
        int resId = newTableDimensions.equals("6x6") ? R.string.toggle_3x12_layout : R.string.toggle_6x6_layout;
        Button clickedButton = (Button) view;
        clickedButton.setText(resId);

        init();
    }

    /**
     * Flips the counter mode in preferences and reruns init, which reads the flag again and lets
     * the history constructor recompute every counter in the new mode.
     */
    public void toggleSpinsAgo(View view) {
        boolean newIsShowingSpinsAgo = !isShowingSpinsAgo;
        prefsEditor = myPrefs.edit();
        prefsEditor.putBoolean("isShowingSpinsAgo", newIsShowingSpinsAgo);
        prefsEditor.apply();
        int resId = newIsShowingSpinsAgo ? R.string.toggle_show_totals : R.string.toggle_show_spins_ago;
        Button clickedButton = (Button) view;
        clickedButton.setText(resId);

        init();
    }

    /**
     * Shows the palette editor. The i-th tagged swatch stands for color index i and is painted
     * with the color that a counter of i, or of i times ten in spins-ago mode, would get, so the
     * division in getColorFromNumber maps it back to index i.
     */
    public void pickColorToReplace(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View inflatedView = LayoutInflater.from(this).inflate(R.layout.colors_list, null);
        final ArrayList<View> itemsList = getViewsByTag((ViewGroup) inflatedView, "colors_list_item");
        for (int i = 0; i < itemsList.size(); i++) {
            final FrameLayout frameLayout = (FrameLayout) itemsList.get(i);
            final TextView textView = (TextView) (frameLayout.getChildAt(0));
            int spins = i * (isShowingSpinsAgo ? 10 : 1);
            textView.setBackgroundColor(getColorFromNumber(spins));
            String labelText = String.valueOf(spins);
            // Labels show the range of values each color covers, such as "20-29" in spins-ago
            // mode, and the last one ends in "+" because larger values are clamped onto it.
            if (i == itemsList.size() - 1) {
                labelText += "+";
            } else if (isShowingSpinsAgo) {
                labelText += "-" + (spins + 9);
            }
            if (isShowingSpinsAgo) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
            textView.setText(labelText);
            // Copied into a final local so each listener keeps its own loop index.
            final int colorIndex = i;
            frameLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pickNewColor(colorIndex, textView);
                }
            });
        }

        // The first view tagged reset_colors gets the reset handler, so the layout must contain
        // one.
        View resetColorsView = getViewsByTag((ViewGroup) inflatedView, "reset_colors").get(0);
        // Created once per palette dialog and set up again on each reset tap; setting the title,
        // message and buttons again replaces the previous ones.
        final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        resetColorsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmBuilder.setTitle("Restore default colors");
                confirmBuilder.setMessage("Are you sure?");
                confirmBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the keys makes getColorFromNumber fall back to colors_array;
                        // the open swatches and all buttons are then repainted.
                        prefsEditor = myPrefs.edit();
                        String[] colorsArray = getResources().getStringArray(R.array.colors_array);
                        for (int i = 0; i < colorsArray.length; i++) {
                            prefsEditor.remove("color" + String.valueOf(i));
                        }
                        prefsEditor.apply();

                        for (int i = 0; i < itemsList.size(); i++) {
                            final FrameLayout frameLayout = (FrameLayout) itemsList.get(i);
                            final TextView textView = (TextView) (frameLayout.getChildAt(0));
                            int spins = i * (isShowingSpinsAgo ? 10 : 1);
                            textView.setBackgroundColor(getColorFromNumber(spins));
                        }

                        refreshAllButtonColors();
                    }
                });

                confirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                confirmBuilder.show();

            }
        });


        builder.setView(inflatedView);
        builder.show();
        // Views tagged pro_link get LinkMovementMethod so links in their text respond to taps; an
        // exception here is only printed, and the dialog stays shown.
        try {
            Log.d("URL HTTP LINK", "Adding link to all pro_link urls.");
            ArrayList<View> proLinkList = getViewsByTag((ViewGroup) inflatedView, "pro_link");
            for (View nextView: proLinkList) {
                TextView proLinkTextView = (TextView) nextView;
                proLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            Log.d("URL HTTP LINK", "Linking must have worked.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a color picker preset to the color this palette index currently uses; confirming saves
     * it, repaints the swatch that opened the picker and recolors all buttons.
     */
    private void pickNewColor(final int colorIndex, final TextView textViewToRefresh) {
        int currentColor = getColorFromNumber(colorIndex * (isShowingSpinsAgo ? 10 : 1));
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, currentColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                prefsEditor = myPrefs.edit();
                // The mask drops the alpha byte, so an opaque green 0xFF00FF00 is saved as
                // "#00FF00", which Color.parseColor reads back as opaque.
                @SuppressLint("DefaultLocale") String hexColor = String.format("#%06X", (0xFFFFFF & color));
                Log.d("Stratubas", "Writing new color to preferences: " + hexColor);
                // Same key form that getColorFromNumber reads and the reset removes.
                prefsEditor.putString("color" + colorIndex, hexColor);
                prefsEditor.apply();
                textViewToRefresh.setBackgroundColor(color);
                refreshAllButtonColors();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // user cancelled the dialog
            }
        });
        dialog.show();
    }



    /**
     * Shows the settings dialog with each toggle's text offering the opposite of the current
     * state; a toggle missing from the inflated layout is skipped.
     */
    private void showSettingsMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflatedView = LayoutInflater.from(this).inflate(R.layout.settings_menu, null);

        Button buttonSpinsAgo = inflatedView.findViewById(R.id.button_spins_ago);
        if (buttonSpinsAgo != null) {
            buttonSpinsAgo.setText(isShowingSpinsAgo ? R.string.toggle_show_totals : R.string.toggle_show_spins_ago);
        }
        Button buttonToggleLayout= inflatedView.findViewById(R.id.button_toggle_layout);
        if (buttonToggleLayout != null) {
            buttonToggleLayout.setText(tableDimensions.equals("6x6") ? R.string.toggle_3x12_layout : R.string.toggle_6x6_layout);
        }

        builder.setView(inflatedView);
        builder.show();
    }

    /**
     * Configures the shared builder from init with the app name, the version text and two actions:
     * resetting counters after a confirmation, or opening settings.
     */
    private void showMainMenu() {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        String versionName = "1.3.3-free";
        String allText = getString(R.string.popup_message, versionName);
        builder.setMessage(allText);

        builder.setPositiveButton(R.string.reset_counters, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmBuilder.setTitle(getString(R.string.reset_counters));
                confirmBuilder.setMessage("Are you sure?");
                confirmBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // clear saves an empty history, and init then rebuilds the table with
                        // every counter back at zero.
                        history.clear();
                        init();
                    }
                });

                confirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                confirmBuilder.show();


            }
        });

        builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showSettingsMenu();
            }
        });

        builder.show();

    }

    /**
     * Builds the whole screen from preferences, from onCreate and again after each layout, mode or
     * reset change. Order matters: dimensions before setContentView, button maps before the
     * history is constructed, and the history before the final recolor.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        myPrefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        isShowingSpinsAgo = myPrefs.getBoolean("isShowingSpinsAgo", false);

        // Fresh maps, since setContentView below discards the previous views.
        counterViews = new SparseArray<TextView>();
        buttonViews = new SparseArray<FrameLayout>();
        labelToButtonIndex = new HashMap<String, Integer>();
        this.builder = new AlertDialog.Builder(this);


        tableDimensions = myPrefs.getString("tableDimensions", "6x6"); //has to be before setContentView below.


        // Orientation changes only the labels of the 3x12 layout.
        int orientation = getResources().getConfiguration().orientation;
        isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        //There are two layouts depending on the Table Dimensions
        if (tableDimensions.equals("3x12")) {
            setContentView(R.layout.activity_main_3x12);
        } else {
            setContentView(R.layout.activity_main_6x6);
        }

        TableLayout tableLayout = findViewById(R.id.my_table_layout);

        int rowsCount = tableLayout.getChildCount();
        Log.d("Stratubas", "rowsCount = " + String.valueOf(rowsCount));
        int buttonIndex = 0;
        // Each table cell is a FrameLayout whose child 0 shows the label and child 1 the counter;
        // cells get button indices in row-major order.
        for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
            TableRow row = (TableRow) tableLayout.getChildAt(rowIndex);
            int columnsCount = row.getChildCount();
            Log.d("Stratubas", "columnsCount = " + String.valueOf(columnsCount));
            for (int columnIndex = 0; columnIndex < columnsCount; columnIndex++) {
                final String thisButtonLabel = getButtonLabel(rowIndex, columnIndex);

                FrameLayout frameLayout = (FrameLayout) row.getChildAt(columnIndex);
                TextView textViewCounter = (TextView) frameLayout.getChildAt(1);
                TextView textViewLabel = (TextView) frameLayout.getChildAt(0);
                textViewLabel.setText(thisButtonLabel);
                labelToButtonIndex.put(thisButtonLabel, buttonIndex);
                textViewCounter.setText("0");
                counterViews.append(buttonIndex, textViewCounter);
                buttonViews.append(buttonIndex, frameLayout);
                // Firing the click on ACTION_DOWN records a spin as soon as the finger touches;
                // returning true for every event consumes it, so the view's normal click on
                // release never adds a second spin.
                frameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            v.performClick();
                        }
                        return true;
                    }
                });
                final int thisButtonIndex = buttonIndex;
                // A tap records the number. In spins-ago mode every counter ages by one and this
                // one restarts at zero; otherwise only this counter grows.
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        history.add(Integer.valueOf(thisButtonLabel));
                        if (isShowingSpinsAgo) {
                            incrementAllButtons(1);
                            setCounterOfButton(thisButtonIndex, 0);
                        } else {
                            incrementButton(thisButtonIndex, 1);
                        }
                        updateLastButtonAndTotal();
                    }
                });
                buttonIndex++;
            }
        }


        // A control's position in this list sets its role in both switches below: 0 zero, 1 remove
        // oldest, 2 menu, 3 undo newest, 4 last number, 5 total.
        ArrayList<Integer> otherControlButtons = new ArrayList<Integer>();
        otherControlButtons.add(R.id.button_zero);
        otherControlButtons.add(R.id.button_x);
        otherControlButtons.add(R.id.button_menu);
        otherControlButtons.add(R.id.button_undo);
        otherControlButtons.add(R.id.button_last_number);
        otherControlButtons.add(R.id.button_total);

        for (int ind = 0; ind < otherControlButtons.size(); ind++) {
            int otherControlButtonId = otherControlButtons.get(ind);
            final int thisControlIndex = ind;
            ViewGroup otherControlButtonGroup = findViewById(otherControlButtonId);
            final TextView otherControlButtonLabel = (TextView) otherControlButtonGroup.getChildAt(0);
            final TextView otherControlButtonCounter = (TextView) otherControlButtonGroup.getChildAt(1);
            // Case 2 also fetches the total TextView, case 0 registers the zero button as a
            // counted button at the index right after the grid, and case 4 keeps the last-number
            // control's views.
            switch (ind) {
                case 2:
                    totalTextView = findViewById(R.id.text_view_total);
                    break;
                case 0:
                    otherControlButtonLabel.setText("0");
                    labelToButtonIndex.put("0", buttonIndex);
                    otherControlButtonCounter.setText("0");
                    counterViews.append(buttonIndex, otherControlButtonCounter);
                    buttonViews.append(buttonIndex, (FrameLayout) otherControlButtonGroup);
                    break;
                case 4:
                    lastNumberButton = (FrameLayout) otherControlButtonGroup;
                    lastNumberButtonLabel = otherControlButtonLabel;
                    lastNumberButtonCounter = otherControlButtonCounter;

            }



            otherControlButtonGroup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        v.performClick();
                    }
                    return true;
                }
            });
            // Only the zero button's handler uses this captured index.
            final int thisButtonIndex = buttonIndex;
            otherControlButtonGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String lastNumber;
                    switch (thisControlIndex) {
                        case 0: //ZERO BUTTON
                            history.add(0);
                            if (isShowingSpinsAgo) {
                                incrementAllButtons(1);
                                setCounterOfButton(thisButtonIndex, 0);
                            } else {
                                incrementButton(thisButtonIndex, 1);
                            }
                            updateLastButtonAndTotal();
                            break;
                        // Removes the oldest spin, so [3, 17, 3] becomes [17, 3]. Totals mode
                        // lowers that number's counter, while spins-ago mode recomputes every
                        // counter from the remaining history.
                        case 1: //CLEAR BUTTON
                            if (history.size() != 0) {
                                lastNumber = String.valueOf(history.get(0));
                                history.remove(0);
                                if (isShowingSpinsAgo) {
                                    updateButtonsInSpinsAgoMode();
                                } else {
                                    incrementButton(labelToButtonIndex.get(lastNumber), -1);
                                }
                                updateLastButtonAndTotal();
                            }
                            break;
                        // Undoes the newest spin; with an empty history it does nothing.
                        case 3: //BACKSPACE BUTTON
                            if (history.size() == 0) {
                                return;
                            }
                            lastNumber = String.valueOf(history.get(history.size() - 1));
                            history.remove(history.size() - 1);
                            if (isShowingSpinsAgo) {
                                updateButtonsInSpinsAgoMode();
                            } else {
                                incrementButton(labelToButtonIndex.get(lastNumber), -1);
                            }
                            updateLastButtonAndTotal();
                            break;
                        // Taps on the total control also open the main menu.
                        case 5:
                        case 2: //MENU BUTTON
                            showMainMenu();
                            break;
                        // Does nothing, and updateLastButtonAndTotal soon replaces this listener
                        // with its own.
                        case 4: //LAST COUNTERS BUTTONS
                            break;
                        default:
                            break;

                    }
                }
            });
            // Advances for every control even though only the zero button is stored, so these
            // later indices are never keys in counterViews or buttonViews.
            buttonIndex++;
        }

        // Must follow the table loop, because the constructor replays the saved history onto the
        // buttons and maps built there.
        history = new ArrayListThatSaves();
        // Paints every button, including those whose counter stayed at zero, and fills the
        // last-number control and the total.
        refreshAllButtonColors();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }



    /**
     * Recolors from the saved palette each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        refreshAllButtonColors();

    }

    /**
     * ArrayList of spun numbers that persists itself: it is loaded from the "historyString"
     * preference, and every add, remove(int) and clear rewrites that preference.
     */
    private class ArrayListThatSaves extends ArrayList<Integer> {
        /**
         * Loads the history from the preferences and applies it to the buttons.
         */
        ArrayListThatSaves() {
            super(); //initialize ArrayList
            // A missing historyType means the saved string may hold old button labels, so it is
            // converted; the conversion stores the type, so later runs skip it.
            String historyType = myPrefs.getString("historyType", "buttonIndex");
            if (historyType.equals("buttonIndex")) {
                migrateHistoryString();
            }
            String stringHistory = myPrefs.getString("historyString", "");
            Log.d("Stratubas", "Reading " + stringHistory);
            // Entries end with a comma and split drops trailing empty strings; an empty saved
            // string yields one empty entry, which the check skips.
            String[] strArray = stringHistory.split(",");
            for (String numStr : strArray) {
                if (!numStr.equals("")) {
                    // Loading adds without saving, so the string is written only once, after the
                    // replay.
                    add(Integer.parseInt(numStr), false);
                }
            }

            // Counters start at zero from init, so adding the history size and then subtracting
            // last index plus one leaves each spun number at its spins-ago value.
            if (isShowingSpinsAgo) {
                incrementAllButtons(this.size());
                for(Integer i = 0; i <= 99; i++){
                    int latestIndex = this.lastIndexOf(i);
                    if(latestIndex >= 0){
                        int buttonIndex = labelToButtonIndex.get(String.valueOf(i));
                        int spinsAgo = latestIndex + 1;
                        incrementButton(buttonIndex, -spinsAgo);
                    }
                }
            } else {
                // Totals mode adds each number's occurrence count to its counter.
                for (Integer i = 0; i <= 99; i++) {
                    int frequency = Collections.frequency(this, i);
                    if (frequency > 0) {
                        String num = String.valueOf(i);
                        incrementButton(labelToButtonIndex.get(num), frequency);
                    }
                }
            }

            saveMyself();
        }

        // Converts a history stored as old button labels into roulette numbers
        private void migrateHistoryString(){
            HashMap<String, String> migrateHashMap = new HashMap<String, String>();
            migrateHashMap.put("0", "0");

            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 6; col++) {
                    int oldButtonLabel = 6 + col + (row * 6);
                    int rouletteNumber = row + 1 + (col * 6);
                    migrateHashMap.put(String.valueOf(oldButtonLabel), String.valueOf(rouletteNumber));
                }
            }
            String oldHistoryString = myPrefs.getString("historyString", "");
            String[] historyArray = oldHistoryString.split(",");
            StringBuilder newHistoryBuilder = new StringBuilder();
            for (String buttonLabel : historyArray) {
                if (!buttonLabel.equals("")) {
                    String number = migrateHashMap.get(buttonLabel);
                    newHistoryBuilder.append(number);
                    newHistoryBuilder.append(",");
                }
            }

            prefsEditor = myPrefs.edit();
            prefsEditor.putString("historyType", "buttonLabel");
            prefsEditor.putString("historyString", newHistoryBuilder.toString());
            prefsEditor.apply();
        }
        /**
         * Writes every entry followed by a comma, so [5, 0, 17] is stored as "5,0,17,"; apply
         * saves asynchronously.
         */
        private void saveMyself() {
            prefsEditor = myPrefs.edit();
            StringBuilder builder = new StringBuilder();
            for (Integer label : this) {
                builder.append(label.toString());
                builder.append(",");
            }
            Log.d("Stratubas", "Writing " + builder);
            prefsEditor.putString("historyString", builder.toString());
            prefsEditor.apply();

        }

        /**
         * Adds a spun number and writes the history only when shouldSave is true.
         */
        public boolean add(Integer label, boolean shouldSave) {
            boolean returnValue = super.add(label);

            if (shouldSave) {
                saveMyself();
            }
            return returnValue;
        }

        /**
         * Overrides ArrayList.add, so a plain history.add, including the autoboxed history.add(0),
         * is saved at once.
         */
        public boolean add(Integer label) {
            return add(label, true);
        }

        /**
         * Overrides removal by position, saving after the element is removed.
         */
        public Integer remove(int index) {
            Integer returnValue = super.remove(index);
            saveMyself();
            return returnValue;

        }

        /**
         * Clearing stores an empty string.
         */
        public void clear() {
            super.clear();
            saveMyself();
        }
    }
}
