/*
 * Converts BBCode to HTML by applying each rule's regex replacement over the whole string, in
 * array order; null becomes an empty string.
 */
package com.zalvafen.ahgbjyv2.utils;

/**
 * 论坛帖子 BBCode 转 HTML
 */
public class BBCodeParse {
    /**
     * Matching is case-insensitive, the dot matches newlines and the groups are lazy, so tags may
     * span lines; the size and font rules keep only their inner text. Example: "[B]hi[/b]\n"
     * becomes "<strong>hi</strong><br/>".
     */
    private static final String[][] RULES = {
            {"(?is)\\[b\\](.*?)\\[/b\\]", "<strong>$1</strong>"},
            {"(?is)\\[i\\](.*?)\\[/i\\]", "<em>$1</em>"},
            {"(?is)\\[u\\](.*?)\\[/u\\]", "<u>$1</u>"},
            {"(?is)\\[color=([^\\]]+)\\](.*?)\\[/color\\]", "<font color=\"$1\">$2</font>"},
            {"(?is)\\[size=([^\\]]+)\\](.*?)\\[/size\\]", "$2"},
            {"(?is)\\[font=([^\\]]+)\\](.*?)\\[/font\\]", "$2"},
            {"(?is)\\[url=([^\\]]+)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>"},
            {"(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>"},
            {"(?is)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\"/>"},
            {"\r?\n", "<br/>"},
    };

    public static String bbcode2Html(String bbcode) {
        String html = bbcode == null ? "" : bbcode;
        for (String[] rule : RULES) {
            html = html.replaceAll(rule[0], rule[1]);
        }
        return html;
    }
}
