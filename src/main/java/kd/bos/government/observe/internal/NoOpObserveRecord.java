/*
 * Stands in wherever an ObserveRecord is needed but nothing should be recorded; every method,
 * close included, does nothing.
 */
package kd.bos.government.observe.internal;

import kd.bos.government.observe.ObserveRecord;

/**
 * 空操作的 ObserveRecord 实现
 * <p>
 * 所有方法都是空操作，{@link #close()} 不执行任何操作。
 * </p>
 */
public final class NoOpObserveRecord implements ObserveRecord {

    /** 单例实例 */
    public static final NoOpObserveRecord INSTANCE = new NoOpObserveRecord();

    /**
     * The private constructor makes INSTANCE the only instance.
     */
    private NoOpObserveRecord() {}

    @Override
    public void setCostThreshold(long costThreshold) {}

    @Override
    public void setDataCountThreshold(long dataCountThreshold) {}

    @Override
    public void setDataCount(long dataCount) {}

    @Override
    public void setRemark(String remark) {}

    @Override
    public void close() {}
}
