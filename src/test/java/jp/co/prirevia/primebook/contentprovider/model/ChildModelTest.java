/*
 * Drives ChildModel and Preferences against the app's content provider inside a Robolectric
 * application context. The first test adds two children, renames one and gives both the same book.
 * It then deletes the current child and checks that its name lookup, the current-child preference
 * and its shelf rows go, while the other child's shelf row stays. The second test checks that age
 * counts only completed years.
 */
package jp.co.prirevia.primebook.contentprovider.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChildModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void childIsAddedRenamedListedAndDeletedWithItsShelf() {
        long hana = ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        long ken = ChildModel.addChild(context, "Ken", new GregorianCalendar(2019, 0, 1), false);
        assertEquals(2, ChildModel.getChildCount(context));
        // Ken was added with false and reads back with くん, while Hana, renamed to Mei with true,
        // reads back with ちゃん, so getName appends a suffix chosen by the gender flag.
        assertEquals("Kenくん", ChildModel.getName(context, ken));
        assertEquals(false, ChildModel.getGender(context, ken));

        ChildModel.updateChild(context, hana, "Mei", new GregorianCalendar(2020, 3, 1), true);
        assertEquals("Meiちゃん", ChildModel.getName(context, hana));

        ChildModel.addBookToShelf(context, hana, 7);
        ChildModel.addBookToShelf(context, ken, 7);
        Preferences.setCurrentChildId(context, hana);
        ChildModel.deleteChild(context, hana);

        assertEquals(1, ChildModel.getChildCount(context));
        assertNull(ChildModel.getName(context, hana));
        // After the current child is deleted, the preference reads -1.
        assertEquals(-1L, Preferences.getCurrentChildId(context));
        // Both children shelved book 7, so exactly one shelf row survives and it must be Ken's.
        Cursor shelf = context.getContentResolver().query(PrimebookProvider.URI_BOOKSHELF_CONTAINS_BOOK,
                new String[]{"child_id"}, null, null, null);
        assertEquals(1, shelf.getCount());
        shelf.moveToFirst();
        assertEquals(ken, shelf.getLong(0));
        shelf.close();
    }

    @Test
    public void aChildWhoseBirthdayIsStillToComeThisYearIsAYearYounger() {
        // Worked case: today minus five years plus one day puts the fifth birthday tomorrow, so
        // only four years are complete.
        GregorianCalendar birthday = new GregorianCalendar();
        birthday.add(Calendar.YEAR, -5);
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(4, ChildModel.getAge(context, ChildModel.addChild(context, "Hana", birthday, true)));
    }
}
