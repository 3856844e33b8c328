package io.agora.agoracore.rte2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.agora.agoracore.rte2";
  public static final String BUILD_TYPE = "release";
  public static final String AgoraRteVersion = "3.10.4-test01";
}
