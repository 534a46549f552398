package com.zalvafen.ahgbjyv2.helper;

//缓存管理
public class CacheManager {
}
