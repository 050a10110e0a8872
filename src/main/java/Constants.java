/**
 * Holds the same SQL strings, under the same names, as ConstantParam, so a change to one query has
 * to be made in both classes to keep them in step. Strings ending in "= " need the caller to
 * append a value; the others carry ? markers that are bound in order.
 */
public class Constants {
	public static String getargs = "select bdi_attrib_564, bdi_attrib_565,bdi_attrib_562 from bdi_tbl_34 where bdi_attrib_560 = ";
	public static String getjobname = "select bdi_attrib_1662,bdi_attrib_1674,bdi_attrib_1675 from bdi_tbl_68 where bdi_attrib_938 = ? and bdi_attrib_1661=?;";
	public static String config_id = "update bdi_tbl_34 set bdi_attrib_571 = ?,bdi_attrib_569 = 100 where bdi_attrib_560 = ?;";
	/**
	 * Binds a bdi_attrib_560 value first, which the inner select uses to find that row's
	 * bdi_attrib_564. A bdi_attrib_574 value is bound second, and the query returns every
	 * bdi_tbl_34 row that shares that bdi_attrib_564 and matches it.
	 */
	public static String qcstatus4="select bdi_attrib_560 from bdi_tbl_34 where bdi_attrib_564 = (select bdi_attrib_564 from bdi_tbl_34 where bdi_attrib_560 = ?) and bdi_attrib_574 = ?;";
	public static String status999925="update bdi_tbl_34 set bdi_attrib_569 = 25 where bdi_attrib_560 = ?;";
	public static final String get_exec_platform_details = "select a.bdi_attrib_939 as step_name,\n" + 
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
			"where d.bdi_attrib_805 = 'S3' and a.bdi_attrib_938 = ";
	public static final String get_bucket = "select b.bdi_attrib_215 "
	+"from bdi_tbl_18 b left outer join bdi_tbl_19 a on a.bdi_attrib_170 = b.bdi_attrib_170 "
	+"where a.bdi_attrib_173 = 2;";
}
