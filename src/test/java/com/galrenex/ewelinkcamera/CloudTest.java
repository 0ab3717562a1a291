package com.galrenex.ewelinkcamera;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.cloud.CloudStandIn;

/** Tests against the cloud stand-in, started in this JVM for each test class. */
public abstract class CloudTest {
    protected static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }
}
