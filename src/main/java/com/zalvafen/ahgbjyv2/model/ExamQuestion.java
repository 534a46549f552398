/*
 * Holds one exam question: two ids (id and uqid), its position, a type code, a score, the question
 * text and its answer options. There is no validation, so any field may be null.
 */
package com.zalvafen.ahgbjyv2.model;

import java.util.List;

//试题
public class ExamQuestion {

    private String id;

    private String uqid;

    /**
     * Boxed Integer; it is null when the data gives no position.
     */
    private Integer index;

    private Integer qtype;

    /**
     * The score is kept as text, so it must be parsed before any arithmetic.
     */
    private String score;

    private String content;

    /**
     * The options are kept by reference; changes to the list passed to setOptions show through
     * here.
     */
    private List<QuestionOption> options;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUqid() {
        return uqid;
    }

    public void setUqid(String uqid) {
        this.uqid = uqid;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getQtype() {
        return qtype;
    }

    public void setQtype(Integer qtype) {
        this.qtype = qtype;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<QuestionOption> getOptions() {
        return options;
    }

    public void setOptions(List<QuestionOption> options) {
        this.options = options;
    }
}
