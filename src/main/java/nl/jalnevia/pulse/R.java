package nl.jalnevia.pulse;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f050006;

    public static int ic_launcher_foreground = 0x7f050007;

    public static int ic_stat_pulse = 0x7f050008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class raw {
    private raw() {}

    public static int aboutlibraries = 0x7f0a0000;

    public static int keep = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0003;

    public static int notification_channel_running = 0x7f0b0056;

    public static int notification_channel_waiting = 0x7f0b0057;

    public static int notification_running_text = 0x7f0b0058;

    public static int notification_waiting_title = 0x7f0b0059;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0e0000;
  }
}
