package com.velrenex.vento.inventaire;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.velrenex.vento.inventaire";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "3.35";

  public static final String PLATEFORME_DEFAUT = "http://203.0.113.10:8090";
  public static final int PORT_DEFAUT = 9097;
  public static final String URL_MAJ = "http://203.0.113.10:8080/maj";
}
