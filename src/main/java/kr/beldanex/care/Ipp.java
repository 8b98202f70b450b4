/*
 * Builds IPP/1.1 requests by hand and parses replies into a name-to-values map, keeping only
 * integer, enum, boolean, square-resolution and short text values. A query asks for the REQUESTED
 * names, and the parsed printer attributes drive state and mode. A print request uses the same
 * constructor and must be completed by job before sending; its reply is parsed with print set,
 * which reads the job group instead.
 */
package kr.beldanex.care;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** 필요한 IPP 속성만 읽는 최소 IPP 클라이언트. */
final class Ipp {
    /**
     * Request ids start at 101 and grow per request; parse rejects a reply whose id differs.
     */
    static final AtomicInteger ids = new AtomicInteger(100);
    static final String URF = "image/urf", PWG = "image/pwg-raster";
    static final String[] REQUESTED = ("printer-make-and-model printer-name printer-uuid printer-state "
            + "printer-state-reasons printer-is-accepting-jobs document-format-supported media-supported "
            + "color-supported print-quality-supported printer-resolution-supported "
            + "pwg-raster-document-resolution-supported pwg-raster-document-type-supported "
            + "urf-supported operations-supported").split(" ");
    final Map<String, List<String>> values = new HashMap<>();
    int status;

    List<String> all(String name) { return values.getOrDefault(name, Collections.emptyList()); }
    String get(String name) { return all(name).isEmpty() ? "" : all(name).get(0); }
    String model() { String m = get("printer-make-and-model"); return m.isEmpty() ? get("printer-name") : m; }
    String uid() { return get("printer-uuid").toLowerCase(Locale.ROOT); }
    /**
     * Requires a lowercased urn:uuid in the 8-4-4-4-12 hex form and rejects the nil UUID.
     */
    boolean identified() {
        return uid().matches("urn:uuid:[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
                && !uid().equals("urn:uuid:00000000-0000-0000-0000-000000000000");
    }

    String state() {
        String warn = "";
        // Later reasons overwrite earlier ones, so only the last recognized reason shows:
        // media-jam-error then toner-low-warning gives the toner suffix.
        for (String r : all("printer-state-reasons")) {
            if (r.startsWith("media-empty") || r.startsWith("media-needed")) warn = " · 용지 부족";
            else if (r.startsWith("media-jam")) warn = " · 용지 걸림";
            else if (r.startsWith("cover-open") || r.startsWith("door-open")) warn = " · 덮개 열림";
            else if (r.startsWith("toner-low") || r.startsWith("marker-supply-low")) warn = " · 잉크/토너 부족";
            else if (r.startsWith("paused")) warn = " · 일시 중지";
        }
        // Not accepting jobs outranks printer-state; 3, 4 and 5 are the IPP idle, processing and
        // stopped values.
        String core = "0".equals(get("printer-is-accepting-jobs")) ? "접수 중지"
                : "3".equals(get("printer-state")) ? "준비"
                : "4".equals(get("printer-state")) ? "인쇄 중"
                : "5".equals(get("printer-state")) ? "중지" : "상태 미확인";
        return core + warn;
    }

    static class Mode { final boolean urf; final int dpi; final boolean quality, resolution;
        Mode(boolean u, int d, boolean q, boolean r) { urf = u; dpi = d; quality = q; resolution = r; } }

    Mode mode(boolean high, int color) throws IOException {
        // Only an idle or processing printer that accepts jobs may print; a missing state also
        // fails here.
        if (!"3".equals(get("printer-state")) && !"4".equals(get("printer-state")) || "0".equals(get("printer-is-accepting-jobs")))
            throw new IOException("프린터 상태 확인 필요 · " + state());
        // A capability list the printer left out counts as permissive, while a listed one must
        // hold the needed value: operation 2 (Print-Job), then A4 media.
        if (!all("operations-supported").isEmpty() && !all("operations-supported").contains("2"))
            throw new IOException("IPP 직접 인쇄 미지원");
        if (!all("media-supported").isEmpty() && !all("media-supported").contains("iso_a4_210x297mm"))
            throw new IOException("A4 용지 미지원");
        if ("0".equals(get("color-supported")) && color != 1 && color != 5) throw new IOException("흑백 장비입니다. 검정 테스트를 선택하세요.");
        List<String> quality = all("print-quality-supported");
        // High quality always needs quality 5 listed; otherwise 4 is needed only when the printer reports
        // any qualities.
        if ((high || !quality.isEmpty()) && !quality.contains(high ? "5" : "4"))
            throw new IOException("요청한 인쇄 품질을 확인할 수 없습니다.");
        List<String> deviceDpi = all("printer-resolution-supported");
        // PWG raster is tried before URF, and the first format yielding an acceptable resolution
        // wins.
        for (boolean urf : new boolean[]{false, true}) {
            if (!all("document-format-supported").contains(urf ? URF : PWG)) continue;
            List<String> dpi = new ArrayList<>();
            if (urf) {
                boolean srgb = false;
                for (String caps : all("urf-supported")) for (String item : caps.toUpperCase(Locale.ROOT).split(",")) {
                    if (item.trim().equals("SRGB24")) srgb = true;
                    // An entry such as RS300-600 contributes 300 and 600; SRGB24 must also appear
                    // for URF to qualify.
                    if (item.trim().matches("RS[0-9-]+")) dpi.addAll(Arrays.asList(item.trim().substring(2).split("-")));
                }
                if (!srgb || dpi.isEmpty()) continue;
            } else {
                List<String> pwgTypes = all("pwg-raster-document-type-supported");
                if (!pwgTypes.isEmpty() && !pwgTypes.contains("srgb_8")) continue;
                dpi.addAll(all("pwg-raster-document-resolution-supported"));
                if (dpi.isEmpty()) dpi.addAll(deviceDpi);
            }
            // Resolutions are tried in preference order and must also appear in
            // printer-resolution-supported when that list exists; normal quality with PWG resolutions
            // [600] and no device list returns PWG at 600.
            for (int d : high ? new int[]{600, 1200, 300} : new int[]{300, 600, 360, 720})
                if (dpi.contains("" + d) && (deviceDpi.isEmpty() || deviceDpi.contains("" + d)))
                    return new Mode(urf, d, !quality.isEmpty(), !deviceDpi.isEmpty());
        }
        throw new IOException("지원할 A4 컬러 PWG/URF 형식 또는 해상도가 없습니다.");
    }

    static final class Request {
        final int id = ids.incrementAndGet();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Request(String uri, boolean print) throws IOException {
            // Version 1.1, then Print-Job (0x0002) when print is set, otherwise
            // Get-Printer-Attributes (0x000b), then the id and the operation-attributes group.
            out.writeShort(0x0101); out.writeShort(print ? 0x0002 : 0x000b); out.writeInt(id);
            out.writeByte(0x01); text(0x47, "attributes-charset", "utf-8");
            text(0x48, "attributes-natural-language", "en"); text(0x45, "printer-uri", uri);
            // Only the first keyword carries the name; an empty name is read as a further value of
            // the same attribute. Only the query form writes the end tag here.
            if (!print) { boolean first = true; for (String a : REQUESTED) { text(0x44, first ? "requested-attributes" : "", a); first = false; }
                out.writeByte(0x03); }
        }

        void attr(int tag, String name, byte[] value) throws IOException {
            // writeBytes keeps the low byte of each char, so names must be ASCII for the length to
            // match.
            out.writeByte(tag); out.writeShort(name.length()); out.writeBytes(name);
            out.writeShort(value.length); out.write(value);
        }
        void text(int tag, String name, String value) throws IOException { attr(tag, name, value.getBytes(StandardCharsets.UTF_8)); }

        void job(Mode mode, boolean high, int color, int copies) throws IOException {
            text(0x42, "requesting-user-name", "PrinterCare"); text(0x42, "job-name", "EFG Test");
            attr(0x22, "ipp-attribute-fidelity", new byte[]{1});
            // document-format stays in the operation group; 0x02 then opens the job-attributes
            // group for media and the rest.
            text(0x49, "document-format", mode.urf ? URF : PWG); out.writeByte(0x02);
            text(0x44, "media", "iso_a4_210x297mm"); text(0x44, "sides", "one-sided");
            if (mode.quality) attr(0x23, "print-quality", ByteBuffer.allocate(4).putInt(high ? 5 : 4).array());
            // Cross-feed and feed dpi, then unit 3, dots per inch.
            if (mode.resolution) attr(0x32, "printer-resolution", ByteBuffer.allocate(9)
                    .putInt(mode.dpi).putInt(mode.dpi).put((byte) 3).array());
            // The end tag must precede the document bytes, which follow it directly.
            out.writeByte(0x03); out.write(Raster.make(mode.urf, mode.dpi, high, color, copies));
        }
    }

    static Ipp parse(byte[] data, int id, boolean print) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedShort();
        if (version != 0x0101 && version != 0x0100 && (version < 0x0200 || version > 0x0202))
            throw new IOException("IPP 버전 오류");
        Ipp result = new Ipp(); result.status = in.readUnsignedShort();
        if (in.readInt() != id) throw new IOException("IPP 요청 번호 불일치");
        if (result.status > 0xff) throw new IOException("IPP 거절 · " + result.status);
        int group = 0; String last = "";
        // At most 8192 tags are read; data ending early raises EOFException.
        for (int a = 0; a < 8192; a++) {
            int tag = in.readUnsignedByte();
            if (tag == 0x03) {
                // A query reply is accepted only when a model or printer name of 1 to 180
                // characters was read.
                if (!print && (result.model().isEmpty() || result.model().length() > 180))
                    throw new IOException("프린터 모델 확인 실패");
                return result;
            }
            // Tags up to 0x0f are group delimiters; clearing last keeps an unnamed value in the
            // new group from joining the previous attribute.
            if (tag <= 0x0f) { group = tag; last = ""; continue; }
            int nameLen = in.readUnsignedShort(); if (nameLen > 255) throw new IOException("IPP 필드 길이 오류");
            if (nameLen > 0) { byte[] b = new byte[nameLen]; in.readFully(b); last = new String(b, StandardCharsets.US_ASCII); }
            int len = in.readUnsignedShort(); byte[] raw = new byte[len]; in.readFully(raw);
            // Only the printer group, or the job group for a print reply, is stored.
            if (group != (print ? 0x02 : 0x04) || last.isEmpty()) continue;
            String value = null;
            // Integers and enums need 4 bytes, booleans become 1 or 0, a resolution is kept only
            // in dpi with equal x and y, and text tags up to 1024 bytes lose control and format
            // characters; other tags are skipped.
            if (tag == 0x21 || tag == 0x23) { if (len == 4) value = "" + ByteBuffer.wrap(raw).getInt(); }
            else if (tag == 0x22) { if (len == 1) value = "" + raw[0]; }
            else if (tag == 0x32) { if (len == 9 && raw[8] == 3) { ByteBuffer b = ByteBuffer.wrap(raw); int x = b.getInt(); if (x == b.getInt()) value = "" + x; } }
            else if (tag >= 0x41 && tag <= 0x49) { if (len <= 1024) value = new String(raw, StandardCharsets.UTF_8)
                    .replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim(); }
            if (value != null) result.values.computeIfAbsent(last, key -> new ArrayList<>()).add(value);
        }
        throw new IOException("IPP 응답 항목 제한 초과");
    }

    static byte[] bounded(InputStream input, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1;) {
            // Checked before writing, so exactly max bytes pass and one more fails; the stream is
            // left open.
            if (out.size() + n > max) throw new IOException("응답 용량 제한 초과");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
