/*
 * Checks one value: the security group id that Createcluster.getSecurityGroup returns for a jar in
 * the sample bucket.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Reads stubs/s3/edm-sample/jars/config/config.properties through the AWS stand-in. */
class CreateclusterTest {

	@Test
	void securityGroupIsLastLineAfterItsFirst11Characters() throws Exception {
		assertEquals("sg-0a1b2c3d4e", Createcluster.getSecurityGroup("s3://edm-sample/jars/wc.jar"));
	}
}
