package kd.bos.government.observe;

import static kd.bos.government.observe.ObserveTestSupport.BIZLOG;
import static kd.bos.government.observe.ObserveTestSupport.BIZMETRICS;
import static kd.bos.government.observe.ObserveTestSupport.read;
import static kd.bos.government.observe.ObserveTestSupport.setContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.internal.NoOpObserveRecord;

class ObserveReporterTest {

    private static final long ARRIVES_MS = 20000;
    private static final long ABSENT_MS = 3000;

    @BeforeAll
    static void startBroker() throws Exception {
        ObserveTestSupport.startBroker();
    }

    @AfterEach
    void clearContext() {
        RequestContext.set(null);
    }

    private static JSONObject one(String topic, String number) {
        List<JSONObject> found = read(topic, m -> number.equals(m.getString("fnumber")), 1, ARRIVES_MS);
        assertEquals(1, found.size(), number + " on " + topic);
        return found.get(0);
    }

    private static int count(String number, int atMost) {
        return read(BIZLOG, m -> number.equals(m.getString("fnumber")), atMost, ABSENT_MS).size();
    }

    @Test
    void recordReachesBizlog() {
        setContext("t-j1");
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("region", "east");
        labels.put("channel", "web");
        Date bizDate = new Date(1780000000000L);

        ObserveReporter.record("crm", "Lead", "j1_record", bizDate, labels, 5, 12);

        JSONObject m = one(BIZLOG, "j1_record");
        assertEquals("t-j1", m.getString("ftenantId"));
        assertEquals("acct-t-j1", m.getString("faccountId"));
        assertEquals("trace-t-j1", m.getString("ftraceId"));
        assertEquals("crm", m.getString("fapp"));
        assertEquals("Lead", m.getString("fform"));
        assertEquals("observe-test", m.getString("fclusterName"));
        assertEquals("node-1", m.getString("finstanceId"));
        assertEquals("observe-app", m.getString("fappName"));
        assertEquals(bizDate.getTime(), m.getLongValue("fdate"));
        assertEquals(labels, m.getJSONObject("flabels").toJavaObject(Map.class));
        assertEquals(5, m.getLongValue("fdataCount"));
        assertEquals(12, m.getLongValue("fcost"));
    }

    @Test
    void startRecordSendsOnCloseWithRemarkAndCost() throws Exception {
        setContext("t-j2");
        ObserveRecord record = ObserveReporter.startRecord("crm", "Lead", "j2_timed", null, null);
        record.setDataCount(7);
        record.setRemark("seven leads");
        Thread.sleep(30);
        record.close();

        JSONObject m = one(BIZLOG, "j2_timed");
        assertEquals(7, m.getLongValue("fdataCount"));
        assertEquals("seven leads", m.getString("fremark"));
        assertTrue(m.getLongValue("fcost") >= 30, "cost " + m.getLongValue("fcost"));
    }

    @Test
    void startRecordDisabledForTenantIsNoOp() {
        System.setProperty("t-j2off_bizMetrics.enable", "false");
        setContext("t-j2off");
        assertSame(NoOpObserveRecord.INSTANCE, ObserveReporter.startRecord("crm", "Lead", "j2_off", null, null));
    }

    @Test
    void thresholdsDecideWhetherCloseSends() {
        setContext("t-j2th");
        ObserveRecord below = ObserveReporter.startRecord("crm", "Lead", "j2_below", null, null);
        below.setCostThreshold(60000);
        below.close();

        // the tenant's property wins over the plain one
        System.setProperty("observe.threshold.cost.j2_tenant", "60000");
        System.setProperty("t-j2th_observe.threshold.cost.j2_tenant", "0");
        ObserveReporter.startRecord("crm", "Lead", "j2_tenant", null, null).close();

        // j2fb_a_b has no property of its own and falls back to j2fb_a's, which overrides the setter
        System.setProperty("observe.threshold.cost.j2fb_a", "0");
        ObserveRecord fallback = ObserveReporter.startRecord("crm", "Lead", "j2fb_a_b", null, null);
        fallback.setCostThreshold(60000);
        fallback.close();

        one(BIZLOG, "j2_tenant");
        one(BIZLOG, "j2fb_a_b");
        assertEquals(0, count("j2_below", 1));
    }

    @Test
    void metricsReachesBothTopics() {
        setContext("t-j3");
        ObserveReporter.metrics("j3_metrics", null, Map.of("k", "v"), 42.5);

        assertEquals(42.5, one(BIZMETRICS, "j3_metrics").getDoubleValue("fvalue"));
        assertEquals(42.5, one(BIZLOG, "j3_metrics").getDoubleValue("fvalue"));
    }

    @Test
    void metricsBelowThresholdIsNotSent() {
        setContext("t-j4");
        ObserveReporter.metrics("j4_below", null, null, 3, 5);
        ObserveReporter.metrics("j4_at", null, null, 5, 5);

        assertEquals(5.0, one(BIZMETRICS, "j4_at").getDoubleValue("fvalue"));
        assertEquals(0, count("j4_below", 1));
    }

    @Test
    void labelsAndNumberAreCut() {
        setContext("t-cut");
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("k".repeat(60), "v");
        labels.put("long", "x".repeat(1100));
        for (int i = 0; i < 23; i++) {
            labels.put("l" + i, "v" + i);
        }
        String number = "rule_cut_" + "n".repeat(300);

        ObserveReporter.record("crm", "Lead", number, null, labels, 1, 1);

        JSONObject m = one(BIZLOG, number.substring(0, 256));
        JSONObject cut = m.getJSONObject("flabels");
        assertEquals(21, cut.size());
        assertEquals("v", cut.getString("k".repeat(50) + "... (10 more characters)"));
        assertEquals("x".repeat(1024) + "... (76 more characters)", cut.getString("long"));
        assertEquals("... (5 more entries)", cut.getString("_truncated"));
    }

    @Test
    void rateLimitLetsOneCallASecondThrough() {
        setContext("t-rate");
        System.setProperty("bizMetrics.rateLimit", "1");
        try {
            ObserveReporter.record("crm", "Lead", "rule_rate", null, null, 1, 1);
            ObserveReporter.record("crm", "Lead", "rule_rate", null, null, 1, 1);
        } finally {
            System.clearProperty("bizMetrics.rateLimit");
        }
        assertEquals(1, count("rule_rate", 2));
    }

    @Test
    void noRequestContextSendsNothing() {
        ObserveReporter.record("crm", "Lead", "rule_noctx", null, null, 1, 1);
        ObserveReporter.metrics("rule_noctx", null, null, 1.0);
        assertEquals(0, count("rule_noctx", 1));
    }
}
