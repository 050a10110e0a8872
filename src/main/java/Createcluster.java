/*
 * Runs a user program as a step on an Amazon EMR cluster and records the cluster id against a task
 * row in bdi_tbl_34. createCluster first reads a key-pair file name for the execution platform.
 * For java or python programs it then either launches a new single-instance cluster and polls its
 * first step until it finishes, or, when hive_flag is "0", adds the step to the cluster id already
 * stored for the task. Each database call gets the next value of a local step counter, and
 * progress lines go to jdbcLogger as comma-separated fields. getSecurityGroup separately reads a
 * properties object from S3 and returns part of its last line.
 */
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.BootstrapActionConfig;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.ListStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.ListStepsResult;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.model.ScriptBootstrapActionConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepSummary;
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsRequest;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.edm.internal.DbUtil;
import com.edm.internal.InsertUpdateTasks;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class Createcluster {	          

    /**
     * Returns the new job flow id only when a cluster was launched. It returns null for other
     * program types, when an existing cluster is reused, or when the launch itself fails. The step
     * counter is a copied int, so its increments here are not seen by the caller.
     */
    public static String createCluster(Logger jdbcLogger,Logger filelogger,int step, String program_type, String hive_flag, int task, int attemptNo, String name, int minins, int reqins, String jar_name, List<String> main_arguments, int qc, String qc_jar_name, List<String> qc_arguments,Connection connUMDH,final String access_key,final String secret_key,String region_id,String bucket,String exec_pltf_id) throws SQLException, InterruptedException, IOException {

    	String job_flow_id = null;
    	jdbcLogger.info(Integer.toString(task)+","+attemptNo+","+Integer.toString(1)+","+"9999-Cluster Spinoff is starting. :"+","+"Null"+","+0+","+0+","+0);
		System.out.println("Create CLuster");
		System.out.println(exec_pltf_id);
		
		String getkey_file = "select bdi_attrib_212 from bdi_tbl_1018 where bdi_attrib_170 = "+exec_pltf_id+";";
		step++;
		List<Map<String,Object>> key_file = DbUtil.getQueryResult(jdbcLogger,filelogger,task,attemptNo,step,"Getting key_file Information",getkey_file, null);
		
		// This runs outside the try block, so an empty result makes get(0) throw
		// IndexOutOfBoundsException to the caller instead of marking the task failed.
		String keypair = key_file.get(0).get("bdi_attrib_212").toString();
		// The split is on a literal dot, so "mykey.pem" gives "mykey", which is used as the EC2
		// key name. A name with no dot is used whole.
		String keypair_parts[] = keypair.split("\\.");
		
		if(program_type.toLowerCase().equals("java") || program_type.toLowerCase().equals("python"))
		{
			try {
				System.out.println("Inside LAUNCHING EMR CLUSTER");
				AWSCredentials credentials = new BasicAWSCredentials(access_key, secret_key );
				AmazonElasticMapReduceClient emrClient = new AmazonElasticMapReduceClient(credentials);
				
				// A region_id of "us-east-1", for example, gives the endpoint
				// "elasticmapreduce.us-east-1.amazonaws.com".
				String url="elasticmapreduce."+region_id+".amazonaws.com";
			
				emrClient.setEndpoint(url);
				final StepFactory stepFactory = new StepFactory();
				
				String COMMAND_RUNNER = "command-runner.jar";
				String DEBUGGING_COMMAND = "state-pusher-script";
				String DEBUGGING_NAME = "Setup Hadoop Debugging";
				
				StepConfig enabledebugging = new StepConfig()
				        .withName(DEBUGGING_NAME)
				        .withActionOnFailure("TERMINATE_JOB_FLOW")
				        .withHadoopJarStep(new HadoopJarStepConfig()
				                        .withJar(COMMAND_RUNNER)
				                        .withArgs(new String[] { DEBUGGING_COMMAND }));

				HadoopJarStepConfig progjar = new HadoopJarStepConfig().withJar(jar_name).withArgs(main_arguments);		
				StepConfig progStep = new StepConfig()
						.withName("Example Step")
						.withActionOnFailure("TERMINATE_CLUSTER")
						.withHadoopJarStep(progjar);
				
			// No separator is added between bucket and "bin/", so the resulting script path
			// depends on whether the bucket value ends with a slash.
			String bootstrap = "s3://" + bucket + "bin/bootstrap1.sh";
				
				String log = "s3://"+bucket+"/jars/log/ClusterLogs/";
				
				System.out.println(log);
				
				jdbcLogger.info(Integer.toString(task)+","+attemptNo+","+Integer.toString(2)+","+"Cluster Started. :"+","+"Null"+","+0+","+0+","+0);

				// Keeping the cluster alive when it has no steps is what allows the hive_flag "0"
				// branch to add steps to the same cluster later, using its stored id.
				RunJobFlowRequest request = new RunJobFlowRequest()
					.withName(name)
					.withReleaseLabel("emr-5.13.0")
					.withBootstrapActions(
							new BootstrapActionConfig()
							.withName("Install HBase Test")
							.withScriptBootstrapAction(
									new ScriptBootstrapActionConfig()
									.withPath(bootstrap)))
					.withSteps(enabledebugging,progStep)
					.withLogUri(log)
					.withServiceRole("EMR_DefaultRole")
					.withJobFlowRole("EMR_EC2_DefaultRole")
					.withInstances(new JobFlowInstancesConfig()
							.withEc2KeyName(keypair_parts[0])
							.withInstanceCount(1)
							.withKeepJobFlowAliveWhenNoSteps(true)
							.withMasterInstanceType("m3.xlarge")
							.withSlaveInstanceType("m3.xlarge")
							);
				System.out.println("hive_flag"+hive_flag);
				// Any value other than "0" launches a new cluster. A null hive_flag throws
				// NullPointerException, which the catch below records as a failed launch.
				if (!(hive_flag.equals("0"))) {
					System.out.println("Hive != 0");

					RunJobFlowResult result =  emrClient.runJobFlow(request);
					System.out.println(result.toString());
					jdbcLogger.info(Integer.toString(task)+","+attemptNo+","+Integer.toString(1)+","+"9999-Cluster Spinoff is starting. :"+","+"Null"+","+1+","+0+","+0);

					job_flow_id = result.getJobFlowId();
					System.out.println( job_flow_id +" "+task);

					System.out.println("update bdi_tbl_34 set bdi_attrib_571 = '"+job_flow_id+"',bdi_attrib_569 = 100 where bdi_attrib_560 = "+task);
					step++;
					// Stores the new cluster id against the task and sets bdi_attrib_569 to 100,
					// which is what the reuse branch later reads back.
					DbUtil.execUpdateSQL(jdbcLogger,filelogger,task, attemptNo, step, "Updating config id ", "update bdi_tbl_34 set bdi_attrib_571 = '"+job_flow_id+"',bdi_attrib_569 = 100 where bdi_attrib_560 = "+task,null);
					System.out.println("updated status");
					
					String step_stat = "Pending";
					// There is no timeout: the loop ends only on COMPLETED, FAILED, CANCELLED or
					// INTERRUPTED. Because the sleep follows each read, a terminal state still
					// costs one more 30-second wait before exit.
					while(!(step_stat.equals("COMPLETED") || step_stat.equals("FAILED") || step_stat.equals("CANCELLED") || step_stat.equals("INTERRUPTED")))
					{
					ListStepsResult steps = emrClient.listSteps(new ListStepsRequest().withClusterId(job_flow_id)); 
					StepSummary stepSummary = steps.getSteps().get(0);
					step_stat = stepSummary.getStatus().getState();
					TimeUnit.SECONDS.sleep(30);
					}
					
					// Only a qc of 0 with a COMPLETED or CANCELLED step terminates the cluster. A
					// nonzero qc, or a FAILED or INTERRUPTED step, leaves it running.
					if (qc == 0 && (step_stat.equals("COMPLETED") || step_stat.equals("CANCELLED")))
					{
						emrClient.terminateJobFlows(new TerminateJobFlowsRequest().withJobFlowIds(job_flow_id));
					}
	
					jdbcLogger.info(Integer.toString(task)+","+attemptNo+","+Integer.toString(1)+","+"Qc Step. :"+","+"Null"+","+0+","+0+","+0);
				}

				else {

					System.out.println("Hive = 0");
					String get_cid = "select bdi_attrib_571 from bdi_tbl_34 where bdi_attrib_560 = ";
					step++;
					List<Map<String,Object>> task_cluster = DbUtil.getQueryResult(jdbcLogger,filelogger, task,attemptNo,step,"Getting cid Information",get_cid +task, null);
					String cluster_id = null;
					final AddJobFlowStepsRequest req = new AddJobFlowStepsRequest();
					// With no stored row, no step is added and nothing is written, and job_flow_id
					// stays null.
					if(!task_cluster.isEmpty())
					{
						cluster_id = task_cluster.get(0).get("bdi_attrib_571").toString();
						req.withJobFlowId(cluster_id);
						req.withSteps(progStep);
						emrClient.addJobFlowSteps(req);
						step++;
						// Writes the same cluster id back and resets bdi_attrib_569 to 100,
						// matching the state the launch branch leaves.
						DbUtil.execUpdateSQL(jdbcLogger,filelogger, task, attemptNo, step, "Updating config id ", 
								"update bdi_tbl_34 set bdi_attrib_571 = '"+cluster_id+"',bdi_attrib_569 = 100 where bdi_attrib_560 = "+task, null);
					}
				}
				emrClient.shutdown();
			}
			catch(Exception e)
			{
				// Any exception, including one after the launch, lands here. If runJobFlow had
				// already succeeded, the method still returns that cluster's id even though the
				// task is marked failed.
				System.out.println(e.getMessage());
				jdbcLogger.info(Integer.toString(task)+","+attemptNo+","+Integer.toString(1)+","+"Cluster Failed. :"+","+"Null"+","+0+","+0+","+0);
				step++;
				InsertUpdateTasks.updateTask(jdbcLogger,filelogger, "9999_1", task, step, attemptNo, false, 0,"Failed to Launch a cluster");
			}			
		}		

		return job_flow_id;
    }
	
	
    public static String getSecurityGroup(String bucket_nm) throws IOException {
    AmazonS3 s3Client = AmazonS3ClientBuilder.standard().build();

    final AmazonS3URI uri = new AmazonS3URI(bucket_nm);
    bucket_nm=uri.getBucket();
    
    S3Object object = s3Client.getObject(new GetObjectRequest(bucket_nm, "jars/config/config.properties"));

    InputStream objectData = object.getObjectContent();
    DataInputStream in=new DataInputStream(objectData);
    BufferedReader br=new BufferedReader(new InputStreamReader(in));
    String s=null;
    String last = null;
    // Reads every line but keeps only the last one. An empty object leaves last null, and the
    // substring below then throws NullPointerException.
    while((s=br.readLine())!=null)
    {
        last=s;
    }

    // the security group follows an 11-character prefix on the last line
    String security_grp = last.substring(11);

    objectData.close();
    return security_grp;
    }
}
