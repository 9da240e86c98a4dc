/*
 * Builds HTTP/1.1 request heads and parses HTTP/1.1 responses from a raw byte stream. request
 * checks the method and every caller header, then emits a head ending in the blank line, always
 * with Connection: close so that a response without length framing can be read until end of
 * stream. read consumes the status line and headers, skips 1xx interim responses, then picks the
 * body framing: none, chunked through chunks, a Content-Length parsed by size, or read to end of
 * stream. Every path caps the body at the caller's limit and reports the running body byte count
 * to an optional progress callback. line is the single CRLF reader all of them share.
 */
package neutron.core.net;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class HttpMessage {
  /**
   * Default body cap of 65,536 bytes; the header budget below reuses the same figure.
   */
  static final int MAX_BODY = 64 * 1024;
  private static final int MAX_HEAD = MAX_BODY;
  private static final int MAX_LINE = 8 * 1024;
  private HttpMessage() {}

  static String request(URI uri, Map<String, String> headers, byte[] body)
      throws IOException {
    // A null body means GET; any body, even an empty array, means POST.
    return request(body == null ? "GET" : "POST", uri, headers, body);
  }

  static String request(String method, URI uri, Map<String, String> headers, byte[] body)
      throws IOException {
    if (!"GET".equals(method) && !"POST".equals(method) && !"PUT".equals(method)
        && !"PATCH".equals(method) && !"DELETE".equals(method)) {
      throw new IOException("Unsupported HTTP method");
    }
    // toASCIIString percent-encodes non-ASCII characters, so the raw path, query and authority
    // copied below are pure ASCII.
    URI ascii = URI.create(uri.toASCIIString());
    String path = ascii.getRawPath();
    if (path.isEmpty()) path = "/";
    StringBuilder head = new StringBuilder(method).append(' ').append(path);
    if (ascii.getRawQuery() != null) head.append('?').append(ascii.getRawQuery());
    head.append(" HTTP/1.1\r\n").append("Host: ").append(ascii.getRawAuthority()).append("\r\n")
        .append("Connection: close\r\n");
    // An empty body is still a complete body, so body-carrying methods always send
    // Content-Length, 0 when there is no body.
    if (body != null || "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
      head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
    }
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      String name = entry.getKey();
      String value = entry.getValue();
      // Names must be tokens. Host, Connection and Content-Length are written by this method, and
      // read's framing depends on Content-Length and Transfer-Encoding, so callers may not supply
      // them.
      if (name == null || !name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+") || value == null
          || name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Connection")
          || name.equalsIgnoreCase("Content-Length")
          || name.equalsIgnoreCase("Transfer-Encoding")) {
        throw new IOException("Invalid or reserved HTTP request header");
      }
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // CR and LF fall below 0x20, so a value can never end its line and start another header.
        // Characters above 0xFF are refused because the head is sent as ISO-8859-1, one byte per
        // char.
        if ((c < 0x20 && c != '\t') || c == 0x7f || c > 0xff) {
          throw new IOException("Invalid HTTP request header value");
        }
      }
      head.append(name).append(": ").append(value).append("\r\n");
    }
    return head.append("\r\n").toString();
  }

  static HttpTransport.Response read(InputStream source) throws IOException {
    return read(source, true, MAX_BODY);
  }

  static HttpTransport.Response read(InputStream source, boolean readErrorBody, int limit)
      throws IOException {
    return read(source, readErrorBody, limit, null);
  }

  static HttpTransport.Response read(
      InputStream source, boolean readErrorBody, int limit, java.util.function.IntConsumer progress)
      throws IOException {
    InputStream in = new BufferedInputStream(source);
    // One budget covers the status lines and headers of every interim response and of the final
    // one, counting two bytes for each CRLF.
    int remainingHead = MAX_HEAD;
    while (true) {
      String line = line(in);
      if (!line.matches("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?")) {
        throw new IOException("Invalid HTTP status");
      }
      // The regex fixes the status at chars 9 to 11: in "HTTP/1.1 404 Not Found", substring(9, 12)
      // is "404".
      int status = Integer.parseInt(line.substring(9, 12));
      if (status == 101) throw new IOException("Unsupported HTTP upgrade");
      remainingHead -= line.length() + 2;
      String location = null;
      String length = null;
      String encoding = null;
      String retryAfter = null;
      while (true) {
        line = line(in);
        remainingHead -= line.length() + 2;
        if (remainingHead < 0) throw new IOException("HTTP headers too large");
        if (line.isEmpty()) break;
        int colon = line.indexOf(':');
        if (colon <= 0) throw new IOException("Invalid HTTP header");
        String name = line.substring(0, colon);
        String value = line.substring(colon + 1).trim();
        // Only the first Location and Retry-After are kept. Transfer-Encoding may appear once, and
        // Content-Length may repeat only with an identical value.
        if (name.equalsIgnoreCase("Location") && location == null) location = value;
        if (name.equalsIgnoreCase("Retry-After") && retryAfter == null) retryAfter = value;
        if (name.equalsIgnoreCase("Transfer-Encoding")) {
          if (encoding != null) throw new IOException("Duplicate Transfer-Encoding");
          encoding = value;
        }
        if (name.equalsIgnoreCase("Content-Length")) {
          if (length != null && !length.equals(value)) {
            throw new IOException("Conflicting Content-Length");
          }
          length = value;
        }
      }
      // For a 1xx response the headers are discarded and the loop reads the next status line from
      // the same stream.
      if (status < 200) continue;
      byte[] body;
      // 204 and 304 carry no body. With readErrorBody false, any status other than 200 returns an
      // empty body and leaves its bytes unread in the stream.
      if (status == 204 || status == 304 || (!readErrorBody && status != 200)) {
        body = new byte[0];
      } else if (encoding != null) {
        // Only the single coding "chunked" is accepted, and never together with Content-Length.
        if (!encoding.equalsIgnoreCase("chunked") || length != null) {
          throw new IOException("Unsupported HTTP response framing");
        }
        body = chunks(in, limit, progress);
      } else if (length != null) {
        // size rejects a length above limit before the array is allocated, so the allocation never
        // exceeds limit.
        int count = size(length, 10, limit);
        body = new byte[count];
        for (int received = 0; received < count; ) {
          int n = in.read(body, received, count - received);
          if (n < 0) throw new EOFException();
          received += n;
          if (progress != null) progress.accept(received);
        }
      } else {
        byte[] buffer = new byte[4096];
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n;
        // Each read asks for at most one byte past the limit. With limit 10 and 10 bytes held, the
        // next read asks for 1 byte: getting it makes 11 > 10 and throws, while end of stream
        // returns the 10 bytes.
        while ((n = in.read(buffer, 0, Math.min(buffer.length, limit + 1 - out.size()))) >= 0) {
          if (out.size() + n > limit) throw new IOException("HTTP body too large");
          out.write(buffer, 0, n);
          if (progress != null) progress.accept(out.size());
        }
        body = out.toByteArray();
      }
      return new HttpTransport.Response(status, retryAfter, location, body);
    }
  }

  private static byte[] chunks(InputStream in, int limit, java.util.function.IntConsumer progress)
      throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (true) {
      String line = line(in);
      int extension = line.indexOf(';');
      // The chunk size line is hex, and any extension after ';' is ignored: "1a;x=y" gives 26.
      int count = size(extension < 0 ? line : line.substring(0, extension), 16, limit);
      if (count == 0) break;
      // Checked before any of the chunk's bytes are read, so the total across all chunks never
      // exceeds limit.
      if (count > limit - out.size()) throw new IOException("HTTP body too large");
      while (count > 0) {
        int n = in.read(buffer, 0, Math.min(count, buffer.length));
        if (n < 0) throw new EOFException();
        out.write(buffer, 0, n);
        if (progress != null) progress.accept(out.size());
        count -= n;
      }
      // Each chunk's data must be followed by CRLF.
      if (in.read() != '\r' || in.read() != '\n') {
        throw new IOException("Invalid HTTP chunk terminator");
      }
    }
    int trailers = 0;
    String trailer;
    // Trailer fields after the zero-size chunk are read and discarded, capped at MAX_HEAD bytes in
    // all.
    while (!(trailer = line(in)).isEmpty()) {
      trailers += trailer.length() + 2;
      if (trailers > MAX_HEAD) throw new IOException("HTTP trailers too large");
    }
    return out.toByteArray();
  }

  /**
   * Accepts only digits of the radix, with no sign or spaces, and an empty field throws. The check
   * before multiplying keeps size * radix + digit within int. The limit check after each digit
   * stops a long field early: "1F" in radix 16 gives 1, then 31.
   */
  private static int size(String field, int radix, int limit) throws IOException {
    if (field.isEmpty()) throw new IOException("Missing HTTP body length");
    int size = 0;
    for (int i = 0; i < field.length(); i++) {
      int digit = Character.digit(field.charAt(i), radix);
      if (digit < 0) throw new IOException("Invalid HTTP body length");
      if (size > (Integer.MAX_VALUE - digit) / radix) throw new IOException("HTTP body too large");
      size = size * radix + digit;
      if (size > limit) throw new IOException("HTTP body too large");
    }
    return size;
  }

  private static String line(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // A line may hold up to MAX_LINE bytes, and a further byte other than CR ends the loop with
    // "too long". A bare LF is kept as content, but a CR must be followed by LF.
    while (out.size() <= MAX_LINE) {
      int b = in.read();
      if (b < 0) throw new EOFException("Incomplete HTTP line");
      if (b == '\r') {
        if (in.read() != '\n') throw new IOException("Invalid HTTP line ending");
        // ISO-8859-1 maps each byte to one char, so the string length equals the byte count that
        // the header and trailer budgets subtract.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
      }
      out.write(b);
    }
    throw new IOException("HTTP line too long");
  }
}
