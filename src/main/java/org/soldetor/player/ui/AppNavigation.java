package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import org.soldetor.player.R;

/**
 * Wires the five shared bottom-navigation buttons to their activities and styles the tab for the
 * current screen.
 */
public final class AppNavigation {
    public enum Tab { BROWSE, FAVORITES, DVR, DEVICES, SETTINGS, NONE }
    private AppNavigation() {}

    /**
     * All or nothing: if any of the five buttons is missing from the layout, none are wired or
     * styled. Passing Tab.NONE leaves every tab unselected.
     */
    public static void bind(Activity activity, Tab activeTab) {
        Button browse=(Button)activity.findViewById(R.id.navBrowseButton), fav=(Button)activity.findViewById(R.id.navFavoritesButton), dvr=(Button)activity.findViewById(R.id.navDvrButton), devices=(Button)activity.findViewById(R.id.navDevicesButton), settings=(Button)activity.findViewById(R.id.navSettingsButton);
        if(browse==null||fav==null||dvr==null||devices==null||settings==null) return;
        browse.setOnClickListener(v->open(activity,BrowseStateActivity.class));
        fav.setOnClickListener(v->open(activity,FavoritesActivity.class));
        dvr.setOnClickListener(v->open(activity,DvrActivity.class));
        devices.setOnClickListener(v->open(activity,DeviceListActivity.class));
        settings.setOnClickListener(v->open(activity,SettingsActivity.class));
        styleTab(activity,browse,activeTab==Tab.BROWSE,"Browse");
        styleTab(activity,fav,activeTab==Tab.FAVORITES,"Favorites");
        styleTab(activity,dvr,activeTab==Tab.DVR,"My DVR");
        styleTab(activity,devices,activeTab==Tab.DEVICES,"My Devices");
        styleTab(activity,settings,activeTab==Tab.SETTINGS,"Settings");
    }

    /**
     * Clears enabled state, alpha, scale, tint and animator so no layout or theme leftovers fight
     * the drawn background. Replaces any focus listener already on the button, and the selected
     * flag is fixed at bind time.
     */
    private static void styleTab(Activity a, Button b, boolean selected, String label) { b.setEnabled(true); b.setFocusable(true); b.setDefaultFocusHighlightEnabled(false); b.setSelected(selected); b.setAlpha(1f); b.setScaleX(1f); b.setScaleY(1f); b.setBackgroundTintList(null); b.setStateListAnimator(null); applyTabVisualState(a,b,selected,false,label); b.setOnFocusChangeListener((v,f)->applyTabVisualState(a,b,selected,f,label)); }
    /**
     * Selection changes only the spoken description. Colors depend on focus alone, and each call
     * builds a new drawable.
     */
    private static void applyTabVisualState(Activity a,Button b,boolean selected,boolean focused,String label){ GradientDrawable d=new GradientDrawable(); d.setCornerRadius(dp(a,10)); if(focused){d.setColor(Color.WHITE); d.setStroke(dp(a,4),Color.rgb(37,99,235)); b.setTextColor(Color.rgb(30,58,138)); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setElevation(dp(a,6)); b.setContentDescription(label+(selected?", current section":"")+", focused");} else {d.setColor(0x00000000); d.setStroke(dp(a,1),0x00000000); b.setTextColor(a.getColor(R.color.lts_dark)); b.setTypeface(Typeface.DEFAULT,Typeface.NORMAL); b.setElevation(0f); b.setContentDescription(label+(selected?", current section":""));} b.setBackground(d); }
    /**
     * Converts dp to pixels, rounding to nearest; 10 dp at density 2.0 gives 20 px.
     */
    private static int dp(Activity a,int value){ return Math.round(value*a.getResources().getDisplayMetrics().density); }

    /**
     * Only an exact class match counts as the current screen, so tapping the active tab does
     * nothing. CLEAR_TOP with SINGLE_TOP finishes any activities above an existing target instance
     * and reuses it instead of stacking a duplicate.
     */
    private static void open(Activity current, Class<? extends Activity> target){ if(current.getClass().equals(target)) return; Intent i=new Intent(current,target); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); current.startActivity(i); }
}
