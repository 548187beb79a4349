/*
 * Shows the questionnaire rows of EnvTestAdapter in a list fragment with its own layout.
 */
package jp.co.prirevia.primebook.activities;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.prirevia.primebook.R;

public class EnvTestFragment extends ListFragment {

    public interface OnBookListItemClickListener {
        public void onBookItemClick(long bookId);
    }

    
    /**
     * Made anew in each onActivityCreated for this fragment's activity.
     */
    private EnvTestAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter takes the activity for its resources and inflater, so it is built here, once
        // the activity exists.
        mAdapter = new EnvTestAdapter(getActivity());
        setListAdapter(mAdapter);        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ListFragment finds its list in this layout by the id android.R.id.list.
        return inflater.inflate(R.layout.env_test_list_frame, container, false);
    }

}
