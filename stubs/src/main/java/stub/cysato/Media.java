/*
 * Stands in for the media handling of the support-chat server (the file store behind the upload
 * and download URLs it hands out): it tells the type of stored bytes, makes the 96x96 JPEG
 * thumbnail that an image message points at, reads the length of an audio clip and draws the
 * plain placeholder pictures of the help-desk articles. Plain Java, no Android classes.
 */
package stub.cysato;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

final class Media {
    /** The client's own thumbnails are 96x96 (THUMBNAIL_WIDTH/HEIGHT); the server makes the same. */
    static final int THUMB_SIZE = 96;

    private Media() {
    }

    /** The MIME type of the bytes, read from their first bytes; unknown bytes are octet-stream. */
    static String contentType(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) return "image/jpeg";
        if (starts(b, 0, new byte[]{(byte) 0x89, 'P', 'N', 'G'})) return "image/png";
        if (starts(b, 0, "GIF8".getBytes(StandardCharsets.US_ASCII))) return "image/gif";
        if (starts(b, 0, "RIFF".getBytes(StandardCharsets.US_ASCII)) && starts(b, 8, "WAVE".getBytes(StandardCharsets.US_ASCII)))
            return "audio/wav";
        if (starts(b, 4, "ftyp3g".getBytes(StandardCharsets.US_ASCII))) return "audio/3gpp";
        if (starts(b, 4, "ftyp".getBytes(StandardCharsets.US_ASCII))) return "audio/mp4";
        if (starts(b, 0, "#!AMR".getBytes(StandardCharsets.US_ASCII))) return "audio/amr";
        return "application/octet-stream";
    }

    private static boolean starts(byte[] b, int at, byte[] prefix) {
        if (b.length < at + prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (b[at + i] != prefix[i]) return false;
        return true;
    }

    /**
     * A JPEG that fits inside 96x96 and keeps the aspect ratio, or null when the bytes are not a
     * picture that ImageIO can read.
     */
    static byte[] thumbnail(byte[] image) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null) return null;
            double scale = Math.min((double) THUMB_SIZE / src.getWidth(), (double) THUMB_SIZE / src.getHeight());
            int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            // JPEG has no alpha channel, so the picture is drawn onto an RGB canvas.
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(dst, "jpg", out)) return null;
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The length of an audio clip in seconds: WAV through javax.sound, 3GPP/MP4 from the mvhd box; -1 if unknown. */
    static double seconds(byte[] audio) {
        String type = contentType(audio);
        if ("audio/wav".equals(type)) {
            try {
                AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(audio));
                if (f.getFrameLength() > 0 && f.getFormat().getFrameRate() > 0)
                    return f.getFrameLength() / f.getFormat().getFrameRate();
            } catch (Exception e) {
                return -1;
            }
            return -1;
        }
        if (type.startsWith("audio/3gpp") || "audio/mp4".equals(type)) {
            byte[] mvhd = "mvhd".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i + 4 <= audio.length; i++) {
                if (!starts(audio, i, mvhd)) continue;
                int p = i + 4;
                int version = p < audio.length ? audio[p] & 0xff : -1;
                p += 4; // version and flags
                if (version == 1) {
                    p += 16; // 64-bit creation and modification times
                    if (p + 12 > audio.length) return -1;
                    long timescale = u32(audio, p);
                    long duration = (u32(audio, p + 4) << 32) | u32(audio, p + 8);
                    return timescale > 0 ? (double) duration / timescale : -1;
                }
                p += 8; // 32-bit creation and modification times
                if (p + 8 > audio.length) return -1;
                long timescale = u32(audio, p);
                long duration = u32(audio, p + 4);
                return timescale > 0 ? (double) duration / timescale : -1;
            }
        }
        return -1;
    }

    private static long u32(byte[] b, int p) {
        return ((long) (b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    /** "HH:MM:SS.ff" as the client's audio message expects it; an unknown length is "00:00:00". */
    static String duration(double seconds) {
        if (seconds < 0) return "00:00:00";
        long hundredths = Math.round(seconds * 100);
        long s = hundredths / 100;
        return String.format("%02d:%02d:%02d.%02d", s / 3600, (s / 60) % 60, s % 60, hundredths % 100);
    }

    /** A plain one-colour PNG, used as the help-desk articles' placeholder pictures. */
    static byte[] placeholderPng(int width, int height, Color colour) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
