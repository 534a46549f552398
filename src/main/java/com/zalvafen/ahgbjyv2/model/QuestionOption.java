/*
 * Holds one answer choice as an id and its option text, both plain strings with no validation.
 */
package com.zalvafen.ahgbjyv2.model;

//试题选项
public class QuestionOption {

    private String id;

    private String option;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
