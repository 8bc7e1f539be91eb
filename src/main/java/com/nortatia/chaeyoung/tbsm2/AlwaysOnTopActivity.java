/*
 * Lets the user pick one of two full-screen overlay effects, tune a speed multiplier and start or
 * stop the matching background service. It asks for location and overlay permissions. It then
 * restores the radio choice, checkbox and seek bar from a private SharedPreferences file, and each
 * control writes its change back at once with commit. Several fields are public static so that
 * TopService and TopServiceLight can read the multiplier, the checkbox state, the status text view
 * and the display while they run, which means onCreate has to run before either service starts.
 * The static projecting flags outlive the activity, so a recreated screen still shows the End
 * button and hides the mode choice while an overlay is active.
 */
package com.nortatia.chaeyoung.tbsm2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class AlwaysOnTopActivity extends Activity implements View.OnClickListener {

    /**
     * Set when the particle mode (TopService) starts and cleared by End. The restart timer checks
     * it on every tick, and onCreate uses it to choose which buttons are visible.
     */
    static boolean projecting = false;
    /**
     * Set when the light mode (TopServiceLight) starts from Start; only the light-mode branch of
     * End clears it.
     */
    static boolean projecting2 = false;
    SeekBar seekBar;
    RadioButton rBlizzard;
    RadioButton rRectangle;
    RadioGroup  rGroup;
    public static CheckBox checkBox;
    /**
     * True selects TopService (rBlizzard) and false selects TopServiceLight (rRectangle). It is
     * stored under "selection" with a default of true, and Start and End use it to decide which
     * service to touch.
     */
    boolean selection;

    Button btnStart;
    Button btnEnd;
    /**
     * Half the seek bar progress, using integer division, so progress 5 gives 2 and progress 7
     * gives 3. Both services read it in their speed formulas.
     */
    public static int speedAmplifier;
    TextView textView3;
    /**
     * Static so that the GPS provider callbacks in both services can write ON or OFF into it.
     */
    public static TextView textView5;
    CountDownTimer cTimer3;
    /**
     * One preferences file and one shared editor back all three stored keys: selection,
     * curveSensor and speedAmplifier.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor ed;
    /**
     * Cached here so that TopService can spread new particles across the screen width and height.
     */
    public static Display display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same request code, TopService.Permission_Request, is used for both requests below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                    TopService.Permission_Request);

        }
        // On API 23 and later, overlay access is judged by Settings.canDrawOverlays in the block
        // below, which opens the system overlay screen for this package when access is missing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SYSTEM_ALERT_WINDOW)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                    TopService.Permission_Request);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            if (!canDrawOverlays) {
                // The "package:" URI opens the settings screen directly on this app's entry rather
                // than on the general list.
                Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(serviceIntent, 0);
            }
        }


        prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
        ed = prefs.edit();

        // Read before the views are wired so that the restored mode drives the radio buttons, the
        // checkbox visibility and the Start and End branches.
        selection = prefs.getBoolean("selection", true);
        ///////        Radio Group Function

        rGroup = findViewById(R.id.rGroup);
        rBlizzard = findViewById(R.id.rBlizzard);
        rRectangle = findViewById(R.id.rRectangle);

        // The restored state is checked before the change listener is attached, so this does not
        // fire the listener. The listener uses checkBox, which is only assigned further down.
        if (selection) {
            rBlizzard.setChecked(true);
        } else {
            rRectangle.setChecked(true);
        }


        // Persists the mode choice and shows the checkbox only for TopService mode, because the
        // bearing-based tilt it controls exists only in that service.
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rBlizzard) {
                    selection = true;
                    ed.putBoolean("selection", true);
                    ed.commit();
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    selection = false;
                    ed.putBoolean("selection", false);
                    ed.commit();
                    checkBox.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Hides the mode choice while an overlay runs, because End relies on selection to know
        // which service to stop.
        if (projecting || projecting2) {
            rGroup.setVisibility(View.INVISIBLE);
        }


        /////////       check box function

        checkBox = findViewById(R.id.checkBox);
        // Defaults to false. TopService reads checkBox.isChecked() directly on every GPS fix, so a
        // change takes effect on the next fix without restarting the service.
        checkBox.setChecked(prefs.getBoolean("curveSensor", false));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ed.putBoolean("curveSensor", isChecked);
                ed.commit();
            }
        });

        // Sets the starting visibility from the restored mode, since the radio listener only
        // reacts to later changes.
        if (!selection) {
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }


        textView3 = findViewById(R.id.textView3);
        textView5 = findViewById(R.id.textView5);
        // Uses the same default of 5 as the seek bar, so a first launch gives progress 5 and an
        // amplifier of 2.
        speedAmplifier = prefs.getInt("speedAmplifier", 5) / 2;

        seekBar = findViewById(R.id.seekBar);
        // The progress is set before the listener is attached, so restoring it does not trigger a
        // write.
        seekBar.setProgress(prefs.getInt("speedAmplifier", 5));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedAmplifier = progress / 2;
                ed.putInt("speedAmplifier", progress);
                ed.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        btnStart = findViewById(R.id.start);
        btnEnd = findViewById(R.id.end);

        // Shows only the button that makes sense for the current running state, based on the
        // static flags.
        if (projecting || projecting2) {
            btnStart.setVisibility(View.INVISIBLE);
            btnEnd.setVisibility(View.VISIBLE);
        } else {
            btnStart.setVisibility(View.VISIBLE);
            btnEnd.setVisibility(View.INVISIBLE);

        }
        // All eight buttons share onClick, which dispatches on the view id.
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.end).setOnClickListener(this);
        findViewById(R.id.inc).setOnClickListener(this);
        findViewById(R.id.dec).setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.right).setOnClickListener(this);
        findViewById(R.id.lightservice).setOnClickListener(this);
        findViewById(R.id.lightserviceend).setOnClickListener(this);

        display = getWindowManager().getDefaultDisplay();

    }

    /**
     * Start and End branch on selection. The remaining buttons write static fields of the services
     * directly, and those services pick up the new values on their next timer tick or animation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                rGroup.setVisibility(View.INVISIBLE);
                if (selection) {

                    // Cancels any leftover spawn timer and restart timer first, so that pressing
                    // Start again does not leave two restart timers running.
                    if (TopService.cTimer1 != null) {

                        TopService.cTimer1.cancel();
                    }

                    if (cTimer3 != null) {
                        cTimer3.cancel();
                    }

                    // If the service is already running, startService does not run its onCreate
                    // again; only a fresh start creates the window, the GPS listener and the spawn
                    // timer.
                    startService(new Intent(AlwaysOnTopActivity.this, TopService.class));

                    btnStart.setVisibility(View.INVISIBLE);
                    btnEnd.setVisibility(View.VISIBLE);
                    projecting = true;

                    // Periodically restarts the overlay service while projecting
                    cTimer3 = new CountDownTimer(100000000, 100000) {


                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (projecting) {
                                stopService(new Intent(getApplicationContext(), TopService.class));
                                TopService.cTimer1.cancel();
                                startService(new Intent(getApplicationContext(), TopService.class));

                            } else {
                                // Once End has cleared projecting, the next tick stops this timer
                                // instead of restarting the service.
                                cTimer3.cancel();
                            }

                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    cTimer3.start();
                } else {

                    // Light mode cancels any leftover rectangle timer and has no restart timer; it
                    // only marks projecting2.
                    if (TopServiceLight.timer != null) {
                        TopServiceLight.timer.cancel();
                    }

                    if (cTimer3 != null) {
                        cTimer3.cancel();
                    }

                    startService(new Intent(getApplicationContext(), TopServiceLight.class));

                    btnStart.setVisibility(View.INVISIBLE);
                    btnEnd.setVisibility(View.VISIBLE);
                    projecting2 = true;

                }


                break;

            case R.id.end:
                // Makes the mode choice visible again, then stops the service that matches the
                // current selection.
                rGroup.setVisibility(View.VISIBLE);
                if (selection) {
                    stopService(new Intent(AlwaysOnTopActivity.this, TopService.class));
                    btnStart.setVisibility(View.VISIBLE);
                    btnEnd.setVisibility(View.INVISIBLE);
                    projecting = false;

                    if (TopService.cTimer1 != null) {

                        TopService.cTimer1.cancel();
                    }

                    if (cTimer3 != null) {
                        cTimer3.cancel();
                    }
                } else {
                    // Light-mode End clears both flags, so the next onCreate shows Start whatever
                    // mode ran.
                    projecting = false;
                    projecting2 = false;
                    stopService(new Intent(getApplicationContext(), TopServiceLight.class));
                    btnStart.setVisibility(View.VISIBLE);
                    btnEnd.setVisibility(View.INVISIBLE);
                    if (TopService.cTimer1 != null) {

                        TopService.cTimer1.cancel();
                    }
                    if (cTimer3 != null) {
                        cTimer3.cancel();
                    }
                }
                break;
            // TopService.speed is capped at 200, but speedKMH has no upper cap here. Both values
            // are overwritten on the next GPS fix in their services, so these nudges last only
            // until then.
            case R.id.inc:
                TopService.speed += 10;
                if (TopService.speed > 200) {
                    TopService.speed = 200;
                }

                TopServiceLight.speedKMH = TopServiceLight.speedKMH + 10;

                break;
            case R.id.dec:


                // The floor of 20 matches the +20 base that TopService adds to GPS speed. speedKMH
                // is floored at 0, which keeps it inside the light service's opacity bands.
                TopService.speed -= 10;
                if (TopService.speed < 20) {
                    TopService.speed = 20;
                }
                TopServiceLight.speedKMH = TopServiceLight.speedKMH - 10;
                if (TopServiceLight.speedKMH < 0) {
                    TopServiceLight.speedKMH = 0;
                }

                break;
            case R.id.left:
                // Shifts the horizontal pivot fraction used when scaling new particles, where 0.5
                // is the centre. A finished turn timer in TopService resets it to 0.5.
                TopService.azi -= 0.1f;
                break;
            case R.id.right:
                TopService.azi += 0.1f;
                break;

            case R.id.lightservice:


                    // Starts the light service directly, without checking selection or changing
                    // the flags and buttons.
                    if (TopServiceLight.timer != null) {
                        TopServiceLight.timer.cancel();
                    }

                    startService(new Intent(getApplicationContext(), TopServiceLight.class));
                break;

            case R.id.lightserviceend:

                stopService(new Intent(getApplicationContext(), TopServiceLight.class));
                break;


        }
    }
}
