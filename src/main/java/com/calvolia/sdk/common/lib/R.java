package com.calvolia.sdk.common.lib;

public final class R { 
    private R(){}
}
