/*
 * Runs HTTP/1.1 calls over direct sockets, one connection per call, on a shared bounded daemon
 * thread pool while the calling thread waits against a deadline. Public entry points check their
 * limits and all reach the eight-argument execute, which validates the URI, builds the head
 * through HttpMessage.request, copies the body and submits a Call. A Call's task connects,
 * optionally layers TLS with hostname verification, writes the request and parses the reply
 * through HttpMessage.read. The caller cancels the Call on completion, timeout or interrupt. The
 * active set, guarded by the instance lock together with closed, lets close() abort calls still
 * running, and release-asset downloads use a DownloadActivity whose idle deadline moves forward
 * whenever bytes arrive.
 */
package neutron.core.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import neutron.core.portable.badges.BadgeSession;

public final class HttpTransport implements Closeable {
  /**
   * Shared by all transports: no core threads, at most eight, and idle threads exit after 5 s. A
   * SynchronousQueue holds no tasks, so a ninth concurrent call is rejected at once and surfaces
   * as "HTTP transport busy" rather than waiting.
   */
  private static final java.util.concurrent.ThreadPoolExecutor IO =
      new java.util.concurrent.ThreadPoolExecutor(
          0,
          8,
          5,
          java.util.concurrent.TimeUnit.SECONDS,
          new java.util.concurrent.SynchronousQueue<Runnable>(),
          task -> {
            Thread thread = new Thread(task, "Neutron service HTTP");
            // Daemon threads do not keep the JVM alive.
            thread.setDaemon(true);
            thread.setContextClassLoader(null);
            return thread;
          });

  /**
   * Counts busy threads in the shared pool, across every transport instance.
   */
  static int runningCalls() {
    return IO.getActiveCount();
  }
  private final int timeoutMillis;
  /**
   * Guarded by this: calls submitted and not yet finished, so that close() can cancel them.
   */
  private final java.util.Set<Call> active = new java.util.HashSet<Call>();
  private boolean closed;

  public HttpTransport() {
    this(5000);
  }

  public HttpTransport(int timeoutMillis) {
    if (timeoutMillis <= 0) throw new IllegalArgumentException("Expected positive call timeout");
    this.timeoutMillis = timeoutMillis;
  }

  public static final class Response {
    public final int status;
    public final String retryAfter;
    /**
     * Private, read only by releaseAsset to follow redirects.
     */
    private final String location;
    public final byte[] body;

    Response(int status, String retryAfter, String location, byte[] body) {
      this.status = status;
      this.retryAfter = retryAfter;
      this.location = location;
      this.body = body;
    }
  }

  public BadgeSession.Transport badges() {
    return (target, headers, json) -> {
      if (json == null) throw new IllegalArgumentException("Missing POST body");
      // Watch requests get a fixed, longer deadline; everything else uses the configured
      // call timeout.
      int callTimeoutMillis = target.getPath().endsWith("/v1/watch") ? 32000 : timeoutMillis;
      // With readErrorBody false, any non-200 response reaches BadgeSession with an empty body.
      Response response = execute(target, headers, json, false, HttpMessage.MAX_BODY, callTimeoutMillis);
      return new BadgeSession.Response(response.status, response.retryAfter, response.body);
    };
  }

  public Response get(URI target, Map<String, String> headers) throws IOException {
    return execute(target, headers, null, true, HttpMessage.MAX_BODY);
  }

  public Response asset(URI target, int size) throws IOException {
    // size is both the expected length and the response cap, from 1 byte up to 8,388,608 bytes.
    if (size <= 0 || size > 8 * 1_048_576) throw new IOException("Invalid asset size");
    return execute(target, java.util.Collections.emptyMap(), null, false, size);
  }

  public byte[] releaseAsset(URI target, int size, java.util.function.IntConsumer progress)
      throws IOException {
    if (size <= 0 || size > 64 * 1_048_576) {
      throw new IOException("Invalid release asset size");
    }
    // Makes at most five requests, the original plus four redirects. Plain http is allowed only
    // for the first request, and only when BadgeService.endpoint returns non-null for that target;
    // every redirect target must be https.
    for (int count = 0; count <= 4; count++) {
      if (!"https".equalsIgnoreCase(target.getScheme())
          && (count != 0
              || neutron.core.portable.badges.BadgeService.endpoint(target.toString()) == null)) {
        throw new IOException("Expected HTTPS release asset");
      }
      Response response = releaseAssetResponse(target, size, progress);
      // Only a 200 whose body has exactly size bytes succeeds. A shorter body, or any status that
      // is not a followable redirect, ends the loop with an exception.
      if (response.status == 200 && response.body.length == size) return response.body;
      if ((response.status == 301 || response.status == 302 || response.status == 303
              || response.status == 307 || response.status == 308)
          && response.location != null) {
        // Location is resolved against the current target, so relative redirects work.
        target = target.resolve(response.location);
      } else {
        break;
      }
    }
    throw new IOException("Could not retrieve release asset");
  }

  /**
   * Downloads a release asset with an idle timeout: every received byte pushes the deadline
   * forward by the call timeout, so a steady stream may run longer than a single timeout.
   */
  Response releaseAssetResponse(URI target, int size, java.util.function.IntConsumer progress)
      throws IOException {
    return execute(
        "GET",
        target,
        java.util.Collections.emptyMap(),
        null,
        false,
        size,
        timeoutMillis,
        new DownloadActivity(timeoutMillis, progress));
  }

  /**
   * Tracks download progress and moves the idle deadline forward whenever bytes arrive from the
   * socket.
   */
  private static final class DownloadActivity implements java.util.function.IntConsumer {
    final long idleNanos;
    final java.util.function.IntConsumer progress;
    /**
     * Volatile because received() writes it on the worker thread while the caller's wait loop in
     * execute reads it.
     */
    volatile long deadline;
    /**
     * Last running body count passed in by HttpMessage.read; used only on the worker thread.
     */
    int bodyBytes;

    DownloadActivity(int timeoutMillis, java.util.function.IntConsumer progress) {
      this.idleNanos = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
      this.progress = progress;
      this.deadline = System.nanoTime() + idleNanos;
    }

    @Override
    public void accept(int received) {
      bodyBytes = received;
      if (progress != null) progress.accept(received);
    }

    private void received() {
      // Any read that returns data, including status line and header bytes, pushes the deadline.
      // The listener gets the last body count again, so it may see the same value more than once.
      deadline = System.nanoTime() + idleNanos;
      if (progress != null) progress.accept(bodyBytes);
    }

    /**
     * Wraps the raw socket stream beneath HttpMessage's BufferedInputStream, so the deadline moves
     * on each network read rather than on each byte consumed.
     */
    InputStream monitor(InputStream input) {
      return new java.io.FilterInputStream(input) {
        @Override
        public int read(byte[] b, int offset, int length) throws IOException {
          int n = super.read(b, offset, length);
          if (n > 0) received();
          return n;
        }

        @Override
        public int read() throws IOException {
          int value = super.read();
          if (value >= 0) received();
          return value;
        }
      };
    }
  }

  public Response post(URI target, Map<String, String> headers, byte[] body) throws IOException {
    if (body == null) throw new IllegalArgumentException("Missing POST body");
    return execute(target, headers, body, true, HttpMessage.MAX_BODY);
  }

  private Response execute(
      URI target, Map<String, String> headers, byte[] body, boolean readErrorBody, int limit)
      throws IOException {
    return execute(target, headers, body, readErrorBody, limit, timeoutMillis);
  }

  private Response execute(
      URI target,
      Map<String, String> headers,
      byte[] body,
      boolean readErrorBody,
      int limit,
      int callTimeoutMillis)
      throws IOException {
    return execute(
        body == null ? "GET" : "POST",
        target,
        headers,
        body,
        readErrorBody,
        limit,
        callTimeoutMillis,
        null);
  }

  public Response request(
      String method, URI target, Map<String, String> headers, byte[] body, int responseLimit)
      throws IOException {
    // A caller-chosen cap between 1 and 16,000,000 bytes, and error bodies are read.
    if (responseLimit <= 0 || responseLimit > 16_000_000) {
      throw new IOException("Invalid response limit");
    }
    return execute(method, target, headers, body, true, responseLimit, timeoutMillis, null);
  }

  private Response execute(
      String method,
      URI target,
      Map<String, String> headers,
      byte[] body,
      boolean readErrorBody,
      int limit,
      int callTimeoutMillis,
      DownloadActivity progress)
      throws IOException {
    // The connector budget starts before active-map registration, executor queueing, DNS, connect,
    // and TLS. All of those phases must complete inside the same caller-owned deadline.
    long deadline =
        System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(callTimeoutMillis);
    // A pending interrupt fails the call before any thread or socket is used.
    if (Thread.currentThread().isInterrupted()) {
      throw new java.io.InterruptedIOException("HTTP call interrupted");
    }
    boolean secure = "https".equalsIgnoreCase(target.getScheme());
    // Only absolute http or https URIs with a host pass, with no user info or fragment. An unset
    // port is -1 and passes here; it is defaulted later.
    if ((!secure && !"http".equalsIgnoreCase(target.getScheme()))
        || target.getHost() == null
        || target.getUserInfo() != null
        || target.getFragment() != null
        || target.getPort() > 65_535) {
      throw new IOException("Expected an absolute HTTP service URI");
    }
    // Complete the method/header allowlist before handing the mutable caller map to the worker.
    String head = HttpMessage.request(method, target, headers, body);
    // Body byte array is caller-owned and is mutable. Clone it before running on the worker so the
    // wire contents cannot change while the request is being sent.
    byte[] payload = body == null ? null : body.clone();
    Call call =
        new Call(target, secure, head, payload, deadline, readErrorBody, limit, progress);
    try {
      // close() and execute share the map lock. Once closed becomes true, no later submission can
      // create a socket; every call accepted before it has already been registered for cancellation.
      synchronized (this) {
        if (closed) throw new IOException("HTTP transport closed");
        // Submitting and registering under the same lock as close() means close either finds the
        // call in active and cancels it, or execute sees closed and never submits. If the pool
        // rejects the task, the call is never added.
        IO.execute(call.task);
        active.add(call);
      }
      while (true) {
        // Downloads wait only on their moving idle deadline; the fixed deadline is not checked
        // again after submission.
        long until = progress == null ? deadline : progress.deadline;
        try {
          Response response = call.task.get(until - System.nanoTime(), TimeUnit.NANOSECONDS);
          // For non-download calls, a result that lands after the fixed deadline is still reported
          // as a timeout.
          if (progress == null) remainingMillis(deadline);
          return response;
        } catch (TimeoutException expired) {
          // Fail once the deadline has passed; a download's deadline may have moved forward in
          // the meantime, in which case keep waiting.
          remainingMillis(progress == null ? deadline : progress.deadline);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new java.io.InterruptedIOException("HTTP call interrupted");
    } catch (java.util.concurrent.CancellationException e) {
      throw new IOException("HTTP call cancelled", e);
    } catch (java.util.concurrent.RejectedExecutionException e) {
      throw new IOException("HTTP transport busy", e);
    } catch (java.util.concurrent.ExecutionException e) {
      // Worker exceptions are unwrapped: IOException, including SocketTimeoutException, is
      // rethrown as is, Errors propagate, and anything else is wrapped.
      Throwable cause = e.getCause();
      if (cause instanceof IOException) throw (IOException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new IOException("HTTP call failed", cause);
    } finally {
      // Runs on every exit. It interrupts the worker and closes the socket, which unblocks a
      // connect or read still in progress after a timeout. After success the task has already
      // closed the socket, and closing again has no effect.
      call.cancel();
      synchronized (this) {
        active.remove(call);
      }
    }
  }

  private static int remainingMillis(long deadline) throws java.net.SocketTimeoutException {
    long nanos = deadline - System.nanoTime();
    if (nanos <= 0) throw new java.net.SocketTimeoutException("HTTP call timed out");
    // Never returns 0, because Socket treats a timeout of 0 as infinite: with 0.4 ms left,
    // toMillis gives 0 and the result is 1.
    return (int) Math.max(1, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(nanos));
  }

  private static final class Call {
    /**
     * Created unconnected along with the Call and without any proxy, so cancel() on the caller
     * thread can close it even before the task starts connecting.
     */
    final java.net.Socket tcp = new java.net.Socket(java.net.Proxy.NO_PROXY);
    final java.util.concurrent.FutureTask<Response> task;

    Call(
        URI target,
        boolean secure,
        String head,
        byte[] body,
        long deadline,
        boolean readErrorBody,
        int limit,
        DownloadActivity progress) {
      task =
          new java.util.concurrent.FutureTask<Response>(
              () -> {
                // The task owns the socket, and try-with-resources closes it when exchange returns
                // or throws.
                try (java.net.Socket owned = tcp) {
                  return exchange(
                      owned, target, secure, head, body, deadline, readErrorBody, limit, progress);
                }
              });
    }

    private static Response exchange(
        java.net.Socket tcp,
        URI target,
        boolean secure,
        String head,
        byte[] body,
        long deadline,
        boolean readErrorBody,
        int limit,
        DownloadActivity progress)
        throws IOException {
      String host = target.getHost();
      // URI keeps the brackets around an IPv6 literal such as "[::1]"; they are stripped for the
      // socket address and the TLS peer host.
      if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
      int port = target.getPort();
      if (port < 0) port = secure ? 443 : 80;
      java.net.InetSocketAddress address = new java.net.InetSocketAddress(host, port);
      tcp.connect(address, remainingMillis(deadline));
      // The read timeout becomes whatever remains of the call deadline; send replaces it for
      // downloads.
      tcp.setSoTimeout(remainingMillis(deadline));
      if (!secure) return send(tcp, head, body, deadline, readErrorBody, limit, progress);
      javax.net.ssl.SSLSocketFactory factory =
          (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
      try (javax.net.ssl.SSLSocket tls =
          (javax.net.ssl.SSLSocket) factory.createSocket(tcp, host, port, true)) {
        javax.net.ssl.SSLParameters parameters = tls.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(parameters);
        tls.startHandshake();
        return send(tls, head, body, deadline, readErrorBody, limit, progress);
      }
    }

    private static Response send(
        java.net.Socket socket,
        String head,
        byte[] body,
        long deadline,
        boolean readErrorBody,
        int limit,
        DownloadActivity progress)
        throws IOException {
      // Throws if connect and handshake have already used up the deadline, before anything is
      // written.
      remainingMillis(deadline);
      // For downloads, each read may block for the idle period instead of until the fixed
      // deadline.
      if (progress != null)
        socket.setSoTimeout(
            (int) java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(progress.idleNanos));
      OutputStream output = socket.getOutputStream();
      // ISO-8859-1 matches the char range HttpMessage.request allows in header values, one byte
      // per char.
      output.write(head.getBytes(StandardCharsets.ISO_8859_1));
      if (body != null) output.write(body);
      output.flush();
      InputStream input = socket.getInputStream();
      // With a DownloadActivity, the same object monitors the stream and consumes body progress.
      return HttpMessage.read(
          progress == null ? input : progress.monitor(input), readErrorBody, limit, progress);
    }

    void cancel() {
      task.cancel(true);
      try {
        tcp.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  public synchronized void close() {
    closed = true;
    for (Call call : active) call.cancel();
    active.clear();
  }
}
