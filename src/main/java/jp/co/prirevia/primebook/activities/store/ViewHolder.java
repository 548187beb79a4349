package jp.co.prirevia.primebook.activities.store;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches row views; mBookId lets bindView detect recycling and discard stale background results.
 */
class ViewHolder {
    public TextView mTitleView;
    public ImageView mCoverView;
    public TextView mDescriptionView;
    public ViewGroup mLanguagesGroup;
    public ImageView mAge;
    public TextView mPriceView;
    public int mPosition;
    public String mBookId;
    public View mRoot;
}
