/*
 * Each constant pairs a numeric code with a display label. getCode returns the stored value, not
 * the ordinal, so reordering the constants leaves every code unchanged.
 */
package com.zalvafen.ahgbjyv2.model;

//搜索结果和收藏的数据类型, code 与 ueDetail.do?type= 的值相同
public enum Types {
    T0(0, "课程"), T1(1, "通知公告"), T2(2, "新闻"), T3(3, "文章"), T4(4, "链接"), T5(5, "专栏"),
    T6(6, "动态"), T7(7, "专题班"), T8(8, "论坛"), T9(9, "帮助"), T10(10, "页面"), T11(11, "资料");

    private final Integer code;
    private final String msg;

    Types(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
