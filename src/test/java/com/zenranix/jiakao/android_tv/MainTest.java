package com.zenranix.jiakao.android_tv;

import static org.junit.Assert.assertEquals;

import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsWithSevenHeaders() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int[] ids = {R.id.main_header_1, R.id.main_header_2, R.id.main_header_3, R.id.main_header_4,
                R.id.main_header_5, R.id.main_header_6, R.id.main_header_7};
        StringBuilder titles = new StringBuilder();
        for (int id : ids) {
            titles.append(((TextView) ((RelativeLayout) main.findViewById(id)).getChildAt(0)).getText()).append(' ');
        }
        assertEquals("考前准备 科目一 科目二 科目三 科目四 上路 更多 ", titles.toString());
    }
}
