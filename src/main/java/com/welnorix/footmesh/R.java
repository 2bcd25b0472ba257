package com.welnorix.footmesh;

public final class R {
  private R() {}

  public static final class style {
    public static int Theme_FootMesh = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 2131492864;

    private xml() {}
  }

  public static final class drawable {
    public static int footmesh_mark = 2130968577;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }
}
