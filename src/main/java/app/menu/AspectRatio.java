/*
 * Fixed set of width-and-height ratios, each with a display label, that can be looked up by label
 * and reduced to one float. fromLabel scans every constant and falls back to SQUARE for an unknown
 * or null label, so it never returns null.
 */
package app.menu;

public enum AspectRatio {
  SQUARE("Square", 1, 1),
  PORTRAIT_1_2("Portrait - 1:2", 1, 2),
  PORTRAIT_2_3("Portrait - 2:3", 2, 3),
  PORTRAIT_3_4("Portrait - 3:4", 3, 4),
  PORTRAIT_9_16("Portrait - 9:16", 9, 16),

  LANDSCAPE_2_1("Landscape - 2:1", 2, 1),
  LANDSCAPE_3_2("Landscape - 3:2", 3, 2),
  LANDSCAPE_4_3("Landscape - 4:3", 4, 3),
  LANDSCAPE_10_6("Landscape - 10:6", 10, 6),
  LANDSCAPE_10_7("Landscape - 10:7", 10, 7),
  LANDSCAPE_10_8("Landscape - 10:8", 10, 8),
  LANDSCAPE_10_9("Landscape - 10:9", 10, 9),
  LANDSCAPE_16_9("Landscape - 16:9", 16, 9),
  LANDSCAPE_16_10("Landscape - 16:10", 16, 10);


  public String label;
  public int width;
  public int height;

  AspectRatio(String label, int width, int height) {
    this.label = label;
    this.width = width;
    this.height = height;
  }

  public static AspectRatio fromLabel(String label) {
    for (AspectRatio ratio : values()) {
      if (ratio.label.equals(label)) {
        return ratio;
      }
    }
    return SQUARE;
  }

  /**
   * Gives height divided by width: PORTRAIT_9_16 yields 16/9 ≈ 1.78 and LANDSCAPE_16_9 yields 9/16
   * = 0.5625. The casts keep integer division from truncating 9/16 to 0.
   */
  public float aspectRatio() {
    return (float)height / (float)width;
  }

  public String toString() {
    return label;
  }
}
