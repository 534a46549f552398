/*
 * Generic response envelope with public code, msg and data fields. The two-argument constructor
 * leaves data null.
 */
package com.zalvafen.ahgbjyv2.model;

public class ResultResponse<T> {

    public ResultResponse(Integer code,String message) {
        this.code = code;
        this.msg = message;
    }

    public ResultResponse() {
    }

    public Integer code;

    public String msg;

    public T data;

}
