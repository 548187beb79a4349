/*
 * Returns the MI score schema elements as a read-only list, built fresh on each call. It holds six
 * tables, then ChildAnswerScoreView, then ChildScoreTable from the newmiscore package. The view
 * comes after the answer_score and child_chooses_option tables it reads.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;
import jp.co.prirevia.primebook.contentprovider.database.newmiscore.ChildScoreTable;

public class MIScoreTableLister implements SqlElementLister {
    @Override
    public List<SqlElement> listSqlElements() {
        return Collections.unmodifiableList(Arrays.asList(
                new EnvOptionTable(),
                new AnswerScoreTable(),
                new ChildChoosesOptionTable(),
                new OptionTable(),
                new QuestionTable(),
                new QuestionTypeTable(),
                new ChildAnswerScoreView(),
                new ChildScoreTable()
        ));
    }
}
