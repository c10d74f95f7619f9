/*
 * The smaller stand-ins of the stub server (stubs/server): usage statistics (kept and counted), the partner
 * API's service status, the content host (solid-colour placeholder PNGs sized as asked, documents; its request
 * router, manifests and media are in Stream), and the services that always refuse:
 * the DRM licence server (<server>/license/...) and the device-integrity service (it hands out nonces but
 * validates no token). The app makes no audiobook call yet, so that group answers 404.
 */
package stubserver;

import static stubserver.StubServer.J;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;
import stubserver.Store.User;

final class Misc implements StubServer.Api {
    private static final Pattern IMAGE = Pattern.compile("([0-9a-fA-F]{6})(?:_(\\d+)x(\\d+))?\\.png");
    private final Store store;
    private final List<String> usageEvents = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Stream stream;

    Misc(Store store) {
        this.store = store;
        this.stream = new Stream(store);
    }

    @Override
    public Reply handle(Call c) {
        switch (c.group) {
            case "usage":
                if (!c.method.equals("POST")) return null;
                usageEvents.add(c.body);
                return Reply.done("usage event #" + usageEvents.size() + " kept (" + String.join("/", c.path) + ", "
                        + c.p("eventType", "event", "score", "npsScore") + ")");
            case "partner":
                if (!c.method.equals("GET") || c.path.isEmpty() || !c.seg(c.path.size() - 1).endsWith("status")) return null;
                User u = store.user(c);
                boolean active = Store.hasService(u, "viaplaytm") || Store.hasService(u, "viaplaygold");
                return Reply.json(J.o("active", active, "email", u.seed.get("email"), "signUpUrl", store.base + "partner.tv.example/signup",
                        "message", active ? "Palvelu on käytössä." : "Palvelua ei ole tilattu."), "partner status of " + u.name + ": active=" + active);
            case "audiobook":
                return Reply.error(404, "no audiobook endpoint: the app makes no audiobook call");
            case "integrity":
                if (c.method.equals("GET") && !c.path.isEmpty() && c.seg(c.path.size() - 1).equals("nonce")) {
                    byte[] nonce = new byte[24];
                    random.nextBytes(nonce);
                    return Reply.text(200, "text/plain", Base64.getUrlEncoder().withoutPadding().encodeToString(nonce), "integrity nonce issued");
                }
                return Reply.error(403, "integrity_refused");
            case "drm":
                return Reply.error(403, "licence_refused");
            default:
                return content(c);
        }
    }

    private Reply content(Call c) {
        if (!c.method.equals("GET") || c.path.size() < 2) return null;
        switch (c.seg(0)) {
            case "image": {
                Matcher m = IMAGE.matcher(c.seg(1));
                if (!m.matches()) return null;
                int w = m.group(2) != null ? Integer.parseInt(m.group(2)) : c.pi("w", 0);
                int h = m.group(3) != null ? Integer.parseInt(m.group(3)) : c.pi("h", 0);
                if (w <= 0) w = h > 0 ? h * 16 / 9 : 320;
                if (h <= 0) h = w * 9 / 16;
                w = Math.min(w, 1920);
                h = Math.max(1, Math.min(h, 1080));
                return new Reply(200, "image/png", png(Integer.parseInt(m.group(1), 16), w, h), w + "x" + h + " image #" + m.group(1));
            }
            case "router":
            case "manifest":
            case "media":
                return stream.handle(c);
            case "docs": {
                String doc = J.s(store.pages.getAsJsonObject("documents"), c.seg(1));
                return doc == null ? null : Reply.text(200, "text/markdown; charset=utf-8", doc, "document " + c.seg(1));
            }
            default:
                return null;
        }
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int w, int h) {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        Deflater deflater = new Deflater(9);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int y = 0; y < h; y++) {
            deflater.setInput(row);
            while (!deflater.needsInput()) raw.write(buf, 0, deflater.deflate(buf));
        }
        deflater.finish();
        while (!deflater.finished()) raw.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
