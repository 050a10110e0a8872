package com.edm.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Writes each line task,attempt,step,step name,error,done,error code,error flag of the jdbc loggers
 * as a row of task_step_log. Attached to those loggers by logback.xml.
 */
public class LogHandler extends AppenderBase<ILoggingEvent> {

	private static final String INSERT = "insert into task_step_log (task_id, attempt_no, step, step_name, error, done, error_code, error_flag) values (?,?,?,?,?,?,?,?)";

	@Override
	protected void append(ILoggingEvent event) {
		// the error may hold commas: four fields from the left, three from the right
		String[] head = event.getFormattedMessage().split(",", 5);
		String rest = head[4];
		int flag = rest.lastIndexOf(',');
		int code = rest.lastIndexOf(',', flag - 1);
		int done = rest.lastIndexOf(',', code - 1);
		String[] fields = { head[0], head[1], head[2], head[3], rest.substring(0, done),
				rest.substring(done + 1, code), rest.substring(code + 1, flag), rest.substring(flag + 1) };
		try (Connection conn = DbUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(INSERT)) {
			for (int i = 0; i < fields.length; i++) {
				ps.setString(i + 1, fields[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			addError("step log not written: " + event.getFormattedMessage(), e);
		}
	}
}
