package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app's content server, which can't be had here; JDK only. It keeps the grammar
 * and ono entries in memory, with their language, delete flag and time of change, starting empty,
 * and answers the requests that com.galvalor.bunpou.common.Connect posts as a form to /CODE on
 * the loopback address:
 * 0 / 3 add a grammar / ono entry (type 0, answering its new id as lastid) or update one (types 1
 * to 3 name it by idgrammar / idono); 1 / 4 the rows changed at or after date; 2 / 5 an error
 * report, kept and printed. Answers are JSON arrays of rows; a refused request answers 404.
 * Run: java stubs/server/contentserver/ContentServer.java [port]   (8642, the app's setting)
 */
public class ContentServer {

	/** Per part, grammar (codes 0 to 2) then ono (3 to 5): the id's name and an upload's fields. */
	private static final String[] IDS = { "idgrammar", "idono" };
	private static final String[][] FIELDS = {
			{ "key", "construction", "use", "example", "examplehiragana", "lang" },
			{ "key", "trad", "use", "example", "examplehiragana", "lang" } };
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Per part, the entries by id; each row holds its columns and its time of change. */
	private final List<TreeMap<Integer, Map<String, String>>> mEntries = List.of(new TreeMap<>(), new TreeMap<>());
	/** The error reports received, oldest first. */
	public final List<String> mErrors = new ArrayList<>();
	private final HttpServer mHttp;

	public static void main(String[] pArgs) throws IOException {
		int vPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8642;
		new ContentServer(vPort);
		System.out.println("Content server on http://localhost:" + vPort + "/");
	}

	public ContentServer(int pPort) throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
	}

	public void stop() {
		mHttp.stop(0);
	}

	/**
	 * Answers request pCode: the rows to send back, or null when it is refused.
	 */
	public synchronized List<Map<String, String>> answer(int pCode, Map<String, String> pParams) {
		int vPart = pCode / 3;
		TreeMap<Integer, Map<String, String>> vEntries = mEntries.get(vPart);
		List<Map<String, String>> vRows = new ArrayList<>();
		switch (pCode % 3) {
		case 0:
			if (!pParams.keySet().containsAll(Arrays.asList(FIELDS[vPart]))) {
				return null;
			}
			Map<String, String> vEntry;
			if ("0".equals(pParams.get("type"))) {
				int vId = vEntries.isEmpty() ? 1 : vEntries.lastKey() + 1;
				vEntry = new LinkedHashMap<>();
				vEntry.put(IDS[vPart], String.valueOf(vId));
				vEntries.put(vId, vEntry);
				vRows.add(Map.of("lastid", String.valueOf(vId)));
			} else {
				vEntry = vEntries.get(Integer.valueOf(pParams.get(IDS[vPart])));
				if (vEntry == null) {
					return null;
				}
			}
			for (String vField : FIELDS[vPart]) {
				vEntry.put("col" + vField, pParams.get(vField));
			}
			vEntry.put("coldelete", "0");
			vEntry.put("changed", LocalDateTime.now().format(DATE));
			return vRows;
		case 1:
			for (Map<String, String> vRow : vEntries.values()) {
				if (vRow.get("changed").compareTo(pParams.get("date")) >= 0) {
					Map<String, String> vAnswer = new LinkedHashMap<>(vRow);
					vAnswer.remove("changed");
					vRows.add(vAnswer);
				}
			}
			return vRows;
		default:
			String vReport = IDS[vPart] + " " + pParams.get(IDS[vPart]) + ": " + pParams.get("error");
			mErrors.add(vReport);
			System.out.println("Error report, " + vReport);
			return vRows;
		}
	}

	private void handle(HttpExchange pExchange) throws IOException {
		Map<String, String> vParams = new HashMap<>();
		String vForm = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		List<Map<String, String>> vRows;
		try {
			for (String vPair : vForm.split("&")) {
				String[] vParts = vPair.split("=", 2);
				vParams.put(URLDecoder.decode(vParts[0], StandardCharsets.UTF_8), URLDecoder.decode(vParts[1], StandardCharsets.UTF_8));
			}
			vRows = answer(Integer.parseInt(pExchange.getRequestURI().getPath().substring(1)), vParams);
		} catch (RuntimeException pE) {
			// An unknown request, a malformed form or a missing parameter
			vRows = null;
		}
		if (vRows == null) {
			pExchange.sendResponseHeaders(404, -1);
			pExchange.close();
			return;
		}
		StringBuilder vJson = new StringBuilder("[");
		for (Map<String, String> vRow : vRows) {
			vJson.append(vJson.length() > 1 ? ",{" : "{");
			String vSeparator = "";
			for (Map.Entry<String, String> vColumn : vRow.entrySet()) {
				vJson.append(vSeparator).append(quote(vColumn.getKey())).append(':').append(quote(vColumn.getValue()));
				vSeparator = ",";
			}
			vJson.append('}');
		}
		byte[] vBody = vJson.append(']').toString().getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		pExchange.sendResponseHeaders(200, vBody.length);
		try (OutputStream vOut = pExchange.getResponseBody()) {
			vOut.write(vBody);
		}
	}

	private static String quote(String pText) {
		StringBuilder vQuoted = new StringBuilder("\"");
		for (char vChar : pText.toCharArray()) {
			if (vChar == '"' || vChar == '\\') {
				vQuoted.append('\\').append(vChar);
			} else if (vChar < 0x20) {
				vQuoted.append(String.format("\\u%04x", (int) vChar));
			} else {
				vQuoted.append(vChar);
			}
		}
		return vQuoted.append('"').toString();
	}

}
