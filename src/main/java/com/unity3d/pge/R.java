package com.unity3d.pge;

public final class R {
    public R() {}
}
