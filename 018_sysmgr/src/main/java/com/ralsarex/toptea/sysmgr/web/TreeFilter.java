package com.ralsarex.toptea.sysmgr.web;

public interface TreeFilter {
    /** 表示传入的结点不需要列出 */
    public static final int CHK_PASSLESS = 0; // nor are its child nodes

    /** 表示传入的结点需要列出, 同时也需要列出他的所有子结点. */
    public static final int CHK_PASSED = 1;

    /** 表示传入的结点需要列出, 但他的子结点则需要检查小于一个(即不能只有一个)子结点是这个标记,
     *  这个状态只会传给子结点一次, 实现压缩透明层次 */
    public static final int CHK_HPASSED = 2;

    /**
     * Must return one of the three CHK_ constants above; TreeServlet.getRoot handles no other
     * value.
     */
    public int accept(Object node);
}
