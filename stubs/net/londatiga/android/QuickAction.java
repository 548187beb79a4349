// Stand-in for the QuickAction library's popup: a PopupWindow below the anchor listing the items;
// picking one calls the listener with (this, position, action id) and closes the popup unless the
// item is sticky. Sticky items show a check box for their checked state.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call to show builds a fresh list of rows from the items and opens it under the anchor. A
 * click passes the row's position and action id to the listener, then closes the popup, or, for a
 * sticky item, redraws that row.
 */
public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private final PopupWindow mWindow;
    private OnActionItemClickListener mListener;

    public QuickAction(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }

    public ActionItem getActionItem(int index) {
        return mItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /** Shows the items as they are now, below {@code anchor}. */
    public void show(View anchor) {
        LinearLayout list = new LinearLayout(mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mItems.size(); i++) {
            list.addView(makeRow(i));
        }
        mWindow.dismiss();
        mWindow.setContentView(list);
        // This stub always shows the popup below the anchor; the library's popup opens above the
        // anchor when there is more room there.
        mWindow.showAsDropDown(anchor);
    }

    private TextView makeRow(final int pos) {
        final TextView row = new TextView(mContext);
        final int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.BLACK);
        row.setCompoundDrawablePadding(pad);
        bindRow(row, mItems.get(pos));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActionItem item = mItems.get(pos);
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
                if (item.isSticky()) {
                    // The listener may have changed the item, e.g. its checked state.
                    bindRow(row, item);
                } else {
                    mWindow.dismiss();
                }
            }
        });
        return row;
    }

    private static void bindRow(TextView row, ActionItem item) {
        row.setText(item.getTitle());
        final int check = item.isChecked() ? android.R.drawable.checkbox_on_background
                : item.isSticky() ? android.R.drawable.checkbox_off_background : 0;
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null,
                check == 0 ? null : row.getResources().getDrawable(check), null);
    }
}
