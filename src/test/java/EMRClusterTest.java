import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.HadoopStepConfig;
import com.amazonaws.services.elasticmapreduce.model.ListStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsRequest;
import com.edm.internal.DbUtil;
import com.edm.internal.InsertUpdateTasks;

/** Runs EMRCluster on tasks of the sample process (sample.sql) against the database and the AWS stand-in (stubs/). */
class EMRClusterTest {

	static final Logger log = LoggerFactory.getLogger("test");
	static final AmazonElasticMapReduceClient emr = new AmazonElasticMapReduceClient(new BasicAWSCredentials("a", "b"));
	static {
		emr.setEndpoint("elasticmapreduce.us-east-1.amazonaws.com");
	}

	static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		// Runs any SQL, select or update, through DbUtil with task, attempt and step 0, so its log
		// lines carry none of the tested task ids.
		return DbUtil.getQueryResult(log, log, 0, 0, 0, "test", sql, params);
	}

	/** Runs attempt 3 of the task, given a row with these inputs and cluster id, and returns its status and cluster id. */
	static Map<String, Object> run(int task, String inputs, String clusterId) throws Exception {
		// replace into overwrites any row left by an earlier run of the same task. Deleting the
		// old step lines first lets the later counts see only this run.
		query("replace into bdi_tbl_34 values (?, ?, 1, '2026-12-17', 0, ?)", task, inputs, clusterId);
		query("delete from task_step_log where task_id = ?", task);
		// The arguments are task id, attempt number and log level; the assertions read the row as
		// soon as main returns.
		EMRCluster.main(new String[] { String.valueOf(task), "3", "INFO" });
		return query("select bdi_attrib_569, bdi_attrib_571 from bdi_tbl_34 where bdi_attrib_560 = ?", task).get(0);
	}

	static HadoopStepConfig lastStep(String clusterId) {
		// ListSteps gives the most recent step first, so get(0) is the step added last.
		return emr.listSteps(new ListStepsRequest().withClusterId(clusterId)).getSteps().get(0).getConfig();
	}

	@Test
	void javaTaskLaunchesClusterRunsStepAndRecordsIt() throws Exception {
		Map<String, Object> row = run(101, "{\"prog_type\":\"java\",\"rqd_hive_flg\":\"1\",\"main\":{\"jar_nm\":\"s3://edm-sample/jars/wc.jar\","
				+ "\"input\":\"a||b\",\"output\":\"x||y,z\",\"input_param\":\"p||q,r\"}}", null);
		assertEquals(100, row.get("bdi_attrib_569"));
		HadoopStepConfig step = lastStep((String) row.get("bdi_attrib_571"));
		assertEquals("s3://edm-sample/jars/wc.jar", step.getJar());
		// Each of input, output and input_param becomes one argument, with "||" and "," turned
		// into spaces; for example, "x||y,z" gives "x y z".
		assertEquals(List.of("a b", "x y z", "p q r"), step.getArgs());
		// no failure on the way, and the lines logged after the connection closed land too
		assertEquals(0, query("select * from task_step_log where task_id = 101 and error_flag = 1").size());
		assertEquals(2, query("select * from task_step_log where task_id = 101 and step_name = 'Parsing input parameters.'").size());
	}

	@Test
	void clusterTerminatedUnderTheStepEndsTheWait() throws Exception {
		query("delete from bdi_tbl_34 where bdi_attrib_560 = 108");
		// Polls every 100 ms until the program has stored a cluster id on row 108, then terminates
		// that cluster while its step still shows RUNNING.
		Thread terminate = new Thread(() -> {
			try {
				List<Map<String, Object>> launched;
				while ((launched = query("select bdi_attrib_571 from bdi_tbl_34 where bdi_attrib_560 = 108 and bdi_attrib_571 is not null")).isEmpty()) {
					Thread.sleep(100);
				}
				emr.terminateJobFlows(new TerminateJobFlowsRequest().withJobFlowIds((String) launched.get(0).get("bdi_attrib_571")));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a thread still polling after a failed test does not keep the JVM alive.
		terminate.setDaemon(true);
		terminate.start();
		// Aborts the run after 90 s, so a wait that never notices the termination fails the test
		// instead of hanging it.
		Map<String, Object> row = assertTimeoutPreemptively(Duration.ofSeconds(90),
				() -> run(108, "{\"prog_type\":\"java\",\"rqd_hive_flg\":\"1\",\"main\":{\"jar_nm\":\"wc.jar\",\"input\":\"a\",\"output\":\"x\"}}", null));
		String cluster = (String) row.get("bdi_attrib_571");
		assertEquals("INTERRUPTED", emr.listSteps(new ListStepsRequest().withClusterId(cluster)).getSteps().get(0).getStatus().getState());
	}

	@Test
	void pythonTaskAddsStepToItsClusterThroughExecutorJar() throws Exception {
		// The test starts this cluster itself; the equal bdi_attrib_571 below shows the program
		// added its step there instead of launching another.
		String cluster = emr.runJobFlow(new RunJobFlowRequest().withName("python test")).getJobFlowId();
		Map<String, Object> row = run(102, "{\"prog_type\":\"python\",\"main\":{\"jar_nm\":\"wc.py\",\"input\":\"a\",\"output\":\"x\"}}", cluster);
		assertEquals(100, row.get("bdi_attrib_569"));
		assertEquals(cluster, row.get("bdi_attrib_571"));
		HadoopStepConfig step = lastStep(cluster);
		assertEquals("s3://edm-sample/bin/Python_Executer.jar", step.getJar());
		// The python step runs through an executor jar, with the script name first, then input and
		// output.
		assertEquals(List.of("wc.py", "a", "x"), step.getArgs());
	}

	@Test
	void clusterRefusingTheStepFailsTheTask() throws Exception {
		Map<String, Object> row = run(103, "{\"prog_type\":\"java\",\"main\":{\"jar_nm\":\"wc.jar\",\"input\":\"a\",\"output\":\"x\"}}", "j-UNKNOWN");
		assertEquals(InsertUpdateTasks.STATUS_FAILED, row.get("bdi_attrib_569"));
	}

	@Test
	void otherProgramTypeLaunchesNothing() throws Exception {
		Map<String, Object> row = run(104, "{\"prog_type\":\"scala\",\"rqd_hive_flg\":\"1\",\"main\":{\"jar_nm\":\"wc.jar\",\"input\":\"a\",\"output\":\"x\"}}", null);
		// Status 0 and a null cluster id are exactly what run wrote, so nothing touched the row.
		assertEquals(0, row.get("bdi_attrib_569"));
		assertNull(row.get("bdi_attrib_571"));
	}

	@Test
	void inputsThatAreNotJsonFailTheTaskAtStep2() throws Exception {
		assertEquals(InsertUpdateTasks.STATUS_FAILED, run(105, "not json", null).get("bdi_attrib_569"));
		// Both the parsing step and the final task update must appear as failures at step 2 of
		// attempt 3.
		for (String name : new String[] { "Parsing input parameters.", "9999_1 task update" }) {
			Map<String, Object> failed = query("select step, attempt_no from task_step_log where task_id = 105 and error_flag = 1 and step_name = ?", name).get(0);
			assertEquals(2, failed.get("step"));
			assertEquals(3, failed.get("attempt_no"));
		}
		// This is the line InsertUpdateTasks.updateTask writes to the file logger on failure.
		String fileLog = Files.readString(Path.of("logs/emrcluster." + LocalDate.now() + ".log"));
		assertTrue(fileLog.contains("task 105 failed at step 2"));
	}

	@Test
	void taskWithoutRowGoesThroughGenericHandler() throws Exception {
		query("delete from task_step_log where task_id = 106");
		// No row exists for task 106. The expected error text is that of an index out of bounds on
		// an empty list, logged at step 1 with code 53530 and flag 1.
		EMRCluster.main(new String[] { "106", "3", "INFO" });
		List<Map<String, Object>> lines = query("select error from task_step_log where task_id = 106 and step = 1 and step_name = '8100-Glaucus' and error_code = 53530 and error_flag = 1");
		assertEquals("Index 0 out of bounds for length 0", lines.get(0).get("error"));
	}

	@Test
	void stepLogKeepsCommasOfTheError() throws Exception {
		query("delete from task_step_log where task_id = 107");
		// Logged straight to the EMRCluster logger, which the test expects LogHandler to store as
		// a row.
		LoggerFactory.getLogger("EMRCluster").info("107,3,4,Some step,no, not this,0,53530,1");
		Map<String, Object> line = query("select * from task_step_log where task_id = 107").get(0);
		assertEquals("Some step", line.get("step_name"));
		assertEquals("no, not this", line.get("error"));
		assertEquals(53530, line.get("error_code"));
	}

	@Test
	void otherThanThreeArgumentsAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> EMRCluster.main(new String[] { "1", "3" }));
	}
}
