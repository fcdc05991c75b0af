/*
 * Wires the shared row of five navigation buttons in any activity whose layout includes it. Each
 * button starts its section's activity, and the button for the current tab is marked selected.
 * Styling is redrawn on every focus change: a focused button gets a filled rounded background with
 * a thick stroke, bold text and elevation, while unfocused buttons stay transparent. The content
 * description is updated with the same state so accessibility services announce the current
 * section and focus.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import org.soldetor.player.R;

public final class AppNavigation {
    /**
     * NONE matches none of the five buttons, so binding with it leaves every button unselected.
     */
    public enum Tab { BROWSE, FAVORITES, DVR, DEVICES, SETTINGS, NONE }
    private AppNavigation() {}

    public static void bind(Activity activity, Tab activeTab) {
        Button browse=activity.findViewById(R.id.navBrowseButton), fav=activity.findViewById(R.id.navFavoritesButton), dvr=activity.findViewById(R.id.navDvrButton), devices=activity.findViewById(R.id.navDevicesButton), settings=activity.findViewById(R.id.navSettingsButton);
        // If the layout lacks any one of the five buttons, nothing is wired or styled, not even
        // the buttons that were found.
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
     * Resets alpha, scale, tint and the state-list animator so leftover theme or animation state
     * cannot fight the drawable set below. The selected flag is captured by the focus listener, so
     * every later focus change redraws with the same selection.
     */
    private static void styleTab(Activity activity, Button button, boolean selected, String label) { button.setEnabled(true); button.setFocusable(true); button.setDefaultFocusHighlightEnabled(false); button.setSelected(selected); button.setAlpha(1f); button.setScaleX(1f); button.setScaleY(1f); button.setBackgroundTintList(null); button.setStateListAnimator(null); applyTabVisualState(activity,button,selected,false,label); button.setOnFocusChangeListener((v,hasFocus)->applyTabVisualState(activity,button,selected,hasFocus,label)); }
    /**
     * A fresh drawable is built on each call. The selected flag changes only the content
     * description, for example "Browse, current section, focused"; the visual difference comes
     * from focus alone.
     */
    private static void applyTabVisualState(Activity activity,Button button,boolean selected,boolean focused,String label){ GradientDrawable background=new GradientDrawable(); background.setCornerRadius(dp(activity,10)); if(focused){background.setColor(Color.WHITE); background.setStroke(dp(activity,4),Color.rgb(37,99,235)); button.setTextColor(Color.rgb(30,58,138)); button.setTypeface(Typeface.DEFAULT,Typeface.BOLD); button.setElevation(dp(activity,6)); button.setContentDescription(label+(selected?", current section":"")+", focused");} else {background.setColor(Color.TRANSPARENT); background.setStroke(dp(activity,1),Color.TRANSPARENT); button.setTextColor(activity.getColor(R.color.lts_dark)); button.setTypeface(Typeface.DEFAULT,Typeface.NORMAL); button.setElevation(0f); button.setContentDescription(label+(selected?", current section":""));} button.setBackground(background); }
    /**
     * Rounds to the nearest pixel; at density 2.0, 10 dp becomes 20 px.
     */
    private static int dp(Activity activity,int value){ return Math.round(value*activity.getResources().getDisplayMetrics().density); }

    /**
     * Comparing exact classes makes tapping the current section a no-op. CLEAR_TOP with SINGLE_TOP
     * finishes any activities above an existing instance of the target and hands it the intent
     * instead of creating a second copy.
     */
    private static void open(Activity current, Class<? extends Activity> target){ if(current.getClass().equals(target)) return; Intent intent=new Intent(current,target); intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); current.startActivity(intent); }
}
