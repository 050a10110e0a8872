/*
 * Command-line entry point that reads a task's stored inputs and execution-platform settings from
 * the database, decrypts the platform credentials and S3 location, turns the task's JSON into a
 * jar and argument list, and asks Createcluster to launch a run with them. One static connection
 * is opened first and handed to Createcluster, and a step counter rises with each stage so
 * progress lines written through jdbcLogger stay in sequence. Failures inside the main body are
 * logged and recorded through InsertUpdateTasks instead of being rethrown.
 */
import com.edm.internal.DbUtil;
import com.edm.internal.InsertUpdateTasks;
import com.edm.internal.LogHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRCluster {
static PreparedStatement ps = null;
/**
 * Opened in main and passed to Createcluster; it is closed after that call returns.
 */
public static Connection connUMDH = null;
private static LogHandler jdbcHandler = new LogHandler();
private static Logger fileloger = LoggerFactory.getLogger("timeBased");
private static Logger jdbcLogger = LoggerFactory.getLogger("EMRCluster");

/**
 * Service identifier sent with each task update and prefixed to the argument error message.
 */
static String serviceid = "9999_1";

public static void main(String[] args) throws SQLException, Exception {

	StringWriter stackTrace = null;

	// Expects exactly three arguments: task id, attempt number and log level; the first two must
	// parse as integers, or parseInt throws before the try block is reached.
	if (args.length != 3) {
		fileloger.info("arguments passed is not as expected");
		throw new IllegalArgumentException(serviceid + " Check arguments for this program.");
		}
	System.out.println("Inside Main");
	int task = Integer.parseInt(args[0]);
	int attemptNo = Integer.parseInt(args[1]);
	String logLevel = args[2];
 int step=1;
 String inputs=null;
 int pid=0;
 String date=" ";
 
 String jar_name = null;
 String input_file = null;
 String output_file = null;
 String input_params = null;
 String program_type = null;
 String hive_flag = "0";
 List<String> main_arguments = new ArrayList<String>();
 List<String> qc_arguments = new ArrayList<String>();
 String bucket ="";
	try {
connUMDH = DbUtil.getConnection();
// Progress lines are comma-separated: task, attempt, step number, step text, message and three
// numeric fields.
jdbcLogger.info(Integer.toString(task)+","+Integer.toString(attemptNo)+","+step+",8100-Glaucus,,0,0,0");
System.out.println(task);
System.out.println(ConstantParam.getargs+task);
	// Step becomes 2 here and 3 at the platform query; only row 0 is read, so an empty result
	// raises IndexOutOfBoundsException, which the generic catch handles.
	List<Map<String, Object>> result = DbUtil.getQueryResult(
			jdbcLogger, fileloger, task, attemptNo, ++step, 
			"Getting arg vals from bdiapp_task", ConstantParam.getargs+task, null);
	pid=Integer.parseInt(result.get(0).get("bdi_attrib_564").toString());
	date=result.get(0).get("bdi_attrib_565").toString();
	inputs = result.get(0).get("bdi_attrib_562").toString();
	System.out.println("Query 1 Executed");
		String access_key = "";
		String secret_key = "";
		String region_id = "";
		String s3_db_creds = "";
		String directory = "";
		
		
        //Get execution platform details
		String get_exe_plat = "select a.bdi_attrib_939 as step_name,\n" + 
				"a.bdi_attrib_1012 as exec_platform ,\n" + 
				"b.bdi_attrib_173 as purpose,\n" + 
				"b.bdi_attrib_174 as provider,\n" + 
				"b.bdi_attrib_177 as scalability,\n" + 
				"c.bdi_attrib_3000 as connection_params,\n" + 
				"d.bdi_attrib_224 as S3_db\n" + 
				"from bdi_tbl_45 a\n" + 
				"left outer join bdi_tbl_1019 b on a.bdi_attrib_1012 = b.bdi_attrib_170 \n" + 
				"left outer join bdi_tbl_1018 c on c.bdi_attrib_170 = b.bdi_attrib_170 \n" + 
				"left outer join bdi_tbl_1020 d on d.bdi_attrib_170 = b.bdi_attrib_170\n" + 
				"where d.bdi_attrib_805 = 'S3' and a.bdi_attrib_938 = "+pid;
		
		
		System.out.println(get_exe_plat);
		// The where clause filters on the outer-joined d table, so only platforms with an S3 entry
		// for this task's pid produce a row.
		List<Map<String,Object>> exec_pltf = DbUtil.getQueryResult(
				jdbcLogger, fileloger, task, attemptNo, ++step, 
				"Getting Exec Platform Details", get_exe_plat, null);
		
		String exec_pltf_id = exec_pltf.get(0).get("bdi_attrib_1012").toString();
		
		System.out.println(exec_pltf_id);
		
		// Both credential columns are stored encrypted; Decrypt yields JSON text, and getString
		// throws JSONException if a key is missing, which routes to the input-error handler.
		String connection_params = Decrypt.getDeciphered(exec_pltf.get(0).get("bdi_attrib_3000").toString());
		
		JSONObject jsonObj = new JSONObject(connection_params);
		access_key = jsonObj.getString("access_key");
		secret_key = jsonObj.getString("secret_key");
		region_id = jsonObj.getString("region");
		System.out.println(access_key+" "+region_id);
		
		s3_db_creds = Decrypt.getDeciphered(exec_pltf.get(0).get("bdi_attrib_224").toString());
		
		JSONObject jsonObj1 = new JSONObject(s3_db_creds);
		bucket = jsonObj1.getString("bucket");
		directory = jsonObj1.getString("directory");
		
		System.out.println("Query 2 Executed");
		System.out.println(inputs);
		JSONObject obj = new JSONObject(inputs);
		program_type = obj.getString("prog_type");
		// hive_flag stays "0" when the input omits rqd_hive_flg.
		if(obj.has("rqd_hive_flg"))
		{
		hive_flag = obj.getString("rqd_hive_flg");
		}
		jar_name = obj.getJSONObject("main").getString("jar_nm");
		// Python scripts run through the executor jar, with the script as first argument
		if (program_type.toLowerCase().equals("python"))
		{
			main_arguments.add(jar_name);
			jar_name = "s3://"+bucket+"bin/Python_Executer.jar";
		}
		input_file = obj.getJSONObject("main").getString("input");
		// "||" separates multiple inputs; "a.csv||b.csv" becomes the single argument "a.csv
		// b.csv".
		input_file = input_file.replaceAll("\\|\\|", " ");
		main_arguments.add(input_file);
		output_file = obj.getJSONObject("main").getString("output");
		output_file = output_file.replaceAll("\\|\\|", " ");
		output_file = output_file.replaceAll(",", " ");
		main_arguments.add(output_file);
		if (obj.getJSONObject("main").has("input_param"))
		{
			
			input_params = obj.getJSONObject("main").getString("input_param");
			// Both separators end up as spaces: "x||y,z" becomes "x,y,z" and then "x y z", still
			// added as one list element.
			input_params = input_params.replaceAll("\\|\\|", ",");
			input_params = input_params.replaceAll(",", " ");
			main_arguments.add(input_params);
		}

		// No QC step and no name are sent; qc_arguments stays empty and null is passed in its jar
		// position.
		int qc = 0;
		String name="";
	
		int minins=0;
		int reqins=0;
	
					// minins and reqins are both fixed at 1 for every run.
					minins = 1;
			
					reqins = 1;
			
			// Receives step 3 and the open connection; the connection is closed only if this call
			// returns normally.
			Createcluster.createCluster(jdbcLogger, fileloger, step, program_type, hive_flag,task, attemptNo, name,
					 minins,reqins, jar_name, main_arguments,qc,
					null, qc_arguments, connUMDH, access_key,
					secret_key, region_id, bucket, exec_pltf_id);

			connUMDH.close();

			// Step 4 is logged twice, with the sixth field 0 and then 1.
			jdbcLogger.info(Integer.toString(task)+","+Integer.toString(attemptNo)+","+ ++step+",Parsing input parameters.,,0,0,0");
			jdbcLogger.info(Integer.toString(task)+","+Integer.toString(attemptNo)+","+ step+",Parsing input parameters.,,1,0,0");


	} 
	
	catch (JSONException je) {
		// Logs against a hardcoded step 2 and passes 2 to updateTask, where the generic handler
		// passes 1; neither handler rethrows, so main returns normally.
		jdbcLogger.info(Integer.toString(task)+","+Integer.toString(attemptNo)+","+ Integer.toString(2)+",Parsing input parameters.,Input error,0,0,1");
		InsertUpdateTasks.updateTask(jdbcLogger,fileloger, serviceid, task, 2, attemptNo, false, 0,je.getMessage());
		jdbcLogger.info(Integer.toString(task)+","+Integer.toString(attemptNo)+","+ Integer.toString(1)+",8100-Glaucus,"+je.getMessage()+",0,53530,1");
		stackTrace = new StringWriter();
		je.printStackTrace(new PrintWriter(stackTrace));
		System.out.println(je.getMessage());
		fileloger.error(je.getMessage() + "\n" +stackTrace.toString()+"\n");
 
	}  
	
	catch (Exception e) {
		// Catches everything else, including SQL errors, decryption failures and missing rows.
		InsertUpdateTasks.updateTask(jdbcLogger, fileloger, serviceid, task, 1, attemptNo,
				false, 0,e.getMessage());
		jdbcLogger.info(Integer.toString(task)+","+Integer.toString(attemptNo)+","+ Integer.toString(1)+",8100-Glaucus,"+e.getMessage()+",0,53530,1");
		stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		System.out.println(e.getMessage());
		fileloger.error(e.getMessage() + "\n" +stackTrace.toString()+"\n");
	}
}
}
