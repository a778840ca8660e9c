/*
 * Collects one observation: a business number, date, labels, a metric value and a data count. When
 * closed, it measures the elapsed time and decides whether to pass itself to
 * MetricsLogServiceHelper.record. The cost, data-count and value thresholds come first from JVM
 * system properties, looked up by number with an optional tenant-specific key and a fallback
 * through underscore-separated prefixes. When no property matches, the values set on the instance
 * are used. These lookups go through a static cache shared by all instances, keyed by tenant, key
 * prefix and number, and refreshed after 60 seconds. close applies the log thresholds, then the
 * sampling rate from SamplingRateManager, then records.
 */
package kd.bos.government.observe.internal;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.ObserveRecord;

public class ObserveRecordImpl implements ObserveRecord {

    private String app;

    private String form;

    private String number;

    private Date bizDate;

    private Map<String, String> labels;

    private double value;

    private long dataCount;

    private long cost;

    // 值为-1时，表示不对成本阈值进行判断
    private long costThreshold = -1L;

    // 值为-1时，表示不对数据量阈值进行判断
    private long dataCountThreshold = -1L;

    private String remark;

    // 值为NaN时，表示不对指标值阈值进行判断，记录默认上报
    private double valueThreshold = Double.NaN;

    private long startTime;

    /**
     * Set by close so that later calls return without measuring or recording again.
     */
    private volatile boolean closed = false;

    private static final long CONFIG_CACHE_TTL_MS = 60000L;

    /**
     * Stamps the start time that close uses to compute cost; the five-argument constructor chains
     * here, so timing starts at construction.
     */
    private ObserveRecordImpl() {
        // disable default ctor
        startTime = System.currentTimeMillis();
    }

    public ObserveRecordImpl(String app, String form, String number, Date bizDate, Map<String, String> labels) {
        this();

        this.app = app;
        this.form = form;
        this.number = number;
        this.bizDate = bizDate;
        this.labels = labels;
    }

    /**
     * This constructor does not chain to the private one, so startTime stays 0 and close leaves
     * cost at 0; a non-negative cost threshold then passes only when it is 0.
     */
    public ObserveRecordImpl(String number, Date bizDate, Map<String, String> labels, double value) {
        this.number = number;
        this.bizDate = bizDate;
        this.labels = labels;
        this.value = value;
    }

    @Override
    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    @Override
    public void setDataCountThreshold(long dataCountThreshold) {
        this.dataCountThreshold = dataCountThreshold;
    }

    public void setValueThreshold(double valueThreshold) {
        this.valueThreshold = valueThreshold;
    }

    @Override
    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getApp() {
        return app;
    }

    public String getForm() {
        return form;
    }

    public String getNumber() {
        return number;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public double getValue() {
        return value;
    }

    public long getDataCount() {
        return dataCount;
    }

    public long getCost() {
        return cost;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Returns true when neither threshold is active, otherwise true when any active threshold is
     * reached. Example: with a cost threshold of 500, a data-count threshold of -1 and a cost of
     * 320 it returns false; with a cost of 600 it returns true.
     */
    public boolean logThreshold() {
        long effectiveCostThreshold = getEffectiveCostThreshold();
        long effectiveDataCountThreshold = getEffectiveDataCountThreshold();

        // 两者阈值均为负数（不做阈值判断），直接上报
        if (effectiveCostThreshold < 0 && effectiveDataCountThreshold < 0) {
            return true;
        }

        // 其中一个阈值为负数（全局不对该指标阈值进行判断），另一个阈值判断
        if (effectiveCostThreshold >= 0 && this.cost >= effectiveCostThreshold) {
            return true;
        }
        if (effectiveDataCountThreshold >= 0 && this.dataCount >= effectiveDataCountThreshold) {
            return true;
        }

        return false;
    }

    /**
     * Passes everything when neither a property nor the instance sets a value threshold; otherwise
     * the value must reach it, so a threshold of 10.0 passes 10.0 and rejects 9.5.
     */
    public boolean metricsThreshold() {
        double effectiveValueThreshold = getEffectiveValueThreshold();

        if (Double.isNaN(effectiveValueThreshold)) {
            return true;
        }

        return this.value >= effectiveValueThreshold;
    }

    /**
     * Shared by every instance and tenant; misses are cached too, so a newly set property can take
     * up to 60 seconds to be seen.
     */
    private static final ConcurrentHashMap<String, ConfigCacheEntry> CONFIG_CACHE = new ConcurrentHashMap<>();

    private static final int MAX_CONFIG_CACHE_SIZE = 10000;

    /**
     * A property value wins over the value from setCostThreshold, including a property of -1,
     * which switches the cost check off for this number.
     */
    private long getEffectiveCostThreshold() {
        long configValue = getConfigLongCached("observe.threshold.cost.");
        // -1 是合法阈值（表示该规则不对耗时做判断，由另一个阈值兜底），故用 Long.MIN_VALUE 做哨兵
        if (configValue != Long.MIN_VALUE) {
            return configValue;
        }
        return this.costThreshold;
    }

    private long getEffectiveDataCountThreshold() {
        long configValue = getConfigLongCached("observe.threshold.dataCount.");
        if (configValue != Long.MIN_VALUE) {
            return configValue;
        }
        return this.dataCountThreshold;
    }

    /**
     * NaN stands for "not configured" here, so a property set to NaN falls back to the instance
     * value.
     */
    private double getEffectiveValueThreshold() {
        double configValue = getConfigDoubleCached("observe.threshold.value.");
        if (!Double.isNaN(configValue)) {
            return configValue;
        }
        return this.valueThreshold;
    }

    /**
     * Returns Long.MIN_VALUE without any lookup when number is null or empty. A null tenant id
     * gives a key starting with a bare underscore, so such entries are shared among all callers
     * that have no tenant.
     */
    private long getConfigLongCached(String keyPrefix) {

        if (number == null || number.isEmpty()) {
            return Long.MIN_VALUE;
        }

        String tenantId = getTenantId();
        String cacheKey = (tenantId != null ? tenantId : "") + "_" + keyPrefix + number;
        ConfigCacheEntry entry = CONFIG_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        if (entry != null && (now - entry.timestamp) < CONFIG_CACHE_TTL_MS) {

            return entry.longValue;
        }
        long value = getConfigLong(keyPrefix, tenantId);

        // Only the long slot is meaningful here; long and double lookups use different key
        // prefixes, so neither reads the other's unused slot.
        CONFIG_CACHE.put(cacheKey, new ConfigCacheEntry(value, Double.NaN, now));
        // Past 10000 entries the whole cache is emptied, including the entry just added, and later
        // lookups refill it.
        if (CONFIG_CACHE.size() > MAX_CONFIG_CACHE_SIZE) {
            CONFIG_CACHE.clear();
        }
        return value;
    }

    /**
     * Mirrors getConfigLongCached for double thresholds, with NaN as the miss marker.
     */
    private double getConfigDoubleCached(String keyPrefix) {

        if (number == null || number.isEmpty()) {
            return Double.NaN;
        }

        String tenantId = getTenantId();
        String cacheKey = (tenantId != null ? tenantId : "") + "_" + keyPrefix + number;
        ConfigCacheEntry entry = CONFIG_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        if (entry != null && (now - entry.timestamp) < CONFIG_CACHE_TTL_MS) {

            return entry.doubleValue;
        }
        double value = getConfigDouble(keyPrefix, tenantId);

        CONFIG_CACHE.put(cacheKey, new ConfigCacheEntry(Long.MIN_VALUE, value, now));
        if (CONFIG_CACHE.size() > MAX_CONFIG_CACHE_SIZE) {
            CONFIG_CACHE.clear();
        }
        return value;
    }

    private static class ConfigCacheEntry {
        final long longValue;
        final double doubleValue;
        final long timestamp;

        ConfigCacheEntry(long longValue, double doubleValue, long timestamp) {
            this.longValue = longValue;
            this.doubleValue = doubleValue;
            this.timestamp = timestamp;
        }
    }

    /**
     * Walks the number from most to least specific: for number a_b_c it tries a_b_c, then a_b,
     * then a, checking the tenant-prefixed key before the plain key at each level. A plain exact
     * key therefore beats a tenant key on a shorter prefix.
     */
    private long getConfigLong(String keyPrefix, String tenantId) {
        String prefix = number;
        while (true) {
            String fullKey = keyPrefix + prefix;

            if (tenantId != null) {
                String tenantValue = System.getProperty(tenantId + "_" + fullKey);
                // A value that fails to parse is ignored, and the search goes on as if it were
                // absent.
                if (tenantValue != null && !tenantValue.isEmpty()) {
                    try {
                        return Long.parseLong(tenantValue);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            String value = System.getProperty(fullKey);
            if (value != null && !value.isEmpty()) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                }
            }

            int lastUnderscore = prefix.lastIndexOf('_');
            // Stops when no underscore remains or the only one is at index 0, so the prefix is
            // never cut down to empty.
            if (lastUnderscore <= 0) {
                break;
            }
            prefix = prefix.substring(0, lastUnderscore);
        }
        return Long.MIN_VALUE;
    }

    /**
     * Same search order as getConfigLong, parsing doubles and returning NaN when nothing matches.
     */
    private double getConfigDouble(String keyPrefix, String tenantId) {
        String prefix = number;
        while (true) {
            String fullKey = keyPrefix + prefix;

            if (tenantId != null) {
                String tenantValue = System.getProperty(tenantId + "_" + fullKey);
                if (tenantValue != null && !tenantValue.isEmpty()) {
                    try {
                        return Double.parseDouble(tenantValue);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            String value = System.getProperty(fullKey);
            if (value != null && !value.isEmpty()) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException ignored) {
                }
            }

            int lastUnderscore = prefix.lastIndexOf('_');
            if (lastUnderscore <= 0) {
                break;
            }
            prefix = prefix.substring(0, lastUnderscore);
        }
        return Double.NaN;
    }

    /**
     * Any failure while reading the request context, including a missing context, yields null, so
     * lookups use only the plain keys.
     */
    private static String getTenantId() {
        try {
            RequestContext ctx = RequestContext.get();
            return ctx != null ? ctx.getTenantId() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Order matters: cost must be set before logThreshold reads it, and a sampling draw happens
     * only for records that pass the thresholds. Any error is logged rather than thrown to the
     * caller.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (this.startTime > 0) {
                this.cost = System.currentTimeMillis() - this.startTime;
            }

            if (!logThreshold()) {
                return;
            }

            if (!SamplingRateManager.shouldSample(this.number)) {
                return;
            }

            MetricsLogServiceHelper.record(this);
        } catch (Throwable t) {
            MetricsLogServiceHelper.logger.error("ObserveRecordImpl.close unexpected error, number=" + number, t);
        }
    }
}
