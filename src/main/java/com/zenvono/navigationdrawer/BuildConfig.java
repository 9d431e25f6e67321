package com.zenvono.navigationdrawer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
