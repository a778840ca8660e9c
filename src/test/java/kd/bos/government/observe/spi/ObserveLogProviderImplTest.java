package kd.bos.government.observe.spi;

import static kd.bos.government.observe.ObserveTestSupport.BIZLOG;
import static kd.bos.government.observe.ObserveTestSupport.BIZMETRICS;
import static kd.bos.government.observe.ObserveTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.ServiceLoader;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.ObserveTestSupport;
import kd.bos.observe.ObserveLogProvider;
import kd.bos.observe.ObserveLogRecord;

class ObserveLogProviderImplTest {

    private static JSONObject one(String topic, String number) {
        List<JSONObject> found = read(topic, m -> number.equals(m.getString("fnumber")), 1, 20000);
        assertEquals(1, found.size(), number + " on " + topic);
        return found.get(0);
    }

    @Test
    void platformFindsProviderAndEachCallIsSent() throws Exception {
        ObserveTestSupport.startBroker();
        ObserveTestSupport.setContext("t-j6");
        try {
            ObserveLogProvider provider = ServiceLoader.load(ObserveLogProvider.class).findFirst().orElseThrow();
            assertInstanceOf(ObserveLogProviderImpl.class, provider);

            provider.record("crm", "Lead", "j6_record", null, null, 4, 9);
            ObserveLogRecord record = provider.startRecord("crm", "Lead", "j6_start", null, null);
            record.setDataCount(3);
            record.setRemark("via provider");
            record.close();
            provider.metrics("j6_metrics", null, null, 2.5);
        } finally {
            RequestContext.set(null);
        }

        assertEquals(4, one(BIZLOG, "j6_record").getLongValue("fdataCount"));
        JSONObject started = one(BIZLOG, "j6_start");
        assertEquals(3, started.getLongValue("fdataCount"));
        assertEquals("via provider", started.getString("fremark"));
        assertEquals(2.5, one(BIZMETRICS, "j6_metrics").getDoubleValue("fvalue"));
    }
}
