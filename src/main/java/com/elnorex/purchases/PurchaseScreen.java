/*
 * Shows a full-window popup that offers monthly or yearly subscriptions and describes either a
 * given route or, when the route is null, a generic premium upgrade. The constructor builds and
 * shows the popup at once, fills in its text and wires the buttons to MyPurchases, which must
 * already be set up; the cancel button dismisses the popup.
 */
package com.elnorex.purchases;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnorex.R;
import com.elnorex.type.Route;
import com.elnorex.utility.DistanceFormatter;

public class PurchaseScreen{

    /**
     * Static, so it holds the popup of the most recently built screen, and any instance's cancel
     * button dismisses that one.
     */
    public static PopupWindow window;
    private Activity purchaseActivity;


    public PurchaseScreen(Activity activity, Route routeToPurchase){
        System.out.println("Purchase Screen");
        purchaseActivity = activity;
        setupUI(activity, routeToPurchase);
    }

    private void setupUI(Activity activity, Route route){

        View root = activity.getWindow().getDecorView().getRootView();

        if (root != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.purchase, (ViewGroup) activity.findViewById(R.layout.activity_main));
            // Sized to the root view's current width and height and made focusable, so it takes
            // input while it is shown.
            window = new PopupWindow(layout, root.getWidth(), root.getHeight(), true);

            window.setBackgroundDrawable(new BitmapDrawable());
            window.showAtLocation(root, Gravity.BOTTOM, 0, 0);

            // Text and listeners are set after the popup is shown, on the same inflated layout.
            showRouteInfo(layout, route);
            setupListeners(layout);

        }

    }

    /**
     * A null route switches every field to premium text: the title and name use
     * purchase_go_premium, distance and location are blank, and the description uses
     * purchase_message.
     */
    private void showRouteInfo(View layout, Route route){

        TextView title = (TextView) layout.findViewById(R.id.purchase_title);
        if(route!=null){
            title.setText(R.string.purchase_route);
        }
        else{
            title.setText(R.string.purchase_go_premium);
        }


        TextView route_name = (TextView) layout.findViewById(R.id.purchase_route_title);
        if(route!=null){
            route_name.setText(route.name);
        }
        else{
            route_name.setText(R.string.purchase_go_premium);
        }

        TextView route_distance = (TextView) layout.findViewById(R.id.purchase_route_dist);
        String distance = (route!=null) ? DistanceFormatter.formatDistance(route.distance.doubleValue()) : "";
        route_distance.setText(distance);

        TextView route_location = (TextView) layout.findViewById(R.id.purchase_route_location);
        String location = (route!=null) ? route.location : "";
        route_location.setText(location);

        TextView route_details = (TextView) layout.findViewById(R.id.purchase_route_description);
        if(route!=null){
            route_details.setText(route.description);
        }
        else{
            route_details.setText(R.string.purchase_message);
        }


    }

    private void setupListeners(View layout){
        MyPurchases.setGUIManager();
        TextView btnMonth = (TextView)layout.findViewById(R.id.purchase_monthly);
        btnMonth.setOnClickListener(monthlyPurchaseListener);
        TextView btnYear = (TextView)layout.findViewById(R.id.purchase_yearly);
        btnYear.setOnClickListener(yearlyPurchaseListener);

        TextView btnCancel = (TextView)layout.findViewById(R.id.purchase_cancel);
        btnCancel.setOnClickListener(cancelPurchaseListener);
    }

    /**
     * Field initializers run before the constructor body, so these listeners exist by the time
     * setupListeners attaches them.
     */
    private View.OnClickListener cancelPurchaseListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            window.dismiss();
        }
    };


    /**
     * Purchase requests use the activity stored at construction, not the view's context.
     */
    private View.OnClickListener monthlyPurchaseListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            MyPurchases.buyMonthlyNew(purchaseActivity);
        }
    };

    private View.OnClickListener yearlyPurchaseListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            MyPurchases.buyYearlNew(purchaseActivity);
        }
    };

}
