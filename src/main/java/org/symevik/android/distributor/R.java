package org.symevik.android.distributor;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int receiver_register_internal_error = 0x7f0b005c;

    public static int receiver_register_logged_out = 0x7f0b005d;

    public static int receiver_register_no_internet = 0x7f0b005e;

    public static int receiver_register_success = 0x7f0b005f;
  }
}
