// Stand-in for the download CDNs: the sticker zips (cdn.example / stickers-dev.example
// /emoticons/staticstickers/group/v1/<pack>.zip that StickerDownloader fetches, and
// cdn.stickers.example / develop.stickers.example /emoticons/staticstickers/staticsticker/v<n>/<name>.zip
// that StickerView fetches for a received sticker) and the promote-me template zips the remote config's
// PromoteMeTemplates list points at (cdn.example /promote/templates/<name>.zip). Every zip is built in
// memory from placeholder art the server draws (plain coloured shapes), in the layouts the app reads:
// a pack holds config.plist (Items [{EmoticonName "x.zip"}]) and one inner x.zip per sticker; a sticker
// zip holds x@2x.png and x_icon@2x.png (StickerDataSource, EmoticonItem); a template zip holds
// template.xml (TemplateParser: name, level, size, backgroundColor, element/image|text) and the images
// its elements name by defaultPath (PromoteTemplateView.resolveTemplateFile).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Downloads implements HttpHandler {

    public static final String STICKER_DIR = "/emoticons/staticstickers/";
    public static final String TEMPLATE_DIR = "/promote/templates/";

    /** Sticker packs by name and the stickers each holds. */
    public static final Map<String, List<String>> PACKS = new LinkedHashMap<String, List<String>>();
    /** Promote templates by name: level (0 normal, 10 premium) of each; listed in remote-config.plist. */
    public static final Map<String, Integer> TEMPLATES = new LinkedHashMap<String, Integer>();

    static {
        PACKS.put("oscar_onion", Arrays.asList("oscar_onion_hi", "oscar_onion_love", "oscar_onion_laugh",
                "oscar_onion_cry", "oscar_onion_angry", "oscar_onion_sleep", "oscar_onion_ok", "oscar_onion_bye"));
        TEMPLATES.put("defaultTemplate1", 0);
        TEMPLATES.put("defaultTemplate2", 0);
        TEMPLATES.put("vipTemplate1", 10);
    }

    private final Map<String, byte[]> built = new HashMap<String, byte[]>();

    public static void register(StubServer server) {
        Downloads downloads = new Downloads();
        server.remoteConfig.mount(STICKER_DIR, downloads);
        server.remoteConfig.mount(TEMPLATE_DIR, downloads);
        for (String host : new String[]{"cdn.stickers.example", "develop.stickers.example", "stickers-dev.example"}) {
            server.mountHost(host, downloads);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] zip = "GET".equals(ex.getRequestMethod()) ? zip(ex.getRequestURI().getPath()) : null;
        if (zip == null) {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(ex, 200, "application/zip", zip);
        }
    }

    /** The zip served at path, or null. */
    public synchronized byte[] zip(String path) throws IOException {
        if (!path.endsWith(".zip")) {
            return null;
        }
        byte[] cached = built.get(path);
        if (cached != null) {
            return cached;
        }
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        byte[] zip = null;
        if (path.startsWith(STICKER_DIR + "group/v") && PACKS.containsKey(name)) {
            zip = packZip(name);
        } else if (path.startsWith(STICKER_DIR + "staticsticker/v") && packOf(name) != null) {
            zip = stickerZip(name);
        } else if (path.equals(TEMPLATE_DIR + name + ".zip") && TEMPLATES.containsKey(name)) {
            zip = templateZip(name, TEMPLATES.get(name));
        }
        if (zip != null) {
            built.put(path, zip);
        }
        return zip;
    }

    private static String packOf(String sticker) {
        for (Map.Entry<String, List<String>> e : PACKS.entrySet()) {
            if (e.getValue().contains(sticker)) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---- stickers ----

    static byte[] packZip(String pack) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + "\t<key>Items</key>\n\t<array>\n");
        for (String sticker : PACKS.get(pack)) {
            plist.append("\t\t<dict>\n\t\t\t<key>EmoticonName</key>\n\t\t\t<string>").append(sticker).append(".zip</string>\n\t\t</dict>\n");
            entries.put(sticker + ".zip", stickerZip(sticker));
        }
        plist.append("\t</array>\n</dict>\n</plist>\n");
        Map<String, byte[]> all = new LinkedHashMap<String, byte[]>();
        all.put("config.plist", plist.toString().getBytes(StandardCharsets.UTF_8));
        all.putAll(entries);
        return zipOf(all);
    }

    static byte[] stickerZip(String sticker) throws IOException {
        Color color = colorFor(sticker);
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put(sticker + "@2x.png", png(240, 240, color, true));
        entries.put(sticker + "_icon@2x.png", png(120, 120, color, true));
        return zipOf(entries);
    }

    // ---- promote templates ----

    static byte[] templateZip(String name, int level) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("template.xml", templateXml(name, level).getBytes(StandardCharsets.UTF_8));
        entries.put("background.png", png(612, 612, colorFor(name), false));
        entries.put("photo.png", png(300, 300, Color.LIGHT_GRAY, false));
        entries.put("anoymousUser.jpg", jpeg(150, Color.GRAY));
        return zipOf(entries);
    }

    /** template.xml with no whitespace between tags (TemplateParser reads every text event of an element). */
    static String templateXml(String name, int level) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><template>");
        x.append("<name>").append(name).append("</name><level>").append(level).append("</level>");
        x.append("<size><width>612</width><height>612</height></size>");
        x.append(rgba("backgroundColor", colorFor(name), 255));
        x.append(image("background", 612, 612, 306, 306, "image:background.png"));
        if (name.equals("defaultTemplate2")) {
            int[][] centers = {{158, 158}, {454, 158}, {158, 428}, {454, 428}};
            for (int[] c : centers) {
                x.append(image("photo_small", 260, 260, c[0], c[1], "image:photo.png"));
            }
            x.append(text(306, 585));
        } else {
            if (level == 10) {
                x.append(image("profile", 120, 120, 90, 90, "image:anoymousUser.jpg"));
            }
            x.append(image("photo_large", 440, 440, 306, 286, "image:photo.png"));
            x.append(text(306, 560));
        }
        return x.append("</template>").toString();
    }

    private static String image(String source, int w, int h, int cx, int cy, String defaultPath) {
        return "<element><image><source>" + source + "</source><size><width>" + w + "</width><height>" + h
                + "</height></size><center><x>" + cx + "</x><y>" + cy + "</y></center><angle>0</angle><defaultPath>"
                + defaultPath + "</defaultPath></image></element>";
    }

    private static String text(int cx, int cy) {
        return "<element><text><source>username</source><size><width>400</width><height>40</height></size><center><x>" + cx
                + "</x><y>" + cy + "</y></center><angle>0</angle>" + rgba("textColor", Color.WHITE, 255)
                + rgba("shadowColor", Color.BLACK, 160) + "<shadowOffset><width>1.0</width><height>1.0</height></shadowOffset>"
                + "<font><fontName>sans-serif</fontName><fontSize>18</fontSize></font></text></element>";
    }

    private static String rgba(String tag, Color c, int alpha) {
        return "<" + tag + "><red>" + c.getRed() + "</red><green>" + c.getGreen() + "</green><blue>" + c.getBlue()
                + "</blue><alpha>" + alpha + "</alpha></" + tag + ">";
    }

    // ---- placeholder art and zips ----

    private static Color colorFor(String seed) {
        int h = seed.hashCode();
        return new Color(60 + (h & 0x9f), 60 + ((h >> 8) & 0x9f), 60 + ((h >> 16) & 0x9f));
    }

    /** A solid square (or, for stickers, a filled circle with an outline on a transparent ground) as PNG. */
    static byte[] png(int w, int h, Color color, boolean round) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (round) {
            int pad = Math.max(2, w / 16);
            g.fillOval(pad, pad, w - 2 * pad, h - 2 * pad);
            g.setColor(color.darker().darker());
            g.setStroke(new BasicStroke(Math.max(2, w / 40)));
            g.drawOval(pad, pad, w - 2 * pad, h - 2 * pad);
        } else {
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] jpeg(int size, Color color) {
        return State.placeholderImage(size, color);
    }

    static byte[] zipOf(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }
}
