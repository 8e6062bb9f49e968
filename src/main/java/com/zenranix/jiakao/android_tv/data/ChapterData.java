package com.zenranix.jiakao.android_tv.data;

import java.util.ArrayList;

/**
 * One chapter of the question bank: its title, its chapter number and the t_chapter ids that share
 * that number.
 */
public class ChapterData {

    private String title;
    private int chapter;
    private ArrayList<Integer> idList = new ArrayList<Integer>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void addId(int id) {
        idList.add(id);
    }

    public ArrayList<Integer> getIdList() {
        return idList;
    }
}
