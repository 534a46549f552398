package com.zalvafen.ahgbjyv2.model;

//暂时用不到
public class Forum {
}
