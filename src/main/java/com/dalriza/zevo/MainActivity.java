/*
 * Main screen of an app that sends colors to Bluetooth LE lights: it scans for and lists devices,
 * and lets the user pick a color and brightness, run one of four preset light modes, drive the
 * lights from music or the microphone, and keep four favorite colors. Footer buttons slide the
 * hue, aural and settings panels up from below the screen and back down, and the isActive_ flags
 * record which panel is up. The chosen color lives in static fields (r, g, b, brightness, picker
 * coordinates, mColor). Every change goes through setColorWithBrightness, which caps the total
 * output and hands three bytes to ListViewAdapter.sendData, and saveColorToDevice records the
 * latest color for the current device in shared preferences. Presets run through a lazily created
 * PresetUtils helper, which is dropped on disconnect or when music or the microphone takes over,
 * and halted through its static isStopped flag. A full-screen warning popup opens first, and its
 * agree button starts the first scan.
 */
package com.dalriza.zevo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.crashlytics.android.Crashlytics;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.dalriza.zevo.Utils.Constants;
import com.dalriza.zevo.Utils.PresetUtils;
import com.dalriza.zevo.adapter.FancyCoverFlowSampleAdapter;
import com.dalriza.zevo.interfaces.OnBluetoothDisConnectionListener;
import com.dalriza.zevo.interfaces.OnColorPositionChangedListener;
import com.dalriza.zevo.interfaces.OnDeviceConnectedListener;
import com.dalriza.zevo.logger.LogCreator;
import com.dalriza.zevo.logger.Logger;
import com.dalriza.zevo.view.ColorPickerView;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own listener for footer clicks, color picker callbacks, the Bluetooth
 * disconnect event, the color/preset tab group, pie chart taps and the three RGB sliders. The
 * dispatch methods further down therefore tell their sources apart by view id.
 */
public class MainActivity extends Activity implements OnClickListener, OnColorPositionChangedListener, OnTouchListener, OnDeviceConnectedListener, OnBluetoothDisConnectionListener, RadioGroup.OnCheckedChangeListener, OnChartValueSelectedListener, SeekBar.OnSeekBarChangeListener {

    public static final String EMPTY = " ";
    /**
     * Alias for the activity, so anonymous listeners can pass it as a Context without writing
     * MainActivity.this.
     */
    private final Context mContext = this;
    /**
     * Marks which sliding panel is raised. Each footer handler lowers the other panels before it
     * toggles its own, so at most one of these flags is true at a time.
     */
    private boolean isActive_huePanel = false;
    private boolean isActive_auralPanel = false;
    private boolean isActive_settingsPanel = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ListViewAdapter mAdapter;
    private ColorPickerView mColorPickerView;
    private TextView headerLabel;
    /**
     * Last crosshair position on the color wheel. Both the hue button and
     * setCrossHairAndBrightnessPosition treat zero in either coordinate as no known position.
     * These fields are static, so they persist across activity instances in the same process.
     */
    private static float xCordPicker;
    private static float yCordPicker;
    private int angle;
    private RelativeLayout mRelativeLayout;
    private PopupWindow mPopupWindow;
    /**
     * Color value the picker reported for the crosshair, stored next to the coordinates in
     * lastColorCode and in the favorite entries.
     */
    static int mColor;
    /**
     * Channel values last sent to the lights, after brightness scaling and the output cap, plus
     * the brightness (_sb) they were computed with. favoriteTransition paints a swatch with these
     * channel values and stores _sb as that favorite's brightness.
     */
    private int _rBrightness;
    private int _gBrightness;
    private int _bBrightness;
    private int _sb;
    /**
     * True while a finger is down on a favorite swatch and has not slid off it. The delayed save
     * and the release handler both check this flag, so a quick tap loads a favorite and a long
     * hold overwrites it.
     */
    private boolean favPush = false;

    /**
     * Seven ';'-separated fields: r, g, b, picker x, picker y, picker color, brightness. The
     * default is white at brightness 100 with zero coordinates and color.
     */
    public static String lastColorCode = "255;255;255;0;0;0;100";
    /**
     * Unscaled color the user chose, plus the brightness percentage from 0 to 100 that
     * setColorWithBrightness applies to it.
     */
    private static int r = 255, g = 255, b = 255, brightness = 100;

    /**
     * Raw progress of the red, green and blue sliders, written by onProgressChanged. These fields
     * are static and start at 100.
     */
    static int redSliderValue = 100;
    static int greenSliderValue = 100;
    static int blueSliderValue = 100;

    /**
     * Four favorite entries, each "r,g,b,brightness,x,y,color". loadFavorites refills the array
     * from preferences every time the hue button is tapped.
     */
    private String[] favorites = new String[4];

    private PresetUtils mPreset;
    private SeekBar presetSeekbar;
    private SeekBar brightnessSeekbar;
    ToggleButton libraryToggle;
    private AudioPlayer audioPlayer;
    private ListView musicListView;
    private ArrayAdapter<Music> musicListAdapter;
    private RecordAudio recordAudio;
    private FancyCoverFlow fancyCoverFlow;
    /**
     * Captions for the theme cover flow, indexed by the selected position. The flow starts at
     * position 3.
     */
    private String[] themeNames = new String[]{"Glowing Heart", "Sparkles", "Tranquility", "Melody", "Rainy Day", "Evening Drop", "Celtic Charm"};

    /**
     * When onButton or offButton is set, the brightness listener forces 100 or 0. The four mode
     * flags record which preset is running, so applyPresetSpeed can restart it at a new speed.
     */
    private boolean onButton, offButton;
    boolean smooth, strobe, fade, flash;
    /**
     * Pie slice index of the chosen preset (0 strobe, 1 fade, 2 flash, 3 smooth), or -1 when no
     * mode is chosen.
     */
    private int lastPresetMode = -1;
    private Typeface pieLabelTypeFace;
    int toolbarFontColor;
    /**
     * onCreate sets this to true before showPopup reads it, and also passes it to BandCheck, whose
     * value selects the documentation link.
     */
    boolean isOsram = false;
    /**
     * Preset speed slider value. It is at least 1, because the slider listener maps 0 to 1. Every
     * preset formula uses 100 minus this value, so a faster setting gives smaller arguments.
     */
    private int presetCurrentProgValue = 1;

    public int getLastPresetMode() {
        return lastPresetMode;
    }

    public void setLastPresetMode(int lastPresetMode) {
        this.lastPresetMode = lastPresetMode;
    }

    public int getPresetCurrentProgValue() {
        return presetCurrentProgValue;
    }

    public void setPresetCurrentProgValue(int presetCurrentProgValue) {
        this.presetCurrentProgValue = presetCurrentProgValue;
    }

    public boolean isOffButton() {
        return offButton;
    }

    public void setOffButton(boolean offButton) {
        this.offButton = offButton;
    }

    public boolean isOnButton() {
        return onButton;
    }

    public void setOnButton(boolean onButton) {
        this.onButton = onButton;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public boolean isStrobe() {
        return strobe;
    }

    public void setStrobe(boolean strobe) {
        this.strobe = strobe;
    }

    public boolean isFade() {
        return fade;
    }

    public void setFade(boolean fade) {
        this.fade = fade;
    }

    public boolean isFlash() {
        return flash;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    /**
     * Releases the GATT connection held by the adapter, unregisters the Bluetooth state receiver
     * that onCreate registered, and closes the warning popup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.closeGatt();
        unregisterReceiver(mReceiver);
        mPopupWindow.dismiss();
    }

    /**
     * Raises PresetUtils.isStopped, the same static flag that startPresetModes clears before
     * starting a mode, but only when a helper exists. The helper object itself is kept.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mPreset != null) {
            PresetUtils.isStopped = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The log root is set before the Logger calls near the end of this method.
        LogCreator.root = getApplicationContext().getExternalFilesDir(null);
        Fabric.with(this, new Crashlytics());

        //Register Bluetooth state receiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Lets mReceiver reinitialise BLE and reload devices when the adapter turns back on.
        // onDestroy unregisters it.
        this.registerReceiver(mReceiver, filter);

        toolbarFontColor = ContextCompat.getColor(getApplicationContext(), R.color.footerTextColor);
        // This flag is fixed here, before showPopup reads it, and BandCheck keeps the same value
        // for the documentation link handler.
        isOsram = true;
        BandCheck.setIsOSRAM(isOsram);
        // The warning popup is built early, but it appears only once the main layout has been
        // attached. Its agree button runs the first refreshContent.
        showPopup();
        mColorPickerView = (ColorPickerView) findViewById(R.id.colorPicker);
        mColorPickerView.setXYCordinateListner(this);
        LinearLayout listItemPanel = (LinearLayout) findViewById(R.id.panel_listitem);
        // The list item panel starts hidden.
        listItemPanel.setVisibility(View.INVISIBLE);

        Button onButton = (Button) findViewById(R.id.on_button);
        onButton.setOnClickListener(this);
        Button offButton = (Button) findViewById(R.id.off_button);
        offButton.setOnClickListener(this);
        Button turtleButton = (Button) findViewById(R.id.turtle_button);
        turtleButton.setOnClickListener(this);
        Button rabbitButton = (Button) findViewById(R.id.rabbit_button);
        rabbitButton.setOnClickListener(this);
        RadioGroup toggleRadioGrup = (RadioGroup) findViewById(R.id.toggle);
        toggleRadioGrup.setOnCheckedChangeListener(this);
        libraryToggle = (ToggleButton) findViewById(R.id.toggle_library);
        micToggle = (ToggleButton) findViewById(R.id.toggle_mic);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        mListView = (ListView) findViewById(R.id.listview);
        View header = getLayoutInflater().inflate(R.layout.header, null);
        // The header cannot be selected, but it still takes list position 0 and is a visible
        // child, so the position-to-child mapping in the click handlers below stays consistent.
        mListView.addHeaderView(header, null, false);
        headerLabel = (TextView) findViewById(R.id.header_label);
        // One adapter handles the BLE work and the device rows. The audio player and the recorder
        // are given that same adapter.
        mAdapter = new ListViewAdapter(this);
        audioPlayer = new AudioPlayer(this, mAdapter);
        recordAudio = new RecordAudio(mAdapter);

		/*Draw piechart view in Color picker*/
        setViewForPreset();

        // If BLE cannot start, the dialog's OK button finishes the activity. show() does not
        // block, so the rest of onCreate still runs before the user answers.
        if (!mAdapter.initBLE()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("Unable to start Bluetooth LE.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            alertDialog.show();
        }
        mListView.setAdapter(mAdapter);
        // Single mode lets only one row's swipe menu be open at a time.
        mAdapter.setMode(Attributes.Mode.Single);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt counts only the rows on screen, so the adapter position is shifted by
                // the first visible position. For example, position 7 with first visible 5 is
                // child 2. A tap closes that row's swipe menu, and a long press opens it and
                // consumes the event.
                SwipeLayout sl = (SwipeLayout) mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                sl.close(true);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SwipeLayout sl = (SwipeLayout) mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                sl.open(true);
                return true;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change closes every open swipe row.
                mAdapter.closeAllItems();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mListView == null || mListView.getChildCount() <= 0) {
                    // No child views belonging to the ListView.
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    // Pull-to-refresh is enabled only when the list sits exactly at its top.
                    // Otherwise a downward drag scrolls the list instead of starting a scan.
                    boolean firstItemVisible = (mListView.getFirstVisiblePosition() == 0);
                    boolean topOfFirstItemVisible = (mListView.getChildAt(0).getTop() == 0);
                    mSwipeRefreshLayout.setEnabled(firstItemVisible && topOfFirstItemVisible);
                }
            }
        });


        final View huePanel = findViewById(R.id.pannel_hue);
        huePanel.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches so they do not reach the views below the panel
                return true;
            }
        });
        final View auralPanel = findViewById(R.id.pannel_aural);
        auralPanel.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches so they do not reach the views below the panel
                return true;
            }
        });

        final LinearLayout devicesButton = (LinearLayout) findViewById(R.id.button_devices);
        final ImageView devicesButtonImage = (ImageView) findViewById(R.id.buttonimage_devices);
        final TextView devicesButtonText = (TextView) findViewById(R.id.buttontext_devices);
        final LinearLayout hueButton = (LinearLayout) findViewById(R.id.button_hue);
        final ImageView hueButtonImage = (ImageView) findViewById(R.id.buttonimage_hue);
        final TextView hueButtonText = (TextView) findViewById(R.id.buttontext_hue);
        final LinearLayout auralButton = (LinearLayout) findViewById(R.id.button_aural);
        final ImageView auralButtonImage = (ImageView) findViewById(R.id.buttonimage_aural);
        final TextView auralButtonText = (TextView) findViewById(R.id.buttontext_aural);
        final LinearLayout settingsButton = (LinearLayout) findViewById(R.id.button_settings);
        final ImageView settingsButtonImage = (ImageView) findViewById(R.id.buttonimage_settings);
        final TextView settingsButtonText = (TextView) findViewById(R.id.buttontext_settings);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Both panels start parked at the bottom edge of the screen, out of view. The footer
        // handlers raise them.
        huePanel.animate().y(metrics.heightPixels);
        auralPanel.animate().y(metrics.heightPixels);
        // Lowers whichever panel is open, checked in hue, aural, settings order, and highlights
        // the devices button. Because at most one panel is ever up, one branch is enough.
        devicesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View huePanel = findViewById(R.id.pannel_hue);
                View auralPanel = findViewById(R.id.pannel_aural);
                View settingsPanel = findViewById(R.id.pannel_settings);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                devicesButtonImage.setImageResource(R.drawable.devices_o);
                devicesButtonText.setTextColor(Color.parseColor("#FF6600"));
                if (isActive_huePanel) {
                    huePanel.animate().y(metrics.heightPixels);
                    isActive_huePanel = false;
                    hueButtonImage.setImageResource(R.drawable.colorw);
                    hueButtonText.setTextColor(toolbarFontColor);
                } else if (isActive_auralPanel) {
                    auralPanel.animate().y(metrics.heightPixels);
                    isActive_auralPanel = false;
                    auralButtonImage.setImageResource(R.drawable.notew);
                    auralButtonText.setTextColor(toolbarFontColor);
                } else if (isActive_settingsPanel) {
                    settingsPanel.animate().y(metrics.heightPixels);
                    isActive_settingsPanel = false;
                    settingsButtonImage.setImageResource(R.drawable.settingsw);
                    settingsButtonText.setTextColor(toolbarFontColor);
                }
            }
        });
        // Toggles the hue panel. Before it raises the panel, the handler refreshes the favorites,
        // sizes the pie chart, restores the crosshair and brightness, and on first use creates the
        // preset helper.
        hueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final View footerView = findViewById(R.id.main_footer);
                final View huePanel = findViewById(R.id.pannel_hue);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Favorites are reloaded from preferences on every tap, which repaints all four
                // swatches.
                loadFavorites();
                RelativeLayout myPieChartView = (RelativeLayout) findViewById(R.id.piechart_layout);
                ViewGroup.LayoutParams params = myPieChartView.getLayoutParams();
                // The preset chart layout is sized to the color wheel's diameter, twice
                // ColorPickerView.mColorWheelradius.
                params.height = ColorPickerView.mColorWheelradius * 2;
                params.width = ColorPickerView.mColorWheelradius * 2;
                // The crosshair is restored and the color resent only when a position is known;
                // zero in either coordinate counts as unknown.
                if (xCordPicker != 0 && yCordPicker != 0) {
                    mColorPickerView.resetThumview(xCordPicker, yCordPicker, mColor);
                    setColorWithBrightness(brightness);
                }
                // setProgress runs the brightness listener only when the value differs. That
                // listener sends the color and saves it, unless the on or off flag forces 100 or
                // 0.
                brightnessSeekbar.setProgress(brightness);
                devicesButtonImage.setImageResource(R.drawable.devices_w);
                devicesButtonText.setTextColor(toolbarFontColor);
                if (isActive_auralPanel) {
                    View auralPanel = findViewById(R.id.pannel_aural);
                    auralPanel.animate().y(metrics.heightPixels);
                    isActive_auralPanel = false;
                    auralButtonImage.setImageResource(R.drawable.notew);
                    auralButtonText.setTextColor(toolbarFontColor);
                }
                if (isActive_settingsPanel) {
                    View settingsPanel = findViewById(R.id.pannel_settings);
                    settingsPanel.animate().y(metrics.heightPixels);
                    isActive_settingsPanel = false;
                    settingsButtonImage.setImageResource(R.drawable.settingsw);
                    settingsButtonText.setTextColor(toolbarFontColor);
                }
                if (isActive_huePanel) {
                    huePanel.animate().y(metrics.heightPixels);
                    isActive_huePanel = false;
                    hueButtonImage.setImageResource(R.drawable.colorw);
                    hueButtonText.setTextColor(toolbarFontColor);
                    devicesButtonImage.setImageResource(R.drawable.devices_o);
                    devicesButtonText.setTextColor(Color.parseColor("#FF6600"));

                } else {
                    // The first opening creates the preset helper and resumes the last mode. With
                    // lastPresetMode at -1 no mode starts, but the helper's stop flag is cleared.
                    if (mPreset == null) {
                        mPreset = new PresetUtils(mContext);
                        startPresetModes(lastPresetMode);
                    }
                    // Raises the panel so its bottom sits 25 dp above the footer. With a 1920 px
                    // screen, an 800 px panel, a 150 px footer and 25 dp = 75 px, y becomes 1920 -
                    // 1025 = 895.
                    float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
                    huePanel.animate().y(metrics.heightPixels - (huePanel.getHeight() + footerView.getHeight() + offset));
                    isActive_huePanel = true;
                    hueButtonImage.setImageResource(R.drawable.color_selected);
                    hueButtonText.setTextColor(Color.parseColor("#FF6600"));
                }
            }
        });

        // Toggles the aural panel with the same slide logic as the hue button. It also sets up the
        // theme cover flow once that view has been laid out.
        auralButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final View footerView = findViewById(R.id.main_footer);
                final View auralPanel = findViewById(R.id.pannel_aural);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                devicesButtonImage.setImageResource(R.drawable.devices_w);
                devicesButtonText.setTextColor(toolbarFontColor);
                fancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);

                // The cover flow is configured on its next layout pass, and the listener then
                // removes itself. Each tap of the aural button adds a new one-shot listener of
                // this kind.
                fancyCoverFlow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        fancyCoverFlow.setAdapter(new FancyCoverFlowSampleAdapter());
                        fancyCoverFlow.setSelection(3);
                        fancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The selected position is stored in the cover flow adapter's
                                // static themeType, and the caption is taken from themeNames at
                                // the same index.
                                FancyCoverFlowSampleAdapter.themeType = position;
                                TextView textView = (TextView) findViewById(R.id.theme_name);
                                textView.setText(themeNames[position]);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        fancyCoverFlow.setAdapter(new FancyCoverFlowSampleAdapter());
                        fancyCoverFlow.setUnselectedSaturation(0.0f);
                        fancyCoverFlow.setUnselectedScale(0.0f);
                        fancyCoverFlow.setSpacing(-30);
                        fancyCoverFlow.setMaxRotation(1);
                        fancyCoverFlow.setScaleDownGravity(0.0f);
                        fancyCoverFlow.setSelection(3);
                        fancyCoverFlow.setReflectionEnabled(true);
                        fancyCoverFlow.setReflectionRatio(0.40f);
                        fancyCoverFlow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                if (isActive_huePanel) {
                    View huePanel = findViewById(R.id.pannel_hue);
                    huePanel.animate().y(metrics.heightPixels);
                    isActive_huePanel = false;
                    hueButtonImage.setImageResource(R.drawable.colorw);
                    hueButtonText.setTextColor(toolbarFontColor);

                }
                if (isActive_settingsPanel) {
                    View settingsPanel = findViewById(R.id.pannel_settings);
                    settingsPanel.animate().y(metrics.heightPixels);
                    isActive_settingsPanel = false;
                    settingsButtonImage.setImageResource(R.drawable.settingsw);
                    settingsButtonText.setTextColor(toolbarFontColor);
                }
                if (isActive_auralPanel) {
                    auralPanel.animate().y(metrics.heightPixels);
                    isActive_auralPanel = false;
                    auralButtonImage.setImageResource(R.drawable.notew);
                    auralButtonText.setTextColor(toolbarFontColor);
                    devicesButtonImage.setImageResource(R.drawable.devices_o);
                    devicesButtonText.setTextColor(Color.parseColor("#FF6600"));

                } else {
                    float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
                    auralPanel.animate().y(metrics.heightPixels - (auralPanel.getHeight() + footerView.getHeight() + offset));
                    isActive_auralPanel = true;
                    auralButtonImage.setImageResource(R.drawable.note_selected);
                    auralButtonText.setTextColor(Color.parseColor("#FF6600"));
                }
            }
        });

        // Same slide logic as the hue and aural buttons, applied to the settings panel with no
        // extra setup.
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                final View footerView = findViewById(R.id.main_footer);
                final View settingsPanel = findViewById(R.id.pannel_settings);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                devicesButtonImage.setImageResource(R.drawable.devices_w);
                devicesButtonText.setTextColor(toolbarFontColor);
                if (isActive_huePanel) {
                    View huePanel = findViewById(R.id.pannel_hue);
                    huePanel.animate().y(metrics.heightPixels);
                    isActive_huePanel = false;
                    hueButtonImage.setImageResource(R.drawable.colorw);
                    hueButtonText.setTextColor(toolbarFontColor);
                }
                if (isActive_auralPanel) {
                    View auralPanel = findViewById(R.id.pannel_aural);
                    auralPanel.animate().y(metrics.heightPixels);
                    isActive_auralPanel = false;
                    auralButtonImage.setImageResource(R.drawable.notew);
                    auralButtonText.setTextColor(toolbarFontColor);
                }
                if (isActive_settingsPanel) {
                    settingsPanel.animate().y(metrics.heightPixels);
                    isActive_settingsPanel = false;
                    settingsButtonImage.setImageResource(R.drawable.settingsw);
                    settingsButtonText.setTextColor(toolbarFontColor);
                    devicesButtonImage.setImageResource(R.drawable.devices_o);
                    devicesButtonText.setTextColor(Color.parseColor("#FF6600"));
                } else {
                    float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
                    // Same placement as the other panels: the panel's bottom edge rests 25 dp
                    // above the footer's top.
                    settingsPanel.animate().y(metrics.heightPixels - (settingsPanel.getHeight() + footerView.getHeight() + offset) );
                    isActive_settingsPanel = true;
                    settingsButtonImage.setImageResource(R.drawable.settings_selected);
                    settingsButtonText.setTextColor(Color.parseColor("#FF6600"));
                }
            }
        });

        // The three channel sliders share this activity's onProgressChanged, which only stores
        // their raw values.
        SeekBar redSeekBar = (SeekBar) findViewById(R.id.seekbar_red_color);
        redSeekBar.setOnSeekBarChangeListener(this);
        SeekBar greenSeekBar = (SeekBar) findViewById(R.id.seekbar_green_color);
        greenSeekBar.setOnSeekBarChangeListener(this);
        SeekBar blueSeekBar = (SeekBar) findViewById(R.id.seekbar_blue_color);
        blueSeekBar.setOnSeekBarChangeListener(this);


        presetSeekbar = (SeekBar) findViewById(R.id.seekbar_preset);
        // The speed is stored on every move but applied only when the drag ends, so a running mode
        // restarts once per drag rather than on every step.
        presetSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 0 is mapped to 1, so the stored speed is never 0 and 100 minus it is at most 99.
                if (progress == 0) {
                    progress = 1;
                }
                setPresetCurrentProgValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyPresetSpeed();
            }
        });

        brightnessSeekbar = (SeekBar) findViewById(R.id.seekbar_brightness);
        // Sends the color at the bar's brightness and saves it for the current device. Both
        // animated and dragged changes come through here.
        brightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The on and off buttons animate this bar. While their flag is set, each animated
                // step sends full or zero brightness at once instead of the step's value. Dragging
                // clears both flags in onStartTrackingTouch, so the dragged value then wins.
                if (isOnButton()) {
                    brightness = 100;
                    setColorWithBrightness(brightness);
                } else if (isOffButton()) {
                    brightness = 0;
                    setColorWithBrightness(brightness);
                } else {
                    setColorWithBrightness(progress);
                    brightness = progress;

                }
                // Each change rebuilds the saved color code from the current static color,
                // coordinates and brightness, then writes it under the connected device.
                lastColorCode = r + ";" + g + ";" + b + ";" + xCordPicker + ";" + yCordPicker + ";" + mColor + ";" + brightness;
                saveColorToDevice();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOnButton(false);
                setOffButton(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Local finals for the anonymous listeners below. They look up the same views that the
        // libraryToggle and micToggle fields hold.
        final ToggleButton libraryToggle = (ToggleButton) findViewById(R.id.toggle_library);
        final ToggleButton micToggle = (ToggleButton) findViewById(R.id.toggle_mic);
        final View musicListPanel = findViewById(R.id.music_list);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The music list panel starts below the screen.
        musicListPanel.setY(displayMetrics.heightPixels);
        // This listener stays attached to the panel's property animator, so it runs after every
        // show or hide slide, not just the next one.
        musicListPanel.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A panel ending at y 0 is up: the song list is then built in a posted task and
                // the loading label is hidden. Any other end position clears the list and shows
                // the label again for the next opening.
                if (musicListPanel.getY() == 0) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            musicListView = (ListView) findViewById(R.id.music_listview);
                            musicListAdapter = new MusicArrayAdapter(mContext, getPlayList());
                            musicListView.setAdapter(musicListAdapter);
                            TextView label = (TextView) findViewById(R.id.music_loading);
                            label.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    musicListView = (ListView) findViewById(R.id.music_listview);
                    musicListView.setAdapter(null);
                    TextView label = (TextView) findViewById(R.id.music_loading);
                    label.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The library and the microphone exclude each other: turning either on unchecks the other
        // toggle and stops that source. Opening the library also stops and drops the preset
        // helper, which startPresetModes recreates later.
        libraryToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (micToggle.isChecked()) {
                    recordAudio.stop();
                    micToggle.setChecked(false);
                }
                if (libraryToggle.isChecked()) {
                    musicListPanel.setVisibility(View.VISIBLE);
                    musicListPanel.animate().translationY(0f);
                    if (mPreset != null) {
                        mPreset.stopPreset();
                        mPreset = null;
                    }
                } else {
                    // Unchecking only stops playback. The panel itself is lowered by its cancel
                    // and play buttons.
                    audioPlayer.stop();
                }
            }
        });
        micToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (libraryToggle.isChecked()) {
                    libraryToggle.setChecked(false);
                    audioPlayer.stop();
                }
                if (micToggle.isChecked()) {
                    // Starts recording only if not already recording, and only in that case stops
                    // and drops the preset helper.
                    if (!recordAudio.isRecording()) {
                        recordAudio.start();
                        if (mPreset != null) {
                            mPreset.stopPreset();
                            mPreset = null;
                        }
                    }
                } else {
                    recordAudio.stop();
                }


            }
        });
        Button musicListCancel = (Button) findViewById(R.id.music_list_cancel);
        // Lowers the list and unchecks the library toggle. Playback that is already running is not
        // stopped here.
        musicListCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                musicListPanel.animate().translationY(metrics.heightPixels);
                libraryToggle.setChecked(false);
            }
        });
        Button musicListPlay = (Button) findViewById(R.id.music_list_play);
        // Collects the ticked songs in adapter order. With none ticked, the library toggle is
        // unchecked. Otherwise current playback is stopped and the new selection starts.
        musicListPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                musicListPanel.animate().translationY(metrics.heightPixels);
                ArrayList<Music> music = new ArrayList<Music>();
                if (musicListAdapter != null) {

                    for (int index = 0; index < musicListAdapter.getCount(); index++) {
                        Music songItem = musicListAdapter.getItem(index);
                        if (songItem.isChecked()) {
                            music.add(songItem);
                        }
                    }
                }
                if (music.size() > 0) {
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    audioPlayer.start(music);
                } else {
                    libraryToggle.setChecked(false);
                }
            }
        });

        TextView onlinedocLink = (TextView) findViewById(R.id.onlinedoclink);
        onlinedocLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = null;

                // The BandCheck flag chooses which documentation page the browser opens.
                if (BandCheck.isOSRAM()) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lighting-docs.example/ledambient-documents"));
                } else {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lighting-americas.example/en-us/products/automotive/Pages/ZEVO-Documents.aspx"));
                }
                startActivity(browserIntent);
            }
        });
        // Touch only recolors the text: pressed color on down, normal color on up or cancel,
        // because up falls through to cancel. Returning false lets the click listener still fire.
        onlinedocLink.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onlinedocLink.setTextColor(Color.parseColor("#ff99ffff"));
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        onlinedocLink.setTextColor(Color.parseColor("#ff3399ff"));
                        break;
                }
                return false;
            }
        });

        TextView acknowledgements = (TextView) findViewById(R.id.acknowledgements);
        acknowledgements.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a bundled asset page in a WebView inside a dialog with a single Close
                // button.
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(Html.fromHtml("<font color='#FF6600'>Acknowledgements</font>"));

                WebView wv = new WebView(MainActivity.this);
                wv.loadUrl("file:///android_asset/foss.htm");

                alert.setView(wv);

                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
        // Same press coloring as the documentation link.
        acknowledgements.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        acknowledgements.setTextColor(Color.parseColor("#ff99ffff"));
                        break;

                    case MotionEvent.ACTION_UP:
                        // set to normal color

                    case MotionEvent.ACTION_CANCEL:
                        acknowledgements.setTextColor(Color.parseColor("#ff3399ff"));
                        break;
                }
                return false;
            }
        });

        TextView termsofuse = (TextView) findViewById(R.id.termsofuse);
        termsofuse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(Html.fromHtml("<font color='#FF6600'>Terms of Use</font>"));

                WebView wv = new WebView(MainActivity.this);
                wv.loadUrl("file:///android_asset/termsofuse.htm");

                alert.setView(wv);

                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
        // Same press coloring as the documentation link.
        termsofuse.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        termsofuse.setTextColor(Color.parseColor("#ff99ffff"));
                        break;

                    case MotionEvent.ACTION_UP:
                        // set to normal color

                    case MotionEvent.ACTION_CANCEL:
                        termsofuse.setTextColor(Color.parseColor("#ff3399ff"));
                        break;
                }
                return false;
            }
        });

        final TextView zevoversionText = (TextView) findViewById(R.id.zevoversion);
        zevoversionText.setText("Version: 1.5.31");

        // Marks each app start in the log with the time of day.
        Logger.i(LogCreator.TAG, "===========================================");
        Logger.i(LogCreator.TAG, "App is opened at " + new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
        Logger.i(LogCreator.TAG, "===========================================");

        // Swatch touch handlers are attached now. The swatches get their colors when the hue panel
        // first opens.
        configureFavorites();
        // Fills the list with devices stored earlier, before any scan has run.
        mAdapter.loadExistingDevices();
        // Hides the soft keyboard if a view already holds focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Reads the four favorites from preferences, or builds defaults on first use, and paints each
     * swatch from the first three fields of its entry. The defaults are red, green, blue and
     * magenta at brightness 100, placed at wheel angles 0, 120, 240 and 300.
     */
    private void loadFavorites() {
        SharedPreferences settings = mContext.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, MODE_PRIVATE);
        String myStoredFavorites = settings.getString("favorites", "");
        if (myStoredFavorites.equals("")) {
            myStoredFavorites = "255,0,0,100," + mColorPickerView.calculateXCordinate(0) + "," + mColorPickerView.calculateYCordinate(0) + ",-59634;" +
                    "0,255,0,100," + mColorPickerView.calculateXCordinate(120) + "," + mColorPickerView.calculateYCordinate(120) + ",-15597807;" +
                    "0,0,255,100," + mColorPickerView.calculateXCordinate(240) + "," + mColorPickerView.calculateYCordinate(240) + ",-15645185;" +
                    "255,0,255,100," + mColorPickerView.calculateXCordinate(300) + "," + mColorPickerView.calculateYCordinate(300) + ",-60235";
        }
        String[] myFavorites = myStoredFavorites.split(";");
        // A stored value that does not split into exactly four entries is ignored, and the array
        // keeps whatever it held before.
        if (myFavorites.length == 4) {
            favorites = myFavorites;
        }

        GradientDrawable fav1R = (GradientDrawable) findViewById(R.id.fav1).getBackground();
        fav1R.setColor(Color.argb(255, Integer.parseInt(favorites[0].split(",")[0]), Integer.parseInt(favorites[0].split(",")[1]), Integer.parseInt(favorites[0].split(",")[2])));
        GradientDrawable fav2R = (GradientDrawable) findViewById(R.id.fav2).getBackground();
        fav2R.setColor(Color.argb(255, Integer.parseInt(favorites[1].split(",")[0]), Integer.parseInt(favorites[1].split(",")[1]), Integer.parseInt(favorites[1].split(",")[2])));
        GradientDrawable fav3R = (GradientDrawable) findViewById(R.id.fav3).getBackground();
        fav3R.setColor(Color.argb(255, Integer.parseInt(favorites[2].split(",")[0]), Integer.parseInt(favorites[2].split(",")[1]), Integer.parseInt(favorites[2].split(",")[2])));
        GradientDrawable fav4R = (GradientDrawable) findViewById(R.id.fav4).getBackground();
        fav4R.setColor(Color.argb(255, Integer.parseInt(favorites[3].split(",")[0]), Integer.parseInt(favorites[3].split(",")[1]), Integer.parseInt(favorites[3].split(",")[2])));
    }

    /**
     * Joins the four entries with ';', the separator loadFavorites splits on. apply() writes
     * asynchronously.
     */
    public void saveFavorites() {
        SharedPreferences settings = mContext.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, MODE_PRIVATE);
        String myFavorites = favorites[0] + ";" + favorites[1] + ";" + favorites[2] + ";" + favorites[3];
        settings.edit().putString("favorites", myFavorites).apply();
    }

    /**
     * One listener serves all four swatches. A press schedules favoriteTransition. If the finger
     * stays on the swatch through the 200 ms delay and the 1500 ms animation, the current color is
     * saved into that slot. Releasing while favPush is still true loads the slot's color, so a tap
     * loads and a hold saves and then loads what was just saved.
     */
    private void configureFavorites() {
        final Rect rect = new Rect();
        View.OnTouchListener favTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getHitRect returns parent coordinates, so the touch point is shifted by the
                // view's left and top before the contains test during a move.
                v.getHitRect(rect);
                float x = event.getX() + rect.left, y = event.getY() + rect.top;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        favPush = true;
                        switch (v.getId()) {
                            case R.id.fav1:
                                View fav1T = findViewById(R.id.fav1T);
                                favoriteTransition(v, fav1T, 0);
                                break;
                            case R.id.fav2:
                                View fav2T = findViewById(R.id.fav2T);
                                favoriteTransition(v, fav2T, 1);
                                break;
                            case R.id.fav3:
                                View fav3T = findViewById(R.id.fav3T);
                                favoriteTransition(v, fav3T, 2);
                                break;
                            case R.id.fav4:
                                View fav4T = findViewById(R.id.fav4T);
                                favoriteTransition(v, fav4T, 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (favPush) {
                            // Maps the swatch id to its slot. An unknown id falls back to slot 0.
                            int index = 0;
                            switch (v.getId()) {
                                case R.id.fav1:
                                    index = 0;
                                    break;
                                case R.id.fav2:
                                    index = 1;
                                    break;
                                case R.id.fav3:
                                    index = 2;
                                    break;
                                case R.id.fav4:
                                    index = 3;
                                    break;
                                default:
                                    break;
                            }
                            // The brightness bar is moved first. If its value changes, its
                            // listener sends and saves using r, g and b from before this tap; the
                            // lines below then replace them and send again.
                            brightnessSeekbar.setProgress(Integer.parseInt(favorites[index].split(",")[3]));
                            r = Integer.parseInt(favorites[index].split(",")[0]);
                            g = Integer.parseInt(favorites[index].split(",")[1]);
                            b = Integer.parseInt(favorites[index].split(",")[2]);
                            // Only when a picker view exists are the color code, crosshair, color
                            // and brightness updated, saved and drawn. The color is sent in either
                            // case.
                            if (mColorPickerView != null) {
                                lastColorCode = r+";"+g+";"+b+";"+ Float.parseFloat(favorites[index].split(",")[4]) +";"+ Float.parseFloat(favorites[index].split(",")[5]) +";"+Integer.parseInt(favorites[index].split(",")[6])+";"+Integer.parseInt(favorites[index].split(",")[3]);
                                xCordPicker = Float.parseFloat(favorites[index].split(",")[4]);
                                yCordPicker = Float.parseFloat(favorites[index].split(",")[5]);
                                mColor = Integer.parseInt(favorites[index].split(",")[6]);
                                brightness = Integer.parseInt(favorites[index].split(",")[3]);
                                saveColorToDevice();
                                mColorPickerView.resetThumview(Float.parseFloat(favorites[index].split(",")[4]),
                                        Float.parseFloat(favorites[index].split(",")[5]),
                                        Integer.parseInt(favorites[index].split(",")[6]));
                            }

                            setColorWithBrightness(Integer.parseInt(favorites[index].split(",")[3]));
                        }
                        favPush = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Sliding off the swatch clears favPush, which cancels both the pending
                        // save and the load on release.
                        if (!rect.contains((int) x, (int) y)) {
                            favPush = false;
                        }
                        break;
                    default:
                        break;
                }
                // Every event is consumed, so the swatch keeps receiving the move and up events of
                // this gesture.
                return true;
            }
        };

        findViewById(R.id.fav1).setOnTouchListener(favTouchListener);
        findViewById(R.id.fav2).setOnTouchListener(favTouchListener);
        findViewById(R.id.fav3).setOnTouchListener(favTouchListener);
        findViewById(R.id.fav4).setOnTouchListener(favTouchListener);
    }

    /**
     * After 200 ms, if the swatch is still held, fills the overlay favT with the color currently
     * sent to the lights. It then animates favT's left and right margins from its left margin
     * value toward its top margin value over 1500 ms. Lifting the finger cancels the animation on
     * its next frame.
     */
    private void favoriteTransition(final View fav, final View favT, final int index) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (favPush) {
                    ((GradientDrawable) favT.getBackground()).setColor(Color.argb(255, _rBrightness, _gBrightness, _bBrightness));
                    ((GradientDrawable) favT.getBackground()).setStroke(0, 0);
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favT.getLayoutParams();
                    final ValueAnimator animator = ValueAnimator.ofInt(params.leftMargin, params.topMargin);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (favPush) {
                                params.leftMargin = (int) valueAnimator.getAnimatedValue();
                                params.rightMargin = (int) valueAnimator.getAnimatedValue();
                                favT.requestLayout();
                            } else {
                                // Canceling still triggers onAnimationEnd, so the margins are
                                // reset there as well.
                                animator.cancel();
                            }
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Only a press still held at the end vibrates for 200 ms, paints the
                            // swatch and stores the entry. Whether the animation finished or was
                            // canceled, the margins then return to 30 dp.
                            if (favPush) {
                                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
                                ((GradientDrawable) fav.getBackground()).setColor(Color.argb(255, _rBrightness, _gBrightness, _bBrightness));
                                // Stores the unscaled r, g and b with _sb, the brightness last
                                // sent, so reloading the entry rebuilds the user's choice rather
                                // than the capped output.
                                favorites[index] = r+","+g+","+b+","+_sb+","+xCordPicker+","+yCordPicker+","+mColor;
                                saveFavorites();
                            }
                            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
                            params.leftMargin = px;
                            params.rightMargin = px;
                            favT.requestLayout();
                        }
                    });
                    animator.setDuration(1500);
                    animator.start();
                }
            }
        }, 200);
    }

    /**
     * Scales the chosen color by the brightness percentage. If the three channels then sum above
     * 535.5 (70% of 3 × 255), each channel is reduced by the same fraction so the sum drops to
     * about that limit. Full white at 100 gives 255 each, a sum of 765, 229.5 over the limit, a
     * fraction of 0.3, so each channel becomes 178. Red at 50 gives 127, 0, 0, which is under the
     * limit and unchanged.
     */
    private void setColorWithBrightness(int brightnessProgress) {
        // Works on copies, so the static r, g and b keep the unscaled color.
        int tempr = r, tempb = b, tempg = g;

        tempr = (int) ((tempr * brightnessProgress) / 100d);
        tempg = (int) ((tempg * brightnessProgress) / 100d);
        tempb = (int) ((tempb * brightnessProgress) / 100d);

        double maxCurrent = (765 * 0.70);
        double total = tempr + tempg + tempb;

        double overI = total - maxCurrent;

        if (overI > 0) {
            // Dividing the excess by the total keeps the channel ratios, so the hue does not shift
            // when output is capped.
            double percentOver = overI / total;
            tempr = (int) (tempr - (tempr * percentOver));
            tempg = (int) (tempg - (tempg * percentOver));
            tempb = (int) (tempb - (tempb * percentOver));
        }

        _rBrightness = tempr;
        _gBrightness = tempg;
        _bBrightness = tempb;
        // The results and the brightness used are kept for favoriteTransition, which paints and
        // stores them.
        _sb = brightnessProgress;
        // The byte cast keeps the low eight bits, so 178 is sent with the same bit pattern even
        // though the Java byte reads as negative.
        mAdapter.sendData(new byte[]{(byte) _rBrightness, (byte) _gBrightness, (byte) _bBrightness});
    }

    /**
     * Shows the connecting label and starts a BLE scan. Eight seconds later it stops the spinner,
     * refreshes the list and restores the pull-to-refresh label.
     */
    private void refreshContent() {
        headerLabel.setText(getResources().getString(R.string.connecting_label));
        mAdapter.scanBLE();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Close pull to refresh
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
                headerLabel.setText(getResources().getString(R.string.pull_to_refresh_label));
            }
        }, 8000L);
    }

    /**
     * Assigned in onCreate and read by canStartPreset together with libraryToggle.
     */
    ToggleButton micToggle;

    /**
     * Builds a Music item for each music file in external storage, with title, artist, path and
     * album art. Album art comes from a second query per song, keyed by album id. When that lookup
     * finds nothing, a resource URI for the bundled default image is used. The caller runs it from
     * a task posted to the main thread once the music panel has finished rising.
     */
    private ArrayList<Music> getPlayList() {
        ArrayList<Music> songsList = new ArrayList<Music>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // Keeps only music files. No sort order is passed.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor mCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        // An empty result skips the loop, and an empty list is returned.
        if (mCursor.moveToFirst()) {
            do {
                String songTitle = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String songArtist = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String songPath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                Long albumID = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String albumArtLocation = Uri.parse("android.resource://com.dalriza.zevo/" + R.drawable.default_album_art).toString();

                String proj[] = {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM_ART
                };
                // The album id is placed directly in the selection string, so the query returns at
                // most that album's row.
                Cursor cursorAlbum = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Albums._ID + "=" + albumID, null, null);
                if (cursorAlbum != null && cursorAlbum.moveToFirst()) {
                    String uri = cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    if (uri != null) {
                        albumArtLocation = uri;
                    }
                }
                // The album cursor is closed whether or not a row was found.
                if (cursorAlbum != null) {
                    cursorAlbum.close();
                }

                Music song = new Music(songTitle, songArtist, songPath, albumArtLocation);
                songsList.add(song);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return songsList;
    }

    /**
     * Builds a full-screen popup from the warning layout. The popup does not take focus but
     * accepts touches, including touches outside it. Its agree button dismisses it and starts the
     * first scan, and its terms link opens the same dialog as the settings panel's link.
     */
    private void showPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.main_screen);
        View layout = inflater.inflate(R.layout.warning_view, null);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mPopupWindow = new PopupWindow(layout, metrics.widthPixels, metrics.heightPixels, true);

        // Overrides the focusable true passed to the constructor.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        Button iagree = (Button) layout.findViewById(R.id.iagree_button);
        iagree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                refreshContent();
            }
        });

        if (!isOsram) {
            TextView warninglinkText = (TextView) layout.findViewById(R.id.warninglink);
            warninglinkText.setMovementMethod(LinkMovementMethod.getInstance());
            warninglinkText.setLinkTextColor(Color.parseColor("#ff3399ff"));
            // Each link range gets an extra span whose draw state turns underlining off, so the
            // links show in the link color only.
            Spannable s = (Spannable) Html.fromHtml("Refer to <a href=\"https://www.auto-lighting.example/en-us/products/automotive/Pages/ZEVO-Documents.aspx\">online document</a> for more specific details");
            for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                s.setSpan(new UnderlineSpan() {
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, s.getSpanStart(u), s.getSpanEnd(u), 0);
            }
            warninglinkText.setText(s);
        }
        final TextView warningtermsofuse = (TextView) layout.findViewById(R.id.warningtermsofuse);
        warningtermsofuse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(Html.fromHtml("<font color='#FF6600'>Terms of Use</font>"));

                WebView wv = new WebView(MainActivity.this);
                wv.loadUrl("file:///android_asset/termsofuse.htm");

                alert.setView(wv);

                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
        // Same press coloring as the settings panel links.
        warningtermsofuse.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        warningtermsofuse.setTextColor(Color.parseColor("#ff99ffff"));
                        break;

                    case MotionEvent.ACTION_UP:
                        // set to normal color

                    case MotionEvent.ACTION_CANCEL:
                        warningtermsofuse.setTextColor(Color.parseColor("#ff3399ff"));
                        break;
                }
                return false;
            }
        });

        // Showing is posted to the main layout's queue, so the anchor view is attached to the
        // window before the popup is shown.
        mRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                mPopupWindow.showAtLocation(mRelativeLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Dispatches the on/off buttons, which drive the brightness bar, and the turtle/rabbit
     * buttons, which drive the preset speed bar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.off_button:
                // Sets the flags first, so that every animated step of the bar sends 0 and the
                // lights go off at once while the bar slides down.
                setOnButton(false);
                setOffButton(true);
                animateProgress(0, brightnessSeekbar);
                break;

            case R.id.on_button:
                // Same as off, but every animated step sends brightness 100.
                setOnButton(true);
                setOffButton(false);
                animateProgress(100, brightnessSeekbar);

                break;

            case R.id.turtle_button:
                // Turtle stores 1 and restarts the running mode before the bar animates to 0. The
                // bar's listener maps 0 back to 1, and an animation never fires
                // onStopTrackingTouch, so the mode is not restarted a second time.
                setPresetCurrentProgValue(1);
                applyPresetSpeed();
                animateProgress(0, presetSeekbar);
                break;

            case R.id.rabbit_button:
                // The rabbit button uses 65, and the seekbar is animated there, so the listener
                // keeps 65 for later preset starts.
                setPresetCurrentProgValue(65);
                // With 65, the mode arguments become strobe 8, fade 3, flash 525 and smooth 350:
                // (100 - 65) times 25, 10, 1500 and 1000, then divided by 100 with integer
                // division.
                applyPresetSpeed();
                animateProgress(65, presetSeekbar);
                break;
        }

    }

    /**
     * Animates the bar's progress property through setProgress over 500 ms, slowing toward the
     * end, and each step fires the bar's listener. Below API 11 nothing happens, so neither the
     * bar nor the lights change.
     */
    private void animateProgress(int progress, SeekBar seekbar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(seekbar, "progress", progress);
            animation.setDuration(500); //in milliseconds
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }
    }

    /**
     * Calling this method will update the selected color to LEDs
     */
    @Override
    public void onColorSelected(int color) {
        r = Color.red(color);

        g = Color.green(color);

        b = Color.blue(color);

        _rBrightness = Color.red(color);
        _gBrightness = Color.green(color);
        _bBrightness = Color.blue(color);
        // Sends at the current brightness. Unlike onColorMoved, this does not update lastColorCode
        // or the saved device entry.
        setColorWithBrightness(brightness);
    }

    @Override
    public void onColorMoved(int color) {
        // Builds the saved code from the raw color and from the coordinates last reported through
        // colorXCordinate and colorYCordinate. It saves first and then sends.
        lastColorCode = Color.red(color) + ";" + Color.green(color) + ";" + Color.blue(color) + ";" + xCordPicker + ";" + yCordPicker + ";" + color + ";" + brightness;
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);
        saveColorToDevice();
        setColorWithBrightness(brightness);
    }

    /**
     * Keeps one entry per device in a string set: the current device string, then ';', then
     * lastColorCode. The old entry for the device is found by containing the device string's first
     * ';'-separated field and is removed first. Nothing is written when no device is current.
     */
    private void saveColorToDevice() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = mContext.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Activity.MODE_PRIVATE);
        editor = settings.edit();
        Set<String> myDevices = settings.getStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>());
        if (BLE_Manager.getInstance(this).getCurrentDevice() != null) {
            // The loop breaks right after a removal, because continuing a for-each over a HashSet
            // after removing from it throws ConcurrentModificationException. As a result, at most
            // one old entry is removed per call.
            for(String deviceData : myDevices) {
                if (deviceData.contains(BLE_Manager.getInstance(this).getCurrentDevice().split(";")[0])) {
                    myDevices.remove(deviceData);
                    break;
                }
            }
            // A null code falls back to the same white default that lastColorCode starts with.
            String temp = BLE_Manager.getInstance(this).getCurrentDevice().concat(";").concat(lastColorCode == null ? "255;255;255;0;0;0;100" : lastColorCode);
            myDevices.add(temp);
            // The key is removed and committed, then the set is put back and committed again. Both
            // commits are synchronous.
            editor.remove(Constants.KEY_DEVICES_SET);
            editor.commit();
            editor.putStringSet(Constants.KEY_DEVICES_SET, myDevices);
            editor.commit();
        }
    }

    /**
     * The picker reports position, angle and color through these four callbacks. They only store
     * values; sending is left to onColorMoved and onColorSelected.
     */
    @Override
    public void colorXCordinate(float x) {
        xCordPicker = x;
    }

    @Override
    public void colorYCordinate(float y) {
        yCordPicker = y;
    }

    @Override
    public void colorAngle(int angle) {
        this.angle = angle;
    }

    @Override
    public void colorValue(int mColor) {
        MainActivity.mColor = mColor;
    }

    /**
     * Never consumes a touch, so events continue to any other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Applies a color state supplied by the caller and sends it. A zero x or y leaves all state
     * unchanged. The parameters shadow the static fields, hence the MainActivity. qualifiers.
     */
    @Override
    public void setCrossHairAndBrightnessPosition(float xValue, float yValue, int color, int r, int g, int b, int brigtness) {
        if ((xValue != 0.0) && (yValue != 0.0)) {
            MainActivity.r = r;
            MainActivity.g = g;
            MainActivity.b = b;
            MainActivity.xCordPicker = xValue;
            MainActivity.yCordPicker = yValue;
            MainActivity.mColor = color;
            MainActivity.brightness = brigtness;
            // If the progress changes, the bar's listener also rebuilds lastColorCode and saves
            // it, unless an on or off flag forces 100 or 0.
            brightnessSeekbar.setProgress(brigtness);
            setColorWithBrightness(brigtness);
        }

    }

    /**
     * Switches between the color picker and the preset controls. Choosing color stops any mode and
     * resends the picked color. Choosing preset resumes the last mode.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.color_button) {
            if (mPreset != null) {
                // Only the static stop flag is raised here. resetChart below calls stopPreset as
                // well.
                PresetUtils.isStopped = true;
            }
            resetChart();
            setLastPresetMode(-1);
            try {
                // Pauses the main thread for 100 ms between stopping the preset and sending the
                // plain color.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setColorWithBrightness(brightness);
            ((RadioButton) findViewById(R.id.color_button)).setTextColor(getResources().getColor(R.color.white_overlay));
            ((RadioButton) findViewById(R.id.preset_button)).setTextColor(getResources().getColor(R.color.orange_color));
            findViewById(R.id.color_picker_control).setVisibility(View.VISIBLE);
            findViewById(R.id.preset_controll).setVisibility(View.INVISIBLE);
        } else if (checkedId == R.id.preset_button) {
            ((RadioButton) findViewById(R.id.preset_button)).setTextColor(getResources().getColor(R.color.white_overlay));
            ((RadioButton) findViewById(R.id.color_button)).setTextColor(getResources().getColor(R.color.orange_color));
            findViewById(R.id.preset_controll).setVisibility(View.VISIBLE);
            findViewById(R.id.color_picker_control).setVisibility(View.INVISIBLE);
            // Resumes the last chosen mode. After the color tab has been used this is -1, so no
            // mode starts until a slice is tapped.
            startPresetModes(getLastPresetMode());
        }
    }

    PieData data;
    private PieChart mChart;

    /**
     * Sets up the pie chart as a four-slice mode selector. It has a transparent hole, is rotated
     * to 225 degrees and cannot be rotated by touch. Taps are reported to onValueSelected, and the
     * legend is hidden.
     */
    private void setViewForPreset() {
        mChart = (PieChart) findViewById(R.id.chart1);
        mChart.setHoleRadius(25f);
        mChart.setHoleColor(Color.TRANSPARENT);
        mChart.setTransparentCircleRadius(29f);
        mChart.setDescription("");
        mChart.setRotationAngle(225);
        // disable rotation of the chart by touch
        mChart.setRotationEnabled(false);
        mChart.setHighlightPerTapEnabled(true);
        //set action listner on pie chart
        mChart.setOnChartValueSelectedListener(this);
        setData(3);
        Legend l = mChart.getLegend();
        l.setEnabled(false);
    }

    ArrayList<Integer> colors;

    /**
     * Builds count + 1 equal slices of 25, so setData(3) gives four slices labeled STROBE, FADE,
     * FLASH and SMOOTH. A slice's index is the mode number that startPresetModes takes. Value text
     * is not drawn, the slices start light grey, and no slice is highlighted.
     */
    private void setData(int count) {
        String[] modeNames = new String[]{
                "STROBE", "FADE", "FLASH", "SMOOTH"
        };
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        for (int i = 0; i < count + 1; i++) {
            yVals1.add(new Entry(25, i));
        }
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < count + 1; i++) {
            // The modulo wraps the names if more than four slices are requested.
            xVals.add(modeNames[i % modeNames.length]);
        }

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(5f);
        dataSet.setSelectionShift(0f);
        // colors is kept as a field so setColorForSliceON and setColorForSliceOFF can recolor the
        // slices later by editing this list in place.
        colors = new ArrayList<Integer>();
        addColorForSlice();
        dataSet.setColors(colors);
        data = new PieData(xVals, dataSet);
        data.setDrawValues(false);
        data.setValueTextSize(18f);
        data.setValueTextColor(Color.DKGRAY);
        data.setValueTypeface(pieLabelTypeFace);
        mChart.setData(data);
        // undo all highlights
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * A tapped slice turns orange and its label entry white, its mode starts, and the chart is
     * redrawn. A null entry is ignored.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e != null) {
            setColorForSliceON(e.getXIndex());
            data.getDataSetByIndex(0).setValueTextColors(getLabelsColors(e.getXIndex()));
            startPresetModes(e.getXIndex());
            mChart.invalidate();
        }

    }

    /**
     * Records the mode first. Then, only when neither music nor the microphone is on, it creates
     * the helper if needed, clears the stop flag and starts the mode at a speed taken from the
     * slider. Arguments fall as the slider rises: at value 1 they are strobe 24, fade 9, flash
     * 1485 and smooth 990. A mode outside 0–3, such as -1, starts nothing but still clears the
     * stop flag.
     */
    void startPresetModes(int mode) {
        setLastPresetMode(mode);
        if (canStartPreset()) {
            // A disconnect or the mic and library drop the helper, so it is made again here.
            if (mPreset == null) {
                mPreset = new PresetUtils(mContext);
            }
            PresetUtils.isStopped = false;
            switch (mode) {
                case 0:
                    mPreset.applyStrobe(((100 - getPresetCurrentProgValue()) * 25) / 100);
                    setFlash(false);
                    setSmooth(false);
                    setFade(false);
                    setStrobe(true);
                    break;
                case 1:
                    mPreset.applyFade(((100 - getPresetCurrentProgValue()) * 10) / 100);
                    setFlash(false);
                    setSmooth(false);
                    setFade(true);
                    setStrobe(false);
                    break;
                case 2:
                    mPreset.applyFlash(((100 - getPresetCurrentProgValue()) * 1500) / 100);
                    setFlash(true);
                    setSmooth(false);
                    setFade(false);
                    break;
                case 3:
                    mPreset.applySmooth(((100 - getPresetCurrentProgValue()) * 1000) / 100);
                    setFlash(false);
                    setSmooth(true);
                    setFade(false);
                    setStrobe(false);
                    break;
            }
        }
    }

    /**
     * Returns four label colors: white at index and dark grey elsewhere. An index outside 0–3
     * gives all dark grey.
     */
    List<Integer> getLabelsColors(int index) {
        List<Integer> colorList = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            if (i == index) {
                colorList.add(Color.WHITE);
            } else {
                colorList.add(Color.DKGRAY);
            }
        }
        return colorList;
    }

    /**
     * Four dark grey label colors, used when no mode is selected.
     */
    List<Integer> getLabelsColorsOFF() {
        List<Integer> colorList = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            colorList.add(Color.DKGRAY);
        }
        return colorList;
    }

    /**
     * Edits colors in place: orange for the slice at index and light grey for the other three. An
     * index outside 0–3 leaves all four grey.
     */
    void setColorForSliceON(int index) {
        int newcolor = getResources().getColor(R.color.orange);
        for (int j = 0; j < 4; j++) {
            if (j == index) {
                colors.set(index, newcolor);
            } else {
                colors.set(j, Color.LTGRAY);
            }
        }
    }

    void setColorForSliceOFF() {
        for (int j = 0; j < 4; j++) {
            colors.set(j, Color.LTGRAY);
        }
    }

    /**
     * Appends four greys to the fresh list that setData creates, so colors always holds exactly
     * four entries for the set calls above.
     */
    void addColorForSlice() {
        for (int j = 0; j < 4; j++) {
            colors.add(Color.LTGRAY);
        }
    }

    /**
     * A tap outside the slices stops any mode, greys the chart and clears the last mode.
     */
    @Override
    public void onNothingSelected() {
        setFlash(false);
        setSmooth(false);
        setStrobe(false);
        setFade(false);
        resetChart();
        setLastPresetMode(-1);
    }

    /**
     * Stops the helper without dropping it, clears all four mode flags, greys the slices and
     * labels, and redraws the chart.
     */
    void resetChart() {
        if (mPreset != null) {
            mPreset.stopPreset();
        }
        setColorForSliceOFF();
        setFlash(false);
        setFade(false);
        setStrobe(false);
        setSmooth(false);
        data.getDataSetByIndex(0).setValueTextColors(getLabelsColorsOFF());
        mChart.invalidate();
    }


    /**
     * Presets may start only while neither the microphone nor the library toggle is checked.
     */
    private boolean canStartPreset() {
        return !micToggle.isChecked() && !libraryToggle.isChecked();
    }

    /**
     * Restarts the running mode at the stored speed. Presets only run while neither the music
     * library nor the microphone is active, because those drive the LEDs themselves, and while a
     * helper exists, which a disconnect drops.
     */
    private void applyPresetSpeed() {
        if (canStartPreset() && mPreset != null) {
            // Flags are checked in fade, flash, smooth, strobe order, and the first one set is
            // restarted with the same formulas as startPresetModes. With no flag set, nothing
            // runs.
            if (isFade()) {
                mPreset.applyFade(((100 - getPresetCurrentProgValue()) * 10) / 100);
            } else if (isFlash()) {
                mPreset.applyFlash(((100 - getPresetCurrentProgValue()) * 1500) / 100);
            } else if (isSmooth()) {
                mPreset.applySmooth(((100 - getPresetCurrentProgValue()) * 1000) / 100);
            } else if (isStrobe()) {
                mPreset.applyStrobe(((100 - getPresetCurrentProgValue()) * 25) / 100);
            }
        }
    }


    /**
     * Shared by the three color sliders. It stores the raw progress in the matching static field
     * and sends nothing to the lights.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekbar_red_color) {
            redSliderValue = progress;
        } else if (seekBar.getId() == R.id.seekbar_green_color) {
            greenSliderValue = progress;
        } else if (seekBar.getId() == R.id.seekbar_blue_color) {
            blueSliderValue = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /*
    If any device is disconnected, any running preset is stopped
     */
    @Override
    public void onEvent() {
        if (mPreset != null) {
            mPreset.stopPreset();
            // Dropping the helper makes the next start create a new one. The chart colors and mode
            // flags stay as they were.
            mPreset = null;
        }
    }

    private void exitAPP() {
        finish();
    }

    /**
     * Watches Bluetooth adapter state changes. On STATE_ON it reinitialises BLE and reloads stored
     * devices into the list; the other states are only printed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields ERROR, which falls to the default branch and does
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        System.out.println("BluetoothAdapter.STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        System.out.println("BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        System.out.println("BluetoothAdapter.STATE_ON");
                        mAdapter.initBLE();
                        mAdapter.loadExistingDevices();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        System.out.println("BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
