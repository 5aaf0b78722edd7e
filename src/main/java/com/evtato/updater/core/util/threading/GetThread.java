package com.evtato.updater.core.util.threading;

import com.evtato.updater.core.util.UpdaterDownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * Downloads one HTTP entity to a file and reports progress to the monitor. It always counts down
 * the latch when it finishes, even on failure, so a waiter is never left blocked. A failed download
 * leaves no file at the destination.
 */
public class GetThread implements Runnable {

	private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

	private final CloseableHttpClient httpClient;
	private final HttpContext context;
	private final HttpGet httpget;
	private final IProgressMonitor monitor;
	private final File destination;
	private final long totalSize;
	private final CountDownLatch latch;
	private volatile boolean started;


	public GetThread(final CloseableHttpClient httpClient, final HttpGet httpget, final File destination, final IProgressMonitor monitor, final CountDownLatch latch, final long totalSize) {
		this.httpClient = httpClient;
		// Each download gets its own context, so several instances can share one client without
		// sharing per-request state.
		this.context = HttpClientContext.create();
		this.httpget = httpget;
		this.destination = destination;
		this.monitor = monitor;
		this.totalSize = totalSize;
		this.latch = latch;
	}

	@Override
	public void run() {
		started = true;
		try {
			try (CloseableHttpResponse response = httpClient.execute(httpget, context)) {
				// An error status is not written to the destination, so the caller finds no file.
				UpdaterDownloadUtils.checkStatus(response, httpget.getURI().toString());
				final HttpEntity entity = response.getEntity();
				processStreamEntity(entity);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			started = false;
			latch.countDown();
		}
	}

	private void processStreamEntity(HttpEntity entity) {
		// Progress is reported in steps of about 2% of the expected size. For example, 1,000,000
		// bytes gives 20,000-byte steps. A totalSize under 50 makes this 0, so every read is
		// reported.
		final long totalSizeTwoPercent = totalSize / 50;
		try (FileOutputStream destinationStream = new FileOutputStream(destination);
				InputStream inputEntityStream = entity.getContent()) {
			int n = 0;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			long count = 0;
			while (-1 != (n = inputEntityStream.read(buffer))) {
				destinationStream.write(buffer, 0, n);
				count += n;
				if (count >= totalSizeTwoPercent) {
					// The int cast is safe because count is reset after each report and stays near
					// the step size plus one buffer.
					monitorWorked((int) count);
					count = 0;
				}
			}
			// Reports any remainder smaller than one step.
			monitorWorked((int) count);
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed, so the caller cannot take it for a finished download.
			destination.delete();
		}
	}

	/**
	 * Monitor updates are posted to the UI thread without blocking the download.
	 */
	private synchronized void monitorWorked(int i) {
		Display.getDefault().asyncExec(() -> {
			monitor.worked(i);
		});
	}

	public boolean isStarted() {
		return started;
	}
}
