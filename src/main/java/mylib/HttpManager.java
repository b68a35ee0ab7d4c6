/*
 * A blocking HTTP client on HttpURLConnection that offers GET, URL-encoded form POST, and
 * single-file multipart upload from a byte array or a file path. Every request goes through
 * openConnection for timeouts and no caching, and through readResponse. readResponse turns a
 * non-2xx status into IOException and decodes the body with the charset named in Content-Type, or
 * UTF-8. Uploads work out the exact body length first and stream in fixed-length mode, so the
 * head, data and tail must add up to that length. Each instance creates its multipart boundary
 * lazily and reuses it in the header, the part head and the tail.
 */
package mylib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * サーバとの通信を行うクラス。
 * 各メソッドは呼び出したスレッドで通信するので、メインスレッド以外から呼ぶこと。
 * 成功時はレスポンスボディを文字列で返し、失敗時（2xx以外のステータスを含む）はIOExceptionを投げる。
 * URLは呼び出し側でエンコード済みのものをそのまま送る。
 */
public class HttpManager {
    /**
     * Milliseconds: 15 s to connect and 30 s to read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String LINE_END = "\r\n";

    /**
     * Null until first used; after that, one instance uses the same boundary for all its uploads.
     */
    private String mBoundary = null;

    public HttpManager() {
    }

    /**
     * GETリクエストを送信する
     */
    public String doGet(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        try {
            conn.setRequestMethod("GET");
            return readResponse(conn);
        } finally {
            // disconnect in finally releases the connection even when readResponse throws.
            conn.disconnect();
        }
    }

    /**
     * パラメータを指定の文字コードでフォーム形式にエンコードしてPOSTする
     */
    public String doPost(String url, HashMap<String, String> params, String charset) throws IOException {
        StringBuilder sb = new StringBuilder();
        // HashMap does not fix an iteration order, so the order of fields in the body may vary.
        // For example, key "id" with value "a b" in UTF-8 becomes "id=a+b", because URLEncoder
        // turns a space into "+".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // 値がnullの項目は空文字として送る
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), charset));
            sb.append('=');
            sb.append(URLEncoder.encode(value, charset));
        }
        // The body is encoded first so that its byte count can set the streaming length.
        byte[] body = sb.toString().getBytes(charset);

        HttpURLConnection conn = openConnection(url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            // Fixed-length mode sends without buffering the whole body, and writing more or fewer
            // bytes than body.length makes the request fail.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * バイト列を1つのファイルとしてmultipart/form-dataでアップロードする
     */
    public String doFileUpload(String url, String fieldName, String fileName, byte[] data) throws IOException {
        byte[] head = partHead(fieldName, fileName);
        byte[] tail = partTail();

        // The long cast keeps the sum of head, data and tail lengths from overflowing int.
        HttpURLConnection conn = openUploadConnection(url, head.length + (long) data.length + tail.length);
        try {
            OutputStream out = conn.getOutputStream();
            try {
                out.write(head);
                out.write(data);
                out.write(tail);
            } finally {
                out.close();
            }
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 指定パスのファイルを、そのファイル名のままmultipart/form-dataでアップロードする
     */
    public String doFileUpload(String url, String fieldName, String filePath) throws IOException {
        File file = new File(filePath);
        InputStream in = new FileInputStream(file);
        byte[] head = partHead(fieldName, file.getName());
        byte[] tail = partTail();

        // 動画はサイズが大きいので、メモリに読み込まず固定長で流す
        HttpURLConnection conn = openUploadConnection(url, head.length + file.length() + tail.length);
        try {
            OutputStream out = conn.getOutputStream();
            try {
                out.write(head);
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB chunks, so the file never has to fit in memory.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.write(tail);
            } finally {
                out.close();
            }
            return readResponse(conn);
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        // httpsのURLではHttpsURLConnection（既定のSSLSocketFactory）が返る
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        return conn;
    }

    private HttpURLConnection openUploadConnection(String url, long contentLength) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The header's boundary must match the one in partHead and partTail, and all of them call
        // boundary().
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary());
        conn.setFixedLengthStreamingMode(contentLength);
        return conn;
    }

    private String boundary() {
        if (mBoundary == null) {
            // The result is "----HttpManagerBoundary" followed by the UUID's 32 hex digits with
            // the dashes removed.
            mBoundary = "----HttpManagerBoundary" + UUID.randomUUID().toString().replace("-", "");
        }
        return mBoundary;
    }

    private byte[] partHead(String fieldName, String fileName) throws IOException {
        // The type is guessed from the extension, so "a.jpg" gives image/jpeg and an unknown
        // extension falls back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        // fieldName and fileName go inside the quotes as they are. Header lines end in CRLF, and
        // an empty line ends the part headers.
        String head = "--" + boundary() + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + contentType + LINE_END
                + LINE_END;
        return head.getBytes("UTF-8");
    }

    private byte[] partTail() throws IOException {
        // The leading CRLF ends the file data, and "--" after the boundary closes the multipart
        // body.
        return (LINE_END + "--" + boundary() + "--" + LINE_END).getBytes("UTF-8");
    }

    /**
     * レスポンスボディを文字列で読む。2xx以外はIOExceptionとする
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not been sent yet, and waits for the status
        // line.
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            // The error carries the status, reason phrase and URL, and the error body is not read.
            throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + ": " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            // An unknown charset name makes toString throw UnsupportedEncodingException, which is
            // an IOException.
            return baos.toString(charsetOf(conn.getContentType()));
        } finally {
            in.close();
        }
    }

    /**
     * For example, "application/json; Charset=\"utf-8\"" splits into a part that matches
     * "charset=" ignoring case; substring(8) gives "\"utf-8\"", and removing the quotes leaves
     * "utf-8". A null header or one with no charset gives UTF-8.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    return param.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }
}
