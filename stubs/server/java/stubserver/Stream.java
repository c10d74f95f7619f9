/*
 * The content host's streams in the stand-in server (stubs/server): the request router, the manifests and the
 * media, all generated from the request. The router sends a play URL (router/<kind>/<id>.<protocol>) to the
 * manifest of the protocol asked (a DASH MPD or an HLS playlist) as long as the content runs, or refuses with
 * GEO_BLOCKED for content whose rights stop at the border. The media is audio in Finnish and Swedish (AAC-LC,
 * 8 kHz mono, silent frames, fragmented MP4 segments of 80 frames) and WebVTT subtitles in both languages.
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;
import stubserver.Store.Prog;

/**
 * handle dispatches on the first path segment. The router branch checks the seed's geoBlocked mark
 * before span looks the content up in the store, then redirects with a 302. The manifest branch
 * uses span to write a DASH or HLS manifest whose media URLs carry the content length in seconds
 * as a path segment. The media branch reads that length, the language after the "a-" prefix and
 * the file name straight from the URL, so it builds init segments, media segments and subtitles
 * without reading the store. The MP4 boxes are nested by box, which prefixes a 4-byte size and the
 * type, and by full, which adds the version-and-flags word. segment sets the trun data offset to
 * the moof size plus the 8-byte mdat header, so the offset points at the first silent frame.
 */
final class Stream {
    private static final int RATE = 8000, FRAME = 1024, FRAMES_PER_SEGMENT = 80;
    /** One silent AAC-LC mono frame: a single channel element with no spectral data, then END. */
    private static final byte[] SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};
    private static final String[] LANGUAGES = {"fi", "sv"};
    private final Store store;

    Stream(Store store) {
        this.store = store;
    }

    /** router/, manifest/ and media/ of the content host, or null for other paths. */
    Reply handle(Call c) {
        String kind = c.seg(1);
        switch (c.seg(0)) {
            case "router": {
                String id = c.seg(2).replaceAll("\\.[a-z0-9]+$", ""), protocol = c.seg(2).substring(id.length() + 1);
                JsonObject seed = seed(kind, id);
                if (seed != null && seed.has("geoBlocked")) return Reply.text(403, "application/json", StubServer.GSON.toJson(J.o("type",
                        "GEO_BLOCKED", "message", "the streaming rights of " + kind + " " + id + " do not cover this connection's country")),
                        kind + " " + id + " geo-blocked");
                long[] span = span(kind, id);
                if (span == null) return Reply.error(404, "no " + kind + " " + id);
                String ext = protocol.equals("hls") ? ".m3u8" : ".mpd";
                return new Reply(302, null, new byte[0], "routed " + kind + " " + id + " to its " + protocol + " manifest")
                        .header("Location", store.base + c.host + "/manifest/" + kind + "/" + id + ext);
            }
            case "manifest": {
                String id = c.seg(2).replaceAll("\\.[a-z0-9]+$", "");
                long[] span = span(kind, id);
                if (span == null) return Reply.error(404, "no " + kind + " " + id);
                String media = store.base + c.host + "/media/" + kind + "/" + id + "/" + span[0] + "/";
                return c.seg(2).endsWith(".m3u8") ? hls(media, span) : dash(kind + "-" + id, media, span[0]);
            }
            case "media": {
                int seconds = Integer.parseInt(c.seg(3));
                String file = c.seg(c.path.size() - 1);
                if (file.endsWith(".vtt")) return Reply.text(200, "text/vtt", vtt(file.substring(0, 2), seconds), "subtitles " + file);
                String language = c.seg(4).substring(2);
                if (file.equals("init.mp4")) return new Reply(200, "video/mp4", init(language, seconds), "init segment " + language);
                int n = Integer.parseInt(file.replace(".m4s", ""));
                return new Reply(200, "video/mp4", segment(n, seconds), "segment " + n + " of " + segments(seconds) + " " + language);
            }
            default:
                return null;
        }
    }

    /** The content's length in seconds and, for a recording still on air, the seconds recorded so far. */
    private long[] span(String kind, String id) {
        long now = System.currentTimeMillis();
        switch (kind) {
            case "recording": {
                Prog p = store.programmes.get(Long.parseLong(id));
                if (p == null || p.start > now) return null;
                return new long[]{(p.end - p.start) / 1000, (Math.min(now, p.end) - p.start) / 1000};
            }
            case "live": {
                for (Prog p : store.schedule) {
                    if (p.channel == Integer.parseInt(id) && p.start <= now && p.end > now) return new long[]{(p.end - p.start) / 1000, (now - p.start) / 1000};
                }
                return null;
            }
            default: {
                JsonObject seed = seed(kind, id);
                if (seed == null) return null;
                long seconds = kind.equals("trailer") ? 120 : seed.get("minutes").getAsLong() * 60;
                return new long[]{seconds, seconds};
            }
        }
    }

    /** The seed of a catch-up programme, a title (vod, trailer) or a channel (live); "geoBlocked" marks content the router refuses. */
    private JsonObject seed(String kind, String id) {
        if (kind.equals("vod") || kind.equals("trailer")) return Media.titles(store).get(id);
        if (kind.equals("live")) return store.channel(Integer.parseInt(id));
        if (!kind.equals("catchup")) return null;
        for (JsonElement e : store.catchup.getAsJsonArray("programs")) {
            if (J.s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static long segments(long seconds) {
        return (seconds * RATE + FRAME * FRAMES_PER_SEGMENT - 1) / (FRAME * FRAMES_PER_SEGMENT);
    }

    private static Reply dash(String period, String media, long seconds) {
        StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT" + seconds + "S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
                + " <BaseURL>" + media + "</BaseURL>\n <Period id=\"" + period + "\">\n");
        for (String language : LANGUAGES) {
            mpd.append("  <AdaptationSet mimeType=\"audio/mp4\" lang=\"").append(language).append("\">\n")
                    .append("   <SegmentTemplate timescale=\"").append(RATE).append("\" duration=\"").append(FRAME * FRAMES_PER_SEGMENT)
                    .append("\" initialization=\"a-").append(language).append("/init.mp4\" media=\"a-").append(language).append("/$Number$.m4s\"/>\n")
                    .append("   <Representation id=\"a-").append(language).append("\" bandwidth=\"2000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"")
                    .append(RATE).append("\"><AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"1\"/></Representation>\n")
                    .append("  </AdaptationSet>\n");
        }
        for (String language : LANGUAGES) {
            mpd.append("  <AdaptationSet mimeType=\"text/vtt\" lang=\"").append(language).append("\"><Representation id=\"t-").append(language)
                    .append("\" bandwidth=\"100\"><BaseURL>").append(language).append(".vtt</BaseURL></Representation></AdaptationSet>\n");
        }
        mpd.append(" </Period>\n</MPD>\n");
        return Reply.text(200, "application/dash+xml", mpd.toString(), "DASH manifest of " + seconds + " s, " + segments(seconds) + " segments");
    }

    /** A media playlist of the Finnish audio; while the content is still recorded, it ends at what is recorded so far. */
    private static Reply hls(String media, long[] span) {
        double segment = (double) FRAME * FRAMES_PER_SEGMENT / RATE;
        long count = segments(span[1]);
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(segment)
                + "\n#EXT-X-PLAYLIST-TYPE:" + (span[1] < span[0] ? "EVENT" : "VOD") + "\n#EXT-X-MAP:URI=\"" + media + "a-fi/init.mp4\"\n");
        for (long n = 1; n <= count; n++) {
            m3u8.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%sa-fi/%d.m4s\n", Math.min(segment, span[0] - (n - 1) * segment), media, n));
        }
        if (span[1] >= span[0]) m3u8.append("#EXT-X-ENDLIST\n");
        return Reply.text(200, "application/vnd.apple.mpegurl", m3u8.toString(), "HLS playlist of " + count + " segments");
    }

    private static String vtt(String language, long seconds) {
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        for (long minute = 0; minute * 60 < seconds; minute++) {
            vtt.append(String.format(Locale.ROOT, "\n%02d:%02d:05.000 --> %02d:%02d:55.000\n%s %d\n", minute / 60, minute % 60,
                    minute / 60, minute % 60, language.equals("fi") ? "Tekstitys, minuutti" : "Undertext, minut", minute + 1));
        }
        return vtt.toString();
    }

    // region fragmented MP4

    private static byte[] init(String language, long seconds) {
        int lang = 0;
        for (char ch : (language.equals("fi") ? "fin" : "swe").toCharArray()) lang = lang << 5 | ch - 0x60;
        byte[] matrix = ByteBuffer.allocate(36).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0)
                .putInt(0).putInt(0).putInt(0x40000000).array();
        byte[] asc = {0x15, (byte) 0x88}; // AAC-LC, 8000 Hz, one channel
        byte[] esds = full("esds", 0, ByteBuffer.allocate(25 + asc.length).put((byte) 3).put((byte) (23 + asc.length)).putShort((short) 1)
                .put((byte) 0).put((byte) 4).put((byte) (15 + asc.length)).put((byte) 0x40).put((byte) 0x15).put(new byte[3])
                .putInt(2000).putInt(2000).put((byte) 5).put((byte) asc.length).put(asc).put((byte) 6).put((byte) 1).put((byte) 2).array());
        byte[] mp4a = box("mp4a", ByteBuffer.allocate(28).put(new byte[6]).putShort((short) 1).put(new byte[8]).putShort((short) 1)
                .putShort((short) 16).putInt(0).putInt(RATE << 16).array(), esds);
        byte[] stbl = box("stbl", full("stsd", 0, ByteBuffer.allocate(4).putInt(1).array(), mp4a), full("stts", 0, new byte[4]),
                full("stsc", 0, new byte[4]), full("stsz", 0, new byte[8]), full("stco", 0, new byte[4]));
        byte[] minf = box("minf", full("smhd", 0, new byte[4]), box("dinf", full("dref", 0, ByteBuffer.allocate(4).putInt(1).array(),
                full("url ", 1))), stbl);
        byte[] mdia = box("mdia", full("mdhd", 0, ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(RATE).putInt((int) (seconds * RATE))
                .putShort((short) lang).putShort((short) 0).array()), full("hdlr", 0, ByteBuffer.allocate(21).putInt(0)
                .put("soun".getBytes(StandardCharsets.US_ASCII)).array()), minf);
        byte[] tkhd = full("tkhd", 7, ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(1).putInt(0).putInt((int) seconds * 1000)
                .put(new byte[8]).putShort((short) 0).putShort((short) 0).putShort((short) 0x100).putShort((short) 0).put(matrix).array());
        byte[] mvhd = full("mvhd", 0, ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(1000).putInt((int) seconds * 1000)
                .putInt(0x10000).putShort((short) 0x100).put(new byte[10]).put(matrix).put(new byte[24]).putInt(2).array());
        byte[] mvex = box("mvex", full("trex", 0, ByteBuffer.allocate(20).putInt(1).putInt(1).putInt(FRAME).putInt(SILENT_FRAME.length).putInt(0).array()));
        return concat(box("ftyp", "iso6".getBytes(StandardCharsets.US_ASCII), new byte[4], "iso6dashmp41".getBytes(StandardCharsets.US_ASCII)),
                box("moov", mvhd, box("trak", tkhd, mdia), mvex));
    }

    private static byte[] segment(int n, long seconds) {
        long first = (long) (n - 1) * FRAMES_PER_SEGMENT, total = (seconds * RATE + FRAME - 1) / FRAME;
        int frames = (int) Math.max(0, Math.min(FRAMES_PER_SEGMENT, total - first));
        byte[] tfhd = full("tfhd", 0x020038, ByteBuffer.allocate(16).putInt(1).putInt(FRAME).putInt(SILENT_FRAME.length).putInt(0).array());
        byte[] tfdt = full("tfdt", 0x01000000, ByteBuffer.allocate(8).putLong(first * FRAME).array());
        int trunSize = 8 + 4 + 8;
        int moofSize = 8 + 16 + 8 + tfhd.length + tfdt.length + trunSize;
        byte[] trun = full("trun", 1, ByteBuffer.allocate(8).putInt(frames).putInt(moofSize + 8).array());
        byte[] moof = box("moof", full("mfhd", 0, ByteBuffer.allocate(4).putInt(n).array()), box("traf", tfhd, tfdt, trun));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) data.writeBytes(SILENT_FRAME);
        return concat(moof, box("mdat", data.toByteArray()));
    }

    /** A full box: the first byte of versionAndFlags is the version, the other three the flags. */
    private static byte[] full(String type, int versionAndFlags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = ByteBuffer.allocate(4).putInt(versionAndFlags).array();
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array(), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    // endregion
}
