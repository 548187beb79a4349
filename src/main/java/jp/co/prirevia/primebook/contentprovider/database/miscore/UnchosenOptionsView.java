package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

/**
 * The options that no child has chosen yet.
 *
 * @see OptionColumns
 */
public class UnchosenOptionsView extends AbstractView implements OptionColumns {

    public static final String VIEW_NAME = "unchosen_options";

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected boolean isTemporary() {
        return false;
    }

    @Override
    protected boolean isIfNotExists() {
        return false;
    }

    @Override
    protected String getSelectStatement() {
        // The subquery lists no options table of its own, so options._id is the outer row's.
        SQLiteQueryBuilder subQuery = new SQLiteQueryBuilder();
        SQLiteQueryBuilder mainQuery = new SQLiteQueryBuilder();

        subQuery.setTables("child_chooses_option");
        subQuery.appendWhere("child_chooses_option.option_id="
                + OptionTable.TABLE_NAME + "._id");

        String subSelectStatement = subQuery.buildQuery(
                null, null, null, null, null, null, null);

        mainQuery.setTables(OptionTable.TABLE_NAME);
        // NOT EXISTS keeps each option that no row of child_chooses_option names.
        mainQuery.appendWhere("NOT EXISTS(" + subSelectStatement + ")");

        return mainQuery.buildQuery(
                null, null, null, null, null, null, null);
    }
}
