package com.elnorex.utility;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elnorex.R;

/**
 * The loading indicator of the routes screen: a spinner over the centre of its map. update(1)
 * shows it while the map moves to the user and nearby routes load; update(0) hides it.
 *
 */
public class MapLoader {
    /**
     * The spinner of the last routes screen built; update acts on it.
     */
    private static ProgressBar progress;

    /**
     * Adds the spinner, hidden, on top of the map in rootView.
     */
    public MapLoader(View rootView) {
        FrameLayout mapView = (FrameLayout) rootView.findViewById(R.id.map_view);
        progress = new ProgressBar(rootView.getContext());
        progress.setVisibility(View.GONE);
        mapView.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * 1 shows the spinner and 0 hides it. Nothing happens before a routes screen is built.
     */
    public static void update(int state) {
        if (progress != null) progress.setVisibility((state == 1) ? View.VISIBLE : View.GONE);
    }
}
