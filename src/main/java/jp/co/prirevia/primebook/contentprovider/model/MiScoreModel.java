package jp.co.prirevia.primebook.contentprovider.model;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class MiScoreModel {

    private static final String TAG = MiScoreModel.class.getSimpleName();

    private MiScoreModel() {
    }

    /**
     * Gets the number of questions that have been answered by the given child until a certain date.
     *
     * @param context The context for calling the ContentResolver.
     * @param childId The ID of the child (user).
     * @param categoryId The category ID.
     * @param until The date until the answers should be counted.
     * @return A positive integer (zero or more) with the amount of questions answered.
     */
    public static int getAnsweredQuestionsForCategory(Context context, long childId, String categoryId, Date until) {
        // Query Db
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_CHILD_ANSWER_SCORE_JOIN,
                new String[]{"count(*) AS counter"},
                "child_id=? AND category_id=? AND type='judge' AND date<?",
                new String[]{String.valueOf(childId), categoryId, Constants.SQLITE_DATE_FORMAT.format(until)},
                null
        );

        // Interpret result
        cursor.moveToFirst();
        // An aggregate query without GROUP BY yields exactly one row, so moveToFirst always lands
        // on the count, which is zero when nothing matches.
        int index = cursor.getColumnIndexOrThrow("counter");
        int result = cursor.getInt(index);
        cursor.close();
        return result;
    }


    /**
     * Gets the number of questions that have been answered correctly by the given child until a certain date.
     * @param context The context for calling the ContentResolver.
     * @param childId The ID of the child (user).
     * @param categoryId The category ID.
     * @param until The date until the answers should be counted.
     * @return A positive integer (zero or more) with the amount of questions answered correctly.
     */
    public static int getCorrectAnsweredQuestionsForCategory(Context context, long childId, String categoryId, Date until) {
        // Query Db
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_CHILD_ANSWER_SCORE_JOIN,
                new String[]{"count(*) AS counter"},
                "child_id=? AND category_id=? AND type='judge' AND value>0 AND date<?",
                new String[]{String.valueOf(childId), categoryId, Constants.SQLITE_DATE_FORMAT.format(until)},
                null
        );

        // Interpret result
        cursor.moveToFirst();
        // Same single-row count as above; the extra value>0 filter means only positively scored
        // judge answers are counted, so this never exceeds the total from
        // getAnsweredQuestionsForCategory.
        int index = cursor.getColumnIndexOrThrow("counter");
        int result = cursor.getInt(index);
        cursor.close();
        return result;
    }


    /**
     * Gets the date of the oldest MI score entry of a child.
     * @param context A context used to access the database.
     * @param childId The ID of the child (user) for which the first answer date should be returned.
     * @return The date of the first answer, or the current date if there is none.
     */
    public static Date getFirstAnswerDate(Context context, long childId) {
        // Query Db
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_MI_SCORE,
                new String[]{"min(date) AS minValue"},
                "child_id=?",
                new String[]{String.valueOf(childId)},
                null
        );

        // Interpret result
        assert cursor.getCount() == 1 : "min request always has one answer.";
        // min(date) still returns one row when the child has no entries, but its value is SQL
        // NULL, which getString reports as null.
        cursor.moveToFirst();
        int index = cursor.getColumnIndexOrThrow("minValue");
        String minValue = cursor.getString(index);
        cursor.close();

        try {
            // A null minimum means the child has no score rows, so the current time stands in as
            // the first date.
            return minValue == null
                    ? new Date()
                    : Constants.SQLITE_DATE_FORMAT.parse(minValue);
        } catch (ParseException e) {
            // Stored dates are written with the same SQLITE_DATE_FORMAT, so a parse failure means
            // corrupt data and is surfaced as unchecked.
            throw new RuntimeException("Unable to parse! This should not happen.", e);
        }
    }


    /**
     * Returns the weighted MI scores for the complete set of available categories for a user.  A map from
     * category string to float is returned.
     *
     * @param context The context for calling the ContentResolver.
     * @param childId The ID of the child (user) for which the MI score should be returned.
     * @return The MI score for all categories.
     */
    public static Map<String, Float> getMiScore(Context context, long childId) {
        // Uses the current time as the upper bound, so every stored entry strictly before now is
        // included.
        return getMiScore(context, childId, new Date());
    }


    /**
     * Returns the weighted MI scores for the complete set of available categories for a user.  A map from
     * category string to float is returned.
     *
     * @param context The context for calling the ContentResolver.
     * @param childId The ID of the child (user) for which the MI score should be returned.
     * @param upto A maximum date for the granted date of the score results until which the MI score should be
     *              calculated.
     * @return The MI score for all categories.
     */
    public static Map<String, Float> getMiScore(Context context, long childId, Date upto) {
        // Prepare map
        Map<String, Float> miScore = new HashMap<String, Float>();
        Map<String, Integer> weights = new HashMap<String, Integer>();
        // The category list comes from resources, not the database; categories with no rows still
        // appear in the result with a score of zero.
        String[] categories = context.getResources().getStringArray(R.array.category_values);

        // Calculate weights and set initial weighted MI score to zero
        float maxWeight = Float.NEGATIVE_INFINITY;
        // Weights must all be known before scoring because each category is scaled against the
        // largest weight across all categories.
        for (String category : categories) {
            miScore.put(category, 0f);
            int weight = getWeight(context, childId, category, upto);
            // Starting from negative infinity means an empty category array leaves maxWeight
            // unused rather than zero.
            maxWeight = Math.max(maxWeight, weight);
            weights.put(category, weight);
        }

        // Calculate the weighted MI score for each category
        for (String category : categories) {
            float sumValue = getMiScoreSum(context, childId, category, upto);
            float weight = weights.get(category);
            // Scales each sum up to the largest entry count, e.g. sum 6 over 2 entries with
            // maxWeight 4 gives 6 * 4 / 2 = 12. A weight of zero would divide by zero, so it maps
            // to 0.
            float weightedMi = weight == 0f ? 0f : sumValue * maxWeight / weight;
            miScore.put(category, weightedMi);
        }

        // Make map unmodifiable and return as result
        return Collections.unmodifiableMap(miScore);
    }



    /**
     * Sum of score values before upto; sum over no rows is SQL NULL, which getFloat reads as 0.
     */
    private static float getMiScoreSum(Context context, long childId, String category, Date upto) {
        // Prepare and execute request
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_MI_SCORE,
                new String[]{"sum(value) AS sumValue"},
                "date < ? AND category_id=? AND child_id=?",
                new String[]{Constants.SQLITE_DATE_FORMAT.format(upto), category, String.valueOf(childId)},
                null
        );
        assert cursor.getCount() == 1 : "sum request always has one answer.";
        cursor.moveToFirst();
        int index = cursor.getColumnIndexOrThrow("sumValue");
        float value = cursor.getFloat(index);
        cursor.close();
        return value;
    }


    /**
     * Number of non-null score values before upto; this is the denominator in the weighting, so it
     * must use the same filter as getMiScoreSum.
     */
    private static int getWeight(Context context, long childId, String category, Date upto) {
        // Prepare and execute request
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_MI_SCORE,
                new String[]{"count(value) AS countValue"},
                "date < ? AND category_id=? AND child_id=?",
                new String[]{Constants.SQLITE_DATE_FORMAT.format(upto), category, String.valueOf(childId)},
                null
        );

        assert cursor.getCount() == 1 : "count request always has one answer.";
        cursor.moveToFirst();
        int index = cursor.getColumnIndexOrThrow("countValue");
        int count = cursor.getInt(index);
        cursor.close();
        return count;
    }
}
