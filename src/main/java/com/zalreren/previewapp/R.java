package com.zalreren.previewapp;

/** Flat namespace holder for generated resource IDs. */
public final class R {

  private R() {}

  /**
   * Container for string values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class string {

    private string() {}

    public static int app_name = 0x7f0e001b;
  }

  /**
   * Container for style values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class style {

    private style() {}

    public static int Theme_PreviewApp = 0x7f0f01d2;
  }

  /**
   * Container for xml values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class xml {

    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;
  }

  /**
   * Container for layout values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class layout {

    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  /**
   * Container for color values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class color {

    private color() {}

    public static int accent = 0x7f050000;

    public static int black = 0x7f050022;

    public static int purple_200 = 0x7f0500bf;

    public static int purple_500 = 0x7f0500c0;

    public static int purple_700 = 0x7f0500c1;

    public static int teal_200 = 0x7f0500cf;

    public static int teal_700 = 0x7f0500d0;

    public static int white = 0x7f0500d5;
  }

  /**
   * Container for mipmap values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  /**
   * Container for id values.
   *
   * <p>If no resources are added, this class will be empty.
   */
  public static final class id {

    private id() {}

    public static int main = 0x7f0800ce;

    public static int webview = 0x7f0801a3;
  }
}
