/*
 * Three fixed states, whose ordinal order is COMPLETED, ACTIVE, INACTIVE.
 */
package com.zalvafen.ahgbjyv2.model;

public enum OrderStatus {
    COMPLETED,ACTIVE,INACTIVE
}
