package com.veldevan.store;

/**
 * Fichier R.java
 *
 * Fichier de ressources genere par le SDK Android.
 * Contient les identifiants des ressources declarees dans
 * res/values, res/drawable, res/mipmap, res/xml. Ne pas modifier manuellement.
 */
public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2130903044;

    public static int window_bg = 2130903049;

    public static int window_bg_dark = 2130903050;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_logo = 2131034119;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    public static int ic_launcher_background = 2131296257;

    public static int ic_launcher_foreground = 2131296258;

    public static int ic_launcher_round = 2131296259;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_VeldevanStore = 2131427338;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131558400;

    public static int file_paths = 2131558401;

    public static int network_security_config = 2131558402;

    private xml() {
    }
  }
}
