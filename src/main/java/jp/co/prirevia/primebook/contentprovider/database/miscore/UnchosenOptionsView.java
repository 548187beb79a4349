package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

/**
 * The sub query is not correlated with the outer options table, so this view
 * contains all the option data as long as no option has been chosen at all,
 * and is empty otherwise.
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
        // The subquery lists its own options table, so it does not refer to the outer row.
        SQLiteQueryBuilder subQuery = new SQLiteQueryBuilder();
        SQLiteQueryBuilder mainQuery = new SQLiteQueryBuilder();

        subQuery.setTables("child_chooses_option, "
                + OptionTable.TABLE_NAME);
        subQuery.appendWhere("child_chooses_option.option_id="
                + OptionTable.TABLE_NAME + "._id");

        String subSelectStatement = subQuery.buildQuery(
                null, null, null, null, null, null, null);

        mainQuery.setTables(OptionTable.TABLE_NAME);
        // NOT EXISTS is the same for every outer row: all options when no chosen option exists,
        // none otherwise.
        mainQuery.appendWhere("NOT EXISTS(" + subSelectStatement + ")");

        return mainQuery.buildQuery(
                null, null, null, null, null, null, null);
    }
}
