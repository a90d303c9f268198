package cn.uc.gamesdk.sa.c;

import cn.uc.gamesdk.sa.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A game that ships no payment SDK: this run's class path lacks its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAbsentTest extends SdkTestSupport {
	@Test
	public void aSuccessfulInitReportsTheMissingPaymentSdk() throws Exception {
		assertEquals("0 九游sdk初始化成功", initAndWait());
		waitForLog("LogPlugin", "peg sg_app_payment_not_found");
	}
}
