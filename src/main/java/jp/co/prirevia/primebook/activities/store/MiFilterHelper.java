/*
 * Keeps the store's filter choices for language, genre, mission category and recommended age in
 * one static map shared by every instance, so choices outlive a single helper. The constructor
 * merges the caller's map into that static map and writes the merged result back. initFilters
 * binds up to four spinners in the given view; in each one, position 0 is treated as the title
 * entry meaning no filter, and real entries sit one position higher. A selection changes sFilter,
 * and only an actual change calls updateFilter, which passes the whole map to the registered
 * FilterChangedListener. The genre spinner stays empty until onGenreChanged supplies an id-to-name
 * map, and it is then rebuilt.
 */
package jp.co.prirevia.primebook.activities.store;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.DefaultValueArrayAdapter;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;

public class MiFilterHelper implements OnItemSelectedListener {

    /**
     * Keys of sFilter; the genre key stores the genre's id, not its display name.
     */
    public static final String FILTER_AGE = "age";

    public static final String FILTER_MI_CATEGORY = "mi_category";

    public static final String FILTER_GENRE = "category_id";

    public static final String FILTER_LANGUAGE = "language";

    /**
     * Static and shared across all helpers, and the same map object is handed to the listener on
     * every change.
     */
    final static Map<String, String> sFilter = new HashMap<>();

    final Activity mActivity;

    private View mView;

    /**
     * Genre display name to id, the reverse of mGenres below, which maps id to name; both are
     * filled only by onGenreChanged.
     */
    final Map<String, String> mSwappedGenres = new HashMap<>();

    private final Map<String, String> mGenres = new HashMap<>();

    private FilterChangedListener mFilterChangeListener;

    /**
     * Caller entries override stored ones, and then the caller's map is replaced by the merge:
     * with sFilter {age:"3"} and filter {language:"en"}, both end up as {age:"3", language:"en"}.
     */
    public MiFilterHelper(Activity activity, Map<String, String> filter) {
        mActivity = activity;
        if (filter != null) {
            sFilter.putAll(filter);
            filter.clear();
            filter.putAll(sFilter);
        }
    }

    final void updateFilter() {
        // The lock guards the listener field against setFilterChangeListener; the map is passed as
        // is, not copied.
        synchronized (this) {
            if (mFilterChangeListener != null) {
                mFilterChangeListener.onFilterChanged(sFilter);
            }
        }
    }

    /**
     * Each setter quietly skips a spinner the view lacks. mView is kept so onGenreChanged can
     * rebuild the genre spinner later.
     */
    public void initFilters(View view) {
        mView = view;
        setLanguageSpinner(mView);
        setGenreSpinner(mView);
        setMiCategorySpinner(mView);
        setRecommendedAgeSpinner(mView);
    }

    private void setLanguageSpinner(View view) {
        final View langView = view.findViewById(R.id.language_spinner);
        if (langView instanceof Spinner) {
            final Spinner spinner = (Spinner) langView;
            final Set<String> languages = LanguageUtilities.getAllLanguages(mActivity);
            final CharSequence[] languagesArr =
                    LanguageUtilities.sortLanguagesToPriority(mActivity.getResources(), languages).
                            toArray(new String[0]);
            final ArrayAdapter<CharSequence> spinnerArrayAdapter =
                    new DefaultValueArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item,
                            languagesArr, mActivity.getString(R.string.language)) {
                        // Replaces a language code with that language's name in its own language,
                        // first letter upper-cased: "fr" becomes "français" and then "Français".
                        private void changeLanguageName(View view) {
                            final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                            final String text = textView.getText().toString();
                            final Locale locale = new Locale(text);
                            final String langName = locale.getDisplayLanguage(locale);
                            textView.setText(langName.substring(0, 1).toUpperCase(locale) + langName.substring(1));
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            final View view = super.getDropDownView(position, convertView, parent);
                            // Position 0 is the title entry and keeps its text.
                            if (position != 0)
                                changeLanguageName(view);
                            return view;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final View view = super.getView(position, convertView, parent);
                            if (position != 0)
                                changeLanguageName(view);
                            return view;
                        }
                    };

            spinner.setAdapter(spinnerArrayAdapter);
            // Stored codes are found in the code list and shifted by one for the title entry; when
            // getPosition reports -1 because nothing is stored, the result is 0 and the title is
            // selected.
            int lastSelectedLanguage = spinnerArrayAdapter.getPosition(sFilter.get(FILTER_LANGUAGE)) + 1;
            if (lastSelectedLanguage >= 0 && lastSelectedLanguage < spinnerArrayAdapter.getCount())
                spinner.setSelection(lastSelectedLanguage);
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    final boolean changed;
                    if (i == 0) {
                        // put and remove return the previous value, so selecting the value already
                        // stored changes nothing and fires no update.
                        changed = null != sFilter.remove(FILTER_LANGUAGE);
                    } else {
                        final String value = (String) spinnerArrayAdapter.getItem(i);
                        changed = !value.equals(sFilter.put(FILTER_LANGUAGE, value));
                    }
                    if (changed) updateFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Unlike a selection, this always notifies the listener, even if no language
                    // was stored.
                    sFilter.remove(FILTER_LANGUAGE);
                    updateFilter();
                }
            });
        }
    }

    private void setGenreSpinner(View view) {
        final View genreView = view.findViewById(R.id.genre_spinner);
        if (genreView instanceof Spinner) {
            final Spinner spinner = (Spinner) genreView;
            // Names come from a HashMap key set, so their order in the spinner is not fixed.
            final List<String> genresList = new ArrayList<>(mSwappedGenres.keySet());
            final ArrayAdapter<String> spinnerArrayAdapter = new DefaultValueArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_item, genresList,
                    mActivity.getString(R.string.book_genre));
            spinner.setAdapter(spinnerArrayAdapter);
            // Goes from the stored id to its name and then to the spinner position; if the id or
            // name is not found, lastSelectedGenre stays -1 and no selection is made.
            String lastSelectedGenreName = mGenres.get(sFilter.get(FILTER_GENRE));
            int lastSelectedGenre = -1;
            for (int i = 0; i < genresList.size() && lastSelectedGenre < 0; i++)
                if (genresList.get(i).equals(lastSelectedGenreName)) lastSelectedGenre = i + 1;
            if (lastSelectedGenre >= 0 && lastSelectedGenre < spinnerArrayAdapter.getCount())
                spinner.setSelection(lastSelectedGenre);
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    final boolean changed;
                    if (i == 0) {
                        changed = null != sFilter.remove(FILTER_GENRE);
                    } else {
                        final String key = spinnerArrayAdapter.getItem(i);
                        final String value = mSwappedGenres.get(key);
                        // A name with no id leaves sFilter unchanged and counts as no change.
                        changed = value != null && !value.equals(sFilter.put(FILTER_GENRE, value));
                    }
                    if (changed) updateFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    sFilter.remove(FILTER_GENRE);
                    updateFilter();
                }
            });
        }
    }

    private void setMiCategorySpinner(View view) {
        final View mcView = view.findViewById(R.id.mission_category_spinner);
        if (mcView instanceof Spinner) {
            final Spinner spinner = (Spinner) mcView;
            // Labels and values come from two parallel resource arrays, so label i pairs with
            // value i and spinner position p maps to values[p - 1].
            CharSequence[] mcList = mActivity.getResources().getTextArray(R.array.mi_category_array);
            final ArrayAdapter<CharSequence> spinnerArrayAdapter = new DefaultValueArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_item, mcList,
                    mActivity.getString(R.string.mi_categories_title));
            spinner.setAdapter(spinnerArrayAdapter);
            final String[] values = mActivity.getResources().getStringArray(R.array.mi_category_array_values);
            CharSequence lastMiCategory = sFilter.get(FILTER_MI_CATEGORY);
            int lastSelectedMiCategory = -1;
            for (int i = 0; i < values.length && lastSelectedMiCategory < 0; i++)
                if (values[i].equals(lastMiCategory)) lastSelectedMiCategory = i + 1;
            if (lastSelectedMiCategory >= 0 && lastSelectedMiCategory < spinnerArrayAdapter.getCount())
                spinner.setSelection(lastSelectedMiCategory);
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    final boolean changed;
                    if (i == 0) {
                        changed = null != sFilter.remove(FILTER_MI_CATEGORY);
                    } else {
                        // Reloads the value array on each selection and takes index i - 1 to skip
                        // the title entry.
                        final String value = mActivity.getResources().getStringArray(R.array.mi_category_array_values)[i - 1];
                        changed = !value.equals(sFilter.put(FILTER_MI_CATEGORY, value));
                    }
                    if (changed) updateFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    sFilter.remove(FILTER_MI_CATEGORY);
                    updateFilter();
                }
            });
        }
    }

    private void setRecommendedAgeSpinner(View view) {
        final View recommendedAge = view.findViewById(R.id.reccomended_age_spinner);
        // Checked only for null, unlike the other spinners, and then cast to Spinner directly.
        if (recommendedAge != null) {
            final Spinner spinner = (Spinner) recommendedAge;
            spinner.setOnItemSelectedListener(this);
            CharSequence[] AgeList = mActivity.getResources().getTextArray(R.array.agelist_array);
            final ArrayAdapter<CharSequence> spinnerArrayAdapter = new DefaultValueArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_item, AgeList, mActivity.getString(R.string.ageList_title));
            spinner.setAdapter(spinnerArrayAdapter);
            // Adapter positions are shifted by one for the title item at 0.
            final int lastRecommendedAge = spinnerArrayAdapter.getPosition(sFilter.get(FILTER_AGE)) + 1;
            if (lastRecommendedAge >= 0 && lastRecommendedAge < spinnerArrayAdapter.getCount())
                spinner.setSelection(lastRecommendedAge);
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    final boolean changed;
                    if (i == 0) {
                        changed = null != sFilter.remove(FILTER_AGE);
                    } else {
                        // The age label itself is stored as the filter value, so the restore above
                        // can find it again with getPosition.
                        final String value = (String) spinnerArrayAdapter.getItem(i);
                        changed = !value.equals(sFilter.put(FILTER_AGE, value));
                    }
                    if (changed) updateFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Always notifies the listener, even if no age was stored.
                    sFilter.remove(FILTER_AGE);
                    updateFilter();
                }

            });
        }
    }

    /**
     * Rebuilds both genre maps under a lock; if two ids share a name, the one iterated last wins
     * in mSwappedGenres. Before initFilters the maps are only stored, and afterwards the spinner
     * is rebuilt and the stored genre is selected again.
     */
    public void onGenreChanged(Map<String, String> genres) {
        synchronized (mSwappedGenres) {
            mSwappedGenres.clear();
            mGenres.clear();
            mGenres.putAll(genres);
            for (Map.Entry<String, String> e : genres.entrySet()) {
                mSwappedGenres.put(e.getValue(), e.getKey());
            }
        }
        if (mView != null) setGenreSpinner(mView);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Shows the picked position as a short toast.
        Toast.makeText(mActivity, "Selected " + pos, Toast.LENGTH_SHORT).show();
    }

    //In case no itemSelected
    public void onNothingSelected(AdapterView<?> parent) {
        Toast.makeText(mActivity, "Unselected ", Toast.LENGTH_SHORT).show();
    }

    public void setFilterChangeListener(FilterChangedListener listener) {
        // Uses the same lock as updateFilter, so a listener swap never happens in the middle of a
        // notification.
        synchronized (this) {
            mFilterChangeListener = listener;
        }
    }

    /**
     * Receives the live static filter map after a change, keyed by the FILTER_ constants.
     */
    public interface FilterChangedListener {
        void onFilterChanged(Map<String, String> filter);
    }

}
