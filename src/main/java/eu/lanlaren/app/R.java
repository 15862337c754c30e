package eu.lanlaren.app;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130837506;

    public static int purple_200 = 2130837511;

    public static int purple_500 = 2130837512;

    public static int purple_700 = 2130837513;

    public static int teal_200 = 2130837514;

    public static int teal_700 = 2130837515;

    public static int white = 2130837518;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968582;

    public static int ic_launcher_foreground = 2130968583;

    public static int ic_marina_logo = 2130968584;

    public static int ic_play = 2130968585;

    public static int ic_splash_logo = 2130968586;

    public static int ic_stat_mic = 2130968587;

    public static int ic_stethoscope = 2130968588;

    private drawable() {}
  }

  public static final class font {
    public static int inter_bold = 2131034112;

    public static int inter_medium = 2131034113;

    public static int inter_regular = 2131034114;

    public static int inter_semibold = 2131034115;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {}
  }

  public static final class style {
    public static int Theme_Marina = 2131427338;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int file_paths = 2131558402;

    private xml() {}
  }
}
