/*
 * Binds the run screen's four bottom buttons and the metrics bar to RunManager. Each button
 * forwards its click to the shared RunManager instance, and each enter…Mode method shows the
 * buttons and title for one run state. The constructor takes the view holding the buttons, wires
 * the listeners, and then applies the layout for the status it is given. RunManager passes its
 * static runStatus as that status, so a screen set up again shows the controls for the current
 * state.
 */
package com.elnorex.run;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnorex.R;

public class RunStateManager {

    /**
     * runNotStarted is shown only before the first start; runStart appears in paused and stopped
     * mode.
     */
    private TextView runNotStarted;
    private TextView runStart;
    private TextView runPause;
    private TextView runStop;
    /**
     * Metrics bar, looked up from the activity rather than from the button view, hidden until the
     * run starts and again on stop.
     */
    private LinearLayout metrics;
    private Activity activity;


    public RunStateManager(Activity activity, View vw, int startstatus) {
        this.activity = activity;
        runNotStarted = vw.findViewById(R.id.run_start_running);
        runStart = vw.findViewById(R.id.run_start);
        runPause = vw.findViewById(R.id.run_pause);
        runStop = vw.findViewById(R.id.run_stop);

        metrics = activity.findViewById(R.id.top_info);

        setupButtonListeners();

        // For a stored running state the constructor also calls RunManager.startRun, besides
        // showing the running buttons.
        if (startstatus == RunManager.RUN_RUNNING) {
            enterStartMode();
            RunManager.getInstance().startRun();
        } else if (startstatus == RunManager.RUN_PAUSED) {
            enterPausedMode();
        } else if (startstatus == RunManager.RUN_STOPPED) {
            enterStopMode();
        } else {
            enterNotStartedMode();
        }

    }

    private void setupButtonListeners() {
        // Create the listeners for each button press (changes color)
        runNotStarted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RunManager.getInstance().checkStartRun(); // Check start run has good GPS first
            }
        });
        // Each touch listener sets the pressed colours and returns false, so the click listener
        // still receives the tap.
        runNotStarted.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    runNotStarted.setTextColor(v.getResources().getColor(R.color.white));
                    runNotStarted.setBackgroundColor(v.getResources().getColor(R.color.dark_grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    runNotStarted.setTextColor(v.getResources().getColor(R.color.white));
                    runNotStarted.setBackgroundColor(v.getResources().getColor(R.color.dark_grey));
                }
                return false;
            }
        });

        runStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RunManager.getInstance().checkStartRun(); // Check start run has good GPS first
            }
        });
        runStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    runStart.setTextColor(v.getResources().getColor(R.color.white));
                    runStart.setBackgroundColor(v.getResources().getColor(R.color.green));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    runStart.setTextColor(v.getResources().getColor(R.color.white));
                    runStart.setBackgroundColor(v.getResources().getColor(R.color.green));
                }
                return false;
            }
        });

        // Pause goes straight to pauseRun without confirmation.
        runPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RunManager.getInstance().pauseRun(true);
            }
        });
        runPause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    runPause.setTextColor(v.getResources().getColor(R.color.white));
                    runPause.setBackgroundColor(v.getResources().getColor(R.color.yellow));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    runPause.setTextColor(v.getResources().getColor(R.color.white));
                    runPause.setBackgroundColor(v.getResources().getColor(R.color.yellow));
                }
                return false;
            }
        });

        // Stop asks first: askStopRun pauses the run, saves a started run and shows the
        // confirmation popup.
        runStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RunManager.getInstance().askStopRun();

            }
        });
        runStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    runStop.setTextColor(v.getResources().getColor(R.color.white));
                    runStop.setBackgroundColor(v.getResources().getColor(R.color.red));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    runStop.setTextColor(v.getResources().getColor(R.color.white));
                    runStop.setBackgroundColor(v.getResources().getColor(R.color.red));
                }
                return false;
            }
        });
    }

    /**
     * Only the run-now button is visible, and the metrics stay hidden until the run starts.
     */
    private void enterNotStartedMode() {
        changeActionBar(activity.getString(R.string.starting) + "...");
        runNotStarted.setVisibility(View.VISIBLE); // Show run now button
        runStart.setVisibility(View.GONE);
        runPause.setVisibility(View.GONE);
        runStop.setVisibility(View.GONE);
        metrics.setVisibility(View.GONE);
    }

    /**
     * The title picks the mode text; with both flags set the virtual text wins because it is
     * checked last.
     */
    public void enterStartMode() {
        String text = activity.getString(R.string.voice_running);
        if (RunManager.getInstance().indoorMode) {
            text = activity.getString(R.string.indoor_running);
        }
        if (RunManager.getInstance().virtualMode){
            text = activity.getString(R.string.voice_virt_running);
        }

        changeActionBar(text);
        runNotStarted.setVisibility(View.GONE);
        runStart.setVisibility(View.GONE);
        runPause.setVisibility(View.VISIBLE);
        runStop.setVisibility(View.VISIBLE);
        metrics.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the metrics bar as it was, so the figures stay visible while paused.
     */
    public void enterPausedMode() {
        changeActionBar(activity.getString(R.string.paused));
        runNotStarted.setVisibility(View.GONE);
        runStart.setVisibility(View.VISIBLE);
        runPause.setVisibility(View.GONE);
        runStop.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the stop button and the metrics bar and shows the start and pause buttons.
     */
    public void enterStopMode() {
        changeActionBar(activity.getString(R.string.stopped));
        runNotStarted.setVisibility(View.GONE);
        runStart.setVisibility(View.VISIBLE);
        runPause.setVisibility(View.VISIBLE);
        runStop.setVisibility(View.GONE);
        metrics.setVisibility(View.GONE);
    }

    /**
     * Sets the title on the platform action bar returned by getActionBar.
     */
    private void changeActionBar(String title) {
        activity.getActionBar().setTitle(title);
    }
}
