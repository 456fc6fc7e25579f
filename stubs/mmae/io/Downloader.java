/*
 * Stand-in for the engine library's downloader (mmae.io), which no registry serves: fetches a
 * URL over HTTP on its own thread and reports to its listener.
 */
package mmae.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Downloader implements Runnable {
  public byte[] data;
  DownloadListener listener;
  String url;
  int length;
  int received;

  public void setListener(DownloadListener listener) {
    this.listener = listener;
  }

  public void download(String url) {
    this.url = url;
    new Thread(this).start();
  }

  public int progress() {
    return length > 0 ? received * 100 / length : 0;
  }

  public void run() {
    data = null;
    received = 0;
    listener.onDownloadState(0, 0);
    HttpConnection connection = null;
    try {
      connection = (HttpConnection) Connector.open(url);
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new Exception("HTTP " + connection.getResponseCode());
      }
      length = (int) connection.getLength();
      InputStream in = connection.openInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
        received += n;
        listener.onDownloadState(2, progress());
      }
      in.close();
      data = out.toByteArray();
    } catch (Exception e) {
      listener.onDownloadState(3, 0);
      return;
    } finally {
      try {
        connection.close();
      } catch (Exception e) {
      }
    }
    listener.onDownloadState(1, 100);
  }
}
