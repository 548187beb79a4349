/*
 * Spinner adapter that binds language codes from a cursor and replaces each code with that
 * language's name written in the language itself, with the first letter upper-cased. For example,
 * "fr" becomes "Français" and "de" becomes "Deutsch". Views created here also get a plain
 * sans-serif typeface.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class BookPlayerLangSpinnerAdapter extends SimpleCursorAdapter {

    private int mTextViewId;
    private Typeface mTypeface = null;

    
    public BookPlayerLangSpinnerAdapter(Context context, int layout,
            Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        // Only the first target view is rewritten and restyled; any other mapped columns are bound
        // unchanged by the superclass.
        mTextViewId = to[0];
        mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

     
    /*
     * this method shows the language code as the language's own display
     * name with CAPITAL FIRST LETTER
     */
    @Override 
    public void bindView(View view, Context context, Cursor cursor) {

        super.bindView(view, context, cursor);
        TextView tv = (TextView) view.findViewById(mTextViewId);
        // Reads back the raw code that super.bindView has just written into the view.
        String lang = (String) tv.getText();
        Locale locale = new Locale(lang);

            lang = locale.getDisplayLanguage(locale);        
            // Upper-cases using the target locale's own rules; the name must be non-empty, because
            // substring(0, 1) fails on an empty string.
            lang = lang.substring(0, 1).toUpperCase(locale) + lang.substring(1);

        tv.setText(lang); 
   
    }
    
    /*
     * Sets the custom typeface on the text view
     */
    @Override
    public View newView (Context context, Cursor cur, ViewGroup parent)  {

        View view = super.newView(context, cur, parent);
        
        TextView tv = (TextView) view.findViewById(mTextViewId);
        if (tv != null) {
            tv.setTypeface(mTypeface);
        }

        return view;


    }
    
}
