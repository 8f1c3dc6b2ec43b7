package com.welbenex.indianweddingceremonyritualsone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
