/*
 * Wraps a MenuBuilder and a MenuPopupHelper the way PopupMenu does. Callers fill getMenu, possibly
 * through getMenuInflater, set a listener and call show. The instance registers itself as the
 * menu's callback, so a tapped item reaches onMenuItemSelected, which forwards it to the listener.
 * Forcing icons on in the helper is the one change from PopupMenu.
 */
package com.galronia.ThirdParty;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * A popup menu anchored to a view, like PopupMenu, that also shows its items' icons.
 */
public class IconizedMenu implements MenuBuilder.Callback {

    private Context mContext;
    private MenuBuilder mMenu;
    private MenuPopupHelper mPopup;
    private OnMenuItemClickListener mMenuItemClickListener;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public IconizedMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(this);
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        mPopup.setForceShowIcon(true);
    }

    // Items are kept sorted by their order.
    public Menu getMenu() {
        return mMenu;
    }

    public MenuInflater getMenuInflater() {
        // A new inflater on each call; SupportMenuInflater can inflate into the MenuBuilder that
        // getMenu returns.
        return new SupportMenuInflater(mContext);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void show() {
        mPopup.show();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // With no listener the item counts as not handled and false is returned.
        return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }
}
