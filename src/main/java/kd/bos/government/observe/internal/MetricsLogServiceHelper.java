/*
 * Takes business log records and metric values from callers, filters them and queues them for
 * sending to Kafka without blocking the caller. Each call checks a per-tenant one-second rate
 * limit, needs a RequestContext, and caps the length of number, labels and remark. It then claims
 * a slot in a lock-free ring buffer, and two daemon dispatcher threads drain that buffer. The
 * dispatchers turn each message into JSON, drop it if too long, and send metrics to both
 * cluster-named topics and records to the bizlog topic only, with one retry. Warnings from every
 * path pass through a shared per-key throttle; isEnable and isMemoryOverloaded are public checks
 * that the recording methods here do not call.
 */
package kd.bos.government.observe.internal;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.kafka.KafkaSender;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Metric日志辅助类
 *
 */
public class MetricsLogServiceHelper {

    /**
     * Used directly only where output is not throttled: the isEnable failure, the ring-full
     * sample, slot timeouts, dispatch errors and final Kafka failures.
     */
    protected final static Log logger = LogFactory.getLog(MetricsLogServiceHelper.class);

    /**
     * Both names are fixed once at class load from the cluster name. Every dispatched message goes
     * to the bizlog topic; metric messages also go to the bizmetrics topic.
     */
    private static final String TOPIC_BIZLOG = Instance.getClusterName() + "-bizlog";
    private static final String TOPIC_BIZMETRICS = Instance.getClusterName() + "-bizmetrics";

    // 开启判断
    private static final String KEY_ENABLE = "bizMetrics.enable";
    /**
     * Keyed by tenantId + "_" + KEY_ENABLE, so each tenant's result is cached separately. An entry
     * is recomputed once it is older than CACHE_TTL_MS. When the map grows past MAX_CACHE_SIZE it
     * is emptied all at once.
     */
    private static final ConcurrentHashMap<String, CacheEntry> ENABLE_CACHE = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 5000; // 5秒缓存
    private static final int MAX_CACHE_SIZE = 10000; // 租户数上限

    // 日志节流间隔，默认10秒
    private static final String KEY_LOG_THROTTLE_INTERVAL = "bizMetrics.logThrottleIntervalMs";
    private static final long DEFAULT_LOG_THROTTLE_INTERVAL_MS = 10000; // 默认10秒

    /**
     * Reads the property on every call, so a change takes effect without a restart. Empty,
     * non-numeric, zero or negative values give 10000; for example "abc" gives 10000 and "3000"
     * gives 3000.
     */
    private static long getLogThrottleIntervalMs() {
        try {
            String val = System.getProperty(KEY_LOG_THROTTLE_INTERVAL);
            if (val == null || val.isEmpty()) return DEFAULT_LOG_THROTTLE_INTERVAL_MS;
            long v = Long.parseLong(val);
            return v > 0 ? v : DEFAULT_LOG_THROTTLE_INTERVAL_MS;
        } catch (NumberFormatException e) {
            return DEFAULT_LOG_THROTTLE_INTERVAL_MS;
        }
    }
    // 按 key 独立节流的日志计时器
    private static final ConcurrentHashMap<String, LogThrottleEntry> LOG_THROTTLE_MAP = new ConcurrentHashMap<>();
    /**
     * Past this size the whole map is cleared, which resets the throttle for every key, so the
     * next message for each key logs at once.
     */
    private static final int MAX_LOG_THROTTLE_SIZE = 10000; // LOG_THROTTLE_MAP 上限

    /**
     * lastLogTime starts at 0, so the first message for a new key always passes the now -
     * lastLogTime >= interval test and is logged.
     */
    private static class LogThrottleEntry {
        volatile long lastLogTime;
        final AtomicLong suppressedCount = new AtomicLong(0);

        LogThrottleEntry(long time) {
            this.lastLogTime = time;
        }
    }

    /**
     * 限流日志：同一 key 每隔节流间隔打印一次 warn，被抑制的次数随下次一并输出
     */
    private static void throttledWarn(String throttleKey, String message) {
        long now = System.currentTimeMillis();
        long intervalMs = getLogThrottleIntervalMs();
        // The entry is used even if the size check below then clears the map; its count is lost
        // with the cleared map.
        LogThrottleEntry entry = LOG_THROTTLE_MAP.computeIfAbsent(throttleKey, k -> new LogThrottleEntry(0));
        if (LOG_THROTTLE_MAP.size() > MAX_LOG_THROTTLE_SIZE) {
            LOG_THROTTLE_MAP.clear();
        }
        // With a 10000 ms interval and a last log at t=1000, a call at t=5000 only increments the
        // count. A call at t=11000 logs "(suppressed 1 similar messages in last 10s)" and resets
        // the count to 0.
        if (now - entry.lastLogTime >= intervalMs) {
            // 时间窗口到了，打印日志
            long suppressed = entry.suppressedCount.getAndSet(0);
            entry.lastLogTime = now;
            if (suppressed > 0) {
                // intervalMs / 1000 is integer division, so a 1500 ms interval prints "1s" and
                // anything under 1000 ms prints "0s".
                logger.warn(message + " (suppressed " + suppressed + " similar messages in last " + intervalMs / 1000 + "s)");
            } else {
                logger.warn(message);
            }
        } else {
            // 还在抑制窗口内，计数
            entry.suppressedCount.incrementAndGet();
        }
    }

    /**
     * 限流日志（带异常堆栈）：同一 key 每隔指定间隔才打印一次 error
     */
    private static void throttledError(String throttleKey, String message, Throwable t) {
        // Shares LOG_THROTTLE_MAP with throttledWarn. Callers keep their keys distinct, so warn
        // and error cadences do not interfere.
        long now = System.currentTimeMillis();
        long intervalMs = getLogThrottleIntervalMs();
        LogThrottleEntry entry = LOG_THROTTLE_MAP.computeIfAbsent(throttleKey, k -> new LogThrottleEntry(0));
        if (LOG_THROTTLE_MAP.size() > MAX_LOG_THROTTLE_SIZE) {
            LOG_THROTTLE_MAP.clear();
        }
        if (now - entry.lastLogTime >= intervalMs) {
            long suppressed = entry.suppressedCount.getAndSet(0);
            entry.lastLogTime = now;
            if (suppressed > 0) {
                logger.error(message + " (suppressed " + suppressed + " similar messages in last " + intervalMs / 1000 + "s)", t);
            } else {
                logger.error(message, t);
            }
        } else {
            entry.suppressedCount.incrementAndGet();
        }
    }

    // 埋点限流：按租户维度限制每秒最大采集量
    private static final ConcurrentHashMap<String, RateLimitEntry> RATE_LIMIT_MAP = new ConcurrentHashMap<>();
    /**
     * Past this size all tenants' windows are dropped, and every tenant starts a fresh count.
     */
    private static final int MAX_RATE_LIMIT_SIZE = 10000; // RATE_LIMIT_MAP 上限
    private static final String KEY_RATE_LIMIT = "bizMetrics.rateLimit";
    private static final int DEFAULT_RATE_LIMIT = 10000; // 默认每租户每秒最大10000条

    /**
     * Fields are plain and are read and written only inside synchronized (entry). windowStart is
     * taken when the entry is first created.
     */
    private static class RateLimitEntry {
        long windowStart = System.currentTimeMillis();
        int count = 0;
    }

    // 内存阈值：超过阈值暂停埋点采集
    private static final String KEY_MEMORY_THRESHOLD = "bizMetrics.memoryThreshold";
    private static final double DEFAULT_MEMORY_THRESHOLD = 0.85; // 默认85%
    /**
     * Together with lastMemoryOverloaded, this caches the heap check for MEMORY_CHECK_INTERVAL_MS.
     * The two are written separately, not as one atomic pair.
     */
    private static volatile long lastMemoryCheckTime = 0; // 上次检查时间
    private static volatile boolean lastMemoryOverloaded = false; // 上次检查结果
    private static final long MEMORY_CHECK_INTERVAL_MS = 2000; // 每2秒检查一次

    /**
     * 判断租户是否限流，超限返回 true（丢弃数据）
     */
    private static boolean isRateLimited() {
        try {
            RequestContext ctx = RequestContext.get();
            // A missing context or tenant maps to "_default_", so all such callers share one
            // budget.
            String tenantId = (ctx != null && ctx.getTenantId() != null) ? ctx.getTenantId() : "_default_";
            int limit = getRateLimit();
            RateLimitEntry entry = RATE_LIMIT_MAP.computeIfAbsent(tenantId, k -> new RateLimitEntry());
            if (RATE_LIMIT_MAP.size() > MAX_RATE_LIMIT_SIZE) {
                RATE_LIMIT_MAP.clear();
            }
            long now = System.currentTimeMillis();
            synchronized (entry) {
                // Fixed window, not sliding: the count resets only when 1000 ms have passed since
                // windowStart. With limit 10000, calls 1 to 10000 in a window pass, and call 10001
                // returns true until the window resets.
                if (now - entry.windowStart >= 1000) {
                    entry.windowStart = now;
                    entry.count = 0;
                }
                entry.count++;
                if (entry.count > limit) {
                    logRateLimitThrottled(tenantId, limit);
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            // Any failure here counts as not limited, so collection goes on.
            return false;
        }
    }

    private static int getRateLimit() {
        try {
            String val = System.getProperty(KEY_RATE_LIMIT);
            // No lower bound is checked. "0" or a negative value limits every call, because count
            // is at least 1 after the increment.
            return (val == null || val.isEmpty()) ? DEFAULT_RATE_LIMIT : Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return DEFAULT_RATE_LIMIT;
        }
    }

    /**
     * 限流日志：同一租户每隔节流间隔打印一次
     */
    private static void logRateLimitThrottled(String tenantId, int limit) {
        // The throttle key includes the tenant, so each tenant gets its own warning cadence.
        throttledWarn("rateLimited." + tenantId, "Rate limited for tenant=" + tenantId + ", limit=" + limit + "/s");
    }

    /**
     * 判断内存是否超过阈值（堆内存使用率）
     * 注意：只能监控到当前 JVM 进程的内存，无法监控其他进程
     */
    public static boolean isMemoryOverloaded() {
        try {
            long now = System.currentTimeMillis();
            // 限制检查频率，避免频繁调用
            if (now - lastMemoryCheckTime < MEMORY_CHECK_INTERVAL_MS) {
                return lastMemoryOverloaded;
            }

            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            // Usage is measured against the maximum heap, not the current heap size. For example,
            // 3.5 GB used of a 4 GB max gives 0.875, which is at least 0.85, so the heap counts as
            // overloaded.
            double usage = (double) usedMemory / maxMemory;

            double threshold = getMemoryThreshold();
            boolean overloaded = usage >= threshold;

            lastMemoryOverloaded = overloaded;
            lastMemoryCheckTime = now;

            if (overloaded) {
                throttledWarn("memoryOverloaded", "Memory overloaded, usage=" + String.format("%.1f%%", usage * 100)
                        + ", threshold=" + String.format("%.0f%%", threshold * 100) + ", metrics collection suspended.");
            }
            return overloaded;
        } catch (Throwable t) {
            return false;
        }
    }

    private static double getMemoryThreshold() {
        try {
            String val = System.getProperty(KEY_MEMORY_THRESHOLD);
            if (val == null || val.isEmpty()) return DEFAULT_MEMORY_THRESHOLD;
            double v = Double.parseDouble(val);
            // Only values in (0, 1] are accepted; "0" or "1.5" falls back to 0.85.
            return (v > 0 && v <= 1) ? v : DEFAULT_MEMORY_THRESHOLD;
        } catch (NumberFormatException e) {
            return DEFAULT_MEMORY_THRESHOLD;
        }
    }

    // 限制labels大小，防止内存溢出
    private static final int MAX_LABELS_SIZE = 20; // 最多保留20个标签
    private static final int MAX_LABEL_KEY_LENGTH = 50; // key最大50字符
    private static final int MAX_LABEL_VALUE_LENGTH = 1024; // value最大1024字符
    /**
     * Limits are counted in UTF-16 chars, not bytes.
     */
    private static final int MAX_NUMBER_LENGTH = 256; // number 参数最大长度

    // 异步消息环形缓冲区与调度线程池
    private static final int RING_CAPACITY;
    /**
     * The capacity is a power of two, so seq & RING_MASK equals seq % RING_CAPACITY. With capacity
     * 8192 the mask is 8191, so sequence 8193 maps to slot 1.
     */
    private static final int RING_MASK;
    private static final AtomicReferenceArray<AsyncMessage> RING_BUFFER;
    // 写入序号与读取序号，差值即为缓冲区中待处理的消息数
    private static final AtomicLong WRITE_SEQ = new AtomicLong(0);
    /**
     * Both counters only grow and are never wrapped. write - read is the number of claimed,
     * unconsumed positions, and it never goes past RING_CAPACITY because enqueueAsync refuses when
     * the buffer is full.
     */
    private static final AtomicLong READ_SEQ = new AtomicLong(0);
    // 可配置环形缓冲区大小，默认8192，向上取整为2的幂
    private static final String KEY_RING_CAPACITY = "bizMetrics.ringCapacity";
    private static final int DEFAULT_RING_CAPACITY = 8192; // 默认8192条消息

    // 异步消息封装类
    private static class AsyncMessage {
        /**
         * isMetrics decides whether the dispatcher also sends the message to the bizmetrics topic.
         */
        final MetricsLogObject bizLog;
        final boolean isMetrics;
        AsyncMessage(MetricsLogObject bizLog, boolean isMetrics) {
            this.bizLog = bizLog;
            this.isMetrics = isMetrics;
        }
    }

    // 调度线程固定为2个
    private static final int DISPATCHER_THREADS = 2;
    private static final ExecutorService DISPATCHER_POOL;

    static {
        int configured = getRingCapacity();
        // Rounded up, so 5000 becomes 8192 while 8192 stays 8192.
        RING_CAPACITY = nextPowerOfTwo(configured);
        RING_MASK = RING_CAPACITY - 1;
        RING_BUFFER = new AtomicReferenceArray<>(RING_CAPACITY);
        // 2个守护调度线程
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicLong seq = new AtomicLong(0);
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "observe-metrics-dispatcher-" + seq.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
        // Daemon threads do not keep the JVM alive. Each pool task runs dispatchLoop until running
        // is false.
        DISPATCHER_POOL = Executors.newFixedThreadPool(DISPATCHER_THREADS, factory);
        // 启动消费线程
        for (int i = 0; i < DISPATCHER_THREADS; i++) {
            // The started threads call a static method of this class while it is still being
            // initialized, so they wait until initialization, including the later running = true,
            // has finished.
            DISPATCHER_POOL.execute(MetricsLogServiceHelper::dispatchLoop);
        }
    }
    /**
     * Checked on each pass of dispatchLoop. Once stop clears it, the dispatch tasks end, and
     * nothing here starts them again.
     */
    private static volatile boolean running = true;

    // 长度限制
    private static final int MAX_REMARK_LENGTH = 8192; // remark 最大 8192 字符
    /**
     * The check uses String.length(), which counts chars, so a non-ASCII payload can be larger
     * than 64 KB in bytes.
     */
    private static final int MAX_JSON_BYTES = 65536; // JSON 最大 64KB

    /*  通用其他记录方法 */
    public static void record(ObserveRecordImpl record) {
        if (record == null) return;
        try {
            // The rate limit is checked before validation, so calls rejected for an empty number
            // still use up the tenant's budget.
            if (isRateLimited()) return;
            String number = record.getNumber();
            if (number == null || number.isEmpty()) {
                throttledWarn("record.numberEmpty", "record: number is null or empty, skip.");
                return;
            }
            // Null means there was no RequestContext; the warning was already issued inside
            // buildBizLogObject.
            MetricsLogObject bizLog = buildBizLogObject(number, record.getBizDate(), record.getLabels());
            if (bizLog == null) return;
            // 设置自定义字段
            bizLog.setApp(record.getApp());
            bizLog.setForm(record.getForm());
            bizLog.setDataCount(record.getDataCount());
            bizLog.setCost(record.getCost());
            // 限制 remark 长度，防止超大字符串导致内存暴涨
            bizLog.setRemark(sanitizeRemark(record.getRemark()));
            // 异步加入队列
            enqueueAsync(new AsyncMessage(bizLog, false));
        } catch (Throwable t) {
            // A number read from the record is used only for the message text.
            throttledError("record.failed", "record failed, number=" + record.getNumber(), t);
        }
    }

    // 通用其他metric记录方法
    public static void metrics(ObserveRecordImpl record) {
        if (record == null) return;
        // Sends only when the record's metricsThreshold() is true. The delegate applies the rate
        // limit and the checks.
        if (record.metricsThreshold()) {
            metrics(record.getNumber(), record.getBizDate(), record.getLabels(), record.getValue());
        }
    }

    // 通用其他记录方法
    public static void record(String app, String form, String number, Date bizDate, Map<String, String> labels,
                              long dataCount, long cost) {
        // Unlike the ObserveRecordImpl overload, this one sets no remark.
        try {
            if (isRateLimited()) return;
            if (number == null || number.isEmpty()) {
                throttledWarn("record.numberEmpty", "record: number is null or empty, skip.");
                return;
            }
            MetricsLogObject bizLog = buildBizLogObject(number, bizDate, labels);
            if (bizLog == null) return;
            // 设置自定义字段
            bizLog.setApp(app);
            bizLog.setForm(form);
            bizLog.setDataCount(dataCount);
            bizLog.setCost(cost);
            // 异步加入队列
            enqueueAsync(new AsyncMessage(bizLog, false));
        } catch (Throwable t) {
            throttledError("record.failed", "record failed, number=" + number, t);
        }
    }

    /*  通用其他metric记录方法 */
    public static void metrics(String number, Date bizDate, Map<String, String> labels, double value) {
        try {
            if (isRateLimited()) return;
            if (number == null || number.isEmpty()) {
                throttledWarn("metrics.numberEmpty", "metrics: number is null or empty, skip.");
                return;
            }
            MetricsLogObject bizLog = buildBizLogObject(number, bizDate, labels);
            if (bizLog == null) return;
            // metric 专有字段：值
            bizLog.setValue(value);
            // 异步加入队列
            enqueueAsync(new AsyncMessage(bizLog, true));
        } catch (Throwable t) {
            throttledError("metrics.failed", "metrics failed, number=" + number, t);
        }
    }

    private static class CacheEntry {
        final boolean value;
        final long timestamp;
        
        CacheEntry(boolean value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * 判断当前租户是否开启埋点采集（读取系统属性，结果缓存5秒）
     * @return 是否开启
     */
    public static boolean isEnable() {
        try {
            RequestContext requestContext = RequestContext.get();
            // With no context it returns false, and nothing is cached.
            if (requestContext == null) return false;

            // 缓存key：包含租户ID，避免不同租户配置冲突
            String tenantId = requestContext.getTenantId();
            // A null tenant yields the key "_bizMetrics.enable".
            String cacheKey = (tenantId != null ? tenantId : "") + "_" + KEY_ENABLE;

            // 检查缓存
            CacheEntry entry = ENABLE_CACHE.get(cacheKey);
            long now = System.currentTimeMillis();
            if (entry != null && (now - entry.timestamp) < CACHE_TTL_MS) {
                return entry.value;
            }

            // 从系统配置判断
            String bizMetrics = System.getProperty(cacheKey, System.getProperty(KEY_ENABLE));
            boolean enabled = Boolean.TRUE.toString().equals(bizMetrics);

            // 更新缓存
            ENABLE_CACHE.put(cacheKey, new CacheEntry(enabled, now));

            // 防止 ENABLE_CACHE 无限增长，超过上限时清理
            if (ENABLE_CACHE.size() > MAX_CACHE_SIZE) {
                ENABLE_CACHE.clear();
            }

            return enabled;
        } catch (Throwable t) {
            logger.error("isEnable check failed", t);
            return false;
        }
    }

    // 构建业务日志对象
    private static MetricsLogObject buildBizLogObject(String number, Date bizDate, Map<String, String> labels) {
        RequestContext requestContext = RequestContext.get();
        if (requestContext == null) {
            throttledWarn("buildBizLog.ctxNull", "RequestContext is null, skip metrics collection. number=" + number);
            return null;
        }

        // number 字段限制长度，防止超长数据
        if (number.length() > MAX_NUMBER_LENGTH) {
            throttledWarn("buildBizLog.numberTruncated", "number: " + number
                    + " truncated, original length=" + number.length() + ", limit=" + MAX_NUMBER_LENGTH);
            // Truncation counts UTF-16 units, so a surrogate pair at the cut can be split.
            number = number.substring(0, MAX_NUMBER_LENGTH);
        }

        // A missing bizDate falls back to the current time.
        Date logDate = (bizDate != null ? bizDate : new Date());
        // App and form are passed as null here; the record paths set them afterward.
        return new MetricsLogObject(
                requestContext.getTenantId(), requestContext.getAccountId(), null, null, number,
                Instance.getClusterName(), Instance.getInstanceId(), Instance.getAppName(), logDate,
                sanitizeLabels(labels), requestContext.getTraceId(), 0, 0, 0);
    }

    /**
     * 限制 remark 长度，防止超大字符串导致内存暴涨和 JSON 过大
     */
    private static String sanitizeRemark(String remark) {
        if (remark == null) return null;
        if (remark.length() > MAX_REMARK_LENGTH) {
            int more = remark.length() - MAX_REMARK_LENGTH;
            // A 9000-char remark becomes its first 8192 chars plus "... (808 more characters)".
            String truncated = remark.substring(0, MAX_REMARK_LENGTH) + "... (" + more + " more characters)";
            throttledWarn("sanitizeRemark.truncated", "Remark truncated: original length=" + remark.length() + ", limit=" + MAX_REMARK_LENGTH);
            return truncated;
        }
        return remark;
    }

    /**
     * 限制labels大小，防止内存溢出和 JSON 过大
     * 限制：总大小、每个key的长度、每个value的长度
     * 超限部分用 ... (N more characters) 替代
     */
    private static Map<String, String> sanitizeLabels(Map<String, String> labels) {
        // A null or empty map is returned as the same object. Otherwise a new LinkedHashMap is
        // built, and the caller's map is left unchanged.
        if (labels == null || labels.isEmpty()) {
            return labels;
        }

        boolean truncated = false;
        Map<String, String> result = new LinkedHashMap<>();
        int count = 0;
        int moreEntries = 0; // 额外的条目数

        for (Map.Entry<String, String> entry : labels.entrySet()) {
            // Entries are kept in the source map's iteration order. With 25 labels, 20 are kept,
            // moreEntries is 5, and the "_truncated" marker makes 21 entries in the result.
            if (count >= MAX_LABELS_SIZE) {
                moreEntries = labels.size() - count;
                truncated = true;
                break;
            }

            String key = entry.getKey();
            String val = entry.getValue();

            // 限制key长度（超长用提示替代）
            if (key != null && key.length() > MAX_LABEL_KEY_LENGTH) {
                int more = key.length() - MAX_LABEL_KEY_LENGTH;
                key = key.substring(0, MAX_LABEL_KEY_LENGTH) + "... (" + more + " more characters)";
                truncated = true;
            }

            // 限制value长度（超长用提示替代）
            if (val != null && val.length() > MAX_LABEL_VALUE_LENGTH) {
                int more = val.length() - MAX_LABEL_VALUE_LENGTH;
                val = val.substring(0, MAX_LABEL_VALUE_LENGTH) + "... (" + more + " more characters)";
                truncated = true;
            }

            // Two long keys that truncate to the same prefix collide, and the later value replaces
            // the earlier one.
            result.put(key, val);
            count++;
        }

        // 如果有额外条目，添加提示（注意：这个标记本身占一个位置）
        if (moreEntries > 0) {
            // A kept label whose key is "_truncated" is replaced by this marker.
            result.put("_truncated", "... (" + moreEntries + " more entries)");
        }

        if (truncated) {
            throttledWarn("sanitizeLabels.truncated", "Labels truncated: original size=" + labels.size()
                    + ", maxEntries=" + MAX_LABELS_SIZE + ", maxKeyLen=" + MAX_LABEL_KEY_LENGTH + ", maxValueLen=" + MAX_LABEL_VALUE_LENGTH);
        }

        return result;
    }

    /**
     * 安全地将 MetricsLogObject 序列化为 JSON 字符串
     * 如果 JSON 过大或序列化失败，记录日志并返回 null（丢弃该消息）
     */
    private static String toJsonStringSafe(MetricsLogObject bizLog) {
        try {
            String json = JSONObject.toJSONString(bizLog);
            if (json != null && json.length() > MAX_JSON_BYTES) {
                // JSON 超过 64KB，丢弃该消息
                throttledWarn("json.tooLarge." + bizLog.getFnumber(), "JSON message too large, length=" + json.length()
                        + ", limit=" + MAX_JSON_BYTES + ", number=" + bizLog.getFnumber() + ", dropped.");
                return null;
            }
            return json;
        } catch (Exception e) {
            throttledError("json.serializeFailed." + bizLog.getFnumber(), "JSON serialization failed, number=" + bizLog.getFnumber(), e);
            return null;
        }
    }

    private static void enqueueAsync(AsyncMessage msg) {
        while (true) {
            long writePos = WRITE_SEQ.get();
            long readPos = READ_SEQ.get();
            // A full buffer means write - read is at least RING_CAPACITY. The message is dropped
            // rather than blocking the producer.
            if (writePos - readPos >= RING_CAPACITY) {
                // 队列满，采样打印（避免刷屏）
                long now = System.currentTimeMillis();
                long last = lastRingFullLogTime.get();
                // The compareAndSet lets only one thread log per 10 s window, even when several
                // hit a full buffer at once.
                if (now - last >= RING_FULL_LOG_INTERVAL_MS && lastRingFullLogTime.compareAndSet(last, now)) {
                    logger.warn("Ring buffer full, capacity=" + RING_CAPACITY + ", message dropped, number=" + msg.bizLog.getFnumber());
                }
                // 环形缓冲区满时直接丢弃，不阻塞采集线程
                return;
            }
            // 抢占写入位置，被其他线程抢先时重试
            if (WRITE_SEQ.compareAndSet(writePos, writePos + 1L)) {
                // 调度线程可能已推进读取位置但尚未取走槽位中的消息，短暂自旋等待，不覆盖未读消息
                int spins = 0;
                // A dispatcher may have claimed the earlier sequence that maps to this slot but
                // not yet emptied it. The writer retries up to MAX_SLOT_SPIN parks of about 100 ns
                // and then drops the message, while the claimed position stays taken.
                while (!RING_BUFFER.compareAndSet((int) (writePos & RING_MASK), null, msg)) {
                    if (++spins > MAX_SLOT_SPIN) {
                        logger.warn("Slot still occupied at writePos=" + writePos + ", message dropped, number=" + msg.bizLog.getFnumber());
                        return;
                    }
                    LockSupport.parkNanos(100L);
                }
                return;
            }
        }
    }

    private static void dispatchLoop() {
        while (running) {
            try {
                long readPos = READ_SEQ.get();
                long writePos = WRITE_SEQ.get();
                // If there is nothing to read, the thread parks for about 1 ms instead of
                // busy-spinning.
                if (readPos >= writePos) {
                    LockSupport.parkNanos(1000000L); // ~1ms
                    continue;
                }
                // 抢占读取位置，失败说明被其他调度线程取走
                if (!READ_SEQ.compareAndSet(readPos, readPos + 1L)) {
                    continue;
                }
                // 写入方可能已占位但尚未写入槽位，短暂自旋等待
                AsyncMessage msg = null;
                int spins = 0;
                // getAndSet(null) takes the message and frees the slot in one step, so the
                // writer's compareAndSet against null can then succeed.
                while ((msg = RING_BUFFER.getAndSet((int) (readPos & RING_MASK), null)) == null) {
                    if (++spins > MAX_SLOT_SPIN) {
                        logger.warn("Slot spin timeout at readPos=" + readPos + ", message may be lost");
                        // After a timeout, this sequence position counts as consumed with no
                        // message. A message stored later in that slot blocks the next writer to
                        // wrap onto it until a reader takes it.
                        break;
                    }
                    LockSupport.parkNanos(100L);
                }
                if (msg != null) {
                    // 序列化并处理 JSON（带大小检查）
                    String jsonString = toJsonStringSafe(msg.bizLog);
                    if (jsonString == null) {
                        continue; // JSON过大或序列化失败，跳过
                    }
                    // The same JSON string is sent to both topics for metrics.
                    if (msg.isMetrics) {
                        offerWithRetry(TOPIC_BIZMETRICS, jsonString);
                    }
                    offerWithRetry(TOPIC_BIZLOG, jsonString);
                }
            } catch (Exception e) {
                // Only Exceptions are caught, so an Error ends this dispatcher thread.
                logger.error("dispatchLoop error", e);
            }
        }
    }

    public static void stop() {
        // Messages still in the buffer are not drained, and enqueueAsync keeps accepting messages
        // until the buffer is full.
        running = false;
    }

    /**
     * With MAX_KAFKA_RETRIES = 1 there are at most two attempts, about 50 ms apart, after which
     * the message is logged and dropped. Sends run on a dispatcher thread, so a slow send holds
     * back that thread's share of the buffer.
     */
    private static void offerWithRetry(final String topic, final String jsonString) {
        int attempts = 0;
        while (attempts <= MAX_KAFKA_RETRIES) {
            try {
                KafkaSender.send(topic, jsonString);
                return;
            } catch (Exception e) {
                if (attempts < MAX_KAFKA_RETRIES) {
                    // 简单退避，避免忙等
                    LockSupport.parkNanos(50_000_000L); // ~50ms
                } else {
                    logger.error("Kafka offer failed after " + (MAX_KAFKA_RETRIES + 1) + " attempts, topic=" + topic + ", dropped.", e);
                }
                attempts++;
            }
        }
    }

    /**
     * A compile-time constant, so its textual position after the static block does not affect its
     * value.
     */
    private static final int MAX_SLOT_SPIN = 128; // 槽位自旋上限，超过则放弃该槽位

    /**
     * 计算下一个2的幂（用于确定 RING_CAPACITY）
     */
    private static int nextPowerOfTwo(int v) {
        // The shifts copy the highest set bit of v-1 into every lower bit, then n+1 gives the
        // power of two. For 5000: n=4999 becomes 8191, and the result is 8192; v=1 gives 1.
        // Results are capped at 2^30, and v<=0 gives 1.
        int n = v - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return (n < 0) ? 1 : (n >= (1 << 30)) ? (1 << 30) : n + 1;
    }

    /**
     * 从系统属性获取环形缓冲区大小配置
     * @return 配置的缓冲区大小，默认8192
     */
    private static int getRingCapacity() {
        try {
            String val = System.getProperty(KEY_RING_CAPACITY);
            if (val == null || val.isEmpty()) return DEFAULT_RING_CAPACITY;
            int v = Integer.parseInt(val);
            // Only positive values pass; "0", "-5" or non-numeric input gives 8192.
            return v > 0 ? v : DEFAULT_RING_CAPACITY;
        } catch (NumberFormatException e) {
            return DEFAULT_RING_CAPACITY;
        }
    }

    // 重试策略：最多1次重试
    private static final int MAX_KAFKA_RETRIES = 1;

    // 环缓冲区满时的日志采样计时
    private static final AtomicLong lastRingFullLogTime = new AtomicLong(0);
    private static final long RING_FULL_LOG_INTERVAL_MS = 10000L; // 每10秒最多打印一次
}
