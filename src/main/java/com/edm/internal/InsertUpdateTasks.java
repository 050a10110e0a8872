/*
 * Records a task's outcome in three steps: it logs a step line to the jdbc logger, adds an error
 * to the file logger on failure, then sets bdi_attrib_569 to 100 or STATUS_FAILED on the row whose
 * bdi_attrib_560 is the task.
 */
package com.edm.internal;

import java.sql.SQLException;

import org.slf4j.Logger;

/** Records the outcome of a task on its row in bdi_tbl_34. */
public class InsertUpdateTasks {

	/** bdi_attrib_569 of a task that failed. */
	public static final int STATUS_FAILED = 99;

	public static void updateTask(Logger jdbcLogger, Logger fileLogger, String serviceId, int task, int step,
			int attemptNo, boolean success, int code, String message) throws SQLException {
		// Done and flag are always opposites; a failure with code 53530 ends ",0,53530,1".
		jdbcLogger.info(task + "," + attemptNo + "," + step + "," + serviceId + " task update," + message + ","
				+ (success ? 1 : 0) + "," + code + "," + (success ? 0 : 1));
		if (!success) {
			fileLogger.error(serviceId + " task " + task + " failed at step " + step + ": " + message);
		}
		DbUtil.execUpdateSQL(jdbcLogger, fileLogger, task, attemptNo, step, "Updating task status",
				"update bdi_tbl_34 set bdi_attrib_569 = ? where bdi_attrib_560 = ?",
				new Object[] { success ? 100 : STATUS_FAILED, task });
	}
}
