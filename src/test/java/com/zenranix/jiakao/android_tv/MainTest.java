/*
 * Robolectric tests of the TV home screen Main and the TVWebView pages it opens, driven by D-pad,
 * ENTER and BACK presses through TvTestBase helpers. They check seven headers over a seven-item
 * ViewPager, how focus passes between a header and its page, the quit dialog, list rows that open
 * bundled HTML pages, the sixth page's list that swaps to a second list and back, and TVWebView's
 * title, error page and BACK through history.
 */
package com.zenranix.jiakao.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.ui.MainPracticePanel;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainTest extends TvTestBase {

    /**
     * Header ids from left to right; header i+1 stands over ViewPager item i.
     */
    private static final int[] HEADERS = {R.id.main_header_1, R.id.main_header_2, R.id.main_header_3,
            R.id.main_header_4, R.id.main_header_5, R.id.main_header_6, R.id.main_header_7};

    @Test
    public void startsWithSevenHeadersOverSevenPages() {
        Main main = startMain();
        StringBuilder titles = new StringBuilder();
        for (int id : HEADERS) {
            // Each header's first child holds its title text.
            titles.append(((TextView) ((RelativeLayout) main.findViewById(id)).getChildAt(0)).getText()).append(' ');
        }
        assertEquals("考前准备 科目一 科目二 科目三 科目四 上路 更多 ", titles.toString());
        assertEquals(7, ((ViewPager) main.findViewById(R.id.main)).getAdapter().getCount());
        // Focus starts on the first header.
        assertTrue(main.findViewById(R.id.main_header_1).isFocused());
    }

    @Test
    public void headersShowTheirPagesAndPracticePagesSetTheQuestionStyle() {
        Main main = startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main);
        // Moving focus along the headers turns the pager; item 1 sets question style one and shows
        // header 2's shadow, its second child.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(main.findViewById(R.id.main_header_2).isFocused());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Setting.QUESTION_STYLE_ONE, Setting.getInstance().getQuestionStyle());
        View shadow = ((RelativeLayout) main.findViewById(R.id.main_header_2)).getChildAt(1);
        assertEquals(View.VISIBLE, shadow.getVisibility());

        // Three more moves reach item 4, which sets style two and hides header 2's shadow.
        for (int i = 0; i < 3; i++) {
            press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(Setting.QUESTION_STYLE_TOW, Setting.getInstance().getQuestionStyle());
        assertEquals(View.INVISIBLE, shadow.getVisibility());

        // DOWN enters the practice page, UP on its first row hands focus back to the header.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(main.findViewById(R.id.exam).isFocused());
        press(main, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(main.findViewById(R.id.main_header_5).isFocused());
    }

    @Test
    public void upOnTheFirstRowOfAListGivesFocusBackToItsHeader() {
        Main main = startMain();
        // On item 0 DOWN enters its list; after DOWN then UP focus stays in the list, and only UP
        // from the first row returns to header 1.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(focused(main).getParent() instanceof ListView);
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(focused(main).getParent() instanceof ListView);
        press(main, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(main.findViewById(R.id.main_header_1).isFocused());
    }

    @Test
    public void backAsksBeforeQuitting() {
        Main main = startMain();
        // BACK asks before quitting: cancel dismisses the dialog and keeps Main, OK finishes it.
        press(main, KeyEvent.KEYCODE_BACK);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定退出驾考宝典？", ((TextView) dialog.findViewById(R.id.dialog_content)).getText());

        enter(dialog, dialog.findViewById(R.id.dialog_cancel_btn));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        press(main, KeyEvent.KEYCODE_BACK);
        dialog = latestDialog();
        enter(dialog, dialog.findViewById(R.id.dialog_ok_btn));
        assertTrue(main.isFinishing());
    }

    @Test
    public void enterOnAnInformationRowOpensItsPage() {
        Main main = startMain();
        // Two DOWN presses select the list's second row; ENTER starts TVWebView with that row's
        // title and asset URL.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_ENTER);
        Intent intent = nextStarted(main);
        assertEquals(TVWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals("报名流程", intent.getStringExtra(TVWebView.INTENT_TITLE));
        assertEquals("file:///android_asset/data/baomingqianxiulian/liucheng.html",
                intent.getStringExtra(TVWebView.INTENT_URL));
    }

    @Test
    public void startOffRowFourSwapsInTheLawListAndBackSwapsItOut() {
        Main main = startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main);
        // Five RIGHT presses reach item 5; the first DOWN enters its list and four more select row
        // 4.
        for (int i = 0; i < 5; i++) {
            press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(5, pager.getCurrentItem());
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 4; i++) {
            press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        ListView list = (ListView) focused(main).getParent();
        assertEquals(4, list.getSelectedItemPosition());
        // ENTER on row 4 replaces the list's contents with a five-row list; a second of looper
        // time lets the swap finish.
        press(main, KeyEvent.KEYCODE_ENTER);
        idleFor(1000);
        assertEquals("驾驶证申领和使用规定", ((MainListPanel.AdapterData) list.getAdapter().getItem(0)).title);
        assertEquals(5, list.getAdapter().getCount());

        // ENTER in the swapped list opens its page like any other row.
        press(main, KeyEvent.KEYCODE_ENTER);
        Intent intent = nextStarted(main);
        assertEquals("file:///android_asset/data/falvfagui/shenling.html", intent.getStringExtra(TVWebView.INTENT_URL));

        // BACK restores the first list instead of finishing Main.
        press(main, KeyEvent.KEYCODE_BACK);
        idleFor(1000);
        assertEquals("新手上路须知", ((MainListPanel.AdapterData) list.getAdapter().getItem(0)).title);
        assertFalse(main.isFinishing());
    }

    @Test
    public void webPageShowsItsTitleFallsBackToTheErrorPageAndBackWalksHistory() throws Exception {
        Main main = startMain();
        // DOWN then ENTER opens the first row of item 0, whose title shows in the top bar and
        // whose asset page is loaded.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_ENTER);
        TVWebView web = start(nextStarted(main));
        assertEquals("报名条件", ((TextView) web.findViewById(R.id.top_title)).getText());
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/data/baomingqianxiulian/tiaojian.html", shadow.getLastLoadedUrl());

        // With a page behind it in history BACK goes back; with none it closes.
        shadow.pushEntryToHistory("file:///android_asset/data/baomingqianxiulian/tiaojian.html");
        shadow.pushEntryToHistory("file:///android_asset/data/baomingqianxiulian/liucheng.html");
        press(web, KeyEvent.KEYCODE_BACK);
        assertFalse(web.isFinishing());
        assertEquals(1, shadow.getGoBackInvocations());
        press(web, KeyEvent.KEYCODE_BACK);
        assertTrue(web.isFinishing());

        // When loading an unreachable http address fails, the web view client loads the bundled
        // error page, and that asset folder must not be empty.
        web = start(new Intent(main, TVWebView.class).putExtra(TVWebView.INTENT_URL, "http://offline.invalid/"));
        webView = (WebView) web.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "http://offline.invalid/");
        assertEquals("file:///android_asset/data/error_page/error.htm", shadowOf(webView).getLastLoadedUrl());
        assertTrue(web.getAssets().list("data/error_page").length > 0);
        // Even with the failed address behind the error page in history, BACK finishes the page
        // instead of returning to it.
        shadowOf(webView).pushEntryToHistory("http://offline.invalid/");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/data/error_page/error.htm");
        press(web, KeyEvent.KEYCODE_BACK);
        assertTrue(web.isFinishing());
    }
}
