package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.jetty.server.Server;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.internal.MetricsLogServiceHelper;
import kd.bos.observe.ObserveLogProvider;
import kd.bos.util.ConfigurationUtil;

/**
 * Runs every job as the platform would: the host's part comes from ObserveTestSupport, the rest is
 * the module's own code. Prints each message that reached Kafka, with its topic.
 */
public class ObserveExample {

    public static void main(String[] args) throws Exception {
        ObserveTestSupport.startBroker();
        ObserveTestSupport.setContext("tenant-1");
        Date today = new Date();
        Map<String, String> labels = Map.of("region", "east");

        // one event, then a timed record with its data count and remark
        ObserveReporter.record("crm", "Lead", "lead_query", today, labels, 25, 40);
        try (ObserveRecord record = ObserveReporter.startRecord("crm", "Lead", "lead_import", today, labels)) {
            record.setDataCount(120);
            record.setRemark("imported 120 leads");
        }
        // metrics, then with a threshold: the first value is below it and is not sent
        ObserveReporter.metrics("lead_backlog", today, labels, 17);
        ObserveReporter.metrics("lead_overdue", today, labels, 2, 5);
        ObserveReporter.metrics("lead_overdue", today, labels, 8, 5);
        // the platform's provider, found through ServiceLoader
        ServiceLoader.load(ObserveLogProvider.class).findFirst().orElseThrow()
                .record("crm", "Opportunity", "opportunity_save", today, labels, 1, 15);
        // the platform announces a sampling rate of 0 for one action
        ConfigurationUtil.setProperty("observe.sampling.rate.config", "lead_sampled_out:0");
        ObserveReporter.record("crm", "Lead", "lead_sampled_out", today, labels, 1, 1);
        RequestContext.set(null);

        // web requests through the filter; the script is not observed
        Server jetty = ObserveTestSupport.startJetty();
        ObserveTestSupport.get(jetty, "/form?appId=crm&f=lead&ac=save", "X-Tenant", "tenant-1");
        ObserveTestSupport.get(jetty, "/app.js", "X-Tenant", "tenant-1");

        for (String topic : new String[] {ObserveTestSupport.BIZLOG, ObserveTestSupport.BIZMETRICS}) {
            for (JSONObject message : ObserveTestSupport.read(topic, m -> true, Integer.MAX_VALUE, 3000)) {
                System.out.println(topic + " " + message.toJSONString());
            }
        }

        // stop the dispatchers
        MetricsLogServiceHelper.stop();
        jetty.stop();
        ObserveTestSupport.stopBroker();
    }
}
