/*
 * Tests MiScoreModel's per-category totals by inserting raw score rows through the provider for
 * two children, dated one to three days back. The tests check the sums, the scaling of
 * less-answered categories, a cut-off date and the earliest answer date for child 1.
 */
package jp.co.prirevia.primebook.contentprovider.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiScoreModelTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    private void score(long child, String category, double value, Date date) {
        ContentValues values = new ContentValues();
        values.put("child_id", child);
        values.put("category_id", category);
        values.put("value", value);
        // Dates are written as text in Constants.SQLITE_DATE_FORMAT, which is what the cut-off and
        // first-answer checks below read back.
        values.put("date", Constants.SQLITE_DATE_FORMAT.format(date));
        context.getContentResolver().insert(PrimebookProvider.URI_MI_SCORE, values);
    }

    @Test
    public void scoresAreSummedPerCategoryAndScaledToTheMostAnsweredOne() {
        Date now = new Date();
        score(1, "MI_MUSIC", 3, new Date(now.getTime() - 3 * DAY));
        score(1, "MI_MUSIC", 1, new Date(now.getTime() - 2 * DAY));
        score(1, "MI_LOGICMATH", 2, new Date(now.getTime() - DAY));
        score(2, "MI_LOGICMATH", 9, new Date(now.getTime() - DAY));

        Map<String, Float> mi = MiScoreModel.getMiScore(context, 1);
        // MI_MUSIC sums 3 + 1 = 4 over two answers. MI_LOGICMATH's single 2 is multiplied by 2/1
        // to give 4. Child 2's 9 never counts.
        assertEquals(4f, mi.get("MI_MUSIC"), 0.001f);
        // one answer, scaled up to the two answers of MI_MUSIC
        assertEquals(4f, mi.get("MI_LOGICMATH"), 0.001f);
        // A category with no rows still has an entry, valued 0.
        assertEquals(0f, mi.get("MI_NATURE"), 0.001f);

        // The cut-off is two days and one second ago, so only the three-day-old MI_MUSIC answer of
        // 3 is included.
        Map<String, Float> before = MiScoreModel.getMiScore(context, 1, new Date(now.getTime() - 2 * DAY - 1000));
        assertEquals(3f, before.get("MI_MUSIC"), 0.001f);
        assertEquals(0f, before.get("MI_LOGICMATH"), 0.001f);

        // Both sides are cut to whole seconds. The earliest row is the three-day-old MI_MUSIC
        // answer.
        assertEquals((now.getTime() - 3 * DAY) / 1000, MiScoreModel.getFirstAnswerDate(context, 1).getTime() / 1000);
    }
}
