/*
 * Decides per business number whether a record is kept, using a SamplingRuleSet parsed from the
 * observe.sampling.rate.config system property. The whole set is replaced when the change listener
 * fires or refresh runs, and readers see it on their next call through the volatile field.
 */
package kd.bos.government.observe.internal;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class SamplingRateManager {

    private static final Log logger = LogFactory.getLog(SamplingRateManager.class);

    private static final String CONFIG_KEY = "observe.sampling.rate.config";
    private static volatile SamplingRuleSet ruleSet;

    static {
        ruleSet = SamplingRuleSet.parse(System.getProperty(CONFIG_KEY));
        // A null changed value parses to the empty set, which keeps every record.
        ConfigurationUtil.observeChange(CONFIG_KEY, (key, newValue) -> {
            ruleSet = SamplingRuleSet.parse(newValue == null ? null : newValue.toString());
        });
    }

    private SamplingRateManager() {
        // 工具类，禁止实例化
    }

    /**
     * Null or empty numbers are always kept; a rate of 0.3 keeps a record when the random draw in
     * [0, 1) falls below 0.3, about three in ten.
     */
    public static boolean shouldSample(String number) {
        try {
            if (number == null || number.isEmpty()) {
                return true;
            }
            double rate = getSamplingRate(number);
            if (rate >= 1.0) {
                return true;
            }
            if (rate <= 0.0) {
                return false;
            }
            return ThreadLocalRandom.current().nextDouble() < rate;
        } catch (Throwable t) {
            // 显式 fail-open：采样判定异常时放行记录
            logger.error("shouldSample error, fail-open for number=" + number, t);
            return true;
        }
    }

    /**
     * 获取业务标识对应的采样率（0.0~1.0）。逻辑委托给 volatile {@link SamplingRuleSet}，
     * 读侧无缓存——规则集更新后下一次调用立即生效。
     */
    static double getSamplingRate(String number) {
        return ruleSet.resolve(number);
    }

    /**
     * 从系统属性重新解析并刷新运行时规则集。
     */
    public static void refresh() {
        ruleSet = SamplingRuleSet.parse(System.getProperty(CONFIG_KEY));
    }
}
