package cn.zenvono.midi;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int dummy = 0x7f07006d;

    private drawable() {}
  }

  public static final class layout {
    public static final int dummy = 0x7f0b0041;

    private layout() {}
  }
}
