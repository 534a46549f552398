/* Stand-in for networklibs' NetType (com.carlt.networklibs), written for this project: AUTO in @NetWork means any type. */
package com.carlt.networklibs;

public enum NetType {
    AUTO, WIFI, CMNET, CMWAP, NONE
}
