package kd.bos.government.observe.internal;

import static kd.bos.government.observe.ObserveTestSupport.BIZLOG;
import static kd.bos.government.observe.ObserveTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.government.observe.ObserveTestSupport;

/**
 * Runs after every other test class (junit-platform.properties orders them), since stop() ends
 * delivery for the JVM.
 */
@Order(Integer.MAX_VALUE)
class StopTest {

    @Test
    void nothingIsSentAfterStop() throws Exception {
        ObserveTestSupport.startBroker();
        ObserveTestSupport.setContext("t-j8");
        try {
            ObserveReporter.record("crm", "Lead", "j8_before", null, null, 1, 1);
            assertEquals(1, read(BIZLOG, m -> "j8_before".equals(m.getString("fnumber")), 1, 20000).size());

            MetricsLogServiceHelper.stop();
            Thread.sleep(100);
            ObserveReporter.record("crm", "Lead", "j8_after", null, null, 1, 1);
        } finally {
            RequestContext.set(null);
        }
        assertEquals(0, read(BIZLOG, m -> "j8_after".equals(m.getString("fnumber")), 1, 3000).size());
    }
}
