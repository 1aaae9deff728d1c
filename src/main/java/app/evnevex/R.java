package app.evnevex;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int icon_bg = 2131034167;

    public static int side = 2131034196;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_tile = 2131165277;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {}

    public static int action_disconnect = 2131558427;

    public static int err_core = 2131558436;

    public static int err_permission = 2131558437;

    public static int status_connected = 2131558440;

    public static int status_connecting = 2131558441;
  }

  public static final class style {
    private style() {}

    public static int Theme_Baton = 2131624202;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131755008;

    public static int update_paths = 2131755009;
  }
}
