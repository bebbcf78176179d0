import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static roots of the game and the helpers every file shares: animation counters, sprite
 * drawing, text, geometry, random numbers and reading resources.
 *
 * An animation counter packs the column in its low byte and the ticks spent in that column
 * above it; the step helpers move to the next column when the sheet's duration is used up and
 * hold on the last column.
 */
final class Core {
	static BattleLogic battle;
	static Align align;
	static BattleStateHandler heroLogic;
	static EntityAi entityAi;
	static WorldLogic world;
	static int screenWidth, screenHeight;

	private static final Random random = new Random();
	private static Hashtable sheets;
	/* colours of the "$n" codes in drawText */
	private static final int[] textColors = { 0xFFFFFF, 0xFF4040, 0x40FF40, 0x4080FF, 0xFFD040, 0xFF80FF, 0x40FFFF, 0xFFFFFF, 0xA0A0A0, 0xFF8000 };
	/* sin of 0..90 degrees, times 1024 */
	private static final short[] sines = new short[91];

	static {
		// Entries are sin rounded to the nearest whole, e.g. sines[30] is 512 and sines[90] is
		// 1024.
		for (int i = 0; i <= 90; i++)
			sines[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
	}

	// Animation counters
	//------------------------------------------
	static int frameOf(int raw) {
		// Example: raw 0x0302 is column 2 after 3 ticks in it.
		return raw & 0xFF;
	}

	static int animTicks(int raw) {
		return raw >>> 8;
	}

	/**
	 * The dir argument is unused; a row with no columns yields -1.
	 */
	static int lastFrameOf(SpriteSet s, int row, int dir) {
		return s.columnsOf(row) - 1;
	}

	static int advanceSprite(SpriteSet s, int row, int dir, int raw) {
		int column = frameOf(raw), ticks = animTicks(raw) + 1;
		// Each column is drawn duration times: with duration 3 the ticks go 1, 2, then the next
		// column starts at 0 ticks.
		if (column < lastFrameOf(s, row, dir) && ticks >= s.duration)
			return column + 1;
		// On the last column the ticks keep counting but stop at 0xFFFF, so the shift stays inside
		// an int.
		return column | (Math.min(ticks, 0xFFFF) << 8);
	}

	static int stepSprite(SpriteSet s, int x, int y, int row, int dir, int raw, Graphics g) {
		drawFrame(s, x, y, row, dir, raw, g);
		return advanceSprite(s, row, dir, raw);
	}

	static int stepSpriteTinted(SpriteSet s, int x, int y, int row, int dir, int raw, int tint, Graphics g) {
		drawTinted(s, x, y, row, dir, frameOf(raw), tint, g);
		return advanceSprite(s, row, dir, raw);
	}

	static void drawLoop(SpriteSet s, int x, int y, int row, int dir, boolean loop, Graphics g) {
		drawLoopTinted(s, x, y, row, dir, loop, 0, g);
	}

	/* The column follows the global tick counter; without loop the row holds its last column. */
	static void drawLoopTinted(SpriteSet s, int x, int y, int row, int dir, boolean loop, int tint, Graphics g) {
		int last = lastFrameOf(s, row, dir);
		// duration must be at least 1 here, or the division fails.
		int column = loop ? (int) (battle.game.frameCount / s.duration % (last + 1)) : last;
		drawTinted(s, x, y, row, dir, column, tint, g);
	}

	static void drawFrame(SpriteSet s, int x, int y, int row, int dir, int frame, Graphics g) {
		drawTinted(s, x, y, row, dir, frameOf(frame), 0, g);
	}

	/* Tints: 11/16 aura, 12 hit flash, 16 stun, 18 petrified; drawn as an outline of that colour. */
	private static void drawTinted(SpriteSet s, int x, int y, int row, int dir, int column, int tint, Graphics g) {
		if (s.loaded == 0 || s.image == null)
			return;
		int w = s.image.getWidth(), h = s.image.getHeight(), left = x - s.originX, top = y - s.originY;
		// The last entry matching the row wins, and column -1 matches any column. With no match
		// the whole image is drawn at the sheet origin.
		for (int i = 0; i < s.frames.length; i++) {
			int[] f = s.frames[i];
			if (f[0] == row && (f[1] < 0 || f[1] == column)) {
				w = f[2];
				h = f[3];
				left = x - f[4];
				top = y - f[5];
			}
		}
		g.drawRegion(s.image, 0, 0, w, h, Sprite.TRANS_NONE, left, top, Graphics.LEFT | Graphics.TOP);
		if (tint != 0) {
			g.setColor(tint == 12 ? 0xFFFFFF : tint == 18 ? 0x808080 : tint == 16 ? 0x4080FF : 0xFFD040);
			g.drawRect(left, top, w - 1, h - 1);
		}
	}

	// Sprite sheets
	//------------------------------------------
	/* Loads sheet id (image /res/spr/id.png, rows and frames from sprites.txt) into s. */
	static void loadSprite(int id, SpriteSet s) {
		// sprites.txt is parsed once, on the first load, and kept by id for every later sheet.
		if (sheets == null) {
			sheets = new Hashtable();
			String[] lines = readLines("sprites.txt");
			for (int i = 0; i < lines.length; i++) {
				String[] f = fields(lines[i]);
				sheets.put(Integer.valueOf(f[0]), f);
			}
		}
		// A sheet without a row gets defaults: origin at bottom centre, duration 1, no columns and
		// no frames.
		String[] f = (String[]) sheets.get(new Integer(id));
		s.image = readImage("spr/", id);
		if (s.image == null)
			return;
		s.originX = f == null ? s.image.getWidth() / 2 : Integer.parseInt(f[1]);
		s.originY = f == null ? s.image.getHeight() : Integer.parseInt(f[2]);
		s.duration = f == null ? 1 : Integer.parseInt(f[3]);
		short[] columns = f == null ? new short[0] : BattleLogic.shorts(f[4]);
		s.columns = new byte[columns.length];
		for (int i = 0; i < columns.length; i++)
			s.columns[i] = (byte) columns[i];
		s.frames = new int[f == null ? 0 : f.length - 5][];
		for (int i = 0; i < s.frames.length; i++) {
			// A frame field reads row.column=sizes, with '*' as the column meaning any; the four
			// sizes become width, height and origin x, y.
			String frame = f[5 + i];
			int dot = frame.indexOf('.'), eq = frame.indexOf('=');
			short[] size = BattleLogic.shorts(frame.substring(eq + 1));
			String column = frame.substring(dot + 1, eq);
			s.frames[i] = new int[] { Integer.parseInt(frame.substring(0, dot)), column.equals("*") ? -1 : Integer.parseInt(column), size[0], size[1], size[2], size[3] };
		}
		s.loaded = 1;
	}

	static void releaseSprite(SpriteSet s) {
		s.image = null;
		s.loaded = 0;
	}

	static void loadLayer(String name, Image[] dst, int n) {
		for (int i = 0; i < n; i++)
			dst[i] = readImage(name + "/", i);
	}

	// Drawing
	//------------------------------------------
	static void fadeBlack(int level, Graphics g) {
		veil(0, level, g);
	}

	static void fadeWhite(int level, Graphics g) {
		veil(0xFFFFFF, level, g);
	}

	/* Full-screen veil of the colour at strength level/24, drawn as a translucent strip image. */
	private static void veil(int color, int level, Graphics g) {
		// level is clamped to 0..24; e.g. 12 gives alpha 127.
		int alpha = Math.max(0, Math.min(24, level)) * 255 / 24;
		int[] strip = new int[screenWidth * 8];
		for (int i = 0; i < strip.length; i++)
			strip[i] = alpha << 24 | color;
		Image image = Image.createRGBImage(strip, screenWidth, 8, true);
		for (int y = 0; y < screenHeight; y += 8)
			g.drawImage(image, 0, y, Graphics.LEFT | Graphics.TOP);
	}

	static void fillRect(int x, int y, int w, int h, int color, Graphics g) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	static void drawImage(Image img, int x, int y, Graphics g) {
		if (img != null)
			g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/* Style 1 draws from x, style 2 centres on x. "$n" switches to colour n and isn't printed. */
	static void drawText(String s, int x, int y, int style, Graphics g) {
		if (s == null)
			return;
		Font font = Font.getDefaultFont();
		g.setFont(font);
		// The width is measured without the "$n" codes, so centring matches what is printed.
		StringBuffer plain = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '$' && i + 1 < s.length())
				i++;
			else
				plain.append(s.charAt(i));
		if (style == 2)
			x -= font.stringWidth(plain.toString()) / 2;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '$' && i + 1 < s.length()) {
				int n = s.charAt(++i) - '0';
				// A code that isn't a digit is swallowed without a colour change.
				if (n >= 0 && n < textColors.length)
					g.setColor(textColors[n]);
				continue;
			}
			g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
			x += font.charWidth(c);
		}
	}

	static void setColor(int r, int g, int b) {
		align.graphics.setColor(r, g, b);
	}

	// Geometry
	//------------------------------------------
	static int distance(int x1, int y1, int x2, int y2) {
		long dx = x2 - x1, dy = y2 - y1;
		// Integer square root by bit pairs, rounded down: (0,0) to (3,4) gives 5, and to (1,1)
		// gives 1.
		long sq = dx * dx + dy * dy, r = 0, bit = 1L << 62;
		while (bit > sq)
			bit >>= 2;
		while (bit != 0) {
			if (sq >= r + bit) {
				sq -= r + bit;
				r = (r >> 1) + bit;
			} else
				r >>= 1;
			bit >>= 2;
		}
		return (int) r;
	}

	/* Heading from point 1 to point 2: 0 right, 90 up, 180 left, 270 down. */
	static int angleTo(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1, dy = y1 - y2;
		if (dx == 0 && dy == 0)
			return 0;
		int ax = abs(dx), ay = abs(dy);
		// the angle under 45 degrees whose tangent is nearest min/max
		int a = 0;
		// Stops at the largest whole angle whose table tangent is at most min/max: dx 4 and dy 3
		// (upward) give 36.
		while (a < 45 && (long) sines[a + 1] * Math.max(ax, ay) <= (long) sines[90 - a - 1] * Math.min(ax, ay))
			a++;
		// Mirrors the first-quadrant angle into the quadrant of dx and dy; 360 folds back to 0.
		if (ay > ax)
			a = 90 - a;
		if (dx < 0)
			a = 180 - a;
		if (dy < 0)
			a = 360 - a;
		return a % 360;
	}

	static int offsetX(int angle, int dist) {
		return dist * cos(angle) / 1024;
	}

	static int offsetY(int angle, int dist) {
		// Negated so positive angles move up the screen: angle 90 at dist 10 gives x 0, y -10.
		return -dist * cos(angle - 90) / 1024;
	}

	private static int cos(int angle) {
		angle = (angle % 360 + 360) % 360;
		if (angle <= 90)
			return sines[90 - angle];
		if (angle <= 180)
			return -sines[angle - 90];
		if (angle <= 270)
			return -sines[270 - angle];
		return sines[angle - 270];
	}

	/* Facing of a heading: 0 right, 2 up, 4 left, 6 down. */
	static int facingOf(int angle) {
		angle = (angle % 360 + 360) % 360;
		// Each facing covers 90 degrees centred on its axis: 45 is up, 315 is right.
		if (angle >= 45 && angle < 135)
			return 2;
		if (angle >= 135 && angle < 225)
			return 4;
		if (angle >= 225 && angle < 315)
			return 6;
		return 0;
	}

	static int dirFrame(int angle, int kind) {
		return facingOf(angle);
	}

	// Numbers
	//------------------------------------------
	static int randomRange(int lo, int hi) {
		// Both ends are included: (3, 5) yields 3, 4 or 5, and hi below lo yields lo.
		return lo + randomInt(hi - lo + 1);
	}

	static int randomInt(int n) {
		// The >>> 1 keeps the value non-negative; n of 0 or less gives 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	static int min(int a, int b) {
		return a < b ? a : b;
	}

	static int max(int a, int b) {
		return a > b ? a : b;
	}

	static int abs(int a) {
		return a < 0 ? -a : a;
	}

	static void fillArray(byte[] a, int v, int n) {
		for (int i = 0; i < n; i++)
			a[i] = (byte) v;
	}

	static void fillArray(int[] a, int v, int n) {
		for (int i = 0; i < n; i++)
			a[i] = v;
	}

	static long currentTime() {
		return System.currentTimeMillis();
	}

	/* Called after a player starts; nothing needs flushing here. */
	static void flush() {
	}

	// Bytes and resources
	//------------------------------------------
	static short readShort(byte[] b, int off) {
		// Big-endian, matching DataOutputStream; the cast sign-extends, so bytes 0xFF 0xFF read as
		// -1.
		return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
	}

	static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	static void writeShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	static void writeInt(byte[] b, int off, int v) {
		// Two big-endian halves, e.g. 0x01020304 becomes bytes 01 02 03 04.
		writeShort(b, off, v >> 16);
		writeShort(b, off + 2, v);
	}

	/* Whole file /res/name, or an empty array when it is missing. */
	static byte[] readResource(String name) {
		try {
			// A missing resource gives a null stream and so an empty array; read errors also give
			// an empty array.
			InputStream in = Core.class.getResourceAsStream("/res/" + name);
			byte[] buf = new byte[4096];
			int length = 0;
			for (int n; in != null && (n = in.read(buf, length, buf.length - length)) > 0;) {
				length += n;
				if (length == buf.length) {
					byte[] bigger = new byte[buf.length * 2];
					System.arraycopy(buf, 0, bigger, 0, length);
					buf = bigger;
				}
			}
			if (in != null)
				in.close();
			byte[] out = new byte[length];
			System.arraycopy(buf, 0, out, 0, length);
			return out;
		} catch (Exception e) {
			return new byte[0];
		}
	}

	static Image decodeImage(byte[] b, int off, int len) {
		return Image.createImage(b, off, len);
	}

	/* Image i of the set under /res/base. */
	static Image readImage(String base, int i) {
		byte[] b = readResource(base + i + ".png");
		return b.length == 0 ? null : decodeImage(b, 0, b.length);
	}

	/* The lines of a text table under /res/data, without blank lines and '#' comments. */
	static String[] readLines(String name) {
		byte[] b = readResource("data/" + name);
		String text;
		try {
			text = new String(b, "UTF-8");
		} catch (Exception e) {
			text = new String(b);
		}
		Vector lines = new Vector();
		for (int start = 0; start < text.length();) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			// trim also drops the carriage return left by CRLF line ends.
			String line = text.substring(start, end).trim();
			// '#' only marks a comment as the first non-blank character.
			if (line.length() > 0 && line.charAt(0) != '#')
				lines.addElement(line);
			start = end + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/* The tab-separated fields of a table line. */
	static String[] fields(String line) {
		Vector v = new Vector();
		for (int start = 0;;) {
			int end = line.indexOf('\t', start);
			if (end < 0) {
				// Empty fields are kept, so a column's position never shifts.
				v.addElement(line.substring(start).trim());
				break;
			}
			v.addElement(line.substring(start, end).trim());
			start = end + 1;
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
