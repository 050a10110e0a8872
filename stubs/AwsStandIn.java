// Stand-in for AWS, which cannot be had here: a plain EMR that keeps clusters and steps in memory
// (it starts no machines and runs no Hadoop: a step shows RUNNING for STEP_MILLIS after it is added,
// then COMPLETED, or INTERRUPTED if its cluster was terminated before that) and an S3 GetObject that
// serves stubs/s3/<bucket>/<key>. HTTPS on 127.0.0.1:443 with a key made by keytool at start; the
// program reaches it through -Djdk.net.hosts.file=stubs/hosts (see README).
// Start from the project root: java -cp target/emrcluster.jar stubs/AwsStandIn.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class AwsStandIn {

	static class Cluster {
		String name;
		long terminatedAt = Long.MAX_VALUE;
		final List<JSONObject> steps = new ArrayList<>();
		final List<Long> stepEnds = new ArrayList<>();
	}

	static final Map<String, Cluster> clusters = new ConcurrentHashMap<>();
	static final long STEP_MILLIS = 5000;

	public static void main(String[] args) throws Exception {
		File keystore = File.createTempFile("standin", ".p12");
		keystore.delete();
		char[] pass = "standin".toCharArray();
		new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "standin")
				.inheritIO().start().waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keystore), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AwsStandIn::handle);
		server.start();
		System.out.println("AWS stand-in listening on https://127.0.0.1:443");
	}

	static void handle(HttpExchange ex) {
		try {
			// No request signature is checked here, so any credentials pass, unlike AWS, which
			// refuses requests not signed with a valid key.
			String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
			if (target != null) {
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				emr(ex, target.substring(target.indexOf('.') + 1), body);
			} else {
				getObject(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendError(ex, 500, "InternalServerError", String.valueOf(e));
		}
	}

	static void emr(HttpExchange ex, String op, JSONObject body) {
		JSONObject answer = new JSONObject();
		switch (op) {
		case "RunJobFlow": {
			String id = "j-" + UUID.randomUUID().toString().replace("-", "").substring(0, 13).toUpperCase();
			Cluster c = new Cluster();
			c.name = body.optString("Name");
			clusters.put(id, c);
			System.out.println("RunJobFlow " + id + " name '" + c.name + "' log " + body.optString("LogUri"));
			addSteps(id, c, body.optJSONArray("Steps"));
			answer.put("JobFlowId", id);
			break;
		}
		case "AddJobFlowSteps": {
			String id = body.getString("JobFlowId");
			// A terminated cluster still takes new steps in this stub, and they show INTERRUPTED
			// at once, unlike EMR, which refuses steps for a terminated cluster.
			Cluster c = clusters.get(id);
			if (c == null) {
				System.out.println("AddJobFlowSteps " + id + ": no such cluster");
				sendError(ex, 400, "InvalidRequestException", "Cluster id '" + id + "' is not valid.");
				return;
			}
			System.out.println("AddJobFlowSteps " + id);
			answer.put("StepIds", addSteps(id, c, body.getJSONArray("Steps")));
			break;
		}
		case "ListSteps": {
			String id = body.getString("ClusterId");
			Cluster c = clusters.get(id);
			JSONArray steps = new JSONArray();
			long now = System.currentTimeMillis();
			for (int i = c == null ? -1 : c.steps.size() - 1; i >= 0; i--) {
				long end = c.stepEnds.get(i);
				// This stub only ever reports RUNNING, COMPLETED or INTERRUPTED, never the
				// PENDING, FAILED or CANCELLED states EMR also uses.
				String state = end <= Math.min(now, c.terminatedAt) ? "COMPLETED" : now < c.terminatedAt ? "RUNNING" : "INTERRUPTED";
				steps.put(c.steps.get(i).put("Status", new JSONObject().put("State", state)));
			}
			answer.put("Steps", steps);
			System.out.println("ListSteps " + id + ": " + steps.length() + " steps");
			break;
		}
		case "TerminateJobFlows":
			for (Object id : body.getJSONArray("JobFlowIds")) {
				Cluster c = clusters.get(id);
				if (c != null) {
					c.terminatedAt = Math.min(c.terminatedAt, System.currentTimeMillis());
				}
				System.out.println("TerminateJobFlows " + id);
			}
			break;
		default:
			System.out.println(op + ": not served by the stand-in");
			sendError(ex, 400, "UnknownOperationException", op);
			return;
		}
		send(ex, 200, "application/x-amz-json-1.1", answer.toString());
	}

	static JSONArray addSteps(String clusterId, Cluster c, JSONArray steps) {
		JSONArray ids = new JSONArray();
		for (int i = 0; steps != null && i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			JSONObject jar = step.getJSONObject("HadoopJarStep");
			String id = "s-" + clusterId.substring(2) + c.steps.size();
			c.steps.add(new JSONObject().put("Id", id).put("Name", step.optString("Name"))
					.put("Config", new JSONObject().put("Jar", jar.optString("Jar")).put("Args", jar.optJSONArray("Args", new JSONArray()))));
			c.stepEnds.add(System.currentTimeMillis() + STEP_MILLIS);
			ids.put(id);
			System.out.println("  step " + id + " '" + step.optString("Name") + "' jar " + jar.optString("Jar") + " args " + jar.optJSONArray("Args"));
		}
		return ids;
	}

	static void getObject(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		String bucket = host.substring(0, host.indexOf(".s3."));
		Path file = Path.of("stubs", "s3", bucket).resolve(ex.getRequestURI().getPath().substring(1));
		System.out.println("S3 GetObject s3://" + bucket + ex.getRequestURI().getPath());
		try {
			// Every object comes back as text/plain, unlike S3, which returns the content type
			// stored with the object.
			send(ex, 200, "text/plain", Files.readString(file));
		} catch (Exception e) {
			send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
		}
	}

	/** An EMR error answer, which the SDK turns into an exception of that type. */
	static void sendError(HttpExchange ex, int status, String type, String message) {
		send(ex, status, "application/x-amz-json-1.1", new JSONObject().put("__type", type).put("Message", message).toString());
	}

	static void send(HttpExchange ex, int status, String type, String body) {
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}
}
