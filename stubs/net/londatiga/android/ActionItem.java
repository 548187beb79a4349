// Stand-in for the QuickAction library's item: title, icon, action id, and sticky/checked flags.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private String mTitle;
    private Drawable mIcon;
    private int mActionId = -1;
    private boolean mSticky;
    private boolean mChecked;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    /** A sticky item leaves the popup open when picked. */
    public boolean isSticky() {
        return mSticky;
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
