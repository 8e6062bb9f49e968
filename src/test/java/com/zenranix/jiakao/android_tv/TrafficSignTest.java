/*
 * Robolectric tests for the traffic-sign browser: a folder list dialog opened from Main, the
 * MarkListPreview grid of a sign folder, and the MarkListDetail pager. Navigation is driven only
 * by DPAD, ENTER and BACK keys. Checks cover list titles, the page a pager shows, the URL its
 * WebView loaded, the toasts at either end of the pager, and the index the pager hands back to the
 * grid.
 */
package com.zenranix.jiakao.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.ui.MarkListPanel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TrafficSignTest extends TvTestBase {

    private static String rows(Dialog dialog) {
        // Collects only titles, separated by single spaces with the trailing space trimmed, so a
        // level reads as one string such as "警告标志 指示标志 标志说明".
        ListView list = (ListView) dialog.findViewById(R.id.main_list_view);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((MainListPanel.AdapterData) list.getAdapter().getItem(i)).title).append(' ');
        }
        return titles.toString().trim();
    }

    private static Dialog openSigns(Main main) {
        enter(main, main.findViewById(R.id.traffic_mark));
        return latestDialog();
    }

    private static MarkListPanel shownPanel(MarkListDetail detail) {
        // The pager's child order need not match page order, so the shown page is the child whose
        // left edge equals the current item times the pager width. With a 1000 px pager, page 2
        // sits at left 2000.
        ViewPager pager = (ViewPager) ((ViewGroup) detail.findViewById(R.id.main_panel)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (MarkListPanel) pager.getChildAt(i);
            }
        }
        // Null if no child sits at that offset, for example before layout.
        return null;
    }

    @Test
    public void folderLevelsOpenAndBackReturnsToTheRoot() {
        Main main = startMainOnPractice(1);
        Dialog dialog = openSigns(main);
        // DOWN and ENTER open the second folder in place. BACK then restores the root with row 1
        // still selected, and a second BACK closes the dialog.
        assertEquals("警告标志 指示标志 标志说明", rows(dialog));
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_ENTER);
        assertEquals("车道指示", rows(dialog));
        // One BACK from the sub-level returns to the root level rather than closing.
        press(dialog, KeyEvent.KEYCODE_BACK);
        assertEquals("警告标志 指示标志 标志说明", rows(dialog));
        assertEquals(1, ((ListView) dialog.findViewById(R.id.main_list_view)).getSelectedItemPosition());
        press(dialog, KeyEvent.KEYCODE_BACK);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageListRowOpensThatPage() throws Exception {
        Main main = startMainOnPractice(1);
        Dialog dialog = openSigns(main);
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        // The third root row holds pages, not signs, and its rows open MarkListDetail.
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_ENTER);
        assertEquals("标志的颜色 标志的形状 标志的设置", rows(dialog));
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_ENTER);
        // Row 1 loads the shape page into the shown panel's WebView.
        MarkListDetail detail = start(nextStarted(main));
        WebView page = (WebView) shownPanel(detail).findViewById(R.id.mark_webView);
        assertEquals("file:///android_asset/jiaotongbiaozhi/shuoming/xingzhuang.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void previewCellOpensTheSignAndPagingReturnsItsIndex() throws Exception {
        Main main = startMainOnPractice(1);
        // ENTER on the first root row, a sign folder, starts a grid preview instead of opening a
        // sub-list.
        press(openSigns(main), KeyEvent.KEYCODE_ENTER);
        MarkListPreview preview = start(nextStarted(main));
        assertEquals("警告标志", ((TextView) preview.findViewById(R.id.top_title)).getText());
        GridView grid = (GridView) preview.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        // Grid children exist after the launch idles, so the third cell's text can be read
        // directly.
        assertEquals("急弯路", ((TextView) grid.getChildAt(2).findViewById(R.id.text)).getText());

        // The grid must hold focus for the DPAD to move its selection. Two RIGHTs go from cell 0
        // to cell 2.
        grid.requestFocus();
        press(preview, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(preview, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(preview, KeyEvent.KEYCODE_ENTER);
        Intent open = shadowOf(preview).getNextStartedActivityForResult().intent;
        // The cell's position is passed as the start index, and the detail opens on that sign.
        assertEquals(2, open.getIntExtra(MarkListDetail.INTENT_INDEX, -1));
        MarkListDetail detail = start(open);
        View sign = shownPanel(detail);
        assertEquals("急弯路", ((TextView) sign.findViewById(R.id.image_title)).getText());
        assertEquals("提醒驾驶人前方有急弯，减速慢行", ((TextView) sign.findViewById(R.id.image_content)).getText());

        // On the last page RIGHT only shows a toast. Two LEFTs then reach page 0, and LEFT there
        // shows the first-page toast.
        press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
        press(detail, KeyEvent.KEYCODE_DPAD_LEFT);
        press(detail, KeyEvent.KEYCODE_DPAD_LEFT);
        shownPanel(detail).findViewById(R.id.image_content_main).requestFocus();
        assertEquals("注意行人", ((TextView) shownPanel(detail).findViewById(R.id.image_title)).getText());
        // The RIGHT after this toast leaves the pager on page 1, which is what BACK hands back.
        press(detail, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("已经是第一页了！", ShadowToast.getTextOfLatestToast());
        press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);

        // BACK finishes with RESULT_OK. The result intent is passed to the preview by hand, and
        // the preview moves its grid selection to page 1.
        press(detail, KeyEvent.KEYCODE_BACK);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(preview).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // The grid follows the page last shown, not the cell that was opened (2).
        assertEquals(1, grid.getSelectedItemPosition());
    }
}
