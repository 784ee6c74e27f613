/*
 * Wraps HttpURLConnection for the downloader. open sets the shared timeouts and headers. probe
 * sends one ranged request to learn the size, range support, type and a file name. scanLinks
 * fetches a page and pulls out media or file links. The name helpers turn a URL or a header value
 * into a name the file system accepts.
 */
package com.jalleza.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 连接、探测、文件名识别和网页直链扫描。 */
public final class Http {

    /** 探测结果：总大小（未知为 -1）、是否支持分段、类型、服务器给的名字、是否网页、跳转后的地址。 */
    public static class Probe {
        /**
         * Stays -1 when neither Content-Range nor Content-Length gives a usable number.
         */
        public long length = -1;
        public boolean ranges;
        public String mime;
        public String name;
        public boolean page;
        public String finalUrl;
    }

    // 带引号的链接，以媒体 / 文件后缀结尾（可带 ?query）
    private static final Pattern LINK = Pattern.compile(
            "[\"'(]([^\"'()\\s<>]+?\\.(?:mp4|m4v|mkv|webm|mov|avi|flv|ts|m3u8|mp3|m4a|aac|flac|wav|ogg"
                    + "|zip|rar|7z|gz|tar|apk|exe|dmg|iso|pdf|epub|docx?|xlsx?|pptx?)(?:\\?[^\"'()\\s<>]*)?)[\"')]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches both the filename="x" form and the filename*=UTF-8''x form, capturing the value
     * without quotes or the charset prefix. Only the first match is used.
     */
    private static final Pattern DISPOSITION = Pattern.compile(
            "filename\\*?=\\s*(?:UTF-8'[^']*')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private Http() {
    }

    /** 与分段下载相同的请求头；跟随跳转。 */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sets 15 s to connect and 20 s between reads, and redirects are followed.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36");
        connection.setRequestProperty("Accept", "*/*");
        // Identity encoding keeps received byte counts aligned with the content length and
        // Range offsets.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /** 一次真实请求（Range: bytes=0-），不读正文：206 说明支持分段，总大小取 Content-Range。 */
    public static Probe probe(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // Set before getResponseCode, which is the call that sends the request. Asking for
            // bytes=0- tells the two cases apart in one request: 206 means ranges work, and 200
            // means the server sent the whole body.
            connection.setRequestProperty("Range", "bytes=0-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("服务器返回 " + code);
            Probe probe = new Probe();
            probe.finalUrl = connection.getURL().toString();
            probe.ranges = code == HttpURLConnection.HTTP_PARTIAL;
            String range = connection.getHeaderField("Content-Range");
            if (probe.ranges && range != null && range.lastIndexOf('/') >= 0) {
                // The total is the number after the last slash: bytes 0-999/1000 gives 1000. A *
                // or any other non-number leaves the length at -1.
                try { probe.length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim()); } catch (NumberFormatException ignored) {}
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A 200 reply means the Range header was ignored, so the plain content length is
                // the total.
                probe.length = connection.getContentLengthLong();
            }
            String type = connection.getContentType();
            if (type != null) {
                probe.mime = type.split(";")[0].trim().toLowerCase();
                probe.page = probe.mime.equals("text/html") || probe.mime.equals("application/xhtml+xml");
            }
            String disposition = connection.getHeaderField("Content-Disposition");
            Matcher matcher = disposition == null ? null : DISPOSITION.matcher(disposition);
            // A Content-Disposition name is preferred, percent-decoded and sanitized. Otherwise
            // the last path segment of the final URL is used, which may be null or empty.
            probe.name = sanitize(matcher != null && matcher.find() ? decode(matcher.group(1).trim()) : fromUrl(probe.finalUrl));
            return probe;
        } finally {
            connection.disconnect();
        }
    }

    /** 取网页，按出现顺序返回页面里的媒体 / 文件直链（绝对地址、去重，含 m3u8）；失败返回空表。 */
    public static List<String> scanLinks(String pageUrl) {
        // The LinkedHashSet keeps first-seen order while dropping repeats, so a link that appears
        // twice is listed once, at its first position.
        Set<String> links = new LinkedHashSet<>();
        HttpURLConnection connection = null;
        try {
            connection = open(pageUrl);
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) page.write(buffer, 0, read);
            input.close();
            URL base = connection.getURL();
            Matcher matcher = LINK.matcher(page.toString("UTF-8"));
            while (matcher.find()) {
                // Undoes &amp; escaping and resolves relative links against the page URL after
                // redirects. Links that fail to parse are skipped.
                String link = matcher.group(1).replace("&amp;", "&");
                try { links.add(new URL(base, link).toString()); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Returns whatever was collected; a failed fetch or read leaves the list empty because
        // every exception is swallowed.
        return new ArrayList<>(links);
    }

    /** 链接路径的最后一段（百分号解码）；没有路径时为 null。 */
    public static String fromUrl(String url) {
        if (url == null) return null;
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf("://");
        if (cut >= 0) {
            int slash = path.indexOf('/', cut + 3);
            // A bare host with no slash after the scheme yields null, while a trailing slash
            // yields an empty name.
            if (slash < 0) return null;
            path = path.substring(slash);
        }
        return decode(path.substring(path.lastIndexOf('/') + 1));
    }

    public static String guessName(String url, String fallback) {
        String name = sanitize(fromUrl(url));
        return name == null || name.isEmpty() ? fallback : name;
    }

    /** 去掉路径分隔符和文件系统不收的字符。 */
    public static String sanitize(String name) {
        if (name == null) return null;
        // Replaces each backslash, slash, colon, *, ?, quote, <, >, | and control character with
        // an underscore, so a/b:c becomes a_b_c. Surrounding spaces are then trimmed.
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    }

    /** 名字是否以后缀结尾，如 a.mp4；null 算没有。 */
    public static boolean hasExt(String name) {
        // Requires a non-dot character, a dot, and then 1 to 8 letters or digits at the end. So
        // a.mp4 passes, while .mp4 and a. do not.
        return name != null && name.matches(".*[^.]\\.[A-Za-z0-9]{1,8}");
    }

    private static String decode(String text) {
        try {
            // A literal + is protected as %2B first, so URLDecoder keeps it instead of turning it
            // into a space. Malformed escapes fall back to the raw text.
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
