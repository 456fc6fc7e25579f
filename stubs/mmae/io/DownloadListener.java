/*
 * Part of the stand-in for the engine library's downloader (mmae.io), which no registry serves:
 * what a Downloader reports to.
 */
package mmae.io;

public interface DownloadListener {
  /** state 0 connecting, 2 reading (progress in percent), 1 done, 3 failed. */
  void onDownloadState(int state, int progress);
}
