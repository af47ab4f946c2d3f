// Stand-in for the game's online score server, which can't be had here: a small HTTP server
// that takes the form ScoreSubmitter posts to /rxscadd.php, keeps the accepted scores in memory
// and answers with a three-digit status first, then the score's rank when it is accepted or what
// is wrong when it is not.
// Start it with the Java launcher: java stubs/scoreserver/ScoreServer.java PORT PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer
{
    /** Accepted. */
    public static final String OK = "000";
    public static final String BAD_GAME = "001";
    public static final String BAD_CLIENT = "003";
    public static final String BAD_PASSWORD = "004";
    public static final String BAD_SCORE = "005";

    /** An accepted score. */
    public static final class Entry
    {
        public final String name;
        public final int score;

        Entry(String name, int score)
        {
            this.name = name;
            this.score = score;
        }
    }

    private final String password;
    private final List<Entry> kept = new ArrayList<>();
    private final HttpServer server;

    public ScoreServer(int port, String password) throws IOException
    {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rxscadd.php", this::handle);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public synchronized List<Entry> kept()
    {
        return new ArrayList<>(kept);
    }

    /** Checks a posted form and keeps its score; returns the reply. */
    synchronized String submit(Map<String, String> form)
    {
        if (!isNumber(form.get("gid")))
        {
            return BAD_GAME + " game id is not a number";
        }
        if (!isNumber(form.get("cid")))
        {
            return BAD_CLIENT + " client id is not a number";
        }
        if (!password.equals(form.get("cpw")))
        {
            return BAD_PASSWORD + " wrong password";
        }
        if (!isNumber(form.get("score")))
        {
            return BAD_SCORE + " score is not a number";
        }
        int score = Integer.parseInt(form.get("score"));
        String name = form.getOrDefault("pid", "");
        kept.add(new Entry(name, score));
        int rank = 1;
        for (Entry e : kept)
        {
            if (e.score > score)
            {
                rank++;
            }
        }
        System.out.println("accepted " + name + " " + score + ", rank " + rank);
        return OK + " " + rank;
    }

    private static boolean isNumber(String value)
    {
        return value != null && value.matches("-?[0-9]{1,9}");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String reply;
        int code = 200;
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            code = 405;
            reply = "method not allowed";
        }
        else
        {
            reply = submit(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String body) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: java stubs/scoreserver/ScoreServer.java PORT PASSWORD");
            System.exit(2);
        }
        ScoreServer server = new ScoreServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("score server on 127.0.0.1:" + server.port());
    }
}
