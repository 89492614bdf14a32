/*
 * Runs the upload plugin on OSS_CHANNEL against a local OSS server that stores objects in a temp
 * folder, and a loopback HTTP receiver for the upload callback. init gives the endpoint, and
 * upload sends the upload arguments. The receiver holds each callback on the release latch, so a
 * test can first see that no onUpload has reached Dart. outcome() then lets the callback finish
 * and waits for the onUpload calls. The receiver's handler writes what it got into callback for
 * the test to check.
 */
package eav.oss.aly_oss;

import static com.cytanor.supersurvey.DartSide.OSS_CHANNEL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytanor.supersurvey.DartSide;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodCall;
import oss.OssServer;

/** Uploads go to the stubs/ OSS server; its callbacks come to a receiver played here. */
@RunWith(RobolectricTestRunner.class)
public class AlyOssPluginTest {
    private final DartSide dart = new DartSide(line -> { });
    /**
     * The live list DartSide fills with the plugin's calls to Dart, including progress and
     * onUpload.
     */
    private final List<MethodCall> toDart = dart.platformCalls.get(OSS_CHANNEL);
    private final Path folder = Files.createTempDirectory("oss");
    /**
     * Port 0 picks a free port; uploads land in folder under bucket/objectKey, as the
     * logs/gs/survey.log check shows.
     */
    private final HttpServer oss = OssServer.start(0, folder);
    private final HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    /**
     * Index 0 holds the callback's Content-Type, index 1 its body.
     */
    private final String[] callback = new String[2];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * "a survey log" is 12 bytes in UTF-8, matching size "12" and the 12/12 progress.
     */
    private final Path file = Files.write(folder.resolve("survey.log"), "a survey log".getBytes(StandardCharsets.UTF_8));

    public AlyOssPluginTest() throws Exception {
        receiver.createContext("/done", exchange -> {
            try {
                // Holds the callback request until outcome() releases it, for at most 10 s.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            callback[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            callback[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"Status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void tearDown() {
        oss.stop(0);
        receiver.stop(0);
    }

    private void init(int port) {
        assertEquals("success", dart.call(OSS_CHANNEL, "init", Map.of("accessKeyId", "id", "accessKeySecret", "secret",
                "securityToken", "token", "endpoint", "http://127.0.0.1:" + port)).kind());
    }

    private void upload(Path path) {
        Map<String, Object> arguments = new HashMap<>(Map.of("instanceId", "7", "bucketName", "logs",
                "objectKey", "gs/survey.log", "uploadFilePath", path.toString(), "userId", "u1", "size", "12",
                "ossFileName", "survey.log", "imei", "860000"));
        arguments.put("callbackUrl", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/done");
        assertEquals("success", dart.call(OSS_CHANNEL, "upload", arguments).kind());
    }

    private long outcomes() {
        // Counts only onUpload calls; progress arrives under another method name.
        return toDart.stream().filter(call -> call.method.equals("onUpload")).count();
    }

    /** Lets the callback receiver answer, waits for the given count of onUpload calls and gives the last. */
    private Map<?, ?> outcome(long count) throws InterruptedException {
        // Only the first countDown has an effect; after it the receiver no longer waits, so later
        // uploads call back at once.
        release.countDown();
        assertTrue(dart.await(() -> outcomes() == count, 10));
        // The newest call is the onUpload just counted.
        return (Map<?, ?>) toDart.get(toDart.size() - 1).arguments;
    }

    @Test
    public void uploadBeforeInitMakesNoRequestAndUnknownMethodsAreNotImplemented() {
        assertEquals("error", dart.call(OSS_CHANNEL, "upload", Map.of("instanceId", "7", "uploadFilePath", file.toString())).kind());
        assertTrue(toDart.isEmpty());
        // Nothing was written to the server's folder: it still holds only the source file.
        assertEquals(List.of("survey.log"), List.of(folder.toFile().list()));
        // Methods the plugin does not handle are answered notImplemented.
        assertEquals("notImplemented", dart.call(OSS_CHANNEL, "download", null).kind());
    }

    @Test
    public void uploadStoresTheFileReportsProgressAndPostsTheCallback() throws Exception {
        init(1);
        // The second init replaces the endpoint on port 1, as the file reaching the local server
        // shows.
        init(oss.getAddress().getPort());
        upload(file);
        // The call is answered while the upload waits on the callback receiver.
        assertEquals(0, outcomes());
        assertEquals(Map.of("success", "true", "instanceId", "7"), outcome(1));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(folder.resolve("logs/gs/survey.log")));
        // The call before onUpload is the progress report for the whole 12 bytes.
        Map<?, ?> progress = (Map<?, ?>) toDart.get(toDart.size() - 2).arguments;
        assertEquals(Map.of("instanceId", "7", "currentSize", "12", "totalSize", "12"), progress);

        assertEquals("application/json", callback[0]);
        assertEquals("{\"filename\":\"survey.log\",\"size\":\"12\",\"userId\":\"u1\",\"imei\":\"860000\","
                + "\"deviceCode\":\"\",\"typeId\":\"0\",\"bizType\":\"GS\",\"sysType\":\"gsLog\"}", callback[1]);
    }

    @Test
    public void aMissingFileOrARefusingServerReportsFailure() throws Exception {
        init(oss.getAddress().getPort());
        // A path that does not exist still gets a success reply to the call, with failure reported
        // through onUpload.
        upload(folder.resolve("missing.log"));
        assertEquals(Map.of("success", "false", "instanceId", "7"), outcome(1));
        oss.stop(0);
        upload(file);
        // With the server stopped, the second upload fails, and outcome(2) waits for its onUpload.
        assertEquals(Map.of("success", "false", "instanceId", "7"), outcome(2));
    }
}
