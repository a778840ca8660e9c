package kd.bos.government.observe.internal;

import static kd.bos.government.observe.ObserveTestSupport.BIZLOG;
import static kd.bos.government.observe.ObserveTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.government.observe.ObserveTestSupport;
import kd.bos.util.ConfigurationUtil;

class SamplingTest {

    @Test
    void rulesResolveExactThenLongestWildcardThenDefault() {
        SamplingRuleSet rules = SamplingRuleSet.parse("A,B:0.5;A_*:0.1;A_B*:0.2;*:0;C:1.5");
        assertEquals(0.5, rules.resolve("A"));
        assertEquals(0.5, rules.resolve("B"));
        assertEquals(0.1, rules.resolve("A_x"));
        assertEquals(0.2, rules.resolve("A_Bx"));
        assertEquals(0.0, rules.resolve("C"));
        assertEquals(0.0, rules.resolve("Z"));
        assertEquals(1.0, SamplingRuleSet.parse("A:0.5").resolve("Z"));
    }

    @Test
    void announcedChangeStopsReportsOfThatAction() throws Exception {
        ObserveTestSupport.startBroker();
        ObserveTestSupport.setContext("t-j7");
        assertEquals(1.0, SamplingRateManager.getSamplingRate("j7_off"));
        try {
            ConfigurationUtil.setProperty("observe.sampling.rate.config", "j7_off:0");
            ObserveReporter.record("crm", "Lead", "j7_off", null, null, 1, 1);
            ObserveReporter.record("crm", "Lead", "j7_on", null, null, 1, 1);
        } finally {
            ConfigurationUtil.setProperty("observe.sampling.rate.config", null);
            RequestContext.set(null);
        }
        assertEquals(1, read(BIZLOG, m -> "j7_on".equals(m.getString("fnumber")), 1, 20000).size());
        assertEquals(0, read(BIZLOG, m -> "j7_off".equals(m.getString("fnumber")), 1, 3000).size());
    }
}
