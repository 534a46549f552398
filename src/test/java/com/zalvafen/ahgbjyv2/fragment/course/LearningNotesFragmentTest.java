/*
 * Checks the notes tab of the course page. A blank note is refused with a toast and adds no row. A
 * real note is saved and appears in the list. A long press followed by a confirm deletes it. write
 * drives the add-note dialog and count reads the list size; both read the tab's current view on
 * each call.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.find;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.open;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.page;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.tab;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LearningNotesFragmentTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        LearnCourseFragmentTest.prepareHost();
    }

    static void write(LearningNotesFragment notes, String text) {
        // The save button opens an input dialog, and the latest alert dialog is taken to be that
        // dialog.
        notes.getView().findViewById(R.id.savenote).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editTextDialogUserInput)).setText(text);
        // The positive button submits whatever text was entered.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static int count(LearningNotesFragment notes) {
        RecyclerView.Adapter a = ((RecyclerView) notes.getView().findViewById(R.id.recyclerView)).getAdapter();
        // The adapter may be unset until notes load, so a missing adapter counts as zero notes.
        return a == null ? 0 : a.getItemCount();
    }

    @Test
    public void aNoteIsRefusedEmptySavedListedAndDeleted() throws Exception {
        LearnCourseFragment f = open(main(), "c5");
        tab(f, 4);
        final LearningNotesFragment notes = page(f, LearningNotesFragment.class);
        // A single space is refused like an empty note, so whitespace alone never becomes a note.
        write(notes, " ");
        await(() -> ShadowToast.showedToast("笔记内容不能为空"));
        assertEquals(0, count(notes));

        write(notes, "数据共享是数字政府的基础");
        final RecyclerView list = notes.getView().findViewById(R.id.recyclerView);
        // Saving happens in the background, so the test waits for the text to show in the list
        // before counting rows.
        await(() -> find(list, "数据共享是数字政府的基础") != null);
        assertEquals(1, count(notes));

        // A long press on the note's text opens a confirm dialog, and its positive button deletes
        // the note.
        find(list, "数据共享是数字政府的基础").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(notes) == 0);
    }
}
