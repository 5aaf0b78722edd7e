package com.evtato.updater.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the Evtato server, for the example and the tests only: a small HTTP server on the
 * loopback address, on a free port, answering from what a data folder holds at each request.
 * <ul>
 * <li>{@code /mvc/p2helper}: the folders under {@code <data>/p2}, joined by "###";
 * <li>{@code /p2/<name>/artifacts.jar}: that file, or a jar made of {@code artifacts.xml};
 * <li>{@code /mvc/update/updater}: the files under {@code <data>/updater} as a JSON list;
 * <li>{@code /mvc/update/updater/<path without slashes>/<name>}: one of those files.
 * </ul>
 * It answers by path only, so it serves as an HTTP proxy for itself too.
 */
public class EvtatoServerStub {

    private static final String UPDATER_URI = "/mvc/update/updater";

    private final File data;
    private final HttpServer server;

    public EvtatoServerStub(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://" + getHost() + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/mvc/p2helper")) {
            body = Joiner.on("###").join(listP2Directories()).getBytes("UTF-8");
        } else if (path.startsWith("/p2/") && path.endsWith("/artifacts.jar")) {
            body = artifactsJar(new File(data, StringUtils.removeEnd(path, ".jar")).getParentFile());
        } else if (path.equals(UPDATER_URI)) {
            body = new ObjectMapper().writeValueAsBytes(listModules());
        } else if (path.startsWith(UPDATER_URI + "/")) {
            body = moduleFile(StringUtils.removeStart(path, UPDATER_URI + "/"));
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private List<String> listP2Directories() {
        File[] directories = new File(data, "p2").listFiles(File::isDirectory);
        if (directories == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(directories).map(File::getName).sorted().collect(Collectors.toList());
    }

    private byte[] artifactsJar(File repository) throws IOException {
        File jar = new File(repository, "artifacts.jar");
        File xml = new File(repository, "artifacts.xml");
        if (jar.isFile()) {
            return Files.readAllBytes(jar.toPath());
        }
        if (!xml.isFile()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("artifacts.xml"));
            out.write(Files.readAllBytes(xml.toPath()));
        }
        return bytes.toByteArray();
    }

    /** name, path, size and md5 of each file under the updater folder. */
    private List<Map<String, Object>> listModules() throws IOException {
        List<Map<String, Object>> modules = new ArrayList<>();
        for (Path file : listUpdaterFiles()) {
            Map<String, Object> module = new LinkedHashMap<>();
            module.put("name", file.getFileName().toString());
            module.put("path", folderOf(file));
            module.put("size", Files.size(file));
            try (FileInputStream in = new FileInputStream(file.toFile())) {
                module.put("md5", DigestUtils.md5Hex(in));
            }
            modules.add(module);
        }
        return modules;
    }

    /** The file whose folder, without its slashes, and name give the requested location. */
    private byte[] moduleFile(String location) throws IOException {
        for (Path file : listUpdaterFiles()) {
            String folder = folderOf(file).replace("/", "");
            String name = file.getFileName().toString();
            if ((folder.isEmpty() ? name : folder + "/" + name).equals(location)) {
                return Files.readAllBytes(file);
            }
        }
        return null;
    }

    private List<Path> listUpdaterFiles() throws IOException {
        Path updater = new File(data, "updater").toPath();
        if (!Files.isDirectory(updater)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.walk(updater)) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** The file's folder relative to the updater folder: "" on top, "/lib" below. */
    private String folderOf(Path file) {
        String folder = new File(data, "updater").toPath().relativize(file.getParent()).toString().replace('\\', '/');
        return folder.isEmpty() ? "" : "/" + folder;
    }
}
