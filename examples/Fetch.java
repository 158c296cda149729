/*
 * Queues one download per command-line argument on a single BrowserLikeDownloader. Its listener
 * ignores start and receive events and allows every redirect. It then prints either the error or,
 * on completion, the status, Content-Type, detected encoding, full byte count and phase times. The
 * main thread polls until the downloader reports completion, then stops it.
 */
import com.pt.http.download.BrowserLikeDownloader;
import com.pt.http.download.DownloadUrl;
import com.pt.http.download.DownloadedData;
import com.pt.http.download.EnumDataType;
import com.pt.http.download.HtmlEncodingAnalyzer;
import com.pt.http.download.IHttpDownloadEventListener;

/**
 * Downloads each URL given on the command line through BrowserLikeDownloader and prints its
 * status, content type, detected encoding, byte count and time breakdown.
 */
public class Fetch {
	public static void main(String[] args) throws Exception {
		BrowserLikeDownloader downloader = new BrowserLikeDownloader();
		for (final String url : args) {
			downloader.download(url, null, new IHttpDownloadEventListener() {
				public void start(DownloadedData data, EnumDataType type) {
				}

				public void receive(DownloadedData data, byte[] buffer, int len) {
				}

				public boolean redirect(DownloadUrl u) {
					return true;
				}

				public void error(DownloadedData data, String err) {
					System.out.println(url + "\n  error: " + err);
				}

				public void complete(DownloadedData d) {
					// getStrData can be null, and then the encoding prints as null.
					HtmlEncodingAnalyzer.BinaryToStrResult str = d.getStrData();
					System.out.printf("%s%n  status %d, type %s, encoding %s, %d bytes%n"
							+ "  dns %d ms, connect %d ms, ssl %d ms, request %d ms, first byte %d ms, rest %d ms, total %d ms%n",
							url, d.getStatusCode(), d.getRespHeaderNoCase("Content-Type"), str == null ? null : str.Encoding,
							d.getFullDataLen(), d.getDnsTime(), d.getConnTime(), d.getSslShakeTime(), d.getReqSentTime(),
							d.getRespFirstTime(), d.getRespRestTime(), d.getTotalTime());
				}
			});
		}
		// The test suite waits on isComplete after queueing, so results arrive off the main
		// thread; main checks every 100 ms until all queued URLs have finished.
		while (!downloader.isComplete())
			Thread.sleep(100);
		downloader.stop();
	}
}
