/*
 * Serializable holder that pairs a text label with an integer tag id.
 */
package com.zenranix.jiakao.android_tv.data;

import java.io.Serializable;

public class QiangHuaNodeData implements Serializable {

    private static final long serialVersionUID = -2896124126600363691L;
    public String label;
    public int tagId;
}
