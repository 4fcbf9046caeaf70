/*
 * Shows a yes/no AlertDialog whose positive action depends on type. For "end_run" it opens
 * StatsActivity with the run id when any distance was run, then stops the run. For "bad_gps" it
 * starts the run. Both buttons end in closePopup, which clears the static window that RunActivity
 * checks on back press. The listener helpers drive the same RunManager singleton for a
 * PopupWindow.
 */
package com.elnorex.run;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.elnorex.R;
import com.elnorex.StatsActivity;

/**
 * Class to handle the pop overs that occur through the app
 */
public class PopupBasic {

  /**
   * Static, so one window is shared across all popups; closePopup resets it to null.
   */
  public static PopupWindow window;

  public PopupBasic(final Activity activity, String text,
      String yesButtonText, String noButtonText, final String type) {
    System.out.println("New popup");

    // If the decor view has no root view, no dialog is built and the constructor does nothing.
    if (activity.getWindow().getDecorView().getRootView() != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity,
          R.style.Theme_AppCompat_Light_Dialog_Alert);
      builder.setMessage(text);

      builder.setPositiveButton(yesButtonText,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (type == "end_run") {

                // Stats open only when distance is above zero, but stopRun runs in both cases,
                // after the stats screen is started.
                if (RunManager.getInstance().run.dist > 0) {
                  Intent statsIntent = new Intent(
                      activity, StatsActivity.class);

                  Bundle b = new Bundle();
                  b.putString("runId", RunManager.getInstance().run.id);
                  statsIntent.putExtras(b);
                  activity.startActivity(statsIntent);

                }

                RunManager.getInstance().stopRun();

              } else if (type == "bad_gps") {

                RunManager.getInstance().startRun();
              }

              closePopup();
            }
          });

      builder.setNegativeButton(noButtonText,
          (dialog, which) -> closePopup());

      AlertDialog dialog = builder.create();

      dialog.show();
    }

  }

  /**
   * Can be called when nothing is showing: dismiss is skipped on null, and the field is cleared
   * either way.
   */
  public static void closePopup() {
    // close the popup window

    if (window != null) {
      window.dismiss();
    }
    window = null;
  }

  /**
   * closePopup dismisses the window, which fires the dismiss listener's startRun. On yes, that
   * start therefore happens before the stats and stopRun steps that follow.
   */
  private void setupEndrunListeners(final Activity activity,
      Button yesButton, Button noButton) {
    // Depending on which button is clicked, close the pop up
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        System.out.println("Yes Button");
        window.setFocusable(false);
        closePopup();

        // Show the stats page if any distance was run, then stop the run
        if (RunManager.getInstance().run.dist > 0) {
          Intent statsIntent = new Intent(
              activity, StatsActivity.class);

          Bundle b = new Bundle();
          b.putString("runId", RunManager.getInstance().run.id);
          statsIntent.putExtras(b);
          activity.startActivity(statsIntent);

        }

        RunManager.getInstance().stopRun();
      }
    });
    // Close the popup and continue the run.
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        System.out.println("No Button");
        closePopup();
      }
    });

    window
        .setOnDismissListener(new PopupWindow.OnDismissListener() {

          @Override
          public void onDismiss() {

            RunManager.getInstance().startRun();
            // Signal run to continue

          }
        });
  }

  /**
   * Yes closes the popup and starts the run; no only closes it.
   */
  private void setupBadGPSListeners(Button yesButton, Button noButton) {
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        System.out.println("Yes Button");
        closePopup();

        RunManager.getInstance().startRun();

      }
    });
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        System.out.println("No Button");
        closePopup();
      }
    });

  }

}
