/*
 * Stand-in for the game's download server: a small HTTP server that serves the files of one
 * folder by their name (the last part of the path asked for). It also answers requests made to
 * it as an HTTP proxy, so a JVM started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 * fetches the game's scene address from here.
 * Usage: java -cp target/game.jar server.DownloadServer PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {
  final HttpServer http;
  final File folder;
  /** How many files it has served. */
  public int served;

  public DownloadServer(int port, File folder) throws IOException {
    this.folder = folder;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::serve);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
    if (!file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    exchange.sendResponseHeaders(200, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
    served++;
  }

  public static void main(String[] args) throws IOException {
    DownloadServer server = new DownloadServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("serving " + args[1] + " on 127.0.0.1:" + server.port());
  }
}
