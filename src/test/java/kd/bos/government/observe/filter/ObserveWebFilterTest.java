package kd.bos.government.observe.filter;

import static kd.bos.government.observe.ObserveTestSupport.BIZLOG;
import static kd.bos.government.observe.ObserveTestSupport.get;
import static kd.bos.government.observe.ObserveTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.government.observe.ObserveTestSupport;

class ObserveWebFilterTest {

    private static Server jetty;

    @BeforeAll
    static void start() throws Exception {
        ObserveTestSupport.startBroker();
        jetty = ObserveTestSupport.startJetty();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static List<JSONObject> sent(String tenant, long waitMs) {
        return read(BIZLOG, m -> tenant.equals(m.getString("ftenantId")), 1, waitMs);
    }

    private static JSONObject one(String tenant) {
        List<JSONObject> found = sent(tenant, 20000);
        assertEquals(1, found.size(), "request of " + tenant);
        JSONObject m = found.get(0);
        assertEquals("b4b_web_request", m.getString("fnumber"));
        assertEquals(1, m.getLongValue("fdataCount"));
        return m;
    }

    @Test
    void requestIsRecordedWithItsParameters() throws Exception {
        assertEquals(200, get(jetty, "/form?appId=crm&f=lead&ac=save", "X-Tenant", "t-web1"));
        get(jetty, "/form?appId=&f=x", "X-Tenant", "t-web2");
        get(jetty, "/form?appId=crm&ac=save", "X-Tenant", "t-web3", "X-Form", "opform");

        JSONObject full = one("t-web1");
        assertEquals("crm", full.getString("fapp"));
        assertEquals("lead", full.getString("fform"));
        assertEquals(Map.of("appId", "crm", "form", "lead", "action", "save",
                "bizOpNumber", "b4b_web_request_crm_lead_save", "uri", "/form"),
                full.getJSONObject("flabels").toJavaObject(Map.class));
        JSONObject emptyApp = one("t-web2");
        assertEquals("bos", emptyApp.getString("fapp"));
        assertEquals("b4b_web_request__x_unknown", emptyApp.getJSONObject("flabels").getString("bizOpNumber"));
        JSONObject fromOperation = one("t-web3");
        assertEquals("opform", fromOperation.getString("fform"));
        assertEquals("b4b_web_request_crm_opform_save", fromOperation.getJSONObject("flabels").getString("bizOpNumber"));
    }

    @Test
    void staticResourceIsNotRecorded() throws Exception {
        assertEquals(200, get(jetty, "/app.js?appId=crm", "X-Tenant", "t-web4"));
        assertEquals(0, sent("t-web4", 3000).size());
    }

    @Test
    void contextClearedDownstreamIsRestoredForClose() throws Exception {
        assertEquals(200, get(jetty, "/clear?appId=crm&f=lead", "X-Tenant", "t-web5"));
        assertEquals("crm", one("t-web5").getString("fapp"));
    }
}
