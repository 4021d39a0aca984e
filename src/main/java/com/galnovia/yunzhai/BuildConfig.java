package com.galnovia.yunzhai;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
