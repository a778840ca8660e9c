package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

import kd.bos.government.observe.internal.MetricsLogServiceHelper;
import kd.bos.government.observe.internal.NoOpObserveRecord;
import kd.bos.government.observe.internal.ObserveRecordImpl;
import kd.bos.government.observe.internal.SamplingRateManager;
import kd.sdk.annotation.SdkPublic;

/**
 * 可观测性打点上报器，提供两种使用方式：
 *
 * <p><b>record 方式：</b>调用方自行计算耗时和数据量后一次性上报。
 *
 * <pre>{@code
 * long startTime = System.currentTimeMillis();
 * QueryResult result = doQuery();
 * ObserveReporter.record("crm", "Lead", "query-orders", now, labels,
 *         result.size(), System.currentTimeMillis() - startTime);
 * return result;
 * }</pre>
 *
 * <p><b>startRecord 方式：</b>需要补充阈值、数据量或备注时使用。
 *
 * <pre>{@code
 * try (ObserveRecord record = ObserveReporter.startRecord("crm", "Lead", "query-orders", bizDate, labels)) {
 *     List<Lead> list = queryLeads();
 *     record.setDataCount(list.size());
 *     record.setRemark("result size: " + list.size());
 *     return list;
 * }
 * }</pre>
 *
 * <p><b>指标方式：</b>{@code metrics()} 提交单个指标值。
 */
@SdkPublic
public class ObserveReporter {

    /**
     * 单次打点上报。
     *
     * <p>未启用、内存过载或未命中采样时不上报。
     *
     * @param app         应用名（如 "crm"）
     * @param form        表单/对象名（如 "Lead"）
     * @param action      动作名（如 "query-orders"）
     * @param bizDate     业务日期
     * @param labels      标签键值对
     * @param dataCount   处理的数据量
     * @param costMs      耗时
     */
    public static void record(String app, String form, String action, Date bizDate,
            Map<String, String> labels, long dataCount, long costMs) {
        // Gates run in a fixed order: enabled, then memory, then sampling. Reporting happens only
        // when all three pass.
        if (!MetricsLogServiceHelper.isEnable()) {
            return;
        }
        if (MetricsLogServiceHelper.isMemoryOverloaded()) {
            return;
        }
        if (!SamplingRateManager.shouldSample(action)) {
            return;
        }
        MetricsLogServiceHelper.record(app, form, action, bizDate, labels, dataCount, costMs);
    }

    /**
     * 创建可观测性打点实例。
     *
     * <p>未启用或内存过载时返回空实现。
     *
     * @param app     应用名
     * @param form    表单/对象名
     * @param action  动作名
     * @param bizDate 业务日期
     * @param labels  标签
     * @return 可观测性打点实例，不为 null
     */
    public static ObserveRecord startRecord(String app, String form, String action, Date bizDate, Map<String, String> labels) {
        // Unlike record and metrics, this method makes no sampling check, so every enabled,
        // non-overloaded call builds a real record.
        if (!MetricsLogServiceHelper.isEnable()) {
            // The shared no-op instance keeps the never-null contract, so callers can use
            // try-with-resources without a null check.
            return NoOpObserveRecord.INSTANCE;
        }
        // 内存过载时不创建实际记录
        if (MetricsLogServiceHelper.isMemoryOverloaded()) {
            return NoOpObserveRecord.INSTANCE;
        }
        return new ObserveRecordImpl(app, form, action, bizDate, labels);
    }

    /**
     * 提交指标值。
     *
     * @param action 动作名
     * @param bizDate 业务日期
     * @param labels 标签键值对，用于细分指标维度
     * @param count 指标值
     */
    public static void metrics(String action, Date bizDate, Map<String, String> labels, double count) {
        if (!MetricsLogServiceHelper.isEnable()) {
            return;
        }

        if (MetricsLogServiceHelper.isMemoryOverloaded()) {
            return;
        }
        if (!SamplingRateManager.shouldSample(action)) {
            return;
        }
        MetricsLogServiceHelper.metrics(action, bizDate, labels, count);
    }

    /**
     * 提交指标值，低于阈值时不提交；阈值为 NaN 时不做阈值判断。
     *
     * @param action 动作名
     * @param bizDate 业务日期
     * @param labels 标签键值对，用于细分指标维度
     * @param count 指标值
     * @param countThreshold 阈值
     */
    public static void metrics(String action, Date bizDate, Map<String, String> labels, double count, double countThreshold) {
        if (!MetricsLogServiceHelper.isEnable()) {
            return;
        }

        if (MetricsLogServiceHelper.isMemoryOverloaded()) {
            return;
        }
        // A NaN threshold disables filtering. Otherwise values strictly below it are dropped
        // before sampling: count 3.0 with threshold 5.0 is skipped, while 5.0 is kept. A NaN count
        // also passes, because the comparison is false.
        if (!Double.isNaN(countThreshold) && count < countThreshold) {
            return;
        }
        if (!SamplingRateManager.shouldSample(action)) {
            return;
        }
        // This overload hands the helper a record built from the values, rather than passing them
        // individually.
        ObserveRecordImpl record = new ObserveRecordImpl(action, bizDate, labels, count);
        MetricsLogServiceHelper.metrics(record);
    }
}
