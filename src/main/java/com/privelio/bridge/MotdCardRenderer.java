/*
 * Renders a server status JSON object into a fixed-size PNG card and returns the encoded bytes.
 * Class loading reads several bundled TrueType fonts from the classpath, leaving each null if it
 * is missing or fails to parse, and probes system fonts for one that can show decorative symbols.
 * render paints the background layers, an icon taken from the status, the title, address, badge,
 * three info cards, the first MOTD line and a shuffled sample of player names. All text goes
 * through drawText, which splits a string into runs so that characters the chosen font cannot show
 * are drawn with the first font in the fallback chain that can.
 */
package com.privelio.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privelio.Config;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public final class MotdCardRenderer {
  /**
   * Every coordinate in render is an absolute pixel position tuned to this canvas size, so
   * changing these values means moving each drawing call too.
   */
  public static final int WIDTH = 674;
  public static final int HEIGHT = 226;
  /** 自带的 ChillZhuoKai 字体 - 用于中文渲染 */
  private static final String FONT_RESOURCE = "/assets/privelio/font/ChillZhuoKai.ttf";
  /**
   * Null when the resource is missing or unreadable, in which case cjkPlain and cjkBold switch to
   * cjkFallback.
   */
  private static final Font CJK_FONT;
  /** 中文兜底字体 */
  private static final String FALLBACK_FONT_RESOURCE = "/assets/privelio/font/NotoSansSC-Regular.ttf";
  private static final Font FALLBACK_FONT;
  /** 符号/框线字符字体 */
  private static final String SYMBOL_FONT_RESOURCE = "/assets/privelio/font/NotoSansSymbols-Regular.ttf";
  private static final Font SYMBOL_FONT;
  /** 拉丁字符字体 */
  private static final String LATIN_FONT_RESOURCE = "/assets/privelio/font/NotoSans-Regular.ttf";
  private static final Font LATIN_FONT;
  /** 系统字体中能显示装饰符号的兜底字体 */
  private static final Font SYSTEM_SYMBOL_FONT;
  /** 字体链：用于 pickFont 逐字判断 */
  private static Font[] fallbackChain() {
    // The array order is the lookup priority used by pickFont, and a new array is built on each
    // call. Entries may be null, and pickFont skips those.
    return new Font[] { FALLBACK_FONT, SYMBOL_FONT, LATIN_FONT, SYSTEM_SYMBOL_FONT };
  }

  static {
    Font loaded = null;
    // Try-with-resources closes the stream, and any failure leaves the font null, so a bad font
    // file never stops the class from loading.
    try (InputStream in = MotdCardRenderer.class.getResourceAsStream(FONT_RESOURCE)) {
      if (in != null) {
        loaded = Font.createFont(Font.TRUETYPE_FONT, in);
      }
    } catch (Exception ignored) {
      loaded = null;
    }
    CJK_FONT = loaded;
    Font fallback = null;
    try (InputStream in = MotdCardRenderer.class.getResourceAsStream(FALLBACK_FONT_RESOURCE)) {
      if (in != null) {
        fallback = Font.createFont(Font.TRUETYPE_FONT, in);
      }
    } catch (Exception ignored) {
      fallback = null;
    }
    FALLBACK_FONT = fallback;

    Font symbol = null;
    try (InputStream in = MotdCardRenderer.class.getResourceAsStream(SYMBOL_FONT_RESOURCE)) {
      if (in != null) {
        symbol = Font.createFont(Font.TRUETYPE_FONT, in);
      }
    } catch (Exception ignored) {
      symbol = null;
    }
    SYMBOL_FONT = symbol;

    Font latin = null;
    try (InputStream in = MotdCardRenderer.class.getResourceAsStream(LATIN_FONT_RESOURCE)) {
      if (in != null) {
        latin = Font.createFont(Font.TRUETYPE_FONT, in);
      }
    } catch (Exception ignored) {
      latin = null;
    }
    LATIN_FONT = latin;

    // 在系统字体中找一个能显示装饰符号的兜底字体
    Font sysSymbol = null;
    String[] symbolCandidates = { "Segoe UI Symbol", "Segoe UI", "DejaVu Sans", "Noto Sans Symbols", "Arial Unicode MS" };
    // A Font built from an unknown family name still yields a usable font, which is why each
    // candidate is tested with canDisplay instead of only being constructed.
    for (String name : symbolCandidates) {
      try {
        Font f = new Font(name, Font.PLAIN, 13);
        if (f.canDisplay('❀') || f.canDisplay('◕')) { sysSymbol = f; break; }
      } catch (Exception ignored) {}
    }
    // The final default means SYSTEM_SYMBOL_FONT is never null, unlike the bundled fonts.
    if (sysSymbol == null) sysSymbol = new Font("SansSerif", Font.PLAIN, 13);
    SYSTEM_SYMBOL_FONT = sysSymbol;
  }

  private MotdCardRenderer() {
  }

  /**
   * 找一个可用的中文字体(优先常见系统字体，再兜底到 SansSerif)。
   */
  private static Font cjkFallback() {
    // 优先使用内置的兜底字体
    if (FALLBACK_FONT != null) return FALLBACK_FONT;
    // This list is reached only when the bundled fallback font is missing, and the probe is
    // repeated on every call because its result is not cached.
    String[] candidates = {
        "Microsoft YaHei", "微软雅黑", "SimSun", "宋体",
        "PingFang SC", "Noto Sans CJK SC", "Source Han Sans SC", "Noto Sans SC",
        "WenQuanYi Micro Hei", "Heiti SC", "Droid Sans Fallback"
    };
    for (String name : candidates) {
      try {
        Font f = new Font(name, Font.PLAIN, 13);
        // 用几个常见汉字验证字体真的能显示中文
        if (f.canDisplay('在') && f.canDisplay('风') && f.canDisplay('玩') && f.canDisplay('玥')) {
          return f;
        }
      } catch (Exception ignored) {
        // 跳过
      }
    }
    // Returned when no candidate can show all four test characters.
    return new Font("SansSerif", Font.PLAIN, 13);
  }

  /**
   * 返回一个普通(PLAIN)样式的中文字体，优先用自带的 ChillZhuoKai，
   * 自带字体加载失败时用 cjkFallback() 兜底。
   */
  private static Font cjkPlain(float size) {
    Font f = CJK_FONT != null ? CJK_FONT : cjkFallback();
    // deriveFont returns a sized copy, so the shared static font is never resized in place.
    return f.deriveFont(Font.PLAIN, size);
  }

  /**
   * 返回一个加粗(BOLD)样式的中文字体。
   */
  private static Font cjkBold(float size) {
    Font f = CJK_FONT != null ? CJK_FONT : cjkFallback();
    return f.deriveFont(Font.BOLD, size);
  }

  /**
   * Every status field is optional, but a present "online", "max" or "version" value that Gson
   * cannot convert throws out of render. A null address becomes an empty string in trim and is
   * then skipped by drawText.
   */
  public static byte[] render(JsonObject status, String address) throws Exception {
    // The image has no alpha channel, so each translucent colour below blends with what has
    // already been painted, and the drawing order matters.
    BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      g.setPaint(new GradientPaint(0, 0, new Color(28, 29, 57), WIDTH, HEIGHT, new Color(15, 29, 42)));
      g.fillRect(0, 0, WIDTH, HEIGHT);
      g.setColor(new Color(100, 130, 255, 18));
      g.setStroke(new BasicStroke(1));
      // With a 28-pixel step this draws vertical lines at x = 0, 28, … 672 and horizontal lines at
      // y = 0 … 224.
      for (int x = 0; x < WIDTH; x += 28) g.drawLine(x, 0, x, HEIGHT);
      for (int y = 0; y < HEIGHT; y += 28) g.drawLine(0, y, WIDTH, y);

      // 背景质感：低透明光斑，只用来增加层次，不参与文字排版。
      g.setColor(new Color(80, 120, 255, 28));
      // The oval runs past the top and right edges and is clipped, leaving a partial glow in the
      // corner.
      g.fillOval(504, -100, 260, 260);

      g.setColor(new Color(255, 255, 255, 20));
      // The lighter rectangle sits 2 pixels outside the darker one, so only a thin rim of it shows
      // as a border.
      g.fillRoundRect(14, 14, WIDTH - 28, HEIGHT - 28, 18, 18);
      g.setColor(new Color(8, 12, 28, 120));
      g.fillRoundRect(16, 16, WIDTH - 32, HEIGHT - 32, 16, 16);

      BufferedImage icon = decodeIcon(status);
      if (icon != null) {
        g.setColor(new Color(0, 0, 0, 80));
        g.fillRoundRect(30, 59, 82, 82, 14, 14);
        // The 68-pixel icon is inset by 7 pixels inside the 82-pixel box (30 + 7 = 37), and any
        // source size is scaled to fit.
        g.drawImage(icon, 37, 66, 68, 68, null);
      } else {
        g.setColor(new Color(102, 126, 234, 70));
        g.fillRoundRect(30, 59, 82, 82, 14, 14);
        // x = 71 is the box centre (30 + 82 / 2), and the centred flag makes drawText start half
        // the text width to the left.
        drawText(g, "MC", 71, 108, new Font("Segoe UI", Font.BOLD, 24), Color.WHITE, true);
      }

      String title = Config.motdCardTitle == null || Config.motdCardTitle.isBlank() ? "星玥未眠查服系统" : Config.motdCardTitle;
      drawText(g, trim(title, 28), 130, 48, cjkBold(22), Color.WHITE, false);
      drawText(g, trim(address, 42), 131, 72, cjkPlain(12), new Color(176, 190, 220), false);

      g.setColor(new Color(55, 205, 145, 38));
      g.fillRoundRect(529, 31, 105, 30, 15, 15);
      g.setColor(new Color(82, 224, 165));
      g.fillOval(546, 42, 8, 8);
      drawText(g, "在线", 562, 52, cjkBold(13), new Color(140, 245, 195), false);

      // A missing or non-object "players" value becomes an empty object, so online and max both
      // fall back to 0.
      JsonObject players = status.has("players") && status.get("players").isJsonObject()
          ? status.getAsJsonObject("players") : new JsonObject();
      int online = players.has("online") ? players.get("online").getAsInt() : 0;
      int max = players.has("max") ? players.get("max").getAsInt() : 0;
      String version = status.has("version") ? status.get("version").getAsString() : "未知版本";

      // The cards are 10 pixels apart: 130 + 153 + 10 = 293 and 293 + 153 + 10 = 456.
      drawInfoCard(g, 130, 88, 153, 52, "在线玩家", online + " / " + max, new Color(102, 126, 234));
      drawInfoCard(g, 293, 88, 153, 52, "服务器版本", trim(version, 18), new Color(75, 181, 235));
      drawInfoCard(g, 456, 88, 174, 52, "查询地址", trim(address, 25), new Color(167, 112, 234));

      String motd = "欢迎来到 Minecraft 服务器";
      if (status.has("motd") && status.get("motd").isJsonObject()) {
        JsonObject motdObject = status.getAsJsonObject("motd");
        if (motdObject.has("clean") && motdObject.get("clean").isJsonArray()) {
          JsonArray lines = motdObject.getAsJsonArray("clean");
          // Only the first element of the clean array is used, with embedded newlines flattened to
          // spaces.
          if (!lines.isEmpty()) motd = lines.get(0).getAsString().replace('\n', ' ');
        }
      }
      drawText(g, trim(motd, 82), 32, 177, cjkPlain(13), new Color(190, 201, 225), false);
      // 随机展示在线玩家名(从 list 中打乱抽取前 5 个)
      String playerSummary = "暂无玩家列表";
      if (players.has("list") && players.get("list").isJsonArray()) {
        JsonArray list = players.getAsJsonArray("list");
        if (!list.isEmpty()) {
          List<String> nameList = new ArrayList<>();
          // Elements may be objects with a name or plain strings. Other element types and
          // conversion failures are skipped, an object without a name gets a placeholder, and
          // blank names are dropped.
          for (int i = 0; i < list.size(); i++) {
            String nm;
            try {
              JsonElement el = list.get(i);
              if (el.isJsonObject()) {
                JsonObject p = el.getAsJsonObject();
                nm = p.has("name") ? p.get("name").getAsString() : "未知";
              } else if (el.isJsonPrimitive()) {
                nm = el.getAsString();
              } else continue;
            } catch (Exception ex) { continue; }
            if (nm != null && !nm.isBlank()) nameList.add(nm);
          }
          if (!nameList.isEmpty()) {
            // Shuffling means a list of more than five names shows a different subset and order on
            // each render.
            Collections.shuffle(nameList);
            StringBuilder names = new StringBuilder();
            int count = Math.min(nameList.size(), 5);
            for (int i = 0; i < count; i++) {
              if (i > 0) names.append(" · ");
              names.append(nameList.get(i));
            }
            // Up to five names are joined with a separator, and the joined line is then cut to 58
            // characters.
            playerSummary = trim(names.toString(), 58);
          }
        }
      }
      drawText(g, playerSummary, 32, 201, cjkPlain(12), new Color(125, 143, 178), false);
      drawText(g, "PriveLio · MOTD", 523, 201, new Font("Segoe UI", Font.PLAIN, 11), new Color(105, 125, 160), false);
    } finally {
      // Disposing in finally releases the graphics context even if drawing throws. PNG encoding
      // happens afterwards, on the finished image.
      g.dispose();
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /**
   * Draws a translucent panel with a 4-pixel accent stripe on its left edge, then the label at y +
   * 20 and the value at y + 40.
   */
  private static void drawInfoCard(Graphics2D g, int x, int y, int width, int height, String label, String value, Color accent) {
    g.setColor(new Color(255, 255, 255, 16));
    g.fillRoundRect(x, y, width, height, 12, 12);
    g.setColor(accent);
    g.fillRoundRect(x, y, 4, height, 4, 4);
    drawText(g, label, x + 14, y + 20, cjkPlain(11), new Color(135, 153, 190), false);
    // 标签用中文字体，数值用 Segoe UI 粗体
    drawText(g, value, x + 14, y + 40, new Font("Segoe UI", Font.BOLD, 14), Color.WHITE, false);
  }

  /**
   * 按码点渲染字符串：逐字选择能显示该字符的字体，
   * 连续同字体的字符合并为一段绘制。
   */
  private static void drawText(Graphics2D g, String text, int x, int baseline, Font font, Color color, boolean centered) {
    if (text == null || text.isEmpty()) return;
    g.setColor(color);
    g.setFont(font);
    if (centered) {
      // Centring measures the whole string with the primary font, so when some runs use fallback
      // fonts the centring is only approximate.
      x -= g.getFontMetrics().stringWidth(text) / 2;
    }
    int cursor = x;
    int i = 0;
    // Each pass gathers the longest run of code points that share a font, draws it, and advances
    // the cursor by its width. For example, if the primary font can show A and B but not 中, then
    // "A中B" is drawn as three segments.
    while (i < text.length()) {
      int cp = text.codePointAt(i);
      Font f = pickFont(font, cp);
      int j = text.offsetByCodePoints(i, 1);
      // Comparing with == works because pickFont returns the same Font instance for characters
      // that resolve to the same font.
      while (j < text.length() && pickFont(font, text.codePointAt(j)) == f) {
        j = text.offsetByCodePoints(j, 1);
      }
      String seg = text.substring(i, j);
      // A fallback font is loaded at 1pt (or 13pt), so it is drawn at the primary font's size.
      g.setFont(f == font ? f : f.deriveFont(font.getStyle(), font.getSize2D()));
      int segWidth = g.getFontMetrics().stringWidth(seg);
      g.drawString(seg, cursor, baseline);
      cursor += segWidth;
      i = j;
    }
  }

  /** 逐字体链：primary 能显示就用 primary，否则找第一个能显示的兜底字体 */
  private static Font pickFont(Font primary, int cp) {
    if (primary.canDisplay(cp)) return primary;
    for (Font fb : fallbackChain()) {
      if (fb != null && fb.canDisplay(cp)) return fb;
    }
    // If no font can display the character, the primary font is still used, so the character
    // appears with the primary font's missing-glyph shape.
    return primary;
  }

  private static Font fallbackFont(Font primary) {
    if (FALLBACK_FONT != null) return FALLBACK_FONT.deriveFont(primary.getStyle(), primary.getSize());
    return new Font("SansSerif", primary.getStyle(), primary.getSize());
  }

  /**
   * The icon is expected to be a data URI, and only the text after the first comma is
   * Base64-decoded. A non-string value, invalid Base64 or unreadable image data gives null, as
   * does any format ImageIO cannot decode.
   */
  private static BufferedImage decodeIcon(JsonObject status) {
    try {
      if (!status.has("icon")) return null;
      String value = status.get("icon").getAsString();
      int comma = value.indexOf(',');
      if (comma < 0) return null;
      byte[] bytes = Base64.getDecoder().decode(value.substring(comma + 1));
      return ImageIO.read(new ByteArrayInputStream(bytes));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Collapses whitespace runs to single spaces, then cuts the text to max − 1 characters plus an
   * ellipsis, so the result is max characters long. For example, "abcdef" with max 4 becomes
   * "abc…".
   */
  private static String trim(String value, int max) {
    if (value == null) return "";
    value = value.replaceAll("\\s+", " ").trim();
    if (value.length() <= max) return value;
    return value.substring(0, Math.max(0, max - 1)) + "…";
  }
}
