package com.evtato.updater.core.util;

import com.evtato.updater.core.launcher.proxy.ProxyConfigurer;
import com.evtato.updater.core.util.constants.P2JarKind;
import com.evtato.updater.core.util.constants.UpdaterConstants;
import com.evtato.updater.core.util.threading.GetThread;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class UpdaterDownloadUtils {

    /**
     * Will download files from a map (url -> output file) in parallel using httpclient lib.
     *
     * @param downloadMap The map (url -> output file)
     * @param totalSize The total size value - used for the progress monitor
     * @param progressMonitor The progress monitor used to follow the status of the download
     */
    public static void downloadFile(final Map<URI, File> downloadMap, final long totalSize,
            final IProgressMonitor progressMonitor) {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().build();
        // One latch count per URL; each GetThread is expected to count it down so the wait below
        // can end.
        CountDownLatch latch = new CountDownLatch(downloadMap.keySet().size());
        // At most five downloads run at once, and all of them share the single connection pool
        // below.
        ExecutorService executorService = Executors.newFixedThreadPool(UpdaterConstants.MAX_CONCURRENT_DOWNLOAD, threadFactory);
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        for (URI uri : downloadMap.keySet()) {
            // A separate client is built for each URL, while all clients share the pool cm.
            CloseableHttpClient httpClient = ProxyConfigurer.buildClient(cm);
            HttpGet httpget = new HttpGet(uri);
            GetThread thread = new GetThread(httpClient, httpget, downloadMap.get(uri), progressMonitor, latch,
                    totalSize);
            executorService.execute(thread);
        }
        try {
            // The wait is capped at 60 minutes; on timeout the method returns normally even if
            // downloads are still running.
            latch.await(60, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // On interruption the method returns without restoring the thread's interrupt flag.
            return;
        } finally {
            // Shutdown only stops new tasks; downloads already running keep going after this
            // method returns.
            executorService.shutdown();
        }
    }

    /**
     * Will download a string content from given url.
     *
     * @param url The content url
     * @return The associated string content
     */
    public static String downloadStringContent(final String url) {
        HttpGet httpGet = new HttpGet(url);
        try (CloseableHttpClient httpClient = ProxyConfigurer.buildClient();
                CloseableHttpResponse getResponse = httpClient.execute(httpGet)) {
            HttpEntity entity = getResponse.getEntity();
            // An error status gives null, like a failed request, and not the error page.
            checkStatus(getResponse, url);
            return EntityUtils.toString(entity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Will download a p2 jar with given kind to a temporary path.
     *
     * @param repositoryUrl The base repository url
     * @param p2JarKind The p2 jar to download kind
     * @return The temporary jar file in which the jar was downloaded
     */
    public static File downloadP2Jar(final String repositoryUrl, final P2JarKind p2JarKind) {
        // The URL is plain concatenation, so repositoryUrl needs its own trailing separator.
        String repoJar = StringUtils.join(repositoryUrl, p2JarKind.getFile());
        File temporaryJar;
        try {
            // The temp file is removed when the JVM exits; its suffix is "jar" with no dot.
            temporaryJar = File.createTempFile(p2JarKind.getFile(), "jar");
            temporaryJar.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        HttpGet httpGet = new HttpGet(repoJar);
        try (CloseableHttpClient httpClient = ProxyConfigurer.buildClient();
                CloseableHttpResponse getResponse = httpClient.execute(httpGet)) {
            HttpEntity entity = getResponse.getEntity();
            // An error status gives null and its body is not saved as the jar.
            checkStatus(getResponse, repoJar);
            try (   FileOutputStream fileOutputStream = new FileOutputStream(temporaryJar);
                    InputStream inputEntityStream = entity.getContent()) {

                int readBytes;
                byte[] bytes = new byte[UpdaterConstants.DEFAULT_BUFFER_SIZE];
                while ((readBytes = inputEntityStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, readBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure the partly written file is left for deletion at exit and null
                // is returned.
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return temporaryJar;
    }

    /**
     * Throws for any status other than 200, so an error body is never taken for the content.
     */
    public static void checkStatus(final CloseableHttpResponse response, final String url) throws IOException {
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("Erreur HTTP " + response.getStatusLine().getStatusCode() + " : " + url);
        }
    }
}
