package com.veldevan.store;

/**
 * Fichier BuildConfig.java
 *
 * Genere automatiquement par Gradle lors du build.
 * Contient les constantes definies dans build.gradle (applicationId,
 * version, etc.). Ne pas modifier manuellement.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.veldevan.store";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.5.1";
}
