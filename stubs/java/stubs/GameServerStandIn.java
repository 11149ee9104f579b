package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import si.rensabex.license.LicenseChecker;
import si.rensabex.thirdparty.Security;

/**
 * Stand-in for the game's servers, which can't be reached here: one small HTTP server on
 * 127.0.0.1 and a free port. Under /content/ it serves the files of a folder, with their
 * Content-Length. At /sign.php it answers the URL signing request as the signing server does:
 * status 4 when the request lacks its fields, status 1 when the licence data's signature does not
 * verify with the app's licence public key. It holds no private key and signs nothing: a licence
 * that verifies gets its URLs back unchanged.
 */
public class GameServerStandIn
{
    private final HttpServer server;
    private final File content;

    public GameServerStandIn(File content) throws IOException
    {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/content/", this::serveFile);
        server.createContext("/sign.php", this::sign);
        server.start();
    }

    public String contentUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/content/";
    }

    public String signingUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sign.php";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException
    {
        File file = new File(content, exchange.getRequestURI().getPath().substring("/content/".length()));
        if (!file.isFile())
        {
            reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private void sign(HttpExchange exchange) throws IOException
    {
        // A request that lacks its fields, or is no JSON at all, is answered with status 4.
        String answer = "{\"status\":4}";
        try
        {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (request.has("data") && request.has("signature") && request.has("package") && request.has("urls"))
            {
                boolean verified = Security.verify(Security.generatePublicKey(licencePublicKey()), request.getString("data"), request.getString("signature"));
                answer = verified ? new JSONObject().put("status", 0).put("urls", request.getJSONArray("urls")).toString() : "{\"status\":1}";
            }
        }
        catch (JSONException e)
        {
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The server knows the app's licence public key: the one that LicenseChecker holds. */
    private static String licencePublicKey()
    {
        try
        {
            Field key = LicenseChecker.class.getDeclaredField("mBase64PublicKey");
            key.setAccessible(true);
            return (String) key.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
