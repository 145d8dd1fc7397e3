// Stand-in for the SVAIL speech recognition server and the hot-word upload server that the speech
// SDK (com.baidu.speech) talks to. It speaks the SVAIL JSON protocol and the multipart protocol
// with its session endpoint, and takes the "slot" manager's hot-word upload. Recognition is handed
// to Debian's pocketsphinx (pocketsphinx_batch with pocketsphinx-en-us): every reply carries the
// text recognised from the audio received so far, the reply to the is_last request the whole
// text; with require_speech_suggestions each word's n-best alternatives, in the shape that
// com.baidu.research.talktype.model.WordBlock reads.
// Start: java stubs/server/speech/SpeechServer.java [port, default 8090]
//   POST /session    multipart: sample_rate, num_results[, metadata]  -> session id (text)
//   POST /asr        multipart: is_last, session_id, sequence_id, format, require_speech_suggestions,
//                    audio (raw 16-bit PCM); or JSON {"audio": base64, "session_id", "sequence_id",
//                    "sample_rate", "is_last", ...}  -> {"is_last", "transcription": [text], "suggestions"}
//   POST /words/add  form: uid, glb, content={"slot_name","slot_value":[{"name","frequency"}]}
//                    -> {"result": {"err_no": 0}}
//   GET  /words      the hot words received, one "slot: word" per line
//   POST /swipe_data the keyboard's swipe records (text, one swipe a line), kept in the order received
//   GET  /swipe_data the swipe records received
package server.speech;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechServer {
    /** Audio to add before a partial reply recognises again, in milliseconds. */
    static final int PARTIAL_STEP_MS = 1000;
    static final int NBEST = 10;

    static class Session {
        int sampleRate = 16000;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        int lastSeq = -1;
        int recognisedBytes = -1;
        String reply = "{\"transcription\":[]}";
        String replyWithSuggestions = reply;
        boolean recognising;
    }

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final List<String> hotWords = new ArrayList<>();
    final StringBuffer swipeData = new StringBuffer();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = new SpeechServer().start(port);
        System.out.println("speech server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", "" + e);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (path.equals("/words") && ex.getRequestMethod().equals("GET")) {
            synchronized (hotWords) {
                reply(ex, 200, "text/plain", String.join("\n", hotWords));
            }
        } else if (path.equals("/swipe_data")) {
            if (ex.getRequestMethod().equals("POST")) {
                swipeData.append(new String(body, StandardCharsets.UTF_8));
            }
            reply(ex, 200, "text/plain", swipeData.toString());
        } else if (path.equals("/words/add")) {
            reply(ex, 200, "application/json", "{\"result\":{\"err_no\":" + addHotWords(new String(body, StandardCharsets.UTF_8)) + "}}");
        } else if (path.equals("/session")) {
            Map<String, byte[]> parts = multipart(type, body);
            Session s = new Session();
            if (parts.containsKey("sample_rate")) {
                s.sampleRate = Integer.parseInt(text(parts.get("sample_rate")));
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, s);
            reply(ex, 200, "text/plain", id);
        } else if (path.equals("/asr")) {
            String id;
            int seq;
            boolean last;
            boolean suggestions;
            byte[] audio;
            if (type != null && type.startsWith("multipart/")) {
                Map<String, byte[]> parts = multipart(type, body);
                id = text(parts.get("session_id"));
                seq = Integer.parseInt(text(parts.get("sequence_id")));
                last = Boolean.parseBoolean(text(parts.get("is_last")));
                suggestions = Boolean.parseBoolean(text(parts.get("require_speech_suggestions")));
                audio = parts.containsKey("audio") ? parts.get("audio") : new byte[0];
                if (!sessions.containsKey(id)) {
                    reply(ex, 404, "text/plain", "unknown session " + id);
                    return;
                }
            } else {
                String json = new String(body, StandardCharsets.UTF_8);
                id = jsonValue(json, "session_id");
                seq = Integer.parseInt(jsonValue(json, "sequence_id"));
                last = Boolean.parseBoolean(jsonValue(json, "is_last"));
                suggestions = false;
                String b64 = jsonValue(json, "audio");
                audio = b64 == null ? new byte[0] : Base64.getDecoder().decode(b64);
                Session fresh = new Session();
                String rate = jsonValue(json, "sample_rate");
                if (rate != null) {
                    fresh.sampleRate = Integer.parseInt(rate);
                }
                sessions.putIfAbsent(id, fresh);
            }
            Session s = sessions.get(id);
            String result = last ? recogniseAll(s, seq, audio) : recognisePart(s, seq, audio, suggestions);
            if (last) {
                sessions.remove(id);
            }
            String reply = "{\"is_last\":" + last + "," + result.substring(1);
            reply(ex, 200, "application/json", reply);
        } else {
            reply(ex, 404, "text/plain", "no " + path);
        }
    }

    /** Reply to a chunk: the text of the contiguous audio so far, recognised again every second. */
    String recognisePart(Session s, int seq, byte[] audio, boolean suggestions) throws Exception {
        byte[] pcm;
        synchronized (s) {
            s.chunks.put(seq, audio);
            s.notifyAll();
            pcm = contiguous(s, Integer.MAX_VALUE);
            if (s.recognising || pcm.length - s.recognisedBytes < s.sampleRate * 2 / 1000 * PARTIAL_STEP_MS) {
                return suggestions ? s.replyWithSuggestions : s.reply;
            }
            s.recognising = true;
        }
        try {
            store(s, pcm.length, recognise(pcm, s.sampleRate));
        } finally {
            synchronized (s) {
                s.recognising = false;
            }
        }
        synchronized (s) {
            return suggestions ? s.replyWithSuggestions : s.reply;
        }
    }

    /** Reply to the is_last request: waits for every earlier chunk, then recognises the whole audio. */
    String recogniseAll(Session s, int seq, byte[] audio) throws Exception {
        byte[] pcm;
        synchronized (s) {
            s.chunks.put(seq, audio);
            s.lastSeq = seq;
            long until = System.currentTimeMillis() + 10000;
            while (s.chunks.size() < seq + 1 && System.currentTimeMillis() < until) {
                s.wait(100);
            }
            pcm = contiguous(s, seq);
        }
        String[] r = recognise(pcm, s.sampleRate);
        store(s, pcm.length, r);
        synchronized (s) {
            return s.replyWithSuggestions;
        }
    }

    static byte[] contiguous(Session s, int upTo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i <= upTo && s.chunks.containsKey(i); i++) {
            out.writeBytes(s.chunks.get(i));
        }
        return out.toByteArray();
    }

    static void store(Session s, int bytes, String[] r) {
        synchronized (s) {
            if (bytes > s.recognisedBytes) {
                s.recognisedBytes = bytes;
                s.reply = "{\"transcription\":[" + quote(r[0]) + "]}";
                s.replyWithSuggestions = "{\"transcription\":[" + quote(r[0]) + "],\"suggestions\":" + r[1] + "}";
            }
            s.notifyAll();
        }
    }

    /**
     * Runs pocketsphinx_batch on the PCM; returns the best text and the "suggestions" JSON: one
     * entry per word of the best hypothesis, {"words": [{"word", "score"}, ...]}, the words found
     * at that position among the n-best hypotheses of the same length, scored by their share.
     */
    static String[] recognise(byte[] pcm, int rate) throws Exception {
        if (pcm.length == 0) {
            return new String[]{"", "[]"};
        }
        File dir = Files.createTempDirectory("speech").toFile();
        try {
            Files.write(new File(dir, "u.raw").toPath(), pcm);
            Files.write(new File(dir, "ctl").toPath(), "u\n".getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("pocketsphinx_batch", "-adcin", "yes", "-samprate", "" + rate,
                    "-cepdir", dir.getPath(), "-cepext", ".raw", "-ctl", new File(dir, "ctl").getPath(),
                    "-nbest", "" + NBEST, "-nbestdir", dir.getPath(), "-hyp", new File(dir, "hyp").getPath(),
                    "-logfn", "/dev/null").redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
            p.waitFor();
            List<String[]> hyps = new ArrayList<>();
            File nbest = new File(dir, "u.hyp");
            if (nbest.exists()) {
                for (String line : Files.readAllLines(nbest.toPath())) {
                    hyps.add(words(line.replaceAll("\\s*-?\\d+\\s*$", "")));
                }
            }
            File hypFile = new File(dir, "hyp");
            String best = hypFile.exists() ? new String(Files.readAllBytes(hypFile.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("\\s*\\([^)]*\\)\\s*$", "") : "";
            String[] bestWords = words(best);
            StringBuilder sug = new StringBuilder("[");
            for (int i = 0; i < bestWords.length; i++) {
                Map<String, Integer> counts = new LinkedHashMap<>();
                counts.put(bestWords[i], 0);
                int n = 0;
                for (String[] h : hyps) {
                    if (h.length == bestWords.length) {
                        counts.merge(h[i], 1, Integer::sum);
                        n++;
                    }
                }
                sug.append(i > 0 ? "," : "").append("{\"words\":[");
                int k = 0;
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    double score = n == 0 ? 1.0 : (double) e.getValue() / n;
                    sug.append(k++ > 0 ? "," : "").append("{\"word\":").append(quote(e.getKey()))
                            .append(",\"score\":").append(String.format(java.util.Locale.ROOT, "%.4f", score)).append("}");
                }
                sug.append("]}");
            }
            return new String[]{String.join(" ", bestWords), sug.append("]").toString()};
        } finally {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    /** The spoken words of a hypothesis line, without fillers and pronunciation variants. */
    static String[] words(String line) {
        List<String> out = new ArrayList<>();
        for (String w : line.trim().split("\\s+")) {
            w = w.replaceAll("\\(\\d+\\)$", "");
            if (!w.isEmpty() && !w.startsWith("<") && !w.startsWith("[") && !w.startsWith("++")) {
                out.add(w);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Takes an upload's hot words; returns err_no: 0, or 1 when the content carries none. */
    int addHotWords(String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String content = fields.get("content");
        String slot = content == null ? null : jsonValue(content, "slot_name");
        if (slot == null || fields.get("uid") == null) {
            return 1;
        }
        Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(content);
        synchronized (hotWords) {
            while (m.find()) {
                hotWords.add(slot + ": " + m.group(1));
            }
        }
        return 0;
    }

    /** The parts of a multipart body by name, split on the boundary's literal bytes. */
    static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i + delim.length <= body.length; i++) {
            int j = 0;
            while (j < delim.length && body[i + j] == delim[j]) {
                j++;
            }
            if (j == delim.length) {
                at.add(i);
                i += delim.length - 1;
            }
        }
        for (int k = 0; k + 1 < at.size(); k++) {
            int start = at.get(k) + delim.length + 2;
            int end = at.get(k + 1) - 2;
            String head = new String(body, start, Math.max(0, end - start), StandardCharsets.ISO_8859_1);
            int sep = head.indexOf("\r\n\r\n");
            if (sep < 0) {
                continue;
            }
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head.substring(0, sep));
            if (m.find()) {
                byte[] value = new byte[end - (start + sep + 4)];
                System.arraycopy(body, start + sep + 4, value, 0, value.length);
                parts.put(m.group(1), value);
            }
        }
        return parts;
    }

    static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
    }

    /** A top-level string, number or boolean value of a flat JSON object. */
    static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"|[-\\w.]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (!m.group(1).equals("\"")) {
            return m.group(1);
        }
        // a string: scanned to its closing quote (a regular expression recurses on long values)
        int end = m.end();
        while (json.charAt(end) != '"') {
            end += json.charAt(end) == '\\' ? 2 : 1;
        }
        return json.substring(m.end(), end).replace("\\/", "/").replace("\\\"", "\"");
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
