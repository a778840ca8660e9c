package kd.bos.government.observe.internal;

import java.util.Date;
import java.util.Map;

/**
 * 业务日志/指标消息体，序列化为 JSON 后发送到 Kafka。
 */
public class MetricsLogObject {

    private final String ftenantId;
    private final String faccountId;
    private String fapp;
    private String fform;
    private final String fnumber;
    private final String fclusterName;
    private final String finstanceId;
    private final String fappName;
    private final Date fdate;
    private final Map<String, String> flabels;
    private final String ftraceId;
    private long fdataCount;
    private long fcost;
    private double fvalue;
    private String fremark;

    public MetricsLogObject(String tenantId, String accountId, String app, String form, String number,
                            String clusterName, String instanceId, String appName, Date date,
                            Map<String, String> labels, String traceId, long dataCount, long cost, double value) {
        this.ftenantId = tenantId;
        this.faccountId = accountId;
        this.fapp = app;
        this.fform = form;
        this.fnumber = number;
        this.fclusterName = clusterName;
        this.finstanceId = instanceId;
        this.fappName = appName;
        this.fdate = date;
        this.flabels = labels;
        this.ftraceId = traceId;
        this.fdataCount = dataCount;
        this.fcost = cost;
        this.fvalue = value;
    }

    public String getFtenantId() {
        return ftenantId;
    }

    public String getFaccountId() {
        return faccountId;
    }

    public String getFapp() {
        return fapp;
    }

    public void setApp(String app) {
        this.fapp = app;
    }

    public String getFform() {
        return fform;
    }

    public void setForm(String form) {
        this.fform = form;
    }

    public String getFnumber() {
        return fnumber;
    }

    public String getFclusterName() {
        return fclusterName;
    }

    public String getFinstanceId() {
        return finstanceId;
    }

    public String getFappName() {
        return fappName;
    }

    public Date getFdate() {
        return fdate;
    }

    public Map<String, String> getFlabels() {
        return flabels;
    }

    public String getFtraceId() {
        return ftraceId;
    }

    public long getFdataCount() {
        return fdataCount;
    }

    public void setDataCount(long dataCount) {
        this.fdataCount = dataCount;
    }

    public long getFcost() {
        return fcost;
    }

    public void setCost(long cost) {
        this.fcost = cost;
    }

    public double getFvalue() {
        return fvalue;
    }

    public void setValue(double value) {
        this.fvalue = value;
    }

    public String getFremark() {
        return fremark;
    }

    public void setRemark(String remark) {
        this.fremark = remark;
    }
}
